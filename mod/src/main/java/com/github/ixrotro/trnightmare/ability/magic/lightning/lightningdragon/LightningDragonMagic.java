/*
 * Runs the server side of the lightning-dragon abilities. Roar and jaw deal their hits at once,
 * while the dash, spear, delayed bolt and delayed dome are queued as state objects in static
 * lists. tickAll advances those lists each call and removes entries as they finish. Visuals reach
 * clients as DragonSlayerFxPacket sends through fx. Two timestamp maps throttle rod draining per
 * block and strike feeding per entity, and they are pruned every 600 ticks; clear() empties all
 * six collections.
 */
package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.LightningDragonMagics;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class LightningDragonMagic {
    /**
     * Active dashes. startBody removes any earlier entry for the same caster, so each caster has
     * at most one.
     */
    private static final List<Body> BODIES = new ArrayList<>();
    /**
     * Spears in flight, each moved by speed per tick until it hits a block or uses up its range.
     */
    private static final List<Spear> SPEARS = new ArrayList<>();
    /**
     * Bolts waiting to land; each fires once its level's game time reaches at.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Area blasts waiting to go off at their at tick.
     */
    private static final List<Dome> DOMES = new ArrayList<>();
    /**
     * Last accepted drain tick per rod, keyed by the dimension id plus the packed block position.
     */
    private static final Map<String, Long> RODS = new HashMap<>();
    /**
     * Last tick at which feedOnStrike accepted each entity, keyed by UUID.
     */
    private static final Map<UUID, Long> STRUCK = new HashMap<>();

    private LightningDragonMagic() {
    }

    /**
     * The config is looked up on every use and not held in a field.
     */
    private static NightmareLightningDragonMagicConfig cfg() {
        return NightmareLightningDragonMagicConfig.get();
    }

    /**
     * When true, roar adds the DragonForce bonuses to chain range and chain target count.
     */
    public static boolean forced(LivingEntity entity) {
        return DragonSlayerKit.toggled(entity, LightningDragonMagics.LIGHTNING_DRAGON_FORCE);
    }

    public static boolean knowsAppetite(LivingEntity entity) {
        return DragonSlayerKit.learned(entity, LightningDragonMagics.LIGHTNING_DRAGON_APPETITE);
    }

    /**
     * A dash from from to to over ticks ticks, starting at game time start. last is the position
     * from the previous tick, so each tick sweeps only the new stretch. hit holds entity ids
     * already damaged, so a target is hit at most once per dash.
     */
    private static final class Body {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final Vec3 from;
        final Vec3 to;
        final long start;
        final int ticks;
        final Set<Integer> hit = new HashSet<>();
        Vec3 last;

        Body(ServerLevel level, DragonSlayerKit.Striker striker, Vec3 from, Vec3 to, long start, int ticks) {
            this.level = level;
            this.striker = striker;
            this.from = from;
            this.to = to;
            this.start = start;
            this.ticks = ticks;
            this.last = from;
        }
    }

    /**
     * dir comes normalized from throwSpear, so speed is in blocks per tick; traveled is checked
     * against range.
     */
    private static final class Spear {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final Vec3 dir;
        final long seed;
        final Set<Integer> hit = new HashSet<>();
        Vec3 pos;
        double traveled;

        Spear(ServerLevel level, DragonSlayerKit.Striker striker, Vec3 pos, Vec3 dir, long seed) {
            this.level = level;
            this.striker = striker;
            this.pos = pos;
            this.dir = dir;
            this.seed = seed;
        }
    }

    /**
     * point follows the target while it is alive in this level, so the bolt lands on its last
     * known spot if it dies or leaves.
     */
    private static final class Strike {
        final ServerLevel level;
        final DragonSlayerKit.Striker striker;
        final LivingEntity target;
        final long at;
        final long seed;
        Vec3 point;

        Strike(ServerLevel level, DragonSlayerKit.Striker striker, LivingEntity target, long at, long seed) {
            this.level = level;
            this.striker = striker;
            this.target = target;
            this.at = at;
            this.seed = seed;
            this.point = target.position();
        }
    }

    /**
     * center is null when slam is called without a target.
     */
    private record Dome(ServerLevel level, DragonSlayerKit.Striker striker, @Nullable LivingEntity center, Vec3 point, long at, long seed) {
        @Nullable
        public LivingEntity center() {
            return center;
        }
    }

    public static void fx(ServerLevel level, Vec3 at, DragonSlayerFxPacket packet) {
        DragonSlayerKit.fx(level, at, packet);
    }

    public static void impact(ServerLevel level, Vec3 at, float size, long seed) {
        // Packet id 29 with both ends at the same point and size passed through.
        fx(level, at, new DragonSlayerFxPacket(29, -1, -1, at, at, 0, size, 0.0F, seed));
    }

    public static void zap(ServerLevel level, Vec3 at, float volume, float pitch) {
        // The null player argument means the sound is sent to every nearby player, the caster
        // included.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * The beam starts 0.4 blocks ahead of the eyes and 0.12 below them, and stops at the first
     * collider block, ignoring fluids. Every entity that along returns is hit, then the chain
     * jumps onward from the last one in that list.
     */
    public static void roar(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareLightningDragonMagicConfig cfg = cfg();
        NightmareLightningDragonMagicConfig.Roar roar = cfg.Roar;
        LivingEntity caster = striker.caster();
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 mouth = caster.getEyePosition().add(dir.scale(0.4)).add(0.0, -0.12, 0.0);
        Vec3 reach = mouth.add(dir.scale(roar.range));
        BlockHitResult block = level.clip(new ClipContext(mouth, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = block.getType() == HitResult.Type.MISS ? reach : block.getLocation();
        List<LivingEntity> line = DragonSlayerKit.along(level, caster, mouth, end, roar.hitRadius);
        // One random seed per cast; each per-target impact offsets it by the entity id so their
        // visuals differ.
        long seed = caster.getRandom().nextLong();
        fx(level, mouth, new DragonSlayerFxPacket(20, caster.getId(), -1, mouth, end, Math.max(1, roar.beamTicks), 0.55F, 0.0F, seed));
        // Ids hit by the beam, so the chain never picks them again.
        Set<Integer> done = new HashSet<>();
        for (LivingEntity target : line) {
            striker.hit(target, roar.damage);
            done.add(target.getId());
            impact(level, target.getBoundingBox().getCenter(), 0.9F, seed + (long) target.getId());
        }
        // The extra impact at the end appears only when the beam stopped on a block.
        if (block.getType() != HitResult.Type.MISS) {
            impact(level, end, 1.0F, seed * 3L);
        }
        if (!line.isEmpty()) {
            boolean force = forced(caster);
            // For example, chainRange 6 and chainRangeBonus 2 give 8 when the force toggle is on.
            double range = roar.chainRange + (force ? cfg.DragonForce.chainRangeBonus : 0.0);
            int count = roar.chainTargets + (force ? cfg.DragonForce.chainTargetBonus : 0);
            // Chain continues from the last entity hit along the beam
            chain(level, striker, line.get(line.size() - 1), range, count, roar.chainDamage, done, seed);
        }
        zap(level, mouth, 1.6F, 1.2F);
        level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.2F, 1.6F);
    }

    /**
     * Jumps from one target to the nearest one by bounding-box centre, up to count times, and
     * stops early when none qualifies. A candidate counts within range plus half its own width, so
     * with range 5 a 2-wide mob whose centre is 6 away still qualifies. done is the caller's set
     * and is added to here.
     */
    private static void chain(ServerLevel level, DragonSlayerKit.Striker striker, LivingEntity from, double range, int count, float damage, Set<Integer> done, long seed) {
        LivingEntity caster = striker.caster();
        LivingEntity current = from;
        for (int i = 0; i < count; i++) {
            Vec3 c = current.getBoundingBox().getCenter();
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            // The query box is inflated by range + 1 around the current centre; enemy filtering
            // and the done check happen in the predicate.
            for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(range + 1.0), (e) -> DragonSlayerKit.enemy(caster, e) && !done.contains(e.getId()))) {
                double d = other.getBoundingBox().getCenter().distanceTo(c);
                if (!(d > range + (double) other.getBbWidth() * 0.5) && d < best) {
                    best = d;
                    next = other;
                }
            }
            if (next == null) {
                return;
            }
            // The next jump is measured from this target's centre.
            Vec3 n = next.getBoundingBox().getCenter();
            striker.hit(next, damage);
            done.add(next.getId());
            // seed * 31 + i gives each jump's arc its own seed.
            fx(level, c, new DragonSlayerFxPacket(21, -1, -1, c, n, 0, 0.3F, 0.0F, seed * 31L + (long) i));
            impact(level, n, 0.7F, seed + (long) i * 7L);
            zap(level, n, 0.8F, 1.6F);
            current = next;
        }
    }

    /**
     * Damages the target, then paralyzes it for bossStunTicks or stunTicks depending on the boss
     * check. No paralysis is applied when the tick count is 0 or the hit killed the target.
     */
    public static void jaw(ServerLevel level, DragonSlayerKit.Striker striker, LivingEntity target) {
        NightmareLightningDragonMagicConfig.Jaw cfg = cfg().Jaw;
        LivingEntity caster = striker.caster();
        striker.hit(target, cfg.damage);
        int ticks = DragonSlayerKit.boss(target) ? cfg.bossStunTicks : cfg.stunTicks;
        if (ticks > 0 && target.isAlive()) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), ticks, 0, false, true, true), caster);
        }
        Vec3 at = target.getBoundingBox().getCenter();
        // The effect sits on top of the bounding box, above its horizontal centre.
        Vec3 top = new Vec3(at.x, target.getBoundingBox().maxY, at.z);
        // The effect size is 1.2 times the target width but never less than 1.0.
        fx(level, top, new DragonSlayerFxPacket(22, caster.getId(), target.getId(), top, caster.getLookAngle(), 0, Math.max(1.0F, target.getBbWidth() * 1.2F), 0.0F, caster.getRandom().nextLong()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.2F, 0.6F);
        zap(level, at, 1.2F, 1.4F);
    }

    /**
     * Picks a landing spot for the caster's feet, then queues a dash toward it. On a miss, the
     * point reach blocks along the look is lowered by eye height. On a top face, it lands 0.01
     * above the surface. On a side face, it backs off by the caster's width and drops half the eye
     * height. For example, distance 8 and eye height 1.62 on a miss give an aim 8 blocks out from
     * the eyes and 1.62 lower.
     */
    public static void startBody(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareLightningDragonMagicConfig.LightningBody cfg = cfg().LightningBody;
        LivingEntity caster = striker.caster();
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 reach = eye.add(look.scale(cfg.distance));
        BlockHitResult block = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 feetAim;
        if (block.getType() == HitResult.Type.MISS) {
            feetAim = reach.subtract(0.0, (double) caster.getEyeHeight(), 0.0);
        } else if (block.getDirection() == Direction.UP) {
            feetAim = block.getLocation().add(0.0, 0.01, 0.0);
        } else {
            feetAim = block.getLocation().subtract(look.scale((double) caster.getBbWidth())).subtract(0.0, (double) caster.getEyeHeight() * 0.5, 0.0);
        }
        Vec3 dir = feetAim.subtract(caster.position());
        Vec3 from = caster.position();
        // The dash length is capped at cfg.distance; dashEnd sets the actual end point.
        Vec3 to = DragonSlayerKit.dashEnd(level, caster, dir, Math.min(cfg.distance, dir.length()));
        // At least 1, so tickBodies never divides by zero.
        int ticks = Math.max(1, cfg.travelTicks);
        // Compared by identity, so only this caster's existing dash is replaced.
        BODIES.removeIf((b) -> b.striker.caster() == caster);
        BODIES.add(new Body(level, striker, from, to, level.getGameTime(), ticks));
        // Covers the travel time plus the configured extra ticks; tickBodies adds noFallTicks
        // again on arrival.
        DragonSlayerKit.noFall(caster, ticks + cfg.noFallTicks);
        fx(level, from, new DragonSlayerFxPacket(23, caster.getId(), -1, from.add(0.0, (double) caster.getBbHeight() * 0.5, 0.0), to.add(0.0, (double) caster.getBbHeight() * 0.5, 0.0), ticks, caster.getBbHeight(), 0.0F, caster.getRandom().nextLong()));
        zap(level, from, 1.4F, 1.5F);
    }

    /**
     * The spear is spawned 0.8 blocks ahead of the eyes and 0.1 above them. It does not move here;
     * its first step happens in tickSpears.
     */
    public static void throwSpear(ServerLevel level, DragonSlayerKit.Striker striker) {
        NightmareLightningDragonMagicConfig.HeavenlyHalberd cfg = cfg().HeavenlyHalberd;
        LivingEntity caster = striker.caster();
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 pos = caster.getEyePosition().add(dir.scale(0.8)).add(0.0, 0.1, 0.0);
        long seed = caster.getRandom().nextLong();
        SPEARS.add(new Spear(level, striker, pos, dir, seed));
        fx(level, pos, new DragonSlayerFxPacket(24, caster.getId(), -1, pos, dir, 0, (float) cfg.speed, (float) cfg.range, seed));
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.4F, 0.6F);
        zap(level, pos, 1.0F, 1.8F);
    }

    public static void mark(ServerLevel level, DragonSlayerKit.Striker striker, LivingEntity target) {
        NightmareLightningDragonMagicConfig.RagingBolt cfg = cfg().RagingBolt;
        // At least 1, so a bolt never lands on the tick it was marked.
        int delay = Math.max(1, cfg.delayTicks);
        long seed = striker.caster().getRandom().nextLong();
        STRIKES.add(new Strike(level, striker, target, level.getGameTime() + (long) delay, seed));
        Vec3 at = target.position();
        fx(level, at, new DragonSlayerFxPacket(26, striker.caster().getId(), target.getId(), at, at, delay, target.getBbHeight(), target.getBbWidth(), seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.8F);
    }

    /**
     * target may be null, in which case -1 is sent as its id.
     */
    public static void slam(ServerLevel level, DragonSlayerKit.Striker striker, @Nullable LivingEntity target, Vec3 point) {
        NightmareLightningDragonMagicConfig.RoaringThunder cfg = cfg().RoaringThunder;
        int delay = Math.max(1, cfg.delayTicks);
        long seed = striker.caster().getRandom().nextLong();
        DOMES.add(new Dome(level, striker, target, point, level.getGameTime() + (long) delay, seed));
        fx(level, point, new DragonSlayerFxPacket(28, striker.caster().getId(), target == null ? -1 : target.getId(), point, point, delay, (float) cfg.radius, 0.0F, seed));
        impact(level, point.add(0.0, 0.3, 0.0), 1.6F, seed * 5L);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.6F, 0.5F);
        zap(level, point, 2.0F, 0.8F);
    }

    /**
     * Accepts an entity at most once per 10 ticks. A rejected call leaves the stored tick alone,
     * so with an accept at 100 a call at 105 fails and one at 110 succeeds.
     */
    public static boolean feedOnStrike(LivingEntity entity) {
        long now = entity.level().getGameTime();
        Long last = STRUCK.get(entity.getUUID());
        if (last != null && now - last < 10L) {
            return false;
        }
        STRUCK.put(entity.getUUID(), now);
        return true;
    }

    /**
     * The cooldown is converted to ticks at 20 per second. With 5 seconds and an accept at 1000,
     * the next true comes at 1100. A cooldown of 0 accepts every call once the key exists. The
     * same position in another dimension has its own key.
     */
    public static boolean drainRod(Level level, BlockPos pos, int cooldownSeconds) {
        String key = level.dimension().location() + "@" + pos.asLong();
        long now = level.getGameTime();
        Long last = RODS.get(key);
        if (last == null || now - last >= (long) cooldownSeconds * 20L) {
            RODS.put(key, now);
            return true;
        }
        return false;
    }

    /**
     * Advances the four queues in a fixed order and prunes the two maps when overworld time is a
     * multiple of 600. Rod entries are dropped after four times the Appetite cooldown, which is at
     * least one second; 5 seconds gives 100 ticks and pruning after 400. Strike entries go after
     * 200 ticks. Stored times come from their own level's clock but are compared with overworld
     * time.
     */
    public static void tickAll(MinecraftServer server) {
        tickBodies(server);
        tickSpears(server);
        tickStrikes(server);
        tickDomes(server);
        // Periodically prune stale cooldown entries
        if (server.overworld().getGameTime() % 600L == 0L) {
            long now = server.overworld().getGameTime();
            long keep = (long) Math.max(1, cfg().Appetite.rodCooldownSeconds) * 20L;
            RODS.values().removeIf((t) -> Math.abs(now - t) > keep * 4L);
            STRUCK.values().removeIf((t) -> Math.abs(now - t) > 200L);
        }
    }

    /**
     * Drops all pending effects and cooldowns without firing them.
     */
    public static void clear() {
        BODIES.clear();
        SPEARS.clear();
        STRIKES.clear();
        DOMES.clear();
        RODS.clear();
        STRUCK.clear();
    }

    /**
     * Entries owned by another server are skipped and kept. age adds 1, so the first tick already
     * moves. With ticks 4 and a start at 100, the tick at 100 gives k 0.25 and the tick at 103
     * gives k 1.0. If the caster dies or changes level, its entry is dropped with no end effects.
     */
    private static void tickBodies(MinecraftServer server) {
        if (BODIES.isEmpty()) {
            return;
        }
        NightmareLightningDragonMagicConfig.LightningBody cfg = cfg().LightningBody;
        Iterator<Body> it = BODIES.iterator();
        while (it.hasNext()) {
            Body body = it.next();
            if (body.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = body.striker.caster();
            if (caster.isAlive() && caster.level() == body.level) {
                long age = body.level.getGameTime() - body.start + 1L;
                // k is clamped to 1, so a late tick never overshoots to.
                double k = Math.min(1.0, (double) age / (double) body.ticks);
                Vec3 pos = body.from.add(body.to.subtract(body.from).scale(k));
                caster.teleportTo(pos.x, pos.y, pos.z);
                caster.setDeltaMovement(Vec3.ZERO);
                // Setting the position directly and zeroing motion and fall distance stops vanilla
                // physics from fighting the interpolation.
                caster.fallDistance = 0.0F;
                double mid = (double) caster.getBbHeight() * 0.5;
                // The sweep runs at mid-body height, and its radius is widened by half the
                // caster's width.
                double reach = cfg.hitRadius + (double) caster.getBbWidth() * 0.5;
                for (LivingEntity target : DragonSlayerKit.along(body.level, caster, body.last.add(0.0, mid, 0.0), pos.add(0.0, mid, 0.0), reach)) {
                    // Set.add returns false for ids already hit, so repeats are skipped.
                    if (body.hit.add(target.getId())) {
                        body.striker.hit(target, cfg.damage);
                        impact(body.level, target.getBoundingBox().getCenter(), 0.8F, body.start + (long) target.getId());
                    }
                }
                body.last = pos;
                if (k >= 1.0) {
                    DragonSlayerKit.noFall(caster, cfg.noFallTicks);
                    impact(body.level, pos.add(0.0, mid, 0.0), 1.2F, body.start * 13L);
                    zap(body.level, pos, 1.2F, 1.7F);
                    it.remove();
                }
                continue;
            }
            it.remove();
        }
    }

    /**
     * Each tick clips the next step against blocks and damages each new entity along that stretch.
     * The spear ends on a block hit or once traveled reaches range; speed 2 and range 10 finish on
     * the fifth tick.
     */
    private static void tickSpears(MinecraftServer server) {
        if (SPEARS.isEmpty()) {
            return;
        }
        NightmareLightningDragonMagicConfig.HeavenlyHalberd cfg = cfg().HeavenlyHalberd;
        Iterator<Spear> it = SPEARS.iterator();
        while (it.hasNext()) {
            Spear spear = it.next();
            if (spear.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = spear.striker.caster();
            // At least 0.1 per tick, so a zero or negative speed still moves forward.
            double step = Math.max(0.1, cfg.speed);
            Vec3 next = spear.pos.add(spear.dir.scale(step));
            BlockHitResult block = spear.level.clip(new ClipContext(spear.pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            for (LivingEntity target : DragonSlayerKit.along(spear.level, caster, spear.pos, end, cfg.hitRadius)) {
                if (spear.hit.add(target.getId())) {
                    spear.striker.hit(target, cfg.damage);
                    impact(spear.level, target.getBoundingBox().getCenter(), 1.0F, spear.seed + (long) target.getId());
                    zap(spear.level, target.position(), 1.0F, 1.5F);
                }
            }
            spear.traveled += end.distanceTo(spear.pos);
            spear.pos = end;
            // Keep flying until a block is hit or the range is used up
            if (block.getType() == HitResult.Type.MISS && !(spear.traveled >= cfg.range)) {
                continue;
            }
            fx(spear.level, end, new DragonSlayerFxPacket(25, caster.getId(), -1, end, spear.dir, 0, 1.2F, 0.0F, spear.seed));
            zap(spear.level, end, 1.2F, 1.2F);
            it.remove();
        }
    }

    /**
     * point is refreshed before the timing check, so the bolt lands where the target was on the
     * firing tick. A target that is gone takes no direct hit, but the splash still goes off at the
     * last point with target id -1. The query box is padded by 2, and inside then checks the
     * splash radius around a point 0.9 above the ground.
     */
    private static void tickStrikes(MinecraftServer server) {
        if (STRIKES.isEmpty()) {
            return;
        }
        NightmareLightningDragonMagicConfig.RagingBolt cfg = cfg().RagingBolt;
        Iterator<Strike> it = STRIKES.iterator();
        while (it.hasNext()) {
            Strike strike = it.next();
            if (strike.level.getServer() != server) {
                continue;
            }
            LivingEntity target = strike.target;
            boolean present = target.isAlive() && target.level() == strike.level;
            if (present) {
                strike.point = target.position();
            }
            if (strike.level.getGameTime() < strike.at) {
                continue;
            }
            // Removed before dealing damage, so each bolt resolves exactly once.
            it.remove();
            Vec3 point = strike.point;
            LivingEntity caster = strike.striker.caster();
            if (present) {
                strike.striker.hit(target, cfg.damage);
            }
            AABB box = (new AABB(point, point)).inflate(cfg.splashRadius + 2.0);
            for (LivingEntity other : strike.level.getEntitiesOfClass(LivingEntity.class, box, (e) -> DragonSlayerKit.enemy(caster, e) && e != target)) {
                if (DragonSlayerKit.inside(other, point.add(0.0, 0.9, 0.0), cfg.splashRadius)) {
                    strike.striker.hit(other, cfg.splashDamage);
                }
            }
            // The effect size is at least 1.5 even with a smaller splash radius.
            fx(strike.level, point, new DragonSlayerFxPacket(27, caster.getId(), present ? target.getId() : -1, point, point, 0, (float) Math.max(1.5, cfg.splashRadius), 0.0F, strike.seed));
            strike.level.playSound(null, point.x, point.y, point.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3.0F, 0.9F);
            strike.level.playSound(null, point.x, point.y, point.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 2.0F, 0.8F);
        }
    }

    /**
     * When the dome is due, the centre target takes centerDamage and is pushed away from the
     * caster's position. Every other enemy inside the radius takes damage and is pushed away from
     * the dome point instead. The centre is only hit if it is non-null, alive and still in this
     * level.
     */
    private static void tickDomes(MinecraftServer server) {
        if (DOMES.isEmpty()) {
            return;
        }
        NightmareLightningDragonMagicConfig.RoaringThunder cfg = cfg().RoaringThunder;
        Iterator<Dome> it = DOMES.iterator();
        while (it.hasNext()) {
            Dome dome = it.next();
            // A dome not yet due stays queued and is checked again on the next tick.
            if (dome.level().getServer() != server || dome.level().getGameTime() < dome.at()) {
                continue;
            }
            it.remove();
            LivingEntity caster = dome.striker().caster();
            LivingEntity center = dome.center();
            Vec3 point = dome.point();
            boolean centerHit = false;
            if (center != null && center.isAlive() && center.level() == dome.level()) {
                dome.striker().hit(center, cfg.centerDamage);
                DragonSlayerKit.pushFrom(center, caster.position(), cfg.knockback);
                centerHit = true;
            }
            // Padded by 2 beyond the radius for the broad query; inside does the exact test.
            AABB box = (new AABB(point, point)).inflate(cfg.radius + 2.0);
            for (LivingEntity target : dome.level().getEntitiesOfClass(LivingEntity.class, box, (e) -> DragonSlayerKit.enemy(caster, e))) {
                // The center target was already hit above
                if (centerHit && target == center || !DragonSlayerKit.inside(target, point, cfg.radius)) {
                    continue;
                }
                dome.striker().hit(target, cfg.damage);
                DragonSlayerKit.pushFrom(target, point, cfg.knockback);
            }
            dome.level().playSound(null, point.x, point.y, point.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 4.0F, 0.7F);
            dome.level().playSound(null, point.x, point.y, point.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 3.0F, 0.6F);
            dome.level().playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0F, 0.8F);
        }
    }
}
