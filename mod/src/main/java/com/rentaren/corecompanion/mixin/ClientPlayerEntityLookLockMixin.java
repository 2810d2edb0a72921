/*
 * Cancels class_1297's method_5872, which receives two cursor deltas, before it runs whenever the
 * instance is a class_746 that ClientEmoteState reports as locked in a paired emote, looked up by
 * its method_5628 value; every other instance runs the method unchanged.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.client.emote.ClientEmoteState;

import net.minecraft.class_1297;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public abstract class ClientPlayerEntityLookLockMixin {
	@Inject(method = "method_5872", at = @At("HEAD"), cancellable = true)
	private void aiCompanion$blockLookWhilePairedEmoteLocked(double cursorDeltaX, double cursorDeltaY, CallbackInfo info) {
		if ((Object) this instanceof class_746 localPlayer) {
			if (ClientEmoteState.isPlayerLockedInPairedEmote(localPlayer.method_5628())) {
				info.cancel();
			}
		}
	}
}
