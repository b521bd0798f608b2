package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps the Core Damage effect of an entity in sync on the clients tracking it, by
 * sending the vanilla mob effect update and remove packets.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CoreDamageSyncHandler {
    private CoreDamageSyncHandler() {}

    /** Sends the entity's current Core Damage to all clients tracking it. */
    public static void sync(LivingEntity entity) {
        // Only the server broadcasts. On the client this does nothing.
        if (!(entity.level() instanceof ServerLevel level)) return;
        MobEffectInstance core = entity.getEffect(NightmareMobEffects.CORE_DAMAGE);
        // Without the effect nothing is sent; removal goes through clear instead.
        if (core != null) {
            // Sent to the clients tracking this entity, so they show the effect's current state.
            level.getChunkSource().broadcast(entity, new ClientboundUpdateMobEffectPacket(
                    entity.getId(), core, false));
        }
    }

    private static void clear(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        level.getChunkSource().broadcast(entity, new ClientboundRemoveMobEffectPacket(
                entity.getId(), NightmareMobEffects.CORE_DAMAGE));
    }

    /** The effect was removed — remove it on tracking clients too. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectRemove(MobEffectEvent.Remove event) {
        if (event.getEffect().is(NightmareMobEffects.CORE_DAMAGE.getKey())) clear(event.getEntity());
    }

    /** The effect expired — remove it on tracking clients too. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        MobEffectInstance instance = event.getEffectInstance();
        // The expired instance may be null, so it is checked before the effect type.
        if (instance != null && instance.is(NightmareMobEffects.CORE_DAMAGE)) clear(event.getEntity());
    }

    /**
     * A client that starts tracking an already-afflicted entity is sent the current
     * Core Damage when tracking begins.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only living targets can carry the effect, and only server players have a connection to
        // send on.
        if (!(event.getTarget() instanceof LivingEntity target)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        MobEffectInstance core = target.getEffect(NightmareMobEffects.CORE_DAMAGE);
        if (core != null) {
            // Sent only to the player who just started tracking. Others already got it through
            // sync.
            player.connection.send(new ClientboundUpdateMobEffectPacket(target.getId(), core, false));
        }
    }
}
