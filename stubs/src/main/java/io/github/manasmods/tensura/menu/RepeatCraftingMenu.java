// Stand-in for Tensura's RepeatCraftingMenu: the RepeatCraftingMenu a crafting skill opens over its storage.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import io.github.manasmods.tensura.ability.subclass.IRepeatCrafting;
import io.github.manasmods.tensura.menu.container.TensuraCraftingContainer;

public class RepeatCraftingMenu<T extends ManasSkill> extends AbstractContainerMenu {
    protected final LivingEntity owner;
    protected final Container storage;
    protected final T skill;
    protected final Player player;
    /** The crafting grid, the slot of the item to copy and the result slot. */
    protected final TensuraCraftingContainer craftSlots;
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
        // The containers start with what the storage holds: 0..8 the grid, 9 the result, 10 the copy slot.
        NonNullList<ItemStack> grid = NonNullList.withSize(9, ItemStack.EMPTY);
        for (int i = 0; i < 9; ++i) grid.set(i, storage.getItem(i));
        craftSlots = new TensuraCraftingContainer(this, 3, 3, grid);
        craftResultSlots.setItem(0, storage.getItem(9));
        copySlots.setItem(0, storage.getItem(10));
        copySlots.addListener(this::slotsChanged);
        // Slot 0 is the result, 1..9 the grid, 10 the copy slot, then the player's inventory 11..37 and hotbar 38..46.
        addSlot(new Slot(craftResultSlots, 0, 124, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            /** Taking the result uses up the grid through the skill, whose change of the grid works out the next result. */
            @Override public void onTake(Player taker, ItemStack stack) {
                if (skill instanceof IRepeatCrafting<?> repeat)
                    repeat.onTakeResultItems(taker, craftSlots, repeat.getCopySmithingRecipe(taker.level(), copySlots.getItem(0), craftSlots));
                super.onTake(taker, stack);
                slotsChanged(craftResultSlots);
            }
        });
        for (int i = 0; i < 9; ++i) addSlot(new Slot(craftSlots, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        addSlot(new Slot(copySlots, 0, 8, 35));
        for (int i = 0; i < 27; ++i) addSlot(new Slot(inventory, i + 9, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; ++i) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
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
