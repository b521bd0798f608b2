/*
 * Runs the accelerator's timed area effects on the server. Each public entry method checks that
 * the owner is in a ServerLevel, queues a small record holding the dimension key and the owner's
 * UUID, and usually sends an AcceleratorFxPacket. onServerTick then advances every queue once per
 * server tick. Each ticker looks the level and owner up again and drops an entry through its
 * iterator when the effect ends or its level is gone. Damage goes through source() and hurt(), and
 * motion goes through push(). Because push() replaces the target's motion, a later ticker sees the
 * motion an earlier one set in the same tick.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.accelerator;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;
import com.github.ixrotro.trnightmare.network.play2client.AcceleratorFxPacket;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side world simulation for the accelerator: thrown blocks, thrown mobs,
 * plasma bolts, tornadoes, quakes and black holes. Effects are kept in static
 * lists, ticked after every server tick and cleared when the server stops. All
 * forced motion goes through {@link #push}, which fires Tensura's
 * {@link TensuraEntityEvents#FORCE_MOVEMENT_EVENT}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AcceleratorWorld {
    private AcceleratorWorld() {
    }

    /** Fall acceleration of thrown blocks (per tick²). */
    public static final double BLOCK_GRAVITY = 0.04;

    /**
     * Entries keep the dimension key and UUIDs, not entity or level references. A removed owner or
     * an unloaded dimension therefore shows up as a failed lookup on the next tick.
     */
    private static final List<ThrownBlock> BLOCKS = new ArrayList<>();
    private static final List<ThrownMob> MOBS = new ArrayList<>();
    private static final List<Plasma> PLASMAS = new ArrayList<>();
    private static final List<Tornado> TORNADOES = new ArrayList<>();

    /**
     * Queues a block on a gravity arc. The 60-tick life is the age at which tickBlocks detonates
     * the block where it is, even if it has hit nothing. The random id goes out in this launch
     * packet and again in the impact packet, so both packets carry the same value.
     */
    public static void throwBlock(LivingEntity owner, int mode, Vec3 start, Vec3 velocity, BlockState state, float damage) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        long id = level.getRandom().nextLong();
        int life = 60;
        BLOCKS.add(new ThrownBlock(level.dimension(), owner.getUUID(), mode, start, velocity, state, damage, id, life));
        // The packet colour is the block state's map colour, sampled at the launch position.
        AcceleratorFxPacket.send(level, owner.getId(), 3, start, velocity, 0f, life,
                state.getMapColor(level, BlockPos.containing(start)).col, id);
    }

    /**
     * Only the mob's UUID is recorded, and no velocity is applied here. tickMobs reads whatever
     * motion and collisions the mob has from then on.
     */
    public static void throwMob(LivingEntity owner, int mode, LivingEntity mob, float damage) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        MOBS.add(new ThrownMob(level.dimension(), owner.getUUID(), mode, mob.getUUID(), damage));
    }

    /**
     * Plasma travels in a straight line at a constant velocity, with no gravity term. maxAge is
     * the number of ticks after which it detonates even without a hit, and the same id is sent
     * again when it detonates.
     */
    public static void plasma(LivingEntity owner, int mode, Vec3 start, Vec3 velocity, double radius, float damage, int maxAge) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        long id = level.getRandom().nextLong();
        PLASMAS.add(new Plasma(level.dimension(), owner.getUUID(), mode, start, velocity, radius, damage, id, maxAge));
        AcceleratorFxPacket.send(level, owner.getId(), 7, start, velocity, (float) radius, maxAge, 0, id);
    }

    /**
     * The tornado stays at base for life ticks. push picks the outward typhoon over the inward
     * vortex, and reaches the packet as 1 or 0. The base is passed in both vector slots of the
     * packet.
     */
    public static void tornado(LivingEntity owner, int mode, Vec3 base, double radius, boolean push, int life) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        TORNADOES.add(new Tornado(level.dimension(), owner.getUUID(), mode, base, radius, push, life));
        AcceleratorFxPacket.send(level, owner.getId(), 9, base, base, (float) radius, life, push ? 1 : 0, level.getRandom().nextLong());
    }

    /**
     * The block's position is never stored. It is recomputed from start, velocity and age through
     * at(), so the arc does not drift from rounding. age counts ticks since launch and is compared
     * with maxAge.
     */
    private static final class ThrownBlock {
        final ResourceKey<Level> dimension;
        final UUID owner;
        final int mode;
        final Vec3 start;
        final Vec3 velocity;
        final BlockState state;
        final float damage;
        final long id;
        final int maxAge;
        int age;

        ThrownBlock(ResourceKey<Level> dimension, UUID owner, int mode, Vec3 start, Vec3 velocity, BlockState state, float damage, long id, int maxAge) {
            this.dimension = dimension;
            this.owner = owner;
            this.mode = mode;
            this.start = start;
            this.velocity = velocity;
            this.state = state;
            this.damage = damage;
            this.id = id;
            this.maxAge = maxAge;
        }

        /** Position on the launch arc at {@code t} ticks past launch (constant gravity). */
        Vec3 at(double t) {
            // Constant-acceleration formula. For example, with velocity (1, 0.5, 0) at t = 10 the
            // result is start + (10, 5, 0) - (0, 0.5 * 0.04 * 100, 0), which is start + (10, 3,
            // 0).
            return start.add(velocity.scale(t)).subtract(0, 0.5 * BLOCK_GRAVITY * t * t, 0);
        }
    }

    /**
     * age counts ticks since the throw. tickMobs uses it both for a short grace period and for a
     * 40-tick timeout.
     */
    private static final class ThrownMob {
        final ResourceKey<Level> dimension;
        final UUID owner;
        final int mode;
        final UUID mob;
        final float damage;
        int age;

        ThrownMob(ResourceKey<Level> dimension, UUID owner, int mode, UUID mob, float damage) {
            this.dimension = dimension;
            this.owner = owner;
            this.mode = mode;
            this.mob = mob;
            this.damage = damage;
        }
    }

    /**
     * The position at a given age is start + velocity * age. Like ThrownBlock, the bolt is swept
     * one tick segment at a time.
     */
    private static final class Plasma {
        final ResourceKey<Level> dimension;
        final UUID owner;
        final int mode;
        final Vec3 start;
        final Vec3 velocity;
        final double radius;
        final float damage;
        final long id;
        final int maxAge;
        int age;

        Plasma(ResourceKey<Level> dimension, UUID owner, int mode, Vec3 start, Vec3 velocity, double radius, float damage, long id, int maxAge) {
            this.dimension = dimension;
            this.owner = owner;
            this.mode = mode;
            this.start = start;
            this.velocity = velocity;
            this.radius = radius;
            this.damage = damage;
            this.id = id;
            this.maxAge = maxAge;
        }
    }

    /**
     * life is the number of ticks the tornado acts. age is raised before the compare, so the
     * tornado acts on ages 1 through life.
     */
    private static final class Tornado {
        final ResourceKey<Level> dimension;
        final UUID owner;
        final int mode;
        final Vec3 base;
        final double radius;
        final boolean push;
        final int life;
        int age;

        Tornado(ResourceKey<Level> dimension, UUID owner, int mode, Vec3 base, double radius, boolean push, int life) {
            this.dimension = dimension;
            this.owner = owner;
            this.mode = mode;
            this.base = base;
            this.radius = radius;
            this.push = push;
            this.life = life;
        }
    }

    /**
     * Returns null when the UUID is not loaded in this level, belongs to something that is not
     * living, or belongs to a dead entity. A null here removes quakes and holes, pauses tornadoes,
     * and leaves blocks, mobs and plasma flying without dealing damage.
     */
    @Nullable
    private static LivingEntity owner(ServerLevel level, UUID id) {
        return level.getEntity(id) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /** Builds a skill-routed damage source via the accelerator's damage factory. */
    @Nullable
    private static DamageSource source(LivingEntity owner, int mode, ResourceKey<DamageType> type) {
        // Gives null when the owner has no accelerator skill instance. hurt() then deals nothing,
        // so callers may pass that null straight through.
        ManasSkillInstance instance = AcceleratorState.instance(owner);
        return instance == null ? null : AcceleratorState.skill(instance).createSource(instance, owner, type, mode);
    }

    /** Damages with i-frames bypassed while preserving the supplied source type/skill routing. */
    private static void hurt(LivingEntity target, @Nullable DamageSource source, float amount) {
        // Zero and negative amounts are ignored along with a null source.
        if (source == null || amount <= 0.0f) return;
        // Clearing the invulnerability timer lets hits from several effects, or from consecutive
        // ticks, all land instead of being absorbed.
        target.invulnerableTime = 0;
        target.hurt(source, amount);
    }

    /** Event-gated motion delivery; returns false when the target may not be moved. */
    static boolean push(LivingEntity target, LivingEntity owner, Vec3 motion) {
        // Entities tagged NO_FORCED_MOVE, bosses, and creative or spectator players are never
        // moved, and the method returns false for them.
        if (target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)
                || target.getType().is(Tags.EntityTypes.BOSSES)
                || target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // Without a skill instance the movement event is skipped and the vector is applied
        // unchanged.
        ManasSkillInstance instance = AcceleratorState.instance(owner);
        Changeable<Vec3> change = Changeable.of(motion);
        // Listeners receive the vector as a Changeable. They can rewrite it or veto the move by
        // returning a false result.
        if (instance != null && TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker().move(target, owner, instance, change).isFalse()) {
            return false;
        }
        Vec3 out = change.get();
        // A listener may have replaced the vector with null, which counts as a refusal.
        if (out == null) return false;
        // The vector replaces the current motion rather than adding to it. Callers that want
        // momentum blend getDeltaMovement() in themselves.
        target.setDeltaMovement(out);
        // hurtMarked makes the server send the new velocity to the client in the usual way, so
        // players see the shove as well as mobs.
        target.hurtMarked = true;
        target.hasImpulse = true;
        return true;
    }

    /**
     * Runs in the Post phase of every server tick. The queues are processed in this fixed order,
     * which decides which pushes a later ticker reads back through getDeltaMovement().
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        tickBlocks(server);
        tickMobs(server);
        tickPlasmas(server);
        tickTornadoes(server);
        tickQuakes(server);
        tickHoles(server);
    }

    /**
     * The lists are static and would outlive the server. Clearing them stops entries that point at
     * a stopped world's dimensions and entities from carrying into the next session.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        BLOCKS.clear();
        MOBS.clear();
        PLASMAS.clear();
        TORNADOES.clear();
        QUAKES.clear();
        HOLES.clear();
    }

    /**
     * Top of the highest solid block with a clear block above it, scanning from two
     * above to five below {@code at}; NaN when none.
     */
    private static double ground(ServerLevel level, Vec3 at) {
        // The scan runs top-down, so the first solid block with empty collision above it is the
        // highest such block. For example, at y = 64.3 the scan covers y = 66 down to y = 59, and
        // a solid block at 63 under air gives 64.0.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x = (int) Math.floor(at.x);
        int z = (int) Math.floor(at.z);
        for (int y = (int) Math.floor(at.y) + 2; y >= (int) Math.floor(at.y) - 5; y--) {
            pos.set(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
                return y + 1.0;
            }
        }
        return Double.NaN;
    }

    /** Ground shockwave travelling along {@code dir}, hitting each entity once. */
    private static final class Quake {
        /**
         * hit stores entity ids so each entity is struck once per quake. step is the current
         * distance along dir, counted in multiples of dir; it starts at 1 and grows by 1.5 each
         * tick.
         */
        final ResourceKey<Level> dimension;
        final UUID owner;
        final int mode;
        final Vec3 origin;
        final Vec3 dir;
        final double length;
        final double width;
        final float damage;
        final Set<Integer> hit = new HashSet<>();
        double step = 1.0;

        Quake(ResourceKey<Level> dimension, UUID owner, int mode, Vec3 origin, Vec3 dir, double length, double width, float damage) {
            this.dimension = dimension;
            this.owner = owner;
            this.mode = mode;
            this.origin = origin;
            this.dir = dir;
            this.length = length;
            this.width = width;
            this.damage = damage;
        }
    }

    /**
     * Quake queue, processed by tickQuakes each tick.
     */
    private static final List<Quake> QUAKES = new ArrayList<>();

    /**
     * No packet is sent here. tickQuakes sends one for each step that finds ground.
     */
    public static void quake(LivingEntity owner, int mode, Vec3 origin, Vec3 dir, double length, double width, float damage) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        QUAKES.add(new Quake(level.dimension(), owner.getUUID(), mode, origin, dir, length, width, damage));
    }

    /**
     * One step of the wave is handled per tick. With length 10 the steps land at 1, 2.5, 4, 5.5,
     * 7, 8.5 and 10, which is seven ticks. On the next tick step is 11.5, which exceeds length, so
     * the entry is removed.
     */
    private static void tickQuakes(MinecraftServer server) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        Iterator<Quake> it = QUAKES.iterator();
        while (it.hasNext()) {
            Quake q = it.next();
            ServerLevel level = server.getLevel(q.dimension);
            LivingEntity owner = level == null ? null : owner(level, q.owner);
            // A missing owner ends the quake at once, unlike a tornado, which keeps ageing without
            // acting.
            if (level == null || owner == null || q.step > q.length) {
                it.remove();
                continue;
            }
            Vec3 flat = q.origin.add(q.dir.scale(q.step));
            double groundY = ground(level, flat);
            // Step is advanced before the ground check, so a gap such as a cliff or a pit is
            // skipped and the wave carries on instead of stalling.
            q.step += 1.5;
            if (Double.isNaN(groundY)) continue; // no ground here; skip this step
            Vec3 at = new Vec3(flat.x, groundY, flat.z);

            AcceleratorFxPacket.send(level, owner.getId(), 14, at, q.dir, (float) q.width, 0, 0, level.getRandom().nextLong());
            if ((int) q.step % 3 == 0) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);
            }
            // The box reaches width blocks sideways on both axes and 2.5 blocks above and below
            // the ground point.
            AABB box = new AABB(at, at).inflate(q.width, 2.5, q.width);
            // The damage source may be null. Entities are still marked as hit and launched in that
            // case, just not damaged.
            DamageSource source = source(owner, q.mode, TensuraDamageTypes.EARTH_ELEMENTAL);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> ElectromasterWorld.valid(owner, e) && !q.hit.contains(e.getId()))) {
                q.hit.add(target.getId());
                hurt(target, source, q.damage);
                // Launch sideways off the line, plus along the heading and upward.
                Vec3 side = target.position().subtract(at);
                // Only the horizontal offset from the wave point decides which side the target is
                // thrown to.
                Vec3 d = new Vec3(side.x, 0, side.z);
                // An entity almost exactly on the wave point, less than 0.01 blocks away, has no
                // usable side, so it is thrown along dir instead.
                d = d.lengthSqr() < 1.0E-4 ? q.dir : d.normalize();
                // For example, a target one block to +x with dir (0, 0, 1) gets (0.4, 0, 0) + (0,
                // 0, 0.3) + (0, stompLaunch, 0). A negative stompLaunch is clamped to no lift.
                push(target, owner, d.scale(0.4).add(q.dir.scale(0.3)).add(0, Math.max(0, cfg.stompLaunch), 0));
            }
            // Items are not recorded in hit and bypass push(), so they are thrown again on every
            // step whose box covers them.
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, box)) {
                Vec3 side = drop.position().subtract(at);
                Vec3 d = new Vec3(side.x, 0, side.z);
                d = d.lengthSqr() < 1.0E-4 ? q.dir : d.normalize();
                // Items get a horizontal speed from config, clamped at zero, plus a fixed 0.45
                // upward.
                drop.setDeltaMovement(d.scale(Math.max(0, cfg.stompItemSpeed)).add(0, 0.45, 0));
                drop.hasImpulse = true;
            }
        }
    }

    /** Gravity well: pulls everything inside, periodic damage, then a collapse. */
    private static final class Hole {
        /**
         * life is the age at which the hole collapses, and age is raised at the start of each
         * tick.
         */
        final ResourceKey<Level> dimension;
        final UUID owner;
        final int mode;
        final Vec3 point;
        final double radius;
        final int life;
        int age;

        Hole(ResourceKey<Level> dimension, UUID owner, int mode, Vec3 point, double radius, int life) {
            this.dimension = dimension;
            this.owner = owner;
            this.mode = mode;
            this.point = point;
            this.radius = radius;
            this.life = life;
        }
    }

    /**
     * Hole queue, processed by tickHoles each tick.
     */
    private static final List<Hole> HOLES = new ArrayList<>();

    public static void blackHole(LivingEntity owner, int mode, Vec3 point, double radius, int life) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        // A hole ends only at collapse or when its owner or level disappears.
        HOLES.add(new Hole(level.dimension(), owner.getUUID(), mode, point, radius, life));
        AcceleratorFxPacket.send(level, owner.getId(), 20, point, point, (float) radius, life, 0, level.getRandom().nextLong());
    }

    /**
     * Since age is raised first, damage ticks fall on ages 10, 20, and so on, and on the collapse
     * tick where age reaches life. For example, life 45 deals damage at 10, 20, 30 and 40, then
     * collapses at 45.
     */
    private static void tickHoles(MinecraftServer server) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        Iterator<Hole> it = HOLES.iterator();
        while (it.hasNext()) {
            Hole h = it.next();
            ServerLevel level = server.getLevel(h.dimension);
            LivingEntity owner = level == null ? null : owner(level, h.owner);
            if (level == null || owner == null) {
                it.remove();
                continue;
            }
            h.age++;
            // The cube query is trimmed to a sphere below, using the distance from each entity's
            // bounding-box centre.
            AABB box = new AABB(h.point, h.point).inflate(h.radius);
            double pull = Math.max(0, cfg.holePull);
            boolean collapse = h.age >= h.life;
            // The damage source is built only on damaging ticks, so on other ticks the null skips
            // the hurt() branch.
            DamageSource tick = (h.age % 10 == 0 || collapse) ? source(owner, h.mode, TensuraDamageTypes.GRAVITY_ELEMENTAL) : null;
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> ElectromasterWorld.valid(owner, e))) {
                Vec3 to = h.point.subtract(target.getBoundingBox().getCenter());
                double dist = to.length();
                if (dist > h.radius) continue;
                // Within 0.4 of the centre the target is left unpushed, so nothing is normalised
                // at near-zero length. Outside it, pull scales from half at the centre to full at
                // the rim. With pull 0.2 and radius 8, a target 8 away gets 0.2 toward the centre
                // and one 2 away gets 0.125. About 0.4 of its current motion is kept on top of
                // that.
                if (dist > 0.4) {
                    // Haul toward the center: keep some of the target's own motion, add the well's pull.
                    push(target, owner, target.getDeltaMovement().scale(0.4).add(to.normalize().scale(pull * (0.5 + 0.5 * dist / h.radius))));
                }
                // Fall distance is cleared every tick a target is held, so a target dropped by the
                // well takes no fall damage from the hauling.
                target.resetFallDistance();
                // Only targets within 2.5 of the centre are damaged. On collapse the damage is
                // multiplied by a factor of at least 1. For example, holeDamage 4 with a
                // multiplier of 3 deals 12.
                if (tick != null && dist < 2.5) {
                    hurt(target, tick, (float) (cfg.holeDamage * (collapse ? Math.max(1, cfg.holeCrushMultiplier) : 1)));
                }
            }
            // Items use their position rather than a box centre, and get no sphere check, so items
            // in the cube corners are pulled too. Their speed is set to pull directly, without
            // keeping any of their own motion.
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, box)) {
                Vec3 to = h.point.subtract(drop.position());
                if (to.length() > 0.5) {
                    drop.setDeltaMovement(to.normalize().scale(pull));
                    drop.hasImpulse = true;
                }
            }
            // The ambient sound plays on ages 1, 21, 41, and so on, starting on the first tick.
            if (h.age % 20 == 1) {
                level.playSound(null, h.point.x, h.point.y, h.point.z, SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS, 1.0f, 0.5f);
            }
            // The collapse damage was already dealt in the loop above on this same tick, before
            // the hole is removed.
            if (collapse) {
                level.playSound(null, h.point.x, h.point.y, h.point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, 0.5f);
                AcceleratorFxPacket.send(level, owner.getId(), 21, h.point, h.point, (float) h.radius, 0, 0, level.getRandom().nextLong());
                it.remove();
            }
        }
    }

    /**
     * Each tick sweeps the segment from the arc position at the current age to the one at age + 1.
     */
    private static void tickBlocks(MinecraftServer server) {
        Iterator<ThrownBlock> it = BLOCKS.iterator();
        while (it.hasNext()) {
            ThrownBlock b = it.next();
            ServerLevel level = server.getLevel(b.dimension);
            if (level == null) {
                it.remove();
                continue;
            }
            Vec3 from = b.at(b.age);
            b.age++;
            Vec3 to = b.at(b.age);
            // A block whose next position is in an unloaded chunk is dropped silently, with no
            // damage, sound or impact packet.
            if (!level.isLoaded(BlockPos.containing(to))) {
                it.remove();
                continue;
            }
            LivingEntity owner = owner(level, b.owner);
            Vec3 impact = null;
            // The terrain test uses collision shapes and ignores fluids, so blocks fly through
            // water. The owner, possibly null, is passed as the clip context entity.
            BlockHitResult hit = level.clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (hit.getType() != HitResult.Type.MISS) {
                impact = hit.getLocation();
            }
            // Any living entity along the flight segment wins over the ground.
            Vec3 stop = impact != null ? impact : to;
            // The entity query box is grown by 0.6 around the segment. Each candidate's box, grown
            // by 0.5, must then cross the segment or contain its end to count as hit.
            AABB sweep = new AABB(from, stop).inflate(0.6);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep,
                    e -> owner == null ? e.getUUID() != b.owner : ElectromasterWorld.valid(owner, e))) {
                if (target.getBoundingBox().inflate(0.5).clip(from, stop).isPresent()
                        || target.getBoundingBox().inflate(0.5).contains(stop)) {
                    // A hit entity replaces any terrain impact, and the blast is centred on that
                    // entity.
                    impact = target.getBoundingBox().getCenter();
                    break;
                }
            }
            // Nothing hit and still under maxAge means keep flying next tick. Reaching maxAge
            // makes the block burst at its current arc point.
            if (impact == null && b.age < b.maxAge) continue;

            Vec3 at = impact != null ? impact : to;
            // The impact radius comes from config but never goes below 0.5.
            double radius = Math.max(0.5, AcceleratorConfig.get().throwImpactRadius);
            // Without a living owner there is no damage, but the sounds, particles and impact
            // packet still play.
            if (owner != null) {
                DamageSource source = source(owner, b.mode, DamageTypes.FALLING_BLOCK);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                        e -> ElectromasterWorld.valid(owner, e))) {
                    hurt(target, source, b.damage);
                }
            }
            // Break particles only; no block is removed.
            level.levelEvent(2001, BlockPos.containing(at), Block.getId(b.state));
            level.playSound(null, at.x, at.y, at.z, b.state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1.4f, 0.7f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5f, 1.5f);
            // -1 stands in for an absent owner's entity id. b.id is the same id sent in the launch
            // packet.
            AcceleratorFxPacket.send(level, owner == null ? -1 : owner.getId(), 4, at, at, (float) radius, 0, b.state.getMapColor(level, BlockPos.containing(at)).col, b.id);
            it.remove();
        }
    }

    /**
     * The thrown mob itself is the projectile. If it dies or unloads, the entry is dropped with no
     * impact.
     */
    private static void tickMobs(MinecraftServer server) {
        Iterator<ThrownMob> it = MOBS.iterator();
        while (it.hasNext()) {
            ThrownMob t = it.next();
            ServerLevel level = server.getLevel(t.dimension);
            if (level == null || !(level.getEntity(t.mob) instanceof LivingEntity mob) || !mob.isAlive()) {
                it.remove();
                continue;
            }
            t.age++;
            LivingEntity owner = owner(level, t.owner);

            // Impact: hit a living body, hit terrain, or the missile times out.
            LivingEntity struck = null;
            // Body contacts are looked for only while the owner is alive, because the validity
            // filter needs the owner.
            if (owner != null) {
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        mob.getBoundingBox().inflate(0.3),
                        e -> e != mob && ElectromasterWorld.valid(owner, e))) {
                    struck = target;
                    break;
                }
            }
            // Collisions in the first three ticks are ignored, so a mob thrown while touching the
            // ground does not explode on the spot.
            boolean grounded = t.age > 3 && (mob.horizontalCollision || mob.verticalCollision || mob.onGround());
            // The mob flies on until it hits a body, hits terrain after the grace period, or
            // reaches 40 ticks.
            if (struck == null && !grounded && t.age < 40) continue;

            Vec3 at = mob.getBoundingBox().getCenter();
            if (owner != null) {
                DamageSource source = source(owner, t.mode, DamageTypes.FLY_INTO_WALL);
                // The thrown mob takes the full damage. Others in the radius take 75%, so damage 8
                // deals 8 to the mob and 6 to each bystander.
                hurt(mob, source, t.damage);
                double radius = Math.max(0.5, AcceleratorConfig.get().throwImpactRadius);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                        e -> e != mob && ElectromasterWorld.valid(owner, e))) {
                    hurt(target, source, t.damage * 0.75f);
                }
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 1.4f);
            AcceleratorFxPacket.send(level, owner == null ? -1 : owner.getId(), 2, at, mob.getDeltaMovement().normalize(), 1.2f, 0, 0, level.getRandom().nextLong());
            it.remove();
        }
    }

    /**
     * Unlike thrown blocks, entities are checked only when the segment hits no terrain, so a wall
     * hit takes priority over a body behind it.
     */
    private static void tickPlasmas(MinecraftServer server) {
        Iterator<Plasma> it = PLASMAS.iterator();
        while (it.hasNext()) {
            Plasma p = it.next();
            ServerLevel level = server.getLevel(p.dimension);
            if (level == null) {
                it.remove();
                continue;
            }
            Vec3 from = p.start.add(p.velocity.scale(p.age));
            p.age++;
            Vec3 to = p.start.add(p.velocity.scale(p.age));
            if (!level.isLoaded(BlockPos.containing(to))) {
                it.remove();
                continue;
            }
            LivingEntity owner = owner(level, p.owner);

            Vec3 impact = null;
            BlockHitResult hit = level.clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (hit.getType() != HitResult.Type.MISS) {
                impact = hit.getLocation();
            } else {
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, to).inflate(p.radius),
                        e -> owner == null ? e.getUUID() != p.owner : ElectromasterWorld.valid(owner, e))) {
                    // The target's box is grown by 0.8 of the bolt's radius before the segment
                    // test, which makes wider bolts easier to land.
                    if (target.getBoundingBox().inflate(p.radius * 0.8).clip(from, to).isPresent()) {
                        impact = target.getBoundingBox().getCenter();
                        break;
                    }
                }
            }
            // The bolt flies on until it hits something or reaches maxAge, then bursts at its last
            // position.
            if (impact == null && p.age < p.maxAge) continue;
            detonate(level, owner, p, impact != null ? impact : to);
            it.remove();
        }
    }

    private static void detonate(ServerLevel level, @Nullable LivingEntity owner, Plasma p, Vec3 at) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // reach is the outer shock edge, 1.8 times the radius plus one. A radius of 2 gives a
        // reach of 4.6.
        double reach = p.radius * 1.8 + 1.0;
        if (owner != null) {
            DamageSource source = source(owner, p.mode, TensuraDamageTypes.FIRE_ELEMENTAL);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(reach),
                    e -> ElectromasterWorld.valid(owner, e))) {
                double dist = target.getBoundingBox().getCenter().distanceTo(at);
                // The query box is a cube, so targets whose centre lies beyond reach in the
                // corners are skipped here.
                if (dist > reach) continue;
                // Full damage inside the burn core, falling to 40% at the shock edge.
                float falloff = (float) (1.0 - 0.6 * Math.max(0, dist - p.radius) / Math.max(0.1, reach - p.radius));
                // With radius 2 and reach 4.6, a target 3 away gets 1 - 0.6 * 1 / 2.6, about 0.77
                // of the damage. One at 4.6 gets 0.4, and any within 2 get full damage. The 0.1
                // floor keeps the divisor positive.
                hurt(target, source, p.damage * falloff);
                // Ignition happens even when the damage source is null. A negative fire duration
                // from config is clamped to zero.
                target.igniteForSeconds(Math.max(0, cfg.plasmaFireSeconds));
            }
            // Blocks melt only when the owner is alive, because melt() needs the owner for the
            // permission check.
            if (cfg.plasmaMeltsBlocks) {
                melt(level, owner, at, p.radius, cfg.plasmaMeltHardness, cfg.plasmaMaxMelted);
            }
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.5f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.0f, 0.5f);
        AcceleratorFxPacket.send(level, owner == null ? -1 : owner.getId(), 8, at, at, (float) p.radius, 0, 0, p.id);
    }

    /**
     * Replaces solid, non-fluid blocks within {@code radius} of {@code at} with air,
     * dropping nothing. Skips unbreakable blocks, blocks harder than
     * {@code maxHardness} and positions the owner may not break; stops after
     * {@code maxBlocks} blocks.
     */
    static void melt(ServerLevel level, LivingEntity owner, Vec3 at, double radius, double maxHardness, int maxBlocks) {
        // For example, radius 2.5 gives r = 3, so a 7 by 7 by 7 cube is scanned. Only offsets with
        // dx² + dy² + dz² of at most 6.25 are inside the sphere.
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(at);
        int broken = 0;
        int cap = Math.max(0, maxBlocks);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Every loop also tests broken < cap, so the scan stops as soon as the cap is reached. A
        // cap of zero or less melts nothing. The scan runs from the lowest layer upward.
        for (int dy = -r; dy <= r && broken < cap; dy++) {
            for (int dx = -r; dx <= r && broken < cap; dx++) {
                for (int dz = -r; dz <= r && broken < cap; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || !state.getFluidState().isEmpty()) continue; // skip air and fluids
                    float hardness = state.getDestroySpeed(level, pos);
                    if (hardness < 0.0f || hardness > maxHardness) continue; // unbreakable or too hard
                    // A fixed copy is handed on, because the mutable cursor changes on every
                    // iteration.
                    BlockPos fixed = pos.immutable();
                    if (!ElectromasterWorld.mayBreak(level, fixed, owner)) continue; // owner may not break here
                    // Flag 3 both notifies neighbouring blocks and sends the change to clients.
                    level.setBlock(fixed, Blocks.AIR.defaultBlockState(), 3);
                    broken++;
                }
            }
        }
    }

    /**
     * The tornado keeps ageing while its owner is missing, so an absent caster still lets it
     * expire on time.
     */
    private static void tickTornadoes(MinecraftServer server) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        Iterator<Tornado> it = TORNADOES.iterator();
        while (it.hasNext()) {
            Tornado t = it.next();
            ServerLevel level = server.getLevel(t.dimension);
            if (level == null || ++t.age > t.life) {
                it.remove();
                continue;
            }
            LivingEntity owner = owner(level, t.owner);
            // With no owner the tornado neither pushes nor damages, but its age already advanced
            // above.
            if (owner == null) continue; // idle while the caster is missing
            // The column is at least 6 high, or twice the radius when that is more. A radius of 5
            // gives a column 10 high.
            double height = Math.max(6.0, t.radius * 2.0);
            // The box starts one block below the base to catch entities standing slightly lower.
            AABB box = new AABB(t.base.x - t.radius, t.base.y - 1, t.base.z - t.radius,
                    t.base.x + t.radius, t.base.y + height, t.base.z + t.radius);
            // Damage is dealt every tenth tick of age.
            DamageSource source = t.age % 10 == 0 ? source(owner, t.mode, TensuraDamageTypes.WIND_ELEMENTAL) : null;
            double strength = Math.max(0, cfg.tornadoStrength);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> ElectromasterWorld.valid(owner, e))) {
                Vec3 flat = new Vec3(target.getX() - t.base.x, 0, target.getZ() - t.base.z);
                double dist = flat.length();
                // This trims the box to a cylinder by horizontal distance from the base.
                if (dist > t.radius) continue;
                // An entity exactly on the axis gets an arbitrary +x radial so it still moves.
                Vec3 radial = dist < 0.001 ? new Vec3(1, 0, 0) : flat.scale(1.0 / dist);
                Vec3 swirl = new Vec3(-radial.z, 0, radial.x); // tangent to the radial direction
                Vec3 motion;
                // With strength 0.1, a typhoon shoves outward at 0.25 and lifts by 0.15. A vortex
                // target 1 block out is pulled inward at 0.05, swirled at 0.16 and lifted by 0.09.
                // The inward term fades inside 2 blocks, so targets there mostly circle and rise.
                if (t.push) {
                    // Typhoon: shove outward + up (the wall of wind).
                    motion = radial.scale(strength * 2.5).add(0, 0.15, 0);
                } else {
                    // Vortex: swirl + crush inward + lift (the pull).
                    motion = radial.scale(-strength * Math.min(1.0, dist / 2.0)).add(swirl.scale(strength * 1.6)).add(0, strength * 0.9, 0);
                }
                // Blend with existing motion so it suspends rather than snaps.
                push(target, owner, target.getDeltaMovement().scale(0.6).add(motion));
                // Fall distance is cleared each tick a target is held, so landing after the
                // tornado does not add up the whole suspended fall.
                target.resetFallDistance();
                if (source != null) hurt(target, source, (float) cfg.tornadoDamage);
            }
            // The wind sound plays on ages 1, 31, 61, and so on, starting on the first tick.
            if (t.age % 30 == 1) {
                level.playSound(null, t.base.x, t.base.y, t.base.z, SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 1.2f, 0.6f);
            }
        }
    }
}
