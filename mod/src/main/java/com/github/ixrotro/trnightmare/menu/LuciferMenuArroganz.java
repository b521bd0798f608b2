/*
 * Presents a sorted list of skills as buttons for the Gift skill to take on. The buffer
 * constructor reads an ability id, a mode and a list of skill ids, then hands them to the id-based
 * constructor, which orders and resolves them. On the server, clickMenuButton goes through the
 * player's Gift instance and its cooldown for the stored mode before calling the Gift skill.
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

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Skill-picker menu for the Gift skill's divine-protection sub-skills.
 * Clicking a button adds the chosen sub-skill and closes the menu.
 */
public class LuciferMenuArroganz extends AbstractContainerMenu {

    @Getter
    private final ManasSkill ability;
    @Getter
    private final int mode;
    @Getter
    private final List<ManasSkill> skills;

    /**
     * Java evaluates arguments left to right, so the reads happen in the order id, int, list, and
     * the writer must put them in the buffer in that same order.
     */
    public LuciferMenuArroganz(int windowId, Inventory inventory, FriendlyByteBuf buffer) {
        this(windowId,
                SkillAPI.getSkillRegistry().get(buffer.readResourceLocation()),
                buffer.readInt(),
                buffer.readList(buf -> buf.readResourceLocation()));
    }

    /**
     * With a null ability and an empty list, every button id is out of range, so every click falls
     * through to the base class.
     */
    public LuciferMenuArroganz(int windowId, Inventory inventory, Player attacker) {
        super(NightmareMenuTypes.ARROGANZ_CREATION.get(), windowId);
        this.ability = null;
        this.mode = 0;
        this.skills = List.of();
    }

    /**
     * Ids are sorted by path before lookup and unknown ids are dropped, so any menu built from the
     * same id list has the same order and a button index names the same skill; for example, paths
     * b and a become [a, b], and button 0 picks a.
     */
    public LuciferMenuArroganz(int windowId, ManasSkill ability, int mode, List<ResourceLocation> skillIds) {
        super(NightmareMenuTypes.ARROGANZ_CREATION.get(), windowId);
        this.ability = ability;
        this.mode = mode;
        this.skills = skillIds.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(id -> SkillAPI.getSkillRegistry().get(id))
                .filter(Objects::nonNull).toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Out-of-range ids go to the base implementation, which covers every id when the list is
        // empty.
        if (id < 0 || id >= skills.size()) return super.clickMenuButton(player, id);
        if (!(ability instanceof GiftSkill giftSkill)) return false;
        // The client only confirms the click; the skill change itself is made on the server.
        if (player.level().isClientSide()) return true;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> gift = storage.getSkill(giftSkill);
        if (gift.isEmpty()) return false;
        ManasSkillInstance giftInstance = gift.get();
        // The stored mode selects which cooldown of the Gift instance is checked.
        if (giftInstance.onCoolDown(mode)) return false;

        ManasSkill skill = skills.get(id);
        // If the add is refused, the menu stays open, so another entry can be picked.
        if (!giftSkill.tryAddDivineProtectionSubSkill((ServerPlayer) player, giftInstance, skill)) return false;
        player.closeContainer();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
