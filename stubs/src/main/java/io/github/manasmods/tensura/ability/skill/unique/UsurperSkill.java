// Stand-in for Tensura's UsurperSkill: robs and copies the skills of others.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

public class UsurperSkill extends Skill {
    public UsurperSkill() { super(SkillType.UNIQUE); }

    /** Takes one random skill from the target; returns whether one was taken. */
    public boolean robRandomSkill(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        List<ManasSkillInstance> skills = new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills());
        if (skills.isEmpty()) return false;
        ManasSkillInstance robbed = skills.get(entity.getRandom().nextInt(skills.size()));
        if (!SkillHelper.learnSkill(entity, robbed.getSkill())) return false;
        SkillAPI.getSkillsFrom(target).forgetSkill(robbed.getSkill());
        return true;
    }
}
