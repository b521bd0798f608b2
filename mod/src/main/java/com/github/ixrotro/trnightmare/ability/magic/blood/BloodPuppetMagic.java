/*
 * Blood Puppet rite: resolves the looked-at entity within the BloodPuppet range, keeps it only if
 * BloodRite counts it an enemy, and hands it to BloodRite.puppet with a random seed. canCast
 * reports a distinct failure message for no target, for a boss, and for a target that
 * BloodRite.puppetable rejects.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodRiteConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Blood Puppet: turns the looked-at enemy into a puppet. */
public class BloodPuppetMagic extends AbstractBloodRiteMagic {

    public BloodPuppetMagic() {
        super("blood_puppet");
    }

    private static NightmareBloodRiteConfig.BloodPuppet cfg() {
        return config().BloodPuppet;
    }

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
        return 1.8f;
    }

    /** The looked-at living entity if it is an enemy, otherwise {@code null}. */
    @Nullable
    private static LivingEntity target(LivingEntity entity) {
        LivingEntity target = BloodRite.looked(entity, cfg().range, true);
        // A looked-at entity that is not an enemy counts the same as no target, so both cases
        // report no_target.
        return target == null || !BloodRite.enemy(entity, target) ? null : target;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        LivingEntity target = target(entity);
        if (target == null) {
            fail(entity, "trnightmare.magic.blood_rite.no_target");
            return false;
        }
        // The checks run in this order, so a boss reports immune even if it would also fail
        // puppetable.
        if (BloodRite.isBoss(target)) {
            fail(entity, "trnightmare.magic.blood_puppet.immune");
            return false;
        }
        if (!BloodRite.puppetable(target)) {
            fail(entity, "trnightmare.magic.blood_puppet.too_strong");
            return false;
        }
        return true;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Resolved again at cast time, so if the target is gone or no longer an enemy the cast
        // returns false.
        LivingEntity target = target(entity);
        if (target == null) return false;
        BloodRite.puppet(level, entity, target, entity.getRandom().nextLong());
        return true;
    }
}
