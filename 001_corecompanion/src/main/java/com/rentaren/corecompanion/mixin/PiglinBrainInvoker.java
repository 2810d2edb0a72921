/*
 * Gives static access to the piglin brain's becomeAngryWith method. Mixin replaces the body, so
 * the AssertionError is reached only if the invoker was not applied.
 */
package com.rentaren.corecompanion.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_4838;
import net.minecraft.class_5418;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_4838.class)
public interface PiglinBrainInvoker {
    @Invoker("becomeAngryWith")
    static void coreCompanion$becomeAngryWith(class_3218 world, class_5418 piglin, class_1309 target) {
        throw new AssertionError();
    }
}
