// Stand-in for NeoForge's PlayerDestroyItemEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerDestroyItemEvent extends PlayerEvent {
    private final ItemStack original;
    private final InteractionHand hand;
    public PlayerDestroyItemEvent(Player entity, ItemStack original, InteractionHand hand) { super(entity); this.original = original; this.hand = hand; }
    public ItemStack getOriginal() { return original; }
    public InteractionHand getHand() { return hand; }
}
