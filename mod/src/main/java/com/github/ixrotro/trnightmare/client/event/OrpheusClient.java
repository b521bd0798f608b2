/*
 * Keeps a list of timed Orpheus effects built from server packets and draws them each frame after
 * particles. `handle` turns packets into list entries. Kind 7 opens the score screen instead, kind
 * 0 shortens matching entries, and kind 3 extends an active entry instead of adding another. The
 * render pass drops expired entries, places kinds 2, 3 and 4 on their entity's current position,
 * and draws each entry with its kind's `VFXHelper.Orpheus` routine.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.orpheus.MidiImport;
import com.github.ixrotro.trnightmare.client.orpheus.OrchestraScreen;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.OrpheusFxPacket;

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
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Receives Orpheus effect packets and renders them on the client. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "trnightmare")
public final class OrpheusClient {

    private OrpheusClient() {}

    /**
     * Entries are removed only by the render pass or when the level is left; several entries for
     * the same entity can coexist.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    private static final class Fx {
        final OrpheusFxPacket packet;
        final long born;
        /**
         * Lifetime in ticks counted from `born`; packets of kind 0 and kind 3 can change it after
         * creation.
         */
        int life;
        @Nullable Vec3 feet; // latest known entity position, carried once known

        Fx(OrpheusFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
            // At least one tick, so a zero or negative life still draws for a moment.
            this.life = Math.max(1, packet.life());
        }
    }

    public static void handle(OrpheusFxPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        // Kind 7 only opens the screen and stores no effect entry.
        if (packet.kind() == 7) {
            // Open the score screen.
            mc.setScreen(new OrchestraScreen());
            return;
        }
        long now = level.getGameTime();

        if (packet.kind() == 0) {
            // Fade the matching effect instead of popping it instantly.
            int stopped = Math.round(packet.power());
            for (Fx fx : EFFECTS) {
                if (fx.packet.entityId() == packet.entityId() && fx.packet.kind() == stopped) {
                    // The life is capped at the current age plus 8 ticks, and never lengthened. An
                    // entry born at tick 100 and stopped at tick 150 with life 200 gets life 58,
                    // so it ends at tick 158.
                    fx.life = (int) Math.min(fx.life, now - fx.born + 8);
                }
            }
            return;
        }
        // Re-sent orchestra state: extend the active one instead of stacking a second circle.
        if (packet.kind() == 3) {
            for (Fx fx : EFFECTS) {
                // Only an orchestra entry for the same entity that has not expired yet is
                // extended.
                if (fx.packet.entityId() == packet.entityId() && fx.packet.kind() == packet.kind()
                        && now - fx.born <= fx.life) {
                    // The new life lasts the packet's life from now: for an entry born at 100,
                    // with the packet arriving at 150 with life 40, the life becomes 90 and the
                    // entry ends at tick 190.
                    fx.life = (int) (now - fx.born) + Math.max(1, packet.life());
                    return;
                }
            }
        }
        // Any other kind, or an orchestra with no active match, adds a new entry.
        EFFECTS.add(new Fx(packet, now));
    }

    /** Restores previously imported scores on login. */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        MidiImport.restore();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops effects so they do not carry over into the next world.
        EFFECTS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // With no level there is no game time to age against, so pending effects are
            // discarded.
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // Removes entries whose age is past their life, and entries born in the future, which
        // happens if the game time moved backwards.
        EFFECTS.removeIf(entry -> now < entry.born || now - entry.born > entry.life);
        for (Fx fx : EFFECTS) {
            float age = now - fx.born + partial;
            OrpheusFxPacket p = fx.packet;
            Vec3 at = new Vec3(p.x(), p.y(), p.z());
            // These effects follow their entity live; a dead or despawned one keeps its last known place.
            if (p.kind() == 3
                    || p.kind() == 2
                    || p.kind() == 4) {
                Entity entity = level.getEntity(p.entityId());
                // A missing or dead entity leaves `feet` as it was, so the effect stays at the
                // last position seen, or at the packet coordinates if it was never seen.
                if (entity != null && entity.isAlive()) {
                    fx.feet = entity.getPosition(partial);
                }
                if (fx.feet != null) {
                    at = fx.feet;
                }
            }
            // The target point is used only by kind 1, which draws from `at` to `to`.
            Vec3 to = new Vec3(p.tx(), p.ty(), p.tz());
            switch (p.kind()) {
                case 5 ->
                        VFXHelper.Orpheus.burst(layers, null, cam, at, p.size(), age, p.seed());
                case 6 ->
                        VFXHelper.Orpheus.shatter(layers, null, cam, at, p.size(), age, p.seed());
                case 3 ->
                        VFXHelper.Orpheus.orchestra(layers, null, cam, at, p.size(), age, fx.life, p.seed());
                case 4 ->
                        VFXHelper.Orpheus.charge(layers, null, cam, at, p.size(), p.power(), age, p.seed());
                case 2 ->
                        VFXHelper.Orpheus.requiem(layers, null, cam, at, p.size(), age, p.seed());
                case 1 ->
                        VFXHelper.Orpheus.blast(layers, null, cam, at, to, age, p.seed());
                default -> { }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        // Ends the level buffer batch so the queued geometry is drawn this frame.
        VFXHelper.Layers.endBatch(buffers);
    }
}
