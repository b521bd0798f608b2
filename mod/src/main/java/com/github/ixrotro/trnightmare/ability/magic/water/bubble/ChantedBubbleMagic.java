package com.github.ixrotro.trnightmare.ability.magic.water.bubble;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Template for the chanted bubble spells. The player holds the key while the
 * water circle builds; releasing after the full casting time casts the spell.
 * Release early and nothing is consumed, nothing cast.
 */
public abstract class ChantedBubbleMagic extends AbstractBubbleMagic {
    protected ChantedBubbleMagic(String id) { super(id); }

    /** Sigil scale for this spell's circle. Override to shape it. */
    protected float circleSize() { return 2.0F; }

    /** Extra per-tick effect while chanting (default: bubble sound with rising pitch). */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int castTicks) {
        // The sound plays every 6 ticks, and its pitch runs from 0.8 up to 1.3 at full chant. With
        // castTicks 40 and tick 30 it is 0.8 + 30/80 = 1.175.
        if (ticksHeld % 6 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.PLAYERS,
                    0.9F, 0.8F + (float) ticksHeld / Math.max(1, castTicks * 2));
        }
    }

    /** Pre-check at cast time; return false to abort (the hook reports the failure itself). */
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }

    /** The spell's actual payload — runs once, on release after a full chant. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // On the client the hold is always kept alive, and nothing is cast there.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (ticksHeld == 0 && isCastingBlocked(instance, entity)) return false;
        int castTime = getCastingTime(instance, entity);
        // A cast time of 0 skips the chant visuals. After castTime the circle stops, but the hold
        // keeps going until release.
        if (castTime > 0 && ticksHeld <= castTime) {
            // The circle builds while the key is held.
            chantCircle(instance, entity, mode, circleSize());
            applyCastingVisual(instance, entity, ticksHeld, mode);
            onChant(level, instance, entity, ticksHeld, castTime);
        }
        // Returning true keeps the hold alive past a full chant, so the cast waits for release.
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
        int castTime = getCastingTime(instance, entity);
        // Blocking is checked again at release, since it may have started after the first tick.
        if (ticksHeld < castTime || isCastingBlocked(instance, entity)) return; // released early — cast nothing
        // canCast runs before the energy check.
        if (!canCast(level, instance, entity, mode)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        // Each spell's cast sets its own cooldown, while mastery is added here for all of them.
        cast(level, instance, entity, mode);
        instance.addMasteryPoint(entity);
    }
}
