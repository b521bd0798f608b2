/*
 * Registers an entity type, its spawn egg, a block, that block's item and a block entity type, all
 * under the trnightmare namespace, through four deferred registers. register attaches each
 * register to the mod event bus and adds listeners for default attributes and for creative tab
 * contents. Holders refer to one another only inside suppliers, so VELGAIA and VELGAIA_EGG are
 * read with get() only when the game builds the dependent entry, not at class load.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.velgaia.VelgaiaEggBlock;
import com.github.ixrotro.trnightmare.entity.velgaia.VelgaiaEggBlockEntity;
import com.github.ixrotro.trnightmare.entity.velgaia.VelgaiaEggItem;
import com.github.ixrotro.trnightmare.entity.velgaia.VelgaiaEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VelgaiaRegistration {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("trnightmare");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "trnightmare");

    /**
     * Creature-category type, 0.6 wide and 0.8 tall, with eyes 0.62 above its feet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VelgaiaEntity>> VELGAIA =
            ENTITIES.register("velgaia", () -> EntityType.Builder.of(VelgaiaEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 0.8f)
                    .eyeHeight(0.62f)
                    .clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "velgaia").toString()));
    /**
     * The two hex values are the egg's base and spot colours. VELGAIA.get() is evaluated only when
     * the item is built, so the entity type must already be bound by then.
     */
    public static final DeferredItem<SpawnEggItem> VELGAIA_SPAWN_EGG = ITEMS.registerItem("velgaia_spawn_egg",
            properties -> new SpawnEggItem(VELGAIA.get(), 0xf4f0e6, 0xffd84a, properties));
    /**
     * Destroy time 2.0 with blast resistance 1200.0. noOcclusion stops it from hiding neighbouring
     * block faces, and PushReaction.BLOCK keeps pistons from moving it.
     */
    public static final DeferredBlock<VelgaiaEggBlock> VELGAIA_EGG = BLOCKS.register("velgaia_egg",
            () -> new VelgaiaEggBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(2.0f, 1200.0f)
                    .noOcclusion()
                    .sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK)));
    /**
     * Built from the egg block, so VELGAIA_EGG must be bound first. It stacks to one and shows
     * epic rarity, and fireResistant keeps dropped copies from burning.
     */
    public static final DeferredItem<VelgaiaEggItem> VELGAIA_EGG_ITEM = ITEMS.register("velgaia_egg",
            () -> new VelgaiaEggItem(VELGAIA_EGG.get(), new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    /**
     * The block entity type is valid only on VELGAIA_EGG. The null argument passes no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VelgaiaEggBlockEntity>> VELGAIA_EGG_ENTITY =
            BLOCK_ENTITIES.register("velgaia_egg", () -> BlockEntityType.Builder
                    .of(VelgaiaEggBlockEntity::new, VELGAIA_EGG.get())
                    .build(null));

    private VelgaiaRegistration() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(VelgaiaRegistration::attributes);
        modBus.addListener(VelgaiaRegistration::creativeTabs);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(VELGAIA.get(), VelgaiaEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Both items go to the vanilla spawn-egg tab, and no other tab gets anything from this
        // class.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(VELGAIA_SPAWN_EGG.get());
            event.accept(VELGAIA_EGG_ITEM.get());
        }
    }
}
