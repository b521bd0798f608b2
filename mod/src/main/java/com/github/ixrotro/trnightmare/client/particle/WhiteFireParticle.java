/*
 * Makes a white flame particle that shows one random sprite from its set, drifts upward and
 * shrinks a little each tick. The Provider keeps the sprite set it receives at registration and
 * passes it to each new particle.
 */
package com.github.ixrotro.trnightmare.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** A white flame: it drifts up without gravity and shrinks until it burns out. */
public class WhiteFireParticle extends TextureSheetParticle {

    protected WhiteFireParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                SpriteSet sprites) {
        // Adds 0.02 to the vertical speed, so a flame spawned with no motion still rises.
        super(level, x, y, z, xd, yd + 0.02, zd);
        // Lifetime is 16 to 23 ticks, since nextInt(8) returns 0 to 7.
        this.lifetime = 16 + level.getRandom().nextInt(8);
        // The sprite is chosen once at random and tick never changes it.
        pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // Shrinks the flame by 4 percent per tick, so after 20 ticks it is about 0.44 of its
        // starting size.
        quadSize *= 0.96f;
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
            return new WhiteFireParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
