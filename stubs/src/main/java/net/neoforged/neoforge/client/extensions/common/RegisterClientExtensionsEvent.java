// Stand-in for NeoForge's RegisterClientExtensionsEvent: records each item's client extensions.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        // A repeated item is silently overwritten here, whereas NeoForge throws on duplicate
        // registration.
        for (ItemLike item : items) IClientItemExtensions.ITEMS.put(item.asItem(), extensions);
    }
}
