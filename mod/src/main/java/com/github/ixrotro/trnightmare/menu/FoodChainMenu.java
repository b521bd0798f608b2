/*
 * Skill-picker menu shared by Food Chain and the Michael grant modes. It holds a source skill, a
 * mode number, a teach flag, a target subordinate UUID and a list of offered skills. The client
 * builds it from a buffer. While it is open, validity is checked on the server through either
 * MichaelGrantHelper or FoodChainHelper, depending on the mode.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MichaelGrantHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Skill selection menu used by Food Chain and the Michael grant modes.
 */
@Getter
public class FoodChainMenu extends AbstractContainerMenu {

    private final ManasSkill ability;
    /**
     * Compared by MichaelGrantHelper.isMichaelGrantMode to pick which validity check applies.
     */
    private final int mode;
    private final boolean teachMode;
    private final UUID targetSubordinateUuid;
    private final List<ManasSkill> skills;

    /**
     * Buffer read order: skill id, mode as an int, teach flag, target UUID, then the list of skill
     * ids.
     */
    public FoodChainMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(pContainerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readBoolean(),
                buf.readUUID(),
                buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    public FoodChainMenu(int pContainerId, ManasSkill skill, int mode, boolean teachMode,
                         UUID targetSubordinateUuid,
                         List<ResourceLocation> ids) {
        super(NightmareMenuTypes.FOOD_CHAIN.get(), pContainerId);
        this.ability = skill;
        this.mode = mode;
        this.teachMode = teachMode;
        this.targetSubordinateUuid = targetSubordinateUuid;
        // Ids are sorted by path alone, ignoring namespace, so b:alpha comes before a:beta. Ids
        // that do not resolve in the skill registry are dropped, so the list can be shorter than
        // the ids sent.
        this.skills = ids.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(SkillAPI.getSkillRegistry()::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public boolean stillValid(@NotNull Player pPlayer) {
        // Server players are checked by the helper for the current mode, using the target
        // subordinate and, for Food Chain, the teach flag and Beelzebuth config. Any other player
        // only needs to be alive.
        if (pPlayer instanceof ServerPlayer sp) {
            if (pPlayer.level().isClientSide()) return true;
            if (MichaelGrantHelper.isMichaelGrantMode(mode)) {
                return MichaelGrantHelper.grantMenuStillValid(sp, targetSubordinateUuid, mode);
            }
            NightmareUltSkillConfig.Beelzebuth c = FoodChainHelper.beeCfg();
            return FoodChainHelper.foodChainStillValid(sp, targetSubordinateUuid, teachMode, c);
        }
        return pPlayer.isAlive();
    }

    @Override
    public boolean clickMenuButton(@NotNull Player player, int i) {
        // Defers to the base menu behaviour, so this class adds no button handling of its own.
        return super.clickMenuButton(player, i);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player pPlayer, int pIndex) {
        // There are no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
