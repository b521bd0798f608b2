package com.github.ixrotro.trnightmare.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Shortens or weakens an active effect in place (Purity's domain). */
@Mixin(MobEffectInstance.class)
public interface MobEffectInstanceAccessor {
    @Accessor("duration")
    void trnightmare$setDuration(int duration);

    @Mutable
    @Accessor("amplifier")
    void trnightmare$setAmplifier(int amplifier);
}
