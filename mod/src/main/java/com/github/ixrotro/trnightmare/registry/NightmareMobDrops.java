/*
 * Registers the mod's mob-drop items and spawn eggs in one item DeferredRegister and lists the
 * eggs in the vanilla spawn-egg creative tab. register(bus) binds ITEMS, so every field's supplier
 * runs during item registration, and it adds the tab listener. The essences receive food
 * properties and the Tensura mob-drops tab through their constructor, while the eggs are offered
 * to a tab only through creativeTabs.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.item.DemonBloodItem;
import com.github.ixrotro.trnightmare.item.NightmareFoodProperties;
import com.github.ixrotro.trnightmare.item.RebirthEssenceItem;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.item.consumable.SimpleFoodItem;
import io.github.manasmods.tensura.registry.item.misc.TensuraCreativeTabs;

import java.util.List;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NightmareMobDrops {

    /**
     * Must stay first among the fields. The item fields below call ITEMS.register in static
     * initializers that run top to bottom, so a field placed above this one would see ITEMS as
     * null.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        bus.addListener(NightmareMobDrops::creativeTabs);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Every other tab returns early, so this listener adds the eggs to the Spawn Eggs tab
        // alone.
        if (event.getTabKey() != CreativeModeTabs.SPAWN_EGGS) return;
        // The list is kept by hand with twelve entries, one per egg field below. A new egg must be
        // added here or this listener will not offer it, and the tab shows the eggs in this list's
        // order rather than in field order.
        for (DeferredItem<SpawnEggItem> egg : List.of(
                LESSER_ANGEL_SPAWN_EGG, GREATER_ANGEL_SPAWN_EGG, ARCH_ANGEL_SPAWN_EGG, CHERUB_SPAWN_EGG,
                LESSER_FALLEN_SPAWN_EGG, GREATER_FALLEN_SPAWN_EGG, ARCH_FALLEN_SPAWN_EGG, FALLEN_CHERUB_SPAWN_EGG,
                LESSER_PHANTOM_SPAWN_EGG, GREATER_PHANTOM_SPAWN_EGG, ARCH_PHANTOM_SPAWN_EGG,
                STAFF_OFFICER_SPAWN_EGG
        ))
            event.accept(egg.get());
    }

    //Essences
    public static final DeferredItem<SimpleFoodItem> HOLY_ESSENCE = ITEMS.register("holy_essence",
            () -> new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.HOLY_ESSENCE)
    );

    public static final DeferredItem<SimpleFoodItem> ELDER_ESSENCE = ITEMS.register("elder_essence",
            () -> new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.ELDER_ESSENCE)
    );

    public static final DeferredItem<SimpleFoodItem> SOUL_ESSENCE = ITEMS.register("soul_essence",
            () -> new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.SOUL_ESSENCE)
    );

    public static final DeferredItem<SimpleFoodItem> ENDER_ESSENCE = ITEMS.register("ender_essence",
            () -> new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.ENDER_ESSENCE)
    );

    public static final DeferredItem<SimpleFoodItem> LIFE_ESSENCE = ITEMS.register("life_essence",
            () -> new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.LIFE_ESSENCE)
    );

    /**
     * Unlike the essences, this item gets plain Properties with stacksTo(1), so each one takes its
     * own slot, and no creative tab is passed to its constructor.
     */
    public static final DeferredItem<RebirthEssenceItem> REBIRTH_ESSENCE = ITEMS.register("rebirth_essence",
            () -> new RebirthEssenceItem(new Item.Properties().stacksTo(1))
    );

    /**
     * DemonBloodItem::new serves as a no-argument supplier. Red and grey blood are the same class
     * and differ only by registry name.
     */
    public static final DeferredItem<DemonBloodItem> RED_DEMON_BLOOD = ITEMS.register("red_demon_blood", DemonBloodItem::new);
    public static final DeferredItem<DemonBloodItem> GREY_DEMON_BLOOD = ITEMS.register("grey_demon_blood", DemonBloodItem::new);

    // Spawn Eggs
    public static final DeferredItem<SpawnEggItem> LESSER_ANGEL_SPAWN_EGG = ITEMS.registerItem("lesser_angel_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.LESSER_ANGEL.get(), 0xF4F5F8, 0xF2D88A, properties.stacksTo(64))
    );
    /**
     * registerItem hands the lambda a Properties object, and stacksTo(64) keeps the usual full
     * stack. The entity type is fetched with get() inside the lambda, so it is resolved when the
     * item is built during registration, not when this class loads.
     */
    public static final DeferredItem<SpawnEggItem> GREATER_ANGEL_SPAWN_EGG = ITEMS.registerItem("greater_angel_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.GREATER_ANGEL.get(), 0xF4F5F8, 0xD9B44A, properties.stacksTo(64))
    );
    public static final DeferredItem<SpawnEggItem> ARCH_ANGEL_SPAWN_EGG = ITEMS.registerItem("arch_angel_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.ARCH_ANGEL.get(), 0xF4F5F8, 0xB8862E, properties.stacksTo(64))
    );

    /**
     * Egg colours are passed as background then spot colour. Each family shares one background
     * (angels 0xF4F5F8, fallen 0x2A2433, phantoms 0xA8BCC4) and differs only in spot colour.
     */
    public static final DeferredItem<SpawnEggItem> LESSER_FALLEN_SPAWN_EGG = ITEMS.registerItem("lesser_fallen_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.LESSER_FALLEN.get(), 0x2A2433, 0x8A8A96, properties.stacksTo(64))
    );
    public static final DeferredItem<SpawnEggItem> GREATER_FALLEN_SPAWN_EGG = ITEMS.registerItem("greater_fallen_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.GREATER_FALLEN.get(), 0x2A2433, 0xA3202E, properties.stacksTo(64))
    );
    public static final DeferredItem<SpawnEggItem> ARCH_FALLEN_SPAWN_EGG = ITEMS.registerItem("arch_fallen_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.ARCH_FALLEN.get(), 0x2A2433, 0x6E3F9E, properties.stacksTo(64))
    );

    public static final DeferredItem<SpawnEggItem> LESSER_PHANTOM_SPAWN_EGG = ITEMS.registerItem("lesser_phantom_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.LESSER_PHANTOM.get(), 0xA8BCC4, 0x6E8CA8, properties.stacksTo(64))
    );
    public static final DeferredItem<SpawnEggItem> GREATER_PHANTOM_SPAWN_EGG = ITEMS.registerItem("greater_phantom_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.GREATER_PHANTOM.get(), 0xA8BCC4, 0x8A78C0, properties.stacksTo(64))
    );
    public static final DeferredItem<SpawnEggItem> ARCH_PHANTOM_SPAWN_EGG = ITEMS.registerItem("arch_phantom_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.ARCH_PHANTOM.get(), 0xA8BCC4, 0x4E9890, properties.stacksTo(64))
    );

    /**
     * Cherub eggs are declared after the phantoms, yet creativeTabs lists them with the angel and
     * fallen eggs, which sets where they appear in the tab.
     */
    public static final DeferredItem<SpawnEggItem> CHERUB_SPAWN_EGG = ITEMS.registerItem("cherub_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.CHERUB.get(), 0xFFF4D6, 0xE8A23A, properties.stacksTo(64))
    );
    public static final DeferredItem<SpawnEggItem> FALLEN_CHERUB_SPAWN_EGG = ITEMS.registerItem("fallen_cherub_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.FALLEN_CHERUB.get(), 0x120E16, 0xD8605E, properties.stacksTo(64))
    );
    /**
     * This egg is also the last entry in the creativeTabs list, so it is shown last in the Spawn
     * Eggs tab among this mod's eggs.
     */
    public static final DeferredItem<SpawnEggItem> STAFF_OFFICER_SPAWN_EGG = ITEMS.registerItem("staff_officer_spawn_egg",
            properties -> new SpawnEggItem(NightmareEntityTypes.STAFF_OFFICER.get(), 0x3E4A58, 0xC0E6FF, properties.stacksTo(64))
    );
}
