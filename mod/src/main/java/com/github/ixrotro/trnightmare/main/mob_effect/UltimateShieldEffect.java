/*
 * Boosts an entity with two transient attribute modifiers whose sizes scale with the amplifier: a
 * multiplier on total attack damage and flat armour. applyEffectTick rebuilds both every tick
 * under fixed ids, so an amplifier change shows on the next tick. removeAttributeModifiers strips
 * them by the same ids when the effect ends, so the ids must stay shared between the two methods.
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

/**
 * Applied every tick; the damage and armour bonuses grow with the amplifier.
 */
public class UltimateShieldEffect extends MobEffect {

    /**
     * Fixed ids let each tick find and replace its own modifier instead of stacking another.
     */
    private static final ResourceLocation DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_shield_damage");
    private static final ResourceLocation ARMOR_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_shield_armor");

    public UltimateShieldEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4E7B96);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        AttributeInstance dmgAttr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armAttr = entity.getAttribute(Attributes.ARMOR);

        // getAttribute gives null for an entity without that attribute; that bonus is then skipped
        // while the other still applies.
        if (dmgAttr != null) {
            // addTransientModifier rejects an id that is already present, so the previous tick's
            // modifier is removed first.
            if (dmgAttr.getModifier(DAMAGE_ID) != null) dmgAttr.removeModifier(DAMAGE_ID);
            // Total-damage multiplier: amplifier 0 gives +25%, amplifier 2 gives +55%.
            double strength = 0.25 + (0.15 * amplifier);
            dmgAttr.addTransientModifier(new AttributeModifier(DAMAGE_ID,
                    strength, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        if (armAttr != null) {
            // Same remove-then-add as the damage modifier, keyed by ARMOR_ID.
            if (armAttr.getModifier(ARMOR_ID) != null) armAttr.removeModifier(ARMOR_ID);
            // Flat armour: amplifier 0 gives +5, amplifier 2 gives +11.
            double bonus = 5 + (3 * amplifier);
            armAttr.addTransientModifier(new AttributeModifier(ARMOR_ID,
                    bonus, AttributeModifier.Operation.ADD_VALUE));
        }
        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // The constructor registers no modifiers with the base class, so super cannot clear these
        // two transient ones; they are removed here by id.
        super.removeAttributeModifiers(attributeMap);
        AttributeInstance dmgAttr = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        // Null checks mirror applyEffectTick, so removal works for entities that never had the
        // attribute.
        if (dmgAttr != null) dmgAttr.removeModifier(DAMAGE_ID);
        AttributeInstance armAttr = attributeMap.getInstance(Attributes.ARMOR);
        if (armAttr != null) armAttr.removeModifier(ARMOR_ID);
    }

    /**
     * Runs on every tick, so both modifiers are rebuilt each tick.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }
}
