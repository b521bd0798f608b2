/*
 * Buffs an entity with +50% movement and attack speed through modifiers registered at
 * construction. On the server it also heals the entity every 20 ticks by 1% of its current maximum
 * health.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DivineRegeneration extends MobEffect {
    private static final ResourceLocation SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_regen_speed");
    private static final ResourceLocation ATTACK_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_regen_attack_speed");
    public DivineRegeneration(MobEffectCategory category, int color) {
        super(category, color);
        //heals 1% max health per second along with benefits
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, SPEED_MODIFIER, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, ATTACK_SPEED_MODIFIER, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
     super.applyEffectTick(livingEntity, amplifier);
        if (!livingEntity.level().isClientSide()) {
            // Uses max health as it is at the time of the tick, so a 200-health entity heals 2
            // points per pulse; clients skip healing.
            float healAmount = livingEntity.getMaxHealth() * 0.01F;
            livingEntity.heal(healAmount);
        }
        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0;
    }
}
