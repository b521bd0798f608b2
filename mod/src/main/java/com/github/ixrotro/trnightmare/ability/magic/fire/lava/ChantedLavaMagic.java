package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base for the chanted lava magics: lights up a cast circle while held
 * ({@link #onHeld}), and fires on release ({@link #onRelease}). Subclasses
 * implement the actual cast and may hook the chant sounds.
 */
public abstract class ChantedLavaMagic extends AbstractLavaMagic {

    protected ChantedLavaMagic(String id) {
        super(id);
    }

    /** Size of the chant circle for this magic. */
    protected float circleSize() {
        return 2.0F;
    }

    /** Called each chant tick. Default: a lava rumble rising in pitch, and a blaze shot when the chant completes. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int heldTicks, int castTime) {
        // This sound plays every 10 ticks. The max(1, …) avoids division by zero when castTime is
        // 0. With castTime 40, the pitch at tick 40 is 0.6 + 40/120 ≈ 0.93.
        if (heldTicks % 10 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.LAVA_AMBIENT,
                    SoundSource.PLAYERS, 1.0F, 0.6F + (float) heldTicks / Math.max(1, castTime * 3));
        }
        // The castTime > 0 check keeps instant casts silent, since for them tick 0 already equals
        // the cast time.
        if (heldTicks == castTime && castTime > 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BLAZE_SHOOT,
                    SoundSource.PLAYERS, 0.8F, 0.5F);
        }
    }

    /** Fires the actual effect. Called on release once the cast time has elapsed. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int castTick, int mode) {
        // On the client, this keeps the hold alive and does nothing else. All effects run on the
        // server.
        if (!(caster.level() instanceof ServerLevel level)) return true;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;
        // The blocking check runs only on the first tick, so a chant already in progress is not
        // cut off here.
        if (castTick == 0 && this.isCastingBlocked(instance, caster)) return false;

        int castTime = this.getCastingTime(instance, caster);
        // On tick 0, the circle shows whenever there is a chant. After that, it shows only up to
        // and including castTime. Instant casts (castTime 0) never show it.
        if (castTick > 0 ? castTick <= castTime && castTime > 0 : castTime > 0) {
            // Show the cast circle, casting visuals and chant sounds throughout the chant.
            this.chantCircle(instance, caster, mode, this.circleSize());
            this.applyCastingVisual(instance, caster, castTick, mode);
            this.onChant(level, instance, caster, castTick, castTime);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster, int castTick, int keyNumber, int mode) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return;
        // Releasing before the chant completes ends the spell with no cast, no cooldown and no
        // mastery.
        if (castTick < this.getCastingTime(instance, caster) || this.isCastingBlocked(instance, caster)) return;
        if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;

        // A mastery point is added only after the cast has actually run.
        this.cast(level, instance, caster, mode);
        instance.addMasteryPoint(caster);
    }
}
