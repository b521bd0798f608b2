/*
 * Holds a single list of Forest Guardian effects, each stamped with the game time it arrived, and
 * draws them each frame after particles. handle keeps at most one running charge per entity: kind
 * 0 replaces that entity's charge and kind 1 only removes it. The render handler expires entries
 * by per-kind lifetimes from Fx.life, then draws by kind. Kind 0 follows the entity's eyes, and
 * kinds 2 through 5 use the packet positions. Other kinds are stored but draw nothing until they
 * expire.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.network.play2client.ForestGuardianFxPacket;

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
 * Forest Guardian visual effects: the cannon charge and beam, the stampede,
 * and the slams.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ForestGuardianClient {
    /**
     * Lifetime in ticks. It is fixed for the beam (2), stampede (3) and slams (4, 5); any other
     * kind uses the packet life plus 10, with a minimum of 1. For example, life 40 gives 50.
     */
    private record Fx(ForestGuardianFxPacket packet, long born) {
        int life() {
            return switch (packet.kind()) {
                case 2 -> 18;
                case 3 -> 34;
                case 4, 5 -> 14;
                default -> Math.max(1, packet.life() + 10);
            };
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    private ForestGuardianClient() {
    }

    public static void handle(ForestGuardianFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // A new charge or a charge end replaces any running charge of the same entity.
        if (packet.kind() == 1
                || packet.kind() == 0) {
            // Only kind 0 entries are removed, so beams, stampedes and slams from the same entity
            // keep running.
            EFFECTS.removeIf(fx -> fx.packet.kind() == 0
                    && fx.packet.entityId() == packet.entityId());
            if (packet.kind() == 1) {
                return;
            }
        }
        EFFECTS.add(new Fx(packet, level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        // Drops entries born in the future or older than their lifetime.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life());
        for (Fx fx : EFFECTS) {
            float age = (now - fx.born) + partial;
            ForestGuardianFxPacket p = fx.packet;
            vfx.seed(p.seed());
            switch (p.kind()) {
                case 0 -> {
                    Entity entity = level.getEntity(p.entityId());
                    if (entity == null) {
                        // This continue skips to the next effect in the for loop. The charge stays
                        // queued while its entity is unloaded.
                        continue;
                    }
                    Vec3 look = entity.getViewVector(partial);
                    // The charge centers 0.9 blocks ahead of the eyes along the look vector and
                    // 0.35 below them.
                    Vec3 center = entity.getEyePosition(partial).add(look.scale(0.9D)).subtract(0.0D, 0.35D, 0.0D);
                    // size serves as the charge duration here. For example, size 20 at age 5 gives
                    // 0.25, and a size of 0 or less is shown fully charged at once.
                    float progress = p.size() <= 0.0F ? 1.0F : age / p.size();
                    vfx.effects().forestCannonCharge(center, look, age, progress,
                            Math.max(0.8F, entity.getBbHeight() / 1.8F));
                }
                case 2 -> vfx.effects().forestCannonBeam(p.a(), p.b(), age, p.size());
                // The stampede's last flag is true whenever the packet life is positive.
                case 3 -> vfx.effects().forestStampede(p.a(), age, p.size(), p.life() > 0);
                // Kinds 4 and 5 draw the same slam and differ only in the last flag.
                case 4 -> vfx.effects().forestSlam(p.a(), age, p.size(), false);
                case 5 -> vfx.effects().forestSlam(p.a(), age, p.size(), true);
                default -> {
                }
            }
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
