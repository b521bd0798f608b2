/*
 * Mixin accessor interface that, once a GluttonyMistProjectile is cast to it, lets outside code
 * call the mist's devourTarget with a target and an owner.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import io.github.manasmods.tensura.entity.magic.beam.GluttonyMistProjectile;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the Gluttony mist's devourTarget handler for Azathoth. */
@Mixin(value = GluttonyMistProjectile.class, remap = false)
public interface GluttonyMistProjectileAzathothInvoker {

    /**
     * Calls made through this invoker still pass the HEAD injector in
     * GluttonyMistProjectileAzathothMixin, which steps aside only while FINISHING_VANILLA_DEVOUR
     * holds TRUE.
     */
    @Invoker(value = "devourTarget", remap = false)
    void trnightmare$invokeGluttonyDevourTarget(LivingEntity target, LivingEntity owner);
}
