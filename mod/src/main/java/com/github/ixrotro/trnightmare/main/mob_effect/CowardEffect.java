/*
 * Weakens a living entity's attack damage and movement speed while the effect lasts, more so at
 * higher amplifiers. Each tick the two modifiers are rebuilt from the current amplifier under
 * fixed ids. When the effect is removed, the same ids are cleared from the attribute map.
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

public class CowardEffect extends TensuraMobEffect {
    public CowardEffect(MobEffectCategory category, int color) {
        super(category, color);
    }


    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Apply attribute penalties every tick so long as the effect is active.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Either attribute may be missing on some entities, so each one is handled only when
        // non-null.
        AttributeInstance attackDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance movementSpeed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        ResourceLocation dmgId = ResourceLocation.fromNamespaceAndPath("trnightmare", "coward_damage");
        ResourceLocation spdId = ResourceLocation.fromNamespaceAndPath("trnightmare", "coward_speed");

        // Old modifiers are cleared first so the add below does not collide with the one placed on
        // the previous tick, and so an amplifier change takes effect at once.
        if (attackDamage != null && attackDamage.getModifier(dmgId) != null) attackDamage.removeModifier(dmgId);
        if (movementSpeed != null && movementSpeed.getModifier(spdId) != null) movementSpeed.removeModifier(spdId);

        // More amplifier => stronger reduction
        if (attackDamage != null) {
            // ADD_MULTIPLIED_TOTAL scales the final value by one plus the amount: amplifier 0
            // gives -0.35 (65% damage left), amplifier 2 gives -0.65 (35% left).
            attackDamage.addTransientModifier(new AttributeModifier(
                    dmgId,
                    -0.35 - (0.15 * amplifier),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
        if (movementSpeed != null) {
            // Amplifier 0 gives -0.10 (90% speed), amplifier 2 gives -0.20 (80% speed).
            movementSpeed.addTransientModifier(new AttributeModifier(
                    spdId,
                    -0.10 - (0.05 * amplifier),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // These modifiers are added per tick rather than registered in the constructor, so they
        // are removed here by id.
        super.removeAttributeModifiers(attributeMap);
        AttributeInstance attackDamage = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        AttributeInstance movementSpeed = attributeMap.getInstance(Attributes.MOVEMENT_SPEED);
        if (attackDamage != null) attackDamage.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "coward_damage"));
        if (movementSpeed != null) movementSpeed.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "coward_speed"));
    }
}
