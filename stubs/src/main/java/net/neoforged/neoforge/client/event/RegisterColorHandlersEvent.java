// Stand-in for NeoForge's RegisterColorHandlersEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterColorHandlersEvent extends Event implements IModBusEvent {

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, net.minecraft.client.color.item.ItemColor> colors = new java.util.HashMap<>();
        public void register(net.minecraft.client.color.item.ItemColor color, net.minecraft.world.level.ItemLike... items) { for (net.minecraft.world.level.ItemLike i : items) colors.put(i.asItem(), color); }
    }
}
