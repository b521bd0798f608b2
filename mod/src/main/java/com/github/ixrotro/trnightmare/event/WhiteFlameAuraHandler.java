/*
 * Each server tick, for living entities that have the white flame effect while ParadoxFlameHelper
 * reports paradox active, emits two layers of particles around them every third tick. White fire
 * particles go through the Tensura helper with 1.2, and the paradox flame particle through
 * WhiteFlameVisualHelper with 0.8. Cheap checks come first so most entities leave after a type and
 * level test.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.flame.ParadoxFlameHelper;
import com.github.ixrotro.trnightmare.ability.flame.WhiteFlameVisualHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.manasmods.tensura.particle.TensuraParticleHelper;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class WhiteFlameAuraHandler {
    private WhiteFlameAuraHandler() {
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Particles are spawned from the server side only.
        if (!(living.level() instanceof ServerLevel)) return;
        if (!living.hasEffect(NightmareMobEffects.WHITE_FLAME)) return;
        if (!ParadoxFlameHelper.isParadoxActive(living)) return;
        // Bursts come three ticks apart, about six or seven a second at 20 ticks per second.
        if (living.tickCount % 3 != 0) return;
        TensuraParticleHelper.addServerParticlesAroundSelf(living,
                (ParticleOptions) NightmareParticles.WHITE_FIRE.get(), 1.2);
        WhiteFlameVisualHelper.addServerParticlesAroundSelf(
                living, ParadoxFlameHelper.flameParticle(), 0.8);
    }
}
