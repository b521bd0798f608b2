package com.github.ixrotro.trnightmare.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Envious Mirror — grants +20 ATK and +20% Armor at amplifier 0,
 * plus 15 ATK and 15% Armor per further level.
 */
public class EnviousMirrorEffect extends net.minecraft.world.effect.MobEffect {
    private static final ResourceLocation ENVY_ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "envious_mirror_attack");
    private static final ResourceLocation ENVY_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "envious_mirror_armor");

    public EnviousMirrorEffect() {
        super(net.minecraft.world.effect.MobEffectCategory.BENEFICIAL, 0xFFD700);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true;
    }

    @Override
    public void addAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap attributeMap, int amplifier) {
        // For example, amplifier 0 gives +20 attack and ×1.20 armor, while amplifier 2 gives +50
        // attack and ×1.50 armor.
        double attackBoost = 20.0 + (amplifier * 15.0);
        double armorMult = 0.20 + (amplifier * 0.15);

        var attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // Permanent modifiers are saved with the entity, so the bonus survives a reload. Adding
            // the same id again before removal fails, so every add must be matched by the removal
            // below.
            attack.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    ENVY_ATTACK, attackBoost,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
        }

        var armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) {
            armor.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    ENVY_ARMOR, armorMult,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Removal goes by id only, so it works at any amplifier.
     */
    @Override
    public void removeAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap attributeMap) {
        var attack = attributeMap.getInstance(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.removeModifier(ENVY_ATTACK);

        var armor = attributeMap.getInstance(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(ENVY_ARMOR);
    }
}
