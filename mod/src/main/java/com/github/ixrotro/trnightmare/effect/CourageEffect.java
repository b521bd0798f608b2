/*
 * Effect that, on every tick, replaces a percentage attack-damage bonus and a flat armor bonus,
 * both scaled by amplifier, under fixed ids. After the default removal, removeAttributeModifiers
 * drops both ids.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class CourageEffect extends TensuraMobEffect {
    public CourageEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // True every tick, so the modifiers follow the current amplifier.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity mobEntity, int amplifier) {
        AttributeInstance attackDamage = mobEntity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armor = mobEntity.getAttribute(Attributes.ARMOR);

        // ResourceLocations for identification
        ResourceLocation damageModifierId = ResourceLocation.fromNamespaceAndPath("trnightmare", "courage_damage");
        ResourceLocation armorModifierId = ResourceLocation.fromNamespaceAndPath("trnightmare", "courage_armor");

        // Old modifiers go first, because the attribute rejects adding a modifier whose id is
        // already present.
        if (attackDamage != null && attackDamage.getModifier(damageModifierId) != null) {
            attackDamage.removeModifier(damageModifierId);
        }
        if (armor != null && armor.getModifier(armorModifierId) != null) {
            armor.removeModifier(armorModifierId);
        }

        if (attackDamage != null) {
            // Amplifier 0 gives +25% of the total. Amplifier 2 gives 0.55, so damage becomes 1.55
            // times the total.
            AttributeModifier damageModifier = new AttributeModifier(damageModifierId, 0.25 + 0.15 * amplifier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            attackDamage.addTransientModifier(damageModifier);
        }

        if (armor != null) {
            // Amplifier 0 gives +2 armor. Amplifier 2 gives +4.
            AttributeModifier armorModifier = new AttributeModifier(armorModifierId, 2.0 + 1.0 * amplifier, AttributeModifier.Operation.ADD_VALUE);
            armor.addTransientModifier(armorModifier);
        }

        // Returning true keeps the effect running.
        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // The tick adds these modifiers directly, so super does not know them, and they are
        // removed here by id.
        super.removeAttributeModifiers(attributeMap);
        AttributeInstance attackDamage = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
        if (attackDamage != null) attackDamage.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "courage_damage"));
        if (armor != null) armor.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "courage_armor"));
    }
}
