// Stand-in for ManasCore's EntityEvents: living-entity tick, damage, death, effect and projectile events.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public interface EntityEvents {
    Event<LivingTickEvent> LIVING_POST_TICK = EventFactory.createLoop(LivingTickEvent.class);
    Event<EntityEvent.LivingHurt> LIVING_PRE_DAMAGED = EventFactory.createEventResult(EntityEvent.LivingHurt.class);
    Event<EntityEvent.LivingHurt> LIVING_ON_BEING_DAMAGED = EventFactory.createEventResult(EntityEvent.LivingHurt.class);
    Event<LivingHurtEvent> LIVING_HURT = EventFactory.createEventResult(LivingHurtEvent.class);
    Event<EntityEvent.LivingDeath> DEATH_EVENT_FIRST = EventFactory.createEventResult(EntityEvent.LivingDeath.class);
    Event<EntityEvent.LivingDeath> DEATH_EVENT_NORMAL = EventFactory.createEventResult(EntityEvent.LivingDeath.class);
    Event<LivingEffectAddedEvent> LIVING_EFFECT_ADDED = EventFactory.createEventResult(LivingEffectAddedEvent.class);

    @FunctionalInterface interface LivingTickEvent { void tick(LivingEntity entity); }
    @FunctionalInterface interface LivingHurtEvent { EventResult hurt(LivingEntity entity, DamageSource source, Changeable<Float> amount); }
    @FunctionalInterface interface LivingEffectAddedEvent { EventResult addEffect(LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect); }

    enum ProjectileHitResult { DEFAULT, HIT, HIT_NO_DAMAGE, PASS }
}
