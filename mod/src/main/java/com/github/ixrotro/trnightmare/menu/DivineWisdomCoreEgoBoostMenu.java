/*
 * Builds a list of skills from registry ids sent by the server, sorted by path, and treats each
 * button id as an index into that list. On the server a click runs either a skill loan or an ego
 * boost against the stored host UUID, chosen by actionKind. On the client it only reports whether
 * the index is in range. The buffer constructor reads the ability id, the mode, the id list, the
 * host UUID and the action kind, in that order, so whatever writes the open buffer must use the
 * same layout.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHostManagementHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Container menu listing skills for Divine Wisdom Core's Ego Boost or the
 *  host-management Skill Loan action, selected by {@link #actionKind}. */
public class DivineWisdomCoreEgoBoostMenu extends AbstractContainerMenu {
    /**
     * Only ACTION_SKILL_LOAN is matched by value. Any other actionKind, including unknown ones,
     * behaves as ego boost in the click handler, the title and the tooltip.
     */
    public static final int ACTION_EGO_BOOST = 0;
    public static final int ACTION_SKILL_LOAN = 1;

    private final ManasSkill ability;
    private final int mode;
    private final List<ManasSkill> skills;
    private final UUID hostUuid;
    private final int actionKind;

    public DivineWisdomCoreEgoBoostMenu(int containerId, Inventory inv, FriendlyByteBuf buf) {
        // Argument order is evaluation order, so the reads happen left to right: resource
        // location, int, list, UUID, var-int.
        this(containerId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()), buf.readInt(),
            buf.readList(FriendlyByteBuf::readResourceLocation), buf.readUUID(), buf.readVarInt());
    }

    public DivineWisdomCoreEgoBoostMenu(int containerId, ManasSkill ability, int mode,
                                        List<ResourceLocation> skillIds, UUID hostUuid, int actionKind) {
        super(NightmareMenuTypes.DIVINE_WISDOM_CORE_EGO_BOOST.get(), containerId);
        this.ability = ability;
        this.mode = mode;
        this.hostUuid = hostUuid;
        this.actionKind = actionKind;
        // Sorting uses only the path, so ids from different namespaces that share a path keep
        // their input order. Ids missing from the registry are dropped after sorting, so button
        // indices refer to this filtered list. For example, three ids with one unknown give
        // buttons 0 and 1 only. Client and server must see the same registry for their indices to
        // line up.
        this.skills = skillIds.stream()
            .sorted(Comparator.comparing(ResourceLocation::getPath))
            .map(SkillAPI.getSkillRegistry()::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The bounds check comes before get, so a bad id returns false instead of throwing.
            if (id < 0 || id >= this.skills.size()) {
                return false;
            }
            ManasSkill skill = this.skills.get(id);
            return switch (actionKind) {
                case ACTION_SKILL_LOAN -> DivineWisdomCoreHostManagementHelper.tryApplySkillLoan(
                    serverPlayer, skill.getRegistryName(), this.hostUuid);
                default -> DivineWisdomCoreHelper.tryApplyEgoBoost(
                    serverPlayer, this.getAbility(), skill.getRegistryName(), this.hostUuid);
            };
        }
        // On the client no action runs; the click counts as accepted when the index would be valid
        // on the server.
        return id >= 0 && id < this.skills.size();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public List<ManasSkill> getSkills() { return skills; }
    public ManasSkill getAbility() { return ability; }
    public int getMode() { return mode; }
    public UUID getHostUuid() { return hostUuid; }
    public int getActionKind() { return actionKind; }

    /**
     * Picks the translation key from actionKind, so one screen class can serve both actions.
     */
    public Component getTitleComponent() {
        return switch (actionKind) {
            case ACTION_SKILL_LOAN -> Component.translatable("trnightmare.skill.divine_wisdom_core.loan.title");
            default -> Component.translatable("trnightmare.skill.divine_wisdom_core.ego.title");
        };
    }

    /**
     * Same choice as the title: loan text for ACTION_SKILL_LOAN, ego text for every other value.
     */
    public Component getConfirmTooltip() {
        return switch (actionKind) {
            case ACTION_SKILL_LOAN -> Component.translatable("trnightmare.skill.divine_wisdom_core.loan.confirm");
            default -> Component.translatable("trnightmare.skill.divine_wisdom_core.ego.confirm");
        };
    }
}
