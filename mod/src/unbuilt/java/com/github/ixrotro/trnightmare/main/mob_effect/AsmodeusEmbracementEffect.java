/*
 * Holds an entity's rotation fixed while the effect lasts and, on a 20-step cycle, either ends the
 * effect or drains energy toward its source. m_6385_ stores the current rotation in
 * TensuraEffectsCapability and syncs it. m_6742_ then calls lockRotation on each tick to write
 * that stored pair back. So m_6385_ must run first, or lockRotation reapplies whatever the
 * capability already held.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.effect.template.SkillMobEffect;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class AsmodeusEmbracementEffect extends SkillMobEffect {
    /**
     * Holds the same string that the constructor passes as a literal to both modifiers, so the two
     * modifiers share one id.
     */
    protected static final String ASMO = "6ef7ddb6-61f4-11ee-8c99-0242ac120002";

    public AsmodeusEmbracementEffect(MobEffectCategory pCategory, int pColor) {
        super(pCategory, pColor);
        // With MULTIPLY_TOTAL, an amount of -1.0 multiplies the total by (1 + -1.0), which brings
        // Attributes.f_22279_ to zero.
        this.m_19472_(Attributes.f_22279_, "6ef7ddb6-61f4-11ee-8c99-0242ac120002", -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.m_19472_(Attributes.f_22278_, "6ef7ddb6-61f4-11ee-8c99-0242ac120002", 1.0, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void m_6385_(LivingEntity pLivingEntity, AttributeMap pAttributeMap, int pAmplifier) {
        // The capture and sync run only when m_5776_() is false, while super runs in either case.
        if (!pLivingEntity.m_9236_().m_5776_()) {
            TensuraEffectsCapability.getFrom(pLivingEntity).ifPresent((capability) -> {
                capability.setLockedXRot(pLivingEntity.m_146909_());
                capability.setLockedYRot(pLivingEntity.m_146908_());
                TensuraEffectsCapability.sync(pLivingEntity);
            });
        }

        super.m_6385_(pLivingEntity, pAttributeMap, pAmplifier);
    }

    @Override
    public void m_6742_(LivingEntity target, int pAmplifier) {
        MobEffectInstance instance = target.m_21124_(this);
        if (instance != null) {
            // The rotation is rewritten before the m_5776_ check, so only the particles and the
            // timed logic depend on that check.
            AsmodeusEmbracementEffect.lockRotation(target);
            if (!target.m_9236_().m_5776_()) {
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.DARK_PURPLE_LIGHTNING_SPARK.get());
                // Runs when m_19557_() is a multiple of 20, such as 200, 180 or 160.
                if (instance.m_19557_() % 20 == 0) {
                    Player source = TensuraEffectsCapability.getEffectSource(target, this);
                    // If the source is the affected entity itself, the effect ends once
                    // SkillHelper.getTargetingEntity finds nothing within 3.0. If the source is
                    // null, nothing happens.
                    if (source == target) {
                        LivingEntity targetingEntity = SkillHelper.getTargetingEntity(target, 3.0, false);
                        if (targetingEntity == null) {
                            target.m_21195_(this);
                        }
                    } else if (source != null) {
                        // Amplifier 0 drains 20000.0 with the flag false, and amplifier 1 or more
                        // drains 0.5 with the flag true. The sound plays at the source only when
                        // drainEnergy returns true.
                        double amount = pAmplifier >= 1 ? 0.5 : (double) 20000.0F;
                        if (SkillHelper.drainEnergy(target, source, amount, pAmplifier >= 1)) {
                            source.m_9236_().m_6263_((Player) null, source.m_20185_(), source.m_20186_(), source.m_20189_(), SoundEvents.f_12053_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        }
                    }
                }
            }
        }

    }

    public boolean m_6584_(int pDuration, int amplifier) {
        // Returns false once pDuration reaches 0.
        return pDuration > 0;
    }

    /**
     * Writes the stored X and Y back through m_146926_ and m_146922_. It then copies the resulting
     * m_146908_ value into m_5616_, m_5618_, f_19859_, f_20886_ and f_20884_, and the X value into
     * f_19860_, so every stored angle matches the locked pair.
     */
    public static void lockRotation(LivingEntity entity) {
        TensuraEffectsCapability.getFrom(entity).ifPresent((capability) -> {
            entity.m_146926_(capability.getLockedXRot());
            entity.m_146922_(capability.getLockedYRot());
            entity.m_5616_(entity.m_146908_());
            entity.m_5618_(entity.m_146908_());
            entity.f_19860_ = entity.m_146909_();
            entity.f_19859_ = entity.m_146908_();
            entity.f_20886_ = entity.m_146908_();
            entity.f_20884_ = entity.m_146908_();
        });
    }
}
