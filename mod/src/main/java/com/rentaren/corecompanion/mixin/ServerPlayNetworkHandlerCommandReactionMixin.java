/*
 * Hands the command text of both command packet types to PassiveReactionService, along with the
 * handler's player, after each handler method has finished.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.reaction.PassiveReactionService;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7472;
import net.minecraft.class_9449;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerPlayNetworkHandlerCommandReactionMixin {

	@Shadow
	public class_3222 field_14140;

	/**
	 * Lets companions react to commands the player sends, from both the
	 * unsigned and the signed command packet handlers.
	 */
	@Inject(method = "method_43667", at = @At("TAIL"))
	private void aiCompanion$reactToUnsignedCommand(class_7472 packet, CallbackInfo ci) {
		// The unsigned packet exposes its text through comp_808.
		PassiveReactionService.playerUsedCommand(field_14140, packet.comp_808());
	}

	@Inject(method = "method_58580", at = @At("TAIL"))
	private void aiCompanion$reactToSignedCommand(class_9449 packet, CallbackInfo ci) {
		// The signed packet exposes its text through comp_2532.
		PassiveReactionService.playerUsedCommand(field_14140, packet.comp_2532());
	}
}
