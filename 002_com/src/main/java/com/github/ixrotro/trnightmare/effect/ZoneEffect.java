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
    }

    /**
     * One id is shared by two different attributes, so the two modifiers do not collide.
     */
    protected static final ResourceLocation FLASH_ZONE = ResourceLocation.fromNamespaceAndPath("trnightmare", "flash_zone");

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // From amplifier 5 up the aura switches to dark red lightning sparks.
        ParticleOptions particle = amplifier >= 5 ? (ParticleOptions) TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get() : (ParticleOptions) TensuraParticleTypes.SOUL.get();
        TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
        return true;
    }

    /**
     * Only delegates, so removal follows the parent's modifier handling.
     */
    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        super.removeAttributeModifiers(attributeMap);
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        float statii = (float) (12 ^ amplifier) /(10 ^ amplifier);
        double multipler = 0.2 + statii;
        // ADD_MULTIPLIED_BASE adds multipler × base value, so 1.4 adds 140% of the base attack
        // damage.
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, FLASH_ZONE, multipler, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, FLASH_ZONE, multipler, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }
}
