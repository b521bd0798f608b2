/*
 * Adjusts how EGO-mapped skills behave according to the state of the EGO bound to them. Each
 * public hook first resolves the skill's registry id. It then calls findMappedEgo, which scans the
 * entity's EGOs and returns the first one whose personality maps to that id through
 * matchesMappedEgoSkill. The hooks then read that EGO's animosity, stage or rebellion tag to scale
 * cost, roll a failure that also sets a cooldown, override a duration, or hurt the user. The
 * failure roll is scaled by EgoStageRewards.stability, so higher confirmed stages fail less often.
 */
package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * EGO skill hooks: a flat 10% cost increase for EGO-mapped ultimates below the stable stage,
 * animosity-based activation failure, Justice castle-guard duration override,
 * and Greed desire backlash at high animosity.
 */
public final class EgoSkillCostHelper {
    /**
     * Multiplying by 1.10 adds the 10% surcharge, so a base cost of 200 becomes 220.
     */
    private static final double EGO_ULTIMATE_COST_MULTIPLIER = 1.10D;
    private static final int UNSYNC_ANIMOSITY_MIN = 50;
    private static final int UNSYNC_ANIMOSITY_STEP = 50;
    private static final int UNSYNC_ANIMOSITY_BONUS_THRESHOLD = 500;
    private static final double UNSYNC_ANIMOSITY_BONUS_CHANCE = 0.30D;
    /**
     * This is the floor for the mode's cooldown after a failed activation. A cooldown that is
     * already longer is kept as it is.
     */
    private static final int UNSYNC_FAIL_COOLDOWN_SECONDS = 40;

    /**
     * Stage 4 is where the surcharge stops. isManas also lifts it, through a manasReady tag or
     * stage 5 or above.
     */
    private static final int STABLE_STAGE = 4;
    private static final int JUSTICE_CASTLE_GUARD_ANIMOSITY = 300;
    private static final int JUSTICE_CASTLE_GUARD_DURATION_TICKS = 200;
    private static final int GREED_DESIRE_BACKLASH_ANIMOSITY = 300;

    /**
     * Each personality maps to one skill id in this mod's namespace. matchesMappedEgoSkill chooses
     * which set to check by the EGO's personality.
     */
    private static final Set<ResourceLocation> ENVY_SKILLS = Set.of(id("leviathan"));
    private static final Set<ResourceLocation> GLUTTONY_SKILLS = Set.of(id("beelzebuth"));
    private static final Set<ResourceLocation> GREED_SKILLS = Set.of(id("mammon"));
    private static final Set<ResourceLocation> LUST_SKILLS = Set.of(id("asmodeus"));
    private static final Set<ResourceLocation> WRATH_SKILLS = Set.of(id("satanael"));
    private static final Set<ResourceLocation> PRIDE_SKILLS = Set.of(id("lucifer"));
    private static final Set<ResourceLocation> SLOTH_SKILLS = Set.of(id("belphegor"));
    private static final Set<ResourceLocation> JUSTICE_SKILLS = Set.of(id("michael"));

    private EgoSkillCostHelper() {
    }

    /**
     * EGO-mapped ultimates cost 10% more until their EGO reaches the stable stage or is Manas.
     */
    public static double applyEgoUltimateCost(LivingEntity entity, Skill skill, double baseCost) {
        // Non-ultimate skills and non-positive costs are returned unchanged.
        if (entity == null || skill == null || baseCost <= 0.0D || skill.getType() != Skill.SkillType.ULTIMATE) {
            return baseCost;
        }
        ResourceLocation skillId = skill.getRegistryName();
        // Every mapped id lives in this namespace, so skills from other namespaces can return here
        // before the EGO scan.
        if (skillId == null || !skillId.getNamespace().equals("trnightmare")) {
            return baseCost;
        }
        EgoInstance ego = findMappedEgo(entity, skillId);
        // The base cost is kept when no EGO is mapped, when the EGO counts as Manas, or when it
        // has reached stage 4 or more.
        if (ego == null || isManas(ego) || ego.getEgo().egoStage(ego) >= STABLE_STAGE) {
            return baseCost;
        }
        return baseCost * EGO_ULTIMATE_COST_MULTIPLIER;
    }

    /**
     * Animosity-based activation failure for EGO-mapped ultimates.
     */
    public static boolean failActivationFromAnimosity(LivingEntity entity, Skill skill,
            ManasSkillInstance instance, int mode) {
        if (entity == null || skill == null || instance == null || skill.getType() != Skill.SkillType.ULTIMATE) {
            return false;
        }
        ResourceLocation skillId = skill.getRegistryName();
        if (skillId == null || !skillId.getNamespace().equals("trnightmare")) {
            return false;
        }
        EgoInstance ego = findMappedEgo(entity, skillId);
        if (ego == null) {
            return false;
        }
        // The rebellion check runs before the animosity roll. A rebelling EGO blocks every attempt
        // without any roll and without touching the cooldown.
        if (JusticeEgoRebellionHelper.isRebelling(ego)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.ego.justice.rebellion.sealed")
                        .withStyle(ChatFormatting.RED), true);
            }
            return true; // sealed while the EGO rebels
        }
        int animosity = ego.getAnimosity();
        if (animosity < UNSYNC_ANIMOSITY_MIN) {
            return false;
        }
        // The chance is 5% for each full 50 animosity, plus 30% from 500 upward. For example, 275
        // animosity gives 5 tiers and 0.25, which stage 3 (stability 0.70) turns into 0.175. At
        // 500 animosity the chance is 0.5 + 0.3 = 0.8, and stage 5 reduces it to 0.32.
        int tiers = animosity / UNSYNC_ANIMOSITY_STEP;
        double chance = tiers * 0.05D;
        if (animosity >= UNSYNC_ANIMOSITY_BONUS_THRESHOLD) {
            chance += UNSYNC_ANIMOSITY_BONUS_CHANCE;
        }
        chance = Math.min(1.0D, chance * EgoStageRewards.stability(ego));
        // nextDouble returns a value in [0,1), so a chance of 1.0 fails every attempt.
        if (entity.getRandom().nextDouble() >= chance) {
            return false;
        }
        // This is called with the instance's mode count before the per-mode cooldown is read and
        // written.
        SkillInstanceCompat.ensureCooldownListSize(instance, instance.getModes());
        // Math.max keeps a longer cooldown that is already running. A cooldown of 60 stays 60,
        // while 10 is raised to 40.
        instance.setCoolDown(Math.max(instance.getCoolDown(mode), UNSYNC_FAIL_COOLDOWN_SECONDS), mode);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
        }
        return true;
    }

    /** Justice Castle Guard uses a fixed duration once Justice animosity exceeds the threshold. */
    public static int adjustCastleGuardDuration(LivingEntity entity, ManasSkillInstance instance, int defaultDurationTicks) {
        if (entity == null || instance == null || instance.getSkill() == null) {
            return defaultDurationTicks;
        }
        ResourceLocation skillId = instance.getSkill().getRegistryName();
        // The Justice id is the only id that passes this check. Only the Justice set holds that
        // id, so findMappedEgo can only return a Justice EGO.
        if (skillId == null || !JUSTICE_SKILLS.contains(skillId)) {
            return defaultDurationTicks;
        }
        EgoInstance ego = findMappedEgo(entity, skillId);
        // The comparison is strict. Animosity 300 keeps the default duration, while 301 gets the
        // fixed 200 ticks, whether that is longer or shorter than the default.
        if (ego != null && ego.getAnimosity() > JUSTICE_CASTLE_GUARD_ANIMOSITY) {
            return JUSTICE_CASTLE_GUARD_DURATION_TICKS;
        }
        return defaultDurationTicks;
    }

    /** High-animosity Greed turns desire points into spiritual-hurt backlash on the user. */
    public static void applyGreedDesireBacklash(LivingEntity entity, ManasSkillInstance instance, int desirePoints) {
        // Zero or negative desire points do nothing, so any backlash applied is positive.
        if (entity == null || instance == null || instance.getSkill() == null || desirePoints <= 0) {
            return;
        }
        ResourceLocation skillId = instance.getSkill().getRegistryName();
        if (skillId == null || !GREED_SKILLS.contains(skillId)) {
            return;
        }
        EgoInstance ego = findMappedEgo(entity, skillId);
        // The user is both the source and the target, and the hurt amount equals the desire points
        // one for one.
        if (ego != null && ego.getAnimosity() > GREED_DESIRE_BACKLASH_ANIMOSITY) {
            TensuraDamageHelper.directSpiritualHurt(entity, entity, desirePoints);
        }
    }

    /**
     * Stage 5 alone does not count as Manas when the EGO has no tag, because a null tag makes this
     * false before the stage is checked.
     */
    private static boolean isManas(EgoInstance ego) {
        return ego.getTag() != null && (ego.getTag().getBoolean("manasReady")
                || ego.getEgo().egoStage(ego) >= 5);
    }

    /**
     * Personalities are compared by identity with each registry entry. An EGO whose personality is
     * not listed matches no skill.
     */
    private static boolean matchesMappedEgoSkill(EgoInstance ego, ResourceLocation skillId) {
        Ego personality = ego.getEgo();
        if (personality == PersonalityRegistry.ENVY.get()) {
            return ENVY_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.GLUTTONY.get()) {
            return GLUTTONY_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.GREED.get()) {
            return GREED_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.LUST.get()) {
            return LUST_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.WRATH.get()) {
            return WRATH_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.PRIDE.get()) {
            return PRIDE_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.SLOTH.get()) {
            return SLOTH_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.JUSTICE.get()) {
            return JUSTICE_SKILLS.contains(skillId);
        }
        return false;
    }

    /**
     * Returns the first EGO in list order whose mapping holds the skill, or null when none
     * matches.
     */
    private static EgoInstance findMappedEgo(LivingEntity entity, ResourceLocation skillId) {
        for (EgoInstance ego : EgoAPI.getFrom(entity).getEgos()) {
            if (matchesMappedEgoSkill(ego, skillId)) {
                return ego;
            }
        }
        return null;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }
}
