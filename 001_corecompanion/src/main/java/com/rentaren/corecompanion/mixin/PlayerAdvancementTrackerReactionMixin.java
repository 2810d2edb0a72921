/*
 * After each criterion grant, notifies PassiveReactionService when the advancement's progress
 * reports completion. It uses the shadowed owner player and the shadowed progress lookup.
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

    @Inject(method = "grantCriterion", at = @At("RETURN"))
    private void aiCompanion$reactToCompletedAdvancement(class_8779 advancement, String criterionName, CallbackInfoReturnable<Boolean> cir) {
        // Returns early for a grant that reported false or a tracker with no player. Only a
        // successful grant can lead to a reaction.
        if (!Boolean.TRUE.equals(cir.getReturnValue()) || field_13391 == null) {
            return;
        }
        class_167 progress = method_12882(advancement);
        // Progress is read after the grant, so the reaction fires only when this grant leaves the
        // advancement complete.
        if (progress.method_740()) {
            PassiveReactionService.playerCompletedAdvancement(field_13391, advancement);
        }
    }
}
