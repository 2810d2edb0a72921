package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.client.emote.ClientEmoteState;

import net.minecraft.class_1297;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks look direction changes for the local player while a paired emote lock is active,
 * so mouse input cannot rotate the head/body.
 */
@Mixin(class_1297.class)
public abstract class ClientPlayerEntityLookLockMixin {
    /**
     * Cancels at the head, so the rotation is never applied, and only for the local player.
     */
    @Inject(method = "changeLookDirection(DD)V", at = @At("HEAD"), cancellable = true)
    private void aiCompanion$blockLookWhilePairedEmoteLocked(double cursorDeltaX, double cursorDeltaY, CallbackInfo info) {
        // The mixin targets the base entity class, so this check keeps other entities untouched.
        if ((Object) this instanceof class_746 localPlayer
                && ClientEmoteState.isPlayerLockedInPairedEmote(localPlayer.method_5628())) {
            info.cancel();
        }
    }
}
