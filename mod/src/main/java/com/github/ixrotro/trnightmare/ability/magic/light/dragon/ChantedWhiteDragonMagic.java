package com.github.ixrotro.trnightmare.ability.magic.light.dragon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * A White Dragon magic that chants: while held, a charge ring runs for
 * {@link #getCastingTime} ticks, and only a completed chant casts on release
 * (releasing early, while casting is blocked or while on cooldown does nothing).
 *
 * <p>Subclasses gate via {@link #canStart} (checked at chant start and on release),
 * then act in {@link #cast}.
 */
public abstract class ChantedWhiteDragonMagic extends AbstractWhiteDragonMagic {

    protected ChantedWhiteDragonMagic(String id) {
        super(id);
    }

    /** The chant ring size; magics with a different size override. */
    protected float circleSize() {
        // This is the default ring size. Subclasses that need a different size override it.
        return 2.0F;
    }

    /** Start / release gate, e.g. whether there is a valid target right now.
     * {@code report} tells whether a failure should be shown to the caster. */
    protected boolean canStart(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode, boolean report) {
        // By default nothing is gated, so every press and release passes.
        return true;
    }

    /** Perform the magic itself (chant already completed). */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    /** Called every chant tick: a rising chime every 6 ticks, and the light cast
     * sound once the chant completes. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int maxCastTime) {
        // Completion is checked first, so the final tick plays the cast sound instead of a chime,
        // even when it is a multiple of 6.
        if (heldTicks == maxCastTime) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_LIGHT.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.2F);
        } else if (heldTicks % 6 == 0) {
            // Pitch rises from 1.2 toward 1.7. With max 30 and tick 18: 1.2 + 18/60 = 1.5. The
            // max(1, …) guards against dividing by zero.
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F,
                    1.2F + (float) heldTicks / Math.max(1, maxCastTime * 2));
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level() instanceof ServerLevel serverLevel) {
            // While on cooldown, unless the caster may ignore it, the hold is refused every tick.
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
            int maxCastTime = getCastingTime(instance, entity);
            // These gates run only on the first tick. A failure is reported here only for chanted
            // magics, because for instant ones release checks again and reports, so the caster
            // sees it once.
            if (heldTicks == 0 && (isCastingBlocked(instance, entity)
                    || !canStart(serverLevel, instance, entity, mode, maxCastTime > 0))) return false;
            // The ring and chant effects run up to and including the last chant tick, then stop.
            // Instant magics get none.
            if (maxCastTime > 0 && heldTicks <= maxCastTime) {
                chantCircle(instance, entity, mode, circleSize());
                applyCastingVisual(instance, entity, heldTicks, mode);
                onChant(serverLevel, instance, entity, heldTicks, maxCastTime);
            }
            return true;
        }
        // The client side accepts the hold without any checks.
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level() instanceof ServerLevel serverLevel) {
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
            // An early release does nothing. The gate is checked again because the target may have
            // changed since the press.
            if (heldTicks < getCastingTime(instance, entity) || isCastingBlocked(instance, entity)
                    || !canStart(serverLevel, instance, entity, mode, true)) return;
            // Energy is checked only after every other gate has passed, so a refused cast never
            // reaches it.
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
            cast(serverLevel, instance, entity, mode);
            // Mastery is gained only from a cast that was actually performed.
            instance.addMasteryPoint(entity);
        }
    }
}
