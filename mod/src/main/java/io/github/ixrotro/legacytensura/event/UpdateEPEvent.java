/*
 * NeoForge event reporting a living entity's EP change as an old and a new value. It is not
 * cancellable and its fields are final, so listeners can observe the change but not alter or veto
 * it.
 */
package io.github.ixrotro.legacytensura.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Carries a living entity's old and new EP values.
 */
public class UpdateEPEvent extends Event {

    private final LivingEntity entity;
    private final double oldEP;
    private final double newEP;

    public UpdateEPEvent(LivingEntity entity, double oldEP, double newEP) {
        this.entity = entity;
        this.oldEP = oldEP;
        this.newEP = newEP;
    }

    public LivingEntity getEntity() {
        return this.entity;
    }

    public double getOldEP() {
        return this.oldEP;
    }

    public double getNewEP() {
        return this.newEP;
    }
}
