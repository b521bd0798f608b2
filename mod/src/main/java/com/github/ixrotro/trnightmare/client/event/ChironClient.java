/*
 * Keeps a list of Chiron effects fed by handle, which adds a new entry, extends a live looping
 * one, or (on kind 0) trims matching entries to a short tail. Each frame after particles, the
 * render handler drops expired entries, refreshes each owner's feet and yaw, and passes every
 * entry by kind to a VFXHelper.Chiron routine; all of them share one Layers batch drawn in
 * camera-relative space. The static risingUntil is set by kind 9 packets for the local player and
 * read by the click handler. Logout clears both.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.ChironFxPacket;
import com.github.ixrotro.trnightmare.network.play2server.BennuDivePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side Chiron effects. Effects arrive as {@link ChironFxPacket}s, live for
 * their packet's lifetime and are drawn after particles; this class also turns a
 * left-click during the rise into a Bennu dive request.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ChironClient {

    /** One live effect. Entity-bound effects follow their owner while it is alive. */
    private static final class Fx {
        final ChironFxPacket p;
        final long born;
        /**
         * Ticks after born that the effect stays drawn, never below 1; handle may shorten or
         * extend it after creation.
         */
        int life;
        /** Latest known feet position of the owning entity. */
        @Nullable Vec3 feet;
        /**
         * Kept alongside feet so the effect stays oriented after its owner dies or unloads.
         */
        float yaw;
        Fx(ChironFxPacket p, long born) { this.p = p; this.born = born; this.life = Math.max(1, p.life()); }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();
    /** Game-time until which the local dragon is rising — gates the Bennu divebomb input. */
    private static long risingUntil;

    private ChironClient() {
    }

    /** Looping kinds, which are refreshed rather than stacked. */
    private static boolean stream(int kind) {
        return kind == 7 || kind == 9
                || kind == 4;
    }

    /** Kind 0 stops the effect whose kind is given by the packet's power. */
    public static void handle(ChironFxPacket p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        long now = level.getGameTime();
        boolean own = mc.player != null && mc.player.getId() == p.entityId();

        if (p.kind() == 0) {
            // The kind to stop travels in the float power field and is rounded, so 9.0 stops kind
            // 9.
            int kind = Math.round(p.power());
            // Stopping kind 9 for the local player closes the dive window at once, so later clicks
            // attack normally.
            if (own && kind == 9) risingUntil = 0;
            for (Fx f : EFFECTS) {
                if (f.p.entityId() == p.entityId() && f.p.kind() == kind) {
                    // Leaves at most 8 more ticks; min keeps a life already shorter. Born 100, now
                    // 130, life 200 gives life 38, so the entry is removed after tick 138.
                    f.life = (int) Math.min(f.life, now - f.born + 8);
                }
            }
            return;
        }

        // With now 500 and life 40, clicks through tick 540 become dive requests, since onClick
        // compares with <=.
        if (own && p.kind() == 9) risingUntil = now + p.life();
        // A repeated looping effect extends the live one instead of adding another.
        if (stream(p.kind())) {
            for (Fx f : EFFECTS) {
                // Only an entry that has not yet passed its life matches; an expired one awaiting
                // removal is ignored and a new entry is added.
                if (f.p.entityId() == p.entityId() && f.p.kind() == p.kind() && now - f.born <= f.life) {
                    // born is unchanged, so the animation clock keeps running while life is pushed
                    // out. Born 100, now 150, packet life 20 gives life 70.
                    f.life = (int) (now - f.born) + Math.max(1, p.life());
                    return;
                }
            }
        }
        // Non-looping kinds stack, so repeated packets draw several copies at once.
        EFFECTS.add(new Fx(p, now));
    }

    /**
     * During the rise, left-click sends a dive request instead of attacking;
     * the click and its hand swing are cancelled.
     */
    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.isAttack() && mc.level != null && mc.player != null
                && mc.level.getGameTime() <= risingUntil) {
            // A request goes out on every attack click inside the window.
            NightmareNetwork.sendToServer(new BennuDivePacket());
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        EFFECTS.clear();
        risingUntil = 0;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;
        long now = level.getGameTime();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();

        // Translating by the negated camera lets the routines work in absolute world positions.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Drop expired effects.
        EFFECTS.removeIf(f -> now < f.born || now - f.born > f.life);
        for (Fx fx : EFFECTS) {
            // Ticks since the entry was created, plus the partial tick for smooth motion.
            float t = now - fx.born + pt;
            ChironFxPacket p = fx.p;
            Vec3 at = new Vec3(p.x(), p.y(), p.z());
            Vec3 to = new Vec3(p.tx(), p.ty(), p.tz());
            int kind = p.kind();

            // A negative entityId means the effect has no owner, so feet falls back to the packet
            // position.
            Entity e = p.entityId() < 0 ? null : level.getEntity(p.entityId());
            // A dead or unloaded owner leaves feet and yaw at their last values.
            if (e != null && e.isAlive()) {
                fx.feet = e.getPosition(pt);
                fx.yaw = e.getViewYRot(pt);
            }
            Vec3 feet = fx.feet != null ? fx.feet : at;
            // True only for the local player's own effects in first-person view; kinds 7, 4 and 9
            // receive it.
            boolean firstPerson = e != null && e == mc.player
                    && mc.options.getCameraType().isFirstPerson();

            switch (kind) {
                case 1 ->
                        VFXHelper.Chiron.transform(layers, null, cam, feet, p.size(), t, p.seed());
                case 5 ->
                        VFXHelper.Chiron.flood(layers, null, cam, feet, p.size(), t, p.seed());
                case 3 -> {
                    // Direction is at minus to, pointing from the target back to the origin; power
                    // is rounded to an int count.
                    VFXHelper.Chiron.claw(layers, null, cam, at, at.subtract(to), p.size(),
                            Math.round(p.power()), t, p.seed());
                }
                case 12 ->
                        VFXHelper.Chiron.tail(layers, null, cam, at, at.subtract(to), t, p.seed());
                case 2 ->
                        VFXHelper.Chiron.lunge(layers, null, cam, at, feet.add(0, p.size() * 0.55, 0),
                                p.power() > 1.5f, t, fx.life, p.seed());
                case 7 -> {
                    VFXHelper.Chiron.flames(layers, null, cam, feet, p.size(), fx.yaw, t, fx.life, p.seed(),
                            firstPerson);
                }
                case 6 ->
                        VFXHelper.Chiron.breath(layers, null, cam, at, to, p.power() > 1.5f, t, p.seed());
                case 4 ->
                        VFXHelper.Chiron.hide(layers, null, cam, feet, p.size(), t, fx.life, firstPerson);
                case 9 -> {
                    VFXHelper.Chiron.phoenix(layers, null, cam, feet, p.size(), fx.yaw, t, fx.life, p.seed(),
                            firstPerson);
                }
                case 10 ->
                        VFXHelper.Chiron.dive(layers, null, cam, at, feet.add(0, p.size() * 0.5, 0), t, p.seed());
                case 11 ->
                        VFXHelper.Chiron.sunfall(layers, null, cam, at, p.size(), t, p.seed());
                case 8 ->
                        VFXHelper.Chiron.scorch(layers, null, cam, at, p.size(), t, p.seed());
                // Unknown kinds draw nothing yet stay in the list until their life expires.
                default -> {}
            }
        }
        // One batch is emitted and ended after every effect has added its geometry.
        MultiBufferSource.BufferSource sink = VFXHelper.Layers.levelBuffers();
        layers.emit(sink, world);
        VFXHelper.Layers.endBatch(sink);
    }
}
