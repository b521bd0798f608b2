package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;
import com.github.ixrotro.trnightmare.util.anim.ClipPlayer;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for the Devil Fruit powers — delayed tasks, a server-simulated projectile engine,
 * target selection, hand vectors, knockback/effects/sound/client-effect dispatch and attribute
 * manipulation. Tasks and projectiles are advanced in {@link #onServerTick}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class FruitArts {
    /**
     * Static helpers only, so instances are never made.
     */
    private FruitArts() {
    }

    // ── clip helpers ──
    public static final String CLIP_PISTOL = "trnightmare:devil_fruit/gomu_pistol";
    public static final String CLIP_GATLING = "trnightmare:devil_fruit/gomu_gatling";
    public static final String CLIP_GEAR_SECOND = "trnightmare:devil_fruit/gomu_gear_second";
    public static final String CLIP_GEAR_THIRD = "trnightmare:devil_fruit/gomu_gear_third";
    public static final String CLIP_BARA_HO = "trnightmare:devil_fruit/bara_ho";

    public static void clip(LivingEntity user, String clipId, int duration) {
        ClipPlayer.play(user, clipId, duration);
    }

    // ── config ──
    public static DevilFruitPowerConfig cfg() {
        return DevilFruitPowerConfig.get();
    }

    // ── scheduler ──
    private record Task(ServerLevel level, long at, Runnable run) {}

    /**
     * Tasks waiting for their tick. They are touched only from onServerTick, so new tasks go to
     * QUEUED and are merged at the start of the next pass.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Holds tasks scheduled from anywhere, including from inside a running task, so TASKS is never
     * changed while it is being iterated.
     */
    private static final List<Task> QUEUED = new ArrayList<>();

    /** Runs {@code run} after {@code delay} server ticks. */
    public static void later(ServerLevel level, int delay, Runnable run) {
        // Negative delays count as 0. The target tick uses this level's game time, and the task
        // runs on the first pass where that time has been reached.
        QUEUED.add(new Task(level, level.getGameTime() + Math.max(0, delay), run));
    }

    /** Runs {@code step} {@code times} times, {@code interval} ticks apart (index 0..times-1). */
    public static void repeat(ServerLevel level, int interval, int times, IntConsumer step) {
        // With times <= 0 nothing is scheduled. Interval 5 and times 3 give delays 0, 5 and 10.
        for (int i = 0; i < times; i++) {
            final int k = i;
            // An interval of 0 or less is treated as 1, so steps never share a tick.
            later(level, i * Math.max(1, interval), () -> step.accept(k));
        }
    }

    // ── 3-D projectiles (gomu pistol / gatling) ──
    /**
     * A server-simulated projectile: advanced along {@link #dir} each tick, calling {@link #onHit} on
     * contact and {@link #onEnd} when it stops. The server alone decides hits and when it ends
     * ({@link #range}, blocks, or a non-piercing hit); {@link #size} and {@link #seed} are sent to the
     * client with the shoot/end effects.
     */
    public static final class Proj {
        public final ServerLevel level;
        public final LivingEntity user;
        public Vec3 pos;
        public final Vec3 dir;
        public final double speed, range, hitRadius;
        public final boolean pierce;
        public final int endKind;
        /** Projectile size multiplier, sent with the client effects. */
        public final float size;
        /** Random seed sent with this projectile's client effects. */
        public final long seed;
        final BiConsumer<Proj, LivingEntity> onHit;
        final BiConsumer<Proj, Vec3> onEnd;
        /**
         * Entity ids already hit. This keeps a piercing projectile from striking the same entity
         * again on later ticks.
         */
        final Set<Integer> struck = new HashSet<>();
        double traveled;

        /** Whether this projectile has already struck {@code e}. */
        public boolean struckContains(LivingEntity e) {
            return struck.contains(e.getId());
        }

        Proj(ServerLevel level, LivingEntity user, Vec3 pos, Vec3 dir, double speed, double range,
             double hitRadius, boolean pierce, int endKind, float size, long seed,
             BiConsumer<Proj, LivingEntity> onHit, BiConsumer<Proj, Vec3> onEnd) {
            this.level = level;
            this.user = user;
            this.pos = pos;
            this.dir = dir;
            this.speed = speed;
            this.range = range;
            this.hitRadius = hitRadius;
            this.pierce = pierce;
            this.endKind = endKind;
            this.size = size;
            this.seed = seed;
            this.onHit = onHit;
            this.onEnd = onEnd;
        }
    }

    /**
     * Live projectiles, stepped only inside onServerTick.
     */
    private static final List<Proj> PROJS = new ArrayList<>();
    /**
     * Projectiles launched from onHit or onEnd go here, so PROJS is not changed during its own
     * iteration.
     */
    private static final List<Proj> LAUNCHED = new ArrayList<>();

    /**
     * Server-only: launches a projectile whose path is simulated in {@link #onServerTick} and sends the
     * launch effect. Projectiles launched this tick are simulated from the next tick.
     */
    public static Proj shoot(ServerLevel level, LivingEntity user, Vec3 pos, Vec3 dir, double speed,
                             double range, double hitRadius, boolean pierce, int shotKind,
                             int endKind, float size, BiConsumer<Proj, LivingEntity> onHit, @Nullable BiConsumer<Proj, Vec3> onEnd) {
        // One seed is used for both the launch and the end packet, so the client can match the two
        // effects.
        long seed = user.getRandom().nextLong();
        Vec3 d = dir.normalize();
        // The speed floor of 0.1 makes a projectile always travel, so it reaches its range. At
        // speed 0, a shot that touches no block or enemy would never end.
        Proj p = new Proj(level, user, pos, d, Math.max(0.1, speed), range, hitRadius, pierce,
                endKind, size, seed, onHit, onEnd);
        LAUNCHED.add(p);
        fx(level, pos, new FruitFxPacket(shotKind, user.getId(), -1,
                pos, d, Math.round(size * 100f), (float) p.speed, (float) range, seed));
        return p;
    }

    // ── damage ──
    /** Damage multiplier: the configured mastered multiplier once mastered, otherwise 1. */
    public static double power(ManasSkillInstance instance, LivingEntity user) {
        // A negative configured multiplier is clamped to 0.
        return instance.isMastered(user) ? Math.max(0.0, cfg().General.masteredMultiplier) : 1.0;
    }

    public static boolean hit(DevilFruitSkill skill, ManasSkillInstance instance, LivingEntity user,
                              LivingEntity target, ResourceKey<DamageType> type, double amount, int mode) {
        // Amount, mastery and skill bonus multiply together: 10 * 1.5 * 1.2 = 18.
        return ChromasCombat.hit(skill, instance, user, target, type,
                amount * power(instance, user) * skill.damageBonus(instance, user), 0.0, mode);
    }

    /** Server-only: runs due tasks and advances live projectiles every server tick. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!QUEUED.isEmpty()) {
            TASKS.addAll(QUEUED);
            QUEUED.clear();
        }
        Iterator<Task> ti = TASKS.iterator();
        List<Task> due = new ArrayList<>();
        while (ti.hasNext()) {
            Task t = ti.next();
            // Entries from another server instance are kept but not run. Due entries are collected
            // first so that removing them does not disturb this iterator.
            if (t.level().getServer() != server || t.level().getGameTime() < t.at()) continue;
            ti.remove();
            due.add(t);
        }
        for (Task t : due) {
            // A task has already been removed before it runs, so a failure is logged once and
            // never retried, and the tasks after it still run.
            try {
                t.run().run();
            } catch (RuntimeException e) {
                TRNightmare.LOGGER.warn("Devil fruit task failed", e);
            }
        }

        // This runs after the tasks, so projectiles they launch are moved in before stepping
        // begins.
        if (!LAUNCHED.isEmpty()) {
            PROJS.addAll(LAUNCHED);
            LAUNCHED.clear();
        }
        Iterator<Proj> it = PROJS.iterator();
        while (it.hasNext()) {
            Proj p = it.next();
            // Projectiles that belong to another server instance are skipped.
            if (p.level.getServer() != server) continue;
            // If the owner dies or changes dimension, the projectile is dropped without onEnd and
            // without an end effect.
            if (!p.user.isAlive() || p.user.level() != p.level) {
                it.remove();
                continue;
            }
            try {
                // A projectile that throws is dropped without finish, so its end effect is never
                // sent.
                if (step(p)) it.remove();
            } catch (RuntimeException e) {
                TRNightmare.LOGGER.warn("Devil fruit projectile failed", e);
                it.remove();
            }
        }
    }

    /** Advances a projectile one tick; {@code true} once it has ended. */
    private static boolean step(Proj p) {
        Vec3 next = p.pos.add(p.dir.scale(p.speed));
        // Only block colliders stop the shot, and fluids are ignored. The segment is cut short at
        // the first block hit.
        BlockHitResult block = p.level.clip(new ClipContext(p.pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p.user));
        Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
        // Candidates come nearest-first, so a non-piercing shot hits the closest enemy on this
        // tick's segment.
        for (LivingEntity e : line(p.user, p.pos, end, p.hitRadius)) {
            // Set.add returns false for an entity already struck.
            if (!p.struck.add(e.getId())) continue;
            p.onHit.accept(p, e);
            if (!p.pierce) {
                // A non-piercing shot ends at the target's centre, so pos and traveled are not
                // advanced.
                finish(p, e.getBoundingBox().getCenter());
                return true;
            }
        }
        p.traveled += end.distanceTo(p.pos);
        p.pos = end;
        // Range is checked after the move, so the shot can overshoot by up to one step. With speed
        // 2 and range 5, it ends after 3 ticks at 6 blocks.
        if (block.getType() != HitResult.Type.MISS || p.traveled >= p.range) {
            finish(p, end);
            return true;
        }
        return false;
    }

    private static void finish(Proj p, Vec3 at) {
        if (p.onEnd != null) p.onEnd.accept(p, at);
        // This end packet sends 0 as its integer and size in the float slot that the launch packet
        // uses for speed.
        fx(p.level, at, new FruitFxPacket(p.endKind, p.user.getId(), -1, at, p.dir, 0, p.size, 0f, p.seed));
    }

    // ── targeting ──
    /** {@code true} iff {@code other} is a valid opponent of {@code user}. */
    public static boolean enemy(LivingEntity user, LivingEntity other) {
        return ElectromasterWorld.valid(user, other);
    }

    /** Enemies within {@code radius} of {@code center}. */
    public static List<LivingEntity> around(LivingEntity user, Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 2), o -> enemy(user, o))) {
            // Half the entity's width is added as slack. With radius 3 and width 0.6, a centre up
            // to 3.3 away still counts.
            if (e.getBoundingBox().getCenter().distanceTo(center) <= radius + e.getBbWidth() * 0.5) {
                out.add(e);
            }
        }
        return out;
    }

    /** Enemies within {@code width} of the segment {@code from → to}, nearest-to-from first. */
    public static List<LivingEntity> line(LivingEntity user, Vec3 from, Vec3 to, double width) {
        Vec3 axis = to.subtract(from);
        // This floor avoids dividing by zero when from equals to. The line then becomes a sphere
        // of radius width around from.
        double len2 = Math.max(1e-6, axis.lengthSqr());
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(width + 1.5), o -> enemy(user, o))) {
            Vec3 c = e.getBoundingBox().getCenter();
            // The entity centre is projected onto the segment, with t clamped to 0..1 so the
            // endpoints behave as caps.
            double t = Math.max(0, Math.min(1, c.subtract(from).dot(axis) / len2));
            if (c.distanceTo(from.add(axis.scale(t))) <= width + e.getBbWidth() * 0.5) {
                out.add(e);
            }
        }
        // Sorting uses the entity position, not the box centre used in the test above.
        out.sort(Comparator.comparingDouble(o -> o.distanceToSqr(from)));
        return out;
    }

    /** Enemies within {@code length} and {@code halfAngleDeg} of {@code dir} from {@code origin}. */
    public static List<LivingEntity> cone(LivingEntity user, Vec3 origin, Vec3 dir, double length, double halfAngleDeg) {
        // A half angle of 35° gives cos ≈ 0.819.
        double cos = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, origin).inflate(length + 2), o -> enemy(user, o))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(origin);
            double d = to.length();
            if (d > length + e.getBbWidth() * 0.5) continue;
            // Anything within 1 block of the origin counts in every direction. The angle test is
            // only correct when dir has unit length.
            if (d < 1.0 || to.normalize().dot(dir) >= cos) out.add(e);
        }
        return out;
    }

    public static @Nullable LivingEntity look(LivingEntity user, double range) {
        return DragonSlayerKit.lookTarget(user, range);
    }

    public static Vec3 aim(ServerLevel level, LivingEntity user, double range) {
        return SlayerArts.aimPoint(level, user, range);
    }

    /** A point just in front of, to the right of and below the eye. */
    public static Vec3 hand(LivingEntity user) {
        Vec3 look = user.getLookAngle();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // When the user looks straight up or down, the cross product is nearly zero, so world +X
        // is used as "right".
        right = right.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : right.normalize();
        // The point is 0.4 forward, 0.35 right and 0.45 below the eye.
        return user.getEyePosition().add(look.scale(0.4)).add(right.scale(0.35)).add(0, -0.45, 0);
    }

    // ── crowd control / effects ──
    public static void push(LivingEntity target, Vec3 dir, double blocks) {
        DragonSlayerKit.push(target, dir, blocks);
    }

    public static void pushFrom(LivingEntity target, Vec3 center, double blocks) {
        DragonSlayerKit.pushFrom(target, center, blocks);
    }

    public static void effect(LivingEntity target, Holder<MobEffect> effect, int ticks, int amp, LivingEntity source) {
        // Zero or negative durations and dead targets are ignored, and a negative amplifier is
        // clamped to 0.
        if (ticks > 0 && target.isAlive()) {
            target.addEffect(new MobEffectInstance(effect, ticks, Math.max(0, amp), false, true, true), source);
        }
    }

    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // With a null player, the sound is played to every nearby player.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** Server→client visual cue for this power's effect. */
    public static void fx(ServerLevel level, Vec3 at, FruitFxPacket packet) {
        FruitFxPacket.send(level, at, packet);
    }

    // ── attributes ──
    /** Idempotently sets a transient attribute modifier; {@code amount == 0} removes it. */
    public static void attr(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = entity.getAttribute(attribute);
        // Entities without this attribute are left unchanged.
        if (inst == null) return;
        AttributeModifier existing = inst.getModifier(id);
        if (amount == 0) {
            if (existing != null) inst.removeModifier(id);
            return;
        }
        // If the amount is unchanged, the modifier is kept. Calling this every tick then does not
        // remove and re-add it.
        if (existing != null && existing.amount() == amount) return;
        if (existing != null) inst.removeModifier(id);
        // Transient modifiers are not saved with the entity.
        inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    // ── flight ──
    private static final String FLIGHT_TAG = "trnightmareFruitFlight";
    /** Set when the player already had mayfly from elsewhere before any usage granted it. */
    private static final String FLIGHT_KEPT = "trnightmareFruitKeptFlight";

    /** Whether any usage tag still grants flight. */
    private static boolean otherFlight(CompoundTag data) {
        for (String key : data.getAllKeys()) {
            if (key.startsWith(FLIGHT_TAG) && data.getBoolean(key)) return true;
        }
        return false;
    }

    /** Grants/revokes creative-style {@code mayfly} on a player, tagged so only this revoke removes it. */
    public static void flight(LivingEntity entity, String usage, boolean on) {
        if (!(entity instanceof ServerPlayer player)) return;
        // A separate tag per usage lets several sources grant flight independently.
        String tag = FLIGHT_TAG + usage;
        // The flag is kept in persistent data, so revoking still works after a relog.
        boolean has = player.getPersistentData().getBoolean(tag);
        if (on && !has) {
            if (player.getAbilities().mayfly && !player.isCreative() && !player.isSpectator()
                    && !otherFlight(player.getPersistentData())) {
                player.getPersistentData().putBoolean(FLIGHT_KEPT, true);
            }
            player.getPersistentData().putBoolean(tag, true);
            // A player who already had mayfly keeps it, and the tag is still recorded.
            if (!player.getAbilities().mayfly) {
                player.getAbilities().mayfly = true;
                player.onUpdateAbilities();
            }
        } else if (!on && has) {
            player.getPersistentData().remove(tag);
            // Flight stays while another usage grants it.
            if (otherFlight(player.getPersistentData())) return;
            boolean kept = player.getPersistentData().getBoolean(FLIGHT_KEPT);
            player.getPersistentData().remove(FLIGHT_KEPT);
            // Creative and spectator players, and those who had flight from elsewhere, keep it.
            if (!kept && !player.isCreative() && !player.isSpectator()) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
    }

    // ── skill lookup ──
    /**
     * The user's skill instance for {@code fruit} — prefers the base fruit skill, falling back
     * to its awakened form.
     */
    public static @Nullable ManasSkillInstance instance(LivingEntity entity, DevilFruit fruit) {
        ManasSkill base = SkillAPI.getSkillRegistry().get(fruit.skillId());
        ManasSkillInstance inst = base == null ? null
                : SkillAPI.getSkillsFrom(entity).getSkill(base).orElse(null);
        // The awakened skill is only checked when the user does not have the base skill.
        if (inst == null && fruit.awakenedSkillId() != null) {
            ManasSkill awakened = SkillAPI.getSkillRegistry().get(fruit.awakenedSkillId());
            inst = awakened == null ? null : SkillAPI.getSkillsFrom(entity).getSkill(awakened).orElse(null);
        }
        return inst;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This clears everything so that no task or projectile carries over into the next server
        // started in the same process.
        TASKS.clear();
        QUEUED.clear();
        PROJS.clear();
        LAUNCHED.clear();
    }
}
