/*
 * Effect that shows dark purple lightning sparks around its holder every 10 ticks and, through
 * onPlayerAttack, drains the struck target's energy for the attacking player. A first drain of a
 * fixed 30000 must succeed before anything else happens. After that, a second drain scaled by the
 * amplifier may follow. The player's aura and magicule are then clamped to their attribute maxima,
 * the capability is synced, and a sound and particles mark the hit.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.effect.template.DamageAction;
import com.github.manasmods.tensura.effect.template.SkillMobEffect;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;

import java.util.Objects;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;

public class AsmodeusDrainEffect extends SkillMobEffect implements DamageAction {
    public AsmodeusDrainEffect(MobEffectCategory category, int color) {
        super(category, color);

    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticles.DARK_PURPLE_LIGHTNING_SPARK.get());
    }

    @Override
    public boolean m_6584_(int passedTime, int amplifier) {
        // Fires when passedTime is a multiple of 10.
        return passedTime % 10 == 0;
    }

    /**
     * The source must carry this effect when this is called, since Objects.requireNonNull throws
     * NullPointerException otherwise.
     */
    public void onPlayerAttack(Player source, Entity target) {
        if (target instanceof LivingEntity livingTarget) {
            if (SkillHelper.drainEnergy(livingTarget, source, 30000.0, false)) {//if drain success step 1
                // Amplifier 0 gives 0 + 0, so the second drain is skipped. Amplifier 1 gives 0.01
                // + 0.01 = 0.02. Amplifier 4 gives 0.04 + 0.01 × 8 = 0.12.
                double basePercentage = 0.01 * ((MobEffectInstance) Objects.requireNonNull(source.m_21124_(this))).m_19564_();
                //add bonus from the amplifier raised to the power of 1.5
                double finalPercentage = basePercentage + (0.01 * Math.pow(((MobEffectInstance)Objects.requireNonNull(source.m_21124_(this))).m_19564_(), 1.5D));
                //if finalPercentage more than 1% then drain step 2, else drain only 30k
                if (finalPercentage > 0.01D) {
                    // This call passes the fraction with the flag true, unlike the first call's
                    // fixed 30000 with false.
                    SkillHelper.drainEnergy(livingTarget, source, finalPercentage, true);
                }


                    // Clamping after both drains keeps the stored aura and magicule within
                    // MAX_AURA and MAX_MAGICULE; ifPresent does nothing when the capability is
                    // absent.
                    TensuraPlayerCapability.getFrom(source).ifPresent((cap) -> {
                    //if aura more than max aura limit then lock the aura to max aura limit
                    if (cap.getAura() > source.m_21133_((Attribute) TensuraAttributeRegistry.MAX_AURA.get())) {
                        cap.setAura(source.m_21133_((Attribute)TensuraAttributeRegistry.MAX_AURA.get()));
                    }
                    //if magicule more than max magicule limit then lock the magicule to max magicule limit
                    if (cap.getMagicule() > source.m_21133_((Attribute)TensuraAttributeRegistry.MAX_MAGICULE.get())) {
                        cap.setMagicule(source.m_21133_((Attribute)TensuraAttributeRegistry.MAX_MAGICULE.get()));
                    }

                });
                // The sync comes after the clamp, so the synced values are already within the
                // limits.
                TensuraPlayerCapability.sync(source);
                source.m_9236_().m_6263_((Player) null, source.m_20185_(), source.m_20186_(), source.m_20189_(), SoundEvents.f_12053_, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(livingTarget, (ParticleOptions) TensuraParticles.DARK_PURPLE_LIGHTNING_SPARK.get());
            }
        }
    }
}
