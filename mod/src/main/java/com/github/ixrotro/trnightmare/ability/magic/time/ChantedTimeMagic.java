package com.github.ixrotro.trnightmare.ability.magic.time;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base for time magic spells with a chanted cast: holding draws the magic circle and plays the
 * chant, releasing after the cast time commits the cast.
 */
public abstract class ChantedTimeMagic extends AbstractTimeMagic {

    protected ChantedTimeMagic(String id) {
        super(id);
    }

    /** Size of the chant magic circle. */
    protected float circleSize() {
        return 2.0f;
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int ticksHeld, int mode) {
        // Returning true on the client keeps the hold going; the server decides whether the cast
        // proceeds.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true; // client side — the server decides
        }
        // Returning false ends the hold while on cooldown, unless the caster can ignore cooldowns.
        if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // Casting blocks are checked only on the first held tick; onRelease checks them again.
        if (ticksHeld == 0 && isCastingBlocked(skill, entity)) {
            return false;
        }
        int castTime = getCastingTime(skill, entity);
        // Visuals and chant run only up to the cast time. Holding past it continues silently, and
        // a cast time of 0 shows nothing.
        if (castTime > 0 && ticksHeld <= castTime) {
            chantCircle(skill, entity, mode, circleSize());
            applyCastingVisual(skill, entity, ticksHeld, mode);
            onChant(level, skill, entity, ticksHeld, castTime);
        }
        return true;
    }

    /**
     * Audio chant while holding: a click every 10 ticks and a beacon tone every 16 ticks whose
     * pitch rises with the hold.
     */
    protected void onChant(ServerLevel level, ManasSkillInstance skill, LivingEntity entity,
                           int ticksHeld, int castTime) {
        // Every 20 ticks the click plays at pitch 1.4 and on the other 10-tick marks at 1.1; for
        // example, tick 20 gives 1.4 and tick 30 gives 1.1.
        if (ticksHeld % 10 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.COMPARATOR_CLICK, SoundSource.PLAYERS, 1f, ticksHeld % 20 == 0 ? 1.4f : 1.1f);
        }
        if (ticksHeld % 16 == 0) {
            // The swell reaches 0.5 at the full cast time. For example, with castTime 40, tick 32
            // gives 0.4 and a pitch of 1.1.
            float swell = (float) ticksHeld / Math.max(1, castTime * 2);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.6f, 0.7f + swell);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity entity, int ticksHeld, int keyNumber, int mode) {
        // Checks run in order: cooldown, hold time, casting block, spell-specific canCast, then
        // energy. Because canCast comes before the energy check, a missing target reports its
        // reason first.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(entity, mode)) {
            return;
        }
        if (ticksHeld < getCastingTime(skill, entity)) {
            return;
        }
        if (isCastingBlocked(skill, entity)) {
            return;
        }
        if (!canCast(level, skill, entity, mode)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, skill, mode)) {
            return;
        }
        // Mastery is added after cast() returns, even when cast() bails out early. Each spell sets
        // its own cooldown inside cast().
        cast(level, skill, entity, mode);
        skill.addMasteryPoint(entity);
    }

    /** Pre-cast gate (no valid target etc.); the fail reason itself should be shown via {@link #fail}. */
    protected boolean canCast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode) {
        return true;
    }

    protected abstract void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int mode);
}
