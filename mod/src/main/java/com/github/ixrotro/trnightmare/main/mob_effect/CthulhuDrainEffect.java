/*
 * Drains spiritual HP from an entity in bursts on every eighth tick of the remaining duration. It
 * also keeps the entity slowed and weakened and plays soul particles and a curse sound. The damage
 * source is tied to the player recorded as the effect's source, or to an ambient soul-consumed
 * source when no player is found.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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
 * Drains spiritual HP (soul) via the soul-consume damage type.
 */
public class CthulhuDrainEffect extends TensuraMobEffect {

    public CthulhuDrainEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Null when no source player is found; the branch below picks the damage source from it.
        Player source = TensuraEffectsCompat.getEffectSource(entity, this);

        // Amplifier 0 drains 350 per burst, amplifier 2 drains 400.
        float amount = 350.0f + 25.0f * amplifier;
        if (source == null) {
            // No owner: still drain spiritual HP via the dedicated ambient damage type.
            TensuraDamageHelper.directSpiritualHurt(entity, null, LegacyTensuraDamageSources.soulConsumedAmbient(entity.level()), amount);
        } else {
            TensuraDamageHelper.directSpiritualHurt(entity, null, LegacyTensuraDamageSources.soulConsume(source), amount);
        }

        // Both effects are re-applied on every burst, so they keep being renewed while the drain
        // lasts; slowness uses an amplifier one above the drain's.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 1 + amplifier, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, amplifier, false, true));

        //VFX
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.SOUL.get(), 1D);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.ENCHANTED_HIT, 0.5D);

        //SFX
        entity.level().playSound(null,
                entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ELDER_GUARDIAN_CURSE,
                SoundSource.HOSTILE, 1.0F,
                0.8F + entity.getRandom().nextFloat() * 0.4F);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Bursts land when the remaining duration is a multiple of 8, so about every 8 ticks.
        return duration % 8 == 0;
    }

    public List<ItemStack> getCurativeItems() {
        // Empty list, so no curative item is offered for this effect.
        return Collections.emptyList();
    }
}
