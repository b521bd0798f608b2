/*
 * Declares the mod's blocks and the two block entity types bound to them, all through deferred
 * registers in the trnightmare namespace. Each field holds a supplier that runs only when its
 * registry event fires, after register(modEventBus) has added both registers to the bus. Two seal
 * blocks are built inline as unbreakable transparent blocks that mobs cannot spawn on. The
 * domicile door and trapdoor share one block entity type, and the transmutation circle has its
 * own.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.AlchemicFlameBlock;
import com.github.ixrotro.trnightmare.block.CadenceAccelGlassBlock;
import com.github.ixrotro.trnightmare.block.DomicileDoorBlock;
import com.github.ixrotro.trnightmare.block.DomicileDoorBlockEntity;
import com.github.ixrotro.trnightmare.block.DomicileTrapDoorBlock;
import com.github.ixrotro.trnightmare.block.GabrielSnowCrystalBlock;
import com.github.ixrotro.trnightmare.block.LabyrinthCrumbleBlock;
import com.github.ixrotro.trnightmare.block.LabyrinthRuneBlock;
import com.github.ixrotro.trnightmare.block.LabyrinthSecretWallBlock;
import com.github.ixrotro.trnightmare.block.LabyrinthTrapBlock;
import com.github.ixrotro.trnightmare.block.StasisLatticeBlock;
import com.github.ixrotro.trnightmare.block.TransmutationCircleBlock;
import com.github.ixrotro.trnightmare.block.TransmutationCircleBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NightmareBlocks {

    /**
     * The class holds only static registry holders, and this private constructor blocks instances.
     */
    private NightmareBlocks() {}

    /**
     * Must stay above every block field. Static fields initialise top to bottom and each block
     * field calls BLOCKS.register during that pass, so declaring this lower would leave it null
     * there.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("trnightmare");
    /**
     * Must stay above the two block entity fields, for the same initialisation-order reason as
     * BLOCKS.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "trnightmare");

    /**
     * Adds both registers to the bus. The holders below resolve only after the matching registry
     * events have run, so calling get() earlier fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }

    // BLOCKS.
    public static final DeferredBlock<StasisLatticeBlock> STASIS_LATTICE =
            BLOCKS.register("stasis_lattice", StasisLatticeBlock::new);
    /**
     * These blocks use no-argument constructors, so each class sets its own properties.
     */
    public static final DeferredBlock<CadenceAccelGlassBlock> CADENCE_ACCEL_GLASS =
            BLOCKS.register("cadence_accel_glass", CadenceAccelGlassBlock::new);
    public static final DeferredBlock<GabrielSnowCrystalBlock> GABRIEL_SNOW_CRYSTAL =
            BLOCKS.register("gabriel_snow_crystal", GabrielSnowCrystalBlock::new);
    /**
     * Hardness -1 makes the block unbreakable by mining, and 3600000 is bedrock-level blast
     * resistance. noLootTable means nothing drops, and it gives light level 9. The three
     * predicates stop mobs spawning on it, stop it conducting redstone and keep it from counting
     * as view-blocking.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> LABYRINTH_SEAL =
            BLOCKS.register("labyrinth_seal", () -> new net.minecraft.world.level.block.TransparentBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.COLOR_PURPLE)
                            .strength(-1.0F, 3600000.0F).noLootTable().lightLevel(state -> 9)
                            .sound(net.minecraft.world.level.block.SoundType.AMETHYST).noOcclusion()
                            .isValidSpawn((s, l, p, t) -> false)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false)));
    public static final DeferredBlock<LabyrinthRuneBlock> LABYRINTH_RUNE =
            BLOCKS.register("labyrinth_rune", LabyrinthRuneBlock::new);
    public static final DeferredBlock<LabyrinthSecretWallBlock> LABYRINTH_SECRET_WALL =
            BLOCKS.register("labyrinth_secret_wall", LabyrinthSecretWallBlock::new);
    public static final DeferredBlock<LabyrinthTrapBlock> LABYRINTH_TRAP =
            BLOCKS.register("labyrinth_trap", LabyrinthTrapBlock::new);
    public static final DeferredBlock<LabyrinthCrumbleBlock> LABYRINTH_CRUMBLE =
            BLOCKS.register("labyrinth_crumble", LabyrinthCrumbleBlock::new);
    /**
     * Same settings as LABYRINTH_SEAL except for the gold map colour and light level 7.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> LABYRINTH_VAULT_SEAL =
            BLOCKS.register("labyrinth_vault_seal", () -> new net.minecraft.world.level.block.TransparentBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.GOLD)
                            .strength(-1.0F, 3600000.0F).noLootTable().lightLevel(state -> 7)
                            .sound(net.minecraft.world.level.block.SoundType.AMETHYST).noOcclusion()
                            .isValidSpawn((s, l, p, t) -> false)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false)));
    /**
     * Breakable wooden door with hardness and resistance 3.0. noOcclusion keeps neighbouring faces
     * behind its open parts rendered.
     */
    public static final DeferredBlock<DomicileDoorBlock> DOMICILE_DOOR =
            BLOCKS.register("domicile_door", () -> new DomicileDoorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(3.0f).sound(SoundType.WOOD).noOcclusion()));
    public static final DeferredBlock<DomicileTrapDoorBlock> DOMICILE_TRAPDOOR =
            BLOCKS.register("domicile_trapdoor", () -> new DomicileTrapDoorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(3.0f).sound(SoundType.WOOD).noOcclusion()));

    /**
     * One block entity type shared by the door and trapdoor, so both blocks create
     * DomicileDoorBlockEntity. The block get() calls sit inside the supplier, so they run during
     * block entity registration, which comes after blocks are registered. build(null) gives no
     * data-fixer type.
     */
    public static final Supplier<BlockEntityType<DomicileDoorBlockEntity>> DOMICILE_DOOR_BE =
            BLOCK_ENTITY_TYPES.register("domicile_door", () -> BlockEntityType.Builder.of(
                    DomicileDoorBlockEntity::new, DOMICILE_DOOR.get(), DOMICILE_TRAPDOOR.get()).build(null));

    /**
     * The constructor takes no properties, so AlchemicFlameBlock sets its own.
     */
    public static final DeferredBlock<AlchemicFlameBlock> ALCHEMIC_FLAME =
            BLOCKS.register("alchemic_flame", () -> new AlchemicFlameBlock());

    /**
     * Soft block (hardness 0.4, resistance 1.0) with no collision, so entities pass through it. It
     * drops nothing, gives light level 6, is destroyed rather than moved by pistons, and mobs
     * cannot spawn on it.
     */
    public static final DeferredBlock<TransmutationCircleBlock> TRANSMUTATION_CIRCLE =
            BLOCKS.register("transmutation_circle", () -> new TransmutationCircleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.4f, 1.0f).noCollission().noOcclusion()
                    .noLootTable().lightLevel(state -> 6).sound(SoundType.AMETHYST)
                    .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY)
                    .isValidSpawn((s, l, p, t) -> false)));

    /**
     * Valid only for TRANSMUTATION_CIRCLE blocks. The block's get() is deferred inside the
     * supplier for the same ordering reason as DOMICILE_DOOR_BE.
     */
    public static final Supplier<BlockEntityType<TransmutationCircleBlockEntity>> TRANSMUTATION_CIRCLE_BE =
            BLOCK_ENTITY_TYPES.register("transmutation_circle", () -> BlockEntityType.Builder.of(
                    TransmutationCircleBlockEntity::new, TRANSMUTATION_CIRCLE.get()).build(null));
}
