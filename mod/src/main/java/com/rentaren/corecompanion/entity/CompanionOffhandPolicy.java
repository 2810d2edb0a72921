/*
 * Chooses what to do with the companion's offhand from what it now holds and which items are
 * available. A null, OTHER or TOTEM offhand is kept. Otherwise an available totem wins over a
 * diary, and a held diary is cleared once none is available.
 */
package com.rentaren.corecompanion.entity;

final class CompanionOffhandPolicy {
	enum Offhand {
		EMPTY,
		TOTEM,
		DIARY,
		OTHER
	}

	enum Action {
		KEEP,
		EQUIP_TOTEM,
		EQUIP_DIARY,
		CLEAR_DIARY
	}

	private CompanionOffhandPolicy() {
	}

	static Action decide(Offhand offhand, boolean totemAvailable, boolean diaryAvailable) {
		if (offhand == null || offhand == Offhand.OTHER) {
			return Action.KEEP;
		}
		if (offhand == Offhand.TOTEM) {
			return Action.KEEP;
		}
		if (totemAvailable) {
			return Action.EQUIP_TOTEM;
		}
		if (offhand == Offhand.DIARY) {
			return diaryAvailable ? Action.KEEP : Action.CLEAR_DIARY;
		}
		return diaryAvailable ? Action.EQUIP_DIARY : Action.KEEP;
	}
}
