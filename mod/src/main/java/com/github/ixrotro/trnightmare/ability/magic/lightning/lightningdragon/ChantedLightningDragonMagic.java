package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Hold-to-charge frame for the chanted lightning skills. {@link #onHeld}
 * draws the lightning circle + a building beacon tone server-side;
 * {@link #onRelease} fires {@link #cast} once the cast time is met.
 * Subclasses make a per-hit striker and call a {@link LightningDragonMagic} effect.
 */
public abstract class ChantedLightningDragonMagic extends AbstractLightningDragonMagic {
    protected ChantedLightningDragonMagic(String id) { super(id); }

    /** Casting circle radius. */
    protected float circleSize() { return 2f; }

    /** The {@link DragonSlayerKit} charge bit set while chanting;
     * 0 sets none. */
    protected int chargeBit() { return 0; }

    /** Per-tick chant sound; default is a building beacon that peaks at release. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                           int heldTicks, int castTime) {
        // A tone plays every 8 ticks and its pitch rises to 1.7 at the cast time, e.g. castTime 40
        // gives 1.2 + 40/80 at tick 40. The max(1, …) guards against a cast time of zero.
        if (heldTicks % 8 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.0F,
                    1.2F + heldTicks / (float) Math.max(1, castTime * 2));
        }
        // The thunder plays once, on the exact tick the hold reaches the cast time. It never plays
        // when the cast time is zero.
        if (heldTicks == castTime && castTime > 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }

    /** Extra start gate (e.g. a target must exist). */
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }

    /** Spawn the effect. Server-side, off cooldown, castable, energy ok. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level() instanceof ServerLevel level) {
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
            // Blocking and canStart are checked only on the first held tick, so a target leaving
            // mid-chant does not end the hold. onRelease checks them again.
            if (heldTicks == 0 && (isCastingBlocked(instance, entity) || !canStart(instance, entity, mode))) return false;
            int castTime = getCastingTime(instance, entity);
            // The circle, visual and tone run only until the cast time is reached; holding longer
            // shows nothing more.
            if (castTime > 0 && heldTicks <= castTime) {
                chantCircle(instance, entity, mode, circleSize());
                applyCastingVisual(instance, entity, heldTicks, mode);
                onChant(level, instance, entity, heldTicks, castTime);
            }
            // The charge bit is set on every held tick while the hold lasts. onRelease clears it.
            if (castTime > 0 && chargeBit() != 0) DragonSlayerKit.charge(entity, chargeBit());
            return true;
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level() instanceof ServerLevel level) {
            // stopCharge comes first so the bit is cleared on every release path, including the
            // early returns below.
            DragonSlayerKit.stopCharge(entity);
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
            // Releasing too early or while blocked does nothing, silently.
            if (heldTicks < getCastingTime(instance, entity) || isCastingBlocked(instance, entity)) return;
            // Only a failed canStart plays the fail cue; the other rejections stay silent.
            if (!canStart(instance, entity, mode)) { fail(entity); return; }
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
            cast(level, instance, entity, mode);
            // Mastery is granted after cast returns, whether or not cast itself spawned anything.
            instance.addMasteryPoint(entity);
            return;
        }
    }
}
