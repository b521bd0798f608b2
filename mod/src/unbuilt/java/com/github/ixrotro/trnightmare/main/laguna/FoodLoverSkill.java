package com.github.ixrotro.trnightmare.main.laguna;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class FoodLoverSkill extends Skill {
    public FoodLoverSkill() {
        super(SkillType.EXTRA);
    }

    protected static final UUID DURABILITY_ARMOR = UUID.fromString("b3d42a86-7f2e-4d6f-9853-dad0e1c60178");


    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/laguna/food.png");
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // While the player still has saturation, keep Regeneration II up
            if (player.m_36324_().m_38722_() > 0.0F) {
                // 60 ticks at amplifier 1, applied again once it runs low, so it never runs out
                // while saturation lasts and its duration can reach heal ticks.
                MobEffectInstance current = player.m_21124_(MobEffects.f_19605_);
                if (current == null || current.m_19564_() != 1 || current.m_19557_() <= 20) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 1, true, false));
                }
            } else {
                // Otherwise drop the skill's Regeneration once it is about to run out
                MobEffectInstance regen = player.m_21124_(MobEffects.f_19605_);
                // Only a Regeneration II with at most 60 ticks left is removed. A longer one, such
                // as from a potion, is kept until it drops to that point.
                if (regen != null && regen.m_19564_() == 1 && regen.m_19557_() <= 60) {
                    player.m_21195_(MobEffects.f_19605_);
                }
            }
        }
    }
}
