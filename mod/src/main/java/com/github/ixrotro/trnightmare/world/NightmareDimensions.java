/*
 * Builds and parses per-owner dimension keys in the trnightmare namespace whose path is a kind
 * prefix followed by the owner's UUID string. The innerWorld, imaginarySpace, prisonRealm and
 * carcosa methods create such keys. The is* checks test only the namespace and prefix. The
 * ownerFrom* methods strip the prefix and parse the rest as a UUID, returning null when that
 * fails. Carcosa has a key builder, a check and an owner parser, but isPersonalDimension does not
 * include it.
 */
package com.github.ixrotro.trnightmare.world;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;

/** Per-player Inner World, Imaginary Space, Prison Realm and Carcosa dimension keys. */
public final class NightmareDimensions {
    /**
     * None of these prefixes starts with another, so at most one kind check matches a given path.
     */
    public static final String INNER_WORLD_PREFIX = "inner_world_";
    public static final String IMAGINARY_SPACE_PREFIX = "imaginary_space_";
    public static final String PRISON_REALM_PREFIX = "prison_realm_";
    public static final String CARCOSA_PREFIX = "carcosa_";

    /**
     * These name dimension-type registry entries shared by all levels of a kind, separate from the
     * per-owner level keys built below.
     */
    public static final ResourceKey<DimensionType> INNER_WORLD_TYPE = ResourceKey.create(
        Registries.DIMENSION_TYPE,
        ResourceLocation.fromNamespaceAndPath("trnightmare", "inner_world")
    );

    public static final ResourceKey<DimensionType> IMAGINARY_SPACE_TYPE = ResourceKey.create(
        Registries.DIMENSION_TYPE,
        ResourceLocation.fromNamespaceAndPath("trnightmare", "imaginary_space")
    );

    public static final ResourceKey<DimensionType> PRISON_REALM_TYPE = ResourceKey.create(
        Registries.DIMENSION_TYPE,
        ResourceLocation.fromNamespaceAndPath("trnightmare", "prison_realm")
    );

    private NightmareDimensions() {
    }

    /**
     * UUID.toString yields lowercase hex and hyphens, which are legal ResourceLocation path
     * characters, so any owner id gives a valid key.
     */
    public static ResourceKey<Level> innerWorld(UUID ownerId) {
        return ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                INNER_WORLD_PREFIX + ownerId
            )
        );
    }

    public static ResourceKey<Level> imaginarySpace(UUID ownerId) {
        return ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                IMAGINARY_SPACE_PREFIX + ownerId
            )
        );
    }

    public static ResourceKey<Level> prisonRealm(UUID ownerId) {
        return ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                PRISON_REALM_PREFIX + ownerId
            )
        );
    }

    public static ResourceKey<Level> carcosa(UUID ownerId) {
        return ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                CARCOSA_PREFIX + ownerId
            )
        );
    }

    /**
     * Unlike the other kinds, Carcosa has only this level-based check and no key-based variant.
     */
    public static boolean isCarcosa(Level level) {
        if (level == null) {
            return false;
        }
        ResourceLocation id = level.dimension().location();
        // Only the prefix is tested, so a path like carcosa_ followed by a non-UUID still counts
        // as Carcosa while ownerFromCarcosa returns null for it.
        return "trnightmare".equals(id.getNamespace())
            && id.getPath().startsWith(CARCOSA_PREFIX);
    }

    public static UUID ownerFromCarcosa(Level level) {
        return ownerFromPrefix(level, CARCOSA_PREFIX);
    }

    /** Checks whether the level is a personal Inner World. */
    public static boolean isInnerWorld(Level level) {
        // A null level answers false, so callers can pass a level without checking it first.
        if (level == null) {
            return false;
        }
        return isInnerWorldKey(level.dimension());
    }

    /** Checks whether the dimension key is a personal Inner World. */
    public static boolean isInnerWorldKey(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return false;
        }
        ResourceLocation id = dimension.location();
        // Matches by prefix alone; a level counts as an Inner World even when its suffix is not a
        // parsable UUID.
        return "trnightmare".equals(id.getNamespace())
            && id.getPath().startsWith(INNER_WORLD_PREFIX);
    }

    /** Checks whether the level is a personal Imaginary Space. */
    public static boolean isImaginarySpace(Level level) {
        if (level == null) {
            return false;
        }
        return isImaginarySpaceKey(level.dimension());
    }

    /** Checks whether the dimension key is a personal Imaginary Space. */
    public static boolean isImaginarySpaceKey(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return false;
        }
        ResourceLocation id = dimension.location();
        return "trnightmare".equals(id.getNamespace())
            && id.getPath().startsWith(IMAGINARY_SPACE_PREFIX);
    }

    /** Checks whether the level is a personal Prison Realm. */
    public static boolean isPrisonRealm(Level level) {
        if (level == null) {
            return false;
        }
        return isPrisonRealmKey(level.dimension());
    }

    /** Checks whether the dimension key is a personal Prison Realm. */
    public static boolean isPrisonRealmKey(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return false;
        }
        ResourceLocation id = dimension.location();
        return "trnightmare".equals(id.getNamespace())
            && id.getPath().startsWith(PRISON_REALM_PREFIX);
    }

    /** Extracts the dimension owner UUID from an Imaginary Space key. */
    @Nullable
    public static UUID ownerFromImaginarySpaceKey(ResourceKey<Level> dimension) {
        // Key-based twin of ownerFromImaginarySpace, for use when only a dimension key and no
        // loaded level is at hand.
        if (dimension == null) {
            return null;
        }
        ResourceLocation id = dimension.location();
        if (!"trnightmare".equals(id.getNamespace())
            || !id.getPath().startsWith(IMAGINARY_SPACE_PREFIX)) {
            return null;
        }
        // Everything after the prefix must be the UUID; a malformed suffix makes fromString throw,
        // and that is turned into null.
        String suffix = id.getPath().substring(IMAGINARY_SPACE_PREFIX.length());
        try {
            return UUID.fromString(suffix);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Extracts the dimension owner UUID from a Prison Realm level. */
    @Nullable
    public static UUID ownerFromPrisonRealm(Level level) {
        return ownerFromPrefix(level, PRISON_REALM_PREFIX);
    }

    /** True for an Inner World, Imaginary Space or Prison Realm. */
    public static boolean isPersonalDimension(Level level) {
        // Carcosa levels answer false here even though they are also keyed per owner.
        return isInnerWorld(level) || isImaginarySpace(level) || isPrisonRealm(level);
    }

    /** Extracts the dimension owner UUID from an Inner World level. */
    public static UUID ownerFromInnerWorld(Level level) {
        return ownerFromPrefix(level, INNER_WORLD_PREFIX);
    }

    /** Extracts the dimension owner UUID from an Imaginary Space level. */
    public static UUID ownerFromImaginarySpace(Level level) {
        return ownerFromPrefix(level, IMAGINARY_SPACE_PREFIX);
    }

    /**
     * Shared parser for the level-based owner lookups. For example, path inner_world_ plus a UUID
     * string with prefix inner_world_ yields that UUID, while inner_world_abc yields null.
     */
    private static UUID ownerFromPrefix(Level level, String prefix) {
        if (level == null) {
            return null;
        }
        ResourceLocation id = level.dimension().location();
        if (!"trnightmare".equals(id.getNamespace())
            || !id.getPath().startsWith(prefix)) {
            return null;
        }
        String suffix = id.getPath().substring(prefix.length());
        try {
            return UUID.fromString(suffix);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
