/*
 * Exposes class_1308's field_6185, a class_1355, through a getter, so other code can read it by
 * casting a class_1308 to this interface.
 */
package com.rentaren.corecompanion.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1308.class)
public interface MobEntityTargetSelectorAccessor {
	@Accessor("field_6185")
	class_1355 coreCompanion$getTargetSelector();
}
