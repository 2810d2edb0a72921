/*
 * Appends companion alias suggestions to the collection that method_9269 returns, but only when
 * the source is a class_2168.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.companion.CompanionManager;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.class_2168;
import net.minecraft.class_2172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2172.class)
public interface ServerCommandSourceEntitySuggestionsMixin {
    // Adds companion aliases to the entity suggestions of server command sources.
    @Inject(method = "method_9269", at = @At("RETURN"), cancellable = true)
    private void aiCompanion$appendCompanionEntitySuggestions(
            CallbackInfoReturnable<Collection<String>> cir) {
        // Other implementers of the interface get their result back unchanged.
        if ((Object) this instanceof class_2168 source) {
            // LinkedHashSet keeps the original suggestions first, in their order, and drops any
            // alias equal to an entry already present.
            LinkedHashSet<String> values = new LinkedHashSet<>();
            Collection<String> vanilla = cir.getReturnValue();
            // A null original result gives just the aliases rather than failing.
            if (vanilla != null) {
                values.addAll(vanilla);
            }
            values.addAll(CompanionManager.commandAliasSuggestions(source));
            cir.setReturnValue(values);
        }
    }
}
