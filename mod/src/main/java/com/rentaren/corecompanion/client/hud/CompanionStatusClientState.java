/*
 * Holds the latest status payload for each companion id, along with its arrival time, for the HUD
 * to read. statusFor treats entries older than five seconds as absent and returns EMPTY with blank
 * fields. The stale entry itself stays until removeEntity or clearAll.
 */
package com.rentaren.corecompanion.client.hud;

import com.rentaren.corecompanion.network.CompanionStatusPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CompanionStatusClientState {
	private static final Map<Integer, StatusData> STATUSES = new ConcurrentHashMap<>();

	private CompanionStatusClientState() {
	}

	public static void apply(CompanionStatusPayload payload) {
		STATUSES.put(payload.companionId(), new StatusData(
				payload.job(),
				payload.queue(),
				payload.lastResult(),
				payload.recentEvent(),
				System.currentTimeMillis()
		));
	}

	public static StatusData statusFor(int companionId) {
		final StatusData data = STATUSES.get(companionId);
		// An entry is stale once more than 5000 ms have passed since apply stored it.
		if (data == null || System.currentTimeMillis() - data.receivedAtMillis() > 5_000L) {
			return StatusData.EMPTY;
		}
		return data;
	}

	public static void clearAll() {
		STATUSES.clear();
	}

	public static void removeEntity(int entityId) {
		STATUSES.remove(entityId);
	}

	public record StatusData(String job, String queue, String lastResult, String recentEvent, long receivedAtMillis) {
		public static final StatusData EMPTY = new StatusData("", "", "", "", 0L);
	}
}
