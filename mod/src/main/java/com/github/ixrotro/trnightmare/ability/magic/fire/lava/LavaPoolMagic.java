/*
 * Defines a chanted lava magic. On a successful release it resolves the aim point within the
 * configured range and starts a lava pool there, with the configured radius and lasting the
 * configured number of ticks. It then cools down the mode.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Lava Pool. After the chant, starts a pool of lava at the aim point with the
 * configured radius and duration.
 */
public class LavaPoolMagic extends ChantedLavaMagic {

    public LavaPoolMagic() {
        super("lava_pool");
    }

    private static NightmareLavaMagicConfig.LavaPool cfg() {
        return config().LavaPool;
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
        // Slightly larger than the 2.0 default circle shown during the chant.
        return 2.2F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // One read of the section keeps range, radius, duration and cooldown consistent within a
        // single cast.
        NightmareLavaMagicConfig.LavaPool conf = cfg();
        Vec3 target = LavaMagic.aimPoint(level, caster, conf.aimRange);
        LavaMagic.startPool(level, this.striker(instance, caster, mode), target,
                conf.radius, conf.durationTicks, caster.getRandom().nextLong());
        instance.setCoolDown(conf.cooldown, mode);
    }
}
