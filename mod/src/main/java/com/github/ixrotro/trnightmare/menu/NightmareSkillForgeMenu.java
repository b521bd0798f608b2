/*
 * Carries one skill and a list of entry ids to a client selection screen, then turns a button
 * press back into a server action on the chosen entry. The server writes the open data with
 * writeOpenBuffer and the client rebuilds the menu from that buffer. Each side sorts the entries
 * by path, so a button index refers to the same entry on both. In mode 4, clickMenuButton splits a
 * packed quiz action into an entry index and an answer code and calls the quiz helper. Every other
 * mode passes the raw index to the general menu action helper, and the menu closes only when the
 * helper reports success.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.List;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Lightweight menu for Nightmare skill selection modes.
 *
 * In quiz mode (mode 4), the answer code is packed into clickMenuButton's id:
 *   actionId = QUIZ_ACTION_BASE + (entryIndex << 8) + answerCode
 * A plain entry index is also accepted there and answers with code 0.
 * Other modes use the raw entry index directly.
 */
public class NightmareSkillForgeMenu extends AbstractContainerMenu {

    /**
     * Ids at or above this value are read as packed quiz actions, and smaller ids are plain entry
     * indexes.
     */
    public static final int QUIZ_ACTION_BASE = 1_000_000;
    private static final int QUIZ_ANSWER_BITS = 8;
    /**
     * Mask of the low 8 bits, 255, which hold the answer code inside a packed action.
     */
    private static final int QUIZ_ANSWER_MASK = (1 << QUIZ_ANSWER_BITS) - 1;

    @Getter private final ResourceLocation abilityId;
    @Getter private final ManasSkill ability;
    @Getter private final int mode;

    @Getter private final List<ResourceLocation> entries;

    /** Client-side constructor from buffer. */
    public NightmareSkillForgeMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // Reads in the same order writeOpenBuffer writes: ability id, mode, then the entry list.
        this(containerId,
                buf.readResourceLocation(),
                buf.readInt(),
                buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    /** Server-side constructor. */
    public NightmareSkillForgeMenu(int containerId, ManasSkill ability, int mode, List<ResourceLocation> entries) {
        this(containerId, SkillAPI.getSkillRegistry().getId(ability), mode, entries);
    }

    public NightmareSkillForgeMenu(int containerId, ResourceLocation abilityId, int mode, List<ResourceLocation> entries) {
        super(NightmareMenuTypes.NIGHTMARE_SKILL_FORGE.get(), containerId);
        this.abilityId = abilityId;
        // A null id leaves ability null, and clickMenuButton then refuses every click on both
        // sides.
        this.ability = abilityId == null ? null : SkillAPI.getSkillRegistry().get(abilityId);
        this.mode = mode;
        // Sorting by path alone fixes the index order the buttons use, and toList makes the result
        // unmodifiable.
        this.entries = entries.stream().sorted(Comparator.comparing(ResourceLocation::getPath)).toList();
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, ResourceLocation abilityId, int mode, List<ResourceLocation> entries) {
        buf.writeResourceLocation(abilityId);
        buf.writeInt(mode);
        buf.writeCollection(entries, FriendlyByteBuf::writeResourceLocation);
    }

    /** Pack an answer click into the single int that clickMenuButton receives. */
    public static int quizAction(int entryIndex, int answerIndex) {
        // Example: entry 3 with answer 2 gives 1_000_000 + 768 + 2 = 1_000_770. Answers are masked
        // to 0..255, so an answer of 300 is sent as 44.
        return QUIZ_ACTION_BASE + (entryIndex << QUIZ_ANSWER_BITS) + (answerIndex & QUIZ_ANSWER_MASK);
    }

    public static boolean isQuizAction(int actionId) {
        return actionId >= QUIZ_ACTION_BASE;
    }

    public static int decodeQuizEntryIndex(int actionId) {
        // Reverses quizAction: 1_000_770 minus the base leaves 770, and 770 >> 8 is entry 3.
        return (actionId - QUIZ_ACTION_BASE) >> QUIZ_ANSWER_BITS;
    }

    public static int decodeQuizAnswerCode(int actionId) {
        // 770 & 255 gives answer code 2.
        return (actionId - QUIZ_ACTION_BASE) & QUIZ_ANSWER_MASK;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (ability == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            boolean success;
            if (mode == 4) {
                int entryIndex = id;
                // A plain index below the base is accepted in quiz mode and answers with code 0.
                int answerCode = 0;
                if (isQuizAction(id)) {
                    entryIndex = decodeQuizEntryIndex(id);
                    answerCode = decodeQuizAnswerCode(id);
                }
                if (entryIndex < 0 || entryIndex >= entries.size()) return false;
                success = SkillMenuHelper.executeEvolutionQuizAction(serverPlayer, ability, entries.get(entryIndex), answerCode);
            } else {
                if (id < 0 || id >= entries.size()) return false;
                success = SkillMenuHelper.executeMenuAction(serverPlayer, ability, mode, entries.get(id));
            }
            // A failed action leaves the menu open, so the player can choose again.
            if (success) serverPlayer.closeContainer();
            return success;
        }
        // client-side pre-validation
        if (mode == 4 && isQuizAction(id)) {
            int entryIndex = decodeQuizEntryIndex(id);
            return entryIndex >= 0 && entryIndex < entries.size();
        }
        return id >= 0 && id < entries.size();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
