/*
 * Holds an entity's EgoInstance collection and tracks whether it needs saving and should tick
 * actively.
 */
package com.github.ixrotro.trnightmare.feature.ego.api;

import java.util.Collection;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.ApiStatus;

public interface IEgos {
    void markDirty();

    void markActiveTick();

    @ApiStatus.Internal
    void clearActiveTick();

    boolean shouldActiveTick();

    LivingEntity getOwner();

    /**
     * Passes an instance's dirty flag up to the holder without clearing it.
     */
    default void checkAndMarkDirty(EgoInstance instance) {
        if (instance.isDirty()) this.markDirty();
    }

    Collection<EgoInstance> getEgos();
}
