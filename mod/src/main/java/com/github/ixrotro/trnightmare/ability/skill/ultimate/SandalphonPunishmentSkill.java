/*
 * Sandalphon skill variant that passes true to the shared constructor and makes mode 6 (Sure Hit)
 * the learnable mode, with its own configured point cost.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class SandalphonPunishmentSkill extends SandalphonSkill {
    public SandalphonPunishmentSkill() {
        super(true);
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(6);
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Mode 6 matches SandalphonHelper.MODE_SURE_HIT; every other mode keeps the parent's
        // requirement.
        if (mode == 6) return SandalphonHelper.cfg().learnPointsSureHit;
        return super.getLearningPointRequirement(instance, entity, mode);
    }
}
