/*
 * A beneficial effect that adds attack damage and movement speed scaled by amplifier. It builds
 * its modifiers itself in addAttributeModifiers instead of registering fixed templates. The add
 * and remove methods share two ids, so removal undoes exactly what was added.
 */
package com.github.ixrotro.trnightmare.effect;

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
        super(MobEffectCategory.BENEFICIAL, 0xFFD700); // Gold color
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Asks for a tick every game tick, though no tick logic is defined here.
        return true;
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        // Amplifier 0 gives +20 damage and +20% speed. Amplifier 2 gives 20 + 30 = +50 damage and
        // 0.2 + 0.3 = +50% speed.
        double attackBoost = 20.0 + (amplifier * 15.0);
        double speedMultiplier = 0.2 + (amplifier * 0.15);

        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // A permanent modifier is saved with the entity. Its id must not already be on the
            // attribute, and removeAttributeModifiers takes it off by this same id.
            attack.addPermanentModifier(new AttributeModifier(APOTHEOSIS_ATTACK, attackBoost, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance speed = attributeMap.getInstance(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // ADD_MULTIPLIED_TOTAL multiplies final speed by 1 + speedMultiplier, for example ×1.2
            // at amplifier 0.
            speed.addPermanentModifier(new AttributeModifier(APOTHEOSIS_SPEED, speedMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // Removal matches by id only, so it clears the modifier whatever amount the amplifier
            // gave it.
            attack.removeModifier(APOTHEOSIS_ATTACK);
        }

        AttributeInstance speed = attributeMap.getInstance(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(APOTHEOSIS_SPEED);
        }
    }
}
