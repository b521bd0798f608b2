/*
 * Runs four slayer arts on the server. Each cast method reads its section of the config and plays
 * sounds and an effect packet. Three of them also queue a record in a static list: an arrow, a
 * wall or a delayed burst. tickAll must be called every server tick to advance these records. Each
 * list is stepped once per call and entries are dropped when they end. clear empties all three
 * lists.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Devil Slayer arts: Long Sword, Destruction Bow, Ice Wall, Zeroth Destruction.
 *
 * <p>Launched arrows, walls and delayed strikes are tracked and stepped across server ticks.</p>
 *
 * <ul>
 *   <li><b>Long Sword</b> — forges the slayer blade for the configured duration.</li>
 *   <li><b>Destruction Bow</b> — fires a long-range crystalline arrow each cast, freezing anything
 *       it runs through.</li>
 *   <li><b>Ice Wall</b> — erects a wall the configured distance ahead that stops foreign projectiles
 *       and pushes enemies out.</li>
 *   <li><b>Zeroth Destruction</b> — calls a time-delayed strike on the aimed spot.</li>
 * </ul>
 */
public final class DevilSlayerArts {
    private DevilSlayerArts() {
    }

    /**
     * Delegates to SlayerArts, so the tick methods re-read the config on every call and a config
     * change applies to records already in flight.
     */
    private static NightmareSlayerArtsMagicConfig cfg() {
        return SlayerArts.cfg();
    }

    // ----- active projectiles / zones (server ticks) -----

    private static final List<Arrow> ARROWS = new ArrayList<>();
    /**
     * These lists are static and hold records from every level, and from any server instance. Each
     * tick method skips, but keeps, entries whose level belongs to a different server than the one
     * passed in.
     */
    private static final List<Wall> WALLS = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();

    /**
     * Mutable in-flight state of one Destruction Bow arrow, created by loose and advanced only by
     * tickArrows.
     */
    private static final class Arrow {
        final ServerLevel level;
        final SlayerArts.Striker striker;
        /**
         * Start of the current tick's sweep, moved forward by one step after each tick in which no
         * block was hit.
         */
        Vec3 pos;
        final Vec3 dir;
        /**
         * Sum of the steps taken so far, compared against the configured range to end the flight.
         */
        double traveled;
        /**
         * Same seed as in the launch packet; the hit effects send seed plus target id, so each
         * pierced target gets its own value.
         */
        final long seed;
        /**
         * Entity ids already damaged, so a target lying in several consecutive sweeps is hit only
         * once per arrow.
         */
        final Set<Integer> pierced = new HashSet<>();

        Arrow(ServerLevel level, SlayerArts.Striker striker, Vec3 pos, Vec3 dir, long seed) {
            this.level = level;
            this.striker = striker;
            this.pos = pos;
            this.dir = dir;
            this.seed = seed;
        }
    }

    /**
     * normal is the caster's forward direction and right is its horizontal perpendicular; until is
     * an absolute game time.
     */
    private record Wall(ServerLevel level, LivingEntity owner, Vec3 center, Vec3 normal, Vec3 right,
                        double width, double height, long until) {
    }

    /**
     * at is the absolute game time from which the strike may fire.
     */
    private record Burst(ServerLevel level, SlayerArts.Striker striker, Vec3 center, long at) {
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ========================== Long Sword ==========================

    /** Forges the slayer blade with the configured duration and reach bonus. */
    public static void forgeSword(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.LongSword c = cfg().LongSword;
        LivingEntity caster = striker.caster();
        SlayerArts.forgeBlade(striker, c.durationSeconds, c.reachBonus);
        // Effect origin sits 0.8 blocks along the look direction from the eyes and 0.5 blocks
        // lower.
        Vec3 hand = caster.getEyePosition().add(caster.getLookAngle().scale(0.8)).add(0.0, -0.5, 0.0);
        SlayerArts.fx(level, hand,
                new ArcaneSlayerFxPacket(67, caster.getId(), -1, hand,
                        caster.getLookAngle(), 0, 0.9f, 0.0f, caster.getRandom().nextLong()));
        sound(level, hand, SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.6f);
        sound(level, hand, SoundEvents.GLASS_PLACE, 1.2f, 0.8f);
    }

    // ========================== Destruction Bow ==========================

    /** Looses one long-range crystal arrow; freezes everything it pierces. */
    public static void loose(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.DestructionBow c = cfg().DestructionBow;
        LivingEntity caster = striker.caster();
        Vec3 dir = caster.getLookAngle().normalize();
        // The arrow starts one block ahead of the eyes and 0.1 lower, so the first sweep begins
        // outside the caster.
        Vec3 pos = caster.getEyePosition().add(dir.scale(1.0)).add(0.0, -0.1, 0.0);
        long seed = caster.getRandom().nextLong();
        ARROWS.add(new Arrow(level, striker, pos, dir, seed));
        SlayerArts.fx(level, pos,
                new ArcaneSlayerFxPacket(61, caster.getId(), -1, pos,
                        dir, 0, (float) c.speed, (float) c.range, seed));
        sound(level, pos, SoundEvents.CROSSBOW_SHOOT, 1.6f, 0.5f);
        sound(level, pos, SoundEvents.GLASS_BREAK, 1.0f, 1.6f);
    }

    // ========================== Ice Wall ==========================

    /** Erects a wall some distance in front of the caster for the configured time. */
    public static void raiseWall(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.IceWall c = cfg().IceWall;
        LivingEntity caster = striker.caster();
        Vec3 fwd = FireDragonMagic.flatForward(caster);
        // Rotates forward a quarter turn about the vertical axis: forward (0,0,1) gives right
        // (-1,0,0).
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 center = caster.position().add(fwd.scale(c.distance));
        // Clamped to at least one tick. tickWalls removes the wall only once game time exceeds
        // until, so the wall also stays active on the tick equal to until.
        int durTicks = Math.max(1, c.durationTicks);
        WALLS.add(new Wall(level, caster, center, fwd, right, c.width, c.height,
                level.getGameTime() + durTicks));
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(63,
                caster.getId(), -1, center, fwd, durTicks, (float) c.width, (float) c.height,
                caster.getRandom().nextLong()));
        sound(level, center, SoundEvents.GLASS_PLACE, 1.6f, 0.5f);
        sound(level, center, SoundEvents.POWDER_SNOW_PLACE, 1.4f, 0.6f);
    }

    // ========================== Zeroth Destruction ==========================

    /** Arms a delayed strike at the aimed point. */
    public static void startZeroth(ServerLevel level, SlayerArts.Striker striker) {
        NightmareSlayerArtsMagicConfig.ZerothDestruction c = cfg().ZerothDestruction;
        LivingEntity caster = striker.caster();
        Vec3 center = SlayerArts.aimPoint(level, caster, c.range);
        // A delay of zero or less still arms the burst; it fires on the next tickBursts call.
        int delay = Math.max(0, c.delayTicks);
        BURSTS.add(new Burst(level, striker, center, level.getGameTime() + delay));
        // Targeting mark + channel VFX while the strike gathers.
        SlayerArts.fx(level, center,
                new ArcaneSlayerFxPacket(64, caster.getId(), -1,
                        center, center, delay, (float) c.radius, 0.0f, caster.getRandom().nextLong()));
        sound(level, center, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0f, 0.5f);
        sound(level, center, SoundEvents.ELDER_GUARDIAN_CURSE, 0.6f, 1.4f);
    }

    // ========================== Tick ==========================

    public static void tickAll(MinecraftServer server) {
        // Order is arrows, then walls, then bursts.
        tickArrows(server);
        tickWalls(server);
        tickBursts(server);
    }

    public static void clear() {
        ARROWS.clear();
        WALLS.clear();
        BURSTS.clear();
    }

    // ---- Arrow: sweep each tick, piercing every entity along the way ----

    private static void tickArrows(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.DestructionBow c = cfg().DestructionBow;
        Iterator<Arrow> it = ARROWS.iterator();
        while (it.hasNext()) {
            Arrow arrow = it.next();
            // Entries of another server are left in place for that server's own call.
            if (arrow.level.getServer() != server) continue;
            LivingEntity caster = arrow.striker.caster();
            // An arrow whose caster has changed level is dropped without an end effect.
            if (caster.level() != arrow.level) {
                it.remove();
                continue;
            }
            // Clamped so a zero or negative speed still moves. With speed 3 and range 48, the
            // arrow ends after 16 ticks.
            double step = Math.max(0.2, c.speed);
            Vec3 next = arrow.pos.add(arrow.dir.scale(step));
            BlockHitResult hit = arrow.level.clip(new ClipContext(arrow.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // The entity sweep is cut at the block hit, so targets behind the wall are not
            // pierced.
            Vec3 endPos = hit.getType() == HitResult.Type.MISS ? next : hit.getLocation();

            for (LivingEntity target : DragonSlayerKit.along(arrow.level, caster, arrow.pos, endPos,
                    c.hitRadius)) {
                if (!arrow.pierced.add(target.getId())) continue; // once each
                arrow.striker.hit(target, c.damage);
                SlayerArts.freeze(target, c.freezeTicks);
                DragonSlayerKit.push(target, arrow.dir, 0.4);
                Vec3 at = target.getBoundingBox().getCenter();
                SlayerArts.fx(arrow.level, at, new ArcaneSlayerFxPacket(67,
                        caster.getId(), target.getId(), at, arrow.dir, 0, 1.2f, 0.0f,
                        arrow.seed + target.getId()));
                sound(arrow.level, at, SoundEvents.GLASS_BREAK, 1.2f, 0.7f);
            }

            // A block hit ends the arrow at the hit point even if range remains.
            if (hit.getType() != HitResult.Type.MISS) {
                // The arrow hit a block — break up here.
                finish(arrow, endPos);
                it.remove();
                continue;
            }
            arrow.pos = next;
            arrow.traveled += step;
            // The traveled check runs after the move, so the arrow may overshoot range by up to
            // one step.
            if (arrow.traveled >= c.range) {
                finish(arrow, arrow.pos);
                it.remove();
            }
        }
    }

    private static void finish(Arrow arrow, Vec3 at) {
        SlayerArts.fx(arrow.level, at, new ArcaneSlayerFxPacket(62,
                arrow.striker.caster().getId(), -1, at, arrow.dir, 0, 1.6f, 0.0f, arrow.seed));
        sound(arrow.level, at, SoundEvents.GLASS_BREAK, 1.6f, 0.5f);
    }

    // ---- Wall: a solid barrier in front of the caster ----

    /** True when {@code p} lies inside the wall's thin, tall, wide slab (with {@code slack}). */
    private static boolean inWall(Wall wall, Vec3 p, double slack) {
        // Projects the offset onto the wall's axes: ahead is distance through the wall, side is
        // distance along it.
        Vec3 rel = p.subtract(wall.center());
        double ahead = rel.dot(wall.normal());
        double side = rel.dot(wall.right());
        // Slab is 1.2 blocks thick plus slack on each side and width plus slack across. Vertically
        // it runs from 0.5 below the center up to height plus slack; slack does not lower the
        // bottom. With width 6 and slack 0.4, side must be within 3.4.
        return Math.abs(ahead) <= 0.6 + slack
                && Math.abs(side) <= wall.width() * 0.5 + slack
                && rel.y >= -0.5 && rel.y <= wall.height() + slack;
    }

    /** Active walls: push enemies out of the slab and destroy foreign projectiles crossing it. */
    private static void tickWalls(MinecraftServer server) {
        Iterator<Wall> it = WALLS.iterator();
        while (it.hasNext()) {
            Wall wall = it.next();
            if (wall.level().getServer() != server) continue;
            // Expired walls and walls whose owner was removed are dropped before any effect runs.
            if (wall.level().getGameTime() > wall.until() || wall.owner().isRemoved()) {
                it.remove();
                continue;
            }
            // The same horizontal reach is used on x and z, so the box covers the wall in any
            // facing. The box spans from one block below the center to height plus two above.
            double reach = wall.width() * 0.5 + 2.0;
            AABB area = new AABB(wall.center(), wall.center())
                    .inflate(reach, 0.0, reach)
                    .expandTowards(0.0, wall.height() + 1.0, 0.0)
                    .inflate(0.0, 1.0, 0.0);

            // Destroy any projectile not from the owner or an ally that is in or entering the wall.
            for (Entity entity : wall.level().getEntities((Entity) null, area,
                    e -> e instanceof Projectile)) {
                Projectile projectile = (Projectile) entity;
                Entity owner = projectile.getOwner();
                // Projectiles of the owner pass; ownerless projectiles are not matched here and
                // fall through to the slab test.
                if (owner == wall.owner()) continue;
                if (owner instanceof LivingEntity lo && ExplosionBlasts.ally(wall.owner(), lo)) continue;
                Vec3 pos = projectile.position();
                Vec3 next = pos.add(projectile.getDeltaMovement());
                // Testing the position one motion step ahead catches projectiles that are about to
                // enter the slab, not only those already in it.
                if (inWall(wall, pos, 0.4) || inWall(wall, next, 0.4)) {
                    SlayerArts.fx(wall.level(), pos, new ArcaneSlayerFxPacket(
                            67, wall.owner().getId(), -1, pos,
                            wall.normal(), 0, 0.7f, 0.0f, projectile.getId()));
                    sound(wall.level(), pos, SoundEvents.GLASS_HIT, 1.0f, 1.2f);
                    projectile.discard();
                }
            }

            // Enemies inside the wall get pushed out on the side they stand on.
            for (LivingEntity target : wall.level().getEntitiesOfClass(LivingEntity.class, area,
                    e -> DragonSlayerKit.enemy(wall.owner(), e))) {
                Vec3 c = target.position();
                // Slack is half the target's width, so a body overlapping the slab counts even
                // when its feet position is just outside.
                if (!inWall(wall, c, target.getBbWidth() * 0.5)) continue;
                // A target exactly on the center plane gets +1 and is pushed along the normal,
                // away from the caster's side.
                double side = c.subtract(wall.center()).dot(wall.normal()) >= 0.0 ? 1.0 : -1.0;
                Vec3 shove = wall.normal().scale(side);
                DragonSlayerKit.push(target, shove, 0.5);
            }
        }
    }

    // ---- Zeroth Destruction: delayed burst ----

    private static void tickBursts(MinecraftServer server) {
        // The config is read once per call, so radius, damage and freeze come from the current
        // config, not from the values when the burst was armed.
        NightmareSlayerArtsMagicConfig.ZerothDestruction c = cfg().ZerothDestruction;
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst burst = it.next();
            if (burst.level().getServer() != server) continue;
            // Fires on the first tick whose game time reaches at.
            if (burst.level().getGameTime() < burst.at()) continue;
            // Removed before the caster check, so a burst whose caster left the level is discarded
            // without damage or sound.
            it.remove();
            LivingEntity caster = burst.striker().caster();
            if (caster.level() != burst.level()) continue; // caster left the level, no damage
            // Raised one block above the aimed point before the area query and the distance test.
            Vec3 center = burst.center().add(0.0, 1.0, 0.0);
            for (LivingEntity target : burst.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(c.radius + 2.0),
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (!DragonSlayerKit.inside(target, center, c.radius)) continue;
                burst.striker().pulse(target, c.damage);
                SlayerArts.freeze(target, c.freezeTicks);
                DragonSlayerKit.pushFrom(target, center, 0.6);
            }
            // Sounds play even when no target was inside.
            sound(burst.level(), center, SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.6f);
            sound(burst.level(), center, SoundEvents.GLASS_BREAK, 2.4f, 0.4f);
            sound(burst.level(), center, SoundEvents.AMETHYST_BLOCK_BREAK, 2.0f, 0.5f);
        }
    }
}
