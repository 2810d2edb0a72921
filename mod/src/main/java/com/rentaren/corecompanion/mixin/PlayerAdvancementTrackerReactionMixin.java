/*
 * After class_2985's method_12878 returns, calls PassiveReactionService.playerCompletedAdvancement
 * for field_13391. This happens only when the call returned true and the class_167 from
 * method_12882 for that advancement reports method_740 as true. A true return that leaves
 * method_740 false triggers nothing.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.reaction.PassiveReactionService;

import net.minecraft.class_167;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2985.class)
public abstract class PlayerAdvancementTrackerReactionMixin {
	@Shadow
	private class_3222 field_13391;

	@Shadow
	public abstract class_167 method_12882(class_8779 advancement);

	@Inject(method = "method_12878", at = @At("RETURN"))
	private void aiCompanion$reactToCompletedAdvancement(class_8779 advancement, String criterionName, CallbackInfoReturnable<Boolean> cir) {
		// Boolean.TRUE.equals treats a null return value as false instead of failing on unboxing.
		if (!Boolean.TRUE.equals(cir.getReturnValue()) || field_13391 == null) {
			return;
		}
		if (method_12882(advancement).method_740()) {
			PassiveReactionService.playerCompletedAdvancement(field_13391, advancement);
		}
	}
}
