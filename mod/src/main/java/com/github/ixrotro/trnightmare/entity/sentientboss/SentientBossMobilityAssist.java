/*
 * Steers sentient boss mobs toward a target on each tick call. Every sixth tick it re-aims path
 * navigation at a point beside or just short of the target. It then either drives a no-gravity
 * lift that carries the mob up toward a higher target, or puts the mob back under gravity. Finally
 * it may try up to four kinds of short teleport. Whether a mob may fly or teleport comes from its
 * class's simple name, a persistent-data flag or the skill set passed in. All state between ticks
 * lives in the mob's persistent data: teleport and lift cooldowns, an air-time count, a descending
 * flag and the strafe side, and settle is a separate entry that counts lift time, ends overlong
 * lifts and zeroes fall distance until landing.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class SentientBossMobilityAssist {
    private static final ResourceLocation GRAVITY_MANIPULATION = ResourceLocation.fromNamespaceAndPath("tensura", "gravity_manipulation");
    private static final ResourceLocation SPATIAL_MANIPULATION = ResourceLocation.fromNamespaceAndPath("tensura", "spatial_manipulation");
    private static final ResourceLocation DOMINATION = ResourceLocation.fromNamespaceAndPath("tensura", "domination");
    private static final String TELEPORT_COOLDOWN_TAG = "trnightmare_mobility_teleport_cd";
    private static final String STRAFE_SIGN_TAG = "trnightmare_mobility_strafe_sign";
    private static final String STRAFE_TICKS_TAG = "trnightmare_mobility_strafe_ticks";
    /**
     * Matched against getSimpleName of the mob's runtime class, so a subclass with a different
     * simple name is not matched.
     */
    private static final Set<String> CAN_FLY_CHART = Set.of(
            "TrSentientBossVeldoraEntity",
            "TrSentientBossVelzardEntity",
            "TrSentientBossVelgryndEntity",
            "TrSentientBossGiiCrimsonEntity",
            "TrSentientBossNior",
            "TrSentientBossVert",
            "TrSentientBossBleu",
            "TrSentientBossBlanc",
            "TrSentientBossViolet",
            "TrSentientBossJaune",
            "TrSentientBossMilimWrathEntity",
            "TrSentientBossFreyEntity"
    );
    private static final Set<String> CAN_TELEPORT_CHART = Set.of(
            "TrSentientBossVeldoraEntity",
            "TrSentientBossVelzardEntity",
            "TrSentientBossVelgryndEntity",
            "TrSentientBossGiiCrimsonEntity",
            "TrSentientBossNior",
            "TrSentientBossVert",
            "TrSentientBossBleu",
            "TrSentientBossBlanc",
            "TrSentientBossViolet",
            "TrSentientBossJaune"
    );
    private static final String AIR_TICKS_TAG = "trnightmare_mobility_air_ticks";
    private static final String LIFT_COOLDOWN_TAG = "trnightmare_mobility_lift_cd";
    private static final String DESCENDING_TAG = "trnightmare_mobility_descending";
    /**
     * Counted in settle calls while the mob has no gravity; going past it ends the lift and starts
     * LIFT_COOLDOWN_TICKS of cooldown.
     */
    private static final int MAX_LIFT_TICKS = 400;
    private static final int LIFT_COOLDOWN_TICKS = 100;
    /**
     * Heights tried above preferredY, in this order, when a teleport spot is blocked.
     */
    private static final double[] TELEPORT_VERTICAL_OFFSETS = new double[]{0.0, 1.0, 2.0, -1.0};

    private SentientBossMobilityAssist() {
    }

    public static void tick(Mob mob, LivingEntity target, Set<ResourceLocation> skills) {
        // A missing, dead or allied pair gets no movement help at all.
        if (mob == null || target == null || !mob.isAlive() || !target.isAlive() || mob.isAlliedTo(target)) {
            return;
        }
        boolean canFly = canFly(mob, skills);
        boolean canTeleport = canTeleport(mob, skills);
        // Navigation still receives the unmodified canFly, so flying-boss subclasses keep the
        // flyer speed choice even though their lift is turned off just below.
        updateNavigation(mob, target, canFly);
        if (mob instanceof AbstractTrFlyingSentientBossEntity) {
            canFly = false;
        }
        if (canFly) {
            tickGravityLiftChase(mob, target);
        } else if (mob.isNoGravity() && !(mob instanceof AbstractTrFlyingSentientBossEntity) && managesGravity(mob)) {
            dropFromLift(mob);
        } else if (mob.onGround() && mob.isNoGravity() && !(mob instanceof AbstractTrFlyingSentientBossEntity)) {
            mob.setNoGravity(false);
        }
        // Each routine has its own distance band, tick period and random roll, and all share one
        // cooldown through shouldTryTeleport, so once one teleports, later ones that reach that
        // check in the same tick are stopped.
        if (canTeleport) {
            tickSpatialRetreat(mob, target);
            tickSpatialFarSnap(mob, target);
            tickSpatialGapClose(mob, target);
            tickSpatialFlank(mob, target);
        }
    }

    private static void updateNavigation(Mob mob, LivingEntity target, boolean canFly) {
        // Runs one tick in six (tickCount 0, 6, 12, …), and moveTo is re-issued each time so the
        // goal point follows the target.
        if ((mob.tickCount % 6) != 0) {
            return;
        }
        double distanceSq = mob.distanceToSqr(target);
        // Counts as airborne while lifted or simply off the ground.
        boolean airborne = mob.isNoGravity() || !mob.onGround();
        double speed = selectSpeed(mob, distanceSq, canFly, airborne);
        Vec3 desiredPoint = selectNavigationPoint(mob, target, distanceSq, airborne);
        mob.getNavigation().moveTo(desiredPoint.x, desiredPoint.y, desiredPoint.z, speed);
        if (mob.getNavigation().isInProgress()) {
            mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        }
    }

    private static Vec3 selectNavigationPoint(Mob mob, LivingEntity target, double distanceSq, boolean airborne) {
        Vec3 targetPos = target.position();
        Vec3 toTarget = targetPos.subtract(mob.position());
        double horizontal = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        // Directly above or below the target there is no horizontal direction to build offsets
        // from, so the target position itself is used.
        if (horizontal < 1.0E-4) {
            return targetPos;
        }
        Vec3 dir = new Vec3(toTarget.x / horizontal, 0.0, toTarget.z / horizontal);
        // Horizontal unit vector perpendicular to dir; strafeSign picks which side of the approach
        // line to aim for.
        Vec3 right = new Vec3(-dir.z, 0.0, dir.x);
        double strafeSign = SentientBossMobilityAssist.resolveStrafeSign(mob, target, distanceSq);
        double hpRatio = mob.getMaxHealth() > 0.0 ? mob.getHealth() / mob.getMaxHealth() : 1.0;
        double leadDistance = SentientBossMobilityAssist.resolveLeadDistance(distanceSq);
        // Worked example: at 10 blocks (distanceSq 100) lead is 0.45 and lateral is 1.15, so the
        // goal sits 0.45 short of the target and 1.15 to one side.
        double lateralDistance = distanceSq > 324.0 ? 0.55 : (distanceSq > 64.0 ? 1.15 : 1.85);
        Vec3 leadPoint = targetPos.subtract(dir.scale(leadDistance)).add(right.scale(lateralDistance * strafeSign));
        // Without sight of the target at 8 or more blocks, the point moves 1.4 further along dir,
        // past the target when lead is below 1.4; for example 0.45 short becomes 0.95 beyond.
        if (!mob.hasLineOfSight(target) && distanceSq >= 64.0) {
            leadPoint = leadPoint.add(dir.scale(1.4));
        }
        // At 45% health or less within 8 blocks, the lead point is replaced by a spot 3.4 blocks
        // back from the mob and 2.2 to the side, so the mob backs away instead.
        if (hpRatio <= 0.45 && distanceSq <= 64.0) {
            leadPoint = mob.position().subtract(dir.scale(3.4)).add(right.scale(2.2 * strafeSign));
        }
        double altitude = target.getY();
        if (airborne) {
            // Airborne movers aim above the target by 0.18 per block of distance, clamped to
            // 0.8–2.4: at 10 blocks that is 1.8, at 3 blocks 0.8.
            altitude = target.getY() + Math.max(0.8, Math.min(2.4, 0.18 * Math.sqrt(distanceSq)));
            if (hpRatio <= 0.45) {
                altitude += 0.8;
            }
        }
        return new Vec3(leadPoint.x, altitude, leadPoint.z);
    }

    /**
     * Thresholds are squared: beyond 24 blocks stop 1.8 short, beyond 12 blocks 1.1 short,
     * otherwise 0.45 short.
     */
    private static double resolveLeadDistance(double distanceSq) {
        if (distanceSq > 576.0) {
            return 1.8;
        }
        if (distanceSq > 144.0) {
            return 1.1;
        }
        return 0.45;
    }

    /**
     * Squared thresholds: 576 is 24 blocks, 400 is 20. A grounded flyer at 22 blocks falls through
     * to the last line and gets 1.24, faster than the 1.18 it would get beyond 24.
     */
    private static double selectSpeed(Mob mob, double distanceSq, boolean canFly, boolean airborne) {
        if (airborne) {
            return distanceSq > 576.0 ? 1.18 : 1.02;
        }
        if (canFly && distanceSq > 576.0) {
            return 1.18;
        }
        return distanceSq > 400.0 ? 1.24 : 1.06;
    }

    /**
     * Any one of the three sources is enough; a null skills set counts as having no skills.
     */
    private static boolean canFly(Mob mob, Set<ResourceLocation> skills) {
        String className = ((Object)mob).getClass().getSimpleName();
        if (CAN_FLY_CHART.contains(className) || mob.getPersistentData().getBoolean("trnightmare_mobility_can_fly")) {
            return true;
        }
        return SentientBossMobilityAssist.hasSkill(skills, GRAVITY_MANIPULATION) || SentientBossMobilityAssist.hasSkill(skills, DOMINATION);
    }

    private static boolean canTeleport(Mob mob, Set<ResourceLocation> skills) {
        String className = ((Object)mob).getClass().getSimpleName();
        if (CAN_TELEPORT_CHART.contains(className) || mob.getPersistentData().getBoolean("trnightmare_mobility_can_teleport")) {
            return true;
        }
        return SentientBossMobilityAssist.hasSkill(skills, SPATIAL_MANIPULATION);
    }

    private static boolean hasSkill(Set<ResourceLocation> skills, ResourceLocation skillId) {
        return skills != null && skills.contains(skillId);
    }

    /**
     * The cooldown counts down only on calls that reach here, one per call, so it measures gated
     * attempts rather than ticks. With no cooldown, any single condition allows a jump: health at
     * or below 55%, 24 or more blocks away, a 24% roll within 8 blocks, no line of sight at 8 or
     * more blocks, or a height gap of 3 or more.
     */
    private static boolean shouldTryTeleport(Mob mob, LivingEntity target, double distanceSq) {
        CompoundTag data = mob.getPersistentData();
        int cooldown = Math.max(0, data.getInt("trnightmare_mobility_teleport_cd"));
        if (cooldown > 0) {
            data.putInt("trnightmare_mobility_teleport_cd", cooldown - 1);
            return false;
        }
        double hpRatio = mob.getMaxHealth() > 0.0 ? mob.getHealth() / mob.getMaxHealth() : 1.0;
        boolean panic = hpRatio <= 0.55 || distanceSq >= 576.0
                || distanceSq <= 64.0 && mob.getRandom().nextFloat() < 0.24f
                || !mob.hasLineOfSight(target) && distanceSq >= 64.0 || Math.abs(target.getY() - mob.getY()) >= 3.0;
        return panic;
    }

    private static void applyTeleportCooldown(Mob mob, int ticks) {
        mob.getPersistentData().putInt("trnightmare_mobility_teleport_cd", Math.max(0, ticks));
    }

    private static boolean managesGravity(Mob mob) {
        // Only nightmare sentient bosses get the descending flag, air-time limit and lift cooldown
        // handled by settle.
        return mob instanceof AbstractTrNightmareSentientBossEntity;
    }

    /**
     * Marks the mob as descending so settle keeps zeroing fall distance until it lands, and resets
     * the air count for the next lift.
     */
    private static void dropFromLift(Mob mob) {
        mob.setNoGravity(false);
        mob.getPersistentData().putBoolean("trnightmare_mobility_descending", true);
        mob.getPersistentData().putInt("trnightmare_mobility_air_ticks", 0);
    }

    public static void settle(Mob mob, LivingEntity target) {
        // Unmanaged mobs and flying-boss subclasses are skipped. For the rest, the lift cooldown
        // drops by one on each call.
        if (!SentientBossMobilityAssist.managesGravity(mob) || mob instanceof AbstractTrFlyingSentientBossEntity) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        int cooldown = data.getInt(LIFT_COOLDOWN_TAG);
        if (cooldown > 0) {
            data.putInt(LIFT_COOLDOWN_TAG, cooldown - 1);
        }
        if (mob.isNoGravity()) {
            int air = data.getInt(AIR_TICKS_TAG) + 1;
            data.putInt(AIR_TICKS_TAG, air);
            // A lift ends when the target is gone or dead, or after more than 400 counted calls;
            // only the overrun case also blocks new lifts for 100 calls, which
            // tickGravityLiftChase checks.
            if (target == null || !target.isAlive() || air > MAX_LIFT_TICKS) {
                if (air > MAX_LIFT_TICKS) {
                    data.putInt(LIFT_COOLDOWN_TAG, LIFT_COOLDOWN_TICKS);
                }
                SentientBossMobilityAssist.dropFromLift(mob);
            }
        } else {
            data.putInt(AIR_TICKS_TAG, 0);
        }
        // Suppress fall damage until the mob lands after a lift ends
        if (data.getBoolean(DESCENDING_TAG)) {
            // Landing on ground or in water clears the flag; otherwise fall distance is zeroed
            // again on this call.
            if (mob.onGround() || mob.isInWater()) {
                data.remove(DESCENDING_TAG);
            } else {
                mob.fallDistance = 0.0f;
            }
        }
    }

    private static void tickGravityLiftChase(Mob mob, LivingEntity target) {
        double distanceSq = mob.distanceToSqr(target);
        // Beyond 45 blocks (2025 squared), or while a managed mob's lift cooldown runs, there is
        // no lift: a floating managed mob is dropped, and any other mob regains gravity only once
        // it is grounded.
        if (distanceSq > 2025.0 || SentientBossMobilityAssist.managesGravity(mob) && mob.getPersistentData().getInt(LIFT_COOLDOWN_TAG) > 0) {
            if (mob.isNoGravity() && SentientBossMobilityAssist.managesGravity(mob)) {
                SentientBossMobilityAssist.dropFromLift(mob);
            } else if (mob.onGround()) {
                mob.setNoGravity(false);
            }
            return;
        }
        // Positive dy means the target's eyes are higher than the mob's.
        double dy = target.getEyeY() - mob.getEyeY();
        boolean targetAirborne = !target.onGround() && target.getY() > mob.getY() + 0.9;
        // A new lift needs the target more than 2 blocks higher, or airborne and more than 0.75
        // higher. An already floating mob keeps rising at a gap as small as 0.35, or while the
        // target is airborne, so it does not drop the moment the gap narrows.
        boolean shouldLift = dy > 2.0 || targetAirborne && dy > 0.75;
        boolean shouldSustainFlight = mob.isNoGravity() && !mob.onGround() && (dy > 0.35 || targetAirborne);
        if (shouldLift || shouldSustainFlight) {
            mob.setNoGravity(true);
            mob.fallDistance = 0.0f;
            Vec3 to = target.position().subtract(mob.position());
            double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
            Vec3 dir = horiz > 1.0E-4 ? new Vec3(to.x / horiz, 0.0, to.z / horiz) : Vec3.ZERO;
            // The upward push grows with the gap: dy 5 gives 0.125 and dy 1 gives 0.053, always
            // within 0.045–0.24.
            double lift = Mth.clamp(dy * 0.018 + 0.035, 0.045, 0.24);
            Vec3 velocity = mob.getDeltaMovement();
            // Horizontal pull is 0.03 within 14 blocks (196 squared) and shrinks by 0.0015 per
            // squared unit beyond that, with a floor of 0.012: at 204 it is 0.018, and from 208 on
            // it is 0.012.
            double horizontalGain = Math.max(0.012, 0.03 - 0.0015 * Math.max(0.0, distanceSq - 196.0));
            // Old horizontal speed decays by 5% per call before the pull is added; every axis is
            // clamped, with vertical speed kept between -0.32 and 0.52.
            mob.setDeltaMovement(Mth.clamp(velocity.x * 0.95 + dir.x * horizontalGain, -0.42, 0.42), Mth.clamp(velocity.y + lift, -0.32, 0.52), Mth.clamp(velocity.z * 0.95 + dir.z * horizontalGain, -0.42, 0.42));
            mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        } else if (mob.isNoGravity() && SentientBossMobilityAssist.managesGravity(mob)) {
            SentientBossMobilityAssist.dropFromLift(mob);
        } else if (mob.onGround()) {
            mob.setNoGravity(false);
        }
    }

    private static void tickSpatialFarSnap(Mob mob, LivingEntity target) {
        double distanceSq = mob.distanceToSqr(target);
        // Applies beyond 26 blocks, on every 30th tick, with a 35% roll. Since 676 exceeds 576,
        // shouldTryTeleport's distance clause always passes here, so only the cooldown can stop
        // the jump.
        if (distanceSq <= 676.0 || (mob.tickCount % 30) != 0 || mob.getRandom().nextFloat() > 0.35f) {
            return;
        }
        if (!SentientBossMobilityAssist.shouldTryTeleport(mob, target, distanceSq)) {
            return;
        }
        Vec3 to = target.position().subtract(mob.position());
        double len = to.length();
        if (len < 1.0E-6) {
            return;
        }
        Vec3 dir = to.scale(1.0 / len);
        // Lands 2.2 blocks short of the target along the full 3D line, so its height follows that
        // line unless the spot is blocked.
        Vec3 pos = target.position().subtract(dir.scale(2.2));
        Vec3 safePos = SentientBossMobilityAssist.resolveSafeTeleportPosition(mob, pos, target.getY());
        mob.teleportTo(safePos.x, safePos.y, safePos.z);
        SentientBossMobilityAssist.applyTeleportCooldown(mob, 8 + mob.getRandom().nextInt(6));
    }

    private static void tickSpatialRetreat(Mob mob, LivingEntity target) {
        double distSq = mob.distanceToSqr(target);
        double hpRatio = mob.getMaxHealth() > 0.0 ? mob.getHealth() / mob.getMaxHealth() : 1.0;
        // Applies only at 55% health or less within 9 blocks; that health gate also satisfies
        // shouldTryTeleport's panic test, leaving the cooldown as its only block.
        if (hpRatio > 0.55 || distSq > 81.0) {
            return;
        }
        if ((mob.tickCount % 32) != 0 || mob.getRandom().nextFloat() > 0.28f) {
            return;
        }
        if (!SentientBossMobilityAssist.shouldTryTeleport(mob, target, distSq)) {
            return;
        }
        Vec3 away = mob.position().subtract(target.position());
        double len = away.length();
        if (len < 1.0E-4) {
            return;
        }
        Vec3 dir = away.scale(1.0 / len);
        // Jumps 4–6 blocks straight away from the target; if that spot is blocked, alternatives
        // are searched from the higher of the mob's height and one block above the target.
        double retreatDistance = 4.0 + mob.getRandom().nextDouble() * 2.0;
        Vec3 retreatPos = mob.position().add(dir.scale(retreatDistance));
        Vec3 safePos = SentientBossMobilityAssist.resolveSafeTeleportPosition(mob, retreatPos, Math.max(mob.getY(), target.getY() + 1.0));
        mob.teleportTo(safePos.x, safePos.y, safePos.z);
        mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        SentientBossMobilityAssist.applyTeleportCooldown(mob, 10 + mob.getRandom().nextInt(8));
    }

    /**
     * Tries the requested point, then its column at preferredY plus each offset, then three rings
     * of radius 0.8, 1.6 and 2.4 with eight points 45° apart, each at preferredY and then at the
     * offsets; that is at most 125 checks. If none is clear, the requested point is returned
     * anyway.
     */
    private static Vec3 resolveSafeTeleportPosition(Mob mob, Vec3 requested, double preferredY) {
        if (SentientBossMobilityAssist.isSafeTeleportPosition(mob, requested)) {
            return requested;
        }
        for (double offset : TELEPORT_VERTICAL_OFFSETS) {
            Vec3 candidate = new Vec3(requested.x, preferredY + offset, requested.z);
            if (!SentientBossMobilityAssist.isSafeTeleportPosition(mob, candidate)) continue;
            return candidate;
        }
        for (int ring = 1; ring <= 3; ++ring) {
            double radius = ring * 0.8;
            for (int step = 0; step < 8; ++step) {
                double angle = step * Math.PI / 4.0;
                Vec3 ringPoint = new Vec3(requested.x + Math.cos(angle) * radius, preferredY, requested.z + Math.sin(angle) * radius);
                if (SentientBossMobilityAssist.isSafeTeleportPosition(mob, ringPoint)) {
                    return ringPoint;
                }
                for (double offset : TELEPORT_VERTICAL_OFFSETS) {
                    Vec3 candidate = new Vec3(ringPoint.x, preferredY + offset, ringPoint.z);
                    if (!SentientBossMobilityAssist.isSafeTeleportPosition(mob, candidate)) continue;
                    return candidate;
                }
            }
        }
        return requested;
    }

    private static boolean isSafeTeleportPosition(Mob mob, Vec3 position) {
        BlockPos feet = BlockPos.containing(position.x, position.y, position.z);
        // Samples only the feet cell and one cell max(1, height - 0.1) above it; for a mob 2.0
        // tall, that second cell is 1.9 up.
        BlockPos head = BlockPos.containing(position.x, position.y + Math.max(1.0, mob.getBbHeight() - 0.1), position.z);
        return !mob.level().getBlockState(feet).blocksMotion() && !mob.level().getBlockState(head).blocksMotion();
    }

    private static void tickSpatialGapClose(Mob mob, LivingEntity target) {
        double distSq = mob.distanceToSqr(target);
        // Applies from 12 to 36 blocks, on every 40th tick, with a 25% roll.
        if (distSq < 144.0 || distSq > 1296.0) {
            return;
        }
        if ((mob.tickCount % 40) != 0 || mob.getRandom().nextFloat() > 0.25f) {
            return;
        }
        if (!SentientBossMobilityAssist.shouldTryTeleport(mob, target, distSq)) {
            return;
        }
        Vec3 to = target.position().subtract(mob.position());
        double len = to.length();
        if (len < 1.0E-4) {
            return;
        }
        Vec3 dir = to.scale(1.0 / len);
        // The landing point is on the mob's side of the target, max(1.6, target width + 0.9) short
        // of it: width 0.6 gives 1.6, width 1.2 gives 2.1.
        Vec3 behind = target.position().subtract(dir.scale(Math.max(1.6, target.getBbWidth() + 0.9)));
        Vec3 safePos = SentientBossMobilityAssist.resolveSafeTeleportPosition(mob, behind, target.getY());
        mob.teleportTo(safePos.x, safePos.y, safePos.z);
        mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        SentientBossMobilityAssist.applyTeleportCooldown(mob, 9 + mob.getRandom().nextInt(6));
    }

    private static void tickSpatialFlank(Mob mob, LivingEntity target) {
        double distSq = mob.distanceToSqr(target);
        // Applies from 4 to 14 blocks, on every 25th tick, with a 22% roll.
        if (distSq < 16.0 || distSq > 196.0) {
            return;
        }
        if ((mob.tickCount % 25) != 0 || mob.getRandom().nextFloat() > 0.22f) {
            return;
        }
        if (!SentientBossMobilityAssist.shouldTryTeleport(mob, target, distSq)) {
            return;
        }
        // The angle is the target's yaw plus a random 140–220 degrees, and the radius is a random
        // 1.8–3.5.
        double yaw = Math.toRadians(target.getYRot() + 140.0 + mob.getRandom().nextDouble() * 80.0);
        double radius = 1.8 + mob.getRandom().nextDouble() * 1.7;
        double x = target.getX() + Math.cos(yaw) * radius;
        double z = target.getZ() + Math.sin(yaw) * radius;
        Vec3 safePos = SentientBossMobilityAssist.resolveSafeTeleportPosition(mob, new Vec3(x, target.getY(), z), target.getY());
        mob.teleportTo(safePos.x, safePos.y, safePos.z);
        mob.getLookControl().setLookAt(target, 40.0f, 40.0f);
        SentientBossMobilityAssist.applyTeleportCooldown(mob, 8 + mob.getRandom().nextInt(6));
    }

    /**
     * Keeps one strafe side for 12–23 calls; because navigation calls it every sixth tick, that
     * means 12–23 updates. The counter is read before it is decremented, so a stored 1 keeps the
     * side on this call and refreshes on the next.
     */
    private static double resolveStrafeSign(Mob mob, LivingEntity target, double distanceSq) {
        CompoundTag data = mob.getPersistentData();
        int ticks = Math.max(0, data.getInt(STRAFE_TICKS_TAG));
        if (ticks > 0) {
            data.putInt(STRAFE_TICKS_TAG, ticks - 1);
        }
        int sign = data.getInt(STRAFE_SIGN_TAG);
        // Re-rolls early on wall contact, lost sight or within 5 blocks, so at close range the
        // side is chosen at random on every update.
        boolean refresh = ticks <= 0 || sign == 0 || mob.horizontalCollision || !mob.hasLineOfSight(target) || distanceSq <= 25.0;
        if (refresh) {
            sign = mob.getRandom().nextBoolean() ? 1 : -1;
            data.putInt(STRAFE_SIGN_TAG, sign);
            data.putInt(STRAFE_TICKS_TAG, 12 + mob.getRandom().nextInt(12));
        }
        return sign >= 0 ? 1.0 : -1.0;
    }
}
