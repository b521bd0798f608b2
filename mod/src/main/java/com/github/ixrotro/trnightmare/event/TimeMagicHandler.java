package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.time.JuliusMagic;
import com.github.ixrotro.trnightmare.ability.magic.time.TimeMagic;

import net.minecraft.server.level.ServerPlayer;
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
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Time magic's event hooks: the per-tick upkeep of {@link JuliusMagic} and {@link TimeMagic}, the hits and debuffs
 * they record, the Future Glimpse dodge, and the end of a caster's spells at death or logout.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TimeMagicHandler {

    private TimeMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        JuliusMagic.tickAll(event.getServer());
        TimeMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The state is static, so it is dropped before a later server in the same process.
        JuliusMagic.clear();
        TimeMagic.clear();
    }

    /** A heavy or lethal hit on a Glimpse holder is negated before other listeners see it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (JuliusMagic.tryGlimpseDodge(event.getEntity(), event.getSource(), event.getAmount())) event.setCanceled(true);
    }

    /** Damage that landed: a wound for Chronoanastasis, melee Time Steal reserve, and a Temporal Echo. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        JuliusMagic.onDamageDealt(event.getEntity(), event.getSource(), event.getNewDamage());
        TimeMagic.onHit(event.getEntity(), event.getSource(), event.getNewDamage());
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (event.getEntity().level().isClientSide()) return;
        JuliusMagic.onEffectAdded(event.getEntity(), event.getEffectInstance(), event.getOldEffectInstance());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        JuliusMagic.onGone(entity, false);
        TimeMagic.onCasterGone(entity.getServer(), entity);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        JuliusMagic.onGone(player, true);
        TimeMagic.onCasterGone(player.getServer(), player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) JuliusMagic.onRespawn(player);
    }
}
