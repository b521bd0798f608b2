package com.github.ixrotro.trnightmare.ability.skill.unique.concerto;

import com.github.ixrotro.trnightmare.config.ability.skill.ConcertoConfig;
import com.github.ixrotro.trnightmare.network.play2client.ConcertoSongPacket;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.JukeboxSong;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Plays a holder's bonded jukebox song as positional sound. The sound is sent
 * to nearby clients ({@link ConcertoSongPacket}) and re-sent periodically by a
 * server-tick heartbeat until the song ends, the holder dies or is removed.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ConcertoMusic {

    /**
     * Key in the persistent-data tag that holds the bonded song's registry id as a string.
     */
    private static final String TAG_SONG = "trnightmare_concerto_song";
    /** Heartbeat cadence in ticks (2 s). */
    private static final int HEARTBEAT = 40;

    /** Songs currently playing, by holder UUID. */
    private static final Map<UUID, Playing> PLAYING = new HashMap<>();

    /**
     * session is a random id drawn per play and sent with every packet. until is the game time at
     * which the song expires.
     */
    private record Playing(LivingEntity entity, ResourceLocation sound, long session, long until) {
    }

    private ConcertoMusic() {
    }

    /** The bonded song, or null when none is bonded. */
    public static @Nullable Holder<JukeboxSong> song(LivingEntity entity) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        // A stored id that fails to parse, or that is no longer registered, both yield null.
        ResourceLocation id = data.contains(TAG_SONG)
                ? ResourceLocation.tryParse(data.getString(TAG_SONG)) : null;
        if (id == null) return null;
        return entity.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG)
                .getHolder(id).orElse(null);
    }

    /** Bond a song and stop whatever was playing. */
    public static boolean setSong(LivingEntity entity, Holder<JukeboxSong> song) {
        ResourceKey<JukeboxSong> key = song.unwrapKey().orElse(null);
        if (key == null) return false;
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        // The tag is written back through setData so the attachment holds the updated data.
        data.putString(TAG_SONG, key.location().toString());
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
        // Rebonding stops the old song. The new one only sounds on the next play().
        stop(entity);
        return true;
    }

    /** Unbond the song. */
    public static boolean clearSong(LivingEntity entity) {
        CompoundTag data = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        boolean had = data.contains(TAG_SONG);
        data.remove(TAG_SONG);
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
        stop(entity);
        return had;
    }

    /** Start the bonded song's playback (idempotent while one is running) and send it out. */
    public static void play(LivingEntity holder, ServerLevel level) {
        // Keyed by UUID, so a second play() while one is running does nothing.
        if (PLAYING.containsKey(holder.getUUID())) return;
        Holder<JukeboxSong> song = song(holder);
        if (song == null) return;
        ResourceLocation sound = song.value().soundEvent().value().getLocation();
        Playing playing = new Playing(holder, sound, level.getRandom().nextLong(),
                level.getGameTime() + song.value().lengthInTicks());
        PLAYING.put(holder.getUUID(), playing);
        send(playing, true);
    }

    /** Stop a holder's playback; true only when they were actually playing. */
    public static boolean stop(LivingEntity holder) {
        Playing playing = PLAYING.remove(holder.getUUID());
        if (playing == null) return false;
        send(playing, false);
        return true;
    }

    /** The song range, read from the config on each send. */
    private static float range() {
        // The configured range is clamped to at least 16 blocks.
        return (float) Math.max(16.0, ConcertoConfig.get().songRange);
    }

    /** Send (or stop) the sound to players near the holder's current position. */
    private static void send(Playing playing, boolean active) {
        LivingEntity entity = playing.entity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        float range = range();
        // Packets go to players within range + 16, and range / 16 is sent as the volume. A range
        // of 48 gives volume 3.0, sent to players within 64 blocks.
        PacketDistributor.sendToPlayersNear(level, null, entity.getX(), entity.getY(), entity.getZ(),
                range + 16.0,
                new ConcertoSongPacket(entity.getId(), playing.sound(), range / 16.0F,
                        playing.session(), active));
    }

    /** The heartbeat: re-send every playing song and expire the finished ones. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PLAYING.isEmpty()) return;
        Iterator<Playing> it = PLAYING.values().iterator();
        while (it.hasNext()) {
            Playing playing = it.next();
            LivingEntity entity = playing.entity();
            // Each entry reads the game time of its holder's own level.
            long now = entity.level().getGameTime();
            if (!entity.isAlive() || entity.isRemoved() || now >= playing.until()) {
                // Removal goes through the iterator so the map is not modified while iterating.
                // The stop packet is still sent for the removed entry.
                it.remove();
                send(playing, false);
            } else if (now % HEARTBEAT == 0L) {
                send(playing, true);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Client-side death events are ignored. Playback state lives only on the server.
        if (event.getEntity().level().isClientSide) return;
        stop(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        stop(event.getEntity());
    }

    /** Drop the playback entry on a dimension change without notifying clients. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // With the entry gone, a later play() starts fresh instead of being skipped.
        PLAYING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // The map is cleared without sending stop packets.
        PLAYING.clear();
    }
}
