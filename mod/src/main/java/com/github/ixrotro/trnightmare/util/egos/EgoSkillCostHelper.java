/*
 * Adjusts skill costs, activation, durations and damage for trnightmare skills according to the
 * state of the ego that owns them. Each public method first turns the skill's registry id into an
 * ego through findMappedEgo, which walks the entity's egos and asks matchesMappedEgoSkill whether
 * that ego's personality owns the id. The method then reads that ego's animosity, stage or tag to
 * choose its result. The class holds only constant data, so callers pass in their base value and
 * use what comes back, and every guard failure falls back to that base value or to no effect.
 */
package com.github.ixrotro.trnightmare.util.egos;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.JusticeEgoRebellionHelper;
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
 * Applies ego-dependent costs and penalties to the trnightmare skills mapped to each personality's
 * ego.
 */
public final class EgoSkillCostHelper
{
    private static final double EGO_ULTIMATE_COST_MULTIPLIER = 1.10D;
    /**
     * Below 50 animosity activation never fails. Each further full 50 adds one step, and 500 or
     * more adds a flat bonus on top of the steps.
     */
    private static final int UNSYNC_ANIMOSITY_MIN = 50;
    private static final int UNSYNC_ANIMOSITY_STEP = 50;
    private static final int UNSYNC_ANIMOSITY_BONUS_THRESHOLD = 500;
    private static final double UNSYNC_ANIMOSITY_BONUS_CHANCE = 0.30D;
    private static final int UNSYNC_FAIL_COOLDOWN_SECONDS = 40;
    /**
     * At stage 4 and above an ultimate pays its base cost. Stage 5 also counts as Manas in
     * isManas.
     */
    private static final int STABLE_STAGE = 4;
    /**
     * Both 300 thresholds are exclusive, so exactly 300 animosity still keeps the default guard
     * duration and deals no backlash.
     */
    private static final int JUSTICE_CASTLE_GUARD_ANIMOSITY = 300;
    private static final int JUSTICE_CASTLE_GUARD_DURATION_TICKS = 200;
    private static final int GREED_DESIRE_BACKLASH_ANIMOSITY = 300;
    /**
     * Each set holds one trnightmare id built by id(), and matchesMappedEgoSkill pairs each set
     * with a single personality.
     */
    private static final Set<ResourceLocation> ENVY_SKILLS = Set.of(id("leviathan"));
    private static final Set<ResourceLocation> GLUTTONY_SKILLS = Set.of(id("beelzebuth"));
    private static final Set<ResourceLocation> GREED_SKILLS = Set.of(id("mammon"));
    private static final Set<ResourceLocation> LUST_SKILLS = Set.of(id("asmodeus"));
    private static final Set<ResourceLocation> WRATH_SKILLS = Set.of(id("satanael"));
    private static final Set<ResourceLocation> PRIDE_SKILLS = Set.of(id("lucifer"));
    private static final Set<ResourceLocation> SLOTH_SKILLS = Set.of(id("belphegor"));
    private static final Set<ResourceLocation> JUSTICE_SKILLS = Set.of(id("michael"));

    private EgoSkillCostHelper()
    {
    }

    /**
     * Only ULTIMATE skills in the trnightmare namespace with a mapped ego below stage 4 that is
     * not Manas cost more. For example, a cost of 1000 becomes 1100.
     */
    public static double applyEgoUltimateCost(LivingEntity entity, Skill skill, double baseCost)
    {
        // A zero or negative base cost is returned unscaled, so the multiplier never applies to
        // it.
        if (entity == null || skill == null || baseCost <= 0.0D || skill.getType() != Skill.SkillType.ULTIMATE)
        {
            return baseCost;
        }

        ResourceLocation skillId = skill.getRegistryName();
        if (skillId == null || !skillId.getNamespace().equals("trnightmare"))
        {
            return baseCost;
        }

        EgoInstance ego = findMappedEgo(entity, skillId);
        if (ego == null || isManas(ego))
        {
            return baseCost;
        }

        // isManas has already returned base cost for Manas egos, and with a null tag this check
        // still returns base cost for stage 5.
        if (ego.getEgo().egoStage(ego) >= STABLE_STAGE)
        {
            return baseCost;
        }

        return baseCost * EGO_ULTIMATE_COST_MULTIPLIER;
    }

    /**
     * Returns true when activation is blocked. A rebelling ego always blocks its skill and sets no
     * cooldown. Otherwise the chance of failure grows with animosity.
     */
    public static boolean failActivationFromAnimosity(LivingEntity entity, Skill skill,
                                                      ManasSkillInstance instance, int mode)
    {
        // The mode index is not checked here. It is used as given for the cooldown read and write
        // below.
        if (entity == null || skill == null || instance == null || skill.getType() != Skill.SkillType.ULTIMATE)
        {
            return false;
        }

        ResourceLocation skillId = skill.getRegistryName();
        if (skillId == null || !skillId.getNamespace().equals("trnightmare"))
        {
            return false;
        }

        EgoInstance ego = findMappedEgo(entity, skillId);
        if (ego == null)
        {
            return false;
        }
        // Rebellion is checked before animosity, so a rebelling ego blocks its skill even at 0
        // animosity.
        if (JusticeEgoRebellionHelper.isRebelling(ego))
        {
            if (entity instanceof Player player)
            {
                player.displayClientMessage(Component.translatable("trnightmare.ego.justice.rebellion.sealed")
                        .withStyle(ChatFormatting.RED), true);
            }
            return true;
        }

        int animosity = ego.getAnimosity();
        if (animosity < UNSYNC_ANIMOSITY_MIN)
        {
            return false;
        }

        // Each full step of animosity adds 5% failure chance
        double failChance = (animosity / UNSYNC_ANIMOSITY_STEP) * 0.05D;
        // The step count uses integer division, so partial steps are dropped. For example, 149
        // gives 2 steps, a 10% chance, and 500 gives 10 steps, 50%, plus 30%, for 80%.
        if (animosity >= UNSYNC_ANIMOSITY_BONUS_THRESHOLD)
        {
            failChance += UNSYNC_ANIMOSITY_BONUS_CHANCE;
        }
        // The cap takes effect from 700 animosity, where 14 steps give 70% and the bonus adds 30%.
        // At 1000, 20 steps give 100% and the bonus makes 130%, which is clamped to 100%.
        failChance = Math.min(1.0D, failChance);

        // nextDouble returns a value in [0, 1), so a chance of 1.0 always fails and a chance of
        // 0.05 fails about one roll in twenty.
        if (entity.getRandom().nextDouble() >= failChance)
        {
            return false;
        }

        // The cooldown list is sized to the mode count before the cooldown for this mode is
        // written.
        SkillInstanceCompat.ensureCooldownListSize(instance, instance.getModes());
        // An existing cooldown longer than 40 s is never shortened.
        instance.setCoolDown(Math.max(instance.getCoolDown(mode), UNSYNC_FAIL_COOLDOWN_SECONDS), mode);
        // Non-player entities are still blocked and still get the cooldown. They only miss the
        // message.
        if (entity instanceof Player player)
        {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
        }
        return true;
    }

    /**
     * Above 300 animosity, the Justice skill's guard lasts a fixed 200 ticks instead of the
     * caller's default, whether the default was longer or shorter.
     */
    public static int adjustCastleGuardDuration(LivingEntity entity, ManasSkillInstance instance,
                                                int defaultDurationTicks)
    {
        if (entity == null || instance == null || instance.getSkill() == null)
        {
            return defaultDurationTicks;
        }

        ResourceLocation skillId = instance.getSkill().getRegistryName();
        if (skillId == null || !JUSTICE_SKILLS.contains(skillId))
        {
            return defaultDurationTicks;
        }

        EgoInstance ego = findMappedEgo(entity, skillId);
        // Only the first mapped ego in list order is checked, so a second Justice ego with high
        // animosity is ignored.
        if (ego == null || ego.getAnimosity() <= JUSTICE_CASTLE_GUARD_ANIMOSITY)
        {
            return defaultDurationTicks;
        }

        return JUSTICE_CASTLE_GUARD_DURATION_TICKS;
    }

    /**
     * Above 300 animosity, the user takes its own desire points as spiritual damage. For example,
     * 12 points deal 12.
     */
    public static void applyGreedDesireBacklash(LivingEntity entity, ManasSkillInstance instance, int desirePoints)
    {
        if (entity == null || instance == null || instance.getSkill() == null || desirePoints <= 0)
        {
            return;
        }

        ResourceLocation skillId = instance.getSkill().getRegistryName();
        if (skillId == null || !GREED_SKILLS.contains(skillId))
        {
            return;
        }

        EgoInstance ego = findMappedEgo(entity, skillId);
        if (ego == null || ego.getAnimosity() <= GREED_DESIRE_BACKLASH_ANIMOSITY)
        {
            return;
        }

        // The entity is passed as both attacker and victim, so the damage is self-inflicted.
        TensuraDamageHelper.directSpiritualHurt(entity, entity, desirePoints);
    }

    /**
     * A null tag counts as not Manas, even at stage 5.
     */
    private static boolean isManas(EgoInstance ego)
    {
        // Either the manasReady flag or a stage of 5 or more makes an ego Manas, but both checks
        // need a non-null tag.
        return ego.getTag() != null
                && (ego.getTag().getBoolean("manasReady")
                || ego.getEgo().egoStage(ego) >= 5);
    }

    /**
     * Each personality owns exactly one skill id. Personalities not listed here never match.
     */
    private static boolean matchesMappedEgoSkill(EgoInstance ego, ResourceLocation skillId)
    {
        // Personalities are compared by identity against the registry entries, so an Ego object
        // that is not the registered instance never matches.
        Ego personality = ego.getEgo();
        if (personality == PersonalityRegistry.ENVY.get())
        {
            return ENVY_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.GLUTTONY.get())
        {
            return GLUTTONY_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.GREED.get())
        {
            return GREED_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.LUST.get())
        {
            return LUST_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.WRATH.get())
        {
            return WRATH_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.PRIDE.get())
        {
            return PRIDE_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.SLOTH.get())
        {
            return SLOTH_SKILLS.contains(skillId);
        }
        if (personality == PersonalityRegistry.JUSTICE.get())
        {
            return JUSTICE_SKILLS.contains(skillId);
        }

        return false;
    }

    /**
     * Returns the first matching ego in list order, or null if none matches.
     */
    private static EgoInstance findMappedEgo(LivingEntity entity, ResourceLocation skillId)
    {
        // The ego list is read fresh on every call. Adding or removing an ego changes the result
        // at once, and the scan stops at the first ego that owns the skill.
        for (EgoInstance ego : EgoAPI.getFrom(entity).getEgos())
        {
            if (matchesMappedEgoSkill(ego, skillId))
            {
                return ego;
            }
        }

        return null;
    }

    /**
     * Every mapped id shares the trnightmare namespace that the ultimate checks test. A mapped
     * skill in another namespace would fail those checks before any ego lookup.
     */
    private static ResourceLocation id(String path)
    {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }
}
