package com.github.ixrotro.trnightmare.ability.skill.unique;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * NBT keys and accessors for the Unique Skill <b>Domicile</b>. Plain
 * string-key wrappers over a flat {@code CompoundTag}; every key carries a
 * {@code Domicile} prefix.
 *
 * <p>They round-trip the owner, mode, the base/store generated flags, the
 * reset flags and the return point.</p>
 */
public final class DomicileData {

    /** Whether the domicile is currently active. */
    public static final String DOMICILE_ACTIVE_KEY = "DomicileActive";
    /** The current mode id ({@code homestead} / {@code shopkeeper}). */
    public static final String DOMICILE_MODE_KEY = "DomicileMode";
    /** The Domicile's owner, persisted as a UUID. */
    public static final String DOMICILE_OWNER_KEY = "DomicileOwner";

    /** The base has been generated. */
    public static final String DOMICILE_BASE_GENERATED = "DomicileBaseGenerated";
    /** The store has been generated. */
    public static final String DOMICILE_STORE_GENERATED = "DomicileStoreGenerated";
    /** The base reset flag. */
    public static final String DOMICILE_BASE_RESET = "DomicileBaseReset";
    /** The store reset flag. */
    public static final String DOMICILE_STORE_RESET = "DomicileStoreReset";
    /** The Canino reset flag. */
    public static final String DOMICILE_CANINO_RESET = "DomicileCaninoReset";

    // --- Return point ------------------------------------------------------
    /** The dimension to return to. */
    public static final String RETURN_DIM = "DomicileReturnDim";
    /**
     * Coordinates are stored as doubles and rotations as floats; the getters must read the same
     * types.
     */
    public static final String RETURN_X = "DomicileReturnX";
    public static final String RETURN_Y = "DomicileReturnY";
    public static final String RETURN_Z = "DomicileReturnZ";
    public static final String RETURN_YROT = "DomicileReturnYRot";
    public static final String RETURN_XROT = "DomicileReturnXRot";

    private DomicileData() {
    }

    // --- Runtime -----------------------------------------------------------

    public static boolean isActive(CompoundTag tag) {
        // A missing key reads as false, so a fresh tag is inactive, ungenerated and unreset.
        return tag.getBoolean(DOMICILE_ACTIVE_KEY);
    }

    public static void setActive(CompoundTag tag, boolean active) {
        tag.putBoolean(DOMICILE_ACTIVE_KEY, active);
    }

    public static String getMode(CompoundTag tag) {
        return tag.getString(DOMICILE_MODE_KEY);
    }

    public static void setMode(CompoundTag tag, String mode) {
        tag.putString(DOMICILE_MODE_KEY, mode);
    }

    public static boolean isHomestead(CompoundTag tag) {
        // Exact, case-sensitive match; a missing or any other mode is neither homestead nor
        // shopkeeper.
        return "homestead".equals(getMode(tag));
    }

    public static boolean isShopkeeper(CompoundTag tag) {
        return "shopkeeper".equals(getMode(tag));
    }

    // --- Owner -------------------------------------------------------------

    /** The owner UUID, or {@code null} if none is stored. */
    public static UUID getOwner(CompoundTag tag) {
        // putUUID writes an int array; a key holding any other type reads as no owner.
        if (tag.hasUUID(DOMICILE_OWNER_KEY)) {
            return tag.getUUID(DOMICILE_OWNER_KEY);
        }
        return null;
    }

    public static void setOwner(CompoundTag tag, UUID owner) {
        // Needs a non-null owner, since the UUID is written as four ints.
        tag.putUUID(DOMICILE_OWNER_KEY, owner);
    }

    // --- Construction flags ------------------------------------------------

    public static boolean isBaseGenerated(CompoundTag tag) {
        return tag.getBoolean(DOMICILE_BASE_GENERATED);
    }

    public static void setBaseGenerated(CompoundTag tag, boolean generated) {
        tag.putBoolean(DOMICILE_BASE_GENERATED, generated);
    }

    public static boolean isStoreGenerated(CompoundTag tag) {
        return tag.getBoolean(DOMICILE_STORE_GENERATED);
    }

    public static void setStoreGenerated(CompoundTag tag, boolean generated) {
        tag.putBoolean(DOMICILE_STORE_GENERATED, generated);
    }

    public static boolean isBaseReset(CompoundTag tag) {
        return tag.getBoolean(DOMICILE_BASE_RESET);
    }

    public static void setBaseReset(CompoundTag tag, boolean reset) {
        tag.putBoolean(DOMICILE_BASE_RESET, reset);
    }

    public static boolean isStoreReset(CompoundTag tag) {
        return tag.getBoolean(DOMICILE_STORE_RESET);
    }

    public static void setStoreReset(CompoundTag tag, boolean reset) {
        tag.putBoolean(DOMICILE_STORE_RESET, reset);
    }

    public static boolean isCaninoReset(CompoundTag tag) {
        return tag.getBoolean(DOMICILE_CANINO_RESET);
    }

    public static void setCaninoReset(CompoundTag tag, boolean reset) {
        tag.putBoolean(DOMICILE_CANINO_RESET, reset);
    }

    // --- Return point ------------------------------------------------------

    /** Records the position and rotation to return to. */
    public static void storeReturnPosition(CompoundTag tag, ResourceKey<Level> dimension,
                                           double x, double y, double z, float yRot, float xRot) {
        // The dimension is stored as its location string and parsed back in getReturnDimension.
        tag.putString(RETURN_DIM, dimension.location().toString());
        tag.putDouble(RETURN_X, x);
        tag.putDouble(RETURN_Y, y);
        tag.putDouble(RETURN_Z, z);
        tag.putFloat(RETURN_YROT, yRot);
        tag.putFloat(RETURN_XROT, xRot);
    }

    /** Removes the stored return point. */
    public static void clearReturnPosition(CompoundTag tag) {
        // Removes the same six keys storeReturnPosition writes, so getReturnDimension reports none
        // afterwards.
        tag.remove(RETURN_DIM);
        tag.remove(RETURN_X);
        tag.remove(RETURN_Y);
        tag.remove(RETURN_Z);
        tag.remove(RETURN_YROT);
        tag.remove(RETURN_XROT);
    }

    /** The stored return dimension, or {@code null} if none was recorded. */
    public static ResourceKey<Level> getReturnDimension(CompoundTag tag) {
        // The dimension key alone decides whether a return point exists. Check it before reading
        // coordinates, which read as 0 when missing.
        if (!tag.contains(RETURN_DIM)) {
            return null;
        }
        // parse throws on a malformed id string.
        return ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString(RETURN_DIM)));
    }

    /**
     * 0.0 when no return point is stored.
     */
    public static double getReturnX(CompoundTag tag) {
        return tag.getDouble(RETURN_X);
    }

    public static double getReturnY(CompoundTag tag) {
        return tag.getDouble(RETURN_Y);
    }

    public static double getReturnZ(CompoundTag tag) {
        return tag.getDouble(RETURN_Z);
    }

    public static float getReturnYRot(CompoundTag tag) {
        return tag.getFloat(RETURN_YROT);
    }

    public static float getReturnXRot(CompoundTag tag) {
        return tag.getFloat(RETURN_XROT);
    }
}
