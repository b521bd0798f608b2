// Stand-in for Architectury's InteractionEvent: the entity-interaction event, fired by the NeoForge stand-in's hook.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public interface InteractionEvent {
    Event<InteractEntity> INTERACT_ENTITY = EventFactory.createEventResult(InteractEntity.class);

    @FunctionalInterface
    interface InteractEntity { EventResult interact(Player player, Entity entity, InteractionHand hand); }
}
