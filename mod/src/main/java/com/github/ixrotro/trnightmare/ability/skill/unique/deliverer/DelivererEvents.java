package com.github.ixrotro.trnightmare.ability.skill.unique.deliverer;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The Deliverer event wiring: every hook delegates to {@link DelivererCombat} or
 * {@link DelivererAuthorities}, on the server side only.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DelivererEvents {
    private DelivererEvents() {
    }

    /** Lets the Deliverer adjust incoming damage before it is applied. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Every handler here except logout, dimension change and server stop returns early on the
        // client.
        if (event.getEntity().level().isClientSide()) return;
        float adjusted = DelivererCombat.incoming(event.getEntity(), event.getSource(), event.getAmount());
        // The amount is written back only when it actually changed.
        if (adjusted != event.getAmount()) event.setAmount(adjusted);
    }

    /** Damage log (feeds Oronyx). */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        // This logs the damage after reductions, which is what Oronyx heals back.
        DelivererAuthorities.logDamage(event.getEntity(), event.getNewDamage());
    }

    /** Lethal survival cancels the death; otherwise the death is reported as a kill. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at LOW priority and skips deaths already canceled, so those neither use survival
        // nor count as kills.
        if (event.getEntity().level().isClientSide() || event.isCanceled()) return;
        // A death that survive() prevents is never reported as a kill.
        if (DelivererCombat.survive(event.getEntity())) event.setCanceled(true);
        else DelivererCombat.onKill(event.getEntity(), event.getSource());
    }

    /** Reports effects applied by a living source, and whether they are beneficial. */
    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        LivingEntity entity = event.getEntity();
        // Only effects with a living source are reported.
        if (!(entity.level().isClientSide()) && event.getEffectSource() instanceof LivingEntity attacker) {
            DelivererCombat.buffed(entity, attacker, event.getEffectInstance().getEffect().value().getCategory()
                    == MobEffectCategory.BENEFICIAL);
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEntity().level().isClientSide()) return;
        if (DelivererCombat.blocksEffect(event.getEntity(), event.getEffectInstance().getEffect())) {
            // A blocked effect is refused before it is added.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** Releases the player's Deliverer state on logout / dimension change. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        DelivererCombat.leave(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        DelivererCombat.leave(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        DelivererCombat.clearAll();
    }
}
