package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared helpers for the Belial skill.
 */
public final class BelialHelper {
    private BelialHelper() {
    }

    /**
     * Learn Nuclear Resistance (mastery -1) if the entity does not have it yet.
     */
    public static void grantNuclearResistance(LivingEntity entity) {
        // Returning early keeps an existing instance, with its mastery, from being replaced.
        if (SkillUtils.hasSkill(entity, ExtraSkills.NUCLEAR_RESISTANCE.get())) {
            return;
        }
        TensuraSkillInstance inst = new TensuraSkillInstance(ExtraSkills.NUCLEAR_RESISTANCE.get());
        // Set before learning, so the instance is learned with mastery -1 from the start.
        inst.setMastery(-1.0);
        SkillHelper.learnSkill(entity, inst);
    }
}
