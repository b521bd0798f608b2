package com.github.ixrotro.trnightmare.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Cadence acceleration glass: placed by Cadence (and Gabriel). The glass anchors a time-acceleration zone around it; CadenceTimeTickHandler speeds up block ticks in the zone while this block stands, and breaking it ends the zone. It breaks as easily as glass.
 */
public class CadenceAccelGlassBlock extends Block {

    public CadenceAccelGlassBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(0.3F, 0.3F)
                .sound(SoundType.GLASS)
                .lightLevel(state -> 7)
                .noOcclusion()
                .isSuffocating((s, w, p) -> false)
                .isViewBlocking((s, w, p) -> false));
    }
}
