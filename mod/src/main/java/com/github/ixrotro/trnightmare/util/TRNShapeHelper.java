/*
 * Finds entities inside geometric zones around a LivingEntity, draws matching particle patterns,
 * and breaks, visits or places blocks in spheres, upright cylinders and sampled lines. Every
 * entity query works the same way: it fetches non-spectator entities from an axis-aligned box that
 * encloses the shape, then keeps those whose position passes an exact distance or angle test
 * against the caster's position and look direction. The block helpers walk integer offsets around
 * a center. Their line and capsule variants sample points about every quarter block and reuse the
 * sphere routine at each point, so many positions are visited more than once.
 * TRNAnimatedShapeBuilder instead queues empty positions and places one per step through
 * TRNTickScheduler, which counts delays down on each server tick and runs due tasks afterwards.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Every method here and in the nested classes is static, so callers use the class names directly
 * and never need an instance.
 */
public class TRNShapeHelper {

    /**
     * Returns entities whose position lies within radius blocks of the caster's position, which
     * makes it a sphere despite the name. The query box is the enclosing cube, and the loop trims
     * its corners: with radius 4, an entity at offset (3,0,3) is inside the box but has squared
     * distance 18 > 16, so it is dropped. Unlike the other entity helpers, this one keeps the
     * caster itself when includeAllies is false.
     */
    public static List<Entity> drawCircle(LivingEntity caster, int radius, boolean includeAllies) {
        AABB box = new AABB(caster.getX() - radius, caster.getY() - radius, caster.getZ() - radius,
                caster.getX() + radius, caster.getY() + radius, caster.getZ() + radius);
        // The null excluded entity means the query does not filter out the caster; only spectators
        // are removed at this stage.
        List<Entity> entities = caster.level().getEntities((Entity) null, box, e -> !e.isSpectator());
        List<Entity> result = new ArrayList<>();
        Vec3 center = caster.position();

        for (Entity entity : entities) {
            double distanceSq = entity.distanceToSqr(center);
            // radius * radius is computed in int, so radius 5 compares against 25; comparing
            // squared distances avoids a square root.
            if (distanceSq <= radius * radius) {
                // When includeAllies is true, the caster and its allies are dropped; when false,
                // every entity in range is kept.
                if (includeAllies) {
                    if (entity != caster && !entity.isAlliedTo(caster)) result.add(entity);
                } else {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Keeps entities within range of caster.position() whose direction lies within angleDegrees/2
     * of the full 3D look vector, so pitch matters. Comparing the dot product of two unit vectors
     * with the cosine of the half-angle avoids computing the angle itself: with angleDegrees 90
     * the threshold is cos 45° ≈ 0.707, so an entity 30° off axis (dot ≈ 0.866) passes and one 60°
     * off (dot 0.5) fails.
     */
    public static List<Entity> drawCone(LivingEntity caster, double range, double angleDegrees, boolean includeAllies) {
        Vec3 eyePos = caster.position();
        Vec3 lookVec = caster.getLookAngle().normalize();
        AABB boundingBox = new AABB(eyePos.x - range, eyePos.y - range, eyePos.z - range,
                eyePos.x + range, eyePos.y + range, eyePos.z + range);
        List<Entity> entities = caster.level().getEntities((Entity) null, boundingBox, e -> !e.isSpectator());
        List<Entity> result = new ArrayList<>();
        // angleDegrees 360 gives −1, so every in-range entity passes the angle test; 0 gives 1, so
        // only an entity exactly on the look line passes.
        double halfAngleCos = Math.cos(Math.toRadians(angleDegrees / 2.0));

        for (Entity entity : entities) {
            // The caster is skipped before any test, so unlike drawCircle it is never returned
            // whatever includeAllies is.
            if (entity == caster) continue;
            Vec3 toEntity = entity.position().subtract(eyePos).normalize();
            double distanceSq = entity.position().distanceToSqr(eyePos);
            if (distanceSq <= range * range) {
                double dot = lookVec.dot(toEntity);
                if (dot >= halfAngleCos) {
                    if (includeAllies) {
                        if (!entity.isAlliedTo(caster)) result.add(entity);
                    } else {
                        result.add(entity);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Treats the look ray from the caster's position as a segment of the given length and keeps
     * entities within radius of it, with flat ends. Projecting the offset onto the unit direction
     * gives the distance along the segment, so entities behind the caster or past the end are
     * dropped before the perpendicular test. Example: with length 10 and radius 2, an entity 5
     * ahead and 1.5 aside has projection 5 and distSq 2.25 ≤ 4, so it is kept. One that is 11
     * ahead on the axis is dropped, although drawCapsule would keep it.
     */
    public static List<Entity> drawLine(LivingEntity caster, double length, double radius, boolean includeAllies) {
        Vec3 start = caster.position();
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 end = start.add(dir.scale(length));
        // Padding the box around both endpoints by radius on every axis covers any point within
        // radius of the segment.
        AABB box = new AABB(Math.min(start.x, end.x) - radius, Math.min(start.y, end.y) - radius, Math.min(start.z, end.z) - radius,
                Math.max(start.x, end.x) + radius, Math.max(start.y, end.y) + radius, Math.max(start.z, end.z) + radius);
        List<Entity> entities = caster.level().getEntities((Entity) null, box, e -> !e.isSpectator());
        List<Entity> result = new ArrayList<>();

        for (Entity entity : entities) {
            if (entity == caster) continue;
            Vec3 toEntity = entity.position().subtract(start);
            double projection = toEntity.dot(dir);
            if (projection < 0 || projection > length) continue;
            Vec3 closestPoint = start.add(dir.scale(projection));
            double distSq = entity.position().distanceToSqr(closestPoint);
            if (distSq <= radius * radius) {
                if (includeAllies) {
                    if (!entity.isAlliedTo(caster)) result.add(entity);
                } else {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Keeps entities whose feet lie in an upright cylinder standing on the caster's position. The
     * horizontal distance must be within radius, and the height must run from base.y up to base.y
     * + height, with both ends included. With radius 3 and height 5, an entity 2 blocks aside and
     * 1 block below is outside, so nearby entities under the caster are never returned.
     */
    public static List<Entity> drawCylinder(LivingEntity caster, double radius, double height, boolean includeAllies) {
        Vec3 base = caster.position();
        // Unlike the other boxes, this one starts at base.y instead of extending downward, so it
        // matches the vertical test below.
        AABB box = new AABB(base.x - radius, base.y, base.z - radius, base.x + radius, base.y + height, base.z + radius);
        List<Entity> entities = caster.level().getEntities((Entity) null, box, e -> !e.isSpectator());
        List<Entity> result = new ArrayList<>();

        for (Entity entity : entities) {
            if (entity == caster) continue;
            Vec3 pos = entity.position();
            double dx = pos.x - base.x;
            double dz = pos.z - base.z;
            double horizDistSq = dx * dx + dz * dz;
            if (horizDistSq <= radius * radius && pos.y >= base.y && pos.y <= base.y + height) {
                if (includeAllies) {
                    if (!entity.isAlliedTo(caster)) result.add(entity);
                } else {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Holds the two bands that drawRing sorts entities into; an entity it returns appears in
     * exactly one of the two lists.
     */
    public static class RingResult {
        public final List<Entity> inner = new ArrayList<>();
        public final List<Entity> outer = new ArrayList<>();
    }

    /**
     * Splits entities by spherical distance from the caster. Those strictly closer than
     * innerRadius go to inner, those from innerRadius up to outerRadius inclusive go to outer, and
     * farther ones are dropped. Example with inner 3 and outer 6: distances 2, 3 and 6 land in
     * inner, outer and outer, and distance 7 is dropped.
     */
    public static RingResult drawRing(LivingEntity caster, double innerRadius, double outerRadius, boolean includeAllies) {
        Vec3 center = caster.position();
        AABB box = new AABB(center.x - outerRadius, center.y - outerRadius, center.z - outerRadius,
                center.x + outerRadius, center.y + outerRadius, center.z + outerRadius);
        List<Entity> entities = caster.level().getEntities((Entity) null, box, e -> !e.isSpectator());
        RingResult resultHolder = new RingResult();
        double innerRadiusSq = innerRadius * innerRadius;
        double outerRadiusSq = outerRadius * outerRadius;

        for (Entity entity : entities) {
            if (entity == caster) continue;
            if (includeAllies && entity.isAlliedTo(caster)) continue;
            double distSq = entity.position().distanceToSqr(center);
            if (distSq < innerRadiusSq) resultHolder.inner.add(entity);
            else if (distSq <= outerRadiusSq) resultHolder.outer.add(entity);
        }
        return resultHolder;
    }

    /**
     * Limits distance in 3D but tests the angle only horizontally. Both vectors are flattened to
     * the XZ plane before the dot product, so the caster's pitch and the target's height do not
     * decide whether a target is inside the arc. With angleDegrees 120 the threshold is cos 60° =
     * 0.5.
     */
    public static List<Entity> drawArc(LivingEntity caster, double radius, double angleDegrees, boolean includeAllies) {
        Vec3 center = caster.position();
        Vec3 lookVec = caster.getLookAngle().normalize();
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        List<Entity> entities = caster.level().getEntities((Entity) null, box, e -> !e.isSpectator());
        List<Entity> result = new ArrayList<>();
        double halfAngleCos = Math.cos(Math.toRadians(angleDegrees / 2.0));

        for (Entity entity : entities) {
            if (entity == caster) continue;
            Vec3 toEntity = entity.position().subtract(center).normalize();
            double distSq = entity.position().distanceToSqr(center);
            if (distSq > radius * radius) continue;

            // Flattening follows the earlier normalization, so each flat vector is normalized
            // again to restore unit length before it is compared with the cosine.
            Vec3 entityFlat = new Vec3(toEntity.x, 0.0, toEntity.z).normalize();
            Vec3 lookFlat = new Vec3(lookVec.x, 0.0, lookVec.z).normalize();
            double dot = lookFlat.dot(entityFlat);

            if (dot >= halfAngleCos) {
                if (includeAllies) {
                    if (!entity.isAlliedTo(caster)) result.add(entity);
                } else {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Keeps entities within radius of the segment from the caster's position along its look
     * direction, including the rounded regions past either end. The offset is projected onto the
     * segment as a fraction t and clamped to [0,1], so the nearest point becomes an endpoint
     * beyond the ends. Example: with length 10 and radius 2, an entity 1 block past the end on the
     * axis gives t = 1.1, which is clamped to 1, and a squared distance of 1, so it is kept where
     * drawLine drops it.
     */
    public static List<Entity> drawCapsule(LivingEntity caster, double length, double radius, boolean includeAllies) {
        Vec3 start = caster.position();
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 end = start.add(dir.scale(length));

        AABB box = new AABB(Math.min(start.x, end.x) - radius, Math.min(start.y, end.y) - radius, Math.min(start.z, end.z) - radius,
                Math.max(start.x, end.x) + radius, Math.max(start.y, end.y) + radius, Math.max(start.z, end.z) + radius);

        List<Entity> entities = caster.level().getEntities((Entity) null, box, e -> !e.isSpectator());
        List<Entity> result = new ArrayList<>();

        for (Entity entity : entities) {
            if (entity == caster) continue;
            Vec3 pos = entity.position();
            Vec3 ap = pos.subtract(start);
            Vec3 ab = end.subtract(start);
            // With length 0, ab is the zero vector and this is 0/0, so t is NaN. The clamps keep
            // NaN, the distance test below fails, and no entity is returned.
            double t = ap.dot(ab) / ab.lengthSqr();
            t = Math.max(0, Math.min(1, t));
            Vec3 closest = start.add(ab.scale(t));
            double distSq = pos.distanceToSqr(closest);
            if (distSq <= radius * radius) {
                if (includeAllies) {
                    if (!entity.isAlliedTo(caster)) result.add(entity);
                } else {
                    result.add(entity);
                }
            }
        }

        return result;
    }

    /**
     * Spawns zero-velocity particles that outline or fill the same shapes, measured from the
     * caster's position. Apart from the circle, placement is random on each call, so repeated
     * calls fill a shape over time instead of redrawing a fixed pattern.
     */
    public class TRNParticleShapeHelper {

        /**
         * Places particles evenly around a horizontal circle at foot height, with an angle step of
         * 2π/points. With points 4 and radius 2, they sit 2 blocks away along +X, +Z, −X and −Z;
         * points 0 spawns nothing.
         */
        public static void spawnCircleParticles(LivingEntity caster, int radius, int points, ParticleOptions particle) {
            Level level = caster.level();
            Vec3 center = caster.position();
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                double x = center.x + radius * Math.cos(angle);
                double z = center.z + radius * Math.sin(angle);
                double y = center.y;
                level.addParticle(particle, x, y, z, 0, 0, 0);
            }
        }

        /**
         * Scatters particles in a wedge. The distance is uniform up to range, the horizontal angle
         * is uniform within ±angleDegrees/2 of the look direction, and a vertical jitter is added.
         */
        public static void spawnConeParticles(LivingEntity caster, double range, double angleDegrees, int points, ParticleOptions particle) {
            Level level = caster.level();
            Vec3 origin = caster.position();
            Vec3 forward = caster.getLookAngle().normalize();
            double halfAngleRad = Math.toRadians(angleDegrees / 2.0);

            for (int i = 0; i < points; i++) {
                double distance = Math.random() * range;
                double theta = (Math.random() - 0.5) * 2 * halfAngleRad;

                double cosTheta = Math.cos(theta);
                double sinTheta = Math.sin(theta);

                // Rotates the horizontal part of the look vector about the vertical axis by theta.
                // Its Y component is not used, and the X/Z part shortens as pitch grows, so at 60°
                // pitch the horizontal reach is halved.
                double xRot = forward.x * cosTheta - forward.z * sinTheta;
                double zRot = forward.x * sinTheta + forward.z * cosTheta;

                // The vertical offset is (random − 0.5) × range × 0.5, so range 8 gives an offset
                // between −2 and 2 that does not depend on the look direction.
                Vec3 particlePos = origin.add(xRot * distance, (Math.random() - 0.5) * range * 0.5, zRot * distance);
                level.addParticle(particle, particlePos.x, particlePos.y, particlePos.z, 0, 0, 0);
            }
        }

        /**
         * Places particles at random distances along the look ray up to length, each pushed
         * sideways. For a given look vector, randomPerpendicularVector returns only one axis or
         * its opposite, so the particles form a flat strip rather than a tube.
         */
        public static void spawnLineParticles(LivingEntity caster, double length, double width, int points, ParticleOptions particle) {
            Level level = caster.level();
            Vec3 origin = caster.position();
            Vec3 lookVec = caster.getLookAngle().normalize();

            for (int i = 0; i < points; i++) {
                double lengthProgress = Math.random() * length;
                Vec3 point = origin.add(lookVec.scale(lengthProgress));

                // The factor covers [−width, width), so width acts as a half-width; the sign flip
                // inside randomPerpendicularVector adds no further spread.
                Vec3 perp = randomPerpendicularVector(lookVec).scale((Math.random() - 0.5) * 2 * width);
                Vec3 particlePos = point.add(perp);

                level.addParticle(particle, particlePos.x, particlePos.y, particlePos.z, 0, 0, 0);
            }
        }

        public static void spawnCylinderParticles(LivingEntity caster, double radius, double height, int points, ParticleOptions particle) {
            Level level = caster.level();
            Vec3 base = caster.position();
            for (int i = 0; i < points; i++) {
                double theta = Math.random() * 2 * Math.PI;
                // Taking the square root makes the density even across the disk's area. A quarter
                // of the draws fall below 0.25, which maps to r < 0.5 × radius, matching that
                // inner disk's quarter of the area.
                double r = Math.sqrt(Math.random()) * radius;
                double x = base.x + r * Math.cos(theta);
                double z = base.z + r * Math.sin(theta);
                double y = base.y + Math.random() * height;
                level.addParticle(particle, x, y, z, 0, 0, 0);
            }
        }

        /**
         * Scatters particles in a flat annulus at foot height. The radius is drawn linearly,
         * without the square-root step of spawnCylinderParticles, so there are more particles per
         * unit area toward the inner edge.
         */
        public static void spawnRingParticles(LivingEntity caster, double innerRadius, double outerRadius, int points, ParticleOptions particle) {
            Level level = caster.level();
            Vec3 center = caster.position();
            for (int i = 0; i < points; i++) {
                double theta = Math.random() * 2 * Math.PI;
                double radius = innerRadius + Math.random() * (outerRadius - innerRadius);
                double x = center.x + radius * Math.cos(theta);
                double z = center.z + radius * Math.sin(theta);
                double y = center.y;
                level.addParticle(particle, x, y, z, 0, 0, 0);
            }
        }

        /**
         * Fills a flat sector at foot height along the horizontal look direction. startAngle is
         * treated as the full width and is halved, so 90 spreads particles ±45° around the look
         * direction. The rotation matches spawnConeParticles, so pitch shortens the reach.
         */
        public static void spawnArcParticles(LivingEntity caster, double radius, double startAngle, int points, ParticleOptions particle) {
            Level level = caster.level();
            Vec3 origin = caster.position();
            Vec3 forward = caster.getLookAngle().normalize();
            double startRad = Math.toRadians(startAngle / 2);

            for (int i = 0; i < points; i++) {
                double r = Math.random() * radius;
                double angle = (Math.random() - 0.5) * 2 * startRad;

                double cosA = Math.cos(angle);
                double sinA = Math.sin(angle);

                double xRot = forward.x * cosA - forward.z * sinA;
                double zRot = forward.x * sinA + forward.z * cosA;

                Vec3 particlePos = origin.add(xRot * r, 0, zRot * r);
                level.addParticle(particle, particlePos.x, particlePos.y, particlePos.z, 0, 0, 0);
            }
        }

        /**
         * Spreads particles along the look segment with sideways offsets up to radius, in the same
         * flat strip as spawnLineParticles; none fall beyond either end.
         */
        public static void spawnCapsuleParticles(LivingEntity caster, double length, double radius, int points, ParticleOptions particle) {
            Level level = caster.level();
            Vec3 start = caster.position();
            Vec3 direction = caster.getLookAngle().normalize();
            Vec3 end = start.add(direction.scale(length));

            for (int i = 0; i < points; i++) {
                double t = Math.random();
                Vec3 center = start.add(direction.scale(t * length));

                Vec3 offset = randomPerpendicularVector(direction).scale((Math.random() - 0.5) * 2 * radius);
                Vec3 particlePos = center.add(offset);

                level.addParticle(particle, particlePos.x, particlePos.y, particlePos.z, 0, 0, 0);
            }
        }

        /**
         * Builds a unit vector perpendicular to vec by crossing it with a helper axis. The helper
         * is X unless vec is nearly along X (|x| ≥ 0.9), in which case it is Y, so the cross
         * product never shrinks toward zero. For (0,0,1) the result is ±(0,1,0), a vertical
         * offset; for (1,0,0) it is ±(0,0,1), a horizontal one. The sign is flipped with even
         * odds.
         */
        private static Vec3 randomPerpendicularVector(Vec3 vec) {
            Vec3 arbitrary = Math.abs(vec.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 perp = vec.cross(arbitrary).normalize();
            return Math.random() < 0.5 ? perp : perp.scale(-1);
        }

    }

    /**
     * Breaks blocks in spheres, upright cylinders and sampled lines; every public method returns
     * at once when TensuraGameRules.canSkillGrief denies griefing for the level.
     */
    public class TRNDestructionShapeHelper {

        /**
         * Walks a (2·radius+1)³ cube of offsets and breaks those with x² + y² + z² ≤ radius²,
         * which is a sphere. Radius 1 visits 27 offsets and breaks at most 7: the center and its
         * six face neighbours. Radius 0 reaches only the center.
         */
        public static void destroyCircle(Level level, BlockPos center, int radius) {
            if (!TensuraGameRules.canSkillGrief(level)) return;

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int radiusSq = radius * radius;

            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (x * x + y * y + z * z <= radiusSq) {
                            pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                            destroyBlock(level, pos);
                        }
                    }
                }
            }
        }

        /**
         * Breaks an upright cylinder standing on center, with height + 1 layers because y runs
         * from 0 to height inclusive. With radius 2.5, X and Z run from −2 to 2 and radiusSq is
         * 6.25, so offset (2,1) at 5 is broken and (2,2) at 8 is not.
         */
        public static void destroyCylinder(Level level, BlockPos center, double radius, int height) {
            if (!TensuraGameRules.canSkillGrief(level)) return;

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            double radiusSq = radius * radius;

            for (int y = 0; y <= height; y++) {
                for (int x = -(int) radius; x <= radius; x++) {
                    for (int z = -(int) radius; z <= radius; z++) {
                        if (x * x + z * z <= radiusSq) {
                            pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                            destroyBlock(level, pos);
                        }
                    }
                }
            }
        }

        /**
         * Stamps spheres at steps + 1 evenly spaced points, both ends included, with four steps
         * per block of length and at least 1. Length 2.5 gives 10 steps 0.25 apart, and radius 1.9
         * becomes spheres of radius 1. Overlapping spheres revisit positions, which are air after
         * the first break, so destroyBlock skips them.
         */
        public static void destroyLine(Level level, Vec3 start, Vec3 direction, double length, double radius) {
            if (!TensuraGameRules.canSkillGrief(level)) return;

            // Normalizing means each sample moves exactly length / steps blocks, whatever the
            // magnitude of the direction the caller passes.
            direction = direction.normalize();
            int steps = Math.max(1, (int)(length * 4));  // resolution

            for (int i = 0; i <= steps; i++) {
                Vec3 point = start.add(direction.scale(i * (length / steps)));
                destroySphere(level, BlockPos.containing(point), (int)radius);
            }
        }

        /**
         * The line's own samples include start, so the start sphere is visited twice, and the
         * second pass finds air where blocks were broken.
         */
        public static void destroyCapsule(Level level, Vec3 start, Vec3 direction, double length, double radius) {
            if (!TensuraGameRules.canSkillGrief(level)) return;

            direction = direction.normalize();
            Vec3 end = start.add(direction.scale(length));

            destroySphere(level, BlockPos.containing(start), (int) radius);
            destroySphere(level, BlockPos.containing(end), (int) radius);

            destroyLine(level, start, direction, length, radius);
        }

        /**
         * Delegates to destroyCircle, which already tests full 3D distance; destroyLine and
         * destroyCapsule go through this name.
         */
        public static void destroySphere(Level level, BlockPos center, int radius) {
            destroyCircle(level, center, radius);
        }

        /**
         * Skips air and blocks with negative destroy speed, which Minecraft uses for unbreakable
         * blocks such as bedrock. The true argument asks Level.destroyBlock to drop items.
         */
        private static void destroyBlock(Level level, BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return;

            level.destroyBlock(pos, true);
        }
    }

    /**
     * Visits the same shapes as TRNDestructionShapeHelper but hands each position to a consumer
     * and performs no game-rule check. In effectLine and effectCapsule, overlapping samples pass
     * the same position several times, so the consumer must tolerate repeats.
     */
    public class TRNEffectShapeHelper {

        public static void effectCircle(Level level, BlockPos center, int radius, Consumer<BlockPos> effectConsumer) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int radiusSq = radius * radius;

            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (x * x + y * y + z * z <= radiusSq) {
                            pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                            // immutable() gives the consumer its own BlockPos; a stored reference
                            // to the reused mutable position would change with the next offset.
                            effectConsumer.accept(pos.immutable());
                        }
                    }
                }
            }
        }

        public static void effectCylinder(Level level, BlockPos center, double radius, int height, Consumer<BlockPos> effectConsumer) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            double radiusSq = radius * radius;

            for (int y = 0; y <= height; y++) {
                for (int x = -(int) radius; x <= radius; x++) {
                    for (int z = -(int) radius; z <= radius; z++) {
                        if (x * x + z * z <= radiusSq) {
                            pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                            effectConsumer.accept(pos.immutable());
                        }
                    }
                }
            }
        }

        /**
         * Calls effectSphere at steps + 1 points, four per block of length, so one position can
         * reach the consumer once for every sample whose sphere covers it.
         */
        public static void effectLine(Level level, Vec3 start, Vec3 direction, double length, double radius, Consumer<BlockPos> effectConsumer) {
            direction = direction.normalize();
            int steps = Math.max(1, (int)(length * 4));

            for (int i = 0; i <= steps; i++) {
                Vec3 point = start.add(direction.scale(i * (length / steps)));
                effectSphere(level, BlockPos.containing(point), (int)radius, effectConsumer);
            }
        }

        /**
         * Positions around start always reach the consumer at least twice, once from the start
         * sphere and once from the line's first sample.
         */
        public static void effectCapsule(Level level, Vec3 start, Vec3 direction, double length, double radius, Consumer<BlockPos> effectConsumer) {
            direction = direction.normalize();
            Vec3 end = start.add(direction.scale(length));

            effectSphere(level, BlockPos.containing(start), (int) radius, effectConsumer);
            effectSphere(level, BlockPos.containing(end), (int) radius, effectConsumer);

            effectLine(level, start, direction, length, radius, effectConsumer);
        }

        public static void effectSphere(Level level, BlockPos center, int radius, Consumer<BlockPos> effectConsumer) {
            effectCircle(level, center, radius, effectConsumer);
        }
    }
    /**
     * Fills spheres, upright cylinders and sampled lines with a block state, placing only where
     * placeBlock finds room, and performs no game-rule check.
     */
    public class TRNBuildShapeHelper {

        /**
         * Fills a solid sphere rather than a flat circle, using the same offset walk and test as
         * destroyCircle.
         */
        public static void buildCircle(Level level, BlockPos center, int radius, BlockState blockState) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int radiusSq = radius * radius;

            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (x * x + y * y + z * z <= radiusSq) {
                            pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                            placeBlock(level, pos.immutable(), blockState);
                        }
                    }
                }
            }
        }

        public static void buildCylinder(Level level, BlockPos center, double radius, int height, BlockState blockState) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            double radiusSq = radius * radius;

            for (int y = 0; y <= height; y++) {
                for (int x = -(int) radius; x <= radius; x++) {
                    for (int z = -(int) radius; z <= radius; z++) {
                        if (x * x + z * z <= radiusSq) {
                            pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                            placeBlock(level, pos.immutable(), blockState);
                        }
                    }
                }
            }
        }

        public static void buildSphere(Level level, BlockPos center, int radius, BlockState blockState) {
            buildCircle(level, center, radius, blockState);
        }

        /**
         * Once a position holds blockState, later overlapping spheres leave it alone, unless
         * blockState itself is replaceable, in which case it is set again.
         */
        public static void buildLine(Level level, Vec3 start, Vec3 direction, double length, double radius, BlockState blockState) {
            direction = direction.normalize();
            int steps = Math.max(1, (int)(length * 4));

            for (int i = 0; i <= steps; i++) {
                Vec3 point = start.add(direction.scale(i * (length / steps)));
                buildSphere(level, BlockPos.containing(point), (int)radius, blockState);
            }
        }

        public static void buildCapsule(Level level, Vec3 start, Vec3 direction, double length, double radius, BlockState blockState) {
            direction = direction.normalize();
            Vec3 end = start.add(direction.scale(length));

            buildSphere(level, BlockPos.containing(start), (int) radius, blockState);
            buildSphere(level, BlockPos.containing(end), (int) radius, blockState);

            buildLine(level, start, direction, length, radius, blockState);
        }

        /**
         * Places only into empty or replaceable positions, so solid terrain inside the shape is
         * kept and the shape fills around it.
         */
        private static void placeBlock(Level level, BlockPos pos, BlockState blockState) {
            BlockState existing = level.getBlockState(pos);
            if (level.isEmptyBlock(pos) || existing.canBeReplaced()) {
                level.setBlock(pos, blockState, 3);  // 3 = notify neighbors + update clients
            }
        }
    }

    public class TRNAnimatedShapeBuilder {
        /**
         * Aims from start toward aimPoint but always extends length blocks, however far away
         * aimPoint is. The tube uses spheres of (int) radius, and the fist is a sphere of fistSize
         * at the far end. Only positions that are empty at collection time are queued.
         */
        public static void buildAnimatedArm(ServerLevel level, Vec3 start, Vec3 aimPoint, double length, double radius, int fistSize, BlockState blockState, int ticksPerBlock) {
            Vec3 direction = aimPoint.subtract(start).normalize();
            Queue<BlockPos> queue = new LinkedList<>();

            int steps = Math.max(1, (int)(length * 4));
            for (int i = 0; i <= steps; i++) {
                Vec3 point = start.add(direction.scale(i * (length / steps)));
                collectSphereBlocks(level, BlockPos.containing(point), (int)radius, queue);
            }

            Vec3 fistCenter = start.add(direction.scale(length));
            collectSphereBlocks(level, BlockPos.containing(fistCenter), fistSize, queue);

            // A LinkedHashSet drops positions gathered by overlapping spheres while keeping
            // first-seen order, so blocks appear from start outward and finish with the fist.
            // Without it, each duplicate would use up its own time slot.
            queue = new LinkedList<>(new LinkedHashSet<>(queue));

            startTickingBuild(level, queue, blockState, ticksPerBlock);
        }

        /**
         * Appends empty positions in x-then-y-then-z loop order, and that order becomes the
         * placement order within each sphere.
         */
        private static void collectSphereBlocks(Level level, BlockPos center, int radius, Queue<BlockPos> queue) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int radiusSq = radius * radius;

            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (x * x + y * y + z * z <= radiusSq) {
                            pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                            if (level.isEmptyBlock(pos)) {
                                queue.add(pos.immutable());
                            }
                        }
                    }
                }
            }
        }

        /**
         * Runs the first step through the server's task queue on the server thread; each later
         * step is delayed through TRNTickScheduler.
         */
        private static void startTickingBuild(ServerLevel level, Queue<BlockPos> queue, BlockState blockState, int ticksPerBlock) {
            level.getServer().execute(() -> tickBuild(level, queue, blockState, ticksPerBlock));
        }

        /**
         * Places at most one queued position per call and reschedules itself with the same queue
         * until the queue is drained. With 30 positions and ticksPerBlock 2, the first is placed
         * when the server runs the task, and the other 29 follow every 2 ticks, 58 ticks in all. A
         * ticksPerBlock of 0 or 1 still waits one tick.
         */
        private static void tickBuild(ServerLevel level, Queue<BlockPos> queue, BlockState blockState, int ticksPerBlock) {
            if (queue.isEmpty()) return;

            BlockPos pos = queue.poll();
            // Emptiness is checked again because the world may have changed since collection.
            // Positions filled since collection are skipped here but still take up a time slot.
            if (pos != null && level.isEmptyBlock(pos)) {
                level.setBlock(pos, blockState, 3);
            }

            if (!queue.isEmpty()) {
                TRNTickScheduler.schedule(level, () -> tickBuild(level, queue, blockState, ticksPerBlock), ticksPerBlock);
            }
        }

        /**
         * The annotation registers the static onServerTick handler, which counts pending tasks
         * down once per server tick and runs those that reach zero.
         */
        @EventBusSubscriber(modid = "trnightmare")
        public class TRNTickScheduler {

            /**
             * Pairs a runnable with its remaining delay, which onServerTick decrements in place.
             */
            private static class ScheduledTask {
                int ticksRemaining;
                Runnable task;

                ScheduledTask(int delayTicks, Runnable task) {
                    this.ticksRemaining = delayTicks;
                    this.task = task;
                }
            }

            /**
             * Holds pending tasks per level in scheduling order. The HashMap has no locking, so
             * schedule and onServerTick must run on the same thread; tickBuild calls schedule from
             * the server thread.
             */
            private static final Map<ServerLevel, Queue<ScheduledTask>> SCHEDULED_TASKS = new HashMap<>();

            /**
             * Delays 0 and 1 both run on the next tick. Tasks for the same level that fall due on
             * the same tick run in the order they were scheduled.
             */
            public static void schedule(ServerLevel level, Runnable task, int ticksDelay) {
                SCHEDULED_TASKS.computeIfAbsent(level, k -> new LinkedList<>())
                        .add(new ScheduledTask(ticksDelay, task));
            }

            @SubscribeEvent
            public static void onServerTick(ServerTickEvent.Post event) {
                // Levels are visited in HashMap order, which is unspecified, so tasks in different
                // levels have no fixed relative order.
                Iterator<Map.Entry<ServerLevel, Queue<ScheduledTask>>> levelIt = SCHEDULED_TASKS.entrySet().iterator();
                List<Runnable> dueTasks = new ArrayList<>();

                while (levelIt.hasNext()) {
                    Map.Entry<ServerLevel, Queue<ScheduledTask>> entry = levelIt.next();
                    Queue<ScheduledTask> tasks = entry.getValue();

                    int tasksProcessed = 0;

                    Iterator<ScheduledTask> taskIt = tasks.iterator();
                    while (taskIt.hasNext()) {
                        ScheduledTask task = taskIt.next();
                        // Counting down before the check means delay 3 becomes 2, 1 and 0 and runs
                        // on the third tick.
                        task.ticksRemaining--;

                        if (task.ticksRemaining <= 0) {
                            // The task is collected and run once both loops finish, so a task that
                            // schedules another, as tickBuild does, adds to SCHEDULED_TASKS after
                            // this loop rather than while the iterators are open.
                            dueTasks.add(task.task);
                            // Removing through the iterator avoids the
                            // ConcurrentModificationException that removing from the list directly
                            // would raise here.
                            taskIt.remove();
                            tasksProcessed++;
                        }
                    }

                    // Dropping drained levels stops the map from holding levels with nothing
                    // pending; schedule re-creates the entry through computeIfAbsent.
                    if (tasks.isEmpty()) {
                        levelIt.remove();
                    }
                }
                // A task scheduled while these run is counted down for the first time on the
                // following tick.
                dueTasks.forEach(Runnable::run);
            }
        }
    }
}
