/*
 * Decides whether an entity's Freezing Flame or Belial skill is active, classifies damage as
 * flame, and applies Freezing Burn with a per-target cooldown. applyParadoxOnHit clears fire, adds
 * 100 ticks of Frost and calls applyFreezingBurn, which takes the attacker's Freezing Flame
 * instance first and Belial second and uses amplifier 1 when mastered. A successful application
 * stamps a game-time deadline in the target's persistent data, and both entry points do nothing
 * until it passes.
 */
package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** White flame paint + Freezing Burn rules for Belial / Freezing Flame. */
public final class ParadoxFlameHelper {
    /**
     * A missing key reads as 0, so a target never burned is not immune.
     */
    private static final String TAG_FREEZING_BURN_IMMUNE_UNTIL = "trnightmare.freezing_burn_immune_until";
    /**
     * 1200 ticks, 60 seconds of game time.
     */
    private static final int FREEZING_BURN_IMMUNITY_TICKS = 20 * 60;

    private ParadoxFlameHelper() {
    }

    /**
     * Each skill counts only when toggled with mastery of at least 0.
     */
    public static boolean isParadoxActive(LivingEntity entity) {
        if (hasToggled(UniqueSkills.FREEZING_FLAME.get(), entity)) {
            return true;
        }
        return hasToggled(UltimateSkills.BELIAL.get(), entity);
    }

    /**
     * Only Belial enables black flame; Freezing Flame does not.
     */
    public static boolean includeBlackFlame(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.BELIAL.get())
                .map(inst -> inst.isToggled() && inst.getMastery() >= 0.0)
                .orElse(false);
    }

    private static boolean hasToggled(ManasSkill skill, LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.isToggled() && inst.getMastery() >= 0.0)
                .orElse(false);
    }

    /**
     * BLACK_FLAME is checked before the name fallback, so with belialBlackFlame false it returns
     * false even though its registered name may contain "flame". The fallback accepts any damage
     * type whose registered name contains fire, flame, burn or hell.
     */
    public static boolean isFlameDamage(DamageSource source, boolean belialBlackFlame) {
        if (source.is(DamageTypeTags.IS_FIRE)) {
            return true;
        }
        if (source.is(TensuraDamageTypes.FLAME_BREATH)) {
            return true;
        }
        if (source.is(TensuraDamageTypes.BLACK_FLAME)) {
            return belialBlackFlame;
        }
        if (source.is(TensuraDamageTypes.BURN)) {
            return true;
        }
        String msg = source.typeHolder().getRegisteredName();
        return msg.contains("fire") || msg.contains("flame") || msg.contains("burn") || msg.contains("hell");
    }

    public static ParticleOptions flameParticle() {
        return NightmareParticles.WHITE_FIRE.get();
    }

    public static ParticleOptions legacyBlackToWhite() {
        return NightmareParticles.WHITE_FIRE.get();
    }

    public static void applyParadoxOnHit(LivingEntity target, LivingEntity attacker) {
        if (target.hasEffect(NightmareMobEffects.FREEZING_BURN) || isFreezingBurnImmune(target)) {
            return;
        }
        // Fire is cleared before the cold effects; nothing happens at all when the target already
        // has Freezing Burn or is immune.
        target.setRemainingFireTicks(0);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FROST), 100, 0, false, false, true));
        applyFreezingBurn(target, attacker);
        WhiteFlameVisualHelper.addServerParticlesAroundSelf(target, flameParticle(), 1.0F);
    }

    public static void applyFreezingBurn(LivingEntity target, LivingEntity attacker) {
        if (target.hasEffect(NightmareMobEffects.FREEZING_BURN) || isFreezingBurnImmune(target)) {
            return;
        }
        ManasSkillInstance paradox = paradoxInstance(attacker);
        if (paradox == null) {
            return;
        }
        // Mastered gives amplifier 1, otherwise 0; 200 ticks, particles and icon hidden.
        int amp = paradox.isMastered(attacker) ? 1 : 0;
        MobEffectInstance burn = new MobEffectInstance(NightmareMobEffects.FREEZING_BURN, 200, amp, false, false, false);
        TensuraMobEffect.addEffect(target, burn, attacker, paradox.getSkill(), 0);
        // Immunity is stamped only if the effect actually landed, since addEffect may not apply
        // it.
        if (target.hasEffect(NightmareMobEffects.FREEZING_BURN)) {
            markFreezingBurnApplied(target);
        }
    }

    public static boolean isFreezingBurnImmune(LivingEntity target) {
        long immuneUntil = target.getPersistentData().getLong(TAG_FREEZING_BURN_IMMUNE_UNTIL);
        // Strict less-than: on the stored tick itself the target is no longer immune.
        return target.level().getGameTime() < immuneUntil;
    }

    public static void markFreezingBurnApplied(LivingEntity target) {
        target.getPersistentData().putLong(TAG_FREEZING_BURN_IMMUNE_UNTIL,
                target.level().getGameTime() + FREEZING_BURN_IMMUNITY_TICKS);
    }

    /**
     * Null when neither skill is toggled with non-negative mastery, which makes applyFreezingBurn
     * a no-op.
     */
    private static ManasSkillInstance paradoxInstance(LivingEntity attacker) {
        return SkillAPI.getSkillsFrom(attacker).getSkill(UniqueSkills.FREEZING_FLAME.get())
                .filter(inst -> inst.isToggled() && inst.getMastery() >= 0.0)
                .or(() -> SkillAPI.getSkillsFrom(attacker).getSkill(UltimateSkills.BELIAL.get())
                        .filter(inst -> inst.isToggled() && inst.getMastery() >= 0.0))
                .orElse(null);
    }

    public static ParticleOptions remapParticle(LivingEntity context, ParticleOptions original) {
        return WhiteFlameVisualHelper.remapBlackFireParticle(context, original);
    }
}
