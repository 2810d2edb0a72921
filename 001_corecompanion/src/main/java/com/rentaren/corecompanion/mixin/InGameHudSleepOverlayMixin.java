/*
 * Hooks the HUD's sleep overlay render at its head and cancels it under the condition in the class
 * note. The helper performs the companion search against the client's own world.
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

/**
 * Suppresses the sleep overlay while the sleeping player is next to a sleeping companion.
 */
@Mixin(class_329.class)
public abstract class InGameHudSleepOverlayMixin {
    @Inject(method = "renderSleepOverlay", at = @At("HEAD"), cancellable = true)
    private void aiCompanion$hideSleepOverlay(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && client.field_1724.method_6113() && hasNearbySleepingCompanion(client)) {
            ci.cancel();
        }
    }

    private static boolean hasNearbySleepingCompanion(class_310 client) {
        // Returns false when either the player or the world is absent, so the overlay renders
        // normally.
        if (client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        // The box grows by 4 horizontally and 2 vertically. The squared-distance test against 25
        // then limits matches to 5 blocks. A companion in a box corner, at sqrt(16+16+4) = 6
        // blocks, is therefore ignored.
        class_238 searchBox = client.field_1724.method_5829().method_1009(4.0D, 2.0D, 4.0D);
        return !client.field_1687.method_8390(CompanionEntity.class, searchBox, companion ->
                companion.method_5805() && companion.method_6113() && companion.method_5858(client.field_1724) <= 25.0D
        ).isEmpty();
    }
}
