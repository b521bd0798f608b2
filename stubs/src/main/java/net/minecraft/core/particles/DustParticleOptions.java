// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(new Vector3f(1f, 0f, 0f), 1f);
    private final Vector3f color;
    private final float scale;
    /**
     * Scale is kept unclamped here; Minecraft clamps it to the range 0.01 to 4.
     */
    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
    public Vector3f getColor() { return color; }
    public float getScale() { return scale; }
}
