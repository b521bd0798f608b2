// Stand-in for Tensura's RepeatCraftingMenu: the RepeatCraftingMenu a crafting skill opens over its storage.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import io.github.manasmods.tensura.ability.subclass.IRepeatCrafting;
import io.github.manasmods.tensura.menu.container.TensuraCraftingContainer;

public class RepeatCraftingMenu<T extends ManasSkill> extends AbstractContainerMenu {
    protected final LivingEntity owner;
    protected final Container storage;
    protected final T skill;
    protected final Player player;
    /** The crafting grid, the slot of the item to copy and the result slot. */
    protected final TensuraCraftingContainer craftSlots = new TensuraCraftingContainer(this, 3, 3);
    protected final ResultContainer craftResultSlots = new ResultContainer();
    public final SimpleContainer copySlots = new SimpleContainer(1);

    public LivingEntity getOwner() { return owner; }
    public Container getStorage() { return storage; }
    public T getSkill() { return skill; }
    public Player getPlayer() { return player; }
    /** The entity's own instance of the menu's skill, or null when it lacks the skill. */
    public io.github.manasmods.manascore.skill.api.@org.jetbrains.annotations.Nullable ManasSkillInstance getSkillInstance(LivingEntity entity) {
        return io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
    }
    /** The entity whose skill storage backs the menu. */
    public LivingEntity getStorageOwner() { return owner; }
    public RepeatCraftingMenu(int containerId, Inventory inventory, LivingEntity owner, Container storage, T skill) {
        super(null, containerId);
        this.owner = owner;
        this.player = inventory.player;
        this.storage = storage;
        this.skill = skill;
    }

    /** A change of the grid on the server works out the result through the skill. */
    @Override public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container != craftSlots || player.level().isClientSide() || !(skill instanceof IRepeatCrafting<?> repeat)) return;
        io.github.manasmods.manascore.skill.api.ManasSkillInstance instance = getSkillInstance(owner);
        if (instance != null) repeat.onRepeatCrafting(instance, this, player.level(), player, craftSlots, craftResultSlots);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
