/*
 * Declares a relay that exposes a double bonus value and an addBonus call taking a level and block
 * position.
 */
package com.github.ixrotro.trnightmare.emc.pe.api.block_entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public interface IRelay {

    double getBonusToAdd();

    void addBonus(@NotNull Level level, @NotNull BlockPos pos);
}
