/*
 * Hooks two soul skills into combat. Patience Soul scales incoming spiritual damage and cancels
 * knockback while its owner is enduring. Integrity Soul marks every damage source before damage is
 * applied, reacts when its owner activates Gravity Manipulation or Gravity Domination, and stops
 * jamming effects from being removed while the entity is jammed. The skill-event listeners are
 * registered once during common setup from the mod-bus nested class, while knockback and effect
 * removal are handled as game-bus events. Each reaction is skipped on the client.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.IntegritySoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.PatienceSoulSkill;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class HumanSoulCombatHandler {

    private HumanSoulCombatHandler() {}

    /**
     * Common setup is a mod-bus event, so it needs a separate subscriber; enqueueWork runs these
     * registrations on the main thread after parallel setup.
     */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // Patience Soul: scales incoming spiritual damage while the owner is enduring.
            TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, directHurt, resist, damage, source) -> {
                if (!target.level().isClientSide() && PatienceSoulSkill.isEnduring(target)) {
                    // The mutable damage value is multiplied in place; with a multiplier of 0.5,
                    // 20 damage becomes 10.
                    damage.set(damage.get() * PatienceSoulSkill.cfg().endureDamageTaken);
                }
                return EventResult.pass();
            });

            // Integrity Soul: tag the damage source before damage is applied so gravity damage can be let through.
            EntityEvents.LIVING_PRE_DAMAGED.register((target, source, amount) -> {
                // Runs for every pre-damage event regardless of target and never cancels it.
                IntegritySoulSkill.markGravityBypass(source);
                return EventResult.pass();
            });

            // Integrity Soul: react when the owner activates their own gravity manipulation/domination.
            SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
                // The activated instance can be null, so it is checked before its skill is read.
                ManasSkillInstance pressed = instance.get();
                if (pressed != null
                        && !owner.level().isClientSide()
                        && isGravityFlightToggle(pressed.getSkill())) {
                    IntegritySoulSkill.onSelfFlightToggle(owner);
                }
                return EventResult.pass();
            });
        });
    }
    }

    private static boolean isGravityFlightToggle(ManasSkill skill) {
        // Compares by identity against the registered skill objects.
        return skill == ExtraSkills.GRAVITY_MANIPULATION.get()
                || skill == ExtraSkills.GRAVITY_DOMINATION.get();
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        // Knockback is cancelled only on the server and only while enduring.
        if (!event.getEntity().level().isClientSide() && PatienceSoulSkill.isEnduring(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEffectRemove(MobEffectEvent.Remove event) {
        if (event.getEntity().level().isClientSide()) return;
        // The effect must be a jamming effect and the entity must currently be jammed; any other
        // removal goes ahead.
        if (IntegritySoulSkill.isJammingEffect(event.getEffect())
                && IntegritySoulSkill.isJammed(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
