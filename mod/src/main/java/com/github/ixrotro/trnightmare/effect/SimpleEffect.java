/*
 * Beneficial white effect. Whenever its tick runs, it spawns Tensura soul particles around the
 * entity through TensuraParticleHelper and returns true to stay active.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.awt.Color;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class SimpleEffect extends TensuraMobEffect {
    public SimpleEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(255, 255, 255).getRGB());
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int i) {
        // The particle type is fetched from its registry supplier on every tick rather than cached
        // in a field.
        ParticleOptions particle = TensuraParticleTypes.SOUL.get();
        TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
        return true;
    }
}
