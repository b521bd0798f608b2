/*
 * Keeps Deep Forest fields alive after the cast in one static list. Cast adds a Forest record and
 * sends the opening visuals. Each tickAll call advances every record's age by one and fires a
 * pulse every 20 ages. It drops records that expire, whose caster dies or changes level, or that
 * belong to another server. Radius, duration, source and seed are fixed at cast time, while slow
 * strength and damage come from the live config at each pulse.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Deep Forest Emergence. A forest field settles over the aimed ground for a configured duration.
 *  Once per second every enemy inside its radius is slowed, takes Wood damage and is struck by a
 *  root rising from the ground nearby.
 *
 *  <p>The field lives in a server-side ticker ({@link #tickAll}), so it outlives the spell cast itself.
 *  It ends early when the caster dies or leaves the field's level. */
public class DeepForestMagic extends AbstractWoodMagic {

    /**
     * Shared by every cast across all levels. Only cast adds to it and only tickAll removes from
     * it.
     */
    private static final List<Forest> FORESTS = new ArrayList<>();

    /** One settled forest and its age in ticks. */
    private static final class Forest {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Vec3 center;
        final double radius;
        final int duration;
        final long seed;
        /**
         * Ticks lived so far, counted only while the caster is alive in the forest's level.
         */
        int age;

        Forest(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, double radius,
               int duration, long seed) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.center = center;
            this.radius = radius;
            this.duration = duration;
            this.seed = seed;
        }
    }

    public DeepForestMagic() {
        super("deep_forest_emergence");
    }

    private static NightmareWoodMagicConfig.DeepForest cfg() {
        return config().DeepForest;
    }

    @Override
    protected int castTicks() {
        return cfg().castTicks;
    }

    @Override
    protected double cost() {
        return cfg().magiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cooldown;
    }

    @Override
    protected float circleSize() {
        return 3.0F;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWoodMagicConfig.DeepForest cfg = cfg();
        Vec3 center = WoodMagic.aimPoint(level, entity, cfg.aimRange);
        // Floored at 20 ticks so every forest lasts long enough for at least one pulse.
        int duration = Math.max(20, cfg.durationTicks);
        long seed = entity.getRandom().nextLong();
        // The radius is floored at one block here, so the pulse area never shrinks below that.
        FORESTS.add(new Forest(level, entity, woodSource(instance, entity, mode), center,
                Math.max(1.0, cfg.radius), duration, seed));
        WoodMagic.fx(level, center,
                new WoodMagicFxPacket(5, entity.getId(), -1, center, center, duration, (float) cfg.radius, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ROOTED_DIRT_BREAK,
                SoundSource.PLAYERS, 3.0F, 0.4F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AZALEA_LEAVES_PLACE,
                SoundSource.PLAYERS, 3.0F, 0.5F);
        // Returning true lets the base class play its sound, add a mastery point and start the
        // cooldown.
        return true;
    }

    /** Ages every forest of this server, pulses them once a second and drops the finished ones. */
    public static void tickAll(MinecraftServer server) {
        if (FORESTS.isEmpty()) return;
        NightmareWoodMagicConfig.DeepForest cfg = cfg();
        Iterator<Forest> it = FORESTS.iterator();
        while (it.hasNext()) {
            Forest forest = it.next();
            // A forest whose level belongs to a different server instance is dropped silently,
            // with no end effect or sound.
            if (forest.level.getServer() != server) {
                it.remove();
                continue;
            }
            if (forest.caster.isAlive() && forest.caster.level() == forest.level) {
                forest.age++;
                // The pulse check comes before the expiry check, so a 100-tick forest pulses at
                // ages 20, 40, 60, 80 and 100, five times in total.
                if (forest.age % 20 == 0) {
                    pulse(forest, cfg);
                }
                if (forest.age >= forest.duration) {
                    it.remove();
                    forest.level.playSound(null, forest.center.x, forest.center.y, forest.center.z,
                            SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 2.5F, 0.4F);
                }
                continue;
            }
            // The caster died or left: end the forest early.
            it.remove();
            // An early end sends WoodMagic.end for the forest, in place of the break sound that
            // marks normal expiry.
            WoodMagic.end(forest.level, forest.center, forest.seed);
        }
    }

    private static void pulse(Forest forest, NightmareWoodMagicConfig.DeepForest cfg) {
        Vec3 c = forest.center;
        double r = forest.radius;
        // The box reaches 3 blocks below and 10 above the centre. The horizontal circle test below
        // trims its corners, so height plays no part in the distance.
        AABB box = new AABB(c.x - r, c.y - 3.0, c.z - r, c.x + r, c.y + 10.0, c.z + r);
        for (LivingEntity target : forest.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> WoodMagic.enemy(forest.caster, e))) {
            double dx = target.getX() - c.x;
            double dz = target.getZ() - c.z;
            if (dx * dx + dz * dz > r * r) continue;
            // Slowness lasts 30 ticks, longer than the 20-tick gap between pulses, so an enemy
            // that stays inside remains slowed.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, Math.max(0, cfg.slowAmplifier),
                    false, true, true), forest.caster);
            WoodMagic.hurt(target, forest.source, cfg.damagePerSecond);
            // The root rises from the ground at a random spot near the target.
            Vec3 from = target.position().add((target.getRandom().nextDouble() - 0.5) * 3.0, 0.0,
                    (target.getRandom().nextDouble() - 0.5) * 3.0);
            from = new Vec3(from.x, WoodMagic.groundY(forest.level, from.x, target.getY() + 0.5, from.z, 6), from.z);
            // Each root effect runs from that ground spot to the target's box centre. The seed
            // mixes the forest seed, target id and age, so roots differ per target and per pulse.
            WoodMagic.fx(forest.level, from, new WoodMagicFxPacket(6, forest.caster.getId(), target.getId(), from,
                    target.getBoundingBox().getCenter(), 0, 0.0F, forest.seed * 31L + target.getId() + forest.age));
        }
        // Plays at every pulse, even when no enemy was in range.
        forest.level.playSound(null, c.x, c.y, c.z, SoundEvents.AZALEA_LEAVES_HIT, SoundSource.PLAYERS, 1.5F, 0.6F);
    }
}
