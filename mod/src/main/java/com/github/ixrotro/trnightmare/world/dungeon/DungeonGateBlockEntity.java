package com.github.ixrotro.trnightmare.world.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The gate's block entity renders like an end portal, but skips faces that meet another gate block
 * or a solid block.
 */
public class DungeonGateBlockEntity extends TheEndPortalBlockEntity {
    public DungeonGateBlockEntity(BlockPos pos, BlockState state) {
        super(DungeonRegistry.GATE_ENTITY.get(), pos, state);
    }

    @Override
    public boolean shouldRenderFace(Direction face) {
        Level level = getLevel();
        // With no level attached yet, every face is drawn.
        if (level == null) return true;
        BlockPos neighbour = getBlockPos().relative(face);
        BlockState state = level.getBlockState(neighbour);
        // Faces against another gate block are hidden so the whole gate reads as one surface, and
        // faces against solid-rendering blocks are hidden because those blocks cover them.
        return !state.is(getBlockState().getBlock()) && !state.isSolidRender(level, neighbour);
    }
}
