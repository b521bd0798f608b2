/*
 * Condenser block entity subclass adding nothing, so checks for CondenserBlockEntity also match
 * MK2 instances; its constructor only forwards its arguments.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.block_entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The MK2 condenser's block entity. */
public class CondenserMK2BlockEntity extends CondenserBlockEntity {

    public CondenserMK2BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
