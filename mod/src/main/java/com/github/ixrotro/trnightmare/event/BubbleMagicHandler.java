package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.water.bubble.BubbleMagic;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server tick for {@link BubbleMagic} plus damage interception.
 *
 * On {@link LivingIncomingDamageEvent}: cancel fall damage while fall-guarded, scale damage
 * through the Bubble Shield via {@link BubbleMagic#shieldMelee}, and absorb incoming damage
 * into the bubble prison.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BubbleMagicHandler {

    private BubbleMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        BubbleMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        BubbleMagic.clear();
    }

    /**
     * HIGH priority runs before the LOWEST boss cap, so the cap sees the amount after shield
     * scaling and prison absorption.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        // Fall damage is cancelled outright, and the shield and prison are skipped.
        if (event.getSource().is(DamageTypeTags.IS_FALL) && BubbleMagic.fallGuarded(victim)) {
            event.setCanceled(true);
            return;
        }

        // Bubble Shield: scale the damage by the multiplier it returns.
        if (BubbleMagic.shielded(victim)) {
            float scale = BubbleMagic.shieldMelee(victim, event.getSource());
            // A scale of 1 or more is ignored, so the shield never increases damage.
            if (scale < 1.0f) {
                event.setAmount(event.getAmount() * scale);
            }
        }

        if (!BubbleMagic.imprisoned(victim)) return;

        // The prison absorbs after shield scaling. Nothing left cancels the hit; more left than
        // the amount leaves it unchanged.
        float left = BubbleMagic.absorb(victim, event.getSource(), event.getAmount());
        if (left <= 0.0f) {
            event.setCanceled(true);
        } else if (left < event.getAmount()) {
            event.setAmount(left);
        }
    }
}
