// Stand-in for Tensura's ResearcherEnchantingMenu: the enchanting menu a researcher skill opens.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ResearcherEnchantingMenu extends AbstractContainerMenu {
    protected final LivingEntity owner;
    protected final ManasSkill skill;

    /** Whether the output slot may be taken from. */
    protected boolean mayPickup = true;
    protected final SimpleContainer itemInput = new SimpleContainer(1), bookInput = new SimpleContainer(1), itemOutput = new SimpleContainer(1);

    public LivingEntity getOwner() { return owner; }
    public Player getPlayer() { return (Player) owner; }
    public SimpleContainer getItemInput() { return itemInput; }
    public SimpleContainer getBookInput() { return bookInput; }
    public SimpleContainer getItemOutput() { return itemOutput; }
    public ManasSkill getSkill() { return skill; }
    /** The enchantments on the input item. */
    public net.minecraft.world.item.enchantment.ItemEnchantments getAllEnchantments() {
        return itemInput.getItem(0).getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
    }
    public ResearcherEnchantingMenu(int containerId, Inventory inventory, LivingEntity owner, ManasSkill skill) {
        // Null menu type and no slots over the three containers in this stub, so getType throws;
        // the real menu opens to players with a registered type.
        super(null, containerId);
        this.owner = owner;
        this.skill = skill;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
