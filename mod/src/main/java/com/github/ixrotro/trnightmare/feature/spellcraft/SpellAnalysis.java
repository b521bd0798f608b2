/*
 * Maps mastery of a fixed list of eight skills in the trnightmare namespace to discovery ids made
 * of PREFIX plus the skill path. discoveries returns those ids in ORDER's sequence. analyzes
 * checks a skill instance's registry namespace and path against that list. refresh walks the
 * entity's learned skills and passes each analyzed, mastered one to SpellProgression.discover
 * together with the caller's data and fresh list.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Discoveries granted for mastering one of this mod's source spells.
 */
public final class SpellAnalysis {
	public static final String PREFIX = "analysis_";

	private static final List<String> ORDER = List.of(
		"fairy_law", "swarm_of_flies", "wrath_of_the_gods", "dark_moon",
		"soul_toll", "corpse_bloom", "resonance", "zoltraak");
	/**
	 * Membership lookup for analyzes.
	 */
	private static final Set<String> SPELLS = Set.copyOf(ORDER);

	private SpellAnalysis() {
	}

	/** The analysis discovery ids, in spell order. */
	public static List<String> discoveries() {
		return ORDER.stream().map(spell -> PREFIX + spell).toList();
	}

	public static boolean analyzes(ManasSkillInstance instance) {
		ResourceLocation id = instance.getSkill().getRegistryName();
		// A null registry name never matches. Only the exact namespace counts, so a skill with the
		// same path in another namespace is ignored.
		return id != null && "trnightmare".equals(id.getNamespace()) && SPELLS.contains(id.getPath());
	}

	/** Discovers the analysis entry of every learned and mastered source spell. */
	public static void refresh(LivingEntity entity, SpellcraftData data, List<String> fresh) {
		for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
			if (!analyzes(instance) || !instance.isMastered(entity)) continue;
			// The registry name is non-null here because analyzes already required it.
			SpellProgression.discover(data, PREFIX + instance.getSkill().getRegistryName().getPath(), fresh);
		}
	}
}
