package com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.network.play2client.AsrielFormSyncPayload;
import com.github.ixrotro.trnightmare.network.play2client.AsrielMusicPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The presence UI for one Asriel boss — the vanilla boss-bar (name + form
 * progress) shown to players near it, plus the boss music, kept up while
 * Dreemurr is active and torn down when it ends.
 *
 * <p>The bar name is {@code <name> Dreemur} wrapped in the
 * {@code <rainb><turb><wave><neon>} tags, and the music start/stop is an
 * {@link AsrielMusicPayload} handled on the client. So nothing here names a
 * client class.
 */
public final class AsrielPresence {

    /** Insertion marker set on the bar title's style. */
    public static final String BOSS_BAR_MARKER = "trnightmare:asriel_boss_bar";
    /** ` Dreemur` suffix appended to the asriel's name for the bar title. */
    private static final String NAME_SUFFIX = " Dreemur";

    /**
     * One bar per asriel, keyed by its UUID. It is created lazily on the first tick and dropped by
     * stop, onLogout or clear.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
    /** Per-asriel set of players currently sent the music start payload. */
    private static final Map<UUID, Set<UUID>> LISTENERS = new HashMap<>();

    private AsrielPresence() {}

    /**
     * Tick the player-facing presence for {@code asriel}: update the bar
     * progress on every call; when {@code refresh} is set also reconcile the
     * in-range player set, push music start/stop and sync the form.
     */
    static void tick(LivingEntity asriel, ManasSkillInstance instance, boolean refresh) {
        // The title is built only when the bar is created, so a later rename does not change it
        // until stop has removed the bar.
        ServerBossEvent bar = BARS.computeIfAbsent(asriel.getUUID(), u -> createBar(asriel));

        // Progress moves every tick. The audience, music and form sync are only reconciled on
        // refresh ticks, so membership can lag by one refresh interval.
        bar.setProgress(AsrielCore.formProgress(instance, asriel));
        if (!refresh) return;

        List<ServerPlayer> audience = audience(asriel);
        // Drop players no longer in the audience from the visible bar.
        for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
            if (!audience.contains(p)) bar.removePlayer(p);
        }

        Set<UUID> listeners = LISTENERS.computeIfAbsent(asriel.getUUID(), u -> new HashSet<>());
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer p : audience) {
            bar.addPlayer(p);
            present.add(p.getUUID());
            // Set.add is true only when the player was not already listening, so music start goes
            // out once per entry into range rather than on every refresh.
            if (listeners.add(p.getUUID())) {
                PacketDistributor.sendToPlayer(p, new AsrielMusicPayload(asriel.getId(), true));
            }
        }
        // Stop music for anyone who left the audience (or logged off mid-range).
        MinecraftServer server = asriel.getServer();
        // Every listener not in this refresh's audience is dropped. Only players still online get
        // a stop payload; the others are simply forgotten.
        listeners.removeIf(id -> {
            if (present.contains(id)) return false;
            ServerPlayer gone = server != null ? server.getPlayerList().getPlayer(id) : null;
            if (gone != null) {
                PacketDistributor.sendToPlayer(gone, new AsrielMusicPayload(asriel.getId(), false));
            }
            return true;
        });

        // Send the current phase to every client tracking the asriel.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(asriel,
                new AsrielFormSyncPayload(asriel.getId(), AsrielDreemurrSkill.phase(instance)));
    }

    /**
     * Tear down the presence for an Asriel: clear the bar and send a music
     * stop to every player that was listening. Without a server only the
     * bookkeeping is dropped.
     */
    static void stop(LivingEntity asriel) {
        // Removing the entries, rather than just emptying them, makes a later tick build a fresh
        // bar and listener set.
        ServerBossEvent bar = BARS.remove(asriel.getUUID());
        if (bar != null) bar.removeAllPlayers();

        Set<UUID> listeners = LISTENERS.remove(asriel.getUUID());
        MinecraftServer server = asriel.getServer();
        if (listeners != null && server != null) {
            for (UUID id : listeners) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null) {
                    PacketDistributor.sendToPlayer(p, new AsrielMusicPayload(asriel.getId(), false));
                }
            }
        }

        // Reset the synced form to phase 0 so no client clings to a stale form.
        if (!asriel.level().isClientSide()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(asriel,
                    new AsrielFormSyncPayload(asriel.getId(), 0));
        }
    }

    /**
     * On logout: drop this player from every bar/listener AND, if they have
     * an Asriel presence of their own, run its full {@link #stop} teardown
     * (clear the bar, send the remaining listeners a music-stop).
     */
    public static void onLogout(ServerPlayer player) {
        // The asriel can be the logging-out player itself, since both maps are keyed by the
        // asriel's UUID. Its own teardown runs first, then the player is dropped from every other
        // asriel's bar and listeners.
        if (BARS.containsKey(player.getUUID()) || LISTENERS.containsKey(player.getUUID())) {
            stop(player);
        }
        for (ServerBossEvent bar : BARS.values()) {
            bar.removePlayer(player);
        }
        for (Set<UUID> listeners : LISTENERS.values()) {
            listeners.remove(player.getUUID());
        }
    }

    /** Full reset on server stop. */
    public static void clear() {
        // Clear each bar's viewers before dropping the map, so no client is left showing an
        // orphaned bar.
        BARS.values().forEach(ServerBossEvent::removeAllPlayers);
        BARS.clear();
        LISTENERS.clear();
    }

    /** Build the boss bar with its tagged, bold name. */
    private static ServerBossEvent createBar(LivingEntity asriel) {
        String base = asriel instanceof Player p ? p.getGameProfile().getName() : asriel.getName().getString();
        Component title = Component.literal("<rainb><turb><wave><neon>" + base + NAME_SUFFIX)
                .withStyle(style -> style.withBold(true).withInsertion(BOSS_BAR_MARKER));
        ServerBossEvent bar = new ServerBossEvent(title, BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
        bar.setDarkenScreen(false);
        return bar;
    }

    /** Players within the presence radius of {@code asriel}, plus the asriel itself if it is a player. */
    private static List<ServerPlayer> audience(LivingEntity asriel) {
        List<ServerPlayer> out = new ArrayList<>();
        // On a client level the audience is empty, so a refresh removes everyone from the bar and
        // stops their music.
        if (!(asriel.level() instanceof ServerLevel level)) return out;
        double r = AsrielDreemurrSkill.cfg().presenceRadius;
        for (ServerPlayer p : level.players()) {
            // Squared distances avoid a sqrt. For example, radius 32 gives a limit of 1024. A
            // player asriel is always in its own audience.
            if (p == asriel || p.distanceToSqr(asriel) <= r * r) out.add(p);
        }
        return out;
    }
}
