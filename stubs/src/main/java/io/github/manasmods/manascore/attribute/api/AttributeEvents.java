// Stand-in for ManasCore's AttributeEvents: the critical-hit roll listeners may change (a player's hit asks it, Player.attack).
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
        /** damage: the hit's damage before any critical; multiplier: the critical damage multiplier; chance: in percent.
         *  Interrupted true: a critical hit, false: none; else the chance is rolled. */
        EventResult applyCrit(LivingEntity attacker, Entity target, float damage, Changeable<Float> multiplier, Changeable<Double> chance);
    }
}
