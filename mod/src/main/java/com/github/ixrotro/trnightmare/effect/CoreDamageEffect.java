/*
 * Harmful black effect that cuts spiritual health regeneration to 75% of its total while active.
 * When it starts, it calls CoreDamageSyncHandler.sync on the entity.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.event.CoreDamageSyncHandler;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class CoreDamageEffect extends TensuraMobEffect {

    public CoreDamageEffect() {
        super(MobEffectCategory.HARMFUL, Color.BLACK.getRGB());
        // ADD_MULTIPLIED_TOTAL with -0.25 multiplies the final value by 0.75, so a regeneration of
        // 4 becomes 3.
        this.addAttributeModifier(
                TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION.getDelegate(),
                ResourceLocation.fromNamespaceAndPath("trnightmare", "core_damage"),
                -0.25,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        super.onEffectStarted(entity, amplifier);
        // Runs after the default start handling.
        CoreDamageSyncHandler.sync(entity);
    }
}
