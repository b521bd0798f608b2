// Stand-in for Tensura's TensuraConsumableItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraConsumableItems {
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("tensura");

    public static final DeferredItem<Item> BUCKET_OF_CATTLEDEER_MILK = REGISTRY.registerSimpleItem("bucket_of_cattledeer_milk");
    public static final DeferredItem<Item> SILVER_APPLE = REGISTRY.registerSimpleItem("silver_apple");

    private TensuraConsumableItems() {}
}
