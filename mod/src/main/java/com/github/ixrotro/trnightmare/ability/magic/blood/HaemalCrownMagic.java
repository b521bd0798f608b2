/*
 * Blood rite that puts a crown on the caster. canCast refuses with a message while BloodRite
 * reports the caster already crowned. cast crowns the caster through BloodRite with a fresh random
 * seed. Cast time, magicule cost and cooldown come from the HaemalCrown config section.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodRiteConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Haemal Crown: places a blood crown on the caster; cannot be cast while already crowned. */
public class HaemalCrownMagic extends AbstractBloodRiteMagic {
    public HaemalCrownMagic() {
        super("haemal_crown");
    }

    private static NightmareBloodRiteConfig.HaemalCrown cfg() {
        return config().HaemalCrown;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cooldown;
    }

    @Override
    protected float circleSize() {
        // This is a larger circle than Crimson Thorns, which uses 1.2.
        return 2.4F;
    }

    @Override
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (BloodRite.crowned(entity)) {
            fail(entity, "trnightmare.magic.haemal_crown.already");
            return false;
        }
        return true;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // cast always returns true; the only refusal path is the crowned check in canCast.
        BloodRite.crown(level, entity, entity.getRandom().nextLong());
        return true;
    }
}
