/*
 * Resolves a dart's path and target at cast time. It traces a line from the launch point, cuts it
 * at the first solid block, then tests enemies near that line and keeps the nearest one whose
 * slightly enlarged box the line enters. The final end point and a flight time derived from the
 * configured speed go both to PoisonMagic.launchDart and to the effect packet, so damage and
 * visual agree on where and when the dart lands.
 */
package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Venom Dart: a chanted dart fired from just below the caster's eyes. It flies to the first block or the nearest
 * enemy on its line and deals venom-sourced damage, with higher damage once mastered.
 */
public class VenomDartMagic extends ChantedPoisonMagic {
    public VenomDartMagic() {
        super("venom_dart");
    }

    private static NightmarePoisonMagicConfig.VenomDart cfg() {
        return config().VenomDart;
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
        return 1.2F;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmarePoisonMagicConfig.VenomDart cfg = cfg();

        Vec3 look = entity.getLookAngle().normalize();
        // The launch point sits 0.7 blocks ahead of the eyes along the look vector and 0.2 blocks
        // lower.
        Vec3 fired = entity.getEyePosition().add(look.scale(0.7)).add(0, -0.2, 0);

        // The first block hit bounds the path; the nearest enemy along it becomes the target.
        Vec3 reach = fired.add(look.scale(cfg.range));
        // Collider shapes with Fluid.NONE mean that water and lava do not stop the trace; only
        // solid block shapes do.
        BlockHitResult block = level.clip(new ClipContext(
                fired, reach, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        Vec3 end = block.getType() == HitResult.Type.MISS ? reach : block.getLocation();

        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        // The search box spans the path and grows by one block on each side, so entities beside
        // the line become candidates; only those PoisonMagic.enemy accepts for the caster are
        // ray-tested.
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(fired, end).inflate(1.0),
                e -> PoisonMagic.enemy(entity, e));
        for (LivingEntity e : nearby) {
            // Each box grows by 0.3 so that near misses still count; clip returns the entry point,
            // and its squared distance from the launch point ranks the hits, the nearest winning
            // and ties keeping the first found.
            Optional<Vec3> hascast = e.getBoundingBox().inflate(0.3).clip(fired, end);
            if (hascast.isPresent()) {
                double d = hascast.get().distanceToSqr(fired);
                if (d < best) {
                    best = d;
                    hit = e;
                }
            }
        }
        // The end moves back to the hit distance along the look vector; e.g. a best squared
        // distance of 16 puts the end 4 blocks out.
        if (hit != null) end = fired.add(look.scale(Math.sqrt(best)));

        // Flight time is distance over speed rounded up, at least one tick, with speed floored at
        // 0.1; e.g. 10 blocks at 1.5 per tick gives ceil(6.67) = 7 ticks.
        int flightTicks = Math.max(1, Mth.ceil(fired.distanceTo(end) / Math.max(0.1, cfg.speed)));
        float damage = instance.isMastered(entity) ? cfg.masteredDamage : cfg.damage;
        PoisonMagic.launchDart(level, entity, venomSource(instance, entity, mode), hit, flightTicks, damage, end);

        // A target id of -1 goes in when no enemy was found; launch point, end point and flight
        // time match those passed to launchDart.
        PoisonMagic.fx(level, fired, new PoisonMagicFxPacket(6, entity.getId(),
                hit == null ? -1 : hit.getId(), fired, end, flightTicks, 0F, entity.getRandom().nextLong()));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.6F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 0.7F, 1.5F);
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
