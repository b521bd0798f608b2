/*
 * Shadow Dragon's Roar is a chanted skill with no target check, so only a cooldown, a casting
 * block or missing energy stops it. Release starts the roar in ShadowDragonMagic with pulse damage
 * chosen by mastery and sends a cone effect packet from the caster's eye position. It then plays a
 * growl and a sonic charge and always sets the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowDragonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ShadowDragonFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Shadow Dragon's Roar — a self-anchored cone of damaging pulses. */
public class ShadowDragonRoarMagic extends ChantedShadowDragonMagic {
    public ShadowDragonRoarMagic() {
        super("shadow_dragon_roar");
    }

    private static NightmareShadowDragonMagicConfig.ShadowDragonRoar cfg() {
        return config().ShadowDragonRoar;
    }

    public int getDefaultCastTime() {
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int heldTicks, int castTime) {
        // The inhale plays only on the first chant tick. The super call then also plays a sculk
        // click on that same tick, since 0 % 8 is 0.
        if (heldTicks == 0) {
            level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 1.2F, 0.4F);
        }
        super.onChant(level, instance, user, heldTicks, castTime);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        NightmareShadowDragonMagicConfig.ShadowDragonRoar cfg = this.cfg();
        ShadowDragonMagic.startRoar(level, this.cast(instance, user, mode), mastered(instance, user, cfg.pulseDamage, cfg.masteredPulseDamage));
        Vec3 origin = user.getEyePosition();
        // The cone angle travels in the x component of the vector. durationTicks is raised to at
        // least 1, so a config value of 0 still sends a one-tick effect. length is narrowed to
        // float.
        ShadowDragonMagic.fx(level, origin, new ShadowDragonFxPacket(1, user.getId(), -1, origin, new Vec3(cfg.coneAngle, 0.0, 0.0), Math.max(1, cfg.durationTicks), (float) cfg.length, user.getRandom().nextLong()));
        level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.6F, 0.7F);
        level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.2F, 0.8F);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
