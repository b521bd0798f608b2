/*
 * Shows dark purple lightning particles around an affected entity and adds an energy drain when a
 * player attacks a living target. The drain goes through LegacySkillHelper: first a flat amount,
 * then, only if that succeeds, a share scaled by the attacker's ASMODEUS amplifier. Afterwards the
 * attacker's aura and magicule are capped at their attribute maximums and synced. A sound and
 * particles then mark the hit.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.effect.template.DamageAction;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Objects;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class AsmodeusDrainEffect extends TensuraMobEffect implements DamageAction {
    public AsmodeusDrainEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /**
     * Runs only on ticks that shouldApplyEffectTickThisTick allows. Returning true keeps the
     * effect active.
     */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get());
        return true;
    }

    /**
     * Duration is the remaining tick count, so 200 fires at 200, 190 and so on. An infinite
     * duration of -1 gives -1 % 10 = -1 and never fires.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Particles every 10 ticks.
        return duration % 10==0;
    }

    public boolean onPlayerAttack(Player source, Entity entity) {
        // Targets that are not LivingEntity skip all draining.
        if (entity instanceof LivingEntity target) {
            // The flat 30000 drain must succeed before the percentage drain is attempted.
            if (LegacySkillHelper.drainEnergy(target, source, 30000, false)) {
                // The attacking player must have ASMODEUS, or this throws NullPointerException.
                MobEffectInstance asm = Objects.requireNonNull(source.getEffect(NightmareMobEffects.ASMODEUS));
                double basePercentage = 0.01 * asm.getAmplifier();
                // Amplifier 1 gives 0.01 + 0.01 = 0.02; amplifier 2 gives 0.02 + 0.0283 ≈ 0.048.
                // Amplifier 0 gives 0 and is skipped by the check below.
                double finalPercentage = basePercentage + 0.01 * Math.pow(asm.getAmplifier(), 1.5);
                // For example, amplifier 3 gives 0.03 + 0.01 × 5.196 ≈ 0.082.
                if (finalPercentage > 0.01) LegacySkillHelper.drainEnergy(target, source, finalPercentage, true);
                // The existence is read after both drains, so the clamp sees what was just gained.
                IExistence ex = TensuraExistenceCompat.get(source);
                double maxAura = source.getAttributeValue(TensuraAttributes.MAX_AURA);
                // Draining can push the source above its maximums, so aura and magicule are
                // clamped, then synced.
                if (ex.getAura() > maxAura) ex.setAura(maxAura);
                double maxMp = source.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                if (ex.getMagicule() > maxMp) ex.setMagicule(maxMp);
                // Sync is called once, after both clamps, so it carries the clamped values.
                TensuraExistenceCompat.sync(source);
                // A null player makes the sound play at the attacker's position for nearby
                // listeners, the attacker included.
                source.level().playSound(null, source.getX(), source.getY(), source.getZ(),
                        SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, SoundSource.PLAYERS, 1.0F, 1.0F);
                // These particles appear around the target, while applyEffectTick puts them around
                // the effect holder.
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get());
                return true;
            }
        }
        // Returns true whether or not anything was drained.
        return true;
    }
}
