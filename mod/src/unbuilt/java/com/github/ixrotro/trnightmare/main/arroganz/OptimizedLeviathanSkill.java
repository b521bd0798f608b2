/*
 * Defines an ultimate skill with three active paths: a press that spends magicules and, for
 * players, grants four timed effects with a sound, particles and a cooldown; a hit hook that,
 * while the skill is slotted, takes a weaker target's barrier and part of its MP; and a toggle
 * that forwards to the thought-acceleration helper. The hit hook reads EP from TensuraEPCapability
 * for both attacker and target. It only acts when the attacker's EP is strictly higher. Barrier
 * steals reuse LeviathanSkill's modifier id, so each steal replaces the previous one on the
 * attacker instead of adding to it.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.ixrotro.trnightmare.main.ultimates.LeviathanSkill;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;

import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class OptimizedLeviathanSkill extends Skill {
    private static final UUID MANIFEST_BUFF = UUID.fromString("c33ac9b0-27c4-42e0-a701-e631d40d402e");
    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("arroganz", "textures/skill/optlevi.png");
    }
    public OptimizedLeviathanSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public void onPressed(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        // The magicule check runs for every caller, but only players reach the effects, sound,
        // particles and cooldown below.
        if (SkillHelper.outOfMagicule(livingEntity, manasSkillInstance)) return;

        if (livingEntity instanceof Player player) {

            // Mastered instances get 1600 ticks for all four effects and others get 800; every
            // effect shares this duration but has its own amplifier.
            int duration = manasSkillInstance.isMastered(livingEntity) ? 1600 : 800;
            livingEntity.m_7292_(new MobEffectInstance(NightmareMobEffects.ARROGANZ_MIRROR.get(), duration, 1));
            livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, 2));
            livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 1));
            livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 1));

            livingEntity.f_19853_.m_6263_(null, livingEntity.m_20185_(), livingEntity.m_20186_(), livingEntity.m_20189_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.0f, 0.8f);
            TensuraParticleHelper.addServerParticlesAroundSelf(livingEntity, ParticleTypes.f_123810_);
            TensuraParticleHelper.spawnServerParticles(livingEntity.f_19853_,
                    (ParticleOptions) TensuraParticles.LIGHTNING_SPARK.get(), // Specify the particle type
                    livingEntity.m_20185_(), // X position
                    livingEntity.m_20186_(), // Y position
                    livingEntity.m_20189_(), // Z position
                    55,           // Count
                    0.1,
                    0.1,
                    0.1,
                    0.5,
                    true
            );

            // The 1200-tick cooldown is set only on the player branch, after the magicule check
            // has passed.
            manasSkillInstance.setCoolDown(1200);
            livingEntity.m_21011_(InteractionHand.MAIN_HAND, true);

        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // The hook does nothing unless the skill sits in one of the attacker's slots.
        if (!isInSlot(attacker)) return;

        double userEP = TensuraEPCapability.getEP(attacker);
        double targetEP = TensuraEPCapability.getEP(target);

        // Equal EP counts as not weaker, so neither the barrier steal nor the MP drain happens.
        if (userEP > targetEP) {

            AttributeInstance barrierAttr = target.m_21051_(TensuraAttributeRegistry.BARRIER.get());
            // Only a positive barrier value is taken. Its full value is copied before 0.0 is
            // passed to m_22100_ on the target, and that happens even when the attacker has no
            // barrier attribute to receive it.
            if (barrierAttr != null && barrierAttr.m_22135_() > 0) {
                double value = barrierAttr.m_22135_();
                barrierAttr.m_22100_(0.0);

                AttributeInstance atkBarrier = attacker.m_21051_(TensuraAttributeRegistry.BARRIER.get());
                if (atkBarrier != null) {
                    // Every steal uses the fixed LeviathanSkill.STEAL_BARRIER id, so all steals
                    // share one modifier id. The old one is removed first, as in LeviathanSkill.
                    if (atkBarrier.m_22111_(LeviathanSkill.STEAL_BARRIER) != null) {
                        atkBarrier.m_22120_(LeviathanSkill.STEAL_BARRIER);
                    }
                    // The modifier holds only the latest stolen amount: stealing 30 and then 50
                    // leaves the attacker with +50, not +80.
                    atkBarrier.m_22118_(
                            new AttributeModifier(LeviathanSkill.STEAL_BARRIER, "Arroganz Barrier Steal", value, AttributeModifier.Operation.ADDITION));
                }

                // Only player attackers hear the steal sound, which is played through m_6330_ on
                // that player.
                if (attacker instanceof Player player) {
                    player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.2f, 1.0f);
                }
            }

            // The drain fraction is the attacker's relative EP lead, capped at 15%. EP 1000
            // against 900 gives 0.10, while 1000 against 200 gives 0.8, which is capped to 0.15.
            // The drain runs on every qualifying hit, with or without a barrier to steal.
            double stealPercent = Math.min(0.15, (userEP - targetEP) / userEP);
            SkillHelper.drainMP(target, attacker, stealPercent, true);
        }
    }


    public double learningCost() {
        return 2500;
    }

    @Override
    public double getObtainingEpCost() {
        return 2_500_000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int modes() {
        return 1;
    }

    @Override
    public Component getModeName(int mode) {
        // The single mode ignores the index and returns one fixed translation key.
        return Component.m_237115_("arroganz.skill.mode.leviathan.arroganz");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance manasSkillInstance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Both toggle handlers pass OptimizedBelphegorSkill.ACCELERATION as the id, so this skill
        // and that field's other users act on the same id; only the boolean differs between on and
        // off.
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, OptimizedBelphegorSkill.ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) {
        ThoughtAccelerationSkill.onToggle(instance, livingEntity, OptimizedBelphegorSkill.ACCELERATION, false);
    }

}
