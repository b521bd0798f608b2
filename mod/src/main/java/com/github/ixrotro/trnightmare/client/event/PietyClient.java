/*
 * Keeps piety FX packets together with the game time they arrived and draws them in the
 * AFTER_PARTICLES stage, a proclamation for kind 0 and a mark otherwise. Each frame prunes expired
 * effects, refreshes each effect's feet and height from its entity when that entity is loaded, and
 * skips effects whose entity has never been seen. All effects share one VFXBuilder whose seed is
 * set per effect, then it is emitted and flushed once.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.network.play2client.PietyFxPacket;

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

/** Client consumer for piety FX: proclamation and mark. Each FX follows its
 *  entity while it is visible and keeps the last known position otherwise. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class PietyClient {

    /**
     * feet stays null until the entity is first resolved; height defaults to 1.8 until then.
     */
    private static final class Fx {
        final PietyFxPacket packet;
        final long born;
        Vec3 feet;
        float height = 1.8f;

        Fx(PietyFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }

        int life() {
            // Kind 0 (proclamation) lasts 50 ticks, any other kind 44.
            return packet.kind() == 0 ? 50 : 44;
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    private PietyClient() {}

    public static void handle(PietyFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            EFFECTS.add(new Fx(packet, level.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Leaving the level drops all pending effects so none carry into the next one.
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate(
                (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // Pruning also drops entries born after now, since their age would be negative.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life());
        for (Fx fx : EFFECTS) {
            Entity entity = level.getEntity(fx.packet.entityId());
            if (entity != null) {
                fx.feet = entity.getPosition(partial);
                fx.height = entity.getBbHeight();
            }
            // An effect whose entity was never loaded has no position to draw at.
            if (fx.feet == null) {
                continue;
            }
            float age = now - fx.born + partial;
            // The seed must be set before each effect call, because the builder is shared by all
            // effects.
            vfx.seed(fx.packet.seed());
            if (fx.packet.kind() == 0) {
                // The proclamation runs from the feet to 0.7 above the head; the mark sits 0.35
                // above the head.
                vfx.effects().pietyProclaim(fx.feet,
                        fx.feet.add(0, fx.height + 0.7, 0),
                        age, fx.packet.size());
            } else {
                vfx.effects().pietyMark(fx.feet.add(0, fx.height + 0.35, 0),
                        age, fx.packet.size());
            }
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        vfx.emit(buffers, world);
        // flush follows emit to end the batch for this frame.
        vfx.flush(buffers);
    }
}
