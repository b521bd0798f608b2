// Stand-in for Tensura's TensuraArmorItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraArmorItems {
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("tensura");

    public static final DeferredItem<Item> HIHIIROKANE_BOOTS = REGISTRY.registerSimpleItem("hihiirokane_boots");
    public static final DeferredItem<Item> HIHIIROKANE_LEGGINGS = REGISTRY.registerSimpleItem("hihiirokane_leggings");
    public static final DeferredItem<Item> HIHIIROKANE_CHESTPLATE = REGISTRY.registerSimpleItem("hihiirokane_chestplate");
    public static final DeferredItem<Item> HIHIIROKANE_HELMET = REGISTRY.registerSimpleItem("hihiirokane_helmet");

    private TensuraArmorItems() {}
}
