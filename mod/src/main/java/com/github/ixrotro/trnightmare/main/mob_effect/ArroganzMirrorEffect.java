/*
 * Beneficial effect that adds a flat attack damage bonus and a multiplicative armor bonus, both
 * sized by the amplifier and managed by hand. addAttributeModifiers attaches transient modifiers
 * under two fixed ids, and removeAttributeModifiers deletes them by the same ids.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArroganzMirrorEffect extends MobEffect {

    private static final ResourceLocation ARROGANZ_ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "arroganz_mirror_attack");
    private static final ResourceLocation ARROGANZ_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "arroganz_mirror_armor");

    public ArroganzMirrorEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        // Amplifier 0 gives +20 damage and armor times 1.2. Amplifier 1 gives +35 and times 1.35,
        // since ADD_MULTIPLIED_TOTAL multiplies the final armor value by one plus the amount.
        double attackBoost = 20.0 + (amplifier * 15.0);
        double armorMult   = 0.2  + (amplifier * 0.15);

        // A missing attribute instance skips only that bonus; removal below uses the same null
        // guards so it does not fail on such entities.
        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.addTransientModifier(new AttributeModifier(
                    ARROGANZ_ATTACK, attackBoost, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) {
            armor.addTransientModifier(new AttributeModifier(
                    ARROGANZ_ARMOR, armorMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.removeModifier(ARROGANZ_ATTACK);
        AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(ARROGANZ_ARMOR);
    }
}
