package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

/**
 * Raphael — critical hits against a living target whose Raphael ego-slot passive is active
 * are nullified and the damage multiplier is pinned to {@code 1.0}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class RaphaelCriticalHandler {

    private RaphaelCriticalHandler() {}

    @SubscribeEvent
    public static void onCriticalHit(final CriticalHitEvent event) {
        final Entity rawTarget = event.getTarget();
        // Non-living targets keep the normal critical outcome.
        if (!(rawTarget instanceof LivingEntity target)) return;
        if (!RaphaelSkill.isEgoSlotPassiveActive(target)) return;

        // Clearing the flag and pinning the multiplier together make the hit deal plain,
        // unmultiplied damage against a protected target.
        event.setCriticalHit(false);
        event.setDamageMultiplier(1.0F);
    }
}
