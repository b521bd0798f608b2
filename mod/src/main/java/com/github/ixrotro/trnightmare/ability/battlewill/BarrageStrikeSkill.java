/*
 * When pressed on the server, finds a target within the configured range, teleports the user just
 * short of it along their look direction, and deals a run of mob-attack hits. Each hit is followed
 * by a cloud puff and a ring of sonic particles that grows wider and higher with each hit. Aura
 * cost, hit count, damage multiplier and cooldown all come from the BarrageStrike section of the
 * config, which is looked up when the class loads.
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Barrage Strike — teleport next to your target and hit them several times in a row.
 * Pressed with a target in sight, you close in and deliver a flurry of strikes.
 */
public class BarrageStrikeSkill extends Battlewill {

    private static final NightmareBattlewillConfig.BarrageStrike CFG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).BarrageStrike;

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A negative mastery means the art is still being learned, so the separate learning cost
        // applies.
        if (instance.getMastery() < 0) return CFG.learningAuraCost;
        return CFG.auraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        LivingEntity target = BattlewillHelper.getTarget(entity, CFG.range);
        if (target == null || target == entity || !target.isAlive() || target.isAlliedTo(entity)) return;

        // Being mastered raises both the hit count and the multiplier. Each hit deals attack
        // damage × multiplier; for example, 10 attack at a 1.5 multiplier gives 15 per hit.
        int hits = instance.isMastered(entity) ? CFG.hitsMastered : CFG.hits;
        double multiplier = instance.isMastered(entity) ? CFG.masteredDamageMultiplier : CFG.baseDamageMultiplier;
        float base = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);

        // Teleport next to the target, offset back along the look direction so we don't clip inside them
        entity.teleportTo(
                target.getX() - entity.getLookAngle().x * 0.75,
                target.getY(),
                target.getZ() - entity.getLookAngle().z * 0.75
        );
        entity.swing(InteractionHand.MAIN_HAND, true);

        // The loop stops as soon as the target dies, so later hits and their particle rings are
        // skipped.
        for (int i = 0; i < hits; i++) {
            if (!target.isAlive()) break;
            // Reset the hit cooldown so every strike lands.
            target.invulnerableTime = 0;

            target.hurt(createSource(instance, entity, DamageTypes.MOB_ATTACK, mode), base);

            // Server-side particle bursts: cloud, then an expanding sonic ring per strike.
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CLOUD, 0.5D);
            // Hit i gets a ring of 8 + 2i points on radius 0.8 + 0.3i, placed 0.3 + 0.2i above the
            // target's feet. For example, the third hit (i = 2) has 12 points on radius 1.4, 0.7
            // up.
            int pts = 8 + i * 2;
            for (int p = 0; p < pts; p++) {
                double ang = 2 * Math.PI * p / pts;
                double rx = Math.cos(ang) * (0.8 + i * 0.3);
                double rz = Math.sin(ang) * (0.8 + i * 0.3);
                Vec3 pt = target.position().add(rx, 0.3 + i * 0.2, rz);
                TensuraParticleHelper.spawnServerParticles(entity.level(),
                        TensuraParticleUtils.getColorlessSonic(0.5F, 1.0F),
                        pt.x, pt.y, pt.z);
            }
        }

        // The sound and cooldown follow the loop however many hits landed. If no valid target was
        // found earlier, neither happens.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);

        instance.setCoolDown(CFG.cooldownSeconds, mode);

    }
}
