/*
 * Skips class_329's method_55799 entirely while method_6113 is true for the client's field_1724
 * and a living CompanionEntity with method_6113 true is within 5 blocks of it; otherwise the
 * method runs normally.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class InGameHudSleepOverlayMixin {
	@Inject(method = "method_55799", at = @At("HEAD"), cancellable = true)
	private void aiCompanion$hideSleepOverlay(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null && client.field_1724.method_6113() && hasNearbySleepingCompanion(client)) {
			ci.cancel();
		}
	}

	private static boolean hasNearbySleepingCompanion(class_310 client) {
		if (client.field_1724 == null || client.field_1687 == null) {
			return false;
		}

		// The box reaches 4 blocks past the player's box horizontally and 2 vertically. The 25.0
		// squared-distance filter then trims it to 5 blocks, so a companion 4 over on both axes
		// (about 5.66) is excluded.
		class_238 searchBox = client.field_1724.method_5829().method_1009(4.0, 2.0, 4.0);
		return !client.field_1687
				.method_8390(CompanionEntity.class, searchBox, companion -> companion.method_5805() && companion.method_6113() && companion.method_5858(client.field_1724) <= 25.0)
				.isEmpty();
	}
}
