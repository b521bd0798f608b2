/*
 * Keeps a short list of damage cap sparks sent by the server and draws them each frame. handle
 * stamps each packet with the current game time and appends it, so the list stays in arrival
 * order. The render handler drops expired entries by that stamp, gives each spark a fractional
 * age, and emits all of them through one VFXHelper.Layers.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.DamageCapFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Consumes {@link DamageCapFxPacket}: each packet spawns a spark at its
 * position, which ages out after a few ticks and is rendered in one batch
 * at the AFTER_PARTICLES stage.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DamageCapClient {

    private record Fx(DamageCapFxPacket packet, long born) {}

    private static final int MAX_EFFECTS = 64;
    private static final List<Fx> EFFECTS = new ArrayList<>();

    private DamageCapClient() {}

    public static void handle(DamageCapFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Entries are appended in arrival order, so index 0 is always the oldest; removing it
        // first caps the list at 64 sparks.
        if (EFFECTS.size() >= MAX_EFFECTS) EFFECTS.remove(0); // drop the oldest when full
        EFFECTS.add(new Fx(p, level.getGameTime()));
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
        // A spark born at tick 100 still draws at tick 109 and is dropped at 110. A birth tick
        // later than now, as after a game time reset, is dropped too.
        EFFECTS.removeIf(fx -> now - fx.born > 9 || now < fx.born);
        if (EFFECTS.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        for (Fx e : EFFECTS) {
            DamageCapFxPacket p = e.packet;
            // Adding the partial tick makes the spark animate smoothly between ticks.
            VFXHelper.Firing.damageCapSpark(layers, null, cam, p.at(), p.size(),
                    (now - e.born) + partial, p.seed());
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }
}
