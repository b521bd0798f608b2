/*
 * Gives a flat stat boost through the effect's attribute hooks: addAttributeModifiers puts
 * permanent ADD_VALUE modifiers on attack damage, armor and max health, and
 * removeAttributeModifiers takes them off again by the same resource ids.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Flat stat boost of +200 attack, +100 armor and +500 max health. Every level gives the same
 * bonus.
 */
public class CthulhuInferiorEffect extends MobEffect {
    /**
     * Each id is shared by its add and remove call, so renaming one side alone would leave that
     * modifier on the entity after the effect ends.
     */
    private static final ResourceLocation ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu_inferior_attack");
    private static final ResourceLocation ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu_inferior_armor");
    private static final ResourceLocation HEALTH = ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu_inferior_health");

    public CthulhuInferiorEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x9AD4E8);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        AttributeInstance atkInst = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        // An attribute the entity's map lacks is skipped, so such an entity still gets the other
        // bonuses.
        if (atkInst != null) {
            // ADD_VALUE adds to the base before any multiplied modifiers, so a base attack of 1
            // becomes 201.
            atkInst.addPermanentModifier(new AttributeModifier(ATTACK, 200.0, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance armorInst = attributeMap.getInstance(Attributes.ARMOR);
        if (armorInst != null) {
            armorInst.addPermanentModifier(new AttributeModifier(ARMOR, 100.0, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance healthInst = attributeMap.getInstance(Attributes.MAX_HEALTH);
        if (healthInst != null) {
            // Only max health rises. Current health is not topped up here.
            healthInst.addPermanentModifier(new AttributeModifier(HEALTH, 500.0, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        AttributeInstance atkInst = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        // These null checks mirror the add step, so an attribute skipped there is skipped here
        // too.
        if (atkInst != null) {
            atkInst.removeModifier(ATTACK);
        }
        AttributeInstance armorInst = attributeMap.getInstance(Attributes.ARMOR);
        if (armorInst != null) {
            armorInst.removeModifier(ARMOR);
        }
        AttributeInstance healthInst = attributeMap.getInstance(Attributes.MAX_HEALTH);
        if (healthInst != null) {
            // Max health drops back by 500 here. This method does not change current health.
            healthInst.removeModifier(HEALTH);
        }
    }
}
