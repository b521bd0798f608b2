// Stand-in for Tensura's TensuraConsumableItems: the items, registered with the mod bus.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

public final class TensuraConsumableItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create("tensura", Registries.ITEM);

    public static final RegistrySupplier<Item> BUCKET_OF_CATTLEDEER_MILK = REGISTRY.register("bucket_of_cattledeer_milk", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> SILVER_APPLE = REGISTRY.register("silver_apple", () -> new Item(new Item.Properties()));

    private TensuraConsumableItems() {}
}
