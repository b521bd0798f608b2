/*
 * Slows whatever carries it by adding one transient movement-speed modifier, keyed by SPEED_ID,
 * and removing it when the effect clears. applyEffectTick runs on every tick but adds the modifier
 * only while none with that id exists, so it never stacks. removeAttributeModifiers takes it away
 * before handing over to the superclass.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class KineticEffect extends MobEffect {

    /**
     * The presence check in applyEffectTick and the removal on clear both find the modifier by
     * this id.
     */
    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "kinetic_slow");

    public KineticEffect() {
        super(MobEffectCategory.HARMFUL, 0xB71C1C);
    }

    /* ───── Each Tick ───── */

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AttributeInstance moveSpeed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        // Once present, the modifier is left as it is, so the reduction follows the amplifier seen
        // when it was added until the effect clears.
        if (moveSpeed != null && moveSpeed.getModifier(SPEED_ID) == null) {
            // Amplifier 0 gives -0.10 and amplifier 2 gives -0.30; with ADD_MULTIPLIED_TOTAL the
            // final speed is multiplied by 0.9 or 0.7.
            double reduction = -(0.10 * (amplifier + 1));
            moveSpeed.addTransientModifier(
                    new AttributeModifier(SPEED_ID, reduction,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            );
        }
        // Returning true keeps the effect on the entity.
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs every tick, so if the modifier goes missing while the effect lasts it is added
        // again on the next tick.
        return true;
    }

    /* ───── On Effect Cleared ───── */

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        AttributeInstance moveSpeed = attributeMap.getInstance(Attributes.MOVEMENT_SPEED);
        if (moveSpeed != null) {
            // The superclass does not track this modifier because it was never registered through
            // addAttributeModifier, so it has to be removed by id here.
            moveSpeed.removeModifier(SPEED_ID);
        }
        super.removeAttributeModifiers(attributeMap);
    }

}
