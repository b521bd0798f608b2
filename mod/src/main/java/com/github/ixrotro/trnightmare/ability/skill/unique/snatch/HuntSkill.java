package com.github.ixrotro.trnightmare.ability.skill.unique.snatch;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/** A skill that can hunt: supplies the tuned profile for a hunt by the given entity. */
public interface HuntSkill {

	/**
	 * Called once per hunt; the returned profile carries that hunt's tuning and its gain hook.
	 */
	HuntProfile huntProfile(ManasSkillInstance instance, LivingEntity trapper);
}
