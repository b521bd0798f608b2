/*
 * Declares a pedestal contract: a cooldown counter that can be read, and set or decremented at a
 * given level and block position, plus an effect bounding box.
 */
package com.github.ixrotro.trnightmare.emc.pe.api.block_entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

public interface IDMPedestal {

    int getActivityCooldown();

    void setActivityCooldown(@NotNull Level level, @NotNull BlockPos pos, int cooldown);

    void decrementActivityCooldown(@NotNull Level level, @NotNull BlockPos pos);

    AABB getEffectBounds();
}
