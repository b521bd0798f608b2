package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.demon.DemonArt;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.DemonArtFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The demon arts drawn on the client from {@link DemonArtFxPacket}s: each
 * effect is built in local space around its anchor and drawn through one
 * matrix per effect.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DemonArtClient {
    private DemonArtClient() {
    }

    /** A live effect: its packet, the art it shows, and the tick it arrived. */
    private record Active(DemonArtFxPacket packet, DemonArt art, long born) {
    }

    private static final List<Active> ACTIVE = new ArrayList<>();

    /** How many ticks an effect keeps drawing past the art's own life. */
    private static final int LINGER = 16;

    /** Starts drawing the effect carried by the packet. */
    public static void add(DemonArtFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // The art is resolved once, on arrival. With no level, the packet is dropped.
            ACTIVE.add(new Active(packet, DemonArt.byIndex(packet.art()), level.getGameTime()));
        }
    }

    /** How long the effect is drawn: the art's own life plus the linger. */
    private static int life(Active active) {
        // An art with a life of 40 is drawn for 56 ticks.
        return active.art().life() + LINGER;
    }

    /**
     * Whether the effect is anchored on its caster and moves with him.
     * Everything else stays at the point the packet came with.
     */
    private static boolean follows(DemonArt art) {
        return art == DemonArt.INFERNAL_BREATH
                || art == DemonArt.VOID_RAY
                || art == DemonArt.DARK_BURN;
    }

    /** Where the effect sits in the world: the caster live, or the point it came with. */
    private static Vec3 anchor(Active active, Entity caster, float partial) {
        return follows(active.art()) && caster != null
                ? caster.getPosition(partial)
                : active.packet().a();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            ACTIVE.clear();
            return;
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // Effects born after now are dropped as well, which covers game time going backwards.
        ACTIVE.removeIf(a -> now < a.born() || now - a.born() > life(a));
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        boolean drew = false;
        for (Active active : ACTIVE) {
            float t = (now - active.born()) + partial;
            Entity caster = level.getEntity(active.packet().caster());
            // caster may be null. Then even following arts use the packet's point.
            Vec3 anchor = anchor(active, caster, partial);
            // One matrix per effect: built in local space, drawn at anchor minus camera.
            Matrix4f matrix = new Matrix4f().translate(
                    (float) (anchor.x - camPos.x),
                    (float) (anchor.y - camPos.y),
                    (float) (anchor.z - camPos.z));
            // Each effect gets its own Layers, because each is emitted with its own matrix.
            VFXHelper.Layers layers = new VFXHelper.Layers();
            // Everything handed to draw is relative to the anchor. local is the camera seen from
            // the anchor.
            draw(layers, level, active, caster, anchor, camPos.subtract(anchor), t, partial);
            layers.emit(buffers, matrix);
            drew = true;
        }
        if (drew) {
            // All effects share the buffers, so they are flushed once at the end.
            VFXHelper.Layers.endBatch(buffers);
        }
    }

    private static void draw(
            VFXHelper.Layers layers, ClientLevel level, Active active, Entity caster,
            Vec3 anchor, Vec3 local, float t, float partial
    ) {
        DemonArtFxPacket p = active.packet();
        long seed = p.seed();
        switch (active.art()) {
            case INFERNAL_BREATH -> {
                // Without a loaded caster, the breath draws nothing but stays listed until it
                // expires.
                if (caster != null) {
                    Vec3 look = caster.getViewVector(partial);
                    // The mouth is 0.6 blocks ahead of the eyes and 0.2 blocks down, relative to
                    // the anchor.
                    Vec3 mouth = caster.getEyePosition(partial)
                            .add(look.scale(0.6))
                            .add(0, -0.2, 0)
                            .subtract(anchor);
                    VFXHelper.Firing.redDemonBreath(layers, null, local,
                            mouth, look, t, 40f, p.size(), (float) p.b().x, seed);
                }
            }
            case GREY_RAY -> VFXHelper.Firing.greyDemonBeam(
                    layers, null, local,
                    Vec3.ZERO, p.b().subtract(anchor),
                    t, 12f, p.size(), seed);
            case VOID_RAY -> {
                if (caster != null) {
                    // The beam starts in front of the caster's face and stops at the first block it hits.
                    Vec3 muzzle = caster.getEyePosition(partial)
                            .add(caster.getViewVector(partial).scale(0.6))
                            .add(0, -0.2, 0);
                    Vec3 look = caster.getViewVector(partial);
                    // The ray is p.size() blocks long, stops at block colliders, and ignores
                    // fluids.
                    BlockHitResult hit = level.clip(new ClipContext(
                            muzzle, muzzle.add(look.scale(p.size())),
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE,
                            caster));
                    // On a miss, the beam runs its full length.
                    Vec3 impact = hit.getType() == HitResult.Type.MISS
                            ? muzzle.add(look.scale(p.size()))
                            : hit.getLocation();
                    VFXHelper.Firing.barujaBeam(layers, null, local,
                            muzzle.subtract(anchor), impact.subtract(anchor),
                            t, 46f, 0.95f, seed);
                }
            }
            case DARK_BURN -> {
                if (caster != null) {
                    Vec3 look = caster.getViewVector(partial);
                    Vec3 mouth = caster.getEyePosition(partial)
                            .add(look.scale(0.6))
                            .add(0, -0.2, 0)
                            .subtract(anchor);
                    VFXHelper.Firing.hendricksonHellblaze(layers, null, local,
                            mouth, look, t, 30f, p.size(), seed);
                }
            }
            default -> {
            }
        }
    }
}
