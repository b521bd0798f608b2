/*
 * Sends the adding, removal and expiry of the HEAVYMETAL and DRAGONIZATION effects to clients
 * tracking the affected entity. It also sends the current instances to a player who starts
 * tracking that entity. The three effect listeners broadcast to whoever is tracking at that
 * moment, so onStartTracking is what brings later viewers up to date. Every other effect is
 * ignored.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class HeavyMetalSyncHandler {
  private HeavyMetalSyncHandler() {
  }

  private static void clear(LivingEntity entity, Holder<MobEffect> effect) {
    if (entity.level() instanceof ServerLevel level) {
      level.getChunkSource().broadcast(entity, new ClientboundRemoveMobEffectPacket(entity.getId(), effect));
    }
  }

  /**
   * Selects the only two effects this class sends.
   */
  private static boolean synced(MobEffectInstance instance) {
    return instance.is(NightmareMobEffects.HEAVYMETAL) || instance.is(NightmareMobEffects.DRAGONIZATION);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onEffectAdded(MobEffectEvent.Added event) {
    MobEffectInstance instance = event.getEffectInstance();
    // Only server levels have a chunk source that can broadcast, so client-side events stop here.
    if (instance == null || !synced(instance) || !(event.getEntity().level() instanceof ServerLevel level)) {
      return;
    }
    level.getChunkSource()
        .broadcast(event.getEntity(), new ClientboundUpdateMobEffectPacket(event.getEntity().getId(), instance, false));
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onEffectRemove(MobEffectEvent.Remove event) {
    // The effect is matched by registry key, and the registered holder is passed on, so the packet
    // names the same effect the client knows.
    if (event.getEffect().is(NightmareMobEffects.HEAVYMETAL.getKey())) {
      clear(event.getEntity(), NightmareMobEffects.HEAVYMETAL);
    } else if (event.getEffect().is(NightmareMobEffects.DRAGONIZATION.getKey())) {
      clear(event.getEntity(), NightmareMobEffects.DRAGONIZATION);
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onEffectExpired(MobEffectEvent.Expired event) {
    MobEffectInstance instance = event.getEffectInstance();
    if (instance == null || !synced(instance)) {
      return;
    }
    // The instance's own holder is safe to pass here because synced() has just limited it to one
    // of the two effects.
    clear(event.getEntity(), instance.getEffect());
  }

  @SubscribeEvent
  public static void onStartTracking(PlayerEvent.StartTracking event) {
    // Only a server player watching a living entity can receive the packets, and only living
    // entities carry effects.
    if (!(event.getTarget() instanceof LivingEntity target) || !(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }

    MobEffectInstance metal = target.getEffect(NightmareMobEffects.HEAVYMETAL);
    if (metal != null) {
      player.connection.send(new ClientboundUpdateMobEffectPacket(target.getId(), metal, false));
    }
    MobEffectInstance dragon = target.getEffect(NightmareMobEffects.DRAGONIZATION);
    if (dragon != null) {
      player.connection.send(new ClientboundUpdateMobEffectPacket(target.getId(), dragon, false));
    }
  }
}
