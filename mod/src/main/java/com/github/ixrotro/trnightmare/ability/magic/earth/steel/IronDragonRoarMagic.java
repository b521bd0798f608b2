/*
 * Implements a chanted cone attack on top of ChantedSteelMagic, with its chant length and magicule
 * cost read from config. onChant adds an inhale sound on the first held tick and then defers to
 * the base chant. cast picks the pulse damage by mastery, starts the server-side roar with a steel
 * damage source and sends the cone visuals to nearby clients. It then plays sounds and starts the
 * cooldown with the spent cost.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * IRON DRAGON'S ROAR — a chanted cone of force from the caster dealing pulse damage; stronger once mastered.
 */
public class IronDragonRoarMagic extends ChantedSteelMagic {

    public IronDragonRoarMagic() { super("iron_dragon_roar"); }

    private static NightmareSteelMagicConfig.IronDragonRoar cfg() { return config().IronDragonRoar; }

    public int getDefaultCastTime() { return cfg().castTicks; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int cost) { return cfg().magiculeCost; }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int castDuration) {
        // heldTicks is 0 only on the first held tick, so the inhale plays once per chant.
        if (heldTicks == 0) level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 1.2f, 0.5f);
        // Calling super keeps the base chant handling; dropping it would leave only the sound.
        super.onChant(level, instance, entity, heldTicks, castDuration);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int cost) {
        NightmareSteelMagicConfig.IronDragonRoar cfg = cfg();
        float dps = instance.isMastered(entity) ? cfg.masteredPulseDamage : cfg.pulseDamage;
        // Server-side roar that deals the pulse damage.
        SteelMagic.startRoar(level, entity, steelSource(instance, entity, cost), dps);
        // Cone visuals for nearby clients.
        Vec3 eye = entity.getEyePosition();
        // The cone angle travels in the x component of the vector argument. durationTicks is
        // clamped to at least 1, so a config of 0 still sends a one-tick effect, and length is
        // narrowed to float.
        SteelMagic.fx(level, eye, new SteelMagicFxPacket(1, entity.getId(), -1, eye,
                new Vec3(cfg.coneAngle, 0, 0), Math.max(1, cfg.durationTicks),
                (float) cfg.length, entity.getRandom().nextLong()));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.6f, 1.4f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.5f, 0.5f);
        instance.setCoolDown(cfg.cooldown, cost);
    }
}
