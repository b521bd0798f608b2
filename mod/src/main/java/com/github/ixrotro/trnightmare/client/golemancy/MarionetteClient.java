package com.github.ixrotro.trnightmare.client.golemancy;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.MarionetteFxPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Marionette strings: the threads between a puppeteer and the target they move.
 * The server tells us who is pulling whom ({@link MarionetteFxPacket}); this
 * class draws the strings every frame from the caster's hand to the target.
 *
 * <p>It renders for every caster the server reports, not just the local player.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class MarionetteClient {

    /** caster id -> the target it controls, and when the link came up. */
    private record Link(int target, long born) {
    }

    /**
     * Keyed by caster entity id, so each caster has at most one link.
     */
    private static final Map<Integer, Link> ACTIVE = new HashMap<>();

    private MarionetteClient() {
    }

    /** Apply one server notice. A new link for the same caster replaces the old one. */
    public static void handle(MarionetteFxPacket packet) {
        var level = Minecraft.getInstance().level;
        // With no level the notice is dropped, not kept for later.
        if (level == null) return;
        if (packet.on()) {
            // The arrival game time drives the fade-in.
            ACTIVE.put(packet.casterId(), new Link(packet.targetId(), level.getGameTime()));
        } else {
            ACTIVE.remove(packet.casterId());
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Nothing to draw means no per-frame work at all.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            // Links go with the level, since entity ids do not carry over to another one.
            ACTIVE.clear();
            return;
        }

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        // Shifts the origin to the camera. Positions are handed over in world coordinates.
        var world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        var layers = new VFXHelper.Layers();
        boolean any = false;

        for (var entry : ACTIVE.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            Entity target = level.getEntity(entry.getValue().target());
            // A link whose caster or target is not loaded, or whose target is dead, is skipped but
            // kept. It leaves only on an off notice, a level loss or a logout.
            if (!(caster instanceof LivingEntity puppeteer)
                    || target == null || !target.isAlive()) {
                continue;
            }
            // Age counts ticks plus the partial tick. For example, an age of 3 gives a fade of
            // 0.5.
            float age = (now - entry.getValue().born()) + pt;
            float fade = Mth.clamp(age / 6.0F, 0.0F, 1.0F); // fade in over the first six ticks
            VFXHelper.Firing.marionetteStrings(layers, world, cam,
                    hand(mc, puppeteer, pt), target.getPosition(pt),
                    target.getBbHeight(), target.getBbWidth(),
                    now + pt, fade, caster.getId() * 31L + target.getId());
            any = true;
        }
        // With nothing queued, the buffers are never touched.
        if (!any) return;

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /** Where the strings start: the caster's hand. */
    private static Vec3 hand(Minecraft mc, LivingEntity puppeteer, float pt) {
        boolean firstPerson = puppeteer == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
        // First person follows the view; otherwise the body's rotation.
        float yaw = (firstPerson ? puppeteer.getViewYRot(pt)
                : Mth.rotLerp(pt, puppeteer.yBodyRotO, puppeteer.yBodyRot)) * Mth.DEG_TO_RAD;
        // Yaw 0 gives forward (0, 0, 1) and right (-1, 0, 0).
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
        Vec3 feet = puppeteer.getPosition(pt);
        if (firstPerson) {
            // Ahead of the camera, to the right and slightly low.
            return puppeteer.getEyePosition(pt).add(right.scale(0.35)).add(forward.scale(0.5)).add(0.0, -0.30, 0.0);
        }
        // Third person: at 62% of body height, offset right by 70% of body width, and 0.35
        // forward.
        return feet.add(0.0, puppeteer.getBbHeight() * 0.62, 0.0)
                .add(right.scale(puppeteer.getBbWidth() * 0.70))
                .add(forward.scale(0.35));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids mean nothing on the next server.
        ACTIVE.clear();
    }
}
