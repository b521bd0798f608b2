/*
 * Registers nothing itself: an ultimate-type skill that changes only its icon, inheriting all
 * other behaviour from the base Skill.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Ultimate skill Luzbel (trnightmare:luzbel).
 */
public class LuzbelSkill extends Skill {

    public LuzbelSkill() {
        // The ULTIMATE type is fixed here, so every instance is created as an ultimate skill.
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // Builds a new location on every call.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/luzbel.png");
    }
}
