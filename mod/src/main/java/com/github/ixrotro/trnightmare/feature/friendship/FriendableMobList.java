/*
 * Keeps a static map from entity type id to friendship definition and answers lookups by id or by
 * live entity. The static initializer registers the built-in definitions when the class is first
 * used, so any lookup sees them. getAllDefinitions iterates them in registration order.
 */
package com.github.ixrotro.trnightmare.feature.friendship;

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
 * Central registry of mobs that can be friended.
 */
public final class FriendableMobList {

    /**
     * LinkedHashMap keeps insertion order; registering a second definition for an existing id
     * replaces it but keeps the original position.
     */
    private static final Map<ResourceLocation, FriendableEntityDefinition> REGISTRY =
            new LinkedHashMap<>();

    public static void register(FriendableEntityDefinition definition) {
        REGISTRY.put(definition.entityTypeId, definition);
    }

    @Nullable
    public static FriendableEntityDefinition get(ResourceLocation entityTypeId) {
        return REGISTRY.get(entityTypeId);
    }

    @Nullable
    public static FriendableEntityDefinition getFor(LivingEntity entity) {
        // Resolves the entity's type through the built-in entity registry. A null key
        // short-circuits to null, and types without a registered definition also give null.
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (typeId == null) return null;
        return REGISTRY.get(typeId);
    }

    public static boolean isFriendable(LivingEntity entity) {
        return getFor(entity) != null;
    }

    public static Collection<FriendableEntityDefinition> getAllDefinitions() {
        // A read-only view of the live map, so definitions registered later appear in it.
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    static {
        register(MilimFriendship.create());
        register(GiiFriendship.create());
        register(MasayuukiFriendship.create());
        register(YuukiFriendship.create());
        register(VeldanavaFriendship.create());
        register(VeldoraFriendship.create());
        register(VelzardFriendship.create());
        register(VelgryndFriendship.create());
    }

    private FriendableMobList() {}
}
