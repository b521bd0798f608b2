/*
 * Exposes LivingEntity's jumping field through a getter; callers cast a LivingEntity to this
 * interface to read it.
 */
package com.github.ixrotro.trnightmare.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityJumpingAccessor {

    @Accessor(value = "jumping", remap = false)
    boolean trnightmare$jumping();
}
