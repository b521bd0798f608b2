// Stand-in for Tensura's TensuraMaterialItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraMaterialItems {
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("tensura");

    public static final DeferredItem<Item> CHARACTER_RESET_SCROLL = REGISTRY.registerSimpleItem("character_reset_scroll");
    public static final DeferredItem<Item> RACE_RESET_SCROLL = REGISTRY.registerSimpleItem("race_reset_scroll");
    public static final DeferredItem<Item> MAGIC_ORE = REGISTRY.registerSimpleItem("magic_ore");
    public static final DeferredItem<Item> HIHIIROKANE_INGOT = REGISTRY.registerSimpleItem("hihiirokane_ingot");
    public static final DeferredItem<Item> SHADOW_STORAGE = REGISTRY.registerSimpleItem("shadow_storage");
    public static final DeferredItem<Item> SPACE_ELEMENTAL_SHARD = REGISTRY.registerSimpleItem("space_elemental_shard");
    public static final DeferredItem<Item> SILVER_COIN = REGISTRY.registerSimpleItem("silver_coin");
    public static final DeferredItem<Item> GOLD_COIN = REGISTRY.registerSimpleItem("gold_coin");
    public static final DeferredItem<Item> MAGIC_TOME = REGISTRY.registerSimpleItem("magic_tome");
    public static final DeferredItem<Item> HIHIIROKANE_NUGGET = REGISTRY.registerSimpleItem("hihiirokane_nugget");
    public static final DeferredItem<Item> BRONZE_COIN = REGISTRY.registerSimpleItem("bronze_coin");
    public static final DeferredItem<Item> STELLAR_GOLD_COIN = REGISTRY.registerSimpleItem("stellar_gold_coin");
    public static final DeferredItem<Item> SILVER_INGOT = REGISTRY.registerSimpleItem("silver_ingot");
    public static final DeferredItem<Item> MAGIC_STONE = REGISTRY.registerSimpleItem("magic_stone");
    public static final DeferredItem<Item> SLIME_IN_A_BUCKET = REGISTRY.registerSimpleItem("slime_in_a_bucket");
    public static final DeferredItem<Item> HIPOKUTE_FLOWER = REGISTRY.registerSimpleItem("hipokute_flower");
    public static final DeferredItem<Item> LOW_MAGISTEEL_INGOT = REGISTRY.registerSimpleItem("low_magisteel_ingot");
    public static final DeferredItem<Item> HIGH_MAGISTEEL_INGOT = REGISTRY.registerSimpleItem("high_magisteel_ingot");
    public static final DeferredItem<Item> DAEMON_CORE = REGISTRY.registerSimpleItem("daemon_core");
    public static final DeferredItem<Item> MITHRIL_INGOT = REGISTRY.registerSimpleItem("mithril_ingot");
    public static final DeferredItem<Item> ORICHALCUM_INGOT = REGISTRY.registerSimpleItem("orichalcum_ingot");
    public static final DeferredItem<Item> ADAMANTITE_INGOT = REGISTRY.registerSimpleItem("adamantite_ingot");
    public static final DeferredItem<Item> ELEMENT_CORE_FIRE = REGISTRY.registerSimpleItem("element_core_fire");

    private TensuraMaterialItems() {}
}
