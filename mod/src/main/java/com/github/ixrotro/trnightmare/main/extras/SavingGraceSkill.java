/*
 * Defines an extra skill with a fixed obtaining EP cost, a 10000 EP learning cost and the same
 * icon texture as ForbiddenKnowledge.
 */
package com.github.ixrotro.trnightmare.main.extras;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

public class SavingGraceSkill extends Skill {
    private final double epUnlockCost = 10000;
    private final double learnCost = 10000;

    public SavingGraceSkill(){
        super(SkillType.EXTRA);
    }
    @Override
    public double getObtainingEpCost() {
        return 5.555555E11;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/skill/forbidden_knowledge.png");
    }
    @Override
    public double learningCost() {
        return learnCost; //Requires this much EP to learn the skill
    }
}
