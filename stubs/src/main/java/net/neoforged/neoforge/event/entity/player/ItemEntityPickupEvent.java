// Stand-in for NeoForge's ItemEntityPickupEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity itemEntity;
    public ItemEntityPickupEvent(Player player, ItemEntity itemEntity) { this.player = player; this.itemEntity = itemEntity; }
    public Player getPlayer() { return player; }
    public ItemEntity getItemEntity() { return itemEntity; }

    public static class Pre extends ItemEntityPickupEvent {
        private TriState canPickup;
        public Pre(Player player, ItemEntity item) { super(player, item); this.canPickup = TriState.DEFAULT; }
        public TriState canPickup() { return canPickup; }
        public void setCanPickup(TriState canPickup) { this.canPickup = canPickup; }
    }

    public static class Post extends ItemEntityPickupEvent {
        /**
         * The original stack passed in is dropped in this stub, so nothing records the stack as it
         * was before pickup, unlike NeoForge, whose Post event keeps it for getOriginalStack.
         */
        public Post(Player player, ItemEntity item, ItemStack original) { super(player, item); }
        public ItemStack getCurrentStack() { return getItemEntity().getItem(); }
    }
}
