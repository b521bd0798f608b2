/*
 * Exposes EntityRenderDispatcher's private shouldRenderShadow field as a getter; callers cast the
 * dispatcher to this interface to read it.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the private {@code shouldRenderShadow} flag of
 * {@code EntityRenderDispatcher}.
 */
@Mixin(value = EntityRenderDispatcher.class, remap = false)
public interface EntityRenderDispatcherShadowAccessor {

    @Accessor(value = "shouldRenderShadow", remap = false)
    boolean trnightmare$shouldRenderShadow();
}
