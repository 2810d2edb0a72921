/*
 * Each time method_6007 of a player finishes, adds or removes a fixed movement-speed modifier on
 * the attribute from method_5996. The modifier is present while a CompanionEntity within the
 * player's box, grown by 4.0 through method_1014, reports this player's id as its shoulder-carry
 * owner.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_5134;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class PlayerEntityShoulderCarryMovementMixin {

	private static final class_2960 SHOULDER_CARRY_SPEED_PENALTY_ID =
		class_2960.method_60655("core_companion", "shoulder_carry_speed_penalty");
	/**
	 * One shared instance: the same id is used for the presence check, for adding and for
	 * removing.
	 */
	private static final class_1322 SHOULDER_CARRY_SPEED_PENALTY = new class_1322(
		SHOULDER_CARRY_SPEED_PENALTY_ID,
		-0.30D,
		class_1322.class_1323.field_6331
	);

	@Inject(method = "method_6007", at = @At("TAIL"))
	private void aiCompanion$applyShoulderCarryMovementPenalty(CallbackInfo ci) {
		class_1657 player = (class_1657) (Object) this;
		class_1324 movementSpeed = player.method_5996(class_5134.field_23719);
		// Returns when the player has no such attribute, so nothing is added or removed.
		if (movementSpeed == null) {
			return;
		}

		if (isShoulderCarrying(player)) {
			// Adding only when the id is absent keeps a single copy of the modifier across
			// repeated calls while carrying.
			if (!movementSpeed.method_6196(SHOULDER_CARRY_SPEED_PENALTY_ID)) {
				movementSpeed.method_26835(SHOULDER_CARRY_SPEED_PENALTY);
			}
		} else {
			// The removal runs on every call without carrying, whether or not the modifier is
			// present.
			movementSpeed.method_6200(SHOULDER_CARRY_SPEED_PENALTY_ID);
		}
	}

	private static boolean isShoulderCarrying(class_1657 player) {
		// The owner is matched against method_5628 of the player.
		return !player.method_73183().method_8390(
			CompanionEntity.class,
			player.method_5829().method_1014(4.0D),
			companion -> companion.getShoulderCarryOwnerId() == player.method_5628()
		).isEmpty();
	}
}
