/*
 * Lists target players for a mind-entry action and, on the server, sends the clicking player into
 * the chosen target's inner world. The client reads the skill id and mode, then UUID strings and
 * names as two lists that must match by index. A click in range returns true on the client. The
 * server parses the UUID, calls the teleport and closes the menu.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.PazuzuSkill;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class PazuzuEnterMindMenu extends AbstractContainerMenu {
    @Getter
    private final ManasSkill ability;
    @Getter
    private final int mode;

    @Getter
    private final List<String> targetUuids;
    @Getter
    private final List<String> targetNames;

    public PazuzuEnterMindMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(pContainerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readList( FriendlyByteBuf::readUtf),
                buf.readList( FriendlyByteBuf::readUtf));
    }

    public PazuzuEnterMindMenu(int pContainerId, ManasSkill skill, int mode, List<String> targetUuids, List<String> targetNames) {
        super(NightmareMenuTypes.PAZUZU_ENTER_MIND.get(), pContainerId);
        this.ability = skill;
        this.mode = mode;
        this.targetUuids = targetUuids;
        this.targetNames = targetNames;
    }

    public boolean stillValid(Player pPlayer) {
        return pPlayer.isAlive();
    }


    public boolean clickMenuButton(Player player, int i) {
        // Only the UUID list bounds the index, and the names serve the screen's display.
        if (i >= 0 && i < this.getTargetUuids().size()) {
            if (player.level().isClientSide()) {
                return true;
            }

            String uuidStr = this.getTargetUuids().get(i);
            // A string that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException.
            UUID targetUuid = UUID.fromString(uuidStr);

            // The cast relies on the client branch having returned above.
            PazuzuSkill.teleportToInnerWorld((ServerPlayer) player, targetUuid);

            player.closeContainer();

            return true;
        } else {
            return super.clickMenuButton(player, i);
        }
    }

    public @NotNull ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        return ItemStack.EMPTY;
    }
}
