/*
 * Puts two actions on one key: a normal hold and release marks the aimed enemy, while crouching at
 * the moment of the press detonates the caster's existing marks instead. The TAG_DETONATED flag in
 * the skill tag links the two callbacks. onHeld sets it on a crouch press, which ends the hold and
 * also makes the following onRelease clear it and skip marking. canIgnoreCoolDown reports the
 * cooldown as ignorable while the caster crouches and has marks.
 */
package com.github.ixrotro.trnightmare.ability.magic.space.star;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareStellarMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Constellation Mark: marks the aimed enemy once the cast completes. Crouching when pressed
 * detonates the caster's standing marks instead, dealing damage per mark.
 */
public class ConstellationMarkMagic extends AbstractStarMagic {

    /**
     * Skill-tag key for the flag that tells onRelease this press was a detonation attempt.
     */
    private static final String TAG_DETONATED = "ConstellationMarkDetonated";

    public ConstellationMarkMagic() {
        super("constellation_mark");
    }

    private static NightmareStellarMagicConfig.ConstellationMark cfg() {
        return config().ConstellationMark;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance skill, LivingEntity entity, int mode) {
        // True while crouching with at least one mark, otherwise the base rule applies.
        return (entity.isShiftKeyDown() && StellarMagic.hasMarks(entity)) || super.canIgnoreCoolDown(skill, entity, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity caster, int heldTicks, int mode) {
        if (!(caster.level() instanceof ServerLevel level)) return true;
        CompoundTag tag = skill.getOrCreateTag();
        // Each new press starts with the flag cleared, so a flag left over from an earlier press
        // cannot block this one.
        if (heldTicks == 0) tag.remove(TAG_DETONATED);
        // Once set, every later held tick returns false and the hold does no more work.
        if (tag.getBoolean(TAG_DETONATED)) return false;

        // Crouch-press to detonate the standing marks — bypasses the mark cooldown.
        if (heldTicks == 0 && caster.isShiftKeyDown()) {
            // The flag is set before the mark check, so even a failed detonation stops marking on
            // release.
            tag.putBoolean(TAG_DETONATED, true);
            if (!StellarMagic.hasMarks(caster)) {
                fail(caster, "trnightmare.magic.constellation_mark.no_marks");
                return false;
            }
            // The mastery point is given only when the detonation returns a count above zero.
            int burst = StellarMagic.detonate(level, caster, starSource(skill, caster, mode),
                    scaled(skill, caster, cfg().damagePerMark));
            if (burst > 0) skill.addMasteryPoint(caster);
            return false;
        }

        if (skill.onCoolDown(mode)) return false;
        if (heldTicks == 0 && isCastingBlocked(skill, caster)) return false;
        int castTime = getCastingTime(skill, caster);
        // The casting visual runs only up to castTime, but true is still returned so the hold goes
        // on until release.
        if (heldTicks <= castTime) applyCastingVisual(skill, caster, heldTicks, mode);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity caster, int heldTicks, int keyNumber, int mode) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        CompoundTag tag = skill.getOrCreateTag();
        if (tag.getBoolean(TAG_DETONATED)) {
            tag.remove(TAG_DETONATED);
            return;
        }
        // Releasing before the full cast time does nothing: no mark, no mastery and no cooldown.
        if (skill.onCoolDown(mode) || heldTicks < getCastingTime(skill, caster) || isCastingBlocked(skill, caster)) return;

        NightmareStellarMagicConfig.ConstellationMark c = cfg();
        LivingEntity target = StellarMagic.aimedEnemy(caster, c.range);
        // Without an enemy in range the caster gets the fail cue and message, and no cooldown is
        // set.
        if (target == null) {
            fail(caster, "trnightmare.magic.constellation_mark.no_target");
            return;
        }
        // Energy is checked only after a target has been found.
        if (EnergyHelper.isOutOfEnergy(caster, skill, mode)) return;

        StellarMagic.mark(level, caster, target, caster.getRandom().nextLong());
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4F, 1.6F);
        skill.addMasteryPoint(caster);
        // The cooldown starts only after a successful mark.
        skill.setCoolDown(c.cooldown, mode);
    }
}
