package com.github.ixrotro.trnightmare.feature.mysticism;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.LivingEntity;

/**
 * Null-safe wrapper around {@link Skill#isInSlot(LivingEntity, ManasSkillInstance)}: a missing
 * skill is never in a slot.
 */
final class SkillSlotHelper {
    private SkillSlotHelper() {
    }

    static boolean isInSlot(LivingEntity entity, ManasSkillInstance instance, Skill skill) {
        // A null skill returns false without calling isInSlot. The instance is passed on
        // unchecked.
        return skill != null && skill.isInSlot(entity, instance);
    }
}
