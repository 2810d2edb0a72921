/*
 * Produces the visible and audible effects of a block being placed at a position, without changing
 * the world's blocks. Null arguments end the call with no effect, as does a state for which
 * `method_26215` returns true.
 */
package com.rentaren.corecompanion.action;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_5712;

public final class CompanionBlockFeedback {
	private CompanionBlockFeedback() {
	}

	// Plays the place sound, fires the game event and spawns block particles.
	public static void emitPlace(class_3218 level, class_2338 pos, class_2680 state, class_1297 cause) {
		if (level == null || pos == null || state == null || state.method_26215()) {
			return;
		}

		class_2498 sound = state.method_26231();
		// The first sound value is averaged with 1.0 and the second is scaled by 0.8; for example,
		// 1.0 and 1.0 give 1.0 and 0.8.
		level.method_8396(
			null,
			pos,
			sound.method_10598(),
			class_3419.field_15245,
			(sound.method_10597() + 1.0F) / 2.0F,
			sound.method_10599() * 0.8F
		);
		level.method_33596(cause, class_5712.field_28164, pos);
		// Adding 0.5 to each coordinate centres the burst of 8 particles in the block, spread by
		// 0.22 on each axis with zero speed.
		level.method_65096(
			new class_2388(class_2398.field_11217, state),
			pos.method_10263() + 0.5D,
			pos.method_10264() + 0.5D,
			pos.method_10260() + 0.5D,
			8,
			0.22D,
			0.22D,
			0.22D,
			0.0D
		);
	}
}
