/*
 * Acts as a transformation with flat stat bonuses and tripled energy maxima. On apply, it fills
 * magicule and aura to the new maxima and sets two flags on m_150110_(). On removal, it cuts both
 * energies to a fifth, calls applyDebuff and clears those flags. On each m_6742_ call, particles
 * appear unless failedToActivate reports failure. Players also gain 5.0 magicule and aura each
 * call, capped at the current maxima, plus m_5634_(0.5F) while below m_21233_(). m_7048_ scales
 * the stat bonuses by amplifier and leaves the energy modifiers fixed.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.effect.template.SkillMobEffect;
import com.github.manasmods.tensura.effect.template.Transformation;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;

import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class BeastGodEffect extends SkillMobEffect implements Transformation {
    /**
     * Shared by all five stat modifiers. m_7048_ compares against BEAST_ENERGY, so any id other
     * than BEAST_ENERGY gets scaled.
     */
    protected static final String BEAST = "e0b56d14-6fa5-4dbd-ba33-9e2f2b8db799";
    protected static final String BEAST_ENERGY = "74d4f54e-5aee-434d-ad1d-94f3c6ef84b0";

    public  BeastGodEffect(MobEffectCategory category, int color) {
        super(category, color);
        this.m_19472_(Attributes.f_22276_, BEAST, (double)40.0F, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22281_, BEAST, (double)25.0F, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22279_, BEAST, 0.1, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22284_, BEAST, (double)12.0F, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22278_, BEAST, (double)0.5F, AttributeModifier.Operation.ADDITION);
        // MULTIPLY_TOTAL with 2.0 multiplies the total by 3, so a maximum of 1000 becomes 3000.
        this.m_19472_((Attribute)TensuraAttributeRegistry.MAX_MAGICULE.get(), BEAST_ENERGY, (double)2.0F, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.m_19472_((Attribute)TensuraAttributeRegistry.MAX_AURA.get(), BEAST_ENERGY, (double)2.0F, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    public void m_6742_(LivingEntity entity, int amplifier) {
        if (!failedToActivate(entity, this)) {
            // Amplifier 1 or more picks STEAM_EFFECT, and amplifier 0 picks
            // PURPLE_LIGHTNING_SPARK.
            ParticleOptions particle = (ParticleOptions)(amplifier >= 1 ? (ParticleOptions)TensuraParticles.STEAM_EFFECT.get() : (ParticleOptions)TensuraParticles.PURPLE_LIGHTNING_SPARK.get());
            TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
        }

        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent((capability) -> {
                double maxMagicule = player.m_21133_((Attribute)TensuraAttributeRegistry.MAX_MAGICULE.get());
                // Math.min caps the gain, so magicule at 2998 with a maximum of 3000 becomes 3000,
                // not 3003.
                capability.setMagicule(Math.min(capability.getMagicule() + (double)5.0F, maxMagicule));
                double maxAura = player.m_21133_((Attribute)TensuraAttributeRegistry.MAX_AURA.get());
                capability.setAura(Math.min(capability.getAura() + (double)5.0F, maxAura));
            });
            if (entity.m_21223_() < entity.m_21233_()) {
                entity.m_5634_(0.5F);
            }
        }

    }

    public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        // super runs first so that the values read through m_21133_ already include the tripled
        // maxima.
        super.m_6385_(entity, attributeMap, amplifier);
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent((capability) -> {
                double maxMagicule = player.m_21133_((Attribute)TensuraAttributeRegistry.MAX_MAGICULE.get());
                capability.setMagicule(maxMagicule);
                double maxAura = player.m_21133_((Attribute)TensuraAttributeRegistry.MAX_AURA.get());
                capability.setAura(maxAura);
            });
            TensuraPlayerCapability.sync(player);
            TensuraEPCapability.updateEP(player);
            // Sets both flags and calls m_6885_ only when f_35936_ was false, so a flag that is
            // already set is left untouched.
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_150110_().f_35935_ = true;
                player.m_6885_();
            }
        }
    }

    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent((capability) -> {
                // The division happens before super removes the modifiers, so 3000 becomes 600.
                capability.setMagicule(capability.getMagicule() / 5.0);
                capability.setAura(capability.getAura() / 5.0);
                TensuraPlayerCapability.sync(player);
            });
        }

        super.m_6386_(entity, attributeMap, amplifier);
        TensuraEPCapability.updateEP(entity);
        // applyDebuff runs after updateEP, once the modifiers are gone.
        this.applyDebuff(entity);
        if (entity instanceof Player player) {
            // Clears both flags only when f_35936_ is currently set.
            if (player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
        }

    }

    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Amplifier 0 doubles each stat bonus, so 40.0 becomes 80.0, and amplifier 1 triples it to
        // 120.0. The two BEAST_ENERGY modifiers keep 2.0 at any amplifier.
        return modifier.m_22209_().equals(UUID.fromString(BEAST_ENERGY)) ? modifier.m_22218_() : modifier.m_22218_() * (double)(amplifier + 2);
    }
}
