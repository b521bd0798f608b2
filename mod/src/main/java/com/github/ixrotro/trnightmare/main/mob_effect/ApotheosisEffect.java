/*
 * Beneficial effect that builds its attribute bonuses by hand from the amplifier instead of
 * through constructor templates. addAttributeModifiers attaches transient attack damage and
 * movement speed modifiers under two fixed ids, and removeAttributeModifiers drops them by those
 * same ids, so the two methods must stay paired.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ApotheosisEffect extends MobEffect {

    private static final ResourceLocation APOTHEOSIS_ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "apotheosis_attack");
    private static final ResourceLocation APOTHEOSIS_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "apotheosis_speed");

    public ApotheosisEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        // Both bonuses grow linearly per level. Amplifier 0 gives +20 damage and a 20 percent
        // speed multiplier; amplifier 2 gives 20 + 30 = 50 damage and 0.2 + 0.3 = 0.5, so final
        // speed is 1.5 times its base.
        double attackBoost = 20.0 + (amplifier * 15.0);
        double speedMultiplier = 0.2 + (amplifier * 0.15);

        // Either attribute may be absent from the map, in which case that bonus is skipped rather
        // than failing.
        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.addTransientModifier(new AttributeModifier(
                    APOTHEOSIS_ATTACK, attackBoost, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance speed = attributeMap.getInstance(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.addTransientModifier(new AttributeModifier(
                    APOTHEOSIS_SPEED, speedMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.removeModifier(APOTHEOSIS_ATTACK);
        AttributeInstance speed = attributeMap.getInstance(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(APOTHEOSIS_SPEED);
    }
}
