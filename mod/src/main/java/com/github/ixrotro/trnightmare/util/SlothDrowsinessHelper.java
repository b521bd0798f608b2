/*
 * Helpers for the Deep Hypno hold, where a Sloth caster keeps a target selected and builds up
 * Drowsiness on it. A caller picks the target with getDeepHypnoTarget. Then, on each use tick, it
 * may keep the target resting, show the sound and particle cue, and extend Drowsiness. Amplifier
 * growth is slowed by the target's spiritual resistance level, and dead targets and invulnerable
 * players are skipped by the drowsiness step.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Deep Hypno inflicts Drowsiness. */
public final class SlothDrowsinessHelper {
    private SlothDrowsinessHelper() {
    }

    /** Returns the entity the caster is aiming at within range. */
    public static LivingEntity getDeepHypnoTarget(LivingEntity caster, double range) {
        return ObjectSelectionHelper.getTargetingEntity(caster, range, false);
    }

    /**
     * Spiritual immune potency for Deep Hypno: 2 = immune (Spiritual Attack Nullification),
     * 1 = merely resistant, 0 = none.
     */
    public static int getSpiritualResistLevel(LivingEntity entity) {
        if (SkillUtils.isSkillToggled(entity, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) return 2;
        if (SkillUtils.isSkillToggled(entity, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())) return 1;
        return 0;
    }

    /**
     * True only for players whose abilities carry the invulnerable flag, such as players in
     * creative mode; non-players never count here.
     */
    public static boolean isInvulnerablePlayer(LivingEntity entity) {
        return entity instanceof Player player && player.getAbilities().invulnerable;
    }

    /** Applies a short Rest effect while Deep Hypno holds a target. */
    public static void applyHeldRest(LivingEntity entity) {
        // Lasts 5 ticks, so Rest lapses shortly after the caller stops reapplying it.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.REST), 5, 0, false, false, false));
    }

    /** Every 20 ticks, plays a sonic boom at the Sloth and spawns drowsiness waves on the held target. */
    public static void tickDeepHypnoParticles(Level level, LivingEntity sloth, LivingEntity target, int usingTick) {
        // Client levels are skipped because particles go through the server spawn helper; only
        // ticks 0, 20, 40 and so on play the cue.
        if (!(level instanceof ServerLevel) || usingTick % 20 != 0) {
            return;
        }
        // Width is floored at 1 so small targets still get a visible wave.
        float width = Math.max(1.0F, target.getBbWidth());
        level.playSound(null, sloth.getX(), sloth.getY(), sloth.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.5F, 10.0F);

        double bottom = target.getY();
        double height = target.getBbHeight();
        var wave = TensuraParticleUtils.getDrowsinessWave(width, 0.3F);
        TensuraParticleHelper.spawnServerParticles(level, wave, target.getX(), bottom + height * 0.5, target.getZ());
        TensuraParticleHelper.spawnServerParticles(level, wave, target.getX(), bottom + height * 0.25, target.getZ());
        TensuraParticleHelper.spawnServerParticles(level, wave, target.getX(), bottom + height * 0.75, target.getZ());
    }

    /**
     * Extends Drowsiness on the held target at the Deep Hypno level; spiritual resistance slows
     * the amplifier growth. Returns the resulting Drowsiness amplifier, or -1.
     */
    public static int applyDeepHypnoDrowsiness(LivingEntity sloth, ManasSkill skill, int skillLevel,
                                               LivingEntity target, int usingTick, int drowsinessTime, int amplifierTick) {
        // Returns -1 without touching the target when it is dead or an invulnerable player.
        if (!target.isAlive() || isInvulnerablePlayer(target)) return -1;

        int amplifier = 0;
        int time = drowsinessTime;
        MobEffectInstance existing = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        // On use tick 0, or with no Drowsiness present, the base duration is applied at amplifier
        // 0. Otherwise the remaining duration grows by 2, and the amplifier follows how far that
        // exceeds the base.
        if (existing != null && usingTick > 0) {
            time = existing.getDuration() + 2;
            // Uses integer division. With drowsinessTime 100, amplifierTick 200 and 498 ticks
            // left, time is 500 and the excess is 400: that gives amplifier 2 with no resistance,
            // 400/300 = 1 when resistant, and 400/400 = 1 when immune.
            amplifier = (time - drowsinessTime) / (amplifierTick + 100 * getSpiritualResistLevel(target));
        }
        MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS), time, amplifier, false, false, false);
        TensuraMobEffect.addEffect(target, effect, sloth, skill, skillLevel);

        // The effect is read back so the caller gets the amplifier the target holds after
        // addEffect, not the one requested.
        MobEffectInstance after = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        return after == null ? -1 : after.getAmplifier();
    }
}
