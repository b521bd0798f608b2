/*
 * Lets a mastered user pick one of the skills recorded in the Reprisal data and try to learn it
 * for magicules. press is the entry point: it builds the eligible list with available, then uses a
 * stored cursor and an armed key in the instance tag as a two-step select-and-confirm. A sneaking
 * press moves the cursor and arms the new entry. A plain press arms and asks for confirmation if
 * the current entry is not yet armed; otherwise it checks the cooldown and calls attempt. attempt
 * checks again, rolls the chance and, on success, learns the skill, charges magicules and starts
 * the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar;

import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalData;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalLoss;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/** Vidar active: analyzes and learns skills recorded by Reprisal. */
public final class VidarAnalyze {
    /**
     * Tag key holding the "rival|skill" key of the armed entry; a plain press only reaches attempt
     * when the entry under the cursor matches it.
     */
    private static final String TAG_ARMED = "VidarArmed";

    private VidarAnalyze() {
    }

    /**
     * Takes the acquiring magicule cost of the skill's default instance and multiplies it by the
     * configured multiplier, with both clamped to non-negative. For example, base 20000 with
     * multiplier 1.5 gives 30000, and a negative multiplier gives 0. Skills that are not
     * TensuraSkill cost 0.
     */
    private static double cost(io.github.manasmods.manascore.skill.api.ManasSkill skill) {
        double base = skill instanceof TensuraSkill tensura
                ? tensura.getAcquiringMagiculeCost(tensura.createDefaultInstance()) : 0.0D;
        return Math.max(0.0D, base) * Math.max(0.0D, VidarSkill.cfg().analyzeCostMultiplier);
    }

    /**
     * Keeps Reprisal entries in stored order, dropping unparsable ids, unregistered skills, skills
     * ReprisalLoss.archivable rejects, skills the user already has, and repeated rival|skill
     * pairs. The cursor indexes this list, so learning a skill shrinks it and can shift which
     * entry the cursor points at.
     */
    private static List<ReprisalData.Entry> available(ServerLevel level,
                                                      ManasSkillInstance instance,
                                                      LivingEntity user) {
        List<ReprisalData.Entry> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ReprisalData.Entry entry : ReprisalData.entries(instance)) {
            ResourceLocation key = ResourceLocation.tryParse(entry.skill());
            ManasSkill skill = key == null ? null : SkillAPI.getSkillRegistry().get(key);
            if (skill == null || !ReprisalLoss.archivable(level, skill, true)
                    || SkillAPI.getSkillsFrom(user).getSkill(skill).isPresent()
                    || !seen.add(key(entry))) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    /**
     * Entry identity for duplicate filtering and arming; the same skill recorded from two rivals
     * yields two distinct keys.
     */
    private static String key(ReprisalData.Entry entry) {
        return entry.rival() + "|" + entry.skill();
    }

    /**
     * The position is shown 1-based. The rival's string form stands in when the rival name is
     * empty. Cost is shown with grouping and no decimals, and chance as a percent, so 0.25 shows
     * as "25". An unresolvable skill shows cost 0 and the non-unique chance.
     */
    private static void show(LivingEntity user, ReprisalData.Entry entry, int index, int size, boolean confirm) {
        ResourceLocation id = ResourceLocation.tryParse(entry.skill());
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        NightmareUltSkillConfig.Vidar cfg = VidarSkill.cfg();
        double chance = skill != null && ReprisalLoss.unique(skill) ? cfg.uniqueChance : cfg.analyzeChance;
        String rival = entry.rivalName().isEmpty() ? entry.rival().toString() : entry.rivalName();
        Component text = Component.translatable(confirm ? "trnightmare.reprisal.analyze.confirm"
                        : "trnightmare.reprisal.analyze.select",
                index + 1, size, ReprisalCombat.skillName(entry.skill()), rival,
                String.format("%,.0f", skill == null ? 0.0D : cost(skill)),
                String.format("%.0f", chance * 100.0D));
        VidarSkill.message(user, text.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    public static void press(ManasSkillInstance instance, LivingEntity user, boolean sneaking) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        if (!instance.isMastered(user)) {
            VidarSkill.message(user, Component.translatable("trnightmare.vidar.analyze.mastery")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        List<ReprisalData.Entry> entries = available(level, instance, user);
        if (entries.isEmpty()) {
            // Clears any stale armed key so a later non-empty list starts unarmed.
            instance.getOrCreateTag().remove(TAG_ARMED);
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // floorMod keeps a stored cursor in range after the list shrinks or if the value is
        // negative: with 3 entries, 5 becomes 2 and -1 becomes 2.
        int cursor = Math.floorMod(ReprisalData.getInt(instance, "ReprisalCursor"), entries.size());
        if (sneaking) {
            // Advances with wrap-around, so cursor 2 of 3 goes to 0. The new entry is armed at
            // once, so the next plain press attempts it without a confirm prompt.
            cursor = (cursor + 1) % entries.size();
            ReprisalData.putInt(instance, "ReprisalCursor", cursor);
            ReprisalData.Entry selected = entries.get(cursor);
            instance.getOrCreateTag().putString(TAG_ARMED, key(selected));
            show(user, selected, cursor, entries.size(), false);
            return;
        }

        ReprisalData.Entry selected = entries.get(cursor);
        // The first plain press on an unarmed entry only arms it and asks for confirmation; a
        // second plain press on the same key goes on. If the list changed and the cursor now lands
        // on another key, confirmation is asked again.
        if (!key(selected).equals(instance.getOrCreateTag().getString(TAG_ARMED))) {
            instance.getOrCreateTag().putString(TAG_ARMED, key(selected));
            instance.markDirty();
            show(user, selected, cursor, entries.size(), true);
            return;
        }

        // The cooldown is checked only after confirmation, so browsing and arming still work while
        // it runs.
        if (instance.onCoolDown(VidarSkill.MODE_ANALYZE)) {
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.cooldown",
                    instance.getCoolDown(VidarSkill.MODE_ANALYZE)).withStyle(ChatFormatting.GRAY));
            return;
        }
        attempt(level, instance, user, selected);
    }

    private static void attempt(ServerLevel level,
                                ManasSkillInstance instance,
                                LivingEntity user,
                                ReprisalData.Entry selected) {
        NightmareUltSkillConfig.Vidar cfg = VidarSkill.cfg();
        ResourceLocation id = ResourceLocation.tryParse(selected.skill());
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // attempt repeats the archivable check itself; a refusal here costs nothing and sets no
        // cooldown.
        if (skill == null || !ReprisalLoss.archivable(level, skill, true)) {
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.refused")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        boolean unique = ReprisalLoss.unique(skill);
        // The cap counts uniques learned through this instance; the counter only rises after a
        // successful learn.
        if (unique && ReprisalData.getInt(instance, "ReprisalUniquesCopied") >= cfg.maxUniques) {
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.unique_cap")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        double cost = cost(skill);
        IExistence existence = TensuraStorages.getExistenceFrom(user);
        // Magicules are only checked here and are deducted later, after learning succeeds.
        if (existence == null || existence.getMagicule() < cost) {
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.no_mp",
                    String.format("%,.0f", cost)).withStyle(ChatFormatting.RED));
            return;
        }

        // The cooldown is at least 1. A failure uses half of it, still at least 1, so 7 becomes 3.
        int learnCooldown = Math.max(1, unique ? cfg.uniqueCooldownSeconds : cfg.analyzeCooldownSeconds);
        double learnChance = unique ? cfg.uniqueChance : cfg.analyzeChance;
        // nextDouble is in [0,1): with chance 0.3 a roll below 0.3 succeeds, a chance of 1 or more
        // always succeeds, and a chance of 0 or less always fails.
        if (user.getRandom().nextDouble() >= learnChance) {
            // Failed analysis: burns half the cooldown and disarms, but spends no magicules.
            instance.setCoolDown(Math.max(1, learnCooldown / 2), VidarSkill.MODE_ANALYZE);
            instance.getOrCreateTag().remove(TAG_ARMED);
            instance.markDirty();
            level.playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 0.6F);
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.failed",
                    ReprisalCombat.skillName(selected.skill())).withStyle(ChatFormatting.RED));
            return;
        }

        // If learning is refused, nothing is charged, no cooldown starts and the entry stays
        // armed, so a retry needs no new confirmation.
        if (!SkillHelper.learnSkill(user, skill.createDefaultInstance())) {
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.refused")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Clamps at zero even though the balance was checked against the cost above.
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - cost));
        existence.markDirty();
        if (unique) {
            ReprisalData.putInt(instance, "ReprisalUniquesCopied",
                    ReprisalData.getInt(instance, "ReprisalUniquesCopied") + 1);
        }
        instance.setCoolDown(learnCooldown, VidarSkill.MODE_ANALYZE);
        // Disarms so the next attempt needs confirmation again; each successful learn also adds
        // one mastery point.
        instance.getOrCreateTag().remove(TAG_ARMED);
        instance.addMasteryPoint(user);
        instance.markDirty();
        level.playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.8F);
        VidarSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.success",
                ReprisalCombat.skillName(selected.skill())).withStyle(ChatFormatting.GOLD));
    }
}
