/*
 * Connects the explosion magic abilities to server events. After every server tick, the blast
 * step, chain reaction and annihilation bloom abilities each get a tickAll pass, in that order. On
 * the server, a landing entity that BlastStepMagic.safeFall reports takes no fall damage.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.AnnihilationBloomMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.BlastStepMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ChainReactionMagic;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ticks the long-running explosion magic abilities once per server tick and cancels the fall
 * damage of entities that {@link BlastStepMagic} marks as safe to land.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ExplosionMagicHandler {
    private ExplosionMagicHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        BlastStepMagic.tickAll(event.getServer());
        ChainReactionMagic.tickAll(event.getServer());
        AnnihilationBloomMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (BlastStepMagic.safeFall(event.getEntity())) {
            // Zeroing both the distance and the multiplier removes the damage whatever height was
            // fallen from.
            event.setDistance(0.0F);
            event.setDamageMultiplier(0.0F);
        }
    }
}
