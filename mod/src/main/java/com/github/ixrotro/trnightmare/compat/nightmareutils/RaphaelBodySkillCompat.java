/*
 * Registers a NightmareUtils autocaster, under the nightmareutils:raphael_body gate, for
 * server-side mobs that carry the ego_body persistent flag, and hands the choice and casting of
 * skills to RaphaelIntegratedBodyMobAdapter.
 */
package com.github.ixrotro.trnightmare.compat.nightmareutils;

import dev.shadowako.nightmareutils.api.NightmareUtilsApi;

import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * Autocaster registration for ego body mobs flagged with {@code ego_body}.
 */
public final class RaphaelBodySkillCompat {
	private static final class LazyRNG {
		static final RandomGenerator INSTANCE = () -> ThreadLocalRandom.current().nextLong();
	}

	private static RandomGenerator rng() {
		return LazyRNG.INSTANCE;
	}

	private static final ResourceLocation GATE =
			ResourceLocation.fromNamespaceAndPath("nightmareutils", "raphael_body");

	public static void register() {
		NightmareUtilsApi.registerAutocaster(
				mob -> mob instanceof Mob m && isRaphaelBody(m),
				new RaphaelIntegratedBodyMobAdapter(),
				rng(),
				96.0D * 96.0D,
				GATE,
				10);
	}

	/**
	 * The client-side check keeps the predicate false for a mob's client copy, and a null mob is
	 * rejected rather than dereferenced.
	 */
	private static boolean isRaphaelBody(Mob mob) {
		return mob != null && !mob.level().isClientSide()
				&& mob.getPersistentData().getBoolean("ego_body");
	}
}
