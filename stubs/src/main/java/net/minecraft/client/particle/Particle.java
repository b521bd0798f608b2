// Stand-in for Minecraft's Particle: position and colour of a client particle; nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z;
    protected float rCol = 1f, gCol = 1f, bCol = 1f;

    protected Particle(ClientLevel level, double x, double y, double z) { this.level = level; this.x = x; this.y = y; this.z = z; }
    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    public abstract ParticleRenderType getRenderType();
}
