// Stand-in for Tensura's TensuraMobDropItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

public final class TensuraMobDropItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    public static final RegistrySupplier<Item> ELEMENTAL_ESSENCE = REGISTRY.register("elemental_essence", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> DAEMON_ESSENCE = REGISTRY.register("daemon_essence", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> DRAGON_ESSENCE = REGISTRY.register("dragon_essence", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> ROYAL_BLOOD = REGISTRY.register("royal_blood", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HIGH_QUALITY_MAGIC_CRYSTAL = REGISTRY.register("high_quality_magic_crystal", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> LOW_QUALITY_MAGIC_CRYSTAL = REGISTRY.register("low_quality_magic_crystal", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> SLIME_CORE = REGISTRY.register("slime_core", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MEDIUM_QUALITY_MAGIC_CRYSTAL = REGISTRY.register("medium_quality_magic_crystal", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> ZANE_BLOOD = REGISTRY.register("zane_blood", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> CHARYBDIS_CORE = REGISTRY.register("charybdis_core", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MONSTER_LEATHER_C = REGISTRY.register("monster_leather_c", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MONSTER_LEATHER_B = REGISTRY.register("monster_leather_b", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> CHARYBDIS_SCALE = REGISTRY.register("charybdis_scale", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> SERPENT_SCALE = REGISTRY.register("serpent_scale", () -> new Item(new Item.Properties()));

    private TensuraMobDropItems() {}
}
