/*
 * Adds two flags, mystic and memory, to every DamageSource by making it implement
 * NightmareDamageSource. Each setter marks its flag and returns the same source so it can be
 * chained where the source is built, and each getter reads the flag back.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = DamageSource.class, priority = 917)
public class NightmareDamageInjector implements NightmareDamageSource {

    /**
     * Both flags start false on every new source, and no method here sets either one back to
     * false.
     */
    @Unique private boolean nightmare$mystic = false;
    @Unique private boolean nightmare$memory = false;

    @Override
    public DamageSource nightmare$setMystic() {
        nightmare$mystic = true;
        return (DamageSource) (Object) this;
    }

    @Override
    public boolean nightmare$isMystic() {
        return nightmare$mystic;
    }

    @Override
    public DamageSource nightmare$setMemory() {
        nightmare$memory = true;
        return (DamageSource) (Object) this;
    }

    @Override
    public boolean nightmare$isMemory() {
        return nightmare$memory;
    }
}
