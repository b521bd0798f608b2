// Stand-in for Tensura's RefiningMenu: the RefiningMenu a crafting skill opens over its storage.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class RefiningMenu<T extends ManasSkill> extends AbstractContainerMenu {
    protected final LivingEntity owner;
    protected final Container storage;
    protected final T skill;
    protected final Player player;
    /** The eight ingredient slots and the result slot. */
    protected final SimpleContainer brewingContainer = new SimpleContainer(8), resultContainer = new SimpleContainer(1);

    public LivingEntity getOwner() { return owner; }
    public Container getStorage() { return storage; }
    public T getSkill() { return skill; }
    public Player getPlayer() { return player; }
    /** The entity whose skill storage backs the menu. */
    public LivingEntity getStorageOwner() { return owner; }
    public RefiningMenu(int containerId, Inventory inventory, LivingEntity owner, Container storage, T skill) {
        super(null, containerId);
        this.owner = owner;
        this.player = inventory.player;
        this.storage = storage;
        this.skill = skill;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
