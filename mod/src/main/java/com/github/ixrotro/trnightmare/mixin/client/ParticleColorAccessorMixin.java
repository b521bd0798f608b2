/*
 * Exposes Particle's protected red, green and blue color fields through ParticleColorAccess; code
 * can cast a particle to that interface to read its current color.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.access.ParticleColorAccess;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Particle.class, remap = false)
public interface ParticleColorAccessorMixin extends ParticleColorAccess {
    /**
     * Mixin generates each getter to return the named field directly.
     */
    @Override
    @Accessor(value = "rCol", remap = false)
    float trnightmare$getRed();

    @Override
    @Accessor(value = "gCol", remap = false)
    float trnightmare$getGreen();

    @Override
    @Accessor(value = "bCol", remap = false)
    float trnightmare$getBlue();
}
