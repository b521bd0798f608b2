// Stand-in for Tensura's TensuraMobDropItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraMobDropItems {
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("tensura");

    public static final DeferredItem<Item> ELEMENTAL_ESSENCE = REGISTRY.registerSimpleItem("elemental_essence");
    public static final DeferredItem<Item> DAEMON_ESSENCE = REGISTRY.registerSimpleItem("daemon_essence");
    public static final DeferredItem<Item> DRAGON_ESSENCE = REGISTRY.registerSimpleItem("dragon_essence");
    public static final DeferredItem<Item> ROYAL_BLOOD = REGISTRY.registerSimpleItem("royal_blood");
    public static final DeferredItem<Item> HIGH_QUALITY_MAGIC_CRYSTAL = REGISTRY.registerSimpleItem("high_quality_magic_crystal");
    public static final DeferredItem<Item> LOW_QUALITY_MAGIC_CRYSTAL = REGISTRY.registerSimpleItem("low_quality_magic_crystal");
    public static final DeferredItem<Item> SLIME_CORE = REGISTRY.registerSimpleItem("slime_core");
    public static final DeferredItem<Item> MEDIUM_QUALITY_MAGIC_CRYSTAL = REGISTRY.registerSimpleItem("medium_quality_magic_crystal");
    public static final DeferredItem<Item> ZANE_BLOOD = REGISTRY.registerSimpleItem("zane_blood");
    public static final DeferredItem<Item> CHARYBDIS_CORE = REGISTRY.registerSimpleItem("charybdis_core");
    public static final DeferredItem<Item> MONSTER_LEATHER_C = REGISTRY.registerSimpleItem("monster_leather_c");
    public static final DeferredItem<Item> MONSTER_LEATHER_B = REGISTRY.registerSimpleItem("monster_leather_b");
    public static final DeferredItem<Item> CHARYBDIS_SCALE = REGISTRY.registerSimpleItem("charybdis_scale");
    public static final DeferredItem<Item> SERPENT_SCALE = REGISTRY.registerSimpleItem("serpent_scale");

    private TensuraMobDropItems() {}
}
