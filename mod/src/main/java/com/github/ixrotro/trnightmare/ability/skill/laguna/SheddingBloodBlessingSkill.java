/*
 * Turns damage taken while the Laguna passive is active into Strengthen levels. The running total
 * is kept in the instance tag under "sheddingBloodDamage", so leftover damage carries over between
 * hits and sessions.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class SheddingBloodBlessingSkill extends LagunaSkill {
    public SheddingBloodBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/fire.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /** Accumulates damage taken; every full 50 points grants one level of Strengthen. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // With the passive inactive, nothing is added and the stored remainder stays as it was.
        if (!isLagunaPassiveActive(instance, entity)) return true;
        Float current = amount.get();
        if (current == null) return true;
        CompoundTag tag = instance.getOrCreateTag();
        // A missing tag reads as 0. For example, a stored 30 plus an 85-point hit gives 115, which
        // yields 2 levels and leaves 15 stored.
        float stored = tag.getFloat("sheddingBloodDamage") + current;
        int strengthenLevels = (int) (stored / 50.0F);
        if (strengthenLevels > 0) {
            stored -= 50.0F * strengthenLevels;
            // The amplifier is levels minus one, so 2 levels applies Strengthen II for 1200 ticks
            // (60 seconds), hidden from particles but shown as an icon.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 1200, strengthenLevels - 1, false, false, true));
        }
        tag.putFloat("sheddingBloodDamage", stored);
        return true;
    }
}
