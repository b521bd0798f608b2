/*
 * Declares an extra skill with fixed costs. The obtaining EP cost is a constant, the learning cost
 * is 10,000, and the icon reuses the forbidden_knowledge texture.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;

/**
 * Saving Grace: an extra skill that defines its obtaining and learning costs.
 */
public class SavingGraceSkill extends Skill {

    private final double epUnlockCost = 10_000d;
    private final double learnCost = 10_000d;

    public SavingGraceSkill() {
        super(SkillType.EXTRA);
    }

    public double getObtainingEpCost() {
        // Constant for every caller.
        return 5.555555E11;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/extra/forbidden_knowledge.png");
    }

    public double learningCost(){
        return this.learnCost;
    }
}
