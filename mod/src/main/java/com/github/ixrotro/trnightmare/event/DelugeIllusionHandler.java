package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.DelugeSkill;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Handles hits on the {@link CloneEntity} illusions from Rainfall of Deluge: a hit
 * detonates the illusion instead of damaging it.
 *
 * The illusion tag keeps this scoped to Deluge illusions only.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DelugeIllusionHandler {

    private DelugeIllusionHandler() {
    }

    /**
     * Intercept a hit on a Deluge illusion that comes from an entity: cancel the damage
     * and detonate the illusion. Damage without an entity source passes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIllusionHit(LivingIncomingDamageEvent event) {
        // Server side only, so the detonation acts on the authoritative entity.
        if (!(event.getEntity() instanceof CloneEntity clone) || clone.level().isClientSide()) return;
        // The tag keeps other CloneEntity uses out of this path.
        if (!clone.getTags().contains("trnightmare_rainfall_illusion")) return;

        var source = event.getSource();
        // Checking the direct entity as well catches projectiles that have no owner.
        boolean fromEntity = source.getEntity() != null || source.getDirectEntity() != null;
        if (!fromEntity) return;

        // The cancel comes first, so the hit itself never damages the illusion; detonation then
        // handles it.
        event.setCanceled(true);
        DelugeSkill.detonateIllusion(clone);
    }

}
