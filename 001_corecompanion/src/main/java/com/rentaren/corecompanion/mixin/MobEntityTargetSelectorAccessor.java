/*
 * Exposes the mob's targetSelector field through a generated getter, for use by code outside the
 * mob class.
 */
package com.rentaren.corecompanion.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1308.class)
public interface MobEntityTargetSelectorAccessor {
    @Accessor("targetSelector")
    class_1355 coreCompanion$getTargetSelector();
}
