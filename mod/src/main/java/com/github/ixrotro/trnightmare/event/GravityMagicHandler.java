package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityMagic;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Integração de vida do sistema de Gravidade:
 *
 * <ul>
 *   <li><b>Ticks:</b> avança o estado de {@link GravityMagic} toda tick do servidor.</li>
 *   <li><b>Queda:</b> no início do dano, se a vítima está protegida contra queda, cancela
 *       o dano de {@link DamageTypeTags#IS_FALL}.</li>
 *   <li><b>Desligar:</b> ao parar o servidor, limpa tudo.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GravityMagicHandler {
    private GravityMagicHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        GravityMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops all GravityMagic state on shutdown so none carries into a later server run in the
        // same process.
        GravityMagic.clear();
    }

    /**
     * HIGH priority so fall damage is cancelled before normal-priority listeners react to it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Guard state is only checked on the server.
        if (victim.level().isClientSide()) {
            return;
        }
        if (event.getSource().is(DamageTypeTags.IS_FALL) && GravityMagic.fallGuarded(victim)) {
            event.setCanceled(true);
        }
    }
}
