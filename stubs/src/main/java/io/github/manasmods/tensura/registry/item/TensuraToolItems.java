// Stand-in for Tensura's TensuraToolItems: the items, registered with the mod bus (the adamantite, mithril, hihiirokane
// and orichalcum swords as swords of their metal's tier, the tempest scale sword as one of mithril's).
package io.github.manasmods.tensura.registry.item;

import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.item.weapon.SimpleSwordItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

public final class TensuraToolItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    /**
     * Spatial blade is a plain Item here, with no attack damage or use action, where Tensura's is
     * a weapon.
     */
    public static final RegistrySupplier<Item> SPATIAL_BLADE = REGISTRY.register("spatial_blade", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> ADAMANTITE_GREAT_SWORD = REGISTRY.register("adamantite_great_sword", () -> new SimpleSwordItem(TensuraToolTiers.ADAMANTITE));
    public static final RegistrySupplier<Item> ADAMANTITE_SWORD = REGISTRY.register("adamantite_sword", () -> new SimpleSwordItem(TensuraToolTiers.ADAMANTITE));
    public static final RegistrySupplier<Item> ADAMANTITE_LONG_SWORD = REGISTRY.register("adamantite_long_sword", () -> new SimpleSwordItem(TensuraToolTiers.ADAMANTITE));
    public static final RegistrySupplier<Item> ADAMANTITE_SHORT_SWORD = REGISTRY.register("adamantite_short_sword", () -> new SimpleSwordItem(TensuraToolTiers.ADAMANTITE));
    public static final RegistrySupplier<Item> MITHRIL_SWORD = REGISTRY.register("mithril_sword", () -> new SimpleSwordItem(TensuraToolTiers.MITHRIL));
    public static final RegistrySupplier<Item> MITHRIL_GREAT_SWORD = REGISTRY.register("mithril_great_sword", () -> new SimpleSwordItem(TensuraToolTiers.MITHRIL));
    public static final RegistrySupplier<Item> MITHRIL_SHORT_SWORD = REGISTRY.register("mithril_short_sword", () -> new SimpleSwordItem(TensuraToolTiers.MITHRIL));
    public static final RegistrySupplier<Item> MITHRIL_LONG_SWORD = REGISTRY.register("mithril_long_sword", () -> new SimpleSwordItem(TensuraToolTiers.MITHRIL));
    public static final RegistrySupplier<Item> HIHIIROKANE_SWORD = REGISTRY.register("hihiirokane_sword", () -> new SimpleSwordItem(TensuraToolTiers.HIHIIROKANE));
    public static final RegistrySupplier<Item> HIHIIROKANE_LONG_SWORD = REGISTRY.register("hihiirokane_long_sword", () -> new SimpleSwordItem(TensuraToolTiers.HIHIIROKANE));
    public static final RegistrySupplier<Item> HIHIIROKANE_SHORT_SWORD = REGISTRY.register("hihiirokane_short_sword", () -> new SimpleSwordItem(TensuraToolTiers.HIHIIROKANE));
    public static final RegistrySupplier<Item> HIHIIROKANE_GREAT_SWORD = REGISTRY.register("hihiirokane_great_sword", () -> new SimpleSwordItem(TensuraToolTiers.HIHIIROKANE));
    public static final RegistrySupplier<Item> ORICHALCUM_SWORD = REGISTRY.register("orichalcum_sword", () -> new SimpleSwordItem(TensuraToolTiers.ORICHALCUM));
    public static final RegistrySupplier<Item> ORICHALCUM_GREAT_SWORD = REGISTRY.register("orichalcum_great_sword", () -> new SimpleSwordItem(TensuraToolTiers.ORICHALCUM));
    public static final RegistrySupplier<Item> ORICHALCUM_SHORT_SWORD = REGISTRY.register("orichalcum_short_sword", () -> new SimpleSwordItem(TensuraToolTiers.ORICHALCUM));
    public static final RegistrySupplier<Item> ORICHALCUM_LONG_SWORD = REGISTRY.register("orichalcum_long_sword", () -> new SimpleSwordItem(TensuraToolTiers.ORICHALCUM));
    public static final RegistrySupplier<Item> TEMPEST_SCALE_SWORD = REGISTRY.register("tempest_scale_sword", () -> new SimpleSwordItem(TensuraToolTiers.MITHRIL));
    /**
     * Hihiirokane scythe is a plain Item here, with no tier or attack damage, where Tensura's is a
     * weapon.
     */
    public static final RegistrySupplier<Item> HIHIIROKANE_SCYTHE = REGISTRY.register("hihiirokane_scythe", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> GRIMOIRE_SPECIAL_A = REGISTRY.register("grimoire_special_a", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> STICKY_STEEL_WEB_CARTRIDGE = REGISTRY.register("sticky_steel_web_cartridge", () -> new Item(new Item.Properties()));

    private TensuraToolItems() {}
}
