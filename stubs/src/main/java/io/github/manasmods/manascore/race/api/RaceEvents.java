// Stand-in for ManasCore's RaceEvents: the set-race event listeners may cancel or alter.
package io.github.manasmods.manascore.race.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public interface RaceEvents {
    Event<SetRaceEvent> SET_RACE = EventFactory.createEventResult(SetRaceEvent.class);

    @FunctionalInterface
    interface SetRaceEvent {
        EventResult set(ManasRaceInstance oldRace, LivingEntity entity, ManasRaceInstance newRace, boolean evolution, Changeable<Boolean> teleport, Changeable<MutableComponent> message);
    }
}
