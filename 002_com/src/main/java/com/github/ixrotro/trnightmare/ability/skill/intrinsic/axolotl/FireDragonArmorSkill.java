package com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Axolotl line intrinsic: Fire Dragon Armor.
 */
public class FireDragonArmorSkill extends Skill {

    public FireDragonArmorSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/fire_dragon_armor.png");
    }
}
