/*
 * Blood Mark rite: finds the living entity the caster looks at within the BloodMark range and
 * marks it through BloodRite, with cast ticks, magicule cost, health cost and cooldown read from
 * the BloodMark config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodRiteConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Blood Mark: marks the looked-at target. */
public class BloodMarkMagic extends AbstractBloodRiteMagic {

    public BloodMarkMagic() {
        super("blood_mark");
    }

    private static NightmareBloodRiteConfig.BloodMark cfg() {
        return config().BloodMark;
    }

    /**
     * Returns castTicks from the config as is, with no seconds-to-ticks scaling.
     */
    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float healthCost() {
        return cfg().healthCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cooldown;
    }

    @Override
    protected float circleSize() {
        return 1.0f;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // With nothing in sight the caster gets the no_target message and the rite is refused.
        if (BloodRite.looked(entity, cfg().range, false) == null) {
            fail(entity, "trnightmare.magic.blood_rite.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The target is looked up again here rather than carried over from canCast, so if it is no
        // longer in sight the cast returns false.
        LivingEntity target = BloodRite.looked(entity, cfg().range, false);
        if (target == null) return false;
        BloodRite.mark(level, entity, target);
        return true;
    }
}
