/*
 * Exposes Entity's static ENTITY_COUNTER through a Mixin accessor, so other code can reach the
 * shared AtomicInteger.
 */
package com.github.ixrotro.trnightmare.mixin;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access Entity's ENTITY_COUNTER.
 */
@Mixin(Entity.class)
public interface EntityCounterAccessor {
    @Accessor(value = "ENTITY_COUNTER", remap = false)
    static AtomicInteger trnightmare$counter() {
        // Mixin replaces this body, so the throw is reached only if the accessor was never
        // applied.
        throw new AssertionError();
    }
}
