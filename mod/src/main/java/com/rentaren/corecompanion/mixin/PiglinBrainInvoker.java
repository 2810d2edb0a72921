/*
 * Lets other code call class_4838's static method_24750 with a class_3218, a class_5418 and a
 * class_1309 target; Mixin replaces the body, so the AssertionError is thrown only if the invoker
 * was never applied.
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
	@Invoker("method_24750")
	static void coreCompanion$becomeAngryWith(class_3218 world, class_5418 piglin, class_1309 target) {
		throw new AssertionError();
	}
}
