package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.feature.nation.NationWards;
import com.github.ixrotro.trnightmare.feature.nation.WardPylonBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared impact logic for siege munitions: dome absorption, terrain damage, collateral against entities
 * and fire, plus aiming and ballistics helpers. Damaging calls take the <b>attacker's nation</b> so that
 * friendly targets can be spared.
 */
public final class SiegeImpact {
    /** Per-tick downward acceleration of a siege munition. */
    public static final double GRAVITY = 0.05;

    /** How a blast resolved against the world. */
    public enum Outcome { NONE, ABSORBED, DAMAGED, BROKEN }

    private SiegeImpact() {
    }

    // —— nation resolution ————————————————————————————————————————————————

    /** The nation {@code holder} belongs to, or {@code null}. */
    @Nullable
    public static Nation nationOf(@Nullable Entity holder) {
        // Returns null for a missing holder and for an entity with no server, so client-side calls
        // never reach the nation data.
        if (holder == null || holder.getServer() == null) {
            return null;
        }
        return NationService.data(holder.getServer()).nationOf(holder.getUUID());
    }

    /** The nation a player belongs to (or {@code null}). */
    @Nullable
    public static Nation nationOf(ServerLevel level, @Nullable UUID player) {
        return player == null ? null : NationService.data(level.getServer()).nationOf(player);
    }

    /** The online player with {@code id}, or {@code null}. */
    @Nullable
    public static Player player(ServerLevel level, @Nullable UUID id) {
        return id == null ? null : level.getServer().getPlayerList().getPlayer(id);
    }

    // —— nation domes ———————————————————————————————————————————————————————

    /**
     * The domes covering {@code point} that belong to the nation owning that chunk, if that nation is at
     * war with {@code attacker}; empty otherwise (also when there is no attacker).
     */
    public static List<WardPylonBlockEntity> hostileDomes(ServerLevel level, Vec3 point, @Nullable Nation attacker) {
        if (attacker == null) {
            return List.of();
        }
        // The defender is whoever owns the chunk containing the point, not the owner of any dome's
        // pylon.
        Nation landlord = NationService.nationAt(level.getServer(), level.dimension(), new ChunkPos(BlockPos.containing(point)));
        if (landlord == null || !NationDiplomacy.atWar(landlord, attacker)) {
            return List.of();
        }
        return NationSiege.domesAt(level, point, landlord);
    }

    /**
     * If {@code point} lies under hostile domes, strikes them with the force scaled by the pylon siege
     * multiplier and returns {@code true}; the caller treats the point as protected. Otherwise {@code false}.
     */
    public static boolean strikeDomesAt(ServerLevel level, Vec3 point, @Nullable Nation attacker, float damage) {
        List<WardPylonBlockEntity> domes = hostileDomes(level, point, attacker);
        if (domes.isEmpty()) {
            return false;
        }
        // A negative multiplier is clamped to 0. The point still counts as protected, so a zero
        // multiplier absorbs blasts without wearing domes down.
        NationSiege.strikeDomes(domes, (float) (damage * Math.max(0, NationWards.config().pylonSiegeMultiplier)));
        return true;
    }

    // —— terrain ——————————————————————————————————————————————————————————————

    /**
     * Spherical breach at the impact point: every non-air block within {@code radius} is hit, nearest first,
     * with force scaled by <b>proximity</b> (full at the centre down to a floor of 0.2 at the rim).
     *
     * <p>Returns {@link Outcome#ABSORBED} when hostile domes cover the centre or a block reports absorption.
     */
    public static Outcome blast(ServerLevel level, Vec3 center, double radius, float force, @Nullable Nation attacker) {
        // With no force or radius, nothing happens and domes are not struck either.
        if (force <= 0.0f || radius <= 0.0) {
            return Outcome.NONE;
        }
        // Domes are checked only at the centre. A covered centre stops the whole blast before any
        // block is touched.
        if (strikeDomesAt(level, center, attacker, force)) {
            return Outcome.ABSORBED;
        }
        List<BlockPos> cells = new ArrayList<>();
        // The scan covers a cube of side 2r+1, filtered to a sphere by block centres. For example,
        // radius 2.5 gives r = 3, a 7×7×7 cube.
        int r = Mth.ceil(radius);
        BlockPos origin = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r))) {
            if (Vec3.atCenterOf(pos).distanceToSqr(center) <= radius * radius) {
                // betweenClosed reuses one mutable position, so each kept cell must be copied.
                cells.add(pos.immutable());
            }
        }
        // Nearest blocks first, so a block that absorbs the blast shields everything farther out.
        // Blocks nearer the centre have already taken their hit by then.
        cells.sort(Comparator.comparingDouble(p -> Vec3.atCenterOf(p).distanceToSqr(center)));
        Outcome worst = Outcome.NONE;
        for (BlockPos pos : cells) {
            if (level.getBlockState(pos).isAir()) {
                continue;
            }
            double d = Math.sqrt(Vec3.atCenterOf(pos).distanceToSqr(center));
            // Falloff uses radius + 0.5, so no rim block reaches zero. With radius 3 and d = 2: 1
            // − 2/3.5 ≈ 0.43. The centre block gets 1.0, and nothing drops below 0.2.
            float scale = (float) Mth.clamp(1.0 - d / (radius + 0.5), 0.2, 1.0);
            NationSiege.Result res = NationSiege.siegeBreak(level, pos, attacker, force * scale);
            // Absorption ends the blast at once. Damage already dealt to nearer blocks stays.
            if (res == NationSiege.Result.ABSORBED) {
                return Outcome.ABSORBED;
            }
            // BROKEN outranks DAMAGED, and DAMAGED only replaces NONE, so the result is the most
            // severe block outcome.
            if (res == NationSiege.Result.BROKEN) {
                worst = Outcome.BROKEN;
            } else if (res == NationSiege.Result.DAMAGED && worst == Outcome.NONE) {
                worst = Outcome.DAMAGED;
            }
        }
        return worst;
    }

    // —— entities ———————————————————————————————————————————————————————————————

    /**
     * Collateral against living entities and siege engines within {@code radius} of {@code center}, falling
     * off with distance from the centre (floor 0.25). Skips {@code exclude}, spectators, entities friendly to
     * the attacker's nation and engines of that nation.
     */
    public static void hurtAround(ServerLevel level, Vec3 center, double radius, float damage, DamageSource source,
                                  @Nullable Nation attacker, @Nullable Entity exclude,
                                  int burnSeconds, double knockback) {
        // Knockback alone does not trigger the pass. At least some damage or burning is required.
        if (radius <= 0.0 || (damage <= 0.0f && burnSeconds <= 0)) {
            return;
        }
        // The query box is a cube. Entities outside the sphere, measured from their bounding-box
        // centre, are dropped below.
        AABB box = new AABB(center, center).inflate(radius);
        for (Entity perhaps : level.getEntities(exclude, box, Entity::isAlive)) {
            // Skips spectators and anything that is neither a living entity nor a siege engine.
            if (perhaps.isSpectator() || !(perhaps instanceof LivingEntity) && !(perhaps instanceof SiegeEngineEntity)) {
                continue;
            }
            Vec3 mid = perhaps.getBoundingBox().getCenter();
            double d = mid.distanceTo(center);
            if (d > radius) {
                continue;
            }
            // The friendliness rule applies only to living entities. Engines are spared only when
            // their attacker nation is this exact nation object.
            if (attacker != null && perhaps instanceof LivingEntity && NationSiege.friendly(attacker, perhaps)) {
                continue;
            }
            if (attacker != null && perhaps instanceof SiegeEngineEntity engine && engine.attackerNation() == attacker) {
                continue;
            }
            // Same falloff as blocks but with a floor of 0.25. With radius 4 and d = 3: 1 − 3/4.5
            // ≈ 0.33.
            float scale = (float) Mth.clamp(1.0 - d / (radius + 0.5), 0.25, 1.0);
            if (damage > 0.0f) {
                perhaps.hurt(source, damage * scale);
            }
            if (burnSeconds > 0 && perhaps instanceof LivingEntity) {
                perhaps.igniteForSeconds(burnSeconds);
            }
            if (knockback > 0.0 && perhaps instanceof LivingEntity) {
                // Horizontal push away from the impact, scaled by the same falloff.
                Vec3 push = perhaps.position().subtract(center).multiply(1, 0, 1);
                // An entity almost straight above or below the centre gets no push, since its
                // horizontal direction cannot be normalised.
                if (push.lengthSqr() > 1.0e-4) {
                    push = push.normalize().scale(knockback * scale);
                    // The lift is a quarter of the horizontal push, with the same falloff.
                    perhaps.push(push.x, knockback * 0.25 * scale, push.z);
                    // Marks the velocity change so it is sent to the client.
                    perhaps.hurtMarked = true;
                }
            }
        }
    }

    /**
     * Randomly lights fire on free air cells within the radius (two blocks up and down) whose supporting
     * block may be sieged by {@code attacker}. Returns the number of fires placed.
     */
    public static int scatterFire(ServerLevel level, Vec3 center, double radius, @Nullable Nation attacker) {
        int lit = 0;
        int r = Mth.ceil(radius);
        BlockPos origin = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-r, -2, -r), origin.offset(r, 2, r))) {
            // Each in-range cell is kept with about a 45% chance. The vertical scan is fixed at ±2
            // blocks whatever the radius.
            if (Vec3.atCenterOf(pos).distanceToSqr(center) > radius * radius || level.random.nextFloat() > 0.45f) {
                continue;
            }
            BlockState at = level.getBlockState(pos);
            BlockPos below = pos.below();
            if (!at.isAir() || !BaseFireBlock.canBePlacedAt(level, pos, Direction.UP)) {
                continue;
            }
            // Permission is checked on the supporting block below the fire, not on the air cell it
            // fills.
            if (NationSiege.canSiege(level, below, attacker)) {
                level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
                lit++;
            }
        }
        return lit;
    }

    // —— aiming & ballistics ————————————————————————————————————————————————

    /**
     * Where {@code viewer} is aiming: the block they're looking at if it's closer than {@code reach},
     * otherwise the point {@code reach} blocks down their gaze.
     */
    public static Vec3 aimPoint(Entity viewer, double reach) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 endIfMiss = eye.add(viewer.getLookAngle().scale(reach));
        BlockHitResult hit = viewer.level().clip(new ClipContext(
                eye, endIfMiss, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        // A miss aims at the full-reach point along the gaze, so the result is never farther than
        // reach.
        return hit.getType() == HitResult.Type.MISS ? endIfMiss : hit.getLocation();
    }

    /**
     * Flight time, in ticks, for a ball to cover {@code horizontalDist}: grows with distance and is clamped
     * to 20..90 ticks.
     */
    public static int flightTicks(double horizontalDist) {
        // Distance 0 gives 24 ticks and distance 40 gives 46 (24 + 22). Distances from about 120
        // blocks up are capped at 90.
        return Mth.clamp((int) Math.round(24.0 + horizontalDist * 0.55), 20, 90);
    }

    /**
     * The initial velocity that lands a ball from {@code from} on {@code to} after exactly {@code ticks},
     * accelerating downward at {@code gravity} per tick:
     * {@code v0 = (delta + [0, g·T·(T−1)/2, 0]) / T}. {@code ticks} floors at 1.
     */
    public static Vec3 ballisticVelocity(Vec3 from, Vec3 to, int ticks, double gravity) {
        // Guards the divisions below against zero or negative ticks.
        int t = Math.max(1, ticks);
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        // Assumes each tick moves by the current velocity and then loses g, with no drag. That
        // gives T·v0 − g·T(T−1)/2. For example, dy = 0, T = 10, g = 0.05 gives vy = 0.225.
        return new Vec3(dx / t, (dy + gravity * t * (t - 1) * 0.5) / t, dz / t);
    }

    /** Horizontal (xz) distance between two points. */
    public static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
