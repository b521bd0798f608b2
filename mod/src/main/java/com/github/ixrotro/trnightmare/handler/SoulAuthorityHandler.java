/*
 * Lets one server player fully damage another player over whom the attacker holds soul authority,
 * as DealCommand decides from the target level's DealWorldData. Both handlers run at the lowest
 * priority and also receive cancelled events, so they act after other listeners have cancelled,
 * reduced or shielded the hit. The incoming-damage stage reverses cancellation, invulnerability
 * and every reduction type. The pre-damage stage then keeps the final damage at 1 or more.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.command.DealCommand;
import com.github.ixrotro.trnightmare.world.DealWorldData;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class SoulAuthorityHandler {

    private SoulAuthorityHandler() {
    }

    /**
     * True if both are distinct server players and the attacker holds soul authority over the target.
     */
    private static boolean attackerHasSoulAuthority(LivingEntity attacker, LivingEntity target) {
        if (!(attacker instanceof ServerPlayer attackerPlayer)) {
            return false;
        }
        if (!(target instanceof ServerPlayer targetPlayer)) {
            return false;
        }

        // A player hitting themselves gets no bypass.
        if (attackerPlayer.equals(targetPlayer)) {
            return false;
        }
        DealWorldData worldData = DealWorldData.get(targetPlayer.serverLevel());
        UUID targetUuid = targetPlayer.getUUID();
        return DealCommand.hasSoulAuthority(attackerPlayer, targetUuid, worldData);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        if (!attackerHasSoulAuthority(attacker, event.getEntity())) {
            return;
        }

        // Force the hit through: uncancel, keep a nonzero amount, drop invulnerability and all reductions.
        event.setCanceled(false);
        // Takes the larger of the current and original amounts so earlier listeners cannot shrink
        // the hit; for example original 10 lowered to 4 gives 10, and a hit of 0 becomes 1.
        float amount = Math.max(event.getAmount(), event.getOriginalAmount());
        if (amount <= 0.0f) {
            amount = 1.0f;
        }
        event.setAmount(amount);
        event.setInvulnerabilityTicks(0);

        // A reduction modifier that always returns 0 is added for every reduction type, so no type
        // can lower the damage.
        for (DamageContainer.Reduction reduction : DamageContainer.Reduction.values()) {
            event.addReductionModifier(reduction, (container, currentReduction) -> 0.0f);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        if (!attackerHasSoulAuthority(attacker, event.getEntity())) {
            return;
        }

        // Raises small results to one point, for example 0.3 becomes 1.0, while larger damage is
        // left unchanged.
        event.setNewDamage(Math.max(event.getNewDamage(), 1.0f));
    }
}
