package com.github.ixrotro.trnightmare.ability.magic.light;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * For the LuminMagic modes with a timed chant: the shared holy magic circle on
 * {@link #circleSize()}, chant sounds that rise in pitch as the cast nears completion, and the cast
 * itself on release once the chant is complete.
 */
public abstract class ChantedLuminMagic extends AbstractLuminMagic {
    protected ChantedLuminMagic(String id) {
        super(id);
    }

    /** Magic circle diameter, in blocks. */
    protected float circleSize() {
        return 2.0F;
    }

    /** Chant sounds while held: a chime every 6 ticks, the light cast sound once the chant completes. */
    protected void onChant(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int heldTicks, int castingTime) {
        // The completion tick plays the cast sound instead of a chime, even when it lands on a
        // multiple of 6.
        if (heldTicks == castingTime) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.CAST_LIGHT.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.2F);
        } else if (heldTicks % 6 == 0) {
            // The phase climbs from 0 to 0.5, so the pitch rises from 1.2 to 1.7. For example,
            // castingTime 40 at tick 24 gives 24/80 = 0.3, a pitch of 1.5. The max(1, ...) guards
            // against castingTime 0.
            float phase = (float) heldTicks / Math.max(1, castingTime * 2);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 1.2F + phase);
        }
    }

    /** Start-gate: return a failure message key to refuse the chant (null = allowed). */
    protected @Nullable String refusal(ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        return null;
    }

    /** The released effect. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int keyNumber);

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int keyNumber) {
        // Client side does nothing but keeps the hold alive. Every check and effect runs on the
        // server.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        if (skill.onCoolDown(keyNumber) && !skill.canIgnoreCoolDown(entity, keyNumber)) return false;
        // The blocked and refusal gates run only on the first held tick. Release checks them
        // again.
        if (heldTicks == 0) {
            if (this.isCastingBlocked(skill, entity)) return false;
            var refusal = this.refusal(skill, entity, keyNumber);
            if (refusal != null) {
                // An empty key refuses the chant with the fail sound only, and no message.
                fail(entity, refusal.isEmpty() ? null : refusal);
                return false;
            }
        }
        int castingTime = this.getCastingTime(skill, entity);
        // Chant effects show only up to completion. Holding past it shows nothing more, and
        // castingTime 0 shows nothing at all.
        if (castingTime > 0 && heldTicks <= castingTime) {
            this.chantCircle(skill, entity, keyNumber, circleSize());
            this.applyCastingVisual(skill, entity, heldTicks, keyNumber);
            this.onChant(level, skill, entity, heldTicks, castingTime);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(entity, mode)) return;
        // Releasing early just ends the chant. No cast and no cooldown.
        if (heldTicks < this.getCastingTime(skill, entity) || this.isCastingBlocked(skill, entity)) return;
        //Re-check the refusal at release
        if (this.refusal(skill, entity, mode) != null) return;
        // Energy is checked last, only after every other gate has passed.
        if (EnergyHelper.isOutOfEnergy(entity, skill, mode)) return;
        this.cast(level, skill, entity, mode);
        // The mastery point comes after any cast, including one that sets no cooldown.
        skill.addMasteryPoint(entity);
    }
}
