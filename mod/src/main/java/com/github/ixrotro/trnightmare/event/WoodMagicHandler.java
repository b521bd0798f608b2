/*
 * Drives wood magic from server and damage events. Each server tick advances root lances, wood
 * dragons, deep forests, world trees and wood binds, in that order. When a Wooden Titan's owner
 * rides it, damage coming to the owner is moved onto the titan. Fire damage that lands burns wood
 * binds on the victim.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.DeepForestMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.RootLanceMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodBinds;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WorldTreeMagic;
import com.github.ixrotro.trnightmare.entity.wood.WoodenTitanEntity;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Per-tick upkeep for wood magic, damage redirection for Wooden Titan riders, and burning of wood binds. */
@EventBusSubscriber(modid = "trnightmare")
public final class WoodMagicHandler {

    private WoodMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        RootLanceMagic.tickAll(event.getServer());
        WoodDragonMagic.tickAll(event.getServer());
        DeepForestMagic.tickAll(event.getServer());
        WorldTreeMagic.tickAll(event.getServer());
        WoodBinds.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Redirects only when the damaged entity rides a living titan that it owns; any other
        // rider takes damage normally.
        LivingEntity rider = event.getEntity();
        if (rider.level().isClientSide()) return;
        if (!(rider.getVehicle() instanceof WoodenTitanEntity titan)) return;
        if (!titan.isOwnedBy(rider) || !titan.isAlive()) return;
        DamageSource source = event.getSource();
        // Damage types tagged as bypassing invulnerability still reach the rider.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Damage caused by the titan itself is not redirected back to the titan.
        if (source.getEntity() == titan || source.getDirectEntity() == titan) return;

        // The rider's event is cancelled first, and the same source and amount are then applied to
        // the titan, so the rider takes none of it.
        event.setCanceled(true);
        titan.hurt(source, event.getAmount());
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Burns only when fire damage actually landed, judged by the amount after reductions being
        // above zero.
        if (event.getEntity().level().isClientSide() || event.getNewDamage() <= 0.0F) return;
        if (event.getSource().is(DamageTypeTags.IS_FIRE)) WoodBinds.burn(event.getEntity());
    }
}
