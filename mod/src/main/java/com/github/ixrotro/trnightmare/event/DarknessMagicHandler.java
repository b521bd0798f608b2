/*
 * Relays NeoForge server events to the dark-magic code. After each server tick it passes the
 * server to DarknessMagic.tickAll, and it hands each incoming-damage and attack event unchanged to
 * DarkCloakedBladeMagic.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.dark.DarkCloakedBladeMagic;
import com.github.ixrotro.trnightmare.ability.magic.dark.DarknessMagic;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ticks the server-side {@link DarknessMagic} state and forwards damage and attack
 * events to {@link DarkCloakedBladeMagic}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DarknessMagicHandler {

    private DarknessMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        DarknessMagic.tickAll(event.getServer());
    }

    /**
     * HIGHEST priority lets DarkCloakedBladeMagic see and change a hit before lower-priority
     * damage listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DarkCloakedBladeMagic.onIncomingDamage(event);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        DarkCloakedBladeMagic.onAttack(event);
    }
}
