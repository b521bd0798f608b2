/*
 * Defines an intrinsic skill that keeps the holder under presence concealment, amplifier 1, for as
 * long as it is held, with a magicule check every 20 ticks that ends the hold when magicule runs
 * out.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class HiddenVoid extends Skill {
    public HiddenVoid() {
        super(SkillType.INTRINSIC);
    }


    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/hiddenvoid.png");
    }


    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int ticksHeld) {
        if (ticksHeld % 20 == 0 && SkillHelper.outOfMagicule(livingEntity, instance)) {
            return false;
        }

        // Each held tick reapplies a five-tick effect, so the concealment ends within a few ticks
        // of letting go.
        livingEntity.m_7292_(new MobEffectInstance(TensuraMobEffects.PRESENCE_CONCEALMENT.get(), 5, 1, false, false));
        return true;
    }
}
