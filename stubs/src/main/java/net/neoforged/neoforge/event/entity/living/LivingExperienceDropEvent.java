// Stand-in for NeoForge's LivingExperienceDropEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    private final int droppedExperience;
    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int xp) { super(entity); this.droppedExperience = xp; }
    public int getDroppedExperience() { return droppedExperience; }
}
