/*
 * Each tick rebuilds two transient modifiers from the current amplifier: a multiplier on attack
 * damage and a flat armor bonus. Rebuilding every tick means a changed amplifier takes effect on
 * the next tick. removeAttributeModifiers drops both by the same ids when the effect's attributes
 * are removed.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class CourageEffect extends TensuraMobEffect {


    public CourageEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /**
     * Runs every tick so the modifiers always match the current amplifier.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AttributeInstance damageAttr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armorAttr = entity.getAttribute(Attributes.ARMOR);

        ResourceLocation damageId = ResourceLocation.fromNamespaceAndPath("trnightmare", "courage_damage");
        ResourceLocation armorId = ResourceLocation.fromNamespaceAndPath("trnightmare", "courage_armor");

        // The old modifier must go before the new one is added under the same id, since an
        // attribute holds one modifier per id.
        if (damageAttr != null && damageAttr.getModifier(damageId) != null) {
            damageAttr.removeModifier(damageId);
        }
        if (armorAttr != null && armorAttr.getModifier(armorId) != null) {
            armorAttr.removeModifier(armorId);
        }

        // Add new modifiers
        if (damageAttr != null) {
            // Amplifier 0 multiplies total damage by 1.25, and amplifier 2 gives 0.25 + 0.30, or
            // ×1.55.
            damageAttr.addTransientModifier(new AttributeModifier(
                    damageId,
                    0.25f + 0.15 * amplifier, // amount
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
        if (armorAttr != null) {
            // Armor gets +2 at amplifier 0 and +5 at amplifier 3.
            armorAttr.addTransientModifier(new AttributeModifier(
                    armorId,
                    2 + 1.0 * amplifier, // amount
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // The ids below are built inline and must match those used in applyEffectTick, or the
        // modifiers outlive the effect.
        super.removeAttributeModifiers(attributeMap);
        AttributeInstance damageAttr = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        AttributeInstance armorAttr = attributeMap.getInstance(Attributes.ARMOR);
        if (damageAttr != null) {
            damageAttr.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "courage_damage"));
        }
        if (armorAttr != null) {
            armorAttr.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "courage_armor"));
        }
    }
}
