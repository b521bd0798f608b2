// Stand-in for Minecraft's ParticleRenderType: names how a particle's sprite sheet is drawn; nothing is drawn.
package net.minecraft.client.particle;

public enum ParticleRenderType {
    PARTICLE_SHEET_OPAQUE
}
