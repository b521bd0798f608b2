/*
 * Poison Dragon's Fang Storm: a chanted venom storm centred on the caster rather than on an aimed
 * point. The chant adds an inhale, growing puffs and a ready sizzle on top of the base glug. On
 * release, cast builds a DragonSlayerKit.Striker that carries the caster, the mode, the
 * water-elemental damage type and a mastery-derived multiplier. It hands the striker and the venom
 * source to PoisonMagic.startStorm, then plays visuals and sounds and starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Poison Dragon's Fang Storm (Water affinity) — a chanted storm of venom around the caster, with
 * damage scaled by mastery.
 */
public class PoisonDragonFangStormMagic extends ChantedPoisonMagic {
    public PoisonDragonFangStormMagic() {
        super("poison_dragon_fang_storm");
    }

    private static NightmarePoisonMagicConfig.FangStorm cfg() {
        return config().FangStorm;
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
        // This is the largest chant circle here: the base default is 2.0 and acid rain uses 3.0.
        return 3.5F;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                           int heldTicks, int castTime) {
        // Inhale at the start of the chant.
        if (heldTicks == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_INHALE,
                    SoundSource.PLAYERS, 1.4F, 0.5F);
        }
        if (heldTicks % 10 == 0) { // every half second, a growing puff at the caster's middle
            Vec3 at = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
            // Puff size grows linearly from 0.6 to 1.4 over the chant. With castTime 40 it is 0.6
            // at tick 0, 1.0 at tick 20 and 1.4 at tick 40. The seed changes with both the entity
            // and the tick.
            PoisonMagic.impact(level, at, 0.6F + 0.8F * heldTicks / Math.max(1, castTime),
                    0, entity.getId() * 53L + heldTicks);
        }
        // The base calls onChant only while heldTicks is at most castTime, so this sound fires
        // once, on the last chant tick, the first tick at which a release would cast.
        if (heldTicks == castTime) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), PoisonMagic.sizzle(),
                    SoundSource.PLAYERS, 1.4F, 0.6F); // ready
        }
        // The base call keeps the periodic brewing glug playing alongside these effects.
        super.onChant(level, instance, entity, heldTicks, castTime);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmarePoisonMagicConfig.FangStorm cfg = cfg();
        float scale = DragonSlayerKit.mastered(instance, entity, cfg.masteredDamageMultiplier);
        DragonSlayerKit.Striker striker = new DragonSlayerKit.Striker(this, instance, entity, mode,
                TensuraDamageTypes.WATER_ELEMENTAL, scale);

        PoisonMagic.startStorm(level, striker, venomSource(instance, entity, mode));

        // Storm visuals at the caster's feet for the storm's duration.
        Vec3 feet = entity.position();
        // The visual lasts durationTicks, with a floor of one tick, and is placed at the caster's
        // feet as they stood at cast time.
        PoisonMagic.fx(level, feet, new PoisonMagicFxPacket(13, entity.getId(),
                -1, feet, feet, Math.max(1, cfg.durationTicks), (float) cfg.radius,
                entity.getRandom().nextLong()));

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.PLAYERS, 1.8F, 0.8F);
        level.playSound(null, feet.x, feet.y, feet.z, PoisonMagic.breath(),
                SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 1.8F, 0.4F);

        instance.setCoolDown(cfg.cooldown, mode);
    }
}
