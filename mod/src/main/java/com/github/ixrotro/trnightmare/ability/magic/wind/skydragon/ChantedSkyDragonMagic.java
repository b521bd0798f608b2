package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Template for the chanted Sky Dragon skills. Handles the shared hold/release lifecycle —
 * chant circle and sounds while held, start gates, failure cue, energy check and mastery —
 * so a subclass only fires its effect in {@link #cast}.
 *
 * <p>While chanting it can also sustain a charge aura ({@link DragonSlayerKit#charge}) when
 * {@link #chargeBit} is non-zero.
 */
public abstract class ChantedSkyDragonMagic extends AbstractSkyDragonMagic
{
    protected ChantedSkyDragonMagic(String id)
    {
        super(id);
    }

    /** Visual scale of the standard chant circle. */
    protected float circleSize()
    {
        return 2.0F;
    }

    /** The charge bit to sustain while chanting; 0 = no charge aura. */
    protected int chargeBit()
    {
        return 0;
    }

    /** Per-tick chant sounds on the server: a rising breeze, and a burst when the chant completes. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int heldTicks, int castTime)
    {
        // A breeze plays every 8 ticks, and its pitch climbs from 1.0 to 1.5 at completion.
        // Example: castTime 20 and heldTicks 16 give 1 + 16/40 = 1.4. Math.max keeps the divisor
        // at least 1 when castTime is 0.
        if (heldTicks % 8 == 0)
        {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BREEZE_IDLE_AIR,
                SoundSource.PLAYERS, 0.8F, 1.0F + (float) heldTicks / Math.max(1, castTime * 2));
        }
        // The castTime > 0 guard keeps instant skills from playing the burst on tick 0.
        if (heldTicks == castTime && castTime > 0)
        {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
        }
    }

    /** Extra start-gate beyond cooldown/blocked/castTime (e.g. requires a target). Default none. */
    protected boolean canStart(ManasSkillInstance instance, LivingEntity caster, int mode)
    {
        return true;
    }

    /** Fire the effect — runs once on release, after all gates pass and energy is checked. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int mode)
    {
        // On the client the hold is kept alive; all chant logic runs server-side.
        if (!(caster.level() instanceof ServerLevel level)) return true;
        // Checked every tick, so a cooldown ends the hold.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;
        // Block and canStart are checked only on the first tick. A target lost mid-chant is caught
        // again at release.
        if (heldTicks == 0)
        {
            if (isCastingBlocked(instance, caster)) return false;
            if (!canStart(instance, caster, mode)) return false;
        }

        int castTime = getCastingTime(instance, caster);
        // Chant visuals stop once the chant is complete, even if the key is still held.
        if (castTime > 0 && heldTicks <= castTime)
        {
            chantCircle(instance, caster, mode, circleSize());
            applyCastingVisual(instance, caster, heldTicks, mode);
            onChant(level, instance, caster, heldTicks, castTime);
        }
        int bit = chargeBit();
        // The aura is sustained for the whole hold, including past completion, but only for
        // chanted skills.
        if (castTime > 0 && bit != 0) DragonSlayerKit.charge(caster, bit);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int keyNumber, int mode)
    {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // Stopped before any gate, so the aura ends on every release, failed or not.
        DragonSlayerKit.stopCharge(caster);

        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return;
        // An early release or a blocked cast returns silently; only a canStart failure plays the
        // cue.
        if (heldTicks < getCastingTime(instance, caster) || isCastingBlocked(instance, caster)) return;
        if (!canStart(instance, caster, mode))
        {
            fail(caster);
            return;
        }

        // Energy is checked after all other gates. Running out returns without a failure cue.
        if (EnergyHelper.isOutOfEnergy(caster, instance, mode))
        {
            return;
        }

        cast(level, instance, caster, mode);
        // Mastery is added whenever cast ran, even if cast returned without effect.
        instance.addMasteryPoint(caster);
    }
}
