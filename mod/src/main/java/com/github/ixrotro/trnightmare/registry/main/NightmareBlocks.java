/*
 * Registers five blocks and one block-entity type under "trnightmare", with the block-entity type
 * shared by the Domicile door and trapdoor. register attaches both deferred registers to the mod
 * event bus. The block-entity factory reads the two Domicile blocks, so it depends on blocks being
 * registered before block-entity types.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.block.CadenceAccelGlassBlock;
import com.github.ixrotro.trnightmare.block.DomicileDoorBlock;
import com.github.ixrotro.trnightmare.block.DomicileDoorBlockEntity;
import com.github.ixrotro.trnightmare.block.DomicileTrapDoorBlock;
import com.github.ixrotro.trnightmare.block.GabrielSnowCrystalBlock;
import com.github.ixrotro.trnightmare.block.StasisLatticeBlock;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's blocks and block-entity types via {@link DeferredRegister}.
 */
public final class NightmareBlocks {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("trnightmare");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "trnightmare");

    /**
     * No Properties are built here, unlike for the Domicile blocks, so the settings for this block
     * and the next two come from their own classes.
     */
    public static final DeferredBlock<StasisLatticeBlock> STASIS_LATTICE =
            BLOCKS.register("stasis_lattice", StasisLatticeBlock::new);

    public static final DeferredBlock<CadenceAccelGlassBlock> CADENCE_ACCEL_GLASS =
            BLOCKS.register("cadence_accel_glass",
                    CadenceAccelGlassBlock::new);

    public static final DeferredBlock<GabrielSnowCrystalBlock> GABRIEL_SNOW_CRYSTAL =
            BLOCKS.register("gabriel_snow_crystal",
                    GabrielSnowCrystalBlock::new);

    /**
     * Domicile door and trapdoor blocks, with wood-like properties.
     */
    public static final DeferredBlock<DomicileDoorBlock> DOMICILE_DOOR =
            BLOCKS.register("domicile_door", () ->
                    new DomicileDoorBlock(
                            BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.WOOD)
                                    .strength(3.0f)
                                    .sound(SoundType.WOOD)
                                    .noOcclusion()));
    /**
     * Uses the same properties as the door. strength(3.0f) sets both hardness and blast resistance
     * to 3.0. noOcclusion stops the block from culling its neighbours' faces, which a partial
     * shape like a trapdoor needs to avoid visible holes.
     */
    public static final DeferredBlock<DomicileTrapDoorBlock> DOMICILE_TRAPDOOR =
            BLOCKS.register("domicile_trapdoor", () ->
                    new DomicileTrapDoorBlock(
                            BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.WOOD)
                                    .strength(3.0f)
                                    .sound(SoundType.WOOD)
                                    .noOcclusion()));

    /**
     * Block-entity type shared by both Domicile blocks.
     */
    public static final Supplier<BlockEntityType<DomicileDoorBlockEntity>> DOMICILE_DOOR_BE =
            BLOCK_ENTITY_TYPES.register("domicile_door",
                    () -> BlockEntityType.Builder
                            .<DomicileDoorBlockEntity>of(
                                    DomicileDoorBlockEntity::new,
                                    DOMICILE_DOOR.get(), DOMICILE_TRAPDOOR.get())
                            .build(null));

    private NightmareBlocks() {}

    /**
     * Both registers must be attached to the bus. The block-entity lambda calls
     * DOMICILE_DOOR.get() and DOMICILE_TRAPDOOR.get(), which works because block-entity types are
     * registered after blocks, whatever order these two calls run in. Passing null to build means
     * no data-fixer type is attached.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }
}
