/*
 * Extends plain MobEffect rather than the Tensura template. It attaches its bonuses in
 * addAttributeModifiers as permanent modifiers under three fixed ids, ignoring amplifier, and
 * removes the same ids when the effect ends.
 */
package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Beneficial effect granting flat bonuses to attack damage, armor and max health.
 */
public class CthulhuInferiorEffect extends MobEffect {

    /**
     * These ids tie each added modifier to its removal, so add and remove must keep using the same
     * constants.
     */
    private static final ResourceLocation ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu_inferior_attack");
    private static final ResourceLocation ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu_inferior_armor");
    private static final ResourceLocation HEALTH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu_inferior_health");

    public CthulhuInferiorEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x9AD4E8);
    }

    /**
     * No applyEffectTick override exists, so the per-tick flag changes nothing here.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        var attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // Permanent modifiers are stored with the entity's attributes, so only the removal
            // override below takes them away.
            attack.addPermanentModifier(new AttributeModifier(ATTACK, 200.0, AttributeModifier.Operation.ADD_VALUE));
        }

        var armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) {
            armor.addPermanentModifier(new AttributeModifier(ARMOR, 100.0, AttributeModifier.Operation.ADD_VALUE));
        }

        var health = attributeMap.getInstance(Attributes.MAX_HEALTH);
        if (health != null) {
            // Only the maximum rises by 500. Current health is not raised here.
            health.addPermanentModifier(new AttributeModifier(HEALTH, 500.0, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // super is not called, since no modifiers were registered through addAttributeModifier.
        var attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.removeModifier(ATTACK);

        var armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(ARMOR);

        var health = attributeMap.getInstance(Attributes.MAX_HEALTH);
        if (health != null) health.removeModifier(HEALTH);
    }
}
