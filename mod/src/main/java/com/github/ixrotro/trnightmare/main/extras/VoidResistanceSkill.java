/*
 * Counts any damage source that VoidDamageHelper classifies as void as resisted. Toggling the
 * skill on or off adds or removes one void resistance modifier, worth 50 when mastered and 25
 * otherwise.
 */
package com.github.ixrotro.trnightmare.main.extras;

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

/// Resist skill against void damage; while toggled on it also adds a
/// void resistance attribute modifier.
public class VoidResistanceSkill extends ResistSkill {

    /**
     * Both toggle directions use this id, so removing by it first keeps at most one modifier on
     * the attribute.
     */
    private static final ResourceLocation MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "void_resist");

    public VoidResistanceSkill() {
        super(ResistType.RESISTANCE);
    }

    public boolean isDamageResisted(LivingEntity entity, DamageSource damageSource, ManasSkillInstance instance) {
        return VoidDamageHelper.isVoidDamage(damageSource);
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyResistance(entity, instance, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyResistance(entity, instance, false);
    }

    private static void applyResistance(LivingEntity entity, ManasSkillInstance instance, boolean on) {
        AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.VOID_RESISTANCE);
        if (attr == null) return;
        // Removing before adding means toggling on twice replaces the modifier instead of stacking
        // it, and toggling off leaves none.
        attr.removeModifier(MOD);
        if (on) {
            // Mastery is read only at toggle time, so the amount changes from 25 to 50 only after
            // the skill is toggled on again once mastered.
            double amount = instance.isMastered(entity) ? 50.0 : 25.0;
            attr.addPermanentModifier(new AttributeModifier(MOD, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/skill/resist/void_resistance.png");
    }
}
