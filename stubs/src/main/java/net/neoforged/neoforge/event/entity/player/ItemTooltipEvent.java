// Stand-in for NeoForge's ItemTooltipEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemTooltipEvent extends PlayerEvent {
    private final net.minecraft.world.item.TooltipFlag flags;
    private final ItemStack itemStack;
    private final List<Component> toolTip;
    private final net.minecraft.world.item.Item.TooltipContext context;
    public ItemTooltipEvent(ItemStack stack, Player player, List<Component> list, net.minecraft.world.item.TooltipFlag flags, net.minecraft.world.item.Item.TooltipContext context) { super(player); this.itemStack = stack; this.toolTip = list; this.flags = flags; this.context = context; }
    public net.minecraft.world.item.TooltipFlag getFlags() { return flags; }
    public ItemStack getItemStack() { return itemStack; }
    public List<Component> getToolTip() { return toolTip; }
    public net.minecraft.world.item.Item.TooltipContext getContext() { return context; }
}
