/*
 * Declares the entity types and items for the siege equipment under the "trnightmare" namespace,
 * each as a lazily built holder that NeoForge fills during registry setup. Several items take one
 * of the entity holders declared above them, so those item factories receive a holder rather than
 * a resolved entity type. register must attach both registers to the mod event bus during
 * construction, and items() may only be read once registration has completed.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.nation.MasonsLedgerItem;
import com.github.ixrotro.trnightmare.feature.nation.siege.BatteringRamEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.BatteringRamItem;
import com.github.ixrotro.trnightmare.feature.nation.siege.DefenseShotEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.SapperChargeEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.SapperChargeItem;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeCircleEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeEngineItem;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeSupplyItem;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeTowerEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.TrebuchetEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.TrebuchetShotEntity;
import com.github.ixrotro.trnightmare.feature.nation.siege.TurretSeatEntity;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity-type + item bindings for the nation siege weapon line.
 */
public final class NationSiegeRegistry {

    /**
     * Entity-type register; its suppliers run only after register hooks it to the mod bus and the
     * registry event fires.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "trnightmare");

    /**
     * Kept apart from ENTITIES, so the same path such as "battering_ram" can name both an entity
     * type and an item, because they live in different registries.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("trnightmare");

    // ---------- Entity types ----------

    public static final DeferredHolder<EntityType<?>, EntityType<BatteringRamEntity>> BATTERING_RAM =
            ENTITIES.register("battering_ram", () -> EntityType.Builder
                    .of(BatteringRamEntity::new, MobCategory.MISC)
                    .sized(1.8F, 1.5F)
                    .clientTrackingRange(10).updateInterval(3)
                    .build("battering_ram"));

    /**
     * sized takes width then height in blocks, so the trebuchet box is 3.0 wide and 4.5 tall;
     * clientTrackingRange is in chunks and updateInterval in ticks, so updates go out every 5
     * ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrebuchetEntity>> TREBUCHET =
            ENTITIES.register("trebuchet", () -> EntityType.Builder
                    .of(TrebuchetEntity::new, MobCategory.MISC)
                    .sized(3.0F, 4.5F)
                    .clientTrackingRange(12).updateInterval(5)
                    .build("trebuchet"));

    /**
     * noSummon keeps this type out of the summon command, and the 1-tick interval, the shortest
     * used here, sends every step of the shot's motion to clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrebuchetShotEntity>> TREBUCHET_SHOT =
            ENTITIES.register("trebuchet_shot", () -> EntityType.Builder
                    .of(TrebuchetShotEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .clientTrackingRange(12).updateInterval(1)
                    .noSummon()
                    .build("trebuchet_shot"));

    public static final DeferredHolder<EntityType<?>, EntityType<SiegeTowerEntity>> SIEGE_TOWER =
            ENTITIES.register("siege_tower", () -> EntityType.Builder
                    .of(SiegeTowerEntity::new, MobCategory.MISC)
                    .sized(2.4F, 6.0F)
                    .clientTrackingRange(12).updateInterval(2)
                    .build("siege_tower"));

    /**
     * Tracked only within 8 chunks, the smallest range in this class, and updated every 10 ticks,
     * which is half a second at 20 ticks per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SapperChargeEntity>> SAPPER_CHARGE =
            ENTITIES.register("sapper_charge", () -> EntityType.Builder
                    .of(SapperChargeEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.45F)
                    .clientTrackingRange(8).updateInterval(10)
                    .build("sapper_charge"));

    public static final DeferredHolder<EntityType<?>, EntityType<SiegeCircleEntity>> SIEGE_CIRCLE =
            ENTITIES.register("siege_circle", () -> EntityType.Builder
                    .of(SiegeCircleEntity::new, MobCategory.MISC)
                    .sized(3.0F, 0.4F)
                    .clientTrackingRange(12).updateInterval(10)
                    .build("siege_circle"));

    public static final DeferredHolder<EntityType<?>, EntityType<DefenseShotEntity>> DEFENSE_SHOT =
            ENTITIES.register("defense_shot", () -> EntityType.Builder
                    .of(DefenseShotEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(10).updateInterval(1)
                    .noSummon()
                    .build("defense_shot"));

    /**
     * Updates every 20 ticks, the longest interval here, and like the two shot types it cannot be
     * summoned by command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TurretSeatEntity>> TURRET_SEAT =
            ENTITIES.register("turret_seat", () -> EntityType.Builder
                    .of(TurretSeatEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F)
                    .clientTrackingRange(10).updateInterval(20)
                    .noSummon()
                    .build("turret_seat"));

    // ---------- Items ----------

    public static final DeferredItem<BatteringRamItem> BATTERING_RAM_ITEM =
            ITEMS.registerItem("battering_ram", p -> new BatteringRamItem(p.stacksTo(1)));

    /**
     * registerItem hands the factory the Item.Properties for this id, and stacksTo(1) allows one
     * engine per slot; the TREBUCHET holder itself is passed, so this factory does not call get on
     * the entity register.
     */
    public static final DeferredItem<SiegeEngineItem> TREBUCHET_ITEM =
            ITEMS.registerItem("trebuchet", p -> new SiegeEngineItem(
                    p.stacksTo(1),
                    TREBUCHET, false,
                    SoundEvents.WOOD_PLACE));

    /**
     * Stacks to 16, the only stack size above 8 in this class.
     */
    public static final DeferredItem<SiegeSupplyItem> FIRE_POT_ITEM =
            ITEMS.registerItem("fire_pot", p -> new SiegeSupplyItem(p.stacksTo(16)));

    public static final DeferredItem<SiegeEngineItem> SIEGE_TOWER_ITEM =
            ITEMS.registerItem("siege_tower", p -> new SiegeEngineItem(
                    p.stacksTo(1),
                    SIEGE_TOWER, false,
                    SoundEvents.WOOD_PLACE));

    public static final DeferredItem<SapperChargeItem> SAPPER_CHARGE_ITEM =
            ITEMS.registerItem("sapper_charge", p -> new SapperChargeItem(p.stacksTo(8)));

    /**
     * Shares SiegeSupplyItem with the fire pot but stacks to 8, the same as the live sapper
     * charge.
     */
    public static final DeferredItem<SiegeSupplyItem> SAPPER_DUD_ITEM =
            ITEMS.registerItem("sapper_dud", p -> new SiegeSupplyItem(p.stacksTo(8)));

    /**
     * Unlike the other two engine items, this one passes true for the flag and an amethyst
     * resonance sound instead of wood placement.
     */
    public static final DeferredItem<SiegeEngineItem> SIEGE_CIRCLE_ITEM =
            ITEMS.registerItem("siege_circle", p -> new SiegeEngineItem(
                    p.stacksTo(1),
                    SIEGE_CIRCLE, true,
                    SoundEvents.AMETHYST_BLOCK_RESONATE));

    public static final DeferredItem<MasonsLedgerItem> MASONS_LEDGER_ITEM =
            ITEMS.registerItem("masons_ledger", p -> new MasonsLedgerItem(p.stacksTo(1)));

    private NationSiegeRegistry() {}

    /** Flat list of every item registered here. */
    public static List<net.minecraft.world.item.Item> items() {
        // get on a holder fails if the item registry has not been populated yet, so call this only
        // after registration; List.of yields an unmodifiable list of the eight items in
        // declaration order.
        return List.of(
                BATTERING_RAM_ITEM.get(),
                TREBUCHET_ITEM.get(),
                FIRE_POT_ITEM.get(),
                SIEGE_TOWER_ITEM.get(),
                SAPPER_CHARGE_ITEM.get(),
                SAPPER_DUD_ITEM.get(),
                SIEGE_CIRCLE_ITEM.get(),
                MASONS_LEDGER_ITEM.get()
        );
    }

    public static void register(IEventBus modEventBus) {
        // Each register must be hooked before the registry events fire; a holder from a register
        // left unattached stays unbound and its get fails.
        ENTITIES.register(modEventBus);
        ITEMS.register(modEventBus);
    }
}
