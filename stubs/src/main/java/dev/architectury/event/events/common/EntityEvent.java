// Stand-in for Architectury's EntityEvent: the listener shapes this mod casts its lambdas to.
package dev.architectury.event.events.common;

import dev.architectury.event.EventResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface EntityEvent {
    @FunctionalInterface
    interface LivingHurt { EventResult hurt(LivingEntity entity, DamageSource source, float amount); }

    @FunctionalInterface
    interface LivingDeath { EventResult die(LivingEntity entity, DamageSource source); }
}
