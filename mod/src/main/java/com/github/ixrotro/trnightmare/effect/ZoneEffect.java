/*
 * Grants a beneficial black-coloured effect that raises attack damage and attack speed by the same
 * amplifier-scaled fraction of their base values. On each tick it applies, it spawns particles
 * around the holder, and the particle type switches at amplifier 5.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.awt.Color;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ZoneEffect extends TensuraMobEffect {
    public ZoneEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB());
        // ADD_MULTIPLIED_BASE adds 0.2 + 1.2^amplifier times the base value: 120% at amplifier 0,
        // 140% at amplifier 1.
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, FLASH_ZONE, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, amp -> 0.2 + Math.pow(1.2, amp));
        // Same amount and id as the damage modifier. At amplifier 5 attack speed rises by 0.2 +
        // 1.2^5, about 269% of base.
        this.addAttributeModifier(Attributes.ATTACK_SPEED, FLASH_ZONE, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, amp -> 0.2 + Math.pow(1.2, amp));
    }

    /**
     * Static, so it is set before any constructor runs, even though it is declared after the
     * constructor that uses it.
     */
    protected static final ResourceLocation FLASH_ZONE = ResourceLocation.fromNamespaceAndPath("trnightmare", "flash_zone");

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Amplifier 5 and above shows dark red lightning sparks; lower levels show soul particles.
        ParticleOptions particle = amplifier >= 5 ? (ParticleOptions) TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get() : (ParticleOptions) TensuraParticleTypes.SOUL.get();
        TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
        return true;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        super.removeAttributeModifiers(attributeMap);
    }
}
