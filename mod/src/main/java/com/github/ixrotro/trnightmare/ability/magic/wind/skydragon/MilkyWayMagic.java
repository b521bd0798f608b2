/*
 * Milky Way is split between two calls that share a "paid" flag kept in the skill instance's tag.
 * On the first held tick, onHeld resets the flag, runs the blocked and energy gates, and sets it
 * only if both pass. Every later held tick rejects the hold while the flag is false, keeps the
 * caster rooted and sustains the charge aura. onRelease reads and clears the flag, then fires only
 * if the hold reached the cast time and is not blocked. The cooldown is set only on a successful
 * fire, so a fizzled charge costs no cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * MILKY WAY — the long-cast Sky Dragon (wind-aspectual) ultimate. The energy is paid when the
 * hold starts; the caster is rooted and plays the presence stance clip while charging, and at
 * full cast {@link SkyDragonMagic#milkyWay} is released and the cooldown is armed. Releasing
 * early wastes the paid charge.
 */
public class MilkyWayMagic extends AbstractSkyDragonMagic
{
    /** Set once the cast energy has been paid at the start of the hold; cleared on release. */
    private static final String TAG_PAID = "MilkyWayPaid";

    public MilkyWayMagic()
    {
        super("milky_way");
    }

    /**
     * Reads the Milky Way section through config() on every call, so each use sees the current
     * config values.
     */
    private static NightmareSkyDragonMagicConfig.MilkyWay cfg()
    {
        return config().MilkyWay;
    }

    public int getDefaultCastTime() { return cfg().castTicks; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int mode)
    {
        if (!(caster.level() instanceof ServerLevel level)) return true;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;

        if (heldTicks == 0)
        {
            // The flag is cleared before the gates so that a failed start leaves it false and the
            // paid check below rejects the rest of the hold.
            instance.getOrCreateTag().putBoolean(TAG_PAID, false);
            if (isCastingBlocked(instance, caster) || EnergyHelper.isOutOfEnergy(caster, instance, mode))
            {
                return false;
            }
            instance.getOrCreateTag().putBoolean(TAG_PAID, true);
            instance.markDirty();
            ArtSupport.playClip(caster, "presence_stance");
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BREEZE_INHALE,
                SoundSource.PLAYERS, 1.4F, 0.8F);
        }
        // This is checked on every held tick, not just the first. A hold whose start failed keeps
        // returning false instead of chanting unpaid.
        if (!instance.getOrCreateTag().getBoolean(TAG_PAID)) return false;

        int castTime = getCastingTime(instance, caster);
        // Rooted while charging.
        caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 6, 2, true, false, false));

        // Once the hold passes the cast time, the circle, stance clip and sounds stop, but the
        // root and charge aura continue until release.
        if (heldTicks <= castTime)
        {
            chantCircle(instance, caster, mode, 3.5F);
            applyCastingVisual(instance, caster, heldTicks, mode);
            // The clip replays every 28 ticks (at ticks 28, 56, 84 and so on) and never at tick 0,
            // since the start block already played it.
            if (heldTicks > 0 && heldTicks % 28 == 0) ArtSupport.playClip(caster, "presence_stance");
            // Rising chime as the charge builds.
            if (heldTicks % 8 == 0)
            {
                // The pitch climbs from 0.8 toward 1.8 at full cast; for example, castTime 80 and
                // heldTicks 40 give 0.8 + 0.5 = 1.3. Math.max keeps a zero cast time from dividing
                // by zero.
                level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.0F, 0.8F + (float) heldTicks / Math.max(1, castTime));
            }
            if (heldTicks == castTime)
            {
                level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 1.2F, 1.6F);
            }
        }
        DragonSlayerKit.charge(caster, 1048576);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int keyNumber, int mode)
    {
        if (!(caster.level() instanceof ServerLevel level)) return;
        DragonSlayerKit.stopCharge(caster);
        ArtSupport.stopClip(caster, "presence_stance");
        // The flag is read and cleared before any other check. Each paid hold can therefore
        // resolve at most once, and no flag carries over into the next hold.
        boolean paid = instance.getOrCreateTag().getBoolean(TAG_PAID);
        instance.getOrCreateTag().putBoolean(TAG_PAID, false);
        instance.markDirty();
        if (!paid) return;

        if (heldTicks >= getCastingTime(instance, caster) && !isCastingBlocked(instance, caster))
        {
            // striker applies the mastery multiplier and, during Dragon Force, the force damage
            // multiplier.
            SkyDragonMagic.milkyWay(level, striker(instance, caster, mode));
            instance.setCoolDown(cfg().cooldown, mode);
            instance.addMasteryPoint(caster);
        }
        else
        {
            // Released early or blocked: the charge fizzles.
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.8F, 1.6F);
        }
    }
}
