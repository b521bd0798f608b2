// Stand-in for Minecraft's ParticleOptions: one particle kind with its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
