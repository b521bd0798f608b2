package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Whether a holder has any Ultimate other than a given one. */
public final class UltimateSkillHelper {
    private UltimateSkillHelper() {}

    /** True if the holder has any learned Ultimate whose id isn't {@code selfSkillId}. */
    public static boolean hasOtherUltimate(LivingEntity entity, ResourceLocation selfSkillId) {
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Skills that are not Tensura Skill instances are never counted.
            if (!(si.getSkill() instanceof Skill skill)) continue;
            if (skill.getType() != Skill.SkillType.ULTIMATE) continue;
            ResourceLocation id = skill.getRegistryName();
            // Ultimates without a registry name never count. A null selfSkillId makes any named
            // ultimate count.
            if (id != null && !id.equals(selfSkillId)) return true;
        }
        return false;
    }
}
