/*
 * Registers the mod's essence items as food items in the Tensura mob-drops creative tab, under the
 * "trnightmare" item namespace. Each supplier pairs a SimpleFoodItem with the
 * NightmareFoodProperties constant of the same name. The suppliers run only when Forge fires item
 * registration, after register has attached the deferred register to the mod event bus.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.food.NightmareFoodProperties;
import com.github.manasmods.manascore.api.data.gen.annotation.GenerateItemModels;
import com.github.manasmods.tensura.item.TensuraCreativeTab;
import com.github.manasmods.tensura.item.food.SimpleFoodItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@GenerateItemModels()
public class NightmareMobDrops {

    public static void register(IEventBus modEventBus) {
        registry.register(modEventBus);
    }

    /**
     * Declared ahead of the item fields so that it is already set when their initializers call
     * register during class loading.
     */
    private static final DeferredRegister<Item> registry = DeferredRegister.create(ForgeRegistries.ITEMS, "trnightmare");

    @GenerateItemModels.SingleTextureModel
    public static final RegistryObject<Item> HOLY_ESSENCE = registry.register("holy_essence", () -> new SimpleFoodItem(TensuraCreativeTab.MOB_DROPS, NightmareFoodProperties.HOLY_ESSENCE));

    /**
     * Adding an essence needs both a new field here and a matching constant in
     * NightmareFoodProperties, since each item takes its food settings from there.
     */
    public static final RegistryObject<Item> ELDER_ESSENCE = registry.register("elder_essence", () -> new SimpleFoodItem(TensuraCreativeTab.MOB_DROPS, NightmareFoodProperties.ELDER_ESSENCE));

    public static final RegistryObject<Item> SOUL_ESSENCE = registry.register("soul_essence", () -> new SimpleFoodItem(TensuraCreativeTab.MOB_DROPS, NightmareFoodProperties.SOUL_ESSENCE));

    public static final RegistryObject<Item> ENDER_ESSENCE = registry.register("ender_essence", () -> new SimpleFoodItem(TensuraCreativeTab.MOB_DROPS, NightmareFoodProperties.ENDER_ESSENCE));

    public static final RegistryObject<Item> LIFE_ESSENCE = registry.register("life_essence", () -> new SimpleFoodItem(TensuraCreativeTab.MOB_DROPS, NightmareFoodProperties.LIFE_ESSENCE));
}
