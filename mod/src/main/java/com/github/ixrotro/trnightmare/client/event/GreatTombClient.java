/*
 * Keeps a client-side timed record of each Great Tomb effect packet and draws the records after
 * particles on every frame. handle() sorts each packet by kind into three stores: a list of
 * one-shot bursts, a map of clocks keyed by caster, and a map of charges keyed by caster. The
 * charge map has a parallel map holding the tick each charge was last seen. The render handler
 * first prunes expired or stale entries and returns when all three stores are empty. Otherwise it
 * fills one layer batch with clocks, then charges, then bursts, and emits it under a
 * camera-relative translation. Logging out, or rendering with no level, clears every store.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.GreatTombFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client render state for Great Tomb abilities. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class GreatTombClient {

    // Charge outlines expire if no fresh packet arrives within this many ticks.
    private static final long CHARGE_TIMEOUT = 60;

    /**
     * One-shot effects of any kind other than 3, 4, 6 and 7; they leave only through the age check
     * or a full clear.
     */
    private static final List<Timed> BURSTS = new ArrayList<>();
    /**
     * Keyed by caster, so a new clock-on packet from the same caster replaces the old entry and
     * restarts its clock.
     */
    private static final Map<Integer, Timed> GOALS = new HashMap<>();
    /**
     * Keys must match CHARGE_SEEN; born here is the backdated start of the hold, not the arrival
     * tick.
     */
    private static final Map<Integer, Timed> CHARGES = new HashMap<>();
    /**
     * Arrival tick of the latest charge packet per caster, used only for the timeout.
     */
    private static final Map<Integer, Long> CHARGE_SEEN = new HashMap<>();

    /**
     * born is a level game tick; every age is now minus born plus the partial tick.
     */
    private record Timed(GreatTombFxPacket packet, long born) {}

    private GreatTombClient() {}

    /**
     * Stamps the packet with the level's current game time; with no level loaded the packet is
     * dropped.
     */
    public static void handle(GreatTombFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        switch (packet.kind()) {
            case 3 -> GOALS.put(packet.casterId(), new Timed(packet, now)); // clock on
            case 4 -> GOALS.remove(packet.casterId()); // clock off
            case 6 -> { // fallen charge
                // targetId carries the ticks already held; backdate so the charge resumes there.
                CHARGES.put(packet.casterId(),
                        new Timed(packet, now - Math.max(0, packet.targetId())));
                // The real tick is stored here, not the backdated one, so the timeout runs from
                // the latest packet: a packet at tick 1000 keeps the outline until tick 1061.
                CHARGE_SEEN.put(packet.casterId(), now);
            }
            case 7 -> { // fallen charge end
                CHARGES.remove(packet.casterId());
                CHARGE_SEEN.remove(packet.casterId());
            }
            // Unknown kinds also land here and are drawn by the fallen-strike branch.
            default -> BURSTS.add(new Timed(packet, now));
        }
    }

    /**
     * Lifetime in ticks, used both for pruning and as an input to the reality slash; a heart with
     * duration 20 lives 34 ticks, and a reality slash never lives under 24.
     */
    private static float life(GreatTombFxPacket packet) {
        return switch (packet.kind()) {
            case 0 -> 16f; // chain dragon
            case 1 -> packet.duration() + 14f; // heart
            case 2 -> Math.max(24f, packet.duration()); // reality slash
            case 5 -> packet.duration() + 26f; // death field
            default -> 80f; // fallen strike
        };
    }

    /** Leaving a world drops all state, since the render pass does not run without a level. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        BURSTS.clear();
        GOALS.clear();
        CHARGES.clear();
        CHARGE_SEEN.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Other stages return at once, so pruning and drawing happen once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            BURSTS.clear();
            GOALS.clear();
            CHARGES.clear();
            CHARGE_SEEN.clear();
            return;
        }
        long now = level.getGameTime();
        // Drop bursts past their life, or born after the current time.
        BURSTS.removeIf(b -> now - b.born() > life(b.packet()) + 1f
            || now < b.born());
        // A clock lasts its duration plus 2 ticks, but is also dropped as soon as its caster is
        // not in the level.
        GOALS.values().removeIf(g -> now - g.born() > g.packet().duration() + 2
            || level.getEntity(g.packet().casterId()) == null);
        // No fresh charge packet within the timeout -> drop the outline.
        CHARGES.keySet().removeIf(id -> now - CHARGE_SEEN.getOrDefault(id, 0L) > CHARGE_TIMEOUT);
        // Removes seen ticks whose charge was just dropped, keeping both maps on the same keys.
        CHARGE_SEEN.keySet().retainAll(CHARGES.keySet());
        // Skips the matrix, layer and buffer work when nothing is left to draw.
        if (BURSTS.isEmpty() && GOALS.isEmpty() && CHARGES.isEmpty()) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();

        for (Timed t : GOALS.values()) {
            Entity caster = level.getEntity(t.packet().casterId());
            if (caster == null) {
                continue;
            }
            float age = (now - t.born()) + partial;
            Vec3 pos = caster.getPosition(partial);
            float yaw = caster.getViewYRot(partial) * Mth.DEG_TO_RAD;
            // Horizontal unit vector from the yaw: yaw 0 gives (0, 0, 1) and 90 degrees gives (-1,
            // 0, 0).
            Vec3 facing = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            // Places the clock at 60% of the caster's height, 0.7 blocks behind it.
            Vec3 center = pos.add(0, caster.getBbHeight() * 0.6, 0).subtract(facing.scale(0.7));
            // Blend in at the cast, out at the end.
            float alpha = Math.min(1f, age / 8f)
                * Math.min(1f, Math.max(0f, t.packet().duration() - age) / 8f);
            // With duration 40, alpha is 0.5 at age 4, 1 from age 8 to 32, 0.5 at age 36 and 0 at
            // 40.
            VFXHelper.Firing.greatTombClock(layers, null, cam, center, facing, age,
                t.packet().duration(), alpha);
        }

        // Fallen charge outlines are drawn before the bursts.
        for (Timed t : CHARGES.values()) {
            GreatTombFxPacket p = t.packet();
            float held = (now - t.born()) + partial;
            // Progress is held over duration, with duration clamped to at least 1 against division
            // by zero; it is not capped, so it can pass 1. For example, born 970, now 1000 and
            // duration 60 give 0.5.
            VFXHelper.Firing.greatTombFallenCharge(layers, null, cam, p.start(), p.value(),
                held / Math.max(1f, p.duration()), held, p.seed());
        }

        // Bursts are drawn in arrival order.
        for (Timed t : BURSTS) {
            GreatTombFxPacket p = t.packet();
            float age = (now - t.born()) + partial;
            switch (p.kind()) {
                case 0 ->
                    VFXHelper.Firing.greatTombChainDragon(layers, null, cam,
                        p.start(), p.end(), age, p.value(), p.seed());
                case 1 -> drawHeart(layers, level, cam, p, age, partial);
                case 5 ->
                    VFXHelper.Firing.greatTombDeathField(layers, null, cam,
                        p.start(), p.value(), age, p.duration(), p.seed());
                case 2 ->
                    VFXHelper.Firing.greatTombRealitySlash(layers, null, cam,
                        p.start(), p.end(), p.value(), age, life(p), p.seed());
                default ->  // fallen strike
                    VFXHelper.Firing.greatTombFallenStrike(layers, null, cam,
                        p.start(), p.value(), age, p.duration(), p.seed());
            }
        }

        // Everything queued in layers is written into the level buffers with the camera-relative
        // matrix, then the batch is ended.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /** Draws the heart at its target and a smaller one in front of the caster. */
    private static void drawHeart(VFXHelper.Layers layers, ClientLevel level, Vec3 cam,
                                  GreatTombFxPacket p, float age, float partial) {
        // Anchors the main heart at 62% of the target's height, falling back to the sent end point
        // when the target is not loaded; its facing vector points toward the camera.
        Entity target = level.getEntity(p.targetId());
        Vec3 at = target != null
            ? target.getPosition(partial).add(0, target.getBbHeight() * 0.62, 0) : p.end();
        VFXHelper.Firing.greatTombHeart(layers, null, cam, at, cam.subtract(at), age,
            p.duration(), 0.75f, true, p.seed());

        // The second heart uses scale 0.4 against 0.75 and faces back along the caster's look, 0.9
        // ahead of its eyes and 0.25 lower; it is drawn only when the caster is loaded.
        Entity caster = level.getEntity(p.casterId());
        if (caster != null) {
            Vec3 look = caster.getViewVector(partial);
            Vec3 hand = caster.getEyePosition(partial).add(look.scale(0.9)).add(0, -0.25, 0);
            VFXHelper.Firing.greatTombHeart(layers, null, cam, hand, look.scale(-1), age, p.duration(),
                0.4f, false, p.seed());
        }
    }
}
