/*
 * Defines a chanted lava magic. ChantedLavaMagic draws its flame circle while the key is held.
 * Once a release passes the cast-time, energy and cooldown checks, cast finds the aim point within
 * the configured range and starts an eruption there with a mastery-scaled striker and a random
 * seed. It then sets the mode's cooldown, and ChantedLavaMagic adds a mastery point.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Great Eruption. After the chant, starts an eruption at the aim point.
 */
public class GreatEruptionMagic extends ChantedLavaMagic {

    public GreatEruptionMagic() {
        super("great_eruption");
    }

    private static NightmareLavaMagicConfig.GreatEruption cfg() {
        return config().GreatEruption;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 4.0F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // Reads the section once, so aim range and cooldown come from the same config snapshot
        // within a single cast.
        NightmareLavaMagicConfig.GreatEruption conf = cfg();
        Vec3 center = LavaMagic.aimPoint(level, caster, conf.aimRange);
        LavaMagic.startEruption(level, this.striker(instance, caster, mode), center, caster.getRandom().nextLong());
        instance.setCoolDown(conf.cooldown, mode);
    }
}
