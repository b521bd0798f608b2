/*
 * Holds the data for a second Nodens skill-list screen without any slots: the owning skill, a mode
 * value and the listed skills, given directly on the server or decoded from the open buffer on the
 * client. Getters hand these to the screen, and button clicks keep the inherited handling.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Nodens' second skill list. The open buffer carries the owning skill's id, the mode and the listed skill ids, in that order.
 */
public class Nodens2Menu extends AbstractContainerMenu {
    private final ManasSkill ability;
    private final int mode;
    private final List<ManasSkill> skills;

    public Nodens2Menu(int windowId, Inventory inventory, FriendlyByteBuf buf) {
        // Reads happen in argument order: the owning skill id, then the mode, then the list of
        // ids.
        this(windowId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()), buf.readInt(),
                buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    public Nodens2Menu(int windowId, ManasSkill ability, int mode, List<ResourceLocation> skillIds) {
        super(NightmareMenuTypes.NODENS2.get(), windowId);
        this.ability = ability;
        this.mode = mode;
        // Unregistered ids are filtered out, so the skills list may be shorter than the id list
        // that was sent.
        this.skills = skillIds.stream().map(id -> SkillAPI.getSkillRegistry().get(id)).filter(Objects::nonNull).toList();
    }

    public ManasSkill getAbility() {
        return ability;
    }

    public int getMode() {
        return mode;
    }

    public List<ManasSkill> getSkills() {
        return skills;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
