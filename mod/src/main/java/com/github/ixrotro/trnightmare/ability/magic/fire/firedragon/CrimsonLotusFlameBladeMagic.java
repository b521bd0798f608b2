/*
 * A long chant whose cast time, magicule cost and cooldown come from the CrimsonLotus config
 * section. It draws a circle of size 3 instead of the inherited 2 and reports charge bit 8 while
 * held. On release it hands a striker to FireDragonMagic.startLotus, swings the main hand, plays a
 * growl and an explosion, and starts the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/**
 * Crimson Lotus Exploding Flame Blade. A long chant that starts the lotus flame blade attack
 * with an explosive roar.
 */
public class CrimsonLotusFlameBladeMagic extends ChantedFireDragonMagic {
    public CrimsonLotusFlameBladeMagic() {
        super("crimson_lotus_exploding_flame_blade");
    }

    private static NightmareFireDragonMagicConfig.CrimsonLotus cfg() {
        return config().CrimsonLotus;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    protected double baseCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.0f;
    }

    @Override
    protected int chargeBit() {
        // Value 8, unlike Brilliant Flame's 4, so the two chants report different charge bits.
        return 8;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                           int heldTicks, int castTime) {
        // Adds one low blaze sound on the first chant tick, then falls through to the inherited
        // fire loop so the default sounds still play.
        if (heldTicks == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS, 1.4f, 0.5f);
        }
        super.onChant(level, instance, entity, heldTicks, castTime);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The striker is built at release, so the mastery and Dragon Force multipliers are the
        // ones in effect at that moment.
        FireDragonMagic.startLotus(level, striker(instance, entity, mode));
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.8f, 0.9f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, 0.6f);
        // The cooldown is set only here, so a release that fails the checks in onRelease starts no
        // cooldown.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
