/*
 * Tracks when the companion's emote ends as an absolute tick on the method_75260 clock, with -1
 * marking an emote that runs until stopped. The start methods set the emote id and end tick, tick
 * ends a timed emote once the clock reaches that end, and stopEmote clears both and sends the
 * emote-ended message only if an emote was active. Start and stop do nothing when method_8608 is
 * true.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.network.CoreCompanionNetworking;

/**
 * Owns the {@link CompanionEntity} emote lifecycle: starting timed and
 * persistent animations, stopping them, and reporting remaining emote ticks.
 */
final class CompanionEmoteController {
    private final CompanionEntity companion;
    /**
     * -1 means no timed end; this is also the value while idle.
     */
    private long emoteEndTick = -1L;

    CompanionEmoteController(CompanionEntity companion) {
        this.companion = companion;
    }

    long emoteEndTick() {
        return this.emoteEndTick;
    }

    void setEmoteEndTick(long emoteEndTick) {
        this.emoteEndTick = emoteEndTick;
    }

    void startEmote(String emoteId, int durationTicks) {
        if (this.companion.method_73183().method_8608()) {
            return;
        }
        this.companion.setEmoteId(emoteId);
        // Example: started at tick 1000 with duration 60, the emote ends on the first tick() at or
        // after 1060.
        this.emoteEndTick = this.companion.method_73183().method_75260() + durationTicks;
    }

    void startPersistentEmote(String emoteId) {
        if (this.companion.method_73183().method_8608()) {
            return;
        }
        this.companion.setEmoteId(emoteId);
        this.emoteEndTick = -1L;
    }

    void stopEmote() {
        if (this.companion.method_73183().method_8608()) {
            return;
        }
        boolean wasEmoting = this.companion.isEmoting();
        this.companion.setEmoteId("");
        this.emoteEndTick = -1L;
        if (wasEmoting) {
            CoreCompanionNetworking.sendCompanionEmoteEnded(this.companion);
        }
    }

    int remainingEmoteTicks() {
        if (!this.companion.isEmoting()) {
            return 0;
        }
        if (this.emoteEndTick < 0L) {
            // Persistent emotes report Integer.MAX_VALUE; a timed one reports at least 1 while
            // emoting, even when its end tick has passed but tick() has not yet run.
            return Integer.MAX_VALUE;
        }
        return Math.max(1, (int) (this.emoteEndTick - this.companion.method_73183().method_75260()));
    }

    void tick() {
        if (!this.companion.isEmoting()) {
            return;
        }
        if (this.emoteEndTick >= 0L && this.companion.method_73183().method_75260() >= this.emoteEndTick) {
            this.stopEmote();
        }
    }
}
