// Stand-in for Tensura's TensuraBlocks: the blocks, registered with the mod bus.
package io.github.manasmods.tensura.registry.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraBlocks {
    public static final DeferredRegister.Blocks REGISTRY = DeferredRegister.createBlocks("tensura");

    public static final DeferredBlock<Block> LABYRINTH_BARRIER_BLOCK = REGISTRY.registerSimpleBlock("labyrinth_barrier_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> MEDIUM_QUALITY_MAGIC_CRYSTAL_BLOCK = REGISTRY.registerSimpleBlock("medium_quality_magic_crystal_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> HIGH_QUALITY_MAGIC_CRYSTAL_BLOCK = REGISTRY.registerSimpleBlock("high_quality_magic_crystal_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> LOW_QUALITY_MAGIC_CRYSTAL_BLOCK = REGISTRY.registerSimpleBlock("low_quality_magic_crystal_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> MAGIC_ORE = REGISTRY.registerSimpleBlock("magic_ore", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> SILVER_ORE = REGISTRY.registerSimpleBlock("silver_ore", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> MAGIC_ORE_BLOCK = REGISTRY.registerSimpleBlock("magic_ore_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> RAW_SILVER_BLOCK = REGISTRY.registerSimpleBlock("raw_silver_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> LOW_MAGISTEEL_BLOCK = REGISTRY.registerSimpleBlock("low_magisteel_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> HIGH_MAGISTEEL_BLOCK = REGISTRY.registerSimpleBlock("high_magisteel_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> PURE_MAGISTEEL_BLOCK = REGISTRY.registerSimpleBlock("pure_magisteel_block", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> LOW_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.registerSimpleBlock("low_quality_magic_crystal_bricks", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> CHISELED_LOW_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.registerSimpleBlock("chiseled_low_quality_magic_crystal_bricks", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> MEDIUM_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.registerSimpleBlock("medium_quality_magic_crystal_bricks", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> CHISELED_MEDIUM_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.registerSimpleBlock("chiseled_medium_quality_magic_crystal_bricks", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> HIGH_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.registerSimpleBlock("high_quality_magic_crystal_bricks", BlockBehaviour.Properties.of());
    public static final DeferredBlock<Block> CHISELED_HIGH_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.registerSimpleBlock("chiseled_high_quality_magic_crystal_bricks", BlockBehaviour.Properties.of());

    private TensuraBlocks() {}
}
