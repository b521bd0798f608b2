/*
 * Blood rite that strikes an enemy the caster is looking at. target() picks the looked-at entity
 * within the configured range and keeps it only if BloodRite counts it as an enemy. canCast uses
 * that to refuse with a message. cast resolves the target again before calling
 * BloodRite.crimsonThorns, with the configured damage passed through scaled.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodRiteConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class CrimsonThornsMagic extends AbstractBloodRiteMagic {
    public CrimsonThornsMagic() {
        super("crimson_thorns");
    }

    private static NightmareBloodRiteConfig.CrimsonThorns cfg() {
        return config().CrimsonThorns;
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
        // A fixed circle size handed to the base class; Haemal Crown uses 2.4.
        return 1.2F;
    }

    @Nullable
    private static LivingEntity target(LivingEntity caster) {
        LivingEntity target = BloodRite.looked(caster, cfg().range, true);
        // A looked-at entity that BloodRite does not count as an enemy is treated the same as no
        // target at all.
        return target != null && BloodRite.enemy(caster, target) ? target : null;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (target(entity) == null) {
            fail(entity, "trnightmare.magic.blood_rite.no_target");
            return false;
        }
        return true;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The target is resolved again rather than carried over from canCast, so cast acts on
        // whatever qualifies now; if nothing does, cast returns false.
        LivingEntity target = target(entity);
        if (target == null) {
            return false;
        }
        BloodRite.crimsonThorns(level, entity, target, bloodSource(instance, entity, mode),
                scaled(instance, entity, cfg().damage), entity.getRandom().nextLong());
        return true;
    }
}
