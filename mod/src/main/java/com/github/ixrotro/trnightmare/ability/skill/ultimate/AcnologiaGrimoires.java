package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.item.AncientGrimoireItem;
import com.github.ixrotro.trnightmare.item.BetweenTimeGrimoireItem;
import com.github.ixrotro.trnightmare.item.EpGrimoireItem;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Grimoire-driven progression: {@link #feed} pours EP into carried grimoires, {@link #tryAwaken}
 * grants Acnologia once enough completed ancient grimoires have been read, and {@link #tryAuthority}
 * turns completed between-time grimoires (consumed) into Spacetime Manipulation, then steps that up
 * to Spacetime Domination once mastered alongside Law Manipulation.
 */
public final class AcnologiaGrimoires {

    /** Grimoires of each kind needed for a step. */
    public static final int REQUIRED = 6;

    private AcnologiaGrimoires() {}

    /** Main inventory plus offhand, where a carried grimoire sits. */
    private static List<ItemStack> carried(Player player) {
        // Order matters: main inventory first, then offhand. feed fills grimoires in this order
        // and consume takes the first stacks. Armor slots are never searched.
        List<ItemStack> out = new ArrayList<>(player.getInventory().items);
        out.addAll(player.getInventory().offhand);
        return out;
    }

    /** Completed ancient grimoires this player has already read. */
    public static List<ItemStack> readAncient(Player player) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : carried(player)) {
            // A grimoire counts only when it is both completed and read by this player. Each
            // matching stack counts as one, whatever its size.
            if (AncientGrimoireItem.isCompleted(s) && EpGrimoireItem.readBy(s, player)) out.add(s);
        }
        return out;
    }

    /** Completed between-time grimoires carried - the fuel for Spacetime Manipulation. */
    public static List<ItemStack> completedBetweenTime(Player player) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : carried(player)) {
            if (BetweenTimeGrimoireItem.isCompleted(s)) out.add(s);
        }
        return out;
    }

    /**
     * Pour EP into each carried grimoire that is not yet completed, in turn, until the EP runs out.
     * Every grimoire that completes along the way is announced.
     */
    public static void feed(ServerPlayer player, double ep) {
        double remaining = ep;
        for (ItemStack s : carried(player)) {
            // Stops as soon as the EP is spent, so later grimoires get nothing.
            if (remaining <= 0) break;
            if (!(s.getItem() instanceof EpGrimoireItem g)) continue;
            // Completed grimoires are skipped, so they never absorb EP and are never announced
            // twice.
            if (g.completed(s)) continue;
            // The return value is taken as the EP left over, which then flows to the next
            // grimoire.
            remaining = g.feed(s, remaining);
            // Checked again after feeding, so only a grimoire that completes on this call is
            // announced.
            if (g.completed(s)) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.grimoire.completed_now", s.getHoverName()),
                        false);
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 0.6F);
            }
        }
    }

    /** Consume one item from each of the first {@code count} stacks of a fuel list. */
    public static void consume(List<ItemStack> stacks, int count) {
        // A count larger than the list is clamped, so all listed stacks are consumed. An empty
        // list consumes nothing.
        int n = Math.min(count, stacks.size());
        // Each stack loses exactly one item, even if it holds several grimoires.
        for (int i = 0; i < n; i++) stacks.get(i).shrink(1);
    }

    /**
     * Grant Acnologia once six completed ancient grimoires are read, unless the skill reports an
     * acquisition block for this player.
     */
    public static boolean tryAwaken(ServerPlayer player, boolean announce) {
        AcnologiaSkill sk = UltimateSkills.ACNOLOGIA_LORD_OF_ANCIENT_TIMES.get();
        // Already holding Acnologia returns false with no message, even when announce is set.
        if (SkillUtils.hasSkill(player, sk)) return false;

        int read = readAncient(player).size();
        if (read < REQUIRED) {
            if (announce) {
                // The overlay flag puts this progress count on the action bar instead of in chat.
                player.displayClientMessage(Component.translatable("trnightmare.grimoire.ancient.read",
                        read, REQUIRED).withStyle(ChatFormatting.DARK_PURPLE), true);
            }
            return false;
        }
        // Holds a translation key when acquisition is blocked, or null when it is allowed.
        String block = sk.acquisitionBlock(player);
        if (block != null) {
            if (announce) player.displayClientMessage(Component.translatable(block).withStyle(ChatFormatting.RED), false);
            return false;
        }
        // No extra items are required for the evolution.
        return UltimateEvolutionHelper.completeEvolution(player, sk,
                Component.translatable("trnightmare.evolution.acnologia"), List.of());
    }

    /**
     * Step an Acnologia holder one tier along the spacetime line: Spacetime Manipulation once six
     * completed between-time grimoires are carried (consumed), then Spacetime Domination once that is
     * mastered and Law Manipulation is held. Returns true when either tier is learned.
     */
    public static boolean tryAuthority(ServerPlayer player, boolean announce) {
        if (!SkillUtils.hasSkill(player, UltimateSkills.ACNOLOGIA_LORD_OF_ANCIENT_TIMES.get())) {
            if (announce) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.grimoire.authority.needs_acnologia")
                                .withStyle(ChatFormatting.GRAY), false);
            }
            return false;
        }

        // Domination is the top tier, so nothing more can be gained.
        if (SkillUtils.hasSkill(player, ExtraSkills.SPACETIME_DOMINATION.get())) return false;
        if (SkillUtils.hasSkill(player, ExtraSkills.SPACETIME_MANIPULATION.get())) {
            boolean manipMastered =
                    SkillUtils.isSkillMastered(player, ExtraSkills.SPACETIME_MANIPULATION.get());
            // Law Manipulation only has to be held, not mastered. It is Tensura's ExtraSkills,
            // written out in full because this mod's ExtraSkills is imported.
            boolean lawMastered = SkillUtils.hasSkill(player,
                    io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get());
            if (manipMastered && lawMastered) {
                // If learning fails, this falls through to return false with no message.
                if (LegacySkillHelper.learnSkill(player, ExtraSkills.SPACETIME_DOMINATION.get())) {
                    player.displayClientMessage(
                            Component.translatable("trnightmare.grimoire.authority.domination")
                                    .withStyle(ChatFormatting.DARK_AQUA), false);
                    player.level().playSound(null, player.blockPosition(),
                            SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.6F, 1.4F);
                    return true;
                }
            } else if (announce) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.grimoire.authority.needs_law")
                                .withStyle(ChatFormatting.GRAY), false);
            }
            return false;
        }

        List<ItemStack> books = completedBetweenTime(player);
        // Too few completed grimoires returns false silently, even with announce set.
        if (books.size() < REQUIRED) return false;
        // The skill is learned before any books are consumed, so a failed learn costs no
        // grimoires.
        if (!LegacySkillHelper.learnSkill(player,
                ExtraSkills.SPACETIME_MANIPULATION.get())) return false;
        consume(books, REQUIRED);
        player.displayClientMessage(
                Component.translatable("trnightmare.grimoire.authority.manipulation")
                        .withStyle(ChatFormatting.DARK_AQUA), false);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.6F, 1.2F);
        return true;
    }
}
