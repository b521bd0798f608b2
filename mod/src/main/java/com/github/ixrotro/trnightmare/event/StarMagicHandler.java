package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.star.InvisibleBarrierMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.star.StardustProductionMagic;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Star magic's event hooks: the {@link InvisibleBarrierMagic} damage block, its contact repel and status effect,
 * and the {@link StardustProductionMagic} reactor tick.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class StarMagicHandler {

    private StarMagicHandler() {}

    /** Cancels incoming damage that an active invisible barrier blocks. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity user = event.getEntity();
        // Zero or negative hits are never passed to tryBlock. HIGH priority lets a cancel stop
        // normal-priority listeners from seeing the hit.
        if (user.level().isClientSide() || event.getAmount() <= 0.0F) return;
        if (InvisibleBarrierMagic.tryBlock(user, event.getSource())) event.setCanceled(true);
    }

    /**
     * While a barrier is active, repels contact and keeps the barrier effect shown; once it is gone, removes the
     * effect. Also ticks the stardust reactor.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The player is kept as a LivingEntity because the barrier and reactor calls take one.
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;

        boolean up = InvisibleBarrierMagic.activeBarrier(entity) != null;
        MobEffectInstance shown = entity.getEffect(NightmareMobEffects.INVISIBLE_BARRIER);
        if (up) {
            InvisibleBarrierMagic.repelContact(entity);
            // Re-apply a short effect before it runs out, so the icon disappears soon after the barrier ends.
            if (shown == null || shown.getDuration() < 4) {
                // 10 ticks at amplifier 0, renewed once fewer than 4 remain, so about every 6
                // ticks while the barrier is up.
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.INVISIBLE_BARRIER, 10, 0, true, false, false));
            }
        } else if (shown != null) {
            // Removed as soon as no barrier is active, without waiting for the short duration to
            // run out.
            entity.removeEffect(NightmareMobEffects.INVISIBLE_BARRIER);
        }
        // The reactor ticks every server tick whether or not a barrier is up.
        StardustProductionMagic.tickReactor(entity);
    }
}
