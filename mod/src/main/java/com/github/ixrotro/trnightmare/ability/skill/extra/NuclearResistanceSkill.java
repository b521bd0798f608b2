/*
 * Resists damage sources that NuclearDamageHelper marks as nuclear and, separately, holds a flat
 * modifier on the nuclear resistance attribute. Toggling on, and learning with mastery below zero,
 * add the modifier; toggling off and forgetting remove it. All four go through applyResistance,
 * which removes the old modifier first, so repeated calls never stack. The amount is 25 while
 * unmastered and 50 once mastered, fixed at the moment it is applied.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.util.damage.NuclearDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

public class NuclearResistanceSkill extends ResistSkill {
    /**
     * One fixed modifier id, so removing and re-adding it keeps at most one copy on the attribute.
     */
    private static final ResourceLocation MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear_resist");

    public NuclearResistanceSkill() {
        super(ResistType.RESISTANCE);
    }

    @Override
    public boolean isDamageResisted(LivingEntity entity, DamageSource damageSource, ManasSkillInstance instance) {
        // The resist decision depends only on the source, not on mastery or toggle state.
        return NuclearDamageHelper.isNuclear(damageSource);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyResistance(entity, instance, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyResistance(entity, instance, false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Applied at learning only when mastery is below zero; otherwise the modifier waits for
        // onToggleOn.
        if (instance.getMastery() < 0) {
            applyResistance(entity, instance, true);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        applyResistance(entity, instance, false);
        super.onForgetSkill(instance, entity);
    }

    // Clears the resistance modifier and, when on, re-adds it sized by mastery.
    private static void applyResistance(LivingEntity entity, ManasSkillInstance instance, boolean on) {
        AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.NUCLEAR_RESISTANCE);
        // Entities without this attribute are skipped with no effect.
        if (attr == null) return;
        attr.removeModifier(MOD);
        if (on) {
            // Mastery is read only now, so a skill mastered later keeps 25 until applyResistance
            // runs again.
            double amount = instance.isMastered(entity) ? 50.0 : 25.0;
            // Permanent modifiers are saved with the entity, which is why toggle-off and
            // forgetting must remove it explicitly.
            attr.addPermanentModifier(new AttributeModifier(MOD, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/resistance/nuclear_resistance.png");
    }
}
