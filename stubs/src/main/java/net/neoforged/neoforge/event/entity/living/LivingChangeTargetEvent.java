// Stand-in for NeoForge's LivingChangeTargetEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private LivingEntity newAboutToBeSetTarget;
    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity target) { super(entity); this.newAboutToBeSetTarget = target; }
    public LivingEntity getNewAboutToBeSetTarget() { return newAboutToBeSetTarget; }
    public void setNewAboutToBeSetTarget(LivingEntity newAboutToBeSetTarget) { this.newAboutToBeSetTarget = newAboutToBeSetTarget; }
}
