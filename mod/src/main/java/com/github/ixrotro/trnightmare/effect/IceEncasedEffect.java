/*
 * Freezes the holder in place. Movement, jump and flying speed are multiplied down, and every tick
 * horizontal motion is wiped and upward motion removed. Mobs also lose their current path.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class IceEncasedEffect extends MobEffect {
    private static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "ice_encased/speed");
    private static final ResourceLocation JUMP = ResourceLocation.fromNamespaceAndPath("trnightmare", "ice_encased/jump");
    private static final ResourceLocation FLYING = ResourceLocation.fromNamespaceAndPath("trnightmare", "ice_encased/flying");

    public IceEncasedEffect() {
        super(MobEffectCategory.HARMFUL, 0x9FE6FF);

        // ADD_MULTIPLIED_TOTAL with -1 scales the final value by 1 + (-1) = 0 at amplifier 0.
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, SPEED, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.JUMP_STRENGTH, JUMP, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.FLYING_SPEED, FLYING, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        Vec3 motion = entity.getDeltaMovement();
        // Falling is kept but rising is not: a jump's y of 0.42 becomes 0, while a fall of -0.3
        // stays -0.3.
        entity.setDeltaMovement(0D, Math.min(motion.y, 0D), 0D);

        if (entity instanceof Mob mob) {
            // Stopped each tick so the AI cannot restart a path while encased.
            mob.getNavigation().stop();
        }

        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }
}
