/*
 * This extra-type Laguna skill provides only its icon and a tick gate. It declares no onTick or
 * toggle handlers, so whatever happens on a tick comes from LagunaSkill or Skill.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Laguna blessing TimeBlessing: passive while the Laguna blessing is active.
 */
public class TimeBlessingSkill extends LagunaSkill {

    public TimeBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/time_blessing.png");
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The skill ticks only while isLagunaPassiveActive holds for this instance and entity.
        return this.isLagunaPassiveActive(instance, entity);
    }
}
