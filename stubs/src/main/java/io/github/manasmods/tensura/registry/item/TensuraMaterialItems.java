// Stand-in for Tensura's TensuraMaterialItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import io.github.manasmods.tensura.item.misc.BattlewillManualItem;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

public final class TensuraMaterialItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    public static final RegistrySupplier<Item> CHARACTER_RESET_SCROLL = REGISTRY.register("character_reset_scroll", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> RACE_RESET_SCROLL = REGISTRY.register("race_reset_scroll", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MAGIC_ORE = REGISTRY.register("magic_ore", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HIHIIROKANE_INGOT = REGISTRY.register("hihiirokane_ingot", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> SHADOW_STORAGE = REGISTRY.register("shadow_storage", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> SPACE_ELEMENTAL_SHARD = REGISTRY.register("space_elemental_shard", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> SILVER_COIN = REGISTRY.register("silver_coin", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> GOLD_COIN = REGISTRY.register("gold_coin", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<MagicTomeItem> MAGIC_TOME = REGISTRY.register("magic_tome", () -> new MagicTomeItem(new Item.Properties()));
    public static final RegistrySupplier<Item> HIHIIROKANE_NUGGET = REGISTRY.register("hihiirokane_nugget", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> BRONZE_COIN = REGISTRY.register("bronze_coin", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> STELLAR_GOLD_COIN = REGISTRY.register("stellar_gold_coin", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> SILVER_INGOT = REGISTRY.register("silver_ingot", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MAGIC_STONE = REGISTRY.register("magic_stone", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> SLIME_IN_A_BUCKET = REGISTRY.register("slime_in_a_bucket", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HIPOKUTE_FLOWER = REGISTRY.register("hipokute_flower", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> LOW_MAGISTEEL_INGOT = REGISTRY.register("low_magisteel_ingot", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HIGH_MAGISTEEL_INGOT = REGISTRY.register("high_magisteel_ingot", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> DAEMON_CORE = REGISTRY.register("daemon_core", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MITHRIL_INGOT = REGISTRY.register("mithril_ingot", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> ORICHALCUM_INGOT = REGISTRY.register("orichalcum_ingot", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> ADAMANTITE_INGOT = REGISTRY.register("adamantite_ingot", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> ELEMENT_CORE_FIRE = REGISTRY.register("element_core_fire", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<BattlewillManualItem> BATTLEWILL_MANUAL = REGISTRY.register("battlewill_manual", () -> new BattlewillManualItem(new Item.Properties()));

    // Items named by id alone (the blocks' items among them).
    static {
        for (String name : java.util.List.of(
                "armorsaurus_scale", "armoursaurus_gauntlet", "black_fire_charge", "dragon_knuckle", "dragon_peacock_feather", "dubious_food",
                "element_core_earth", "element_core_space", "element_core_water", "element_core_wind", "fire_elemental_shard", "grimoire_a",
                "hipokute_flowers", "moonlight", "pure_magisteel_ingot", "slime_chunk", "spider_fang", "tempest_scale_shield",
                "dark_labyrinth_brick_slab", "dark_labyrinth_brick_stairs", "dark_labyrinth_bricks", "dark_labyrinth_stone", "hipokute_grass",
                "orichalcum_block", "quicksand", "web_block"))
            REGISTRY.register(name, () -> new Item(new Item.Properties()));
    }

    private TensuraMaterialItems() {}
}
