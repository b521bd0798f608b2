/*
 * Fires a configured number of steel spikes from just in front of the caster's eyes, and ends each
 * one at the first block or the nearest enemy on its line. The cast builds a perpendicular frame
 * from the look vector. It sends the first spike straight ahead and spaces the others evenly
 * around a cone whose half-angle is the configured spread. Each spike's strike is handed to
 * SteelMagic.launchSpike along with one effect packet, and all packets share a seed drawn once per
 * cast. The spell then plays its sounds and sets its own cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Spike Volley — fires a burst of steel spikes: one straight along the caster's look, the rest
 *  spread in a ring around it. Each spike stops at the first block or enemy in its path. */
public class SteelSpikeVolleyMagic extends ChantedSteelMagic {
    public SteelSpikeVolleyMagic() {
        super("steel_spike_volley");
    }

    private static NightmareSteelMagicConfig.SteelSpikeVolley cfg() {
        return config().SteelSpikeVolley;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 1.5F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareSteelMagicConfig.SteelSpikeVolley cfg = cfg();
        // Clamped so that a zero or negative setting still fires the centre spike.
        int spikes = Math.max(1, cfg.spikes);

        Vec3 look = entity.getLookAngle().normalize();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        // When the caster looks almost straight up or down, the cross product nearly vanishes, so
        // a fixed x axis is used instead of normalizing a near-zero vector.
        right = right.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        Vec3 up = right.cross(look).normalize();
        Vec3 from = entity.getEyePosition().add(look.scale(0.8)).add(0.0, -0.25, 0.0);
        double spread = Math.tan(Math.toRadians(cfg.spreadDegrees));
        float damage = instance.isMastered(entity) ? cfg.masteredDamage : cfg.damage;
        DamageSource source = steelSource(instance, entity, mode);
        long seed = entity.getRandom().nextLong();
        for (int i = 0; i < spikes; i++) {
            Vec3 dir = look;
            if (i > 0) {
                // Ring spikes sit at equal steps from a 0.4 radian start, so with 5 spikes the
                // ring of 4 uses about 0.4, 1.97, 3.54 and 5.11 radians. The sideways offset of
                // length spread, the tangent, tilts each spike by the configured angle away from
                // the look.
                double angle = (float) (Math.PI * 2.0) * (i - 1) / Math.max(1, spikes - 1) + 0.4;
                dir = look.add(right.scale(Math.cos(angle) * spread)).add(up.scale(Math.sin(angle) * spread)).normalize();
            }
            Vec3 end = from.add(dir.scale(cfg.range));
            BlockHitResult blockHit = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity));
            if (blockHit.getType() != HitResult.Type.MISS) end = blockHit.getLocation();
            // Catch the first living thing along the spike's path, if any, before it reaches a wall/limit.
            LivingEntity struck = null;
            double bestDist = Double.MAX_VALUE;
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, end).inflate(1.0), e -> SteelMagic.enemy(entity, e))) {
                // Boxes are widened by 0.3 so that a spike grazing a target still hits it, and the
                // squared distance to the entry point picks the closest enemy.
                Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.3).clip(from, end);
                if (hit.isPresent()) {
                    double d = hit.get().distanceToSqr(from);
                    if (d < bestDist) {
                        bestDist = d;
                        struck = candidate;
                    }
                }
            }
            // The hit point lies on the from-to-end segment, so stepping sqrt(bestDist) along dir
            // moves the end onto the enemy.
            if (struck != null) end = from.add(dir.scale(Math.sqrt(bestDist)));
            // Flight time follows the shortened path, so 12 blocks at speed 3 gives 4 ticks. Speed
            // is floored at 0.1 and the result at one tick.
            int flightTicks = Math.max(1, Mth.ceil(from.distanceTo(end) / Math.max(0.1, cfg.speed)));
            SteelMagic.launchSpike(level, entity, source, struck, flightTicks, damage, end);
            // A struck id of -1 marks a spike with no target. Lodge time is converted from seconds
            // to ticks, and seed * 31 + i varies each spike's visuals within one cast.
            SteelMagic.fx(level, from, new SteelMagicFxPacket(5, entity.getId(), struck == null ? -1 : struck.getId(),
                    from, end, flightTicks, Math.max(0, cfg.lodgeSeconds) * 20.0F, seed * 31 + i));
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 1.2F, 0.7F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.CHAIN_HIT,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
