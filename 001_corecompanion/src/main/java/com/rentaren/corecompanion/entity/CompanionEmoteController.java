/*
 * Tracks when a companion's current emote ends, while the emote id itself is stored on the
 * companion. startEmote sets an end tick relative to the world's method_8510 time,
 * startPersistentEmote uses -1 for no end, and tick stops the emote once that time is reached.
 * stopEmote sends the ended message only if an emote was active. Each mutating call returns early
 * when method_8608 is true on the world.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.network.CoreCompanionNetworking;

final class CompanionEmoteController {
	private final CompanionEntity companion;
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
		if (this.companion.method_37908().method_8608()) {
			return;
		}
		this.companion.setEmoteId(emoteId);
		this.emoteEndTick = this.companion.method_37908().method_8510() + durationTicks;
	}

	// An end tick of -1 means the emote runs until stopped
	void startPersistentEmote(String emoteId) {
		if (this.companion.method_37908().method_8608()) {
			return;
		}
		this.companion.setEmoteId(emoteId);
		this.emoteEndTick = -1L;
	}

	void stopEmote() {
		if (this.companion.method_37908().method_8608()) {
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
			return Integer.MAX_VALUE;
		}
		// Clamped to at least 1, so an emote that has passed its end tick but has not yet been
		// stopped by tick still reports time left.
		return Math.max(1, (int)(this.emoteEndTick - this.companion.method_37908().method_8510()));
	}

	void tick() {
		if (!this.companion.isEmoting()) {
			return;
		}
		if (this.emoteEndTick >= 0L && this.companion.method_37908().method_8510() >= this.emoteEndTick) {
			stopEmote();
		}
	}
}
