/*
 * A battlewill skill that, on a server-side key press, picks a single target within range and
 * teleports the caster up against it. It then lands a rapid series of melee hits, each followed by
 * a ring of particles that grows with every hit. Mastery raises both the hit count and the per-hit
 * damage multiplier. The sound and cooldown come after the strikes. A press that finds no valid
 * target returns early with no cooldown.
 */
package com.github.ixrotro.trnightmare.main.battlewill;

import com.github.ixrotro.trnightmare.ability.battlewill.BattlewillHelper;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class BarrageStrikeSkill extends Battlewill {
    private static final NightmareBattlewillConfig.BarrageStrike CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).BarrageStrike;

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (instance.getMastery() < 0)
            return CONFIG.learningAuraCost;
        else
            return CONFIG.auraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide())
            return;

        // The energy check comes before targeting, so a caster without enough aura never searches
        // for a target.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode))
            return;

        LivingEntity target = BattlewillHelper.getTarget(entity, CONFIG.range);
        // Returning here leaves the caster in place and sets no cooldown.
        if (target == null || target == entity || !target.isAlive() || target.isAlliedTo(entity))
            return;

        // Mastery is checked separately for the hit count and the multiplier, but both use the
        // same condition, so they switch together.
        int hits = instance.isMastered(entity) ? CONFIG.hitsMastered : CONFIG.hits;
        double multiplier = instance.isMastered(entity) ? CONFIG.masteredDamageMultiplier : CONFIG.baseDamageMultiplier;
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);

        // Step in just in front of the target, along the caster's look direction
        entity.teleportTo(target.getX() - entity.getLookAngle().x * 0.75,
                target.getY(),
                target.getZ() - entity.getLookAngle().z * 0.75);

        entity.swing(InteractionHand.MAIN_HAND, true);
        // The loop ends early if the target dies, so it can land fewer than the configured number
        // of hits.
        for (int i = 0; i < hits && target.isAlive(); i++) {
            // Resetting invulnerableTime lets every hit in the same tick deal damage instead of
            // being absorbed by the previous hit's immunity window.
            target.invulnerableTime = 0;
            target.hurt(createSource(instance, entity, DamageTypes.MOB_ATTACK, mode), damage);

            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CLOUD, 0.5);
            // Each ring grows with the hit index: hit 0 has 8 particles at radius 0.8 and height
            // 0.3, and hit 2 has 12 particles at radius 1.4 and height 0.7.
            int burstCount = 8 + i * 2;
            for (int p = 0; p < burstCount; p++) {
                // The burstCount particles are spaced evenly around a full circle.
                double angle = (2 * Math.PI * p) / burstCount;
                double offsetX = Math.cos(angle) * (0.8 + i * 0.3);
                double offsetZ = Math.sin(angle) * (0.8 + i * 0.3);
                Vec3 burstPos = target.position().add(offsetX, 0.3 + i * 0.2, offsetZ);
                TensuraParticleHelper.spawnServerParticles(entity.level(),
                        TensuraParticleUtils.getColorlessSonic(0.5f, 1.0f),
                        burstPos.x, burstPos.y, burstPos.z);
            }
        }

        // Plays after the teleport, so the sound comes from the caster's new position beside the
        // target.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        instance.setCoolDown(CONFIG.cooldownSeconds, mode);
    }
}
