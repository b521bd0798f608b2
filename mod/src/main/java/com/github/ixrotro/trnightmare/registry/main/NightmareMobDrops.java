/*
 * Registers five edible mob-drop items under the trnightmare namespace. Each is a Tensura
 * SimpleFoodItem placed in Tensura's mob drops creative tab, with its food values taken from the
 * matching NightmareFoodProperties constant. register(modEventBus) attaches the item register, and
 * the item suppliers only run during the registry event that follows.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.food.NightmareFoodProperties;

import io.github.manasmods.tensura.item.consumable.SimpleFoodItem;
import io.github.manasmods.tensura.registry.item.misc.TensuraCreativeTabs;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@SuppressWarnings("unused")
public class NightmareMobDrops {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    /**
     * Ids become trnightmare:holy_essence and so on. The properties constant is read when the
     * supplier runs, not when this field is set.
     */
    public static final DeferredItem<SimpleFoodItem> HOLY_ESSENCE = ITEMS.register("holy_essence", () ->
            new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.HOLY_ESSENCE));
    public static final DeferredItem<SimpleFoodItem> ELDER_ESSENCE = ITEMS.register("elder_essence", () ->
            new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.ELDER_ESSENCE));
    public static final DeferredItem<SimpleFoodItem> SOUL_ESSENCE = ITEMS.register("soul_essence", () ->
            new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.SOUL_ESSENCE));
    public static final DeferredItem<SimpleFoodItem> ENDER_ESSENCE = ITEMS.register("ender_essence", () ->
            new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.ENDER_ESSENCE));
    public static final DeferredItem<SimpleFoodItem> LIFE_ESSENCE = ITEMS.register("life_essence", () ->
            new SimpleFoodItem(TensuraCreativeTabs.MOB_DROPS, NightmareFoodProperties.LIFE_ESSENCE));

}
