package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraMenus;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraSkillEngraveHelper;
import com.github.ixrotro.trnightmare.feature.amatsumara.GodlyCraftsmanEngraveTracker;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Amatsumara-scoped item-engraving menu built on Tensura's {@link ResearcherEnchantingMenu}.
 * Skills are engraved onto the item in the input slot through {@link AmatsumaraSkillEngraveHelper}.
 */
public class AmatsumaraSkillEngravingMenu extends ResearcherEnchantingMenu {
    /** The Amatsumara instance the player is using to engrave.  */
    private final ManasSkillInstance instance;
    /** Engravable skills cached by {@link AmatsumaraSkillEngraveHelper}. Refresh after engrave events. */
    private final List<ResourceLocation> engravableSkills = new ArrayList<>();

    public AmatsumaraSkillEngravingMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // Reads the owner entity id, then the instance id. The writer must send them in the same
        // order.
        this(id, inventory, buf.readInt(), buf.readResourceLocation());
    }

    /**
     * Build menu. Owner is resolved from the player's level, the instance from the player's skills.
     */
    public AmatsumaraSkillEngravingMenu(int id, Inventory inventory, int ownerId, ResourceLocation instanceId) {
        this(id,
                inventory,
                resolveOwner(inventory.player, ownerId),
                resolveInstance(inventory.player, instanceId));
    }

    /**
     * Falls back to the opening player when the id does not resolve to a living entity in the
     * player's level.
     */
    private static LivingEntity resolveOwner(Player player, int ownerId) {
        if (player.level().getEntity(ownerId) instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        return player;
    }

    private static ManasSkillInstance resolveInstance(Player player, ResourceLocation instanceId) {
        // Throws if the player no longer has this skill, so the menu is never built without an
        // instance.
        return SkillAPI.getSkillsFrom(player).getSkill(instanceId)
                .orElseThrow();
    }

    public AmatsumaraSkillEngravingMenu(int id, Inventory inventory, ManasSkillInstance instance) {
        this(id, inventory, inventory.player, instance);
    }

    public AmatsumaraSkillEngravingMenu(int id, Inventory inventory, LivingEntity owner, ManasSkillInstance instance) {
        super(id, inventory, owner, instance.getSkill());
        this.instance = instance;
        // Output pickup stays blocked until handleFinalizeEnchantment sets this to true.
        this.mayPickup = false;
        this.refreshEngravableSkills();
    }

    public ManasSkillInstance getInstance() {
        return this.instance;
    }

    public List<ResourceLocation> getEngravableSkills() {
        return this.engravableSkills;
    }

    /** Re-pull the list of skills the wielder may currently engrave. */
    public void refreshEngravableSkills() {
        this.engravableSkills.clear();
        Player player = getPlayer();
        // With no player the list stays empty rather than keeping stale entries.
        if (player == null) return;
        this.engravableSkills.addAll(AmatsumaraSkillEngraveHelper.getEngravableSkills(player, this.instance));
    }

    /**
     * No experience cost per engrave.
     */
    public int getExperienceCost() { return 0; }

    /** The output is an unmodified copy of the input. */
    public ItemStack getOutputItem(ItemStack input) {
        return input.isEmpty() ? ItemStack.EMPTY : input.copy();
    }

    /**
     * Apply or remove {@code skillId} from the held item. Returns {@code false} if blocked.
     */
    public boolean applyEngraving(ResourceLocation skillId, boolean adding) {
        // Engraving runs only on the server. The client always gets false.
        if (!(getPlayer() instanceof ServerPlayer serverPlayer)) return false;
        ItemStack item = this.getItemInput().getItem(0);
        if (item.isEmpty()) return false;
        boolean applied = AmatsumaraSkillEngraveHelper.applySkillToItem(serverPlayer, this.instance, item, skillId, adding);
        if (!applied) return false;
        // Recorded only after the helper accepts the change, then the list is refreshed because
        // the engrave can change what is still available.
        GodlyCraftsmanEngraveTracker.record(serverPlayer, item);
        this.getItemInput().setChanged();
        this.refreshEngravableSkills();
        return true;
    }

    public void handleFinalizeEnchantment() {
        ItemStack input = this.getItemInput().getItem(0);
        if (input.isEmpty()) return;
        // Copy before clearing the input, and set the output afterwards, since emptying the input
        // slot also empties the output slot.
        ItemStack result = input.copy();
        this.getItemInput().setItem(0, ItemStack.EMPTY);
        this.getItemOutput().setItem(0, result);
        this.mayPickup = true;
        if (getPlayer() instanceof ServerPlayer serverPlayer) {
            // Recorded against the output stack, because the input slot is already empty here.
            GodlyCraftsmanEngraveTracker.record(serverPlayer, this.getItemOutput().getItem(0));
        }
    }

    @Override
    public void slotsChanged(Container container) {
        // Containers other than the book and item inputs get only the default handling.
        if (container != this.getBookInput() && container != this.getItemInput()) {
            super.slotsChanged(container);
            return;
        }
        // The client only runs the default handling. Engrave hooks and the output preview are
        // server-side.
        if (this.getPlayer().level().isClientSide()) {
            super.slotsChanged(container);
            return;
        }
        // Any change to an input cancels a finished result until it is finalized again.
        this.mayPickup = false;

        ItemStack changed = container.getItem(0);
        if (changed.isEmpty()) {
            // Emptying the item slot clears the preview. Emptying the book slot leaves the output
            // as is.
            if (container == this.getItemInput()) this.getItemOutput().setItem(0, ItemStack.EMPTY);
            super.slotsChanged(container);
            return;
        }
        if (getPlayer() instanceof ServerPlayer serverPlayer) {
            if (container == this.getBookInput()) {
                AmatsumaraSkillEngraveHelper.onBookSlotChanged(serverPlayer, this.instance, changed);
            } else {
                AmatsumaraSkillEngraveHelper.onItemSlotChanged(serverPlayer, this.instance, changed);
            }
            this.refreshEngravableSkills();
        }
        if (container == this.getItemInput()) {
            // The preview is a copy of the input, per getOutputItem.
            this.getItemOutput().setItem(0, this.getOutputItem(changed));
        }
        super.slotsChanged(container);
    }

    /**
     * Button -1 opens Amatsumara's storage menu, -2 its enchanting menu; all other ids delegate
     * to Tensura's standard button handling.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Negative ids are menu switches. They return true on both sides, but only the server
        // opens the new menu.
        if (id == -1) {
            if (player instanceof ServerPlayer serverPlayer) {
                AmatsumaraMenus.openStorage(serverPlayer, this.instance, 0);
            }
            return true;
        }
        if (id == -2) {
            if (player instanceof ServerPlayer serverPlayer) {
                AmatsumaraMenus.openEnchanting(serverPlayer, this.instance);
            }
            return true;
        }
        return super.clickMenuButton(player, id);
    }
}
