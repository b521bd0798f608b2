/*
 * Lets a skill holder copy skills that were recorded against rivals, through a two-press
 * select-and-confirm flow. press builds the candidate list with available, which filters recorded
 * entries through archivable. It picks one using a cursor and an armed key, both stored in the
 * skill instance's tag. A second plain press on the armed entry calls attempt, which checks the
 * unique cap and Magicule, rolls the chance, learns the skill and only then charges. The instance
 * tag also carries the count of uniques copied, and that count persists between presses.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.reprisal;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar.VidarSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ReprisalSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.StealerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.VentriloquistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.AbstractVanitySkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ReprisalConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionManager;
import com.github.ixrotro.trnightmare.race.progression.RacialTree;
import com.github.ixrotro.trnightmare.util.PlunderGuard;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Copying skills recorded from rivals into the user.
 */

public final class ReprisalLoss {

    private ReprisalLoss() {
    }

    /**
     * Whether the instance is shielded from copying, as decided by PlunderGuard.
     */
    public static boolean protectedInstance(ManasSkillInstance instance) {
        return PlunderGuard.isSkillProtected(instance);
    }

    /**
     * Holds the rival|skill key armed by the last press; press compares it with the entry under
     * the cursor. It is cleared on an empty list, a failed roll and a success.
     */
    private static final String TAG_ARMED = "ReprisalArmed";

    /**
     * Skills granted by any racial progression tree; these are never archivable.
     */
    private static Set<ResourceLocation> racialSkills() {
        // Rebuilt from every node of every tree on each call, and available calls archivable once
        // per recorded entry.
        Set<ResourceLocation> skills = new HashSet<>();
        for (RacialTree tree : RacialProgressionManager.INSTANCE.all())
            for (RacialTree.Node node : tree.nodes().values())
                skills.addAll(node.rewards().skills());
        return skills;
    }

    /** whether the truly-unique game rule is on and the skill is already held in the unique storage */
    private static boolean trulyUnique(ServerLevel level, ResourceLocation id) {
        // Without a server, or with the rule off, the check passes and never blocks a copy.
        if (level.getServer() == null || !level.getGameRules().getBoolean(TensuraGameRules.TRULY_UNIQUE))
            return false;
        // Always reads the overworld's storage, whatever level was passed in.
        ITrulyUnique storage = TensuraStorages.getUniqueStorageFrom(level.getServer().overworld());
        return storage != null && storage.hasSkill(id);
    }

    /** true only for UNIQUE skills */
    public static boolean unique(ManasSkill skill) {
        return skill instanceof Skill s && s.getType() == Skill.SkillType.UNIQUE;
    }

    /**
     * Both available and attempt go through this overload, so with allowUniques off, unique
     * entries are never listed or copied.
     */
    public static boolean archivable(ServerLevel level, @Nullable ManasSkill skill) {
        return archivable(level, skill, ReprisalConfig.get().allowUniques);
    }

    /**
     * Archivability. {@code uniques} decides whether UNIQUE skills count.
     */
    public static boolean archivable(ServerLevel level, @Nullable ManasSkill skill, boolean uniques) {
        if (skill == null) return false;
        ResourceLocation id = skill.getRegistryName();
        if (id == null) return false;
        ReprisalConfig cfg = ReprisalConfig.get();
        // Matches the blacklist against the id's string form, so entries must use the same
        // namespace:path text.
        if (cfg.blacklist.contains(id.toString())) return false;
        if (skill instanceof ReprisalSkill
                || skill instanceof VidarSkill
                || skill instanceof AbstractVanitySkill
                || skill instanceof StealerSkill
                || skill instanceof VentriloquistSkill) return false; // these skills are never archivable
        // Only Magic, EXTRA skills and, when uniques is true, UNIQUE skills pass; any other skill
        // type is rejected here.
        boolean tenet = skill instanceof Magic
                || (skill instanceof Skill s && s.getType() == Skill.SkillType.EXTRA)
                || (uniques && skill instanceof Skill s2 && s2.getType() == Skill.SkillType.UNIQUE);
        if (!tenet) return false;
        if (racialSkills().contains(id)) return false;
        if (trulyUnique(level, id)) return false;
        return true;
    }

    /** Magicule cost of copying a skill: its default instance's acquire cost, scaled. */
    public static double cost(ManasSkill skill) {
        // Skills that are not TensuraSkill cost nothing.
        double base = 0D;
        if (skill instanceof TensuraSkill tensura)
            base = tensura.getAcquiringMagiculeCost(tensura.createDefaultInstance());
        // Both factors are clamped at zero, e.g. acquire cost 2000 with multiplier 1.5 gives 3000,
        // and a negative multiplier gives 0.
        return Math.max(0D, base) * Math.max(0D, ReprisalConfig.get().analyzeCostMultiplier);
    }

    /** recorded entries that are archivable and not yet owned by the user, deduped by rival|skill */
    private static List<ReprisalData.Entry> available(ServerLevel level, ManasSkillInstance instance, LivingEntity user) {
        List<ReprisalData.Entry> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ReprisalData.Entry entry : ReprisalData.entries(instance)) {
            ResourceLocation key = ResourceLocation.tryParse(entry.skill());
            // Ids that fail to parse or are not registered are dropped silently.
            ManasSkill skill = key == null ? null : SkillAPI.getSkillRegistry().get(key);
            if (skill == null) continue;
            if (!archivable(level, skill)) continue;
            // Skills the user already holds are hidden, so a copied skill leaves the list on the
            // next press.
            if (SkillAPI.getSkillsFrom(user).getSkill(skill).isPresent()) continue;
            // set.add returns false for a repeat key, so the first occurrence is kept and list
            // order follows the recorded order.
            if (seen.add(entry.rival() + "|" + entry.skill())) out.add(entry);
        }
        return out;
    }

    /**
     * Same rival|skill format as the dedupe key in available; this is the value stored under
     * TAG_ARMED.
     */
    private static String key(ReprisalData.Entry entry) {
        return entry.rival() + "|" + entry.skill();
    }

    /** chat readout for a selected or confirmed entry */
    private static void show(LivingEntity user, ReprisalData.Entry entry, int index, int size, boolean confirm) {
        ResourceLocation id = ResourceLocation.tryParse(entry.skill());
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // Shows the same chance attempt will roll; an unresolvable skill shows analyzeChance and a
        // cost of 0.
        double chance = skill != null && unique(skill)
                ? ReprisalConfig.get().uniqueChance : ReprisalConfig.get().analyzeChance;
        // An empty stored name falls back to the rival's raw identifier text.
        String rival = entry.rivalName().isEmpty() ? entry.rival().toString() : entry.rivalName();
        Component text = Component.translatable(confirm
                        ? "trnightmare.reprisal.analyze.confirm"
                        : "trnightmare.reprisal.analyze.select",
                index + 1, size, ReprisalCombat.skillName(entry.skill()), rival,
                String.format("%,.0f", skill == null ? 0D : cost(skill)), String.format("%.0f", chance * 100D));
        ReprisalSkill.message(user, text.copy().withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * First press arms the entry at the cursor and shows it; a second press on the same armed entry
     * attempts the copy. Sneaking advances the cursor and arms the next entry. The cursor persists.
     */
    public static void press(ManasSkillInstance instance, LivingEntity user, boolean sneaking) {
        // Only the server side acts; client calls return at once.
        if (!(user.level() instanceof ServerLevel level)) return;
        if (!instance.isMastered(user)) {
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.mastery")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        List<ReprisalData.Entry> entries = available(level, instance, user);
        if (entries.isEmpty()) {
            // Disarms so that a stale key cannot match when entries reappear.
            instance.getOrCreateTag().remove(TAG_ARMED);
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.empty")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // floorMod keeps a stored cursor valid after the list shrinks, e.g. 5 with 3 entries gives
        // 2, and -1 gives 2.
        int cursor = Math.floorMod(ReprisalData.getInt(instance, "ReprisalCursor"), entries.size());
        if (sneaking) {
            // Wraps to the start, e.g. cursor 2 of 3 entries becomes 0.
            cursor = (cursor + 1) % entries.size();
            ReprisalData.putInt(instance, "ReprisalCursor", cursor);
            ReprisalData.Entry entry = entries.get(cursor);
            // Sneaking arms directly, so the next plain press on this entry goes straight to the
            // copy attempt.
            instance.getOrCreateTag().putString(TAG_ARMED, key(entry)); // sneak selects
            show(user, entry, cursor, entries.size(), false);
            return;
        }
        ReprisalData.Entry entry = entries.get(cursor);
        // two step confirm: only the currently armed entry may be analyzed
        if (!key(entry).equals(instance.getOrCreateTag().getString(TAG_ARMED))) {
            instance.getOrCreateTag().putString(TAG_ARMED, key(entry)); // press again to analyze
            instance.markDirty();
            show(user, entry, cursor, entries.size(), true);
            return;
        }
        // Cooldown is checked only on the confirming press, so arming and browsing still work
        // during it.
        if (instance.onCoolDown(ReprisalSkill.MODE_ANALYZE)) {
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.cooldown", instance.getCoolDown(ReprisalSkill.MODE_ANALYZE))
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        attempt(level, instance, user, entry);
    }

    /** tries to copy the armed entry's skill: checks, Magicule cost, chance roll, then learning */
    private static void attempt(ServerLevel level, ManasSkillInstance instance, LivingEntity user,
                                ReprisalData.Entry entry) {
        ReprisalConfig cfg = ReprisalConfig.get();
        ResourceLocation id = ResourceLocation.tryParse(entry.skill());
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // Checks again because config or the truly-unique storage may have changed since the list
        // was built.
        if (skill == null || !archivable(level, skill)) {
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.refused")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        boolean unique = unique(skill);
        // The copied-uniques count lives in the instance tag and only rises on a successful unique
        // copy, so reaching maxUniques blocks further uniques.
        if (unique && (!cfg.allowUniques || ReprisalData.getInt(instance, "ReprisalUniquesCopied") >= cfg.maxUniques)) {
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.unique_cap")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        double cost = cost(skill);
        IExistence existence = TensuraStorages.getExistenceFrom(user);
        // The full cost must be available up front even though it is only deducted after learning
        // succeeds.
        if (existence == null || existence.getMagicule() < cost) {
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.no_mp",
                    String.format("%,.0f", cost)).withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        // Seconds from config, floored at 1.
        int cooldown = Math.max(1, cfg.analyzeCooldownSeconds);
        double chance = unique ? cfg.uniqueChance : cfg.analyzeChance; // uniques use their own chance
        // nextDouble is in [0,1), so chance 0.25 succeeds on rolls below 0.25; a chance of 1 or
        // more always succeeds, and 0 or less always fails.
        if (user.getRandom().nextDouble() >= chance) { // failure costs no Magicule, only half the cooldown
            // Integer halving floored at 1, e.g. 5 seconds gives 2 and 1 gives 1.
            instance.setCoolDown(Math.max(1, cooldown / 2), 1);
            // Disarms so the next press shows the entry again before another attempt.
            instance.getOrCreateTag().remove(TAG_ARMED);
            instance.markDirty();
            level.playSound(null, user.getX(), user.getY(), user.getZ(),
                    net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE, net.minecraft.sounds.SoundSource.PLAYERS, 1F, 0.6F);
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.failed",
                            ReprisalCombat.skillName(entry.skill()))
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        if (!SkillHelper.learnSkill(user, skill.createDefaultInstance())) { // Magicule is only spent once learning succeeds
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.refused")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        // Clamped at zero in case the pool changed between the check and the charge.
        existence.setMagicule(Math.max(0D, existence.getMagicule() - cost));
        existence.markDirty();
        if (unique)
            ReprisalData.putInt(instance, "ReprisalUniquesCopied",
                    ReprisalData.getInt(instance, "ReprisalUniquesCopied") + 1);
        instance.setCoolDown(cooldown, ReprisalSkill.MODE_ANALYZE);
        // Disarms; the learned skill is now owned, so available drops it and the cursor lands on
        // the next entry.
        instance.getOrCreateTag().remove(TAG_ARMED);
        instance.addMasteryPoint(user);
        instance.markDirty();
        level.playSound(null, user.getX(), user.getY(), user.getZ(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.PLAYERS, 1F, 0.8F);
        ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.analyze.success",
                        ReprisalCombat.skillName(entry.skill()))
                .withStyle(net.minecraft.ChatFormatting.GOLD));
    }
}
