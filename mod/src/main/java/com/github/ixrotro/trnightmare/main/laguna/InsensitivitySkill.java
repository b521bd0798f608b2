/*
 * Gives an extra skill that acts only while it sits in one of the entity's skill slots. While
 * slotted, it lists five Tensura effects the entity is immune to and halves damage that is both
 * spiritual and Tensura magic. Outside a slot, both hooks leave everything unchanged.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class InsensitivitySkill extends Skill {

    public InsensitivitySkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/skill/insensitivity.png");
    }
    /**
     * Returns an empty list when the skill is not slotted, so the immunities apply only while it
     * is equipped. When slotted, it returns silence, mind control, fear, insanity and anti-skill.
     */
    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        if (!isInSlot(entity, instance)) {
            return Collections.emptyList();
        }

        return List.of(
                TensuraMobEffects.getReference(TensuraMobEffects.SILENCE),
                TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL)
        );
    }

    /**
     * This hook never cancels damage; it always returns true and only scales the amount.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!isInSlot(entity, instance)) {
            return true;
        }

        // Both conditions must hold, so purely spiritual or purely magical damage is not reduced.
        // For example, 12 damage of both kinds becomes 6.
        if (TensuraDamageHelper.isSpiritual(source) && TensuraDamageHelper.isTensuraMagic(source)) {
            amount.set(amount.get() * 0.5f);
        }

        return true;
    }








}
