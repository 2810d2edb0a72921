// Stand-in for Minecraft's RenderPipeline: a named pipeline; only its name is kept.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}
