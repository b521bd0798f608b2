/*
 * Defines a chanted lava magic that runs after a release passes ChantedLavaMagic's cooldown,
 * cast-time, blocking and energy checks. It picks the aim point within the configured range and
 * starts a volcano there with a random seed, then puts the mode on cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Meteor Volcano. After the chant, starts a volcano at the aim point.
 */
public class MeteorVolcanoMagic extends ChantedLavaMagic {

    public MeteorVolcanoMagic() {
        super("meteor_volcano");
    }

    private static NightmareLavaMagicConfig.MeteorVolcano cfg() {
        return config().MeteorVolcano;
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
        // A 3.6 circle, close to Great Eruption's 4.0 and well above the 2.0 default.
        return 3.6F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        // Read once, so aim range and cooldown come from one config snapshot.
        NightmareLavaMagicConfig.MeteorVolcano conf = cfg();
        Vec3 target = LavaMagic.aimPoint(level, caster, conf.aimRange);
        LavaMagic.startVolcano(level, this.striker(instance, caster, mode), target, caster.getRandom().nextLong());
        instance.setCoolDown(conf.cooldown, mode);
    }
}
