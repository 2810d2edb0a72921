/*
 * Before method_7276 runs, forces it to return false for class_3222 players whenever
 * CompanionSleepCoordinator.canResetTimeBySleeping says no. In every other case the method runs as
 * usual.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.event.CompanionSleepCoordinator;

import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerEntitySleepMixin {

	@Inject(method = "method_7276", at = @At("HEAD"), cancellable = true)
	private void aiCompanion$requireCompanionBed(CallbackInfoReturnable<Boolean> cir) {
		class_1657 player = (class_1657) (Object) this;
		// Other player types are not checked and keep their usual result.
		if (!(player instanceof class_3222 serverPlayer)) {
			return;
		}

		if (!CompanionSleepCoordinator.canResetTimeBySleeping(serverPlayer)) {
			// Setting a return value on a cancellable HEAD injection skips the original method
			// body.
			cir.setReturnValue(false);
		}
	}
}
