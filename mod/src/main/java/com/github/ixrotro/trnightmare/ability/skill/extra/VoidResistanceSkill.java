/*
 * A resistance skill that treats damage as resisted when VoidDamageHelper classifies it as void
 * damage. While toggled on it adds a flat bonus to the void resistance attribute: 25, or 50 if
 * mastered.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

public class VoidResistanceSkill extends ResistSkill {
    /**
     * One modifier id, removed before each add, so repeated toggles never stack bonuses.
     */
    private static final ResourceLocation MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "void_resist");

    public VoidResistanceSkill() {
        super(ResistType.RESISTANCE);
    }

    @Override
    public boolean isDamageResisted(LivingEntity entity, DamageSource damageSource, ManasSkillInstance instance) {
        return VoidDamageHelper.isVoidDamage(damageSource);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyResistance(entity, instance, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyResistance(entity, instance, false);
    }

    /**
     * Entities without the attribute are skipped. Mastery is read only at toggle time, so
     * mastering while on keeps 25 until toggled off and on again.
     */
    private static void applyResistance(LivingEntity entity, ManasSkillInstance instance, boolean on) {
        AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.VOID_RESISTANCE);
        if (attr == null) return;
        attr.removeModifier(MOD);
        if (on) {
            double amount = instance.isMastered(entity) ? 50.0D : 25.0D;
            attr.addPermanentModifier(
                    new AttributeModifier(MOD, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Icon texture under the mod's resistance ability folder.
     */
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/ability/skill/resistance/void_resistance.png");
    }
}
