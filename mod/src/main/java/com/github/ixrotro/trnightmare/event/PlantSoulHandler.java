/*
 * Adjusts combat by PlantSkill soul counts. At HIGH priority on incoming damage, the attacker's
 * count multiplies the amount. At the LOW-priority damage stage, the victim's count scales what is
 * applied. At LOWEST priority on death, the killer is passed to PlantSkill.onKill. All three run
 * only on the server, and all except the victim-side scaling skip self-inflicted cases.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.PlantSkill;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Plant Soul damage hooks: scales damage dealt and taken by soul count, and reports kills. */
@EventBusSubscriber(modid = "trnightmare")
public final class PlantSoulHandler {

    private PlantSoulHandler() {}

    /** Scales outgoing damage by the attacker's soul count. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        // Self-damage is excluded, so an entity's own souls never boost hits on itself.
        if (attacker == event.getEntity()) return;
        int souls = PlantSkill.soulCount(attacker);
        if (souls <= 0) return;
        event.setAmount(event.getAmount() * PlantSkill.damageDealtMultiplier(souls));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        // Zero or negative damage is left alone, and the factor applies to the amount as it stands
        // at this later stage.
        if (event.getNewDamage() <= 0) return;
        int souls = PlantSkill.soulCount(victim);
        if (souls > 0) {
            event.setNewDamage(event.getNewDamage() * PlantSkill.damageTakenFactor(souls));
        }
    }

    /** Notifies the killer's Plant skill of the kill. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // At LOWEST priority this runs after other listeners, and because canceled events are
        // skipped by default, a death prevented by another listener is not reported as a kill.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity killer)) return;
        if (killer == victim) return;
        PlantSkill.onKill(killer, victim);
    }
}
