/*
 * Cancellable NeoForge event carrying two entities and a target position for a forced teleport.
 * Every value is final and set once, so listeners can read them through the getters but not
 * redirect the target; their only lever is cancellation.
 */
package io.github.ixrotro.legacytensura.event;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Cancellable event carrying the entities involved in a forced teleport and its target position.
 */
public class ForcedTeleportationEvent extends Event implements ICancellableEvent {

    private final Entity primary;
    private final Entity secondary;
    private final double targetX;
    private final double targetY;
    private final double targetZ;

    /**
     * Stores the arguments exactly as given, with no null or range checks.
     */
    public ForcedTeleportationEvent(Entity primary, Entity secondary, double targetX, double targetY, double targetZ) {
        this.primary = primary;
        this.secondary = secondary;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public Entity getEntityPrimary() {
        return primary;
    }

    public Entity getEntitySecondary() {
        return secondary;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }
}
