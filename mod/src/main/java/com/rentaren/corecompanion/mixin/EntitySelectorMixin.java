/*
 * Lets the text held in field_10831 resolve to a companion. At the head of method_9816, after
 * skipping null or blank text and online player names, it asks
 * CompanionManager.findByCommandAlias. On a match it returns a one-element list with that
 * companion instead of running the normal resolution.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.companion.CompanionManager;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2300;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2300.class)
public abstract class EntitySelectorMixin {
	@Shadow
	@Final
	private String field_10831;

	@Inject(method = "method_9816", at = @At("HEAD"), cancellable = true)
	private void aiCompanion$resolveCompanionCommandAlias(class_2168 source, CallbackInfoReturnable<List<? extends class_1297>> cir) {
		if (field_10831 == null || field_10831.isBlank()) {
			return;
		}
		// Online player names take precedence over companion aliases.
		if (source.method_9211().method_3760().method_14566(field_10831) != null) {
			return;
		}
		// With no match, cir is left alone and method_9816 runs as usual.
		CompanionManager.findByCommandAlias(source, field_10831).ifPresent(companion -> cir.setReturnValue(List.of(companion)));
	}
}
