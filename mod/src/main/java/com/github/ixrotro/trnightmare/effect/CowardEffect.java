/*
 * Lowers attack damage and movement speed by amounts that grow with the amplifier. Each tick it
 * removes its two transient modifiers and adds them again. The attribute-removal hook clears them
 * when the effect ends. The two fixed ids link the tick to the removal step, so each attribute
 * holds only one copy.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class CowardEffect extends TensuraMobEffect {
    private static final ResourceLocation DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "coward_damage");
    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "coward_speed");

    public CowardEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    /**
     * Returning true runs the tick logic on every game tick, so an amplifier change shows up on
     * the next tick.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AttributeInstance damageAttr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = entity.getAttribute(Attributes.MOVEMENT_SPEED);

        ResourceLocation damageId = DAMAGE_ID;
        ResourceLocation speedId = SPEED_ID;

        // The old modifier is removed first because adding a modifier under an id the attribute
        // already holds fails.
        if (damageAttr != null && damageAttr.getModifier(damageId) != null) {
            damageAttr.removeModifier(damageId);
        }
        if (speedAttr != null && speedAttr.getModifier(speedId) != null) {
            speedAttr.removeModifier(speedId);
        }

        if (damageAttr != null) {
            // Damage drops by 35% plus 15% per amplifier level, multiplied onto the total:
            // amplifier 0 gives a factor of 0.65 and amplifier 2 gives 1 - 0.65 = 0.35.
            damageAttr.addTransientModifier(new AttributeModifier(damageId,
                    -0.35D - 0.15D * amplifier,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (speedAttr != null) {
            // Speed drops by 10% plus 5% per level, so amplifier 2 multiplies total speed by 0.80.
            speedAttr.addTransientModifier(new AttributeModifier(speedId,
                    -0.10D - 0.05D * amplifier,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // Removes the modifiers under the same ids the tick uses, then lets the superclass clear
        // whatever it registered.
        AttributeInstance damageAttr = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null) damageAttr.removeModifier(DAMAGE_ID);

        AttributeInstance speedAttr = attributeMap.getInstance(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.removeModifier(SPEED_ID);

        super.removeAttributeModifiers(attributeMap);
    }

}
