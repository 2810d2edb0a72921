/*
 * Cuddle placement modes in declaration order. byId maps an out-of-range index to NORMAL, and
 * reordering the constants changes which mode each id selects.
 */
package com.rentaren.corecompanion.entity;

enum BedCuddleMode {
	NORMAL("normal bed spot"),
	CLOSE_SIDE("closer side"),
	SHARED_BED("shared bed");

	private final String displayName;

	BedCuddleMode(String displayName) {
		this.displayName = displayName;
	}

	String displayName() {
		return this.displayName;
	}

	static BedCuddleMode byId(int id) {
		BedCuddleMode[] values = values();
		if (id < 0 || id >= values.length) {
			return NORMAL;
		}
		return values[id];
	}
}
