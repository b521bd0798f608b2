/*
 * Runs Maker magic upkeep once per server tick and shapes two living-entity events on the server
 * side. Falls are cancelled for entities that MakerForms reports as fall protected. Incoming
 * damage first gets a blade bonus added, then a shield factor may scale it.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.maker.MakerForms;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakerMagic;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-tick upkeep for Maker magic, plus fall protection, the blade damage
 * bonus and the shield damage reduction.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class MakerMagicHandler {

    private MakerMagicHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MakerMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // Cancelling the fall event drops the fall's damage entirely rather than reducing it.
        if (MakerForms.fallProtected(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Adds the blade bonus first, then scales the result down if the victim is shielded.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        float blade = MakerForms.bladeBonus(victim, event.getSource());
        if (blade > 0) event.setAmount(event.getAmount() + blade);
        // The shield factor applies to the amount that already includes the blade bonus: 6 damage
        // with a bonus of 2 and a factor of 0.5 gives (6 + 2) × 0.5 = 4.
        if (!MakerMagic.shielded(victim)) return;
        float factor = MakerMagic.shieldMelee(victim, event.getSource());
        // Factors of 1 or more are ignored, so the shield can only lower damage here.
        if (factor < 1.0F) event.setAmount(event.getAmount() * factor);
    }
}
