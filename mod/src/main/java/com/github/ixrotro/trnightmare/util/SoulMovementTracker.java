/*
 * Keeps one position sample per entity and reports it as moving if it shifted more than 0.01
 * blocks within the last three game ticks. Samples sit in a WeakHashMap keyed by entity, so an
 * entry can be dropped once nothing else references that entity.
 */
package com.github.ixrotro.trnightmare.util;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks whether an entity has moved recently by comparing its current position to the position seen when it was last sampled.
 */
public final class SoulMovementTracker {
    private static final double MOVE_EPSILON_SQR = 1.0E-4;
    private static final long GRACE_TICKS = 3L;

    private static final Map<Entity, Sample> SAMPLES = new WeakHashMap<>();

    private SoulMovementTracker() {
    }

    public static boolean isMoving(Entity entity) {
        long now = entity.level().getGameTime();
        Vec3 pos = entity.position();

        Sample sample = SAMPLES.get(entity);
        if (sample == null) {
            sample = new Sample();
            // Seeding with last tick's position lets movement made this tick count on the very
            // first call.
            sample.pos = new Vec3(entity.xo, entity.yo, entity.zo);
            // Halving MIN_VALUE keeps now - lastMovedAt from overflowing while still reporting not
            // moving.
            sample.lastMovedAt = Long.MIN_VALUE / 2;
            SAMPLES.put(entity, sample);
        }

        // Only the first call in a game tick updates the sample; sampledAt starts at
        // Long.MIN_VALUE, so the first call ever always samples.
        if (sample.sampledAt != now) {
            if (pos.distanceToSqr(sample.pos) > MOVE_EPSILON_SQR) {
                sample.lastMovedAt = now;
            }
            sample.pos = pos;
            sample.sampledAt = now;
        }
        return now - sample.lastMovedAt <= GRACE_TICKS;
    }

    private static final class Sample {
        private Vec3 pos;
        private long sampledAt = Long.MIN_VALUE;
        private long lastMovedAt;
    }
}
