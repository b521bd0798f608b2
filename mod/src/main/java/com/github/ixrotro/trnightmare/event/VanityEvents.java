/*
 * Server-side hooks for the vanity injection effect kept by VanityMining: holy damage on an
 * affected entity purges it, logging out ends it, and a once-per-second server tick calls tickAll.
 * The handlers keep no state of their own; all bookkeeping lives in VanityMining.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityMining;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class VanityEvents {

    private VanityEvents() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Purging only runs on the logical server, so client copies of the damage event are
        // ignored.
        if (entity.level().isClientSide()) return;
        if (!entity.hasEffect(NightmareMobEffects.VANITY_INJECTION)) return;
        // The damage is not cancelled; the holy hit still goes ahead after purgeByHoly runs.
        if (TensuraDamageHelper.isHoly(event.getSource())) {
            VanityMining.purgeByHoly(entity);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs for every player who logs out, whether or not they have the effect, and passes
        // false as the second argument.
        VanityMining.end(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // At 20 server ticks per second, tickAll runs on ticks 0, 20, 40 and so on, once a second.
        if ((event.getServer().getTickCount() % 20) != 0) return;
        VanityMining.tickAll();
    }
}
