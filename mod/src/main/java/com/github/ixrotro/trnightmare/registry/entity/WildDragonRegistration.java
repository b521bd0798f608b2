/*
 * Registers a dragon mob, its blast projectile, thirteen dragon-egg blocks with matching items,
 * one block-entity type shared by every egg block, a spawn egg and a codex item, all under the
 * "trnightmare" namespace. The static initializer fills the egg lists before the block-entity
 * field is initialized, because Java runs static initializers in textual order. Nothing reaches
 * the game registries until register(modBus) attaches the four deferred registers. That call also
 * adds listeners for mob attributes, spawn placement and creative-tab contents.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.dragon.DragonBlastEntity;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.entity.dragon.egg.DragonEggBlock;
import com.github.ixrotro.trnightmare.entity.dragon.egg.DragonEggBlockEntity;
import com.github.ixrotro.trnightmare.entity.dragon.egg.DragonEggItem;
import com.github.ixrotro.trnightmare.feature.codex.MonsterCodex;
import com.github.ixrotro.trnightmare.item.MonsterCodexItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WildDragonRegistration {
    /**
     * Each deferred register only records suppliers, and the actual objects are built when the mod
     * bus fires the matching registry event.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("trnightmare");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "trnightmare");

    // One egg block + one egg item per dragon type; types 4, 2 and 6 give off more light.
    private static final List<DeferredBlock<DragonEggBlock>> EGG_BLOCKS = new ArrayList<>();
    private static final List<DeferredItem<DragonEggItem>> EGG_ITEMS = new ArrayList<>();

    static {
        // The loop index is the dragon type: it selects the id through MonsterCodex.typeKey and is
        // passed to the block as its look.
        for (int t = 0; t < 13; t++) {
            // Copied into a final local because the loop variable t changes and cannot be captured
            // by the lambda.
            final int look = t;
            final String id = MonsterCodex.typeKey(t) + "_dragon_egg";
            // Example: type 4 gives light level 8, types 2 and 6 give 5, and every other type
            // gives 1.
            final int bright = switch (t) { case 4 -> 8; case 2, 6 -> 5; default -> 1; };
            DeferredBlock<DragonEggBlock> block = BLOCKS.register(id,
                    () -> new DragonEggBlock(look, BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK).strength(3.0F, 9.0F)
                            .lightLevel(state -> bright).noOcclusion()
                            .sound(SoundType.STONE)));
            // Appending in loop order keeps list index equal to dragon type, which dragonEgg and
            // the block-entity block list rely on.
            EGG_BLOCKS.add(block);
            // block.get() sits inside the supplier, so the block is only resolved when items are
            // built, not while this loop runs.
            EGG_ITEMS.add(ITEMS.register(id,
                    () -> new DragonEggItem(block.get(), new Item.Properties().stacksTo(1).rarity(Rarity.RARE))));
        }
    }

    /**
     * One block-entity type covers all thirteen egg blocks; the stream reads EGG_BLOCKS inside the
     * supplier, after the static loop has filled it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DragonEggBlockEntity>> DRAGON_EGG_ENTITY =
            BLOCK_ENTITIES.register("dragon_egg",
                    () -> BlockEntityType.Builder.of(DragonEggBlockEntity::new,
                            EGG_BLOCKS.stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));

    /**
     * Out-of-range types are clamped rather than rejected: -3 maps to the first egg, 20 maps to
     * the last (index 12), and 5 stays 5.
     */
    public static DeferredItem<DragonEggItem> dragonEgg(int type) {
        return EGG_ITEMS.get(Math.max(0, Math.min(EGG_ITEMS.size() - 1, type)));
    }

    /**
     * A 1.6 by 1.7 hitbox with eyes at 1.5, counted as a CREATURE for spawning.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WildDragonEntity>> WILD_DRAGON = ENTITIES.register("wild_dragon",
            () -> EntityType.Builder.of(WildDragonEntity::new, MobCategory.CREATURE)
                    .sized(1.6F, 1.7F)
                    .eyeHeight(1.5F)
                    .clientTrackingRange(12)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "wild_dragon").toString()));

    /**
     * A small MISC entity that sends position updates every 2 ticks within a tracking range of 8.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DragonBlastEntity>> DRAGON_BLAST = ENTITIES.register("dragon_blast",
            () -> EntityType.Builder.of(DragonBlastEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_blast").toString()));

    /**
     * WILD_DRAGON.get() is called only when the item supplier runs, after entity types are
     * registered.
     */
    public static final DeferredItem<SpawnEggItem> WILD_DRAGON_SPAWN_EGG = ITEMS.registerItem("wild_dragon_spawn_egg",
            properties -> new SpawnEggItem(WILD_DRAGON.get(), 0x4E58A0, 0xD8DCEC, properties));

    public static final DeferredItem<MonsterCodexItem> MONSTER_CODEX = ITEMS.registerItem("monster_codex", MonsterCodexItem::new);

    private WildDragonRegistration() {
    }

    /**
     * Must run once, on the mod event bus, before registry events fire; otherwise none of the
     * holders above will resolve.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(WildDragonRegistration::attributes);
        modBus.addListener(WildDragonRegistration::spawnPlacements);
        modBus.addListener(WildDragonRegistration::creativeTabs);
    }

    /**
     * Gives the wild dragon the attribute set from WildDragonEntity.createAttributes.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(WILD_DRAGON.get(), WildDragonEntity.createAttributes().build());
    }

    /**
     * REPLACE overrides any placement already registered for this type; spawn height comes from
     * the heightmap that ignores leaves, and checkWildDragonSpawnRules decides each attempt.
     */
    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(WILD_DRAGON.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, WildDragonEntity::checkWildDragonSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * The spawn-egg tab receives the dragon spawn egg followed by the thirteen eggs in type order,
     * the tools tab receives the codex, and other tabs get nothing.
     */
    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(WILD_DRAGON_SPAWN_EGG.get());
            for (DeferredItem<DragonEggItem> egg : EGG_ITEMS) {
                event.accept(egg.get());
            }
        }
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(MONSTER_CODEX.get());
        }
    }
}
