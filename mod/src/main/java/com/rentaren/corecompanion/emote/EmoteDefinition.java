/*
 * Immutable emote description: id, length in ticks, and movement-lock and player-mirror flags.
 */
package com.rentaren.corecompanion.emote;

public record EmoteDefinition(String id, int durationTicks, boolean lockMovement, boolean playerMirror) {
   public static final int DEFAULT_DURATION = 60;
}
