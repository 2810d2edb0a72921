/*
 * Reports each sound played in a class_3218 world to CompanionHearing, with its position, sound,
 * category and volume. Both calls are made before the world's own method body runs.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.memory.CompanionHearing;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class ServerWorldSoundMixin {
	/**
	 * No entity is passed here, only the coordinates; the pitch, seed and except arguments are not
	 * forwarded.
	 */
	@Inject(method = "method_8465", at = @At("HEAD"))
	private void aiCompanion$hearPositionSound(class_1297 except, double x, double y, double z,
											   class_6880<class_3414> sound, class_3419 category,
											   float volume, float pitch, long seed, CallbackInfo ci) {
		CompanionHearing.onSound((class_3218) (Object) this, null, x, y, z, sound, category, volume);
	}

	@Inject(method = "method_8449", at = @At("HEAD"))
	private void aiCompanion$hearEntitySound(class_1297 except, class_1297 entity, class_6880<class_3414> sound,
											 class_3419 category, float volume, float pitch, long seed,
											 CallbackInfo ci) {
		// Calls with a null entity are skipped, and the position comes from the entity through
		// method_23317, method_23318 and method_23321.
		if (entity != null) {
			CompanionHearing.onSound((class_3218) (Object) this, entity,
				entity.method_23317(), entity.method_23318(), entity.method_23321(), sound, category, volume);
		}
	}
}
