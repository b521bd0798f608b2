package com.github.ixrotro.trnightmare.ability.skill.unique.reprisal;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Hit routing + cleanup on logout. The combat rules live in {@link ReprisalCombat}. */
@EventBusSubscriber(modid = "trnightmare")
public final class ReprisalEvents {
    private ReprisalEvents() {}

    /**
     * Records every damaging hit by another living entity on a holder of the
     * skill. Runs after damage lands ({@code LivingDamageEvent.Post}).
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Client copies and hits fully absorbed to zero damage are ignored.
        if (victim.level().isClientSide() || event.getNewDamage() <= 0.0f) return;
        // getEntity() is the responsible entity, so a projectile's shooter is recorded rather than
        // the projectile.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        // Self-inflicted damage never creates a rival.
        if (attacker == victim) return;
        if (ReprisalCombat.held(victim) == null) return;
        ReprisalCombat.recordHit(victim, attacker, event.getNewDamage());
    }

    /** Drops the player's combat state on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Keyed by UUID so state is dropped even if the entity is not loaded.
        ReprisalCombat.forget(event.getEntity().getUUID());
    }
}
