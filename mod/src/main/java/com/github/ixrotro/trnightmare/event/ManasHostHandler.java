/*
 * Server-side glue for the Manas host mechanic, handing off to the Manas and Divine Wisdom Core
 * helpers. Chat either starts the awaken flow or relays an awakened Manas's words under its host's
 * name. Death and logout end host sessions from whichever side is leaving. Per-player ticks drive
 * the Manas and session helpers, and a once-per-second server tick runs the cooldown reductions
 * for boosted and merged host skills.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.ManasHostSessionHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.ConceptualExistenceHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHostManagementHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Handles the Chat Bridge, death-cleanup, logout-cleanup and ticking for the Manas host mechanic.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ManasHostHandler {
    private ManasHostHandler() {}

    // ── Chat bridge ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        String raw = event.getRawText();

        // Awaken flow initiated via chat.
        if (ManasHostSessionHelper.parseAwakenChat(raw)) {
            var manasName = ManasHostSessionHelper.manasNameFromAwakenChat(raw);
            if (ManasHostSessionHelper.tryAwaken(sender, manasName)) {
                event.setCanceled(true);
            }
            return;
        }

        // Awakened Manas speaks under their host's name
        if (ManasHostSessionHelper.isAwakened(sender) && DivineWisdomCoreHelper.isManasRace(sender)) {
            UUID hostUUID = DivineWisdomCoreHelper.getHostUuid(sender);
            if (hostUUID == null) return; // Awakened but no host yet

            LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(sender, hostUUID);
            if (host instanceof ServerPlayer hostPlayer) {
                MutableComponent oocMessage = Component.literal(raw).withStyle(ChatFormatting.ITALIC);
                Component bridgeMessage = Component.literal("<")
                        .append(hostPlayer.getDisplayName())
                        .append("> ")
                        .append(oocMessage);

                event.setCanceled(true);
                // The second argument false sends the bridged line to the chat log rather than the
                // action bar overlay.
                sender.server.getPlayerList().broadcastSystemMessage(bridgeMessage, false);
            }
            return;
        }
    }

    // ── Death cleanup ────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        ManasHostSessionHelper.cleanupOnDeath(sp);
    }

    // ── Logout cleanup ───────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // The first branch covers a Manas leaving while hosting: the session is ended from its
        // side and it leaves host mode. The else branch covers a host leaving: its linked Manas is
        // told if online, and the host skill is taken away. PlayerManasHelper.onLogout runs in
        // every case.
        if (DivineWisdomCoreHelper.isManasRace(sp) && DivineWisdomCoreHelper.isHosting(sp)) {
            var host = DivineWisdomCoreHelper.resolveHost(sp, DivineWisdomCoreHelper.getHostUuid(sp));
            ManasHostSessionHelper.onHostingEnded(sp, host);
            DivineWisdomCoreHelper.exitHostMode(sp);
        } else if (sp.getPersistentData().hasUUID("ManasHostManasUUID")) {
            var manasUUID = sp.getPersistentData().getUUID("ManasHostManasUUID");
            var manas = sp.server.getPlayerList().getPlayer(manasUUID);
            if (manas != null) {
                ManasHostSessionHelper.onHostingEnded(manas, sp);
            }
            ManasHostSessionHelper.revokeHostSkill(sp);
        }
        PlayerManasHelper.onLogout(sp);
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Per player, the Manas state ticks before the host session on every server tick.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        PlayerManasHelper.tick(sp);
        ManasHostSessionHelper.tick(sp);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Boosted and merged host skills lose one more second of cooldown each second.
        if (event.getServer().getTickCount() % 20 != 0) return;
        ConceptualExistenceHelper.tickAllSupportedCooldowns(event.getServer());
        DivineWisdomCoreHelper.tickAllEgoBoostedCooldowns(event.getServer());
        DivineWisdomCoreHostManagementHelper.tickAllMergedCooldowns(event.getServer());
    }
}
