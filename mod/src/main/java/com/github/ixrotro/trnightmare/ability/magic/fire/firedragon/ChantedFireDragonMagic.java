package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base for the chanted fire dragon attacks (Iron Fist, Brilliant Flame, Lotus): hold to chant,
 * release to fire. While chanting it conjures a magic circle on the caster.
 */
public abstract class ChantedFireDragonMagic extends AbstractFireDragonMagic {
    protected ChantedFireDragonMagic(String id) {
        super(id);
    }

    /** Size of the conjured magic circle. */
    protected float circleSize() {
        return 2.0f;
    }

    /** Charge bit reported to {@link DragonSlayerKit} while chanting; 0 = none. */
    protected int chargeBit() {
        return 0;
    }

    /** Runs each chant tick, after the circle and visuals are applied. Default: fire loop. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                           int heldTicks, int castTime) {
        // This plays every 10 ticks, and the pitch climbs to 1.1 at castTime: with castTime 40 and
        // heldTicks 40, 0.6 + 40/80 = 1.1. Math.max(1, ...) avoids division by zero when castTime
        // is 0.
        if (heldTicks % 10 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 1.2f, 0.6f + (float) heldTicks / Math.max(1, castTime * 2));
        }
        // The castTime > 0 guard stops instant skills from playing the ready sound at tick 0.
        if (heldTicks == castTime && castTime > 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.8f, 0.6f);
        }
    }

    /** Extra, skill-specific gate checked when the chant starts and on release. */
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    /** Fires the skill's effect at the released moment. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client keeps the hold alive; all checks and effects run server-side.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // Blocking and canStart are checked only on the first tick. Later ticks keep chanting even
        // if those conditions change.
        if (heldTicks == 0 && (isCastingBlocked(instance, entity) || !canStart(instance, entity, mode))) {
            return false;
        }
        int castTime = getCastingTime(instance, entity);
        // The circle and visuals run only up to castTime. Instant skills (castTime 0) get none.
        if (castTime > 0 && heldTicks <= castTime) {
            chantCircle(instance, entity, mode, circleSize());
            applyCastingVisual(instance, entity, heldTicks, mode);
            onChant(level, instance, entity, heldTicks, castTime);
        }
        // Charge is reported on every held tick, even past castTime, until release clears it.
        if (castTime > 0 && chargeBit() != 0) {
            DragonSlayerKit.charge(entity, chargeBit());
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Charge is cleared before the cooldown check, so it is dropped even when the release
        // casts nothing.
        DragonSlayerKit.stopCharge(entity);
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return;
        }
        // Releasing before castTime casts nothing, plays no sound and costs nothing.
        if (heldTicks >= getCastingTime(instance, entity) && !isCastingBlocked(instance, entity)) {
            if (!canStart(instance, entity, mode)) {
                fail(entity);
                return;
            }
            // Running out of energy aborts without the fail sound. Mastery is earned only by a
            // cast that went through.
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            }
            cast(level, instance, entity, mode);
            instance.addMasteryPoint(entity);
        }
    }
}
