/*
 * Cancellable event carrying a tamed living entity, the UUID of its new tamer and whether the
 * change is permanent; Lombok generates a getter for each final field.
 */
package com.github.ixrotro.trnightmare.event;

import java.util.UUID;

import lombok.Getter;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class OwnerChangeEvent extends Event implements ICancellableEvent {
    @Getter private final LivingEntity tamed;
    @Getter private final UUID tamer;
    @Getter private final boolean permanent;
    public OwnerChangeEvent(LivingEntity tamed, UUID tamer, boolean permanent) {
        this.tamer = tamer;
        this.tamed = tamed;
        this.permanent = permanent;
    }
}
