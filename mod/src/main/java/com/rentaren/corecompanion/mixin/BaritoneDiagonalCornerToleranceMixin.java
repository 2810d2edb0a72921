/*
 * Wraps the validity result that the diagonal movement reads in updateState. A per-instance
 * counter tracks consecutive false results.
 */
package com.rentaren.corecompanion.mixin;

import baritone.pathing.movement.movements.MovementDiagonal;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = MovementDiagonal.class, remap = false)
public abstract class BaritoneDiagonalCornerToleranceMixin {
    @Unique
    private int coreCompanion$invalidCornerTicks;

    @ModifyExpressionValue(method = "updateState", at = @At(value = "INVOKE", target = "Lbaritone/pathing/movement/movements/MovementDiagonal;playerInValidPosition()Z", remap = false), remap = false)
    private boolean coreCompanion$debounceCornerValidity(boolean valid) {
        // A valid tick resets the streak. Example: three invalid ticks in a row still pass as
        // valid, while the fourth returns false and keeps doing so until a valid tick arrives.
        if (valid) {
            coreCompanion$invalidCornerTicks = 0;
            return true;
        }

        // Tolerate a few consecutive invalid ticks before treating the position as invalid.
        return ++coreCompanion$invalidCornerTicks <= 3;
    }
}
