/*
 * Decides whether a holder of the Michael skill may dominate a target, what EP multiplier that
 * costs, and copies one virtue skill from the target. canUseOnTarget and requiredEpMultiplier both
 * check subordinate dominion first; otherwise the target's virtue skills or traits decide the
 * result. plunderNextVirtue walks the target's learned skills and teaches the user the first
 * eligible one, guarded by cooldown slot 3. Skill id lists come from the Michael section and the
 * mechanic-wide config, both read through configList, which turns a missing value into an empty
 * list.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class MichaelDominionHelper {
    /**
     * Default Michael settings, used when the registry has no root config or no Michael section,
     * so cfg() never returns null.
     */
    private static final NightmareUltSkillConfig.Michael FALLBACK = new NightmareUltSkillConfig.Michael();

    private MichaelDominionHelper() {
    }

    private static NightmareUltSkillConfig.Michael cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Michael != null ? root.Michael : FALLBACK;
    }

    /**
     * A null config value yields an empty list instead of failing.
     */
    private static List<String> configList(ModConfigSpec.ConfigValue<? extends List<? extends String>> list) {
        if (list == null) {
            return List.of();
        }
        return configList(list.get());
    }

    // Copies the entries, skipping nulls
    private static List<String> configList(List<? extends String> list) {
        if (list != null && !list.isEmpty()) {
            List<String> out = new ArrayList<>(list.size());
            for (String id : list) {
                if (id != null) {
                    out.add(id);
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * Subordinate dominion decides first; otherwise the target must hold at least one virtue
     * skill.
     */
    public static boolean canUseOnTarget(LivingEntity user, LivingEntity target) {
        if (isSubordinateDominion(user, target)) {
            return true;
        }
        return hasVirtueSkill(target);
    }

    /**
     * Factors compound. For example, a nameable, awakened target with a demonic skill, dominated
     * by an awakened user, gives 1.0 × 1.5 × 2.0 × 2.0 = 6.0, and an angelic skill plus any
     * ultimate raises it to 9.0. A dominated subordinate costs a flat 3.0, whatever its traits.
     */
    public static double requiredEpMultiplier(LivingEntity user, LivingEntity target) {
        if (isSubordinateDominion(user, target)) {
            return 3.0;
        }
        double mult = 1.0;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence != null && (existence.isNameable() || target.getCustomName() != null)) {
            mult *= 1.5;
        }
        if (hasSkillFromConfig(target, NightmareMechanicConfig.INSTANCE.DemonicSkillsConfig)
                || hasSkillFromConfig(target, NightmareMechanicConfig.INSTANCE.DemonicUltConfig)) {
            mult *= 2.0;
        }
        if (isAwakened(target)) {
            // An awakened target can only be dominated by an awakened user
            if (!isAwakened(user)) {
                // Returns at once, so the angelic factor below is never applied.
                return Double.MAX_VALUE;
            }
            mult *= 2.0;
        }
        if (hasSkillFromConfig(target, NightmareMechanicConfig.INSTANCE.AngelicSkillsConfig) && hasAnyUltimate(target)) {
            mult *= 1.5;
        }
        return mult;
    }

    /**
     * Cooldown slot 3 is set only when a skill is actually copied, so a failed attempt costs no
     * cooldown.
     */
    public static boolean plunderNextVirtue(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        if (instance.onCoolDown(3)) {
            user.sendSystemMessage(Component.translatable("trnightmare.skill.michael.dominion.cooldown",
                    instance.getCoolDown(3)).withStyle(ChatFormatting.RED));
            return false;
        }
        SkillStorage userStorage = SkillAPI.getSkillsFrom(user);
        // The blacklist is built once per call into a set and matched against the full id string
        // of each target skill.
        Set<String> blacklist = new HashSet<>(configList(NightmareMechanicConfig.INSTANCE.BlacklistedSkills));
        // The loop stops at the first success, so at most one skill is copied per call, and the
        // storage's iteration order decides which one.
        for (ManasSkillInstance targetInst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (targetInst.getSkill() instanceof Skill skill) {
                ResourceLocation id = resolveSkillId(skill);
                // A skill qualifies only if it is a virtue skill, is not blacklisted, is not
                // temporary, has non-negative mastery, is not already owned by the user and its
                // plunder is not vetoed. learnSkill runs last because it grants the skill; if it
                // returns false, the loop moves on to the next candidate. The copy receives this
                // instance's remove time.
                if (id != null && !blacklist.contains(id.toString()) && isVirtueSkill(skill)
                        && !targetInst.isTemporarySkill() && !(targetInst.getMastery() < 0.0)
                        && !userStorage.getSkill(skill).isPresent()
                        && !TensuraEventCompat.isSkillPlunderVetoed(target, user, true, skill)
                        && LegacySkillHelper.learnSkill(user, skill, instance.getRemoveTime())) {
                    // Uses the configured Michael cooldown value for slot 3.
                    instance.setCoolDown(cfg().ultimateDominionCooldownSeconds, 3);
                    instance.addMasteryPoint(user);
                    instance.markDirty();
                    user.sendSystemMessage(Component.translatable("trnightmare.skill.michael.skill_copied",
                            skill.getName()).withStyle(ChatFormatting.GOLD));
                    return true;
                }
            }
        }
        user.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_skill_copied")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * Prefers the skill's own registry name and falls back to a reverse lookup in the skill
     * registry.
     */
    private static ResourceLocation resolveSkillId(ManasSkill skill) {
        if (skill == null) {
            return null;
        }
        ResourceLocation id = skill.getRegistryName();
        if (id != null) {
            return id;
        }
        return SkillAPI.getSkillRegistry().getId(skill);
    }

    /**
     * Matches against both the Michael list and the shared virtue list. Comparison is exact on the
     * string form of the id, so entries must be written in namespace:path form.
     */
    public static boolean isVirtueSkill(ManasSkill skill) {
        ResourceLocation id = resolveSkillId(skill);
        if (id == null) {
            return false;
        }
        for (String cfg : configList(cfg().virtueDominionSkills)) {
            if (id.toString().equals(cfg)) {
                return true;
            }
        }
        for (String cfg : configList(NightmareMechanicConfig.INSTANCE.VirtueSkillsConfig)) {
            if (id.toString().equals(cfg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both entities must be present and distinct, and the target must be the user's subordinate.
     */
    private static boolean isSubordinateDominion(LivingEntity user, LivingEntity target) {
        if (user != null && target != null && user != target && OwnershipCompatHelper.isSubordinate(user, target)) {
            // With Sariel, the subordinate's bond must reach the configured threshold
            if (SkillUtils.hasSkill(user, UltimateSkills.SARIEL.get())) {
                return SkillAPI.getSkillsFrom(user).getSkill(UltimateSkills.SARIEL.get())
                        .map(inst -> SarielUnyieldHelper.getBondPoints(inst, target) >= cfg().subordinateBondThreshold)
                        .orElse(false);
            }
            return SkillUtils.hasSkill(user, UniqueSkills.UNYIELDING.get());
        }
        return false;
    }

    /**
     * Null learned instances and instances without a skill are skipped rather than failing.
     */
    private static boolean hasVirtueSkill(LivingEntity target) {
        if (target == null) {
            return false;
        }
        for (ManasSkillInstance targetInst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (targetInst != null && targetInst.getSkill() != null && isVirtueSkill(targetInst.getSkill())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries that are blank, cannot be parsed as a resource location or are not registered are
     * skipped without error.
     */
    private static boolean hasSkillFromConfig(LivingEntity target,
            ModConfigSpec.ConfigValue<List<? extends String>> config) {
        for (String id : configList(config)) {
            if (id != null && !id.isBlank()) {
                ResourceLocation loc = ResourceLocation.tryParse(id);
                if (loc == null) {
                    continue;
                }
                ManasSkill skill = SkillAPI.getSkillRegistry().get(loc);
                if (skill != null && SkillUtils.hasSkill(target, skill)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasAnyUltimate(LivingEntity target) {
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            // Only skills of the Skill type with the ULTIMATE category count.
            if (inst.getSkill() instanceof Skill sk && sk.getType() == Skill.SkillType.ULTIMATE) {
                return true;
            }
        }
        return false;
    }

    // True Demon Lords and True Heroes count as awakened
    private static boolean isAwakened(LivingEntity entity) {
        // Non-player entities never count as awakened, so a non-player user can never dominate an
        // awakened player.
        if (entity instanceof Player player) {
            return TensuraPlayerCapability.isTrueDemonLord(player) || TensuraPlayerCapability.isTrueHero(player);
        }
        return false;
    }
}
