// Stand-in for ManasCore's AttributeEvents: the critical-hit roll listeners may change.
package io.github.manasmods.manascore.attribute.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public interface AttributeEvents {
    Event<CriticalChanceEvent> CRITICAL_ATTACK_CHANCE_EVENT = EventFactory.createEventResult(CriticalChanceEvent.class);

    @FunctionalInterface
    interface CriticalChanceEvent {
        EventResult applyCrit(LivingEntity attacker, Entity target, float originalMultiplier, Changeable<Float> multiplier, Changeable<Double> chance);
    }
}
