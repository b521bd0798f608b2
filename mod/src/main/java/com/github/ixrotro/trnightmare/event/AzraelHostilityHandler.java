package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AzraelSkill;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps Azrael's peace holding: mobs are stopped from targeting peaceful entities, both when they
 * pick a new target and when they already hold one.
 */
public final class AzraelHostilityHandler {

    private AzraelHostilityHandler() {}

    /** Block a mob from newly targeting a peaceful entity. */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (newTarget != null && AzraelSkill.isPeaceful(newTarget)) {
            // Clearing the target alone could be retried next tick, so the mob is also pacified.
            event.setNewAboutToBeSetTarget(null);
            AzraelSkill.pacify(mob);
        }
    }

    /** Backstop: if a mob has nonetheless picked a peaceful target, pacify it. */
    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        // Targeting is server-side, so client ticks are skipped.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Catches targets set without a change-target event. This check runs on every mob tick.
        if (mob.getTarget() instanceof LivingEntity t && AzraelSkill.isPeaceful(t)) {
            AzraelSkill.pacify(mob);
        }
    }
}
