/*
 * Beneficial, incurable effect that adds flat maximum health, armor and attack damage. The amounts
 * are read from the Galatine config through GalatineHelper.cfg() whenever a modifier amount is
 * computed, instead of being fixed at construction.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineHelper;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.EffectCure;

/**
 * "The One": flat HP / ATK / DEF bonus taken from the Galatine config.
 */
public class TheOneEffect extends TensuraMobEffect {

    /**
     * All three modifiers share this one id, which works because each of them sits on a different
     * attribute.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "effect.the_one");

    public TheOneEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(255, 194, 58).getRGB());

        addAttributeModifier(Attributes.MAX_HEALTH, ID, AttributeModifier.Operation.ADD_VALUE,
                (amp) -> GalatineHelper.cfg().theOneHealth);

        addAttributeModifier(Attributes.ARMOR, ID, AttributeModifier.Operation.ADD_VALUE,
                (amp) -> GalatineHelper.cfg().theOneArmor);

        addAttributeModifier(Attributes.ATTACK_DAMAGE, ID, AttributeModifier.Operation.ADD_VALUE,
                (amp) -> GalatineHelper.cfg().theOneAttack);
    }

    @Override
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effectInstance) {
        // No cures — the effect only ends when its duration runs out.
    }
}
