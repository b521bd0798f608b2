package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.CardinalCageFxPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side state for the cardinal cage effect. The server sends form,
 * erupt and collapse actions; this class keeps each cage alive, re-reads
 * its targets every frame and draws it after particles.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class CardinalCageClient {

    private CardinalCageClient() {}

    /** Twenty seconds without eruption or collapse — then the cage is dropped. */
    private static final float MAX_UNERUPTED_TICKS = 400f;

    /** Ticks after casting over which we follow the caster's gaze. */
    private static final float BURST_WINDOW = 16f;

    /** One live cage in client space. {@code center} is fixed; {@code targetIds}
     *  are entity ids re-read each frame, with the last known position kept
     *  once a target can no longer be found. */
    private static final class Cage {
        final int casterId;
        final Vec3 center;
        final float radius;
        final int[] targetIds;
        final Vec3[] lastTargets;
        final long seed;
        final long born;
        long eruptAt = -1;
        long collapseAt = -1;

        Cage(CardinalCageFxPacket m, long now) {
            this.casterId = m.casterId();
            this.center = m.center();
            this.radius = m.radius();
            this.targetIds = m.targets();
            this.lastTargets = new Vec3[m.targets().length];
            this.seed = m.seed();
            this.born = now;
        }
    }

    private static final Map<Integer, Cage> CAGES = new HashMap<>();

    /** Action 0 forms a cage, 1 erupts it, 2 collapses it. */
    public static void handle(CardinalCageFxPacket m) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();

        Cage c = CAGES.get(m.cageId());
        // An erupt or collapse for an unknown cage id first creates the cage, so the action still
        // plays. Action 0 on a known id replaces the cage and restarts its clock.
        if (m.action() == 0 || c == null) {
            c = new Cage(m, now);
            CAGES.put(m.cageId(), c);
        }
        if (m.action() == 1) c.eruptAt = now;
        else if (m.action() == 2) c.collapseAt = now;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CAGES.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Without a level no cage can be shown, so all are dropped.
            CAGES.clear();
            return;
        }

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        // How long an erupted cage keeps playing before it is removed.
        float runout = 24f + Math.max(18f, 80f) + 2f;

        // A cage is dropped when game time runs back before its birth, 106 ticks after eruption
        // (24 + 80 + 2), 10 ticks after collapse, or after 400 ticks with neither.
        CAGES.values().removeIf(c ->
                now < c.born
                        || (c.eruptAt >= 0 && now - c.eruptAt > runout)
                        || (c.collapseAt >= 0 && now - c.collapseAt > 10f)
                        || (c.eruptAt < 0 && c.collapseAt < 0 && now - c.born > MAX_UNERUPTED_TICKS));
        if (CAGES.isEmpty()) return;

        Vec3 camPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();

        for (Cage c : CAGES.values()) {
            // Ticks since the cage formed, including the partial tick. The erupt and collapse
            // values below are on this same clock.
            float t = (now - c.born) + pt;
            // Cage-local space: origin at the cage center, relative to the camera.
            Matrix4f m = new Matrix4f()
                    .translate((float) (c.center.x - camPos.x), (float) (c.center.y - camPos.y),
                            (float) (c.center.z - camPos.z));
            // Camera position in cage-local space, matching the matrix above.
            Vec3 cam = camPos.subtract(c.center);

            // Re-read the targets' positions every frame; targets that can't be
            // found keep their last known position.
            Vec3[] cur = new Vec3[c.targetIds.length];
            for (int i = 0; i < c.targetIds.length; i++) {
                Entity e = level.getEntity(c.targetIds[i]);
                if (e != null) {
                    // Mob center, not feet.
                    c.lastTargets[i] = e.getPosition(pt).add(0, e.getBbHeight() * 0.5, 0).subtract(c.center);
                }
                // A target never seen yet is drawn one block above the center.
                cur[i] = c.lastTargets[i] != null ? c.lastTargets[i] : new Vec3(0, 1, 0);
            }
            // -1 means that action has not arrived yet.
            float erupt = c.eruptAt >= 0 ? (float) (c.eruptAt - c.born) : -1;
            float collapse = c.collapseAt >= 0 ? (float) (c.collapseAt - c.born) : -1;

            // Burst origin in front of the caster's mouth; stays null once the
            // burst window has passed or the caster isn't a loaded living entity.
            Vec3 casterOff = null;
            Entity caster = level.getEntity(c.casterId);
            if (t <= BURST_WINDOW && caster instanceof LivingEntity le) {
                Vec3 look = le.getViewVector(pt).normalize();
                // The burst origin is 0.6 blocks along the gaze from the eyes and 0.15 lower, then
                // made cage-local.
                casterOff = le.getEyePosition(pt).add(look.scale(0.60)).add(0, -0.15, 0)
                        .subtract(c.center);
            }
            // Each cage gets a fresh layer set because each is emitted with its own matrix. All
            // cages share one buffer batch, flushed after the loop.
            VFXHelper.Layers layers = new VFXHelper.Layers();
            VFXHelper.Firing.cardinalCage(layers, m, cam, t, erupt, collapse, c.radius,
                    casterOff, cur, c.seed, level, c.center);
            layers.emit(buffers, m);
        }
        VFXHelper.Layers.endBatch(buffers);
    }
}
