/*
 * Runs a screen where a player holding AstraeaSkill picks one Divine Protection sub-skill from a
 * list sorted by path. A slot click checks that the menu's ability is AstraeaSkill. On the client
 * it returns true. On the server it checks that the player holds the skill and that the cooldown
 * slot numbered by mode is free. The pick is then handed to tryAddDivineProtectionSubSkill, and
 * the menu closes only when that call succeeds.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstraeaSkill;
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
 * GUI for learning Astraea's Divine Protection blessings.
 */
@Getter
public class BlessingCreationMenu extends AbstractContainerMenu {

    private final ManasSkill ability;
    private final int mode;
    private final List<ManasSkill> skills;

    /* Reads the menu data sent from server to client */
    public BlessingCreationMenu(int pContainerId, Inventory pPlayerInventory, FriendlyByteBuf buf) {
        // Reads the ability id, mode and id list in that order, matching the server's writer.
        this(pContainerId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readList(buf1 -> buf1.readResourceLocation()));
    }

    /* Dummy data at client */
    public BlessingCreationMenu(int pContainerId, Inventory pPlayerInventory, Player player) {
        // Builds a menu with a null ability, mode 0 and an empty list. No slot index is in range,
        // so every click falls through to the default handler.
        super(NightmareMenuTypes.BLESSING_CREATION.get(), pContainerId);
        this.ability = null;
        this.mode = 0;
        this.skills = List.of();
    }

    /* Create a menu data to send from server to client */
    public BlessingCreationMenu(int pContainerId, ManasSkill ability, int mode, List<ResourceLocation> skills) {
        super(NightmareMenuTypes.BLESSING_CREATION.get(), pContainerId);
        this.ability = ability;
        this.mode = mode;

        /* Parse the serializable resource location back to actual ability, and sort them by path (id) */
        this.skills = skills.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(key -> SkillAPI.getSkillRegistry().get(key))
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int slotIndex) {
        if (slotIndex >= 0 && slotIndex < this.skills.size()) {
            // Any other ability type makes every slot click fail.
            if (this.ability instanceof AstraeaSkill creatorSkill) {
                if (player.level().isClientSide()) {
                    return true;
                }

                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                Optional<ManasSkillInstance> opt = storage.getSkill(creatorSkill);
                if (opt.isEmpty()) {
                    return false;
                }
                ManasSkillInstance giftInstance = opt.get();
                // mode doubles as the cooldown slot index on the Astraea instance.
                if (giftInstance.onCoolDown(this.mode)) {
                    return false;
                }

                ManasSkill picked = this.skills.get(slotIndex);
                // Whether the sub-skill is added, and any cost or cooldown, is decided by the
                // skill class; on failure the menu stays open.
                if (!creatorSkill.tryAddDivineProtectionSubSkill((ServerPlayer) player, giftInstance, picked)) {
                    return false;
                }
                player.closeContainer();
                return true;
            }
            return false;
        }
        return super.clickMenuButton(player, slotIndex);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        return ItemStack.EMPTY;
    }
}
