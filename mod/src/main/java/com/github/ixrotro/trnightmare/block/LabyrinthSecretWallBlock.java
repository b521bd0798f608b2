/*
 * Defines an unbreakable, lootless wall block whose only block state is a theme number, shared
 * with the rune blocks.
 */
package com.github.ixrotro.trnightmare.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

/**
 * A sealed labyrinth wall. It keeps a THEME so it matches the rune set; it is unbreakable and
 * drops nothing.
 */
public class LabyrinthSecretWallBlock extends Block {

    /**
     * Reuses the rune block's property object, so theme values and their range are the same on
     * both blocks.
     */
    public static final IntegerProperty THEME = LabyrinthRuneBlock.THEME;

    public LabyrinthSecretWallBlock() {
        // Hardness -1 means it cannot be mined, and the huge blast resistance keeps explosions
        // from breaking it.
        super(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                .strength(-1.0f, 3600000.0f).noLootTable().sound(SoundType.DEEPSLATE_BRICKS));
        registerDefaultState(stateDefinition.any().setValue(THEME, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This registration must happen here, or the constructor's setValue(THEME, 0) would throw
        // for an unknown property.
        builder.add(THEME);
    }
}
