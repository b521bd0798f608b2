/*
 * Performs a single-press unarmed move. On the server, with no weapon in hand and enough energy,
 * it picks a target within the configured range and pulls it to the caster. It then hurts the
 * target with attack damage times a mastery-dependent multiplier and the wind multiplier, and
 * surrounds the impact with sonic particles. The cooldown is set only after a target is found and
 * struck; every earlier return leaves it unset.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Vortex Punch — Battlewill skill that pulls the target toward the caster
 * and punches them while sonic particles play.
 *
 * Only usable without a weapon in hand.
 * Damage scales with attack damage, mastery and the wind multiplier.
 *
 * Fully config-driven via NightmareBattlewillConfig.VortexPunch.
 */
public class VortexPunchSkill extends Battlewill {
    private static final NightmareBattlewillConfig.VortexPunch CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).VortexPunch;

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A negative mastery selects learningAuraCost; any other value uses auraCost.
        if (instance.getMastery() < 0.0) {
            return CONFIG.learningAuraCost;
        }
        return CONFIG.auraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (BattlewillHelper.hasWeaponInHand(entity)) return;

        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        LivingEntity target = BattlewillHelper.getTarget(entity, CONFIG.range);
        // Missing, self, dead or allied targets end the press with no cost of cooldown.
        if (target == null || target == entity || !target.isAlive() || target.isAlliedTo(entity)) return;

        // Pull the target toward the caster.
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CLOUD, 1.0);
        BattlewillHelper.pullTargetToCaster(entity, target);
        // Visual effect: sonic wave particles between caster and target.
        Vec3 sourceToTarget = target.position().subtract(entity.position());
        // Measured after the pull, so the trail spans the new gap. The loop runs floor(distance) −
        // 1 times: 3.4 blocks gives 2 particles, and under 2 blocks gives none.
        Vec3 normalizes = sourceToTarget.normalize();
        for(int particleIndex = 1; particleIndex < Mth.floor(sourceToTarget.length()); ++particleIndex) {
            Vec3 particlePos = entity.position().add(normalizes.scale((double)particleIndex));
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getColorlessSonic(0.75F, 1.5F), particlePos.x, particlePos.y, particlePos.z);
        }

        // Damage: attack damage scaled by mastery and wind multipliers.
        double multiplier = instance.isMastered(entity) ? CONFIG.masteredDamageMultiplier : CONFIG.baseDamageMultiplier;
        // For example, attack 8 with base multiplier 1.5 and wind 1.2 gives 14.4 damage.
        multiplier *= BattlewillHelper.windMultiplier(entity);
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);
        // Clearing invulnerability lets the hit land even right after other damage.
        target.invulnerableTime = 0;
        target.hurt(createSource(instance, entity, DamageTypes.MOB_ATTACK, mode), damage);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CLOUD, 1.0);

        // Sonic wave particles at impact for visual effect.
        int hitBurstCount = 12;
        // A mastered skill draws a denser ring: 20 points instead of 12.
        if (instance.isMastered(entity)) {
            hitBurstCount = 20;
        }

        for (int i = 0; i < hitBurstCount; i++) {
            // Points are spread evenly on a 1.5-block ring half a block up; 12 points sit 30°
            // apart.
            double angle = 2 * Math.PI * i / hitBurstCount;
            double offsetX = Math.cos(angle) * 1.5;
            double offsetZ = Math.sin(angle) * 1.5;
            Vec3 burstPos = target.position().add(offsetX, 0.5, offsetZ);
            TensuraParticleHelper.spawnServerParticles(entity.level(),
                    TensuraParticleUtils.getColorlessSonic(0.75F, 1.5F),
                    burstPos.x, burstPos.y, burstPos.z);
        }

        // Additional particles at the target for extra flair.
        for (int i = 0; i < 8; i++) {
            // All eight are spawned at the same point at the target's mid-height.
            TensuraParticleHelper.spawnServerParticles(entity.level(),
                    TensuraParticleUtils.getColorlessSonic(0.5F, 1.0F),
                    target.getX(), target.getY() + 0.5, target.getZ());
        }

        // Punch animation + sound.
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);

        // Cooldown.
        instance.setCoolDown(CONFIG.cooldownSeconds, mode);
    }
}
