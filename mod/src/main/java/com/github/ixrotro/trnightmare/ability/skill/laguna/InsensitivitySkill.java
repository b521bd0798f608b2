/*
 * A passive that works only while the skill is in a slot. It makes onEffectAdded return false for
 * five Tensura effects: silence, mind control, fear, insanity and anti-skill. It also halves
 * damage that is both spiritual and Tensura magic. Both handlers return true whenever the skill is
 * not slotted.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class InsensitivitySkill extends LagunaSkill {
    public InsensitivitySkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/insensitivity.png");
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        // When the skill is not slotted, every effect is let through unchanged.
        if (!isLagunaPassiveActive(instance, entity)) {
            return true;
        }
        Holder<MobEffect> type = effect.get().getEffect();
        // Compares holder references by identity against each registered effect. Any other effect,
        // including ones with similar names, returns true.
        if (type == TensuraMobEffects.getReference(TensuraMobEffects.SILENCE)
                || type == TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL)
                || type == TensuraMobEffects.getReference(TensuraMobEffects.FEAR)
                || type == TensuraMobEffects.getReference(TensuraMobEffects.INSANITY)
                || type == TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)) {
            return false;
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!isLagunaPassiveActive(instance, entity)) {
            return true;
        }
        // Both tests must hold, so spiritual non-magic damage is unchanged. For example, 12
        // spiritual magic damage becomes 6.
        if (TensuraDamageHelper.isSpiritual(source) && TensuraDamageHelper.isTensuraMagic(source)) {
            amount.set(amount.get() * 0.5F);
        }
        return true;
    }
}
