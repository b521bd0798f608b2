/*
 * Extra skill that, while slotted, gives immunity to SILENCE, MIND_CONTROL, FEAR, INSANITY and
 * ANTI_SKILL, and halves damage that is both spiritual and Tensura magic. getImmuneEffects and
 * onBeingDamaged both check instance.isInSlot first, so an unslotted skill changes nothing.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.apache.commons.lang3.mutable.MutableFloat;
import org.jetbrains.annotations.NotNull;

public class InsensitivitySkill extends Skill {
    public InsensitivitySkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/insensitivity.png");
    }

    /**
     * The result is either an empty list or a fixed List.of list. List.of is immutable, so callers
     * must not try to modify what this returns.
     */
    public @NotNull List<MobEffect> getImmuneEffects(TensuraSkill instance, LivingEntity entity) {
        // Only give immunity while the skill is in a slot
        if (!instance.isInSlot(entity)) {
            return Collections.emptyList();
        }
        return List.of(
                TensuraMobEffects.SILENCE.get(),
                TensuraMobEffects.MIND_CONTROL.get(),
                TensuraMobEffects.FEAR.get(),
                TensuraMobEffects.INSANITY.get(),
                TensuraMobEffects.ANTI_SKILL.get()
        );
    }

    public void onBeingDamaged(LivingEntity entity, TensuraSkill instance, DamageSource source, MutableFloat amount) {
        // Only apply when actually slotted
        if (!instance.isInSlot(entity)) return;

        // Both helper checks must pass; damage that is only spiritual or only Tensura magic keeps
        // its full amount. For example, 12 becomes 6. The MutableFloat is changed in place, so
        // whatever reads it after this hook sees the halved value.
        if (DamageSourceHelper.isSpiritual(source) && DamageSourceHelper.isTensuraMagic(source)) {
            // Halve damage that is both spiritual and Tensura magic
            amount.setValue(amount.getValue() * 0.5F);
        }
    }
}
