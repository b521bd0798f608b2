/*
 * Declares an extra skill that passes the EXTRA type to the Skill constructor and adds only an
 * icon override that points at a texture in the trnightmare namespace.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Extra skill Vacuity (trnightmare:vacuity).
 */
public class VacuitySkill extends Skill {

    public VacuitySkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/vacuity.png");
    }
}
