package com.github.ixrotro.trnightmare.client.vfx;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** One in-flight soul death animation. */
final class SoulAnimation {

    final int entityId;
    final Vec3 heartPos;
    final int color;
    final boolean refused;
    /**
     * Wall-clock time, not ticks, so the animation keeps running while the game is paused.
     */
    private final long startMillis;

    SoulAnimation(int entityId, Vec3 heartPos, int color, boolean refused) {
        this.entityId = entityId;
        this.heartPos = heartPos;
        this.color = color;
        this.refused = refused;
        this.startMillis = Util.getMillis();
    }

    float seconds() {
        return (Util.getMillis() - startMillis) / 1000.0f;
    }

    float duration() {
        // Durations in seconds; bodyAlpha uses the same thresholds.
        return refused ? 8.0f : 2.6f;
    }

    /** Whether the animation has played for its full duration. */
    boolean finished() {
        return seconds() >= duration();
    }

    /**
     * Body opacity. A normal death hides the body for the first 2.6s and for as long as the entity
     * is dead or dying. A refused death hides it until t=7s, fades it back in over the last second
     * and shows it fully from t=8s.
     */
    float bodyAlpha(LivingEntity entity) {
        float t = seconds();
        if (!refused) {
            // A normal death hides the body past its duration while the entity is still dead or
            // dying.
            if (t < 2.6f || entity.isDeadOrDying()) return 0.0f;
            return 1.0f;
        }
        if (t >= 8.0f) return 1.0f;
        // over the final second, fade back in from 0
        float fade = (t - 7.0f) / 1.0f;
        return Mth.clamp(fade, 0.0f, 1.0f);
    }
}
