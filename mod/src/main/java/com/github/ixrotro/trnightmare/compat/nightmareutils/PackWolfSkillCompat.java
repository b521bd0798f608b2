/*
 * Registers a NightmareUtils autocaster that lets pack-leader direwolves cast Black Lightning. A
 * mob qualifies when it is a DirewolfEntity, carries the trnightmare.lord_of_magewolves.leader
 * persistent flag, and is accepted by LordOfMagewolvesHelper.isPackWolf with a null second
 * argument. The same predicate gates both the autocaster and the reflective adapter, whose skill
 * filter admits only the Black Lightning id.
 */
package com.github.ixrotro.trnightmare.compat.nightmareutils;

import com.github.ixrotro.trnightmare.ability.skill.unique.LordOfMagewolvesHelper;

import dev.shadowako.nightmareutils.api.NightmareUtilsApi;
import dev.shadowako.nightmareutils.integration.ReflectiveManascoreMobSkillAdapter;

import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public final class PackWolfSkillCompat {
	private static final ResourceLocation GATE =
			ResourceLocation.fromNamespaceAndPath("trnightmare", "pack_wolf_autocast");

	/**
	 * Created on the first rng call; each draw comes from the calling thread's ThreadLocalRandom.
	 */
	private static final class LazyRNG {
		static final RandomGenerator INSTANCE = () -> ThreadLocalRandom.current().nextLong();
	}

	private static RandomGenerator rng() {
		return LazyRNG.INSTANCE;
	}

	private PackWolfSkillCompat() {}

	public static void register() {
		var adapter = new ReflectiveManascoreMobSkillAdapter(
				mob -> mob instanceof Mob m && isPackLeaderWolf(m),
				id -> id.equals(ExtraSkills.BLACK_LIGHTNING.getId()));

		NightmareUtilsApi.registerAutocaster(
				mob -> mob instanceof Mob m && isPackLeaderWolf(m),
				adapter,
				rng(),
				96.0D * 96.0D,
				GATE,
				10);
	}

	private static boolean isPackLeaderWolf(Mob mob) {
		return mob instanceof DirewolfEntity
				&& mob.getPersistentData().getBoolean("trnightmare.lord_of_magewolves.leader")
				&& LordOfMagewolvesHelper.isPackWolf(mob, null);
	}
}
