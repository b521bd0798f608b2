/*
 * A slot-less menu that carries a mode, a target subordinate's UUID and name, two permission flags
 * and two skill lists to the screen that shows them. The server builds it from skill ids, and the
 * client rebuilds it from the open buffer through the first constructor. Both paths go through
 * toSkills, so the two sides sort and filter the lists the same way. On the server, the menu stays
 * open only while FoodChainHelper accepts the target in at least one of its two boolean modes.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class FoodChainSkillMenu extends AbstractContainerMenu {
    private final int mode;
    private final UUID targetSubordinateUuid;
    private final String targetName;
    private final boolean canTeach;
    private final boolean canReceive;
    private final List<ManasSkill> teachSkills;
    private final List<ManasSkill> receiveSkills;

    /**
     * The reads run in a fixed order: int, UUID, string, two booleans, then two lists of resource
     * locations. Whatever writes the open buffer must emit the same order, or every later field is
     * misread.
     */
    public FoodChainSkillMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId,
                buf.readInt(),
                buf.readUUID(),
                buf.readUtf(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readList(byteBuf -> byteBuf.readResourceLocation()),
                buf.readList(byteBuf -> byteBuf.readResourceLocation()));
    }

    public FoodChainSkillMenu(int containerId,
                              int mode,
                              UUID targetSubordinateUuid,
                              String targetName,
                              boolean canTeach,
                              boolean canReceive,
                              List<ResourceLocation> teachSkillIds,
                              List<ResourceLocation> receiveSkillIds) {
        super(NightmareMenuTypes.FOOD_CHAIN_SKILL.get(), containerId);
        this.mode = mode;
        this.targetSubordinateUuid = targetSubordinateUuid;
        // A null name is stored as an empty string, so getTargetName never returns null.
        this.targetName = targetName == null ? "" : targetName;
        this.canTeach = canTeach;
        this.canReceive = canReceive;
        // Both lists are built once, here, and the getters return these same lists.
        this.teachSkills = toSkills(teachSkillIds);
        this.receiveSkills = toSkills(receiveSkillIds);
    }

    /**
     * Sorts by path alone, so the namespace plays no part in ordering; for example, b:zeta and
     * a:alpha come out as alpha, zeta. Each id is looked up in the skill registry and ids with no
     * registered skill are dropped, so the result can be shorter than the input. toList gives an
     * unmodifiable list.
     */
    private static List<ManasSkill> toSkills(List<ResourceLocation> ids) {
        return ids.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(SkillAPI.getSkillRegistry()::get)
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // A server player is valid if either foodChainStillValid check passes, in the true mode or
        // the false mode, using the same config.
        if (player instanceof ServerPlayer sp) {
            if (player.level().isClientSide()) {
                return true;
            }
            var cfg = FoodChainHelper.beeCfg();
            return FoodChainHelper.foodChainStillValid(sp, targetSubordinateUuid, true, cfg)
                    || FoodChainHelper.foodChainStillValid(sp, targetSubordinateUuid, false, cfg);
        }
        // Any other Player instance only has to be alive.
        return player.isAlive();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
        // With no slots there is nothing to shift-click, so quick-move always yields an empty
        // stack.
        return ItemStack.EMPTY;
    }

    public int getMode() {
        return this.mode;
    }

    public UUID getTargetSubordinateUuid() {
        return this.targetSubordinateUuid;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public boolean canTeach() {
        return this.canTeach;
    }

    public boolean canReceive() {
        return this.canReceive;
    }

    public List<ManasSkill> getTeachSkills() {
        return this.teachSkills;
    }

    public List<ManasSkill> getReceiveSkills() {
        return this.receiveSkills;
    }
}
