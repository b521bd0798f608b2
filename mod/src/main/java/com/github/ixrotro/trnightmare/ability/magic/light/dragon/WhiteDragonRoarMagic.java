/*
 * Chanted dragon roar. It opens its chant with an inhale sound and then uses the inherited chime
 * sequence. With no canStart override, the roar is gated only by cooldown, casting block, chant
 * completion and energy. cast triggers the roar helper with base or mastered damage and a new
 * seed, then sets the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWhiteDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * White Dragon Roar — a chanted roar through {@link WhiteDragonMagic#roar}.
 * All values in {@link NightmareWhiteDragonMagicConfig.WhiteDragonRoar}.
 */
public class WhiteDragonRoarMagic extends ChantedWhiteDragonMagic {

    public WhiteDragonRoarMagic() {
        super("white_dragon_roar");
    }

    private static NightmareWhiteDragonMagicConfig.WhiteDragonRoar cfg() {
        return config().WhiteDragonRoar;
    }

    /** Chant length from {@code castTicks}. */
    public int getDefaultCastTime() {
        // A negative castTicks clamps to 0, which skips the chant.
        return Math.max(0, cfg().castTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int maxCastTime) {
        // The inhale plays only on the first chant tick.
        if (heldTicks == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 1.2F, 1.2F);
        }
        // Calling the base keeps the six-tick chimes and the completion sound.
        super.onChant(level, instance, entity, heldTicks, maxCastTime);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWhiteDragonMagicConfig.WhiteDragonRoar cfg = cfg();
        // Unlike the claw and the nova, the roar does not swing the caster's hand.
        WhiteDragonMagic.roar(level, cast(instance, entity, mode),
                mastered(instance, entity, cfg.damage, cfg.masteredDamage), entity.getRandom().nextLong());
        // The cooldown uses the mode passed in, so each mode keeps its own timer.
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
