package com.github.ixrotro.trnightmare.ability.magic.gravity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base for the gravity spells that use Tensura's hold-to-cast chant: {@link #onHeld} builds a
 * charge up a config-driven casting time with a rising charging tone, and the spell fires on
 * release. What each one does differs, so it is a
 * {@link #cast} hook; the common gating (cooldown / casting block / {@link #canCast} / casting time) lives
 * here. Targeted skills may declare a {@link #canCast} gate.
 */
public abstract class ChantedGravityMagic extends AbstractGravityMagic {

    protected ChantedGravityMagic(final String id) {
        super(id);
    }

    /** The chant circle's render size (world units). Override to match the skill's effect. */
    protected float circleSize() {
        return 2.0F;
    }

    /** Preconditions checked on release before casting (target available, range, …); default none. */
    protected boolean canCast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode) {
        return true;
    }

    /** The spell's effect, run once on a successful release. */
    protected abstract void cast(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster, final int mode);

    @Override
    public boolean onHeld(final ManasSkillInstance instance, final LivingEntity caster, final int chargeTime, final int mode) {
        if (caster.level() instanceof ServerLevel level) {
            // Checked on every held tick, unless the caster may ignore the cooldown.
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;
            // The casting block is checked only on the first tick. A block that starts mid-chant
            // is caught by the check on release.
            if (chargeTime == 0 && this.isCastingBlocked(instance, caster)) return false;

            final int castingTime = this.getCastingTime(instance, caster);
            // Circle, visual and tone run only up to the casting time. Holding past it keeps the
            // chant alive but shows nothing. A casting time of 0 shows nothing at all.
            if (castingTime > 0 && chargeTime <= castingTime) {
                this.chantCircle(instance, caster, mode, this.circleSize());
                this.applyCastingVisual(instance, caster, chargeTime, mode);
                this.onChant(level, instance, caster, chargeTime, castingTime);
            }
            return true; // keep the chant going
        }
        // On the client this always returns true; all gating is server-side.
        return true;
    }

    @Override
    public void onRelease(final ManasSkillInstance instance, final LivingEntity caster, final int chargeTime, final int keyNumber, final int mode) {
        if (caster.level() instanceof ServerLevel level) {
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return;
            // Letting go before the casting time cancels the spell, with no cast, cooldown or
            // mastery point.
            if (chargeTime < this.getCastingTime(instance, caster) || this.isCastingBlocked(instance, caster)) return;
            // Runs before the energy check, so a failed precondition never reaches it.
            if (!this.canCast(level, instance, caster, mode)) return;
            // The energy check runs only once the cast is known to be possible.
            if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;
            this.cast(level, instance, caster, mode);
            // A mastery point is added only after cast has run.
            instance.addMasteryPoint(caster);
        }
    }

    /**
     * A quiet rising tone counting up the chant, one cue every 8 ticks, using vanilla
     * beacon-ambient. Runs server-side on {@link #onHeld}.
     */
    protected void onChant(final ServerLevel level, final ManasSkillInstance instance, final LivingEntity caster,
                           final int chargeTime, final int castingTime) {
        // Cues fire at charge 0, 8, 16, and so on.
        if (chargeTime % 8 == 0) {
            // Pitch is 0.5 + charge / (3 * castingTime). For example, with castingTime 40 it goes
            // from 0.5 to about 0.83. The max(1) avoids a division by zero.
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BEACON_AMBIENT,
                    SoundSource.PLAYERS, 0.8F, 0.5F + chargeTime / (float) Math.max(1, castingTime * 3));
        }
    }
}
