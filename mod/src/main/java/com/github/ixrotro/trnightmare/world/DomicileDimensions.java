/*
 * Maps owner UUIDs to the dimension keys of their domicile base and store, and back again, purely
 * by naming convention. Keys take the form trnightmare:domicile_base_<uuid> or
 * trnightmare:domicile_store_<uuid>. The predicates test namespace and prefix, and
 * ownerFromDomicile strips the prefix and parses the rest as a UUID.
 */
package com.github.ixrotro.trnightmare.world;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;

public final class DomicileDimensions {
    public static final String DOMICILE_BASE_PREFIX = "domicile_base_";
    public static final String DOMICILE_STORE_PREFIX = "domicile_store_";

    /**
     * Key in the dimension-type registry, not the dimension registry.
     */
    public static final ResourceKey<DimensionType> DOMICILE_TYPE =
            ResourceKey.create(
                    Registries.DIMENSION_TYPE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "domicile"));

    private DomicileDimensions() {
    }

    /**
     * Example: owner 123e4567-e89b-12d3-a456-426614174000 gives
     * trnightmare:domicile_base_123e4567-e89b-12d3-a456-426614174000. UUID.toString yields
     * lowercase hex and hyphens, which are valid resource-path characters.
     */
    public static ResourceKey<Level> domicileBase(UUID ownerId) {
        return ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("trnightmare", DOMICILE_BASE_PREFIX + ownerId));
    }

    public static ResourceKey<Level> domicileStore(UUID ownerId) {
        return ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("trnightmare", DOMICILE_STORE_PREFIX + ownerId));
    }

    public static boolean isDomicileBase(Level level) {
        if (level == null) {
            return false;
        }
        return isDomicileBaseKey(level.dimension());
    }

    public static boolean isDomicileBaseKey(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return false;
        }
        ResourceLocation id = dimension.location();
        // Tests only namespace and prefix, so any trnightmare path starting with domicile_base_
        // matches even when its suffix is not a UUID.
        return "trnightmare".equals(id.getNamespace()) && id.getPath().startsWith(DOMICILE_BASE_PREFIX);
    }

    public static boolean isDomicileStore(Level level) {
        if (level == null) {
            return false;
        }
        return isDomicileStoreKey(level.dimension());
    }

    public static boolean isDomicileStoreKey(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return false;
        }
        ResourceLocation id = dimension.location();
        return "trnightmare".equals(id.getNamespace()) && id.getPath().startsWith(DOMICILE_STORE_PREFIX);
    }

    public static boolean isDomicile(Level level) {
        return isDomicileBase(level) || isDomicileStore(level);
    }

    /**
     * Neither prefix begins the other, so a key can match at most one of the two tests.
     */
    public static boolean isDomicileKey(ResourceKey<Level> dimension) {
        return isDomicileBaseKey(dimension) || isDomicileStoreKey(dimension);
    }

    /**
     * Returns null for a null level, a different namespace, a path with neither prefix, or a
     * suffix that UUID.fromString rejects. An owner's base and store both yield that owner.
     */
    @Nullable
    public static UUID ownerFromDomicile(Level level) {
        if (level == null) {
            return null;
        }
        ResourceLocation id = level.dimension().location();
        if (!"trnightmare".equals(id.getNamespace())) {
            return null;
        }
        String path = id.getPath();
        String prefix = null;
        if (path.startsWith(DOMICILE_BASE_PREFIX)) {
            prefix = DOMICILE_BASE_PREFIX;
        } else if (path.startsWith(DOMICILE_STORE_PREFIX)) {
            prefix = DOMICILE_STORE_PREFIX;
        }
        if (prefix == null) {
            return null;
        }
        String suffix = path.substring(prefix.length());
        try {
            return UUID.fromString(suffix);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
