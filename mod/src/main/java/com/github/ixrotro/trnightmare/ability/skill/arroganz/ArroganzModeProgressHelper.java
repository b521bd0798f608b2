package com.github.ixrotro.trnightmare.ability.skill.arroganz;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.LivingEntity;

/**
 * Which modes of a skill Arroganz (Lucifer's copying) can know: how many modes the skill really has for its
 * holder, which of them the holder has unlocked for the Ocular copy, and which the copy holder already knows.
 */
public final class ArroganzModeProgressHelper {
    private ArroganzModeProgressHelper() {}

    /** The skill's mode count for this instance and holder, at least 1. */
    public static int effectiveModeCount(ManasSkillInstance instance, Skill skill, LivingEntity holder) {
        return Math.max(1, skill.getModes(instance));
    }

    /**
     * Whether the Ocular copy can see {@code mode} on the target: mode 0 always, further modes once the
     * target's instance has positive mastery, within the skill's mode count.
     */
    public static boolean isTargetModeAvailableForOcular(ManasSkillInstance target, LivingEntity targetEntity, Skill skill, int mode) {
        if (mode < 0 || mode >= effectiveModeCount(target, skill, targetEntity)) return false;
        return mode == 0 || target.getMastery() > 0;
    }

    /** Whether the copy holder ({@code holder}, Lucifer or Arroganz) already knows {@code mode} of {@code skill}. */
    public static boolean isModeKnownForArroganz(LivingEntity entity, ManasSkillInstance holder, ManasSkill skill, int mode) {
        return holder != null && LuciferNodensCopyHelper.hasCopiedMode(holder, skill, mode);
    }
}
