// Stand-in for Tensura's TensuraArmorItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

public final class TensuraArmorItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    public static final RegistrySupplier<Item> HIHIIROKANE_BOOTS = REGISTRY.register("hihiirokane_boots", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HIHIIROKANE_LEGGINGS = REGISTRY.register("hihiirokane_leggings", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HIHIIROKANE_CHESTPLATE = REGISTRY.register("hihiirokane_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> HIHIIROKANE_HELMET = REGISTRY.register("hihiirokane_helmet", () -> new Item(new Item.Properties()));

    private TensuraArmorItems() {}
}
