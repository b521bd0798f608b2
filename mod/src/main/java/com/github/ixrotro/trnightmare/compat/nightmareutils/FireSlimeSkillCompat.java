/*
 * Registers a NightmareUtils autocaster that lets slimes flagged with the trnightmare.magma_slime
 * persistent boolean cast Fire Breath. The same predicate chooses the mobs the autocaster acts on
 * and the mobs the reflective adapter serves. The adapter's skill filter admits only the Fire
 * Breath id.
 */
package com.github.ixrotro.trnightmare.compat.nightmareutils;

import dev.shadowako.nightmareutils.api.NightmareUtilsApi;
import dev.shadowako.nightmareutils.integration.ReflectiveManascoreMobSkillAdapter;

import io.github.manasmods.tensura.entity.monster.SlimeEntity;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;

import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public final class FireSlimeSkillCompat {
	private static final ResourceLocation GATE =
			ResourceLocation.fromNamespaceAndPath("trnightmare", "fire_slime_autocast");

	/**
	 * Holder class, so the generator is created on the first rng call; each draw delegates to the
	 * calling thread's ThreadLocalRandom.
	 */
	private static final class LazyRNG {
		static final RandomGenerator INSTANCE = () -> ThreadLocalRandom.current().nextLong();
	}

	private static RandomGenerator rng() {
		return LazyRNG.INSTANCE;
	}

	private FireSlimeSkillCompat() {}

	public static void register() {
		var adapter = new ReflectiveManascoreMobSkillAdapter(
				mob -> mob instanceof Mob m && isFireSlime(m),
				id -> id.equals(SpiritualMagics.FIRE_BREATH.getId()));

		NightmareUtilsApi.registerAutocaster(
				mob -> mob instanceof Mob m && isFireSlime(m),
				adapter,
				rng(),
				48.0D * 48.0D,
				GATE,
				15);
	}

	private static boolean isFireSlime(Mob mob) {
		return mob instanceof SlimeEntity && mob.getPersistentData().getBoolean("trnightmare.magma_slime");
	}
}
