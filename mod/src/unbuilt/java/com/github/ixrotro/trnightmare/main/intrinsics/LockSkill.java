/*
 * Defines a toggleable intrinsic skill that stores a no_skill_plunder flag in its instance tag,
 * true while on and false while off, at a flat magicule cost of 30.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class LockSkill extends Skill {
    public LockSkill() {
        super(SkillType.INTRINSIC);
    }


    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/lock.png");
    }

    public double learningCost() {return 30.0;}


    public boolean meetEPRequirement(Player player, double requiredEP) {
        // True only when the PLUNDER gamerule is on and the required EP is above 10000; at exactly
        // 10000 it is false.
        return player.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.PLUNDER) && requiredEP > 10000.0;
    }

    @Override
    public double magiculeCost(LivingEntity livingEntity, ManasSkillInstance instance) {
        return (double) 30.0F;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // onToggleOff writes false under the same key, so the flag follows the current toggle
        // state.
        tag.m_128379_("no_skill_plunder", true);

    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.m_128379_("no_skill_plunder", false);

    }
}
