/*
 * Handles damage that MemoryDamageHelper identifies as a Memory attack, along with the skill-seal
 * lifecycle in MemorySkillSealHelper. The incoming-damage listener runs at LOWEST priority and
 * also receives cancelled events, so it acts after other listeners, such as a Maximum Will dodge,
 * and overrides them. The pre-damage stage enforces a 1-point minimum and, for server-player
 * attackers, applies Necrosis and attempts a seal. Death events and once-per-second player ticks
 * are forwarded to the seal helper.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.util.MemoryDamageHelper;
import com.github.ixrotro.trnightmare.util.MemorySkillSealHelper;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class MemorySwordHandler {
    private MemorySwordHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Any other damage passes through untouched.
        if (!MemoryDamageHelper.isMemoryAttack(event.getSource())) return;

        MemoryDamageHelper.applyBypasses(event.getSource());
        // Undoes a cancellation made by any earlier listener, so Memory hits cannot be dodged or
        // blocked.
        event.setCanceled(false);

        // Taking the larger value undoes earlier reductions; for example, an original of 8 lowered
        // to 3 becomes 8 again, and when both are 0 the damage becomes 1.
        float amount = Math.max(event.getAmount(), event.getOriginalAmount());
        if (amount <= 0.0F) {
            amount = 1.0F;
        }
        event.setAmount(amount);

        // One modifier per Reduction constant, each returning 0, so armor, enchantments and every
        // other reduction type are nullified.
        for (DamageContainer.Reduction reduction : DamageContainer.Reduction.values()) {
            event.addReductionModifier(reduction, (container, currentReduction) -> 0.0F);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        if (!MemoryDamageHelper.isMemoryAttack(event.getSource())) return;
        // A second floor after all reductions, so at least 1 damage lands.
        event.setNewDamage(Math.max(event.getNewDamage(), 1.0F));
        // A server player's Memory hit brings Necrosis and seals the target's skills.
        if (MemoryDamageHelper.resolveMemoryAttacker(event.getSource()) instanceof ServerPlayer attacker) {
            MemorySkillSealHelper.applyNecrosis(event.getEntity());
            MemorySkillSealHelper.trySealOnHit(attacker, event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // The player branch needs no side check because a ServerPlayer exists only on the server.
        if (event.getEntity() instanceof ServerPlayer sp) {
            MemorySkillSealHelper.onPlayerDeath(sp);
        } else if (!event.getEntity().level().isClientSide()) {
            MemorySkillSealHelper.onEntityDeath(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // tickCount % 20 == 0 limits the forgotten-skill tick to once every 20 ticks, which is one
        // second at the normal tick rate.
        if (event.getEntity() instanceof ServerPlayer sp && !sp.level().isClientSide && sp.tickCount % 20 == 0) {
            MemorySkillSealHelper.tickForgottenSkills(sp);
        }
    }
}
