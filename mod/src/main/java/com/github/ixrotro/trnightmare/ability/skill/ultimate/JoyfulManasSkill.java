/*
 * Extends the Raguel skill for holders who pass the Joyful personality eligibility check, adding a
 * timed stockpile gain and a sharing step, both on the server only. onTick stores the game time of
 * each automatic gain in the skill's tag and calls addStockpile, which raises the stockpile by one
 * up to a mastery-dependent cap. onPressed spots a gain made by the parent's press handling by
 * comparing the stockpile before and after. Both paths then call grantToRandomAlly, which adds one
 * point to a randomly chosen ally's own instance of this skill, within that ally's cap.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseRaguelHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * Joyful personality variant of Raguel.
 * <p>
 * While in slot, generates one Raguel stockpile point every 200 ticks. While toggled on,
 * every point gained (automatically or through {@link #onPressed}) also gives one stockpile
 * point to a random nearby ally that holds this skill in slot.
 */
public class JoyfulManasSkill extends RaguelSkill {

    private static final int AUTO_STOCKPILE_INTERVAL_TICKS = 200; // 10 seconds
    /**
     * Tag key holding the game time of the last automatic gain; it reads as 0 until the first gain
     * stores a value.
     */
    private static final String TAG_LAST_AUTO_STOCKPILE = "JoyfulLastAutoStockpile";
    /**
     * Distance added to each side of the holder's bounding box when searching for allies.
     */
    private static final int CHARITY_RADIUS = 32;

    @Override
    public boolean canBeToggled(ManasSkillInstance skillInstance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance skillInstance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance skillInstance, LivingEntity livingEntity) {
        // When the eligibility check fails, the parent's learn logic is skipped entirely.
        if (!ManasSkillEligibilityHelper.ensureEligibility(skillInstance, livingEntity, PersonalityRegistry.JOYFUL.getId(), UltimateSkills.RAGUEL.getId())) {
            return;
        }
        super.onLearnSkill(skillInstance, livingEntity);
    }

    @Override
    public void onTick(ManasSkillInstance skillInstance, LivingEntity livingEntity) {
        // The parent tick always runs first; the eligibility, side and slot checks below only gate
        // the automatic gain.
        super.onTick(skillInstance, livingEntity);
        if (!ManasSkillEligibilityHelper.ensureEligibility(skillInstance, livingEntity, PersonalityRegistry.JOYFUL.getId(), UltimateSkills.RAGUEL.getId())) {
            return;
        }
        if (livingEntity.level().isClientSide()) return;
        if (!(isInSlot(livingEntity, skillInstance))) return;

        long now = livingEntity.level().getGameTime();
        long last = skillInstance.getOrCreateTag().getLong(TAG_LAST_AUTO_STOCKPILE);
        // A stored time of 0, or one later than now such as after the world clock moved back, lets
        // the gain fire at once. Example: last 1000 and now 1150 give 150 < 200, so it is skipped;
        // at now 1200 it fires and 1200 is stored.
        if (last > 0 && last <= now && now - last < AUTO_STOCKPILE_INTERVAL_TICKS) return;
        // The time is stored before addStockpile runs, so the interval restarts even when the
        // stockpile is already at its cap and nothing is added.
        skillInstance.getOrCreateTag().putLong(TAG_LAST_AUTO_STOCKPILE, now);
        addStockpile(skillInstance, livingEntity, true);
    }

    @Override
    public void onPressed(ManasSkillInstance skillInstance, LivingEntity livingEntity, int keyNumber, int modeNumber) {
        if (livingEntity.level().isClientSide()) return;
        // Reading the stockpile on both sides of the parent call is how a press that added points
        // is detected; a rise of any size shares only one point.
        int before = EndorseRaguelHelper.getStockpile(skillInstance);
        super.onPressed(skillInstance, livingEntity, keyNumber, modeNumber);
        int after = EndorseRaguelHelper.getStockpile(skillInstance);
        if (after > before && skillInstance.isToggled()) {
            grantToRandomAlly(skillInstance, livingEntity);
        }
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance skillInstance, LivingEntity entity) {
        return ManasSkillEligibilityHelper.isEligible(entity, PersonalityRegistry.JOYFUL.getId(), UltimateSkills.RAGUEL.getId()) && super.canLearnSkill(skillInstance, entity);
    }

    private void addStockpile(ManasSkillInstance skillInstance, LivingEntity livingEntity, boolean doCharity) {
        if (!(isInSlot(livingEntity, skillInstance))) return;
        int current = EndorseRaguelHelper.getStockpile(skillInstance);
        // The cap depends on whether the holder has mastered the skill.
        int max = EndorseRaguelHelper.Profile.RAGUEL.stockpileMax(skillInstance.isMastered(livingEntity));
        if (current >= max) return;
        EndorseRaguelHelper.setStockpile(skillInstance, current + 1);
        if (doCharity && skillInstance.isToggled()) {
            grantToRandomAlly(skillInstance, livingEntity);
        }
    }

    /** Gives one stockpile point to a random nearby ally that holds this skill in slot. */
    private void grantToRandomAlly(ManasSkillInstance skillInstance, LivingEntity livingEntity) {
        if (!skillInstance.isToggled()) return;
        if (!(isInSlot(livingEntity, skillInstance))) return;

        if (livingEntity.level().isClientSide()) return;

        // Candidates exclude the holder and dead entities and must pass isAlliedTo against the
        // holder.
        List<LivingEntity> candidates = livingEntity.level().getEntitiesOfClass(LivingEntity.class, livingEntity.getBoundingBox().inflate(CHARITY_RADIUS), t -> t != livingEntity && t.isAlive() && t.isAlliedTo(livingEntity));
        if (candidates.isEmpty()) return;
        // One candidate is picked uniformly at random. If it lacks this skill, does not have it in
        // slot, or is already at its cap, the grant is dropped and no other candidate is tried.
        LivingEntity target = candidates.get(livingEntity.getRandom().nextInt(candidates.size()));
        // The ally's own instance of this skill is looked up, so the point goes to that ally's
        // stockpile, not the holder's.
        ManasSkillInstance targetInstance = SkillAPI.getSkillsFrom(target).getSkill((ManasSkill) UltimateSkills.JOYFUL_MANAS.get()).orElse(null);
        if (targetInstance == null) return;
        if (!(isInSlot(target, targetInstance))) return;

        int tCurrent = EndorseRaguelHelper.getStockpile(targetInstance);
        int tMax = EndorseRaguelHelper.Profile.RAGUEL.stockpileMax(targetInstance.isMastered(target));
        if (tCurrent >= tMax) return;
        EndorseRaguelHelper.setStockpile(targetInstance, tCurrent + 1);
    }
}
