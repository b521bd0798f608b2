/*
 * Slows its holder through a movement speed modifier that scales with level. The modifier is added
 * on the first tick rather than registered in the constructor, and removeAttributeModifiers
 * removes it by id.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class KineticEffect extends MobEffect {
    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "kinetic_slow");

    public KineticEffect() {
        super(MobEffectCategory.HARMFUL, 0xB71C1C);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AttributeInstance moveSpeed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        // The modifier is added only when it is missing. Its size is therefore fixed by the
        // amplifier seen on the first tick, and a later level change keeps the old value until the
        // modifier is removed.
        if (moveSpeed != null && moveSpeed.getModifier(SPEED_ID) == null) {
            // ADD_MULTIPLIED_TOTAL multiplies the final speed by 1 + reduction. For example,
            // amplifier 2 gives -0.3, which leaves 70% of the speed.
            double reduction = -(0.1 * (amplifier + 1)); // -10% per level
            moveSpeed.addTransientModifier(new AttributeModifier(
                    SPEED_ID,
                    reduction,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }

        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The check passes every tick, so the slow takes hold on the first tick after the effect
        // is applied.
        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        AttributeInstance moveSpeed = attributeMap.getInstance(Attributes.MOVEMENT_SPEED);
        if (moveSpeed != null) {
            // The modifier has to be removed by id here because it was never registered through
            // addAttributeModifier, so the base removal would not cover it.
            moveSpeed.removeModifier(SPEED_ID);
        }
        super.removeAttributeModifiers(attributeMap);
    }
}
