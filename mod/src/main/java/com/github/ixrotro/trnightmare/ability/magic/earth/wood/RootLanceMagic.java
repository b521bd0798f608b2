/*
 * Casts a line of roots that erupt one after another along the ground, from the caster toward an
 * aimed target or along the look direction, damaging and knocking up enemies near each root. cast
 * picks a flat direction and a start point. launch works out the ground height of every root up
 * front and queues a Line in the static LINES list. tickAll advances each queued line by one tick
 * and calls erupt when a root's turn comes. A line is dropped when its caster dies or changes
 * level, or once every root has had its turn.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RootLanceMagic extends AbstractWoodMagic {
    /**
     * Active lines for all casters. Only launch adds to this list and only tickAll removes from
     * it, so it is not tied to any one level.
     */
    private static final List<Line> LINES = new ArrayList<>();

    public RootLanceMagic() {
        super("root_lance");
    }

    private static NightmareWoodMagicConfig.RootLance cfg() {
        return config().RootLance;
    }

    /**
     * One queued root line. It holds the precomputed root positions plus the numbers taken from
     * config at launch, so later config changes do not affect a line that is already growing.
     */
    private static final class Line {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Vec3[] roots;
        final int interval;
        final float damage;
        final double radius;
        final double knockUp;
        final int maxHits;
        /**
         * Hit counts per target UUID, shared by every root of this line, so an enemy running along
         * the line is hit at most maxHits times in total.
         */
        final Map<UUID, Integer> hits = new HashMap<>();
        /**
         * Ticks since launch. Root index age / interval erupts on each tick where age is a
         * multiple of interval.
         */
        int age;

        Line(ServerLevel level, LivingEntity caster, DamageSource source, Vec3[] roots,
                int interval, float damage, double radius, double knockUp, int maxHits) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.roots = roots;
            this.interval = interval;
            this.damage = damage;
            this.radius = radius;
            this.knockUp = knockUp;
            this.maxHits = maxHits;
        }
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
        return 1.2F;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWoodMagicConfig.RootLance cfg = cfg();
        LivingEntity target = WoodMagic.aimTarget(entity, cfg.aimRange);
        // Aims at the target's position when there is a target, otherwise along the caster's view.
        Vec3 dir = target != null ? target.position().subtract(entity.position()) : entity.getLookAngle();
        // The lance only runs horizontally, so the vertical part is dropped before the near-zero
        // length checks.
        dir = new Vec3(dir.x, 0.0D, dir.z);
        if (dir.lengthSqr() < 1.0E-6D) {
            dir = entity.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        }
        if (dir.lengthSqr() < 1.0E-6D) {
            // Staring straight up/down with nothing to aim at — fall back to a horizontal bearing.
            dir = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // The first root is placed 1.5 blocks in front of the caster rather than on the caster's
        // own position.
        Vec3 start = entity.position().add(dir.normalize().scale(1.5D));
        launch(level, entity, woodSource(instance, entity, mode), start, dir, cfg.length,
                cfg.rootInterval, cfg.damage, cfg.hitRadius, cfg.knockUp, cfg.maxHitsPerTarget);
        return true;
    }

    /**
     * Grow a root line from {@code start} along {@code direction}, following the ground.
     */
    public static void launch(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 start,
            Vec3 direction, double length, int interval, float damage, double radius, double knockUp,
            int maxHits) {
        Vec3 dir = new Vec3(direction.x, 0.0D, direction.z);
        if (dir.lengthSqr() < 1.0E-6D) {
            return;
        }
        dir = dir.normalize();
        // One root per block of length, rounded up and at least one: a length of 4.2 gives 5 roots
        // at offsets 0 to 4 blocks.
        int count = Math.max(1, Mth.ceil(length));
        Vec3[] roots = new Vec3[count];
        double y = start.y;
        // Each root's ground height is searched from half a block above the previous root's
        // ground, so the line follows the terrain step by step instead of staying at the start
        // height.
        for (int i = 0; i < count; i++) {
            Vec3 p = start.add(dir.scale(i));
            double ground = WoodMagic.groundY(level, p.x, y + 0.5D, p.z, 6);
            roots[i] = new Vec3(p.x, ground, p.z);
            y = ground;
        }
        // Interval and maxHits are clamped to at least 1. An interval of 0 would make the age
        // modulo in tickAll throw an ArithmeticException.
        int gap = Math.max(1, interval);
        LINES.add(new Line(level, caster, source, roots, gap, damage, radius, knockUp, Math.max(1, maxHits)));
        // The effect packet carries the same root count and interval that the server uses for the
        // eruptions, plus a random seed.
        WoodMagic.fx(level, start, new WoodMagicFxPacket(0, caster.getId(), -1, start, dir, count, gap,
                caster.getRandom().nextLong()));
        level.playSound(null, start.x, start.y, start.z, SoundEvents.ROOTED_DIRT_BREAK,
                SoundSource.PLAYERS, 1.4F, 0.6F);
    }

    /**
     * Each call advances every line by one tick. With 3 roots and an interval of 2, roots erupt at
     * ages 0, 2 and 4, and the line is removed on the call where age goes from 6 to 7.
     */
    public static void tickAll(MinecraftServer server) {
        if (LINES.isEmpty()) {
            return;
        }
        Iterator<Line> it = LINES.iterator();
        while (it.hasNext()) {
            Line line = it.next();
            // A line whose server differs, or whose caster died or moved to another level, is
            // discarded without erupting its remaining roots.
            if (line.level.getServer() != server || !line.caster.isAlive()
                    || line.caster.level() != line.level) {
                it.remove();
                continue;
            }
            if (line.age % line.interval == 0) {
                int index = line.age / line.interval;
                if (index < line.roots.length) {
                    erupt(line, line.roots[index], index);
                }
            }
            line.age++;
            // Removal waits until age passes roots.length * interval, which is one call after the
            // last slot where an index could still erupt.
            if (line.age > line.roots.length * line.interval) {
                it.remove();
            }
        }
    }

    private static void erupt(Line line, Vec3 at, int index) {
        // The hit volume reaches radius blocks sideways around the root, and from half a block
        // below to 2.5 blocks above its ground point.
        AABB box = new AABB(at.x - line.radius, at.y - 0.5D, at.z - line.radius,
                at.x + line.radius, at.y + 2.5D, at.z + line.radius);
        for (LivingEntity target : line.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> WoodMagic.enemy(line.caster, e))) {
            int count = line.hits.getOrDefault(target.getUUID(), 0);
            if (count >= line.maxHits) {
                continue; // this line has already hit them enough times
            }
            line.hits.put(target.getUUID(), count + 1);
            WoodMagic.hurt(target, line.source, line.damage);
            WoodMagic.knockUp(target, line.knockUp);
        }
        // The sound plays on even roots only, and its pitch rises by 0.05 per index: root 0 plays
        // at 0.6 and root 4 at 0.8.
        if (index % 2 == 0) {
            line.level.playSound(null, at.x, at.y, at.z, SoundEvents.ROOTS_BREAK,
                    SoundSource.PLAYERS, 1.0F, 0.6F + 0.05F * index);
        }
    }
}
