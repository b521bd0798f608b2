package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ReprisalFxPacket;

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
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side presentation for {@link ReprisalFxPacket}. Keeps at most one live stance
 * effect per entity and replays the counter, mark and odds effects for a few ticks.
 * Rendering happens in the post-particles stage through {@link VFXHelper}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ReprisalClient {

    /**
     * One queued effect. born is the client game time at arrival, the same clock the render pass
     * measures age against.
     */
    private record Fx(ReprisalFxPacket packet, long born) {
        /** How many ticks this FX stays visible, by packet kind. */
        int life() {
            return switch (packet.kind()) {
                // A stance outlives its packet life by 6 ticks and never drops below 1 tick; life
                // 20 keeps it 26 ticks.
                case 0 -> Math.max(1, packet.life() + 6); // stance
                case 2 -> 16; // counter
                case 3 -> 50; // mark
                case 4 -> 26; // odds
                case 5 -> 32; // odds, flagged variant
                // Kinds without a draw case last one tick and render nothing. Kind 1 never reaches
                // here, because it is never queued.
                default -> 1;
            };
        }
    }

    /**
     * This is a plain ArrayList with no locking, and both handle and the render pass change it, so
     * both must run on the same thread.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    private ReprisalClient() {}

    /** Called when a {@link ReprisalFxPacket} arrives on the client. */
    public static void handle(ReprisalFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // One live stance per entity: a new stance (kind 0) or a stance end (kind 1) removes the old one.
        if (packet.kind() == 0 || packet.kind() == 1) {
            EFFECTS.removeIf(fx -> fx.packet.kind() == 0
                    && fx.packet.entityId() == packet.entityId());
            if (packet.kind() == 1) return; // pure cleanup, nothing to show
        }
        EFFECTS.add(new Fx(packet, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving the level drops every queued effect, so none carries into the next level.
        if (level == null) { EFFECTS.clear(); return; }
        if (EFFECTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();

        // Translate world coordinates into camera-relative space.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // Retire expired effects.
        EFFECTS.removeIf(fx -> now < fx.born || (now - fx.born) > fx.life());

        // Entries left here are between 0 and life() ticks old; an entry born after now is also
        // dropped.
        for (Fx fx : EFFECTS) {
            float age = (float) (now - fx.born) + partial;
            ReprisalFxPacket p = fx.packet;
            vfx.seed(p.seed());
            switch (p.kind()) {
                case 0 -> {
                    Entity e = level.getEntity(p.entityId());
                    // An unloaded bearer only skips this frame. The entry stays until its life
                    // runs out.
                    if (e == null) continue;
                    var layers = vfx.layers();
                    VFXHelper.Firing.reprisalStance(layers, vfx.matrix(), vfx.camera(),
                            e.getPosition(partial), e.getViewVector(partial),
                            age, e.getBbHeight(), Math.max(1, p.life()), p.seed());
                }
                // The counter is drawn between the packet's fixed points a and b and does not
                // follow any entity.
                case 2 ->
                        VFXHelper.Firing.reprisalCounter(vfx.layers(), vfx.matrix(), vfx.camera(),
                                p.a(), p.b(), age, p.size(), p.life(), p.seed());
                case 3 -> {
                    // Track the bearer's feet so the mark follows them.
                    Entity e = level.getEntity(p.entityId());
                    // Without a loaded bearer, the mark stays at the packet position a.
                    Vec3 feet = (e != null) ? e.getPosition(partial) : p.a();
                    VFXHelper.Firing.reprisalMark(vfx.layers(), vfx.matrix(), vfx.camera(),
                            feet, age, p.size(), p.life() == 1, p.seed());
                }
                case 4, 5 -> {
                    // Ride the bearer so the tray follows them.
                    Entity e = level.getEntity(p.entityId());
                    Vec3 feet = (e != null) ? e.getPosition(partial) : p.a();
                    VFXHelper.Firing.reprisalOdds(vfx.layers(), vfx.matrix(), vfx.camera(),
                            feet, p.b(), age, p.size(), p.life(), p.kind() == 5,
                            p.seed());
                }
            }
        }

        MultiBufferSource.BufferSource mbs = mc.renderBuffers().bufferSource();
        // Emit comes before flush, so the flush draws this frame's geometry.
        vfx.emit(mbs, world);
        vfx.flush(mbs);
    }
}
