/*
 * Keeps two maps keyed by entity id: the packed style received through onSync, and a Jiggle spring
 * state. On each unpaused client tick, every player in the level whose packed style is feminine
 * with a nonzero jiggle level gets a Jiggle created or advanced. Any other player's Jiggle is
 * dropped. Renderers read the style through packed and the interpolated offsets through jiggle.
 * Logging out clears both maps.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.feature.cosmetic.BodyStyle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/** Synced body style per entity and the jiggle animation derived locally from its movement. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class BodyClientState {
    private static final Map<Integer, Integer> PACKED = new HashMap<>();
    private static final Map<Integer, Jiggle> JIGGLE = new HashMap<>();
    /**
     * Indexed by BodyStyle.jiggleOf. Level 0 never reaches the lookup, so levels 1..3 map to
     * powers 0.5, 1 and 1.6, and any level above 3 would fall outside the array.
     */
    private static final float[] JIGGLE_POWER = {0f, 0.5f, 1f, 1.6f};

    private BodyClientState() {
    }

    public static void onSync(int entityId, int packed) {
        // A packed value of 0 means no style, so the entry is removed rather than stored. packed()
        // then falls back to 0 anyway, and any spring state goes with it.
        if (packed == 0) {
            PACKED.remove(entityId);
            JIGGLE.remove(entityId);
        } else {
            PACKED.put(entityId, packed);
        }
    }

    public static int packed(int entityId) {
        return PACKED.getOrDefault(entityId, 0);
    }

    @Nullable
    public static Jiggle jiggle(int entityId) {
        return JIGGLE.get(entityId);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While the game is paused, the springs are frozen rather than advanced.
        if (mc.level == null || mc.isPaused()) return;
        for (Player player : mc.level.players()) {
            int packed = packed(player.getId());
            if (!BodyStyle.feminineOf(packed) || BodyStyle.jiggleOf(packed) == 0) {
                JIGGLE.remove(player.getId());
                continue;
            }
            JIGGLE.computeIfAbsent(player.getId(), id -> new Jiggle())
                    .tick(player, JIGGLE_POWER[BodyStyle.jiggleOf(packed)], BustRig.size(packed));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        PACKED.clear();
        JIGGLE.clear();
    }

    /** Damped springs for vertical, sideways and tilt sway, pushed by movement and turning. */
    public static final class Jiggle {
        private float y;
        private float vy;
        private float yO;
        private float x;
        private float vx;
        private float xO;
        private float tilt;
        private float vtilt;
        private float tiltO;
        private @Nullable Vec3 last;
        private double fallO;
        private double forwardO;
        private double sideO;
        private float yawO;

        public float y(float partial) {
            return Mth.lerp(partial, yO, y);
        }

        public float x(float partial) {
            return Mth.lerp(partial, xO, x);
        }

        public float tilt(float partial) {
            return Mth.lerp(partial, tiltO, tilt);
        }

        void tick(Player player, float power, float size) {
            // The previous values are saved first, so the getters can interpolate between the last
            // tick and this one.
            yO = y;
            xO = x;
            tiltO = tilt;
            Vec3 pos = player.position();
            float yaw = player.yBodyRot;
            // On the first tick the last position and yaw are seeded with the current ones, so
            // move and turn start at zero.
            if (last == null) {
                last = pos;
                yawO = yaw;
            }
            Vec3 move = pos.subtract(last);
            last = pos;
            Vec3 fwd = Vec3.directionFromRotation(0f, yaw);
            // right is fwd rotated a quarter turn about the vertical axis. The dot products split
            // horizontal movement into forward and sideways parts.
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            double forward = move.x * fwd.x + move.z * fwd.z;
            double side = move.x * right.x + move.z * right.z;
            // rise, surge and sway compare this tick's movement with the last tick's. Steady
            // walking or falling therefore adds no push; only changes in speed do, apart from the
            // stride term.
            double rise = move.y - fallO;
            double surge = forward - forwardO;
            double sway = side - sideO;
            fallO = move.y;
            forwardO = forward;
            sideO = side;
            // wrapDegrees keeps the turn within -180..180, so crossing the 0/360 seam gives a
            // small turn instead of a huge push.
            float turn = Mth.wrapDegrees(yaw - yawO);
            yawO = yaw;
            float stride = player.walkAnimation.speed() * Mth.sin(player.walkAnimation.position() * 1.3324f);

            float heavy = 0.6f + 0.4f * size; // larger sizes get stronger vertical pushes
            float pushY = (float) (rise * 13.0) * heavy + stride * 0.18f * heavy;
            float pushX = turn * 0.012f + (float) (sway * 14.0);
            float pushT = (float) (surge * 70.0) - (float) (rise * 12.5);
            // power is clamped to 0..2. damp then runs from 0.38 at power 0 down to 0.28 at power
            // 1 and above; power 0.5, for example, gives 0.33.
            float soft = Mth.clamp(power, 0f, 2f);
            float damp = 0.38f - 0.1f * Math.min(1f, soft); // lower power damps harder
            // Each spring adds its push scaled by power and subtracts a restoring pull
            // proportional to its displacement. It then keeps 1 - damp of the velocity, and the
            // position is clamped (y to -1.2..1.4, x to -1..1, tilt to ±14).
            vy = (vy + pushY * soft - 0.34f * y) * (1f - damp);
            y = Mth.clamp(y + vy, -1.2f, 1.4f);
            vx = (vx + pushX * soft - 0.30f * x) * (1f - damp);
            x = Mth.clamp(x + vx, -1f, 1f);
            vtilt = (vtilt + pushT * soft - 0.28f * tilt) * (1f - damp);
            tilt = Mth.clamp(tilt + vtilt, -14f, 14f);
        }
    }
}
