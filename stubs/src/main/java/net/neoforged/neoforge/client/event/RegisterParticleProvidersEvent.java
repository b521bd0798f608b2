// Stand-in for NeoForge's RegisterParticleProvidersEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    private final Map<net.minecraft.core.particles.ParticleType<?>, Object> providers = new java.util.HashMap<>();
    /**
     * Only stores the registration here; NeoForge's event hands it to the particle engine.
     */
    public <T extends net.minecraft.core.particles.ParticleOptions> void registerSpriteSet(net.minecraft.core.particles.ParticleType<T> type, net.minecraft.client.particle.ParticleEngine.SpriteParticleRegistration<T> registration) { providers.put(type, registration); }
    public Map<net.minecraft.core.particles.ParticleType<?>, Object> getProviders() { return providers; }
}
