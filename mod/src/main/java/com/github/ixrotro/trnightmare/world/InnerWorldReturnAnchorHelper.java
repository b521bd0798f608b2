package com.github.ixrotro.trnightmare.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Keeps an entity's way back out of an inner world in its persistent data (so it survives a relog or a
 * crash): the session owner, the dimension and the exact position and rotation it entered from.
 */
public final class InnerWorldReturnAnchorHelper {
    public static final String TAG = "trnightmare_inner_world_return";

    private InnerWorldReturnAnchorHelper() {}

    /** Records where {@code entity} stands now as its return point for {@code owner}'s inner world. */
    public static void rememberReturn(UUID owner, Entity entity) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Owner", owner);
        tag.putString("Dim", entity.level().dimension().location().toString());
        tag.putDouble("X", entity.getX());
        tag.putDouble("Y", entity.getY());
        tag.putDouble("Z", entity.getZ());
        tag.putFloat("YRot", entity.getYRot());
        tag.putFloat("XRot", entity.getXRot());
        entity.getPersistentData().put(TAG, tag);
    }

    /** Forgets the return point once the entity is back. */
    public static void clearReturn(Entity entity) {
        entity.getPersistentData().remove(TAG);
    }
}
