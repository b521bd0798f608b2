/*
 * Defines a chanted lightning-dragon skill whose cast time, magicule cost and cooldown all come
 * from the Roar section of the config. While the chant runs, onChant adds an inhale sound at the
 * start and then defers to the parent's chant handling. When the cast fires, cast passes the
 * striker built from the instance, caster and mode to LightningDragonMagic.roar, plays a growl at
 * the caster and starts the cooldown for that mode.
 */
package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lightning Dragon's Roar — a chanted shout. The chant opens with an inhale
 * and the cast ends in a growl.
 */
public class LightningDragonRoarMagic extends ChantedLightningDragonMagic {

    public LightningDragonRoarMagic() {
        super("lightning_dragon_roar");
    }

    private static NightmareLightningDragonMagicConfig.Roar cfg() { return config().Roar; }

    public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                                     int heldTicks, int castTime) {
        // Only the tick where heldTicks is 0 plays the inhale, so it sounds once at the opening of
        // the chant rather than on every held tick.
        if (heldTicks == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 1.2F, 0.8F);
        }
        // The parent call comes after the sound and outside the if, so the inherited chant
        // behaviour still runs on every tick, including the first.
        super.onChant(level, instance, entity, heldTicks, castTime);
    }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        LightningDragonMagic.roar(level, striker(instance, entity, mode));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4F, 1.6F);
        // The cooldown is set only once the roar and growl have gone out, and only for the mode
        // that was cast.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
