/*
 * Runs the God Slayer spells on the server: public start, launch and cast methods either act at
 * once or add an entry to one of nine static lists, and tickAll advances every list once per
 * server tick. Each entry keeps its level, its Striker (caster, spell and skill instance) and a
 * start game time; the tick methods work out its age from the level's game time, drop it when its
 * limit passes or the caster leaves that level, and otherwise damage, burn, chill, freeze or push
 * enemies. Enemies are found with box queries and then tested exactly with the DragonSlayerKit
 * shape helpers. Config is read again through cfg() on every tick, so changed values reach effects
 * already in flight. Visuals go to clients as SlayerArts.fx packets, and stopRoar and clear drop
 * entries early; the lists are plain ArrayLists with no synchronization.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.StormSurge;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side driver for the God Slayer spells: each cast is started here and
 * the breaths, sweeps, projectiles, beams, marks, storms, pillars, spirals and
 * tornados in flight are ticked until they end. Damage, effects and cone math
 * route through {@link SlayerArts} and {@link DragonSlayerKit}.
 */
public final class GodSlayerArts {

    /**
     * Never instantiated; all state and behaviour are static.
     */
    private GodSlayerArts() {}

    /**
     * Reads the config anew on each call, so tick methods never hold a stale copy between ticks.
     */
    private static NightmareSlayerArtsMagicConfig cfg() { return SlayerArts.cfg(); }

    /**
     * Passing null as the player means no listener is excluded, so the caster hears the sound as
     * well; every sound here uses the PLAYERS category.
     */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /* ---------------- channeled roars (breath + beam) ----------------- */

    private static final class Breath {
        /**
         * start is the cast game time, and pulses × pulseTicks is the whole lifetime in ticks.
         * half is clampCone's value and is handed straight to inCone. burn is used only by the
         * fire breath, and freezePulses and freezeTicks only by the ice breath.
         */
        final ServerLevel level; final SlayerArts.Striker striker; final long start;
        final int pulses, pulseTicks; final double length, half, knockback;
        final float perPulse, burn; final int freezePulses, freezeTicks;
        /**
         * Maps entity id to how many pulses have struck it; the ice breath uses this count to step
         * from chill to freeze.
         */
        final Map<Integer, Integer> hits = new HashMap<>();
        Breath(ServerLevel l, SlayerArts.Striker s, long t0, int pulses, int pt,
               double len, double half, float perPulse, float burn, double kb,
               int freezePulses, int freezeTicks) {
            this.level = l; this.striker = s; this.start = t0; this.pulses = pulses;
            this.pulseTicks = pt; this.length = len; this.half = half;
            this.perPulse = perPulse; this.burn = burn; this.knockback = kb;
            this.freezePulses = freezePulses; this.freezeTicks = freezeTicks;
        }
    }

    /**
     * Holds at most one breath per caster, because startBreath removes the caster's earlier entry
     * first.
     */
    private static final List<Breath> BREATHS = new ArrayList<>();

    /**
     * Picks the config by spell, and the default branch serves FIRE_GOD_BELLOW and any spell not
     * matched above. Math.max(1, …) keeps pulses and pulseTicks at least 1, so the lifetime is
     * never zero and the modulo in tickBreaths never divides by zero.
     */
    public static void startBreath(ServerLevel level, SlayerArts.Striker s) {
        LivingEntity caster = s.caster();
        Breath b;
        int fxKind;
        switch (s.spell()) {
            case SKY_GOD_BELLOW -> {
                NightmareSlayerArtsMagicConfig.SkyBellow c = cfg().SkyBellow;
                // Sky breath: no burn and no freeze, and pushback comes from config.
                b = new Breath(level, s, level.getGameTime(), Math.max(1, c.pulses),
                        Math.max(1, c.pulseTicks), c.length,
                        DragonSlayerKit.clampCone(c.coneDegrees), c.pulseDamage, 0F,
                        c.knockback, 0, 0);
                fxKind = 40;
                sound(level, caster.position(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.6F, 0.5F);
            }
            case ICE_DEVIL_RAGE -> {
                NightmareSlayerArtsMagicConfig.IceRage c = cfg().IceRage;
                // Ice breath: fixed knockback of 0.10, freezePulses raised to at least 1 so the
                // freeze step can always be reached.
                b = new Breath(level, s, level.getGameTime(), Math.max(1, c.pulses),
                        Math.max(1, c.pulseTicks), c.length,
                        DragonSlayerKit.clampCone(c.coneDegrees), c.pulseDamage, 0F,
                        0.10, Math.max(1, c.freezePulses), c.freezeTicks);
                fxKind = 60;
                sound(level, caster.position(), SoundEvents.POWDER_SNOW_BREAK, 1.6F, 0.5F);
                sound(level, caster.position(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.5F, 1.6F);
            }
            default -> {
                NightmareSlayerArtsMagicConfig.FireBellow c = cfg().FireBellow;
                b = new Breath(level, s, level.getGameTime(), Math.max(1, c.pulses),
                        Math.max(1, c.pulseTicks), c.length,
                        DragonSlayerKit.clampCone(c.coneDegrees), c.pulseDamage,
                        c.burnSeconds, c.knockback, 0, 0);
                fxKind = 1;
                sound(level, caster.position(), SoundEvents.BLAZE_SHOOT, 1.6F, 0.4F);
            }
        }
        sound(level, caster.position(), SoundEvents.WITHER_SHOOT, 0.9F, 0.5F);
        // Compares casters by identity; casting again restarts the breath rather than stacking a
        // second one.
        BREATHS.removeIf(o -> o.striker.caster() == caster);
        BREATHS.add(b);
        Vec3 eye = caster.getEyePosition();
        // For example, 5 pulses of 10 ticks sends 50 to the client, which matches the age at which
        // tickBreaths removes the entry.
        int duration = b.pulses * b.pulseTicks;
        SlayerArts.fx(level, eye, new ArcaneSlayerFxPacket(fxKind, caster.getId(),
                -1, eye, eye, duration, (float) b.length, (float) b.half,
                caster.getRandom().nextLong()));
    }

    /**
     * A pulse lands on each age that is a multiple of pulseTicks and below the lifetime. With 5
     * pulses of 10 ticks that is ages 0, 10, 20, 30 and 40, and the entry is removed at 50. A
     * caster who dies or changes level ends the breath at once.
     */
    private static void tickBreaths(MinecraftServer server) {
        Iterator<Breath> it = BREATHS.iterator();
        while (it.hasNext()) {
            Breath b = it.next();
            // Entries of another server are skipped, not removed, so each server only advances its
            // own.
            if (b.level.getServer() != server) continue;
            LivingEntity caster = b.striker.caster();
            long age = b.level.getGameTime() - b.start;
            if (gone(caster, b.level) || age >= (long) b.pulses * b.pulseTicks) {
                it.remove();
                continue;
            }
            if (age % b.pulseTicks != 0) continue;
            ArcaneSpell spell = b.striker.spell();
            // Aim and origin are read again on every pulse, so the cone follows the caster's
            // current look; the origin sits 0.15 below the eye.
            Vec3 dir = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(0, -0.15, 0);
            if (spell == ArcaneSpell.SKY_GOD_BELLOW) {
                sound(b.level, caster.position(), SoundEvents.BREEZE_SHOOT, 1.0F, 0.5F);
            }
            // The box is only a coarse prefilter, length + 2 around the origin; inCone makes the
            // exact decision.
            AABB box = new AABB(origin, origin).inflate(b.length + 2);
            for (LivingEntity e : b.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (!DragonSlayerKit.inCone(e, origin, dir, b.length, b.half)) continue;
                // merge returns the updated count, so a target's first pulse gives 1.
                int hits = b.hits.merge(e.getId(), 1, Integer::sum);
                b.striker.pulse(e, b.perPulse);
                switch (spell) {
                    case ICE_DEVIL_RAGE -> {
                        // With freezePulses 3, hits 1 and 2 call chill with 60 and a level of 0
                        // then 1, hit 3 freezes for freezeTicks, and later hits only deal pulse
                        // damage. With freezePulses 1 the first hit freezes at once.
                        if (hits < b.freezePulses) SlayerArts.chill(e, 60, hits - 1);
                        else if (hits == b.freezePulses) SlayerArts.freeze(e, b.freezeTicks);
                    }
                    // The fire breath reapplies black burn on every pulse that reaches the target.
                    case FIRE_GOD_BELLOW -> SlayerArts.blackBurn(b.striker, e, b.burn);
                    default -> {
                    }
                }
                // Only positive knockback pushes, so a sky config of 0 deals damage without moving
                // targets.
                if (b.knockback > 0) DragonSlayerKit.push(e, dir, b.knockback);
            }
        }
    }

    /**
     * struck holds entity ids, so each entity is damaged at most once over the whole beam.
     */
    private record Beam(ServerLevel level, SlayerArts.Striker striker, long start, int duration,
                        Set<Integer> struck) {
    }

    private static final List<Beam> BEAMS = new ArrayList<>();

    /**
     * Keeps one beam per caster, like breaths, and raises the duration to at least 1 tick so the
     * entry lives at least one tick.
     */
    public static void startBeam(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.LightningBellow c = cfg().LightningBellow;
        LivingEntity caster = s.caster();
        int duration = Math.max(1, c.durationTicks);
        BEAMS.removeIf(o -> o.striker.caster() == caster);
        BEAMS.add(new Beam(level, s, level.getGameTime(), duration, new HashSet<>()));
        Vec3 eye = caster.getEyePosition();
        // The end sent here is only the starting visual; tickBeams traces again every tick.
        SlayerArts.fx(level, eye, new ArcaneSlayerFxPacket(
                20, caster.getId(), -1, eye,
                beamEnd(level, caster, c.length), duration,
                // the beam's width grows with the storm surge area
                (float) (c.radius * StormSurge.area(caster)), (float) c.length,
                caster.getRandom().nextLong()));
        sound(level, eye, SoundEvents.TRIDENT_THUNDER.value(), 1.6F, 0.7F);
        sound(level, eye, SoundEvents.WITHER_SHOOT, 1.0F, 0.6F);
    }

    /** Where the beam's sweep stops: the first solid block, else full reach. */
    private static Vec3 beamEnd(ServerLevel level, LivingEntity caster, double length) {
        // Traces collider shapes only, ignoring fluids, from the eye along the current look; chain
        // also uses this for its short miss bolt.
        Vec3 eye = caster.getEyePosition();
        Vec3 end0 = eye.add(caster.getLookAngle().normalize().scale(length));
        BlockHitResult block = level.clip(new ClipContext(eye, end0,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return block.getType() == HitResult.Type.MISS ? end0 : block.getLocation();
    }

    /**
     * Every tick the segment is traced again from the current eye to the current block stop, so
     * the beam follows the caster's aim. Enemies within the surge-scaled radius of that segment
     * are hit once each, pushed 0.3 along the beam, and an impact sound plays every 4 ticks.
     */
    private static void tickBeams(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.LightningBellow c = cfg().LightningBellow;
        Iterator<Beam> it = BEAMS.iterator();
        while (it.hasNext()) {
            Beam b = it.next();
            if (b.level.getServer() != server) continue;
            LivingEntity caster = b.striker.caster();
            long age = b.level.getGameTime() - b.start;
            if (gone(caster, b.level) || age >= b.duration) {
                it.remove();
                continue;
            }
            Vec3 eye = caster.getEyePosition();
            Vec3 end = beamEnd(b.level, caster, c.length);
            // The hit width scales with the caster's storm surge area
            for (LivingEntity e : DragonSlayerKit.along(b.level, caster, eye, end,
                    c.radius * StormSurge.area(caster))) {
                // Set.add returns false for an id already present, which is what limits each
                // target to one hit.
                if (!b.struck.add(e.getId())) continue;
                b.striker.hit(e, c.damage);
                DragonSlayerKit.push(e, end.subtract(eye), 0.3);
            }
            if (age % 4 == 0) {
                sound(b.level, end, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8F, 1.4F);
            }
        }
    }

    /* ---------------------------- scythe sweep ---------------------------- */

    private record Sweep(ServerLevel level, SlayerArts.Striker striker, long start, Vec3 forward,
                         Set<Integer> struck) {
    }

    /**
     * Sweeps are never replaced per caster, so repeated casts run side by side.
     */
    private static final List<Sweep> SWEEPS = new ArrayList<>();

    /**
     * The flat forward is captured once at cast, so the arc keeps its heading even if the caster
     * turns, while tickSweeps re-centres it on the caster's position.
     */
    public static void startScythe(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.FireScythe c = cfg().FireScythe;
        LivingEntity caster = s.caster();
        Vec3 fwd = FireDragonMagic.flatForward(caster);
        SWEEPS.add(new Sweep(level, s, level.getGameTime(), fwd, new HashSet<>()));
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.55, 0);
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(
                2, caster.getId(), -1, center, fwd, Math.max(1, c.sweepTicks),
                (float) c.reach, (float) c.arcDegrees, caster.getRandom().nextLong()));
        sound(level, center, SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.5F);
        sound(level, center, SoundEvents.BLAZE_SHOOT, 1.0F, 0.4F);
    }

    /**
     * Each tick lets the blade edge advance and hits every unstruck enemy whose angle it has
     * passed. A caster who dies or changes level ends the sweep.
     */
    private static void tickSweeps(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.FireScythe c = cfg().FireScythe;
        Iterator<Sweep> it = SWEEPS.iterator();
        while (it.hasNext()) {
            Sweep sw = it.next();
            if (sw.level.getServer() != server) continue;
            LivingEntity caster = sw.striker.caster();
            int total = Math.max(1, c.sweepTicks);
            long age = sw.level.getGameTime() - sw.start;
            if (gone(caster, sw.level) || age >= total) {
                it.remove();
                continue;
            }
            // The arc is clamped to 1–360 degrees and halved in radians; 180° gives half = π/2.
            double half = Math.toRadians(Mth.clamp(c.arcDegrees, 1.0, 360.0)) * 0.5;
            // The blade's edge swings across the arc over the sweep's ticks
            double reachAngle = -half + 2.0 * half * Math.min(1.0, (age + 1.0) / total);
            Vec3 fwd = sw.forward;
            // Horizontal perpendicular to fwd: (x, z) rotated to (−z, x); positive angles from
            // atan2 lie toward this side.
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
            // The box reaches reach + 2 sideways and 3 up and down; the checks below narrow it.
            AABB box = new AABB(center, center).inflate(c.reach + 2.0, 3.0, c.reach + 2.0);
            for (LivingEntity e : sw.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (sw.struck.contains(e.getId())) continue;
                Vec3 rel = e.getBoundingBox().getCenter().subtract(center);
                // Vertical limit: within 2 blocks plus half the target's height of the caster's
                // mid-height.
                if (Math.abs(rel.y) > 2.0 + e.getBbHeight() * 0.5) continue;
                Vec3 flat = new Vec3(rel.x, 0, rel.z);
                double dist = flat.length();
                // Half the target's width is added, so large mobs are hit when their edge is in
                // reach.
                if (dist > c.reach + e.getBbWidth() * 0.5) continue;
                // Within 0.5 blocks the angle counts as 0, so a target standing on the caster is
                // hit once the edge passes the middle and is pushed along fwd.
                double ang = dist < 0.5 ? 0.0 : Math.atan2(flat.dot(right), flat.dot(fwd));
                // Rejects targets outside the arc and those the edge has not reached yet.
                if (Math.abs(ang) > half || ang > reachAngle) continue;
                sw.struck.add(e.getId());
                sw.striker.hit(e, c.damage);
                SlayerArts.blackBurn(sw.striker, e, c.burnSeconds);
                DragonSlayerKit.push(e, dist < 0.5 ? fwd : flat.normalize(), c.knockback);
            }
        }
    }

    /* -------------------- impact spells (comet + blasts) ------------------ */

    private static final class Ball {
        /**
         * pos moves forward each tick and traveled adds up distance against range; seed is shared
         * by the launch and impact packets.
         */
        final ServerLevel level; final SlayerArts.Striker striker;
        Vec3 pos; final Vec3 dir;
        double traveled; final long seed;
        Ball(ServerLevel l, SlayerArts.Striker s, Vec3 pos, Vec3 dir, long seed) {
            this.level = l; this.striker = s; this.pos = pos; this.dir = dir; this.seed = seed;
        }
    }

    /**
     * No per-caster limit: every cast adds a new ball.
     */
    private static final List<Ball> BALLS = new ArrayList<>();

    /**
     * BLACK_LIGHTNING_CANNON uses the LightningCannon config and every other spell uses
     * Kagutsuchi. The ball starts one block ahead of the eye, 0.1 lower for the bolt and 0.3
     * higher otherwise.
     */
    public static void launchBall(ServerLevel level, SlayerArts.Striker s) {
        LivingEntity caster = s.caster();
        boolean bolt = s.spell() == ArcaneSpell.BLACK_LIGHTNING_CANNON;
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 pos = caster.getEyePosition().add(dir.scale(1.0)).add(0, bolt ? -0.1 : 0.3, 0);
        long seed = caster.getRandom().nextLong();
        BALLS.add(new Ball(level, s, pos, dir, seed));
        double speed = bolt ? cfg().LightningCannon.speed : cfg().Kagutsuchi.speed;
        double range = bolt ? cfg().LightningCannon.range : cfg().Kagutsuchi.range;
        SlayerArts.fx(level, pos, new ArcaneSlayerFxPacket(
                bolt ? 22 : 3,
                caster.getId(), -1, pos, dir, 0, (float) speed, (float) range, seed));
        if (bolt) {
            sound(level, pos, SoundEvents.TRIDENT_THUNDER.value(), 1.2F, 1.4F);
            sound(level, pos, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 1.6F);
        } else {
            sound(level, pos, SoundEvents.BLAZE_SHOOT, 1.6F, 0.35F);
            sound(level, pos, SoundEvents.WITHER_SHOOT, 1.0F, 0.5F);
        }
    }

    /**
     * Each tick moves a ball by speed, floored at 0.1 so it always advances. It explodes on the
     * first enemy along the step, else on a block, else when range is used up. Only a caster level
     * change drops it without a blast; a dead caster does not stop it.
     */
    private static void tickBalls(MinecraftServer server) {
        Iterator<Ball> it = BALLS.iterator();
        while (it.hasNext()) {
            Ball b = it.next();
            if (b.level.getServer() != server) continue;
            boolean bolt = b.striker.spell() == ArcaneSpell.BLACK_LIGHTNING_CANNON;
            double speed = Math.max(0.1, bolt ? cfg().LightningCannon.speed : cfg().Kagutsuchi.speed);
            double range = bolt ? cfg().LightningCannon.range : cfg().Kagutsuchi.range;
            double hitRadius = bolt ? cfg().LightningCannon.hitRadius : cfg().Kagutsuchi.hitRadius;
            LivingEntity caster = b.striker.caster();
            if (caster.level() != b.level) { it.remove(); continue; }
            Vec3 next = b.pos.add(b.dir.scale(speed));
            // The block trace shortens the step, so enemies behind a wall in the same step are not
            // checked.
            BlockHitResult block = b.level.clip(new ClipContext(b.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            List<LivingEntity> along = DragonSlayerKit.along(b.level, caster, b.pos, end, hitRadius);
            if (!along.isEmpty()) {
                // Takes the first entry of along's list as the one hit directly.
                LivingEntity hit = along.get(0);
                explode(b, hit.getBoundingBox().getCenter(), hit, bolt);
                it.remove();
                continue;
            }
            if (block.getType() != HitResult.Type.MISS) {
                // The blast centre is set 0.3 back from the hit surface, toward where the ball
                // came from.
                explode(b, block.getLocation().subtract(b.dir.scale(0.3)), null, bolt);
                it.remove();
                continue;
            }
            b.pos = next;
            // Example: speed 2 and range 40 explode in open air after 20 ticks at 40 blocks.
            b.traveled += speed;
            if (b.traveled >= range) {
                explode(b, b.pos, null, bolt);
                it.remove();
            }
        }
    }

    /** Hits the struck target directly, then blasts every enemy in the radius around the impact. */
    private static void explode(Ball ball, Vec3 at, @Nullable LivingEntity direct, boolean bolt) {
        LivingEntity caster = ball.striker.caster();
        float damage = bolt ? cfg().LightningCannon.damage : cfg().Kagutsuchi.damage;
        float blast = bolt ? cfg().LightningCannon.blastDamage : cfg().Kagutsuchi.blastDamage;
        // Only the lightning blast widens with the storm surge area
        double radius = (bolt ? cfg().LightningCannon.blastRadius
                * StormSurge.area(caster) : cfg().Kagutsuchi.blastRadius);
        // The bolt never burns and pushes with a fixed 0.6.
        float burn = bolt ? 0F : cfg().Kagutsuchi.burnSeconds;
        double knockback = bolt ? 0.6 : cfg().Kagutsuchi.knockback;
        // The direct target takes full damage, and the filter below excludes it so it is not
        // blasted again.
        if (direct != null) {
            ball.striker.hit(direct, damage);
            SlayerArts.blackBurn(ball.striker, direct, burn);
            DragonSlayerKit.push(direct, ball.dir, knockback);
        }
        for (LivingEntity e : ball.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius + 2.0),
                e -> DragonSlayerKit.enemy(caster, e) && e != direct)) {
            // The box is a coarse prefilter; inside decides against the true radius.
            if (!DragonSlayerKit.inside(e, at, radius)) continue;
            ball.striker.pulse(e, blast);
            // Blast victims burn for 60% of the direct burn time, e.g. 5 seconds becomes 3.
            SlayerArts.blackBurn(ball.striker, e, burn * 0.6F);
            DragonSlayerKit.pushFrom(e, at, knockback);
        }
        SlayerArts.fx(ball.level, at, new ArcaneSlayerFxPacket(
                bolt ? 23 : 4,
                caster.getId(), -1, at, ball.dir, 0, (float) radius, 0F, ball.seed));
        sound(ball.level, at, SoundEvents.GENERIC_EXPLODE.value(), 2.4F, bolt ? 1.1F : 0.7F);
        sound(ball.level, at, bolt ? SoundEvents.LIGHTNING_BOLT_IMPACT : SoundEvents.BLAZE_SHOOT, 1.6F, 0.5F);
    }

    /* ------------------------ bolts, marks, storm ------------------------- */

    private static final List<Mark> MARKS = new ArrayList<>();
    /**
     * Wrath marks and calamity storms waiting for their next tick.
     */
    private static final List<Storm> STORMS = new ArrayList<>();

    /**
     * Returns true in both paths, so a cast with no target still counts. Each hop strikes a target
     * and then jumps to the nearest unstruck enemy near it.
     */
    public static boolean chain(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.ThunderChain c = cfg().ThunderChain;
        LivingEntity caster = s.caster();
        Vec3 from = caster.getEyePosition().add(caster.getLookAngle().scale(0.6)).add(0, -0.3, 0);
        // Finds the first target along the caster's look within range; null means nothing is aimed
        // at.
        LivingEntity next = DragonSlayerKit.lookTarget(caster, c.range);
        long seed = caster.getRandom().nextLong();
        if (next == null) {
            // No target: fire a short bolt toward the aim and still count the cast
            Vec3 end = beamEnd(level, caster, Math.min(12.0, c.range));
            SlayerArts.fx(level, from, new ArcaneSlayerFxPacket(
                    21, caster.getId(), -1, from, end,
                    0, 0.12F, 0F, seed));
            sound(level, from, SoundEvents.TRIDENT_THUNDER.value(), 0.6F, 1.8F);
            return true;
        }
        Set<Integer> struck = new HashSet<>();
        // Example: maxTargets 3 and two extra chains from the surge give up to 5 hops; maxTargets
        // below 1 still gives 1.
        int max = Math.max(1, c.maxTargets) + StormSurge.extraChain(caster);
        // Jump reach scales with the storm surge area, e.g. 6 × 1.5 = 9 blocks.
        double jump = c.jumpRange * StormSurge.area(caster);
        for (int i = 0; i < max && next != null; i++) {
            Vec3 to = next.getBoundingBox().getCenter();
            SlayerArts.fx(level, to, new ArcaneSlayerFxPacket(
                    21, caster.getId(), next.getId(),
                    from, to, i * 2, 0.14F, 1.0F, seed + i * 31L));
            s.hit(next, c.damage);
            struck.add(next.getId());
            sound(level, to, SoundEvents.TRIDENT_THUNDER.value(), 0.7F, 1.5F + 0.1F * i);
            from = to;
            LivingEntity best = null;
            // Starting at jump² rejects candidates in the box corners beyond the true jump
            // distance, and the strict < keeps the first one found on ties.
            double bestDist = jump * jump;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(to, to).inflate(jump),
                    e -> DragonSlayerKit.enemy(caster, e) && !struck.contains(e.getId()))) {
                double d = e.getBoundingBox().getCenter().distanceToSqr(to);
                if (d < bestDist) { bestDist = d; best = e; }
            }
            next = best;
        }
        return true;
    }

    /** Marked for wrath: the strike follows after the delay. */
    private record Mark(ServerLevel level, SlayerArts.Striker striker, LivingEntity target, long strikeAt) {
    }

    /**
     * Returns false, and queues nothing, when no target is aimed at within range.
     */
    public static boolean markWrath(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.LightningWrath c = cfg().LightningWrath;
        LivingEntity caster = s.caster();
        LivingEntity target = DragonSlayerKit.lookTarget(caster, c.range);
        if (target == null) return false;
        int delay = Math.max(1, c.delayTicks);
        // strikeAt is at least one tick after the cast, because the delay is raised to 1.
        MARKS.add(new Mark(level, s, target, level.getGameTime() + delay));
        SlayerArts.fx(level, target.position(), new ArcaneSlayerFxPacket(
                24, caster.getId(), target.getId(),
                target.position(), target.position(), delay, target.getBbHeight(),
                target.getBbWidth(), caster.getRandom().nextLong()));
        sound(level, target.position(), SoundEvents.BEACON_ACTIVATE, 1.0F, 0.5F);
        return true;
    }

    /**
     * A mark is removed once its strike time comes, whether or not it strikes. A target that died
     * or changed level is spared, while the caster's state is not checked.
     */
    private static void tickMarks(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.LightningWrath c = cfg().LightningWrath;
        Iterator<Mark> it = MARKS.iterator();
        while (it.hasNext()) {
            Mark m = it.next();
            if (m.level.getServer() != server) continue;
            if (m.level.getGameTime() < m.strikeAt) continue;
            it.remove();
            LivingEntity target = m.target;
            LivingEntity caster = m.striker.caster();
            if (!target.isAlive() || target.level() != m.level) continue;
            Vec3 at = target.position();
            // While the surge is active the splash share comes from the storm settings, floored at
            // 0; otherwise it is 0.5.
            boolean storming = StormSurge.active(caster);
            NightmareSlayerArtsMagicConfig.LightningStorm storm = StormSurge.settings();
            // Example: radius 3 with a surge area of 1.5 grows the target's box by 4.5 on every
            // side.
            double radius = c.radius * StormSurge.area(caster);
            float splash = storming ? (float) Math.max(0.0, storm.wrathSplashShare) : 0.5F;
            // The marked target takes full damage; others in the grown box take damage × splash,
            // e.g. 20 × 0.5 = 10. The box is the only range test.
            m.striker.pulse(target, c.damage);
            Set<Integer> struck = new HashSet<>();
            // The ids gathered here keep callBolts from striking the same enemies again.
            struck.add(target.getId());
            for (LivingEntity e : m.level.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(radius),
                    e -> e != target && DragonSlayerKit.enemy(caster, e))) {
                m.striker.pulse(e, c.damage * splash);
                struck.add(e.getId());
            }
            SlayerArts.fx(m.level, at, new ArcaneSlayerFxPacket(
                    25, caster.getId(), target.getId(),
                    at, at, 0, (float) Math.max(1.5, radius), 1.0F, at.hashCode()));
            sound(m.level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.0F, 0.7F);
            sound(m.level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.6F, 0.8F);
            // Extra bolts need both the active surge and a positive bolt count.
            if (storming && storm.wrathExtraBolts > 0) {
                callBolts(m, at, struck, storm);
            }
        }
    }

    /**
     * With the storm surge active, extra bolts strike the nearest enemies that
     * the wrath strike did not reach, each for a share of the wrath damage.
     */
    private static void callBolts(Mark m, Vec3 at, Set<Integer> struck,
                                  NightmareSlayerArtsMagicConfig.LightningStorm c) {
        // Searches range blocks sideways (at least 1) and 8 up and down, sorts the unstruck
        // enemies nearest first, and strikes up to wrathExtraBolts of them. Example: 3 bolts with
        // 2 candidates gives 2. Each bolt deals wrath damage × wrathBoltShare, with the share
        // floored at 0.
        LivingEntity caster = m.striker.caster();
        double range = Math.max(1.0, c.wrathBoltRange);
        List<LivingEntity> near = new ArrayList<>(m.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(range, 8.0, range),
                e -> DragonSlayerKit.enemy(caster, e) && !struck.contains(e.getId())));
        near.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(at)));
        float damage = (float) (cfg().LightningWrath.damage
                * Math.max(0.0, c.wrathBoltShare));
        int bolts = Math.min(c.wrathExtraBolts, near.size());
        for (int i = 0; i < bolts; i++) {
            LivingEntity e = near.get(i);
            Vec3 p = e.position();
            m.striker.pulse(e, damage);
            SlayerArts.fx(m.level, p, new ArcaneSlayerFxPacket(
                    25, caster.getId(), e.getId(),
                    p, p, 0, 1.5F, 1.0F, p.hashCode() * 31L + i));
            sound(m.level, p, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.4F, 0.9F + 0.05F * i);
        }
        if (bolts > 0) {
            sound(m.level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.5F);
        }
    }

    /**
     * random is seeded from the cast seed, so strike choices follow that seed's sequence. dealt
     * sums the damage per entity id to enforce the cap.
     */
    private static final class Storm {
        final ServerLevel level; final SlayerArts.Striker striker;
        final Vec3 center; final long start;
        final RandomSource random; final Map<Integer, Float> dealt = new HashMap<>();
        Storm(ServerLevel l, SlayerArts.Striker s, Vec3 center, long t0, long seed) {
            this.level = l; this.striker = s; this.center = center; this.start = t0;
            this.random = RandomSource.create(seed);
        }
    }

    /**
     * Centres the storm on the aimed point and adds it without replacing earlier storms by the
     * same caster.
     */
    public static void startStorm(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.LightningCalamity c = cfg().LightningCalamity;
        LivingEntity caster = s.caster();
        Vec3 center = SlayerArts.aimPoint(level, caster, c.range);
        long seed = caster.getRandom().nextLong();
        STORMS.add(new Storm(level, s, center, level.getGameTime(), seed));
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(
                26, caster.getId(), -1, center,
                center, Math.max(1, c.durationTicks),
                (float) (c.radius * StormSurge.area(caster)), 0F, seed));
        sound(level, center, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.0F, 0.6F);
    }

    /**
     * Distance on the x–z plane only; all column-shaped areas here are tested with it.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The ground below the point, or the point itself when nothing solid is found. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // Traces from 6 above down to 12 below; the empty collision context stands in for an
        // entity.
        BlockHitResult b = level.clip(new ClipContext(at.add(0, 6, 0), at.add(0, -12, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return b.getType() == HitResult.Type.MISS ? at : b.getLocation();
    }

    /**
     * One strike every strikeTicks, until duration passes or the caster changes level; a dead
     * caster does not end it.
     */
    private static void tickStorms(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.LightningCalamity c = cfg().LightningCalamity;
        Iterator<Storm> it = STORMS.iterator();
        while (it.hasNext()) {
            Storm st = it.next();
            if (st.level.getServer() != server) continue;
            LivingEntity caster = st.striker.caster();
            long age = st.level.getGameTime() - st.start;
            if (caster.level() != st.level || age >= Math.max(1, c.durationTicks)) {
                it.remove();
                continue;
            }
            if (age % Math.max(1, c.strikeTicks) != 0) continue;
            double area = StormSurge.area(caster);
            double radius = c.radius * area;
            double strikeRadius = c.strikeRadius * area;
            // Candidates must lie within radius horizontally; the box allows 12 blocks up and
            // down.
            List<LivingEntity> inside = st.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(st.center, st.center).inflate(radius, 12.0, radius),
                    e -> DragonSlayerKit.enemy(caster, e) && horizontal(e.position(), st.center) <= radius);
            Vec3 point;
            // With enemies present, 60% of strikes land on a random one. The rest land on a random
            // point in the disc, and the square root spreads those evenly over its area before
            // they are snapped to the ground.
            if (!inside.isEmpty() && st.random.nextFloat() < 0.6F) {
                point = inside.get(st.random.nextInt(inside.size())).position();
            } else {
                double ang = st.random.nextDouble() * (float) (Math.PI * 2);
                double dist = Math.sqrt(st.random.nextDouble()) * radius;
                point = ground(st.level, st.center.add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist));
            }
            for (LivingEntity e : inside) {
                // A strike hits candidates within strikeRadius plus half their width of its point,
                // including one it did not aim at.
                if (horizontal(e.position(), point) > strikeRadius + e.getBbWidth() * 0.5) continue;
                float before = st.dealt.getOrDefault(e.getId(), 0F);
                // Example: cap 30 and strike 12 deal 12, 12, 6, then nothing more to that entity
                // for this storm.
                float room = c.damageCap - before;
                if (room <= 0) continue;
                float dmg = Math.min(c.strikeDamage, room);
                st.dealt.put(e.getId(), before + dmg);
                st.striker.pulse(e, dmg);
            }
            SlayerArts.fx(st.level, point, new ArcaneSlayerFxPacket(
                    25, caster.getId(), -1, point,
                    point, 0, (float) strikeRadius, 0F, st.random.nextLong()));
            // Thunder only on every third strike; the impact sounds on each one.
            if (age % (Math.max(1, c.strikeTicks) * 3L) == 0) {
                sound(st.level, point, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.6F, 0.6F + st.random.nextFloat() * 0.4F);
            }
            sound(st.level, point, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.2F, 0.8F);
        }
    }

    /* ------------------------ the sky's instruments ------------------------ */

    private record Pillar(ServerLevel level, SlayerArts.Striker striker, Vec3 center, long start) {
    }

    /**
     * Pillars, spirals and tornados each keep their own list and are added without per-caster
     * replacement.
     */
    private static final List<Pillar> PILLARS = new ArrayList<>();
    /**
     * Spiral keeps its start and direction fixed from the cast; struck limits each target to one
     * hit.
     */
    private record Spiral(ServerLevel level, SlayerArts.Striker striker, Vec3 start, Vec3 dir,
                          long born, Set<Integer> struck) {
    }

    private static final List<Spiral> SPIRALS = new ArrayList<>();
    /**
     * Tornado is centred on the aimed point and does not move.
     */
    private record Tornado(ServerLevel level, SlayerArts.Striker striker, Vec3 center, long start) {
    }

    private static final List<Tornado> TORNADOS = new ArrayList<>();

    /**
     * The packet carries durationTicks as the x of a Vec3 and delayTicks in the tick field.
     */
    public static void startPillar(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.ExplodingBrilliance c = cfg().ExplodingBrilliance;
        LivingEntity caster = s.caster();
        Vec3 center = SlayerArts.aimPoint(level, caster, c.range);
        PILLARS.add(new Pillar(level, s, center, level.getGameTime()));
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(
                5, caster.getId(), -1, center,
                new Vec3(Math.max(1, c.durationTicks), 0, 0),
                Math.max(0, c.delayTicks), (float) c.radius, (float) c.height,
                caster.getRandom().nextLong()));
        sound(level, center, SoundEvents.FIRECHARGE_USE, 1.6F, 0.4F);
        sound(level, center, SoundEvents.WITHER_AMBIENT, 1.0F, 0.5F);
    }

    /**
     * Starts 0.8 ahead of the eye and 0.2 lower; the path is fixed to the look at cast time.
     */
    public static void startSpiral(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.SkyBoreas c = cfg().SkyBoreas;
        LivingEntity caster = s.caster();
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 start = caster.getEyePosition().add(dir.scale(0.8)).add(0, -0.2, 0);
        SPIRALS.add(new Spiral(level, s, start, dir, level.getGameTime(), new HashSet<>()));
        SlayerArts.fx(level, start, new ArcaneSlayerFxPacket(
                41, caster.getId(), -1, start,
                start.add(dir.scale(c.length)), Math.max(1, c.travelTicks),
                (float) c.radius, 0F, caster.getRandom().nextLong()));
        sound(level, start, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.6F, 0.6F);
        sound(level, start, SoundEvents.ELYTRA_FLYING, 0.8F, 1.6F);
    }

    /**
     * Acts at once and keeps no state: it hits and pushes every enemy inside radius around the
     * caster's mid-height.
     */
    public static void dance(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.SkyDance c = cfg().SkyDance;
        LivingEntity caster = s.caster();
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(c.radius + 1.0),
                e -> DragonSlayerKit.enemy(caster, e))) {
            if (!DragonSlayerKit.inside(e, center, c.radius)) continue;
            s.hit(e, c.damage);
            DragonSlayerKit.pushFrom(e, center, c.knockback);
        }
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(
                42, caster.getId(), -1, caster.position(),
                center, 0, (float) c.radius, 0F, caster.getRandom().nextLong()));
        sound(level, center, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.4F, 0.8F);
        sound(level, center, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.6F);
    }

    /** The looked-at ally or player, else the caster. */
    private static LivingEntity supportTarget(LivingEntity caster, double range) {
        // Accepted only if it is someone other than the caster, alive, not a spectator, and an
        // ally or any player; otherwise the caster supports themself.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.2, false, true, true);
        if (target != null && target != caster && target.isAlive() && !target.isSpectator()
                && (ExplosionBlasts.ally(caster, target)
                || target instanceof Player)) {
            return target;
        }
        return caster;
    }

    /**
     * Heals the chosen target by a share of its max health, e.g. 20 × 0.25 = 5, with the share
     * floored at 0. It then lifts harmful effects, fire and freezing, and may grant regeneration.
     */
    public static void restore(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.SkyRestoration c = cfg().SkyRestoration;
        LivingEntity caster = s.caster();
        LivingEntity target = supportTarget(caster, c.range);
        target.heal((float) (target.getMaxHealth() * Math.max(0.0, c.healShare)));
        List<MobEffectInstance> hostile = new ArrayList<>();
        // Harmful effects are gathered first and removed in a second loop, so the active-effect
        // collection is not changed while it is being iterated.
        for (MobEffectInstance inst : target.getActiveEffects()) {
            if (inst.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) hostile.add(inst);
        }
        for (MobEffectInstance inst : hostile) {
            target.removeEffect(inst.getEffect());
        }
        target.clearFire();
        target.setTicksFrozen(0);
        // Seconds are converted to ticks, e.g. 5 seconds gives 100; the amplifier is floored at 0.
        if (c.regenerationSeconds > 0) {
            target.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                    c.regenerationSeconds * 20, Math.max(0, c.regenerationAmplifier), false, true, true));
        }
        SlayerArts.fx(level, target.position(), new ArcaneSlayerFxPacket(
                43, caster.getId(), target.getId(),
                target.position(), target.position(), 0, target.getBbHeight(),
                target.getBbWidth(), caster.getRandom().nextLong()));
        sound(level, target.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4F, 1.2F);
        sound(level, target.position(), SoundEvents.BREEZE_IDLE_AIR, 1.0F, 1.4F);
    }

    /**
     * Like the pillar, the tornado is placed at the aimed point and shown to clients for its full
     * duration.
     */
    public static void startTornado(ServerLevel level, SlayerArts.Striker s) {
        NightmareSlayerArtsMagicConfig.FeatherSpiral c = cfg().FeatherSpiral;
        LivingEntity caster = s.caster();
        Vec3 center = SlayerArts.aimPoint(level, caster, c.range);
        TORNADOS.add(new Tornado(level, s, center, level.getGameTime()));
        SlayerArts.fx(level, center, new ArcaneSlayerFxPacket(
                44, caster.getId(), -1, center,
                center, Math.max(1, c.durationTicks), (float) c.radius, 0F,
                caster.getRandom().nextLong()));
        sound(level, center, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 2.0F, 0.4F);
        sound(level, center, SoundEvents.ELYTRA_FLYING, 1.4F, 0.6F);
    }

    /**
     * A pillar is idle until age reaches delay, booms at that exact age, then pulses every step
     * ticks. Example: duration 40 and 4 pulses give step 10, with pulses at 0, 10, 20 and 30. The
     * into / step guard stops an extra pulse when duration is not a multiple, e.g. duration 10 and
     * 3 pulses would pulse again at 9.
     */
    private static void tickPillars(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.ExplodingBrilliance c = cfg().ExplodingBrilliance;
        Iterator<Pillar> it = PILLARS.iterator();
        while (it.hasNext()) {
            Pillar p = it.next();
            if (p.level.getServer() != server) continue;
            LivingEntity caster = p.striker.caster();
            long age = p.level.getGameTime() - p.start;
            int delay = Math.max(0, c.delayTicks);
            int duration = Math.max(1, c.durationTicks);
            // Removal uses > rather than >=, so the entry survives through age delay + duration.
            if (caster.level() != p.level || age > delay + duration) {
                it.remove();
                continue;
            }
            if (age == delay) {
                sound(p.level, p.center, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.5F);
                sound(p.level, p.center, SoundEvents.WITHER_SHOOT, 2.0F, 0.4F);
            }
            if (age < delay) continue;
            int pulses = Math.max(1, c.pulses);
            int step = Math.max(1, duration / pulses);
            long into = age - delay;
            if (into % step != 0 || into / step >= pulses) continue;
            Vec3 center = p.center;
            AABB box = new AABB(center.x - c.radius, center.y - 1.0, center.z - c.radius,
                    center.x + c.radius, center.y + c.height, center.z + c.radius);
            for (LivingEntity e : p.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                if (horizontal(e.position(), center) > c.radius + e.getBbWidth() * 0.5) continue;
                // Each pulse deals damage / pulses, so an enemy hit by every pulse takes the whole
                // configured damage.
                p.striker.pulse(e, c.damage / pulses);
                SlayerArts.blackBurn(p.striker, e, c.burnSeconds);
                // Lift whatever stands in the pillar
                e.push(0, 0.25, 0);
                // hurtMarked makes the server send the changed motion to clients.
                e.hurtMarked = true;
            }
            sound(p.level, center, SoundEvents.BLAZE_SHOOT, 2.0F, 0.4F);
        }
    }

    /**
     * The head moves along the path each tick, and enemies near the segment from start to head are
     * hit once each. Example: length 20 over 10 ticks reaches 2 at age 0 and 20 at age 9, holds
     * there at age 10, and is removed at 11.
     */
    private static void tickSpirals(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.SkyBoreas c = cfg().SkyBoreas;
        Iterator<Spiral> it = SPIRALS.iterator();
        while (it.hasNext()) {
            Spiral sp = it.next();
            if (sp.level.getServer() != server) continue;
            LivingEntity caster = sp.striker.caster();
            long age = sp.level.getGameTime() - sp.born;
            int travel = Math.max(1, c.travelTicks);
            if (caster.level() != sp.level || age > travel) {
                it.remove();
                continue;
            }
            double head = c.length * Math.min(1.0, (age + 1.0) / travel);
            Vec3 to = sp.start.add(sp.dir.scale(head));
            for (LivingEntity e : DragonSlayerKit.along(sp.level, caster, sp.start, to, c.radius)) {
                if (!sp.struck.add(e.getId())) continue;
                sp.striker.hit(e, c.damage);
                DragonSlayerKit.push(e, sp.dir, c.knockback);
                // A lift of 0.3 comes on top of the push along the spiral's direction.
                e.push(0, 0.3, 0);
            }
        }
    }

    /**
     * Like pillars but with no delay: pulses at multiples of step, each dealing damage / pulses. A
     * wind sound plays every 8 ticks until duration passes or the caster changes level.
     */
    private static void tickTornados(MinecraftServer server) {
        NightmareSlayerArtsMagicConfig.FeatherSpiral c = cfg().FeatherSpiral;
        Iterator<Tornado> it = TORNADOS.iterator();
        while (it.hasNext()) {
            Tornado t = it.next();
            if (t.level.getServer() != server) continue;
            LivingEntity caster = t.striker.caster();
            long age = t.level.getGameTime() - t.start;
            int duration = Math.max(1, c.durationTicks);
            if (caster.level() != t.level || age >= duration) {
                it.remove();
                continue;
            }
            if (age % 8 == 0) {
                sound(t.level, t.center, SoundEvents.ELYTRA_FLYING, 1.0F, 0.5F);
            }
            int pulses = Math.max(1, c.pulses);
            int step = Math.max(1, duration / pulses);
            if (age % step != 0 || age / step >= pulses) continue;
            Vec3 center = t.center;
            AABB box = new AABB(center.x - c.radius, center.y - 2.0, center.z - c.radius,
                    center.x + c.radius, center.y + 14.0, center.z + c.radius);
            for (LivingEntity e : t.level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> DragonSlayerKit.enemy(caster, e))) {
                double dist = horizontal(e.position(), center);
                if (dist > c.radius + e.getBbWidth() * 0.5) continue;
                t.striker.pulse(e, c.damage / pulses);
                // Pull carriable targets inward with a sideways swirl
                if (DragonSlayerKit.carriable(e) && dist > 0.5) {
                    Vec3 in = center.subtract(e.position());
                    Vec3 inward = new Vec3(in.x, 0, in.z).normalize().scale(c.pull);
                    Vec3 side = new Vec3(-inward.z, 0, inward.x).scale(0.6);
                    e.push(inward.x + side.x, 0.18, inward.z + side.z);
                    e.hurtMarked = true;
                }
            }
            sound(t.level, center, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.2F, 0.6F);
        }
    }

    /* -------------------------- lifecycle -------------------------- */

    public static void tickAll(MinecraftServer server) {
        // Call once per tick for each server; every per-kind tick ignores entries that belong to
        // another server.
        tickBreaths(server);
        tickSweeps(server);
        tickBalls(server);
        tickBeams(server);
        tickMarks(server);
        tickStorms(server);
        tickPillars(server);
        tickSpirals(server);
        tickTornados(server);
    }

    /** Let go: stop whichever roar (breath or beam) was held. */
    public static void stopRoar(LivingEntity caster, ManasSkill skill) {
        // Both the caster and the skill must match, so releasing another skill leaves a held roar
        // running.
        BREATHS.removeIf(o -> o.striker.caster() == caster
                && o.striker.instance().getSkill() == skill);
        BEAMS.removeIf(o -> o.striker().caster() == caster
                && o.striker().instance().getSkill() == skill);
    }

    /** Drops everything in flight. */
    public static void clear() {
        // Empties all nine lists regardless of server, unlike the tick methods.
        BREATHS.clear();
        SWEEPS.clear();
        BALLS.clear();
        BEAMS.clear();
        MARKS.clear();
        STORMS.clear();
        PILLARS.clear();
        SPIRALS.clear();
        TORNADOS.clear();
    }

    /**
     * Used by breaths, beams and sweeps: a dead caster or a level change ends them.
     */
    private static boolean gone(LivingEntity caster, ServerLevel level) {
        return !caster.isAlive() || caster.level() != level;
    }
}
