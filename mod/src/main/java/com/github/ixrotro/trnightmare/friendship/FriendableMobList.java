/*
 * Keeps a static map from entity type IDs to friendship definitions. The static initializer fills
 * it with the built-in definitions when the class is first used. Lookups work by ResourceLocation
 * directly, or by resolving a living entity's type through the built-in entity type registry.
 * isFriendable is just a non-null lookup. register can also be called later to add or replace
 * definitions.
 */
package com.github.ixrotro.trnightmare.friendship;

import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.GiiFriendship;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.MasayuukiFriendship;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.MilimFriendship;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.VeldanavaFriendship;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.VeldoraFriendship;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.VelgryndFriendship;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.VelzardFriendship;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.YuukiFriendship;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Registry that maps entity type IDs to their {@link FriendableEntityDefinition}.
 *
 * The built-in definitions live in the {@code mobs} sub-package and are
 * registered when this class is loaded.
 */
public final class FriendableMobList {

    /**
     * LinkedHashMap keeps insertion order, so getAllDefinitions iterates in the order IDs were
     * first registered.
     */
    private static final Map<ResourceLocation, FriendableEntityDefinition> REGISTRY = new LinkedHashMap<>();

    static {
        register(MilimFriendship.create());
        register(GiiFriendship.create());
        register(MasayuukiFriendship.create());
        register(YuukiFriendship.create());

        // ── Dragon Bond ──────────────────────────────────────────────────────────
        register(VeldanavaFriendship.create());
        register(VeldoraFriendship.create());
        register(VelzardFriendship.create());
        register(VelgryndFriendship.create());
    }

    private FriendableMobList() {}

    /**
     * Register a definition for the given entity type, replacing any previous one.
     */
    public static void register(FriendableEntityDefinition def) {
        // Overwriting an existing ID keeps that ID's original position in iteration order.
        REGISTRY.put(def.entityTypeId, def);
    }

    @Nullable
    public static FriendableEntityDefinition get(ResourceLocation entityTypeId) {
        return REGISTRY.get(entityTypeId);
    }

    @Nullable
    public static FriendableEntityDefinition getFor(LivingEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // A null key yields null, so getFor and isFriendable treat that entity as not friendable.
        return key != null ? REGISTRY.get(key) : null;
    }

    public static boolean isFriendable(LivingEntity entity) {
        return getFor(entity) != null;
    }

    /** All registered definitions. */
    public static Collection<FriendableEntityDefinition> getAllDefinitions() {
        // Read-only view over the live map: callers cannot modify it, but definitions registered
        // later show through it.
        return Collections.unmodifiableCollection(REGISTRY.values());
    }
}
