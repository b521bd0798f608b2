/*
 * Plays the Asriel battle music while at least one source has asked for it: an intro first, then a
 * looping track once the intro ends. onMusic keeps the set of requesting source ids and stops
 * everything when it empties; the client tick starts the intro, silences vanilla music and starts
 * the loop; logging out clears all requests. The intro and loop instances are held so they can be
 * stopped later.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.registry.NightmareSounds;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class AsrielMusicClient {

	/**
	 * Ticks the intro must run before its inactivity is taken to mean it finished, so a
	 * just-queued intro is not mistaken for a finished one.
	 */
	private static final int START_GRACE_TICKS = 40;

	private static final IntOpenHashSet SOURCES = new IntOpenHashSet();

	@Nullable
	private static SoundInstance intro;

	@Nullable
	private static SoundInstance loop;

	private static int introTicks;

	private AsrielMusicClient() {
	}

	public static void onMusic(int sourceId, boolean play) {
		if (play)
			SOURCES.add(sourceId);
		else
			SOURCES.remove(sourceId);

		if (SOURCES.isEmpty())
			stop();
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		if (SOURCES.isEmpty())
			return;

		Minecraft mc = Minecraft.getInstance();
		// With record volume at 0 nothing starts and vanilla music is left alone.
		if (mc.options.getSoundSourceVolume(SoundSource.RECORDS) <= 0F)
			return;

		// Called every tick while music is requested, so vanilla music cannot start over the
		// track.
		mc.getMusicManager().stopPlaying();

		if (intro == null) {
			intro = play(NightmareSounds.ASRIEL_HOPES_AND_DREAMS.get(), false);
			introTicks = 0;
			return;
		}

		introTicks++;
		// The loop starts at most once, after the grace period and only when the intro is no
		// longer active.
		if (loop == null && introTicks > START_GRACE_TICKS && !mc.getSoundManager().isActive(intro))
			loop = play(NightmareSounds.ASRIEL_HOPES_AND_DREAMS_LOOP.get(), true);
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		SOURCES.clear();
		stop();
	}

	private static SoundInstance play(SoundEvent event, boolean looping) {
		// No attenuation and a relative position at the origin make the track play at full volume
		// wherever the listener is.
		SoundInstance sound = new SimpleSoundInstance(
				event.getLocation(), SoundSource.RECORDS, 1F, 1F,
				RandomSource.create(), looping, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true);
		Minecraft.getInstance().getSoundManager().play(sound);
		return sound;
	}

	private static void stop() {
		Minecraft mc = Minecraft.getInstance();
		if (intro != null) {
			mc.getSoundManager().stop(intro);
			intro = null;
		}
		if (loop != null) {
			mc.getSoundManager().stop(loop);
			loop = null;
		}
	}
}
