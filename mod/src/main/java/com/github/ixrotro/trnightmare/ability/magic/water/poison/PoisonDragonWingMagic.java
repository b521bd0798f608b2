/*
 * Starts a sweep centred on the caster and mirrors it with a client effect. cast picks damage by
 * mastery and hands it, with the venom source, to PoisonMagic.startWing. It then builds an effect
 * packet from the configured rotation count, duration and radius, plays two sounds at the caster's
 * mid-body and starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Wing: a chanted sweep around the caster that deals venom-sourced damage, with higher damage once mastered.
 */
public class PoisonDragonWingMagic extends ChantedPoisonMagic {
    public PoisonDragonWingMagic() {
        super("poison_dragon_wing");
    }

    private static NightmarePoisonMagicConfig.PoisonDragonWing cfg() {
        return config().PoisonDragonWing;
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
        return 1.5F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmarePoisonMagicConfig.PoisonDragonWing cfg = cfg();

        float damage = instance.isMastered(entity) ? cfg.masteredDamage : cfg.damage;
        PoisonMagic.startWing(level, entity, venomSource(instance, entity, mode), damage);

        // The centre sits at half the bounding-box height, so effect and sounds come from mid-body
        // rather than from the feet.
        Vec3 center = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        // Yaw in degrees becomes radians plus a quarter turn; e.g. a yaw of 0 gives about 1.571
        // and a yaw of 90 gives about 3.142. The result is sent in the x component of the packet's
        // vector.
        double facing = entity.getYRot() * Mth.DEG_TO_RAD + Mth.HALF_PI;
        // Rotations and duration are each clamped to at least one, so a zero or negative config
        // value still sends 1 rather than nothing.
        PoisonMagic.fx(level, center, new PoisonMagicFxPacket(4, entity.getId(),
                Math.max(1, cfg.rotations), center, new Vec3(facing, 0, 0),
                Math.max(1, cfg.durationTicks), (float) cfg.radius, entity.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.2F, 0.7F);
        level.playSound(null, center.x, center.y, center.z, PoisonMagic.breath(), SoundSource.PLAYERS, 0.9F, 1.3F);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
