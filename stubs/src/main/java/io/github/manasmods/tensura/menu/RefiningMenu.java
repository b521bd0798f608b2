// Stand-in for Tensura's RefiningMenu: the RefiningMenu a crafting skill opens over its storage.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.IRefining;

public class RefiningMenu<T extends ManasSkill> extends AbstractContainerMenu {
    protected final LivingEntity owner;
    protected final Container storage;
    protected final T skill;
    protected final Player player;
    /** The eight ingredient slots and the result slot. */
    protected final SimpleContainer brewingContainer = new SimpleContainer(8);
    protected final ResultContainer resultContainer = new ResultContainer();
    private boolean refining;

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
        // The containers start with what the storage holds: 0..7 the ingredients, 8 the result.
        for (int i = 0; i < 8; ++i) brewingContainer.setItem(i, storage.getItem(i));
        resultContainer.setItem(0, storage.getItem(8));
        brewingContainer.addListener(this::slotsChanged);
        // Slot 0 is the result, 1..8 the ingredients, then the player's inventory 9..35 and hotbar 36..44.
        addSlot(new Slot(resultContainer, 0, 124, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public void onTake(Player taker, ItemStack stack) { super.onTake(taker, stack); slotsChanged(resultContainer); }
        });
        for (int i = 0; i < 8; ++i) addSlot(new Slot(brewingContainer, i, 26 + i % 4 * 18, 26 + i / 4 * 18));
        for (int i = 0; i < 27; ++i) addSlot(new Slot(inventory, i + 9, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; ++i) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
    }

    /** A change of the ingredients on the server refines them through the skill while it can; its own taking of them runs no
     *  further refining. */
    @Override public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container != brewingContainer || refining || player.level().isClientSide() || !(skill instanceof IRefining<?> refine)) return;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElse(null);
        if (instance == null) return;
        refining = true;
        while (refine.onRefining(instance, this, player.level(), player, brewingContainer, resultContainer)) ;
        refining = false;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
