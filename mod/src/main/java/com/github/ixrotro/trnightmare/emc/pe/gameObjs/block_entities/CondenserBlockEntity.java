/*
 * Block entity that holds no data or logic beyond the base BlockEntity; its constructor passes the
 * type, position and state straight through.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.block_entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The condenser's block entity. */
public class CondenserBlockEntity extends BlockEntity {

    public CondenserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
