/*
 * Makes an indestructible, see-through ice-like block. A hardness of -1 stops it from being broken
 * by mining. The very large blast resistance protects it from explosions. onDestroyedByPlayer
 * returns false, so breaking the block does not remove it. The block does not occlude, suffocate
 * or block the view.
 */
package com.github.ixrotro.trnightmare.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class GabrielSnowCrystalBlock extends Block {

    public GabrielSnowCrystalBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.ICE)
                .strength(-1.0F, 3600000.0F)
                .sound(SoundType.GLASS)
                .noOcclusion()
                .isSuffocating((s, w, p) -> false)
                .isViewBlocking((s, w, p) -> false));
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        return false;
    }
}
