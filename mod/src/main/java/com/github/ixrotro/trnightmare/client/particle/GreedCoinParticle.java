/*
 * Makes a textured gold coin particle that starts with the motion it was spawned with, falls under
 * full gravity and steps through its sprite set as it ages. The Provider keeps the sprite set it
 * receives at registration and hands it to each new particle, which holds it so every tick can
 * choose the frame again.
 */
package com.github.ixrotro.trnightmare.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** A gold coin of Greed: thrown out with its spawn motion, it falls and spins through its sprites. */
public class GreedCoinParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected GreedCoinParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        // Full-strength gravity pulls the coin down each tick, so its spawn motion curves into a
        // fall.
        this.gravity = 1.0f;
        // Lifetime is 30 to 39 ticks, since nextInt(10) returns 0 to 9.
        this.lifetime = 30 + level.getRandom().nextInt(10);
        // Sets the frame before the first tick, so the first drawn frame matches age 0.
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // The frame follows age over lifetime, so at age 15 of 30 the coin shows a sprite from the
        // middle of the set.
        setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            return new GreedCoinParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
