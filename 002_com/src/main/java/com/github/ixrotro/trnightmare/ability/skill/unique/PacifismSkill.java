package com.github.ixrotro.trnightmare.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill Pacifism (trnightmare:pacifism). PacifismHelper applies its pursuit effect when it is in slot 0.
 */
public class PacifismSkill extends Skill {

    public PacifismSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/pacifism.png");
    }
}
