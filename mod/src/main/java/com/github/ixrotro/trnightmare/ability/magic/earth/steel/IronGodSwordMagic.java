/*
 * Implements a hold-to-charge slash. onChant replaces the base chant handling entirely, since it
 * doesn't call super: it keeps the shared charge effect alive, plays an anvil sound every 12 held
 * ticks with rising pitch, and plays a cue when the hold reaches the full cast time. Releasing the
 * hold stops the charge. cast starts the server-side swing with a steel damage source, sends the
 * arc visuals, swings the main hand, plays sounds and sets the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * IRON GOD SWORD — hold to CHARGE (shared {@link SteelMagic#charge}), release for a wide slash of force
 * in front of the caster.
 */
public class IronGodSwordMagic extends ChantedSteelMagic {

    public IronGodSwordMagic() { super("iron_god_sword"); }

    private static NightmareSteelMagicConfig.IronGodSword cfg() { return config().IronGodSword; }

    public int getDefaultCastTime() { return cfg().castTicks; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int cost) { return cfg().magiculeCost; }

    @Override protected float circleSize() { return 3.5f; }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int castDuration) {
        SteelMagic.charge(entity); // keep the charge effect running while held
        // The sound also plays at heldTicks 0. Pitch climbs from 0.4 toward 0.9 over the cast:
        // with castDuration 40 and heldTicks 24 it is 0.4 + 0.5 * 24 / 40 = 0.7. Math.max keeps a
        // cast time of 0 from dividing by zero.
        if (heldTicks % 12 == 0) level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.2f, 0.4f + 0.5f * heldTicks / Math.max(1, castDuration));
        // Plays only if a held tick lands exactly on castDuration.
        if (heldTicks == castDuration) level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.5f, 0.5f);
    }

    @Override
    protected void onReleased(ManasSkillInstance instance, LivingEntity entity) {
        SteelMagic.stopCharge(entity); // end the charge effect when the hold is released
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int cost) {
        NightmareSteelMagicConfig.IronGodSword cfg = cfg();
        SteelMagic.startSwing(level, entity, steelSource(instance, entity, cost));
        Vec3 center = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        Vec3 fwd = SteelMagic.flatForward(entity);
        // The arc angle is rounded to whole degrees and sent as an int, with the flat forward
        // vector as the direction. swingTicks is clamped to at least 1, and reach is narrowed to
        // float.
        SteelMagic.fx(level, center, new SteelMagicFxPacket(3, entity.getId(), (int) Math.round(cfg.arcDegrees),
                center, fwd, Math.max(1, cfg.swingTicks), (float) cfg.reach, entity.getRandom().nextLong()));
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_DESTROY, SoundSource.PLAYERS, 2.0f, 0.5f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.2f, 1.6f);
        instance.setCoolDown(cfg.cooldown, cost);
    }
}
