/*
 * Runs each chanted Crystal spell through hold and release. While the key is held, onHeld shows
 * the circle, the casting visual and the onChant cue on each tick up to the casting time. On
 * release, onRelease casts only if the key was held at least that long. Subclasses supply cast and
 * may override circleSize, onChant and canCast. cast must also set the cooldown, because neither
 * hook here does.
 */
package com.github.ixrotro.trnightmare.ability.magic.crystal;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * The chanted-spell ritual: hold → the earth circle + chant cue → release after the
 * casting time to cast.
 */
public abstract class ChantedCrystalMagic extends AbstractCrystalMagic {

    protected ChantedCrystalMagic(String id) {
        super(id);
    }

    protected float circleSize() {
        return 2.0F;
    }

    /** Hook for the per-tick chant cue. Default: a steady hum. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                           int heldTicks, int castTime) {
        // Plays every sixth tick. The pitch rises from 0.8 to 1.3 at a full chant; for example,
        // castTime 40 and heldTicks 24 give 0.8 + 24/80 = 1.1. Math.max stops a zero casting time
        // from dividing by zero.
        if (heldTicks % 6 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7F,
                    0.8F + (float) heldTicks / Math.max(1, castTime * 2));
        }
    }

    /** Hook for skill-specific rules at release time (e.g. Prison needs a target). */
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance,
                              LivingEntity entity, int mode) {
        return true;
    }

    protected abstract void cast(ServerLevel level, ManasSkillInstance instance,
                                 LivingEntity entity, int mode);

    /* ---------------- ritual plumbing ---------------- */

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold simply continues; all checks and effects run on the server.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // Blocking is checked only on the first tick of the hold; onRelease checks it again before
        // casting.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }
        int castTime = getCastingTime(instance, entity);
        // The effects stop once the chant is complete, and a casting time of zero shows none at
        // all.
        if (castTime > 0 && heldTicks <= castTime) {
            chantCircle(instance, entity, mode, circleSize());
            applyCastingVisual(instance, entity, heldTicks, mode);
            onChant(level, instance, entity, heldTicks, castTime);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity,
                          int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return;
        }
        if (heldTicks < getCastingTime(instance, entity) || isCastingBlocked(instance, entity)) {
            return; // Not a full chant (or blocked) - no cast, no cooldown.
        }
        // A false canCast returns before the energy check, so a refused spell never reaches
        // EnergyHelper.
        if (!canCast(level, instance, entity, mode)) {
            return;
        }
        // cast runs only when the caster is not out of energy. A mastery point is then added for
        // every completed cast, even when cast finds no target and does nothing.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        cast(level, instance, entity, mode);
        instance.addMasteryPoint(entity);
    }
}
