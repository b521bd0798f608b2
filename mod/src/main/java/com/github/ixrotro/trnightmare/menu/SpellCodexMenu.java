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

import org.jetbrains.annotations.NotNull;

/**
 * Menu carrying two resolved {@link ManasSkill} lists:
 *
 * <ul>
 *   <li>{@link #getSpells()} — the spells listed in the codex.</li>
 *   <li>{@link #getAssigned()} — the assigned spells.</li>
 * </ul>
 *
 * Ids that do not resolve in the skill registry are dropped.
 */
public class SpellCodexMenu extends AbstractContainerMenu {
    private final List<ManasSkill> spells;
    private final List<ManasSkill> assigned;

    /** Reads both id lists from the buffer. */
    public SpellCodexMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Spells are read before assigned, so the writer must keep the same order.
        this(id,
                buf.readList(c -> c.readResourceLocation()),
                buf.readList(c -> c.readResourceLocation()));
    }

    /** Resolves the given id lists against the skill registry. */
    public SpellCodexMenu(int id, List<ResourceLocation> spellIds, List<ResourceLocation> assignedIds) {
        super(NightmareMenuTypes.SPELL_CODEX.get(), id);
        this.spells = resolve(spellIds);
        this.assigned = resolve(assignedIds);
    }

    /**
     * Ids missing from the registry are dropped, so a result can be shorter than its id list and
     * positions may not line up with it. Stream.toList returns an unmodifiable list.
     */
    private static List<ManasSkill> resolve(List<ResourceLocation> ids) {
        return ids.stream()
                .map(id -> SkillAPI.getSkillRegistry().get(id))
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    public List<ManasSkill> getSpells() {
        return spells;
    }

    public List<ManasSkill> getAssigned() {
        return assigned;
    }
}
