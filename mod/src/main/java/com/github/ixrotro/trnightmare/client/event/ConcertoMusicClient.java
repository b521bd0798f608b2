package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.network.play2client.ConcertoSongPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Plays the song audio announced by {@link ConcertoSongPacket}: one sound per
 * entity, anchored to it. A packet with the same session refreshes the song;
 * a new session replaces it; a stop packet or a lapse of packets fades it out.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ConcertoMusicClient {

    /**
     * No packet for this many game ticks means the stop packet never arrived;
     * the song is faded out.
     */
    private static final int STALE_TICKS = 100;

    /** The fade-out length, in sound ticks. */
    private static final float FADE_TICKS = 30F;

    /**
     * The session identifies one song. lastHeard is the game time of its latest packet.
     */
    private static final class Entry {
        final long session;
        final SongSound sound;
        long lastHeard;

        Entry(long session, SongSound sound, long lastHeard) {
            this.session = session;
            this.sound = sound;
            this.lastHeard = lastHeard;
        }
    }

    /** entity id -> the live song. */
    private static final Map<Integer, Entry> SONGS = new HashMap<>();

    /** Follows the entity; stops when it is removed or the fade-out ends. */
    private static final class SongSound extends AbstractTickableSoundInstance {

        private final Entity entity;
        private final float fullVolume;
        /**
         * Runs from 1 to 0 once fading is set. After 15 of the 30 ticks the volume is half of
         * fullVolume.
         */
        private float fade = 1F;
        private boolean fading;

        SongSound(SoundEvent sound, Entity entity, float volume) {
            super(sound, SoundSource.RECORDS, SoundInstance.createUnseededRandom());
            this.entity = entity;
            this.fullVolume = volume;
            this.volume = volume;
            // When the audio runs out, the entry stays until it goes stale or is stopped. A
            // same-session refresh does not restart it.
            this.looping = false;
            this.attenuation = Attenuation.LINEAR;
            this.x = entity.getX();
            this.y = entity.getY();
            this.z = entity.getZ();
        }

        void fadeOut() {
            this.fading = true;
        }

        @Override
        public void tick() {
            // A removed entity stops the sound at once, without a fade.
            if (entity.isRemoved()) {
                stop();
                return;
            }
            this.x = entity.getX();
            this.y = entity.getY();
            this.z = entity.getZ();
            if (fading) {
                fade -= 1F / FADE_TICKS;
                if (fade <= 0F) {
                    stop();
                } else {
                    volume = fullVolume * fade;
                }
            }
        }
    }

    private ConcertoMusicClient() {
    }

    public static void handle(ConcertoSongPacket packet) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            return;
        }

        Entry entry = SONGS.get(packet.entityId());
        if (!packet.active()) {
            if (entry != null) {
                entry.sound.fadeOut();
                // The sound keeps ticking through its fade after leaving the map.
                SONGS.remove(packet.entityId());
            }
            return;
        }

        long now = level.getGameTime();
        // Same session: just a refresh of the playing song.
        if (entry != null && entry.session == packet.session()) {
            entry.lastHeard = now;
            return;
        }
        if (entry != null) {
            entry.sound.fadeOut();
            SONGS.remove(packet.entityId());
        }
        Entity entity = level.getEntity(packet.entityId());
        // The entity is not loaded here, so nothing is recorded. The next packet of the same
        // session tries again.
        if (entity == null) {
            return;
        }
        var sound = new SongSound(
                SoundEvent.createVariableRangeEvent(packet.sound()), entity, packet.volume());
        mc.getSoundManager().play(sound);
        SONGS.put(packet.entityId(), new Entry(packet.session(), sound, now));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (SONGS.isEmpty()) {
            return;
        }
        var level = Minecraft.getInstance().level;
        if (level == null) {
            SONGS.clear(); // left the world: the sounds die with the level
            return;
        }
        long now = level.getGameTime();
        SONGS.values().removeIf(entry -> {
            // lastHeard 1000 stays until tick 1100 and fades from tick 1101.
            if (now - entry.lastHeard <= STALE_TICKS) {
                return false;
            }
            entry.sound.fadeOut(); // the packet that ends a song was lost
            return true;
        });
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only forgets the entries. Playing sounds are not told to fade here.
        SONGS.clear();
    }
}
