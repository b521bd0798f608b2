package com.github.ixrotro.trnightmare.feature.combat;

import net.minecraft.world.entity.LivingEntity;

/**
 * Supplies a health floor that a single hit may not push the entity below, so a multi-phase boss
 * loses at most one phase per hit.
 * <p>
 * Register per entity type via {@link DamageCapService#registerPhaseGate}, or implement this
 * interface on the entity itself.
 */
@FunctionalInterface
public interface DamagePhaseGate {
    /** The floor (health + absorption) of the next phase, or 0 when no floor applies. */
    float nextPhaseFloor(LivingEntity self);
}
