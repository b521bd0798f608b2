/*
 * Holds a gift skill, a mode and a list of candidate skills, and lets the player pick one of those
 * skills by button. The buffer constructor reads these from the network and hands them to the main
 * constructor, which turns the ids into a sorted list of skills. A button whose id indexes that
 * list does the grant on the server only, after checking that the player holds the gift skill and
 * that the skill is not on cooldown for the stored mode. The menu closes after a grant succeeds.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.unique.GiftSkill;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Server-authoritative menu for choosing one skill from the list offered by a gift skill.
 */
public class GiftCreationMenu extends AbstractContainerMenu {
    private final ManasSkill ability;
    private final int mode;
    private final List<ManasSkill> skills;

    /**
     * Reads the skill id, then the mode, then the candidate id list, so whoever sends the buffer
     * must write them in that order.
     */
    public GiftCreationMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId,
                SkillAPI.getSkillRegistry().get(buffer.readResourceLocation()),
                buffer.readInt(),
                buffer.readList(buf -> buf.readResourceLocation()));
    }

    /**
     * Leaves the list empty and the skill null, so every button id is passed to the base class.
     */
    public GiftCreationMenu(int containerId, Inventory playerInventory, Player player) {
        super(NightmareMenuTypes.GIFT_CREATION.get(), containerId);
        this.ability = null;
        this.mode = 0;
        this.skills = List.of();
    }

    public GiftCreationMenu(int containerId, ManasSkill ability, int mode, List<ResourceLocation> skills) {
        super(NightmareMenuTypes.GIFT_CREATION.get(), containerId);
        this.ability = ability;
        this.mode = mode;
        // Sorts by path alone and then drops ids the registry cannot resolve, so button indices
        // point into the filtered list. For example, paths "b", "a" and an unknown id give buttons
        // 0 = "a" and 1 = "b".
        this.skills = skills.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(id -> SkillAPI.getSkillRegistry().get(id))
                .filter(Objects::nonNull)
                .toList();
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
    public boolean clickMenuButton(Player player, int buttonId) {
        // Negative ids and ids past the end of the list are handled by the base class.
        if (buttonId < 0 || buttonId >= this.skills.size()) {
            return super.clickMenuButton(player, buttonId);
        }

        if (!(this.ability instanceof GiftSkill giftSkill)) {
            return false;
        }

        // The client accepts the click but leaves the grant to the server.
        if (player.level().isClientSide()) {
            return true;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> giftInstanceOptional = storage.getSkill(giftSkill);
        if (giftInstanceOptional.isEmpty()) {
            return false;
        }

        ManasSkillInstance giftInstance = giftInstanceOptional.get();
        // The cooldown is checked for the mode this menu was opened with.
        if (giftInstance.onCoolDown(this.mode)) {
            return false;
        }

        ManasSkill destination = this.skills.get(buttonId);
        // Only reached on the server, where the player is cast to ServerPlayer. The menu stays
        // open if the skill was not added.
        if (!giftSkill.tryAddDivineProtectionSubSkill((ServerPlayer) player, giftInstance, destination)) {
            return false;
        }

        player.closeContainer();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
