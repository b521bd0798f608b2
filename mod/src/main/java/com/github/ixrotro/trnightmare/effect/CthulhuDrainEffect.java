/*
 * Drains a target in pulses every 8 ticks. Each pulse deals spiritual damage that scales with the
 * amplifier, renews slowness and weakness, and plays soul particles and a curse sound. The damage
 * is credited to the player recorded as the effect's source when there is one. Otherwise it uses
 * an ambient soul-consumed source.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Spiritual soul drain. Damage and debuffs scale with amplifier.
 */
public class CthulhuDrainEffect extends TensuraMobEffect {

    public CthulhuDrainEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        Player source = TensuraEffectsCompat.getEffectSource(entity, this);
        // Base 350 plus 25 per amplifier level, so amplifier 2 deals 350 + 50 = 400.
        float damage = 350.0F + amplifier * 25.0F;
        if (source == null) {
            TensuraDamageHelper.directSpiritualHurt(entity, null, LegacyTensuraDamageSources.soulConsumedAmbient(entity.level()), damage);
        } else {
            TensuraDamageHelper.directSpiritualHurt(entity, null, LegacyTensuraDamageSources.soulConsume(source), damage);
        }

        // Both debuffs are re-added every pulse, so they stay active throughout the drain.
        // Slowness is one level above the drain and can last up to 160 ticks after the last pulse.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 1 + amplifier, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, amplifier, false, true));

        TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.SOUL.get(), 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ENCHANTED_HIT, 0.5);
        // Pitch varies randomly between 0.8 and 1.2 on each pulse.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.0F,
                0.8F + entity.getRandom().nextFloat() * 0.4F);

        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 8 == 0; // Every 0.4 seconds
    }

    /**
     * An empty list means no item is listed as curing this effect.
     */
    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }
}
