package com.github.ixrotro.trnightmare.ability.magic.fire.firedragon;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.FireDragonMagics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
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

import org.jetbrains.annotations.Nullable;

/**
 * Effect engine for the Fire Dragon (Slayer) magic. All damage goes through
 * {@link DragonSlayerKit.Striker}.
 *
 * <p><b>Roar</b> — a cone of flame held open for a few seconds, pulsing damage and fire.</p>
 * <p><b>IronFist</b> — an aimed punch: the flame erupts on the struck body, or on the block or
 * point you aimed at, and everything near it is hurt, thrown and set alight.</p>
 * <p><b>SwordHorn</b> — a charge along the line of sight; the first body in the way is gored and,
 * if it can be lifted, carried to the destination before being hurled forward.</p>
 * <p><b>CrimsonLotus</b> — the long breath; its total damage is spread across its pulses.</p>
 * <p><b>WingAttack</b> — a sweeping whip across an arc in front of the caster.</p>
 * <p><b>BrilliantFlame</b> — a ball of compressed flame thrown along the line of sight that
 * explodes on the first entity or block it meets, or at the end of its range.</p>
 *
 * <p>Each cast broadcasts a {@link DragonSlayerFxPacket} for the client-side visuals.</p>
 */
public final class FireDragonMagic {

    private FireDragonMagic() {
    }

    private static NightmareFireDragonMagicConfig cfg() { return NightmareFireDragonMagicConfig.get(); }

    public static boolean forced(LivingEntity caster) { return DragonSlayerKit.toggled(caster, FireDragonMagics.FIRE_DRAGON_FORCE); }
    public static boolean knowsAppetite(LivingEntity caster) { return DragonSlayerKit.learned(caster, FireDragonMagics.FIRE_DRAGON_APPETITE); }

    // ==================== State (server-side, per tick) ====================

    /** One live Roar/CrimsonLotus breath — repeated area pulses, each with a per-target hit budget. */
    private static final class Breath {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final long start;
        final int duration, pulseTicks, maxHits;
        final double length, half, knockback;
        final float perPulse, burn;
        final boolean lotus;
        /**
         * Hits taken per entity id, checked against maxHits on every pulse.
         */
        final Map<Integer, Integer> hits = new HashMap<>();

        Breath(ServerLevel level, DragonSlayerKit.Striker striker, long start, int duration, int pulseTicks,
               double length, double half, float perPulse, int maxHits, float burn, double knockback, boolean lotus) {
            this.level = level; this.striker = striker; this.start = start; this.duration = duration;
            this.pulseTicks = pulseTicks; this.length = length; this.half = half; this.perPulse = perPulse;
            this.maxHits = maxHits; this.burn = burn; this.knockback = knockback; this.lotus = lotus;
        }
    }

    /** One live WingAttack whip — sweeps its arc across several ticks. */
    private static final class Whip {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final long start;
        final Vec3 forward;
        /**
         * Entity ids already struck by this whip; each target is hit at most once per sweep.
         */
        final Set<Integer> struck = new HashSet<>();

        Whip(ServerLevel level, DragonSlayerKit.Striker striker, long start, Vec3 forward) {
            this.level = level; this.striker = striker; this.start = start; this.forward = forward;
        }
    }

    /** One live BrilliantFlame ball in flight. */
    private static final class Ball {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final Vec3 dir;
        final long seed;
        /**
         * Advanced one step per tick while nothing is hit; traveled sums the steps taken.
         */
        Vec3 pos;
        double traveled;

        Ball(ServerLevel level, DragonSlayerKit.Striker striker, Vec3 pos, Vec3 dir, long seed) {
            this.level = level; this.striker = striker; this.pos = pos; this.dir = dir; this.seed = seed;
        }
    }

    /** One live SwordHorn charge — the caster rides a pre-planned line; a carriable target rides with them. */
    private static final class Horn {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final Vec3 from, to, dir;
        final long start;
        final int ticks;
        /**
         * Set only when the gored body passes carriable; cleared if it dies or leaves the level.
         */
        @Nullable LivingEntity carried;
        /**
         * Becomes true on the first contact and never resets for this charge.
         */
        boolean struck;
        Vec3 last;

        Horn(ServerLevel level, DragonSlayerKit.Striker striker, Vec3 from, Vec3 to, Vec3 dir, long start, int ticks) {
            this.level = level; this.striker = striker; this.from = from; this.to = to; this.dir = dir;
            this.start = start; this.ticks = ticks; this.last = from;
        }
    }

    /**
     * Static state shared by every level; each entry carries its own level and is ticked only by
     * that level's server.
     */
    private static final List<Breath> BREATHS = new ArrayList<>();

    /** Let go: stop the caster's breath started by {@code skill}. */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        BREATHS.removeIf(b -> b.striker.caster() == caster && b.striker.instance().getSkill() == skill);
    }
    private static final List<Whip> WHIPS = new ArrayList<>();
    private static final List<Ball> BALLS = new ArrayList<>();
    private static final List<Horn> HORNS = new ArrayList<>();

    // ==================== Shared client-fx hooks ====================

    /** Broadcast one {@link DragonSlayerFxPacket} via {@link DragonSlayerKit#fx}. */
    public static void fx(ServerLevel level, Vec3 at, DragonSlayerFxPacket payload) {
        DragonSlayerKit.fx(level, at, payload);
    }

    /** A small fiery burst at a point — generic impact feedback. */
    public static void burst(ServerLevel level, Vec3 at, float radius, long seed) {
        fx(level, at, new DragonSlayerFxPacket(8, -1, -1, at, at, 0, radius, 0f, seed));
    }

    private static void ignite(LivingEntity target, float seconds) {
        // Zero or negative seconds and dead targets are skipped, so a burn of 0 in config turns
        // ignition off.
        if (seconds > 0f && target.isAlive()) target.igniteForSeconds(seconds);
    }

    /** Flat horizontal aim direction (never straight up/down). */
    public static Vec3 flatForward(LivingEntity caster) {
        Vec3 look = caster.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves a horizontal length under 0.01. The body yaw
        // then gives the heading instead, so normalize never sees a near-zero vector.
        if (flat.lengthSqr() < 1.0E-4) {
            float yaw = caster.getYRot() * Mth.DEG_TO_RAD;
            flat = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        }
        return flat.normalize();
    }

    // ==================== Roar ====================

    /** Open the fire breath — a cone pulsed repeatedly for a few seconds. */
    public static void startRoar(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareFireDragonMagicConfig.Roar r = cfg().Roar;
        LivingEntity caster = striker.caster();
        int duration = Math.max(1, r.durationTicks);
        int pulseTicks = Math.max(1, r.pulseTicks);
        // This is the number of pulses the breath fires, rounded up. With 60 ticks at 10 per
        // pulse, ages 0–59 pulse at 0, 10 … 50, giving 6. With 65 ticks a seventh pulse lands at
        // 60.
        int maxHits = (duration + pulseTicks - 1) / pulseTicks;
        double half = DragonSlayerKit.clampCone(r.coneDegrees);
        // Roar and CrimsonLotus share this list, so starting either one also ends the other if it
        // is still running for this caster.
        BREATHS.removeIf(b -> b.striker.caster() == caster); // one breath at a time
        BREATHS.add(new Breath(level, striker, level.getGameTime(), duration, pulseTicks, r.length, half,
                r.pulseDamage, maxHits, r.burnSeconds, r.knockback, false));
        Vec3 eye = caster.getEyePosition();
        fx(level, eye, new DragonSlayerFxPacket(1, caster.getId(), -1,
                eye, eye, duration, (float) r.length, (float) half, caster.getRandom().nextLong()));
    }

    /** CrimsonLotus — a breath whose total damage is spread across its pulses. */
    public static void startLotus(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareFireDragonMagicConfig.CrimsonLotus c = cfg().CrimsonLotus;
        LivingEntity caster = striker.caster();
        int pulseTicks = Math.max(1, c.pulseTicks);
        int duration = Math.max(1, c.durationTicks);
        int pulses = Math.max(1, (duration + pulseTicks - 1) / pulseTicks);
        double half = DragonSlayerKit.clampCone(c.coneDegrees);
        BREATHS.removeIf(b -> b.striker.caster() == caster);
        // total spread across pulses, not per pulse
        float perPulse = c.totalDamage / pulses;
        BREATHS.add(new Breath(level, striker, level.getGameTime(), duration, pulseTicks, c.length, half,
                perPulse, pulses, c.burnSeconds, c.knockback, true));
        Vec3 eye = caster.getEyePosition();
        fx(level, eye, new DragonSlayerFxPacket(7, caster.getId(), -1,
                eye, eye, duration, (float) c.length, (float) half, caster.getRandom().nextLong()));
    }

    /** Fold the breaths: each pulses at its interval with a per-target budget. */
    private static void tickBreaths(MinecraftServer server) {
        if (BREATHS.isEmpty()) return;
        Iterator<Breath> it = BREATHS.iterator();
        while (it.hasNext()) {
            Breath b = it.next();
            // The lists are static, so entries from another server are skipped here, not dropped.
            // Only clear() removes them.
            if (b.level.getServer() != server) continue;
            LivingEntity caster = b.striker.caster();
            long age = b.level.getGameTime() - b.start;
            // The breath ends when its caster dies or changes level, not only when time runs out.
            if (!caster.isAlive() || caster.level() != b.level || age >= b.duration) { it.remove(); continue; }
            // The loop sound runs on its own 6-tick rhythm, independent of pulseTicks.
            if (age % 6 == 0) {
                b.level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        b.lotus ? SoundEvents.BLAZE_SHOOT : SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS,
                        b.lotus ? 1.8f : 1.6f, b.lotus ? 0.45f : 0.6f);
            }
            if (age % b.pulseTicks != 0) continue;
            // The direction is re-read on every pulse, so the cone follows the caster's aim while
            // the breath lasts.
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0, -0.15, 0);
            // The box is a coarse pre-filter padded by 2 blocks; inCone makes the real decision.
            AABB box = new AABB(origin, origin).inflate(b.length + 2.0);
            for (LivingEntity target : b.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (!DragonSlayerKit.inCone(target, origin, dir, b.length, b.half)) continue;
                int taken = b.hits.getOrDefault(target.getId(), 0);
                // A target that has used up its hit budget is passed over for the rest of this
                // breath.
                if (taken >= b.maxHits) continue;
                b.hits.put(target.getId(), taken + 1);
                b.striker.pulse(target, b.perPulse);
                ignite(target, b.burn);
                DragonSlayerKit.push(target, dir, b.knockback);
            }
        }
    }

    // ==================== IronFist ====================

    /** Punch at the aim point — hit a body to strike it AND burst on its position, or burst on the point you marked. */
    public static void punch(ServerLevel level, DragonSlayerKit.Striker striker, @Nullable LivingEntity target) {
        NightmareFireDragonMagicConfig.IronFist cfg = cfg().IronFist;
        LivingEntity caster = striker.caster();
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 from = caster.getEyePosition().add(0, -0.4, 0);
        Vec3 at;
        // A directly hit target takes the full damage, burn and knockback along the look. It is
        // excluded from the eruption below so it is not hit twice.
        if (target != null) {
            at = target.getBoundingBox().getCenter();
            striker.hit(target, cfg.damage);
            ignite(target, cfg.burnSeconds);
            DragonSlayerKit.push(target, look, cfg.knockback);
        } else {
            Vec3 reach = from.add(look.scale(cfg.reach));
            BlockHitResult ray = level.clip(new ClipContext(from, reach, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            // A miss erupts at the full reach point in mid-air.
            at = ray.getType() == HitResult.Type.MISS ? reach : ray.getLocation();
        }
        // eruption — area damage, ignition and knockback around the point; the aimed target is excluded
        AABB box = new AABB(at, at).inflate(cfg.burstRadius + 2.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> DragonSlayerKit.enemy(caster, e) && e != target)) {
            if (!DragonSlayerKit.inside(e, at, cfg.burstRadius)) continue;
            striker.hit(e, cfg.burstDamage);
            // Bystanders in the eruption get half the burn time and half the knockback, pushed
            // outward from the point.
            ignite(e, cfg.burnSeconds * 0.5f);
            DragonSlayerKit.pushFrom(e, at, cfg.knockback * 0.5);
        }
        long seed = caster.getRandom().nextLong();
        fx(level, at, new DragonSlayerFxPacket(2, caster.getId(),
                target == null ? -1 : target.getId(), from, at, 0, (float) cfg.burstRadius, 0f, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 0.7f);
        level.playSound(null, at.x, at.y, at.z,
                target != null ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.2f, 0.8f);
    }

    // ==================== WingAttack ====================

    /** Wing whip — strike each target in the arc once as the sweep passes them. */
    public static void startWhips(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareFireDragonMagicConfig.WingAttack cfg = cfg().WingAttack;
        LivingEntity caster = striker.caster();
        Vec3 fwd = flatForward(caster);
        WHIPS.add(new Whip(level, striker, level.getGameTime(), fwd));
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.55, 0);
        fx(level, center, new DragonSlayerFxPacket(3, caster.getId(), -1,
                center, fwd, Math.max(1, cfg.sweepTicks), (float) cfg.reach, (float) cfg.arcDegrees,
                caster.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.4f, 0.6f);
    }

    /** Fold the whips: strike once per entity as the sweep front reaches it. */
    private static void tickWhips(MinecraftServer server) {
        if (WHIPS.isEmpty()) return;
        NightmareFireDragonMagicConfig.WingAttack cfg = cfg().WingAttack;
        Iterator<Whip> it = WHIPS.iterator();
        while (it.hasNext()) {
            Whip w = it.next();
            if (w.level.getServer() != server) continue;
            LivingEntity caster = w.striker.caster();
            // The config is read every tick, so a changed sweepTicks affects whips already in
            // flight.
            int sweep = Math.max(1, cfg.sweepTicks);
            long age = w.level.getGameTime() - w.start;
            if (!caster.isAlive() || caster.level() != w.level || age >= sweep) { it.remove(); continue; }
            // The arc is clamped to 1–360 degrees and halved. 120° gives about 1.047 radians
            // either side of forward.
            double half = Math.toRadians(Mth.clamp(cfg.arcDegrees, 1, 360)) * 0.5;
            // the sweep front grows across the swing
            double reachAngle = half * Math.min(1.0, (age + 1.0) / sweep);
            Vec3 fwd = w.forward;
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
            AABB box = new AABB(center, center).inflate(cfg.reach + 2.0, 3.0, cfg.reach + 2.0);
            for (LivingEntity target : w.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (w.struck.contains(target.getId())) continue;
                Vec3 c = target.getBoundingBox().getCenter();
                Vec3 rel = c.subtract(center);
                // The vertical band is 2 blocks plus half the target's height either side of the
                // caster's mid-height.
                if (Math.abs(rel.y) > 2.0 + target.getBbHeight() * 0.5) continue;
                Vec3 flat = new Vec3(rel.x, 0, rel.z);
                double dist = flat.length();
                // The target's half width is added so large bodies at the edge of reach still
                // count.
                if (dist > cfg.reach + target.getBbWidth() * 0.5) continue;
                // Within 0.5 of the centre the angle is unstable, so such targets count as dead
                // ahead and are pushed straight forward.
                double ang = dist < 0.5 ? 0.0 : Math.atan2(flat.dot(right), flat.dot(fwd));
                if (Math.abs(ang) > half) continue;
                if (Math.abs(ang) > reachAngle) continue; // sweep front hasn't reached it yet
                w.struck.add(target.getId());
                w.striker.hit(target, cfg.damage);
                ignite(target, cfg.burnSeconds);
                DragonSlayerKit.push(target, dist < 0.5 ? fwd : flat.normalize(), cfg.knockback);
                // The seed is derived from target id and whip start, so every burst of one whip
                // looks the same on every client.
                burst(w.level, c, 0.7f, target.getId() * 31L + w.start);
            }
        }
    }

    // ==================== BrilliantFlame ====================

    /** Launch the flame ball along the line of sight; {@link #tickBalls} resolves the blast. */
    public static void launchBall(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareFireDragonMagicConfig.BrilliantFlame cfg = cfg().BrilliantFlame;
        LivingEntity caster = striker.caster();
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 pos = caster.getEyePosition().add(dir.scale(0.9)).add(0, 0.15, 0);
        long seed = caster.getRandom().nextLong();
        BALLS.add(new Ball(level, striker, pos, dir, seed));
        fx(level, pos, new DragonSlayerFxPacket(4, caster.getId(), -1,
                pos, dir, 0, (float) cfg.speed, (float) cfg.range, seed));
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.6f, 0.5f);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    /** Step the balls: explode on the first entity or block, or at the end of the range. */
    private static void tickBalls(MinecraftServer server) {
        if (BALLS.isEmpty()) return;
        NightmareFireDragonMagicConfig.BrilliantFlame cfg = cfg().BrilliantFlame;
        Iterator<Ball> it = BALLS.iterator();
        while (it.hasNext()) {
            Ball b = it.next();
            if (b.level.getServer() != server) continue;
            LivingEntity caster = b.striker.caster();
            // The 0.1 floor keeps a zero or negative speed from stalling the ball forever. With
            // range 40 and speed 2 the ball flies 20 ticks before exploding. The last step may
            // overshoot the range by less than one step.
            double step = Math.max(0.1, cfg.speed);
            Vec3 next = b.pos.add(b.dir.scale(step));
            BlockHitResult ray = b.level.clip(new ClipContext(b.pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            Vec3 end = ray.getType() == HitResult.Type.MISS ? next : ray.getLocation();
            List<LivingEntity> struck = DragonSlayerKit.along(b.level, caster, b.pos, end, cfg.hitRadius);
            // A body on the path wins over a block hit in the same step. Entities are only
            // searched up to the block hit point, so bodies behind the block are not reached.
            if (!struck.isEmpty()) { // struck: detonate ON the struck body
                LivingEntity hitEntity = struck.get(0);
                explode(b, hitEntity.getBoundingBox().getCenter(), hitEntity, cfg);
                it.remove();
                continue;
            }
            if (ray.getType() != HitResult.Type.MISS) { // block: detonate just in front of it
                // Pulled back 0.3 along the flight so the blast centre sits in the open, not
                // inside the block face.
                explode(b, ray.getLocation().subtract(b.dir.scale(0.3)), null, cfg);
                it.remove();
                continue;
            }
            b.pos = next;
            b.traveled += step;
            if (b.traveled >= cfg.range) { explode(b, b.pos, null, cfg); it.remove(); }
        }
    }

    private static void explode(Ball b, Vec3 at, @Nullable LivingEntity direct, NightmareFireDragonMagicConfig.BrilliantFlame cfg) {
        LivingEntity caster = b.striker.caster();
        // The body the ball struck takes the direct hit. It is excluded from the blast so it is
        // not hit twice, and blast victims get 60% of the burn.
        if (direct != null) {
            b.striker.hit(direct, cfg.damage);
            ignite(direct, cfg.burnSeconds);
            DragonSlayerKit.push(direct, b.dir, cfg.knockback);
        }
        // The box is a coarse pre-filter padded by 2 blocks; inside() makes the real decision.
        AABB box = new AABB(at, at).inflate(cfg.explosionRadius + 2.0);
        for (LivingEntity e : b.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> DragonSlayerKit.enemy(caster, e) && e != direct)) {
            if (!DragonSlayerKit.inside(e, at, cfg.explosionRadius)) continue;
            b.striker.hit(e, cfg.explosionDamage);
            ignite(e, cfg.burnSeconds * 0.6f);
            DragonSlayerKit.pushFrom(e, at, cfg.knockback);
        }
        fx(b.level, at, new DragonSlayerFxPacket(5, caster.getId(), -1,
                at, b.dir, 0, (float) cfg.explosionRadius, 0f, b.seed));
        b.level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.2f, 0.9f);
        b.level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.6f, 0.5f);
    }

    // ==================== SwordHorn ====================

    /** Charge down the line of sight without fall damage, gore the first body, carry a liftable one as the ram. */
    public static void startHorn(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareFireDragonMagicConfig.SwordHorn cfg = cfg().SwordHorn;
        LivingEntity caster = striker.caster();
        Vec3 look = caster.getLookAngle().normalize();
        // When looking down while standing, the dash is flattened so it does not drive straight
        // into the floor. Airborne casters keep the full look vector.
        Vec3 dir = (look.y < 0 && caster.onGround()) ? flatForward(caster) : look;
        Vec3 from = caster.position();
        // The end point is fixed once at cast time. Each tick interpolates along the from→to line
        // and never re-traces it.
        Vec3 to = DragonSlayerKit.dashEnd(level, caster, dir, cfg.distance);
        int ticks = Math.max(1, cfg.dashTicks);
        HORNS.removeIf(h -> h.striker.caster() == caster);
        HORNS.add(new Horn(level, striker, from, to, dir, level.getGameTime(), ticks));
        // Fall protection lasts the whole dash plus 20 ticks of landing grace.
        DragonSlayerKit.noFall(caster, ticks + 20);
        fx(level, from, new DragonSlayerFxPacket(6, caster.getId(), -1,
                from, to, ticks, caster.getBbHeight(), 0f, caster.getRandom().nextLong()));
        level.playSound(null, from.x, from.y, from.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.4f, 0.8f);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    /** Ride each charge forward: step the pose, strike the first body on the line, hurl a carried one. */
    private static void tickHorns(MinecraftServer server) {
        if (HORNS.isEmpty()) return;
        NightmareFireDragonMagicConfig.SwordHorn cfg = cfg().SwordHorn;
        Iterator<Horn> it = HORNS.iterator();
        while (it.hasNext()) {
            Horn h = it.next();
            if (h.level.getServer() != server) continue;
            LivingEntity caster = h.striker.caster();
            if (!caster.isAlive() || caster.level() != h.level) { it.remove(); continue; }
            // The + 1 makes the first tick already move the caster, so the destination is reached
            // exactly on tick h.ticks. With 5 dash ticks, k runs 0.2, 0.4, 0.6, 0.8, 1.0, and the
            // entry is removed on the 1.0 tick.
            long age = h.level.getGameTime() - h.start + 1;
            double k = Math.min(1.0, age / (double) h.ticks);
            Vec3 pos = h.from.add(h.to.subtract(h.from).scale(k));
            caster.teleportTo(pos.x, pos.y, pos.z);
            // Clearing velocity and fall distance every tick keeps gravity and momentum from
            // pulling the caster off the planned line.
            caster.setDeltaMovement(Vec3.ZERO);
            caster.fallDistance = 0f;
            double mid = caster.getBbHeight() * 0.5;
            // Only the first body on the line is gored; after that the charge only moves.
            if (!h.struck) {
                double reach = cfg.hitRadius + caster.getBbWidth() * 0.5;
                Vec3 a = h.last.add(0, mid, 0);
                // The segment runs from last tick's pose to the current pose, extended half a body
                // width ahead. Contact therefore registers at the caster's front edge, and a fast
                // step cannot jump past a body.
                Vec3 b = pos.add(0, mid, 0).add(h.dir.scale(caster.getBbWidth() * 0.5));
                List<LivingEntity> hit = DragonSlayerKit.along(h.level, caster, a, b, reach);
                if (!hit.isEmpty()) {
                    LivingEntity hitEntity = hit.get(0);
                    h.struck = true;
                    h.striker.hit(hitEntity, cfg.damage);
                    ignite(hitEntity, cfg.burnSeconds);
                    burst(h.level, hitEntity.getBoundingBox().getCenter(), 1.1f, hitEntity.getId() * 17L + h.start);
                    h.level.playSound(null, hitEntity.getX(), hitEntity.getY(), hitEntity.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                            SoundSource.PLAYERS, 1.4f, 0.6f);
                    if (DragonSlayerKit.carriable(hitEntity)) h.carried = hitEntity;
                }
            }
            LivingEntity c = h.carried;
            if (c != null) {
                if (!c.isAlive() || c.level() != h.level) {
                    h.carried = null;
                } else {
                    // The carried body is kept just ahead of the caster: both half widths plus a
                    // 0.35 gap.
                    Vec3 front = pos.add(h.dir.scale(caster.getBbWidth() * 0.5 + c.getBbWidth() * 0.5 + 0.35));
                    // The carried body moves by the same dashEnd helper as the caster's path, from
                    // its own position toward the hold point.
                    Vec3 hold = DragonSlayerKit.dashEnd(h.level, c, front.subtract(c.position()),
                            front.distanceTo(c.position()));
                    c.teleportTo(hold.x, hold.y, hold.z);
                    c.setDeltaMovement(Vec3.ZERO);
                    c.fallDistance = 0f;
                }
            }
            h.last = pos;
            if (k >= 1.0) {
                // A carried body is thrown only if it is still alive when the dash ends.
                if (h.carried != null && h.carried.isAlive()) {
                    DragonSlayerKit.push(h.carried, h.dir, cfg.releaseKnockback);
                    burst(h.level, h.carried.getBoundingBox().getCenter(), 1.4f, h.start * 7L + 3L);
                }
                // Twenty more ticks of fall protection after arrival.
                DragonSlayerKit.noFall(caster, 20);
                it.remove();
            }
        }
    }

    // ==================== Lifecycle ====================

    /** One tick of every active effect. */
    public static void tickAll(MinecraftServer server) {
        // Each kind of effect is stepped once per call, in this fixed order.
        tickBreaths(server);
        tickWhips(server);
        tickBalls(server);
        tickHorns(server);
    }

    /** Drop all state. */
    public static void clear() {
        // Drops every live effect at once without any final damage or explosion.
        BREATHS.clear();
        WHIPS.clear();
        BALLS.clear();
        HORNS.clear();
    }
}
