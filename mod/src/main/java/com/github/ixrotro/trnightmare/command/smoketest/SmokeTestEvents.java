package com.github.ixrotro.trnightmare.command.smoketest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Live-fire edges for the smoke test.
 * <ul>
 *   <li>{@link ServerTickEvent.Post} drives the active session.</li>
 *   <li>{@link LivingDeathEvent} at {@code HIGHEST} cancels deaths of entities the session owns and
 *       reports them to the session.</li>
 *   <li>Logout / server stop end the session through its {@code end} path.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SmokeTestEvents {
  /**
   * Holds only static event handlers and is never instantiated.
   */
  private SmokeTestEvents() {}

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    SmokeTestSession.tickActive(event.getServer());
  }

  // HIGHEST so the death is cancelled before other handlers see it; the cancelled entity survives.
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onLivingDeath(LivingDeathEvent event) {
    SmokeTestSession session = SmokeTestSession.active();
    LivingEntity entity = event.getEntity();
    // With no active session every death passes through. Client-side deaths and entities the
    // session does not own are also left alone.
    if (session == null || entity.level().isClientSide() || !session.owns(entity)) return;

    event.setCanceled(true);
    session.onLivingDeath(entity, event.getSource().getMsgId());
  }

  @SubscribeEvent
  public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
    SmokeTestSession session = SmokeTestSession.active();
    // Only the session's own player logging out ends the session. Other players leaving are
    // ignored.
    if (session != null
        && event.getEntity() instanceof ServerPlayer player
        && player.getUUID().equals(session.playerId())) {
      session.end("player logged out", player);
    }
  }

  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    SmokeTestSession session = SmokeTestSession.active();
    if (session != null) {
      // The player may be null here when not online, and end receives that null.
      session.end("server stopping", event.getServer().getPlayerList().getPlayer(session.playerId()));
    }
  }
}
