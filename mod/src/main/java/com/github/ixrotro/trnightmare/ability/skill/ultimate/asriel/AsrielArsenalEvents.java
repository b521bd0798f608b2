package com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel;

import com.github.ixrotro.trnightmare.entity.asriel.HyperGonerEntity;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Events backing the Hyper Goner pull:
 *
 * — {@link #onIncomingDamage}: entities being pulled by a Hyper Goner take no {@code IN_WALL} damage.
 *
 * — {@link #onEntityTick}: a server-side living entity that still has no physics and carries the
 *   pull tag, but is no longer being pulled, has its pull ended.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AsrielArsenalEvents {
    private AsrielArsenalEvents() {}

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only in-wall damage is considered; everything else passes through.
        if (!event.getSource().is(DamageTypes.IN_WALL)) return;
        LivingEntity entity = event.getEntity();
        if (!HyperGonerEntity.isBeingPulled(entity)) return;

        // Entities being pulled by a Hyper Goner take no suffocation damage while dragged through
        // blocks.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // Only entities with physics off are checked, and only on the server.
        if (!entity.noPhysics) return;
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof LivingEntity living)) return;
        // If the pull tag is still there but the entity is no longer being pulled, the pull is
        // ended so the leftover state is cleared.
        if (living.getPersistentData().contains("AsrielGonerPulledUntil")
                && !HyperGonerEntity.isBeingPulled(living)) {
            HyperGonerEntity.endPull(living);
        }
    }
}
