/*
 * A beneficial effect that adds flat attack damage and a percentage armor boost, both scaled by
 * amplifier. It builds its modifiers on each application and removes them by the same two ids.
 */
package com.github.ixrotro.trnightmare.effect;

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
        // Asks for a tick every game tick, though no tick logic is defined here.
        return true;
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        double attackBoost = 20.0 + (amplifier * 15.0);
        // Amplifier 0 gives +20 damage and ×1.2 armor, so 10 armor becomes 12. Amplifier 1 gives
        // +35 damage and ×1.35 armor.
        double armorMult = 0.2 + (amplifier * 0.15);

        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // A permanent modifier is saved with the entity. Its id must not already be on the
            // attribute, and removeAttributeModifiers removes it by this same id.
            attack.addPermanentModifier(new AttributeModifier(ARROGANZ_ATTACK, attackBoost, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) {
            // ADD_MULTIPLIED_TOTAL multiplies the armor total after flat bonuses, so a holder with
            // 0 armor gains nothing from it.
            armor.addPermanentModifier(new AttributeModifier(ARROGANZ_ARMOR, armorMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // Removal matches by id only, so it clears the modifier whatever amount the amplifier
            // gave it.
            attack.removeModifier(ARROGANZ_ATTACK);
        }

        AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) {
            armor.removeModifier(ARROGANZ_ARMOR);
        }
    }
}
