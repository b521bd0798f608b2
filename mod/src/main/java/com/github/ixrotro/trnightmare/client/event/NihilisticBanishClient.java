/*
 * Keeps client-side state for each banish effect, keyed by the banish id from
 * NihilisticBanishFxPacket, and draws every live entry after particles each frame. handle applies
 * packet actions to an entry, and render time then purges expired entries. For each remaining
 * entry it samples world geometry once, builds a matrix at the lifted center and passes the timing
 * and geometry to VFXHelper.Firing.nihilisticBanish. All timings are game ticks measured from the
 * entry's born tick.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.nihile.NihilisticBanishMagic;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.NihilisticBanishFxPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class NihilisticBanishClient {
    /** Failsafe: purges a banish that never received a burst or collapse within this many ticks. */
    private static final float MAX_UNBURST_TICKS = 400f;
    /**
     * Leg attachment count: three points on each side of the caster, see legOrigins.
     */
    private static final int LEGS = 6;

    /**
     * Written by handle and pruned and read by onRenderLevelStage.
     */
    private static final Map<Integer, Banish> BANISHES = new HashMap<>();

    private static final class Banish {
        final int casterId;
        final Vec3 center;
        final Vec3 facing;
        final float radius;
        final float height;
        final long seed;
        final long born;
        /**
         * Derived from facing and seed alone, so the same packet data yields the same directions;
         * webReach holds one length per entry at the same index.
         */
        final Vec3[] webDirs;
        float[] webReach; // resolved against world geometry on first render
        /**
         * Stays NaN until resolveWorld runs on the first render.
         */
        float groundY = Float.NaN;
        long burstAt = -1;    // -1 = not burst yet
        long collapseAt = -1; // -1 = not collapsed yet
        /**
         * Planned burst tick from the packet, replaced by action 3 and passed through to the
         * renderer unchanged.
         */
        float plannedBurst;

        Banish(NihilisticBanishFxPacket p, long now) {
            this.casterId = p.casterId();
            this.center = p.center();
            this.facing = p.facing();
            this.radius = p.radius();
            this.height = p.height();
            this.seed = p.seed();
            this.born = now;
            this.webDirs = VFXHelper.Firing.banishWebDirs(p.facing(), p.seed());
            this.plannedBurst = p.burstAt();
        }
    }

    private NihilisticBanishClient() {}

    public static void handle(NihilisticBanishFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        Banish b = BANISHES.get(p.banishId());

        // A non-zero action for an unknown id still builds the entry from that packet so it has a
        // target. Action 0 on an existing id replaces it, resetting born and the resolved reach.
        if (p.action() == 0 || b == null) {
            b = new Banish(p, now);
            BANISHES.put(p.banishId(), b);
        }
        // Runs after creation, so action 1 on a missing id creates the entry and marks it burst at
        // the same tick.
        if (p.action() == 3) {
            b.plannedBurst = p.burstAt();           // updated planned burst time
        } else if (p.action() == 1) {
            b.burstAt = now;                        // burst starts now
        } else if (p.action() == 2) {
            b.collapseAt = now;                     // collapse starts now
        }                                           // action 0 only (re)creates the entry above
    }

    /**
     * Resolves the web ray reach and the ground offset against world geometry, once per banish.
     */
    private static void resolveWorld(ClientLevel level, Banish b) {
        // The early return means geometry is sampled once; later block changes do not alter the
        // reach.
        if (b.webReach != null) return;
        // Hang point sits 1.4 above the center and radius + 0.45 along facing, the same offset the
        // renderer receives.
        Vec3 hung = b.center.add(0, 1.4, 0).add(webOffset(b));
        b.webReach = new float[b.webDirs.length];
        for (int i = 0; i < b.webDirs.length; i++) {
            // Each ray is cast 8 blocks; a miss gives 7.95, a hit gives its distance with a floor
            // of 1.5, so a hit at 0.6 yields 1.5 and a hit at 5.2 yields 5.2.
            Vec3 to = hung.add(b.webDirs[i].scale(8.0));
            BlockHitResult hit = level.clip(new ClipContext(hung, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            b.webReach[i] = hit.getType() == HitResult.Type.MISS
                    ? 7.95f
                    : (float) Math.max(1.5, hit.getLocation().distanceTo(hung));
        }
        // Ground offset from the terrain surface below the center; without a surface below the hang
        // point it falls back to a fixed depth under the banish.
        double top = VFXHelper.Textured.surfaceY(level, Mth.floor(b.center.x), Mth.floor(b.center.z), b.center.y);
        // Offset is negative below the hang point: hung.y 65.4 over a surface at 63 gives -2.4. A
        // NaN surface or one above the hang point with height 3 falls back to -1.5 - 1.4 = -2.9.
        b.groundY = !Double.isNaN(top) && top <= hung.y ? (float) (top - hung.y) : (-b.height * 0.5f - 1.4f);
    }

    private static Vec3 webOffset(Banish b) {
        return b.facing.scale(b.radius + 0.45);
    }

    /** Six leg attachment points behind the caster's body, relative to the given center. */
    private static Vec3[] legOrigins(LivingEntity caster, float pt, Vec3 center) {
        // Position and body yaw are interpolated with the partial tick; forward and side are unit
        // horizontal vectors.
        Vec3 pos = caster.getPosition(pt);
        float yaw = Mth.lerp(pt, caster.yBodyRotO, caster.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        float h = caster.getBbHeight();
        Vec3[] out = new Vec3[LEGS];
        for (int i = 0; i < LEGS; i++) {
            // Indices 0-2 sit on one side (row -1) and 3-5 on the other; k spreads them 0.45, 0.67
            // and 0.89 sideways and lowers them to 0.78h, 0.60h and 0.42h, so h = 1.8 puts k = 0
            // at 1.404, all 0.35 behind.
            int k = i % 3;
            double row = i < 3 ? -1.0 : 1.0;
            Vec3 world = pos.add(forward.scale(-0.35))
                    .add(side.scale(row * (0.45 + 0.22 * k)))
                    .add(0, h * (0.78 - 0.18 * k), 0);
            // Made relative to the center because the render matrix is already translated there.
            out[i] = world.subtract(center);
        }
        return out;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (BANISHES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level every entry is dropped, so no stale state survives into the next world.
        if (level == null) { BANISHES.clear(); return; }

        long now = level.getGameTime();
        // An entry is removed when born lies in the future, more than 54 ticks have passed since
        // burst, more than 10 since collapse, or more than 400 since born with neither.
        BANISHES.values().removeIf(b ->
            now < b.born
                    || (b.burstAt >= 0 && (now - b.burstAt) > 54.0f)
                    || (b.collapseAt >= 0 && (now - b.collapseAt) > 10.0f)
                    || (b.burstAt < 0 && b.collapseAt < 0 && (now - b.born) > MAX_UNBURST_TICKS));
        if (BANISHES.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        for (Banish b : BANISHES.values()) {
            resolveWorld(level, b);
            // Elapsed ticks plus the frame's partial tick give smooth motion between ticks.
            float t = (now - b.born) + partial;
            // The matrix and cam share this lifted center, so cam is the camera position in the
            // effect's local frame.
            Vec3 liftedCenter = b.center.add(0, NihilisticBanishMagic.liftAt(t), 0);
            Matrix4f matrix = new Matrix4f()
                    .translate((float) (liftedCenter.x - camPos.x), (float) (liftedCenter.y - camPos.y),
                            (float) (liftedCenter.z - camPos.z));
            Vec3 cam = camPos.subtract(liftedCenter);

            Entity casterEntity = level.getEntity(b.casterId);
            // Stays null when the caster is not loaded or is not a living entity.
            Vec3[] legs = casterEntity instanceof LivingEntity living ? legOrigins(living, partial, liftedCenter) : null;
            // Both are converted to ticks since born, with -1 meaning the event has not happened
            // yet.
            float burstT = b.burstAt >= 0 ? (b.burstAt - b.born) : -1f;
            float collapseT = b.collapseAt >= 0 ? (b.collapseAt - b.born) : -1f;

            VFXHelper.Layers layers = new VFXHelper.Layers();
            VFXHelper.Firing.nihilisticBanish(layers, matrix, cam, t, b.plannedBurst, burstT,
                    collapseT, legs, b.radius, b.height, b.webDirs,
                    b.webReach, webOffset(b),
                    b.groundY, b.seed);
            layers.emit(buffers, matrix);
        }
        // A single flush after all entries have been emitted.
        VFXHelper.Layers.endBatch(buffers);
    }
}
