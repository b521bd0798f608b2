/*
 * Boosts attack damage by a flat amount and armor by a percentage, both scaled by amplifier. It
 * does this by adding and removing its own modifiers under two fixed ids rather than registering
 * them in the constructor.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class EnviousMirrorEffect extends MobEffect {
    private static final ResourceLocation ENVY_ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "envious_mirror_attack");
    private static final ResourceLocation ENVY_ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "envious_mirror_armor");

    public EnviousMirrorEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    /**
     * Amplifier 0 gives +20 attack and +20% armor; amplifier 2 gives +50 attack and +50% armor.
     */
    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        // +20 attack damage, +15 per amplifier level
        double attackBoost = 20 + (amplifier * 15);
        
        // +20% armor, +15% per amplifier level
        double armorMult = 0.20 + (amplifier * 0.15);

        // Attributes missing from the map are skipped.
        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.addTransientModifier(new AttributeModifier(ENVY_ATTACK, attackBoost, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) {
            // Armor uses ADD_MULTIPLIED_TOTAL, so 10 armor at amplifier 0 becomes 12.
            armor.addTransientModifier(new AttributeModifier(ENVY_ARMOR, armorMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // Removal is by id only, so it works whatever amplifier the modifiers were added with.
        AttributeInstance attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.removeModifier(ENVY_ATTACK);
        }

        AttributeInstance armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) {
            armor.removeModifier(ENVY_ARMOR);
        }
    }
}
