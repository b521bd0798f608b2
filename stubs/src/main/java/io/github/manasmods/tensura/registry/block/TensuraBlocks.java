// Stand-in for Tensura's TensuraBlocks: the blocks, registered with the mod bus.
package io.github.manasmods.tensura.registry.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

public final class TensuraBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create("tensura", Registries.BLOCK);

    /**
     * Each block in this stub, including the stairs, slab and quicksand, is a plain full cube with
     * the default properties of zero hardness and blast resistance, whereas Tensura gives these
     * blocks their own block classes, shapes and strengths.
     */
    public static final RegistrySupplier<Block> LABYRINTH_BARRIER_BLOCK = REGISTRY.register("labyrinth_barrier_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> MEDIUM_QUALITY_MAGIC_CRYSTAL_BLOCK = REGISTRY.register("medium_quality_magic_crystal_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> HIGH_QUALITY_MAGIC_CRYSTAL_BLOCK = REGISTRY.register("high_quality_magic_crystal_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> LOW_QUALITY_MAGIC_CRYSTAL_BLOCK = REGISTRY.register("low_quality_magic_crystal_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> MAGIC_ORE = REGISTRY.register("magic_ore", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> SILVER_ORE = REGISTRY.register("silver_ore", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> MAGIC_ORE_BLOCK = REGISTRY.register("magic_ore_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> RAW_SILVER_BLOCK = REGISTRY.register("raw_silver_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> LOW_MAGISTEEL_BLOCK = REGISTRY.register("low_magisteel_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> HIGH_MAGISTEEL_BLOCK = REGISTRY.register("high_magisteel_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> PURE_MAGISTEEL_BLOCK = REGISTRY.register("pure_magisteel_block", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> LOW_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.register("low_quality_magic_crystal_bricks", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> CHISELED_LOW_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.register("chiseled_low_quality_magic_crystal_bricks", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> MEDIUM_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.register("medium_quality_magic_crystal_bricks", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> CHISELED_MEDIUM_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.register("chiseled_medium_quality_magic_crystal_bricks", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> HIGH_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.register("high_quality_magic_crystal_bricks", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistrySupplier<Block> CHISELED_HIGH_QUALITY_MAGIC_CRYSTAL_BRICKS = REGISTRY.register("chiseled_high_quality_magic_crystal_bricks", () -> new Block(BlockBehaviour.Properties.of()));

    // Blocks named by id alone.
    static {
        for (String name : java.util.List.of(
                "dark_labyrinth_brick_slab", "dark_labyrinth_brick_stairs", "dark_labyrinth_bricks", "dark_labyrinth_stone", "hipokute_grass",
                "orichalcum_block", "quicksand", "web_block"))
            REGISTRY.register(name, () -> new Block(BlockBehaviour.Properties.of()));
    }

    private TensuraBlocks() {}
}
