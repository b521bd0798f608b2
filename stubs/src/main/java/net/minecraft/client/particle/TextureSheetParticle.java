// Stand-in for Minecraft's TextureSheetParticle: a sprite particle with motion, gravity and a lifetime; nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends Particle {
    protected double xd, yd, zd;
    /**
     * Fixed 20, where the game randomises lifetime.
     */
    protected int age, lifetime = 20;
    protected float gravity, quadSize = 0.1f, alpha = 1f;
    protected TextureAtlasSprite sprite;
    private boolean removed;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void pickSprite(SpriteSet sprites) { sprite = sprites.get(level.getRandom()); }
    public void setSpriteFromAge(SpriteSet sprites) { if (!removed) sprite = sprites.get(age, lifetime); }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }

    public void tick() {
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        // No block collision or ground friction here, unlike the game.
        x += xd; y += yd; z += zd;
        xd *= 0.98; yd *= 0.98; zd *= 0.98;
    }
}
