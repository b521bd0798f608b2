package com.github.ixrotro.trnightmare.compat.tensura;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a thread-safe, process-wide map from enchantment id to engraving behavior, into which
 * callers register behaviors and from which they look them up by id.
 */
public final class EngravingBehaviors {
    private static final Map<ResourceLocation, EngravingBehavior> REGISTERED = new ConcurrentHashMap<>();

    private EngravingBehaviors() {
    }

    public static void register(ResourceLocation enchantmentId, EngravingBehavior behavior) {
        // Registering an id again replaces its earlier behavior. ConcurrentHashMap rejects null
        // keys and null values by throwing.
        REGISTERED.put(enchantmentId, behavior);
    }

    @Nullable
    public static EngravingBehavior get(ResourceLocation enchantmentId) {
        // Unregistered ids give null.
        return REGISTERED.get(enchantmentId);
    }
}
