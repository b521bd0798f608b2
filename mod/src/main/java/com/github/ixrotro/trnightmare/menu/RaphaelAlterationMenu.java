/*
 * Shows a list of skills the player can turn into an altered skill and creates the chosen one when
 * a row is clicked; the menu has no item slots. On the client it is built from a buffer, and on
 * the server it is built directly. Both sides sort the target ids by path, so a row index names
 * the same skill on each side. A server-side click finds the source instance on the menu player,
 * finds the skill owner among online players, and passes both to
 * AlterationSkill.tryCreateAlteredSkillOn. getRequirementLines repeats the same lookups to build
 * the UI text.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.extra.AlterationSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Raphael / Arroganz / Lucifer alteration picker: lists the given skills and, when a row is selected,
 * asks {@link AlterationSkill} to create the altered skill.
 */
public class RaphaelAlterationMenu extends AbstractContainerMenu {
    /** Ability whose instance (or subinstance under Lucifer / Arroganz) backs the alteration. */
    @Getter
    private final ManasSkill ability;
    @Getter
    private final int mode;
    /** Player who owns the skills the alteration binds to (may differ from {@code inv.player}). */
    private final UUID skillOwnerUuid;
    /** Skills sorted by id path; index aligns with {@code clickMenuButton} indices. */
    @Getter
    private final List<ManasSkill> targets;

    /**
     * Client-side constructor: the buffer must hold the ability id, an int mode, the owner UUID
     * and a list of ids, in that order, so the server's writer has to use the same order.
     */
    public RaphaelAlterationMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readUUID(),
                buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    public RaphaelAlterationMenu(int id, ManasSkill ability, int mode,
                                  UUID skillOwnerUuid, List<ResourceLocation> alterationIds) {
        this((MenuType<?>) NightmareMenuTypes.RAPHAEL_ALTERATION.get(),
                id, ability, mode, skillOwnerUuid, alterationIds);
    }

    /**
     * Sorting happens here on both sides, so the server's clickMenuButton and the client's row
     * list agree on indices. The sort is by path only, and it is stable, so two ids with equal
     * paths from different namespaces keep their given order.
     */
    protected RaphaelAlterationMenu(MenuType<?> type, int id, ManasSkill ability, int mode,
                                    UUID skillOwnerUuid, List<ResourceLocation> alterationIds) {
        super(type, id);
        this.ability = ability;
        this.mode = mode;
        this.skillOwnerUuid = skillOwnerUuid;
        this.targets = alterationIds.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(alterationId -> SkillAPI.getSkillRegistry().get(alterationId))
                .toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int slotIndex) {
        if (player instanceof ServerPlayer sp) {
            // An out-of-range row index is not an alteration request and goes to the base menu's
            // handling.
            if (slotIndex < 0 || slotIndex >= this.targets.size()) {
                return super.clickMenuButton(player, slotIndex);
            }
            // Resolve the magic (Alteration / Arroganz / Lucifer) on the menu's own player.
            Optional<ManasSkillInstance> opt = this.resolveRaphaelInstance(sp);
            // Without an Alteration, Arroganz, Lucifer or ability instance on the menu player
            // there is nothing to alter with, so the click is refused.
            if (opt.isEmpty()) {
                return false;
            }
            ManasSkillInstance raphaelInst = opt.get();
            // The altered skill is created for the skill OWNER, who may differ from the menu player.
            Player skillOwner = this.resolveOwner(sp);
            // The owner is null when they are not online; the click then fails and the menu stays
            // open.
            if (skillOwner == null) {
                return false;
            }
            ManasSkill chosen = this.targets.get(slotIndex);
            boolean ok = AlterationSkill.tryCreateAlteredSkillOn(sp, skillOwner, raphaelInst, chosen);
            // The menu is closed only on success, so after a failed attempt the player can still
            // pick another row.
            if (ok) {
                player.closeContainer();
            }
            return ok;
        }
        // Client: accept any valid row index.
        return slotIndex >= 0 && slotIndex < this.targets.size();
    }

    /** Whose skills the alteration binds to — the skill owner, not necessarily the menu player. */
    private Player resolveOwner(ServerPlayer menuPlayer) {
        // If the menu player is the owner, the list lookup is skipped; otherwise the owner must be
        // online to be found.
        if (menuPlayer.getUUID().equals(this.skillOwnerUuid)) {
            return menuPlayer;
        }
        if (menuPlayer.server == null) {
            return null;
        }
        return menuPlayer.server.getPlayerList().getPlayer(this.skillOwnerUuid);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // No slots
        return ItemStack.EMPTY;
    }

    /** Same list as {@link #getTargets()}. */
    public List<ManasSkill> getSkills() {
        return this.targets;
    }

    /**
     * True only when the ability this menu was opened for is Lucifer itself, by identity.
     */
    public boolean isLuciferTheme() {
        return this.ability == UltimateSkills.LUCIFER.get();
    }

    public boolean hasLuciferTheme(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.LUCIFER.get()).isPresent();
    }

    /**
     * True if the player holds either Raphael skill.
     */
    public boolean hasRaphaelTheme(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.RAPHAEL_KNOWLEDGE.get()).isPresent()
                || SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.RAPHAEL_WISDOM.get()).isPresent();
    }

    /**
     * Picks the source instance in a fixed order of precedence: Alteration, then Arroganz, then
     * Lucifer, then the menu's own ability. For example, a player holding both Alteration and
     * Lucifer gets the Alteration instance.
     */
    private Optional<ManasSkillInstance> resolveRaphaelInstance(Player player) {
        Optional<ManasSkillInstance> alterationInst = SkillAPI.getSkillsFrom(player)
                .getSkill(ExtraSkills.ALTERATION.get());
        if (alterationInst.isPresent()) return alterationInst;

        Optional<ManasSkillInstance> arroganzInst = SkillAPI.getSkillsFrom(player)
                .getSkill(ExtraSkills.ULTIMATE_ARROGANZ.get());
        if (arroganzInst.isPresent()) return arroganzInst;

        Optional<ManasSkillInstance> luciferInst = SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.LUCIFER.get());
        if (luciferInst.isPresent()) return luciferInst;

        Optional<ManasSkillInstance> abilityInst = SkillAPI.getSkillsFrom(player)
                .getSkill(this.ability);
        if (abilityInst.isPresent()) return abilityInst;

        for (ManasSkill holder : new ManasSkill[]{UltimateSkills.LUCIFER.get(), ExtraSkills.ULTIMATE_ARROGANZ.get()}) {
            Optional<ManasSkillInstance> holderInst = SkillAPI.getSkillsFrom(player).getSkill(holder);
            if (!holderInst.isEmpty()) {
                ManasSkillInstance sub = holderInst.get().getSubInstances().get(this.ability);
                if (sub != null) return Optional.of(sub);
            }
        }
        return Optional.empty();
    }

    /**
     * UI lines for the selected skill row.
     */
    public List<Component> getRequirementLines(Player menuPlayer, ManasSkill selected) {
        Optional<ManasSkillInstance> opt = this.resolveRaphaelInstance(menuPlayer);
        // The resolved instance may be the menu's own ability, so its skill is checked to be a
        // RaphaelSkill or one of the three named skills before requirement lines are built.
        if (opt.isEmpty()
                || (!(opt.get().getSkill() instanceof RaphaelSkill)
                    && opt.get().getSkill() != ExtraSkills.ULTIMATE_ARROGANZ.get()
                    && opt.get().getSkill() != ExtraSkills.ALTERATION.get()
                    && opt.get().getSkill() != UltimateSkills.LUCIFER.get())) {
            return List.of(Component.literal("0/1 Arroganz or Alteration or Lucifer not found"));
        }
        // Requirements are checked against the SKILL OWNER, not the menu player,
        // mirroring the server resolution.
        Player owner = menuPlayer;
        // On the client the owner cannot be looked up, so the requirement lines fall back to the
        // menu player; on the server an unresolved owner also falls back to the menu player.
        if (menuPlayer instanceof ServerPlayer sp) {
            Player resolved = this.resolveOwner(sp);
            if (resolved != null) {
                owner = resolved;
            }
        }
        return AlterationSkill.getAlterationRequirementLines(owner, opt.get(), selected);
    }
}
