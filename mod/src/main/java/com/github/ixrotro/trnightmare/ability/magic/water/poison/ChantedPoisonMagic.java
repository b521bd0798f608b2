package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared cast framework for the hold-to-chant dragon-poison magics: a magic circle and casting
 * visual while chanting, then on release a cast if fully chanted, not blocked and with enough
 * energy, followed by a mastery point.
 *
 * <p>A subclass provides the effect ({@link #cast}), its cast time, and its cost
 * ({@link #getMagiculeCost}); anything extra while chanting goes in {@link #onChant}.
 */
public abstract class ChantedPoisonMagic extends AbstractPoisonMagic {
    protected ChantedPoisonMagic(String id) {
        super(id);
    }

    /** Radius of the magic circle drawn while chanting. Override to match the subject's size. */
    protected float circleSize() {
        return 2.0F;
    }

    /** Extra per-chant-tick visuals/sound (caster position). Base: a periodic brewing-stand glug. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                           int heldTicks, int castTime) {
        // Pitch rises over the chant: 0.6 + heldTicks / (2 × castTime). For example, castTime 40
        // and heldTicks 40 give 1.1. Math.max avoids division by zero when castTime is 0.
        if (heldTicks % 10 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREWING_STAND_BREW,
                    SoundSource.PLAYERS, 0.7F, 0.6F + (float) heldTicks / Math.max(1, castTime * 2));
        }
    }

    /** The actual effect, run once per successful cast. Cooldown is set inside. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only the server drives the chant; the client keeps the hold going without doing
        // anything.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        // While on cooldown the hold is refused, unless the caster may ignore cooldowns.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }

        // Blocking is checked only on the first tick; onRelease checks it again before casting.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }

        int castTime = getCastingTime(instance, entity);
        // Chant visuals run up to and including castTime. A cast time of 0 skips them entirely.
        if (castTime > 0 && heldTicks <= castTime) {
            chantCircle(instance, entity, mode, circleSize());
            applyCastingVisual(instance, entity, heldTicks, mode);
            onChant(level, instance, entity, heldTicks, castTime);
        }

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return;
        }

        // Cast only if fully chanted, casting isn't blocked, and the caster has the energy.
        if (heldTicks >= getCastingTime(instance, entity) && !isCastingBlocked(instance, entity)) {
            // Energy is checked last, so an early or blocked release never reaches it.
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            }

            cast(level, instance, entity, mode);
            // Mastery is gained only after an actual cast.
            instance.addMasteryPoint(entity);
        }
    }
}
