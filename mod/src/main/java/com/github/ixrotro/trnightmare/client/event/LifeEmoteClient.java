/*
 * Shows short emotes above entities and longer wedding effects around them, both triggered by
 * server packets. handle files kind 4 packets into a wedding queue capped at 4 and every other
 * kind into an emote queue capped at 64, keeping one entry per target entity and dropping the
 * oldest when full. Each AFTER_PARTICLES pass prunes emotes after 32 ticks and weddings after 90,
 * follows each target's interpolated position while it is loaded and draws everything through one
 * VFXBuilder. Losing the level clears both queues.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.LifeEmoteFxPacket;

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

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class LifeEmoteClient {
    private static final class Emote {
        final LifeEmoteFxPacket packet;
        final long born;
        /**
         * Last known position; null until the target has been found once, and kept when the target
         * later unloads so the effect stays where it was.
         */
        Vec3 center;
        /**
         * Size used only until the target is first found.
         */
        float size = .5f;
        Emote(LifeEmoteFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }
    }

    private static final List<Emote> EMOTES = new ArrayList<>();
    private static final int MAX_EMOTES = 64;
    private static final List<Emote> WEDDINGS = new ArrayList<>();
    private static final int MAX_WEDDINGS = 4;

    private LifeEmoteClient() {}

    public static void handle(LifeEmoteFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        /* Kind 4 is a wedding; it has its own queue. */
        if (packet.kind() == 4) {
            // A new packet for the same target replaces its old entry instead of stacking.
            WEDDINGS.removeIf(e -> e.packet.targetId() == packet.targetId());
            // When full, the oldest entry, at index 0, is dropped to make room.
            if (WEDDINGS.size() >= MAX_WEDDINGS) WEDDINGS.remove(0);
            WEDDINGS.add(new Emote(packet, level.getGameTime()));
            return;
        }
        EMOTES.removeIf(e -> e.packet.targetId() == packet.targetId());
        if (EMOTES.size() >= MAX_EMOTES) EMOTES.remove(0);
        EMOTES.add(new Emote(packet, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) { EMOTES.clear(); WEDDINGS.clear(); return; }
        if (EMOTES.isEmpty() && WEDDINGS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        EMOTES.removeIf(e -> now < e.born || now - e.born > 32f);
        for (Emote emote : EMOTES) {
            Entity target = level.getEntity(emote.packet.targetId());
            if (target != null) {
                // Placed .35 blocks above the top of the bounding box.
                emote.center = target.getPosition(partial).add(0, target.getBbHeight() + .35, 0);
                // Height times .28 held within .45 to 1.2; a 1.8-block-tall entity gives .504.
                emote.size = Math.max(.45f, Math.min(1.2f, target.getBbHeight() * .28f));
            }
            if (emote.center == null) continue;
            // Each emote reseeds the shared builder with its packet seed before drawing.
            vfx.seed(emote.packet.seed()).effects().lifeEmote(emote.center, now - emote.born + partial, emote.size, emote.packet.kind());
        }

        WEDDINGS.removeIf(e -> now < e.born || now - e.born > 90f);
        for (Emote emote : WEDDINGS) {
            Entity target = level.getEntity(emote.packet.targetId());
            if (target != null) {
                // Weddings sit at the entity's own position, with no height offset.
                emote.center = target.getPosition(partial);
                // Width times 2.5 plus 1, held within 1.6 to 3.5; a width of .6 gives 2.5.
                emote.size = Math.max(1.6f, Math.min(3.5f, target.getBbWidth() * 2.5f + 1f));
            }
            if (emote.center == null) continue;
            vfx.seed(emote.packet.seed()).effects().lifeWedding(emote.center, now - emote.born + partial, emote.size);
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
