// Stand-in for NeoForge's ItemTossEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemTossEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements ICancellableEvent {
    @Override public ItemEntity getEntity() { return (ItemEntity) super.getEntity(); }
    private final Player player;
    public ItemTossEvent(ItemEntity entity, Player player) { super(entity); this.player = player; }
    public Player getPlayer() { return player; }
}
