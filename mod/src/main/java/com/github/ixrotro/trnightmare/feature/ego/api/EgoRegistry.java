/*
 * Builds a synced Ego registry and registers it when NeoForge fires NewRegistryEvent; because the
 * key uses the default namespace, it resolves to minecraft:nightmare_egos, and static
 * initialisation creates the registry before that event.
 */
package com.github.ixrotro.trnightmare.feature.ego.api;

import com.github.ixrotro.trnightmare.feature.ego.Ego;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

public class EgoRegistry {
    public static final ResourceKey<Registry<Ego>> EGO = createRegistryKey("nightmare_egos");
    /**
     * Lookups of unknown ids resolve to the entry at trnightmare:empty, and numeric ids are capped
     * at 256.
     */
    public static final Registry<Ego> EGO_REGISTRY = new RegistryBuilder<>(EGO).sync(true).defaultKey(ResourceLocation.fromNamespaceAndPath("trnightmare", "empty")).maxId(256).create();

    public static void registerRegistries(final NewRegistryEvent event) {
        event.register(EGO_REGISTRY);
    }

    private static <T> ResourceKey<Registry<T>> createRegistryKey(String id) {
        return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(id));
    }
}
