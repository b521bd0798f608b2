/*
 * Connects game events to the Imitator feature on the server side. On login the player's own
 * disguise is restored first and the presence tracker is then told the player joined; logout
 * notifies the tracker first and then handles the player's own logout. Every 20 ticks a server
 * player's stale temporary skills are pruned. Stage crew entities joining a level get their
 * appearance restored from persistent data, possessed non-player entities lose tagged temporary
 * skills, and chat from players with an active identity is rebroadcast as a system message under
 * their display name.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.event.TensuraEntityEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Event entry points: restore stage crew, restore disguises at login, track
 * presence, prune and strip temporary skills, and relay chat under the
 * spoofed name.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ImitatorHandler {

    private ImitatorHandler() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored. The restore runs on the server executor rather than
        // inside the join event.
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living
                && StageCrewAppearanceHelper.isStageCrew(living)) {
            level.getServer().execute(() -> StageCrewAppearanceHelper.restoreFromPersistent(living, level));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The joining player's own disguise is handled first, then the presence tracker is told
        // that this player came online.
        ImitatorDisguiseHelper.onPlayerLogin(event);
        if (event.getEntity() instanceof ServerPlayer joined) {
            ImitatorPresenceTracker.onImitatedPlayerLogin(joined);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The reverse of the login order: the tracker hears that this player left before the
        // player's own logout handling runs.
        if (event.getEntity() instanceof ServerPlayer leaving) {
            ImitatorPresenceTracker.onImitatedPlayerLogout(leaving);
        }
        ImitatorDisguiseHelper.onPlayerLogout(event);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks per player, counted on the player's own tick count, so
        // different players are pruned at different moments.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }
        ImitatorSkillGrantHelper.pruneStale(player);
    }

    // On possession, temporary imitated skills are removed from a non-player target.
    public static void register() {
        TensuraEntityEvents.POSSESSION_EVENT.register((target, possessor) -> {
            // Players are skipped. The callback always returns pass, so this handler never changes
            // the outcome of the possession.
            if (target != null && !(target instanceof Player)
                    && !target.level().isClientSide()) {
                ImitatorSkillGrantHelper.forgetTagged(target);
                ArtistSkillGrantHelper.forgetTagged(target);
            }
            return EventResult.pass();
        });
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Chat from players without an active identity goes through unchanged.
        if (!ImitatorIdentityState.isActive(player)) {
            return;
        }
        Component spoofed = player.getDisplayName();
        Component message = event.getMessage();
        // The original chat event is cancelled and replaced by a system message of the form <name>
        // message, carrying the player's display name. The false flag sends it to chat rather than
        // the action bar.
        event.setCanceled(true);
        player.server.getPlayerList().broadcastSystemMessage(
                Component.literal("<").append(spoofed).append("> ").append(message), false);
    }
}
