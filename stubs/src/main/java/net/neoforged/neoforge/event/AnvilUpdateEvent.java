// Stand-in for NeoForge's AnvilUpdateEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final ItemStack left;
    private final ItemStack right;
    private final String name;
    private final Player player;
    private ItemStack output;
    private long cost;
    private int materialCost;
    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, long cost, Player player) { this.left = left; this.right = right; this.name = name; this.cost = cost; this.player = player; this.output = ItemStack.EMPTY; this.materialCost = 0; }
    public ItemStack getLeft() { return left; }
    public ItemStack getRight() { return right; }
    public String getName() { return name; }
    public Player getPlayer() { return player; }
    public ItemStack getOutput() { return output; }
    public void setOutput(ItemStack output) { this.output = output; }
    public long getCost() { return cost; }
    public void setCost(long cost) { this.cost = cost; }
    /**
     * Stored but never read back: there is no getMaterialCost, unlike NeoForge's event.
     */
    public void setMaterialCost(int materialCost) { this.materialCost = materialCost; }
}
