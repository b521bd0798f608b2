/*
 * Registers a CREATURE-category trader entity type and a spawn egg for it, each in its own
 * deferred register under the trnightmare namespace. register attaches both registers and two
 * listeners to the mod bus. One listener supplies the trader's default attributes once the type
 * exists, and the other places the egg in the spawn-egg creative tab. The egg's factory looks the
 * type up through its holder, so item creation depends on the entity type having been registered
 * first.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.entity.trader.BattlewillTraderEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Battlewill trader entity and its spawn egg. */
public final class BattlewillTraderRegistration {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    /**
     * The CREATURE category counts it against the passive mob cap rather than the monster cap. The
     * hitbox is 0.6 × 1.8 with eyes at 1.55, slightly above the default 1.8 × 0.85 = 1.53.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BattlewillTraderEntity>> BATTLEWILL_TRADER =
            ENTITIES.register("battlewill_trader", () -> EntityType.Builder
                    .of(BattlewillTraderEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F).eyeHeight(1.55F).clientTrackingRange(10)
                    .build(ResourceLocation.fromNamespaceAndPath("trnightmare", "battlewill_trader").toString()));

    public static final DeferredItem<SpawnEggItem> BATTLEWILL_TRADER_SPAWN_EGG = ITEMS.registerItem(
            "battlewill_trader_spawn_egg",
            p -> new SpawnEggItem(BATTLEWILL_TRADER.get(), 0xE8C8A8, 0xD8604A, p));

    private BattlewillTraderRegistration() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BattlewillTraderRegistration::attributes);
        modBus.addListener(BattlewillTraderRegistration::creativeTabs);
    }

    /**
     * Without this entry the trader type has no default attribute set, so its living instances
     * cannot be created.
     */
    private static void attributes(EntityAttributeCreationEvent e) {
        e.put(BATTLEWILL_TRADER.get(), BattlewillTraderEntity.createAttributes().build());
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent e) {
        // Runs for every creative tab, but the key check adds the egg only to the spawn-egg tab.
        if (e.getTabKey() == CreativeModeTabs.SPAWN_EGGS) e.accept(BATTLEWILL_TRADER_SPAWN_EGG.get());
    }
}
