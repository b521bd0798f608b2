package com.github.ixrotro.trnightmare.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Stasis lattice: a crystalline lattice of frozen time raised by the Stasis skill. It cannot be mined or blown up; it only vanishes when the stasis ends.
 */
public class StasisLatticeBlock extends Block {

    public StasisLatticeBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .strength(-1.0F, 3600000.0F)
                .sound(SoundType.AMETHYST)
                .lightLevel(state -> 10)
                .noOcclusion()
                .isSuffocating((s, w, p) -> false)
                .isViewBlocking((s, w, p) -> false));
    }
}
