// Stand-in for Tensura's TensuraToolItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraToolItems {
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("tensura");

    public static final DeferredItem<Item> SPATIAL_BLADE = REGISTRY.registerSimpleItem("spatial_blade");
    public static final DeferredItem<Item> ADAMANTITE_GREAT_SWORD = REGISTRY.registerSimpleItem("adamantite_great_sword");
    public static final DeferredItem<Item> ADAMANTITE_SWORD = REGISTRY.registerSimpleItem("adamantite_sword");
    public static final DeferredItem<Item> ADAMANTITE_LONG_SWORD = REGISTRY.registerSimpleItem("adamantite_long_sword");
    public static final DeferredItem<Item> ADAMANTITE_SHORT_SWORD = REGISTRY.registerSimpleItem("adamantite_short_sword");
    public static final DeferredItem<Item> MITHRIL_SWORD = REGISTRY.registerSimpleItem("mithril_sword");
    public static final DeferredItem<Item> MITHRIL_GREAT_SWORD = REGISTRY.registerSimpleItem("mithril_great_sword");
    public static final DeferredItem<Item> MITHRIL_SHORT_SWORD = REGISTRY.registerSimpleItem("mithril_short_sword");
    public static final DeferredItem<Item> MITHRIL_LONG_SWORD = REGISTRY.registerSimpleItem("mithril_long_sword");
    public static final DeferredItem<Item> HIHIIROKANE_SWORD = REGISTRY.registerSimpleItem("hihiirokane_sword");
    public static final DeferredItem<Item> HIHIIROKANE_LONG_SWORD = REGISTRY.registerSimpleItem("hihiirokane_long_sword");
    public static final DeferredItem<Item> HIHIIROKANE_SHORT_SWORD = REGISTRY.registerSimpleItem("hihiirokane_short_sword");
    public static final DeferredItem<Item> HIHIIROKANE_GREAT_SWORD = REGISTRY.registerSimpleItem("hihiirokane_great_sword");
    public static final DeferredItem<Item> ORICHALCUM_SWORD = REGISTRY.registerSimpleItem("orichalcum_sword");
    public static final DeferredItem<Item> ORICHALCUM_GREAT_SWORD = REGISTRY.registerSimpleItem("orichalcum_great_sword");
    public static final DeferredItem<Item> ORICHALCUM_SHORT_SWORD = REGISTRY.registerSimpleItem("orichalcum_short_sword");
    public static final DeferredItem<Item> ORICHALCUM_LONG_SWORD = REGISTRY.registerSimpleItem("orichalcum_long_sword");
    public static final DeferredItem<Item> TEMPEST_SCALE_SWORD = REGISTRY.registerSimpleItem("tempest_scale_sword");
    public static final DeferredItem<Item> HIHIIROKANE_SCYTHE = REGISTRY.registerSimpleItem("hihiirokane_scythe");
    public static final DeferredItem<Item> GRIMOIRE_SPECIAL_A = REGISTRY.registerSimpleItem("grimoire_special_a");
    public static final DeferredItem<Item> STICKY_STEEL_WEB_CARTRIDGE = REGISTRY.registerSimpleItem("sticky_steel_web_cartridge");

    private TensuraToolItems() {}
}
