/*
 * Immutable pose: body pitch and height, with head, arm and leg pitches.
 */
package com.rentaren.corecompanion.client.render;

public record ScenePose(
        float bodyPitch,
        float bodyPosY,
        float headPitch,
        float leftArmPitch,
        float rightArmPitch,
        float leftLegPitch,
        float rightLegPitch
) {
}
