/*
 * Listens on the client-side mod event bus and, when particle providers are registered, binds the
 * greed coin and white fire particle types to their sprite-set providers so both can be drawn on
 * the client.
 */
package com.github.ixrotro.trnightmare.client.particle;

import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import net.minecraft.core.particles.ParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NightmareParticleFactories {

    private NightmareParticleFactories() {
    }

    /**
     * Each call pairs one registered type with the constructor that builds its provider from the
     * sprite set.
     */
    @SubscribeEvent
    public static void registerFactories(final RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(
                (ParticleType) NightmareParticles.GREED_COIN.get(), GreedCoinParticle.Provider::new);
        event.registerSpriteSet(
                (ParticleType) NightmareParticles.WHITE_FIRE.get(), WhiteFireParticle.Provider::new);
    }
}
