/*
 * Turns Herritt Lord effect packets into short-lived world-space visuals. handle keeps a static
 * list of Fx entries and, depending on the packet kind, refreshes an entry in place, replaces an
 * older one or appends a new one, stamping each with the game tick it arrived. onRenderLevelStage
 * runs after the particle pass and drops entries whose age is past their life. It moves
 * caster-bound kinds onto the caster's interpolated position and hand rig, hands each kind to its
 * VFXHelper.Firing emitter and flushes one batch. A nested mod-bus subscriber registers the
 * illusion entity renderer.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.render.HerrittIllusionRenderer;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.HerrittLordFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.InvasionRegistration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client side of the Herritt Lord. Each {@link HerrittLordFxPacket} becomes a short lived
 * effect that is drawn in world space after the particle pass. This class never reads gameplay
 * state, it only renders what the server sent.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class HerrittLordClient {
    private HerrittLordClient() {
    }

    /**
     * Renderer registration is a mod-bus event, so it needs its own subscriber, separate from the
     * outer class's game-bus render hook.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) InvasionRegistration.HERRITT_ILLUSION.get(), HerrittIllusionRenderer::new);
    }
    }

    /** One live effect. */
    private static final class Fx {
        final int entityId;
        final int kind;
        final long seed;
        /**
         * Game tick of creation; every age, life check and refresh time is measured from it.
         */
        final long born;
        final float width;
        final float height;
        /**
         * Ticks after born before the entry is pruned; charge meters rewrite it on each refresh,
         * so it is not fixed.
         */
        int life;
        float progress;
        /** Value shown at the last refresh and the age it came at, for interpolating between charge sync packets. */
        float lastProgress;
        /**
         * Age in ticks at the last refresh, 0 until one happens.
         */
        float refreshed;
        /**
         * Last known world position; following kinds overwrite it each frame while the caster is
         * alive, otherwise it keeps the packet's value.
         */
        Vec3 pos;

        Fx(HerrittLordFxPacket packet, int life, long born) {
            entityId = packet.entityId();
            kind = packet.kind();
            seed = packet.seed();
            this.born = born;
            width = packet.width();
            height = packet.height();
            this.life = life;
            progress = packet.progress();
            // Starting lastProgress equal to progress makes shown() return a constant until the
            // first refresh.
            lastProgress = packet.progress();
            pos = new Vec3(packet.x(), packet.y(), packet.z());
        }

        /** Charge value to draw at {@code age} ticks, smoothed between sync packets. */
        float shown(float age) {
            // The blend runs over five ticks from the last refresh: with lastProgress 0.2,
            // progress 0.6, refreshed 10 and age 12.5, t is 0.5 and the meter shows 0.4; from age
            // 15 on it holds 0.6.
            return Mth.lerp(Mth.clamp((age - refreshed) / 5f, 0f, 1f), lastProgress, progress);
        }
    }

    /**
     * Live effects in arrival order, filled by handle and pruned and read by the render hook.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    /**
     * Known kinds get fixed lives in ticks; any other kind uses the packet's own life, raised to
     * at least 1.
     */
    private static int life(HerrittLordFxPacket packet) {
        return switch (packet.kind()) {
            case 0 -> 60;
            case 1 -> 34;
            case 2 -> 40;
            case 3, 4, 5 -> 24;
            case 6 -> 18;
            case 7 -> 10;
            default -> Math.max(1, packet.life());
        };
    }

    /**
     * With no level loaded the packet is dropped, since there is no game tick to stamp it with.
     */
    public static void handle(HerrittLordFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();

        // One charge meter per body, refreshed in place rather than stacked.
        if (packet.kind() == 7) {
            // Only a meter still within its life is refreshed; an expired one awaiting removal
            // falls through, and a fresh entry is added.
            for (Fx fx : EFFECTS) {
                if (fx.entityId == packet.entityId() && fx.kind == 7
                        && now - fx.born <= fx.life) {
                    // Taking the currently shown value before replacing progress starts the next
                    // blend from what is on screen, so a refresh mid-blend does not jump.
                    fx.lastProgress = fx.shown(now - fx.born);
                    fx.progress = packet.progress();
                    fx.refreshed = now - fx.born;
                    // Life becomes current age plus 10, so the meter lasts 10 ticks past its
                    // latest sync: born at 100 and refreshed at 108, life becomes 18 and it
                    // expires after tick 118 unless synced again.
                    fx.life = (int) (now - fx.born) + 10;
                    return;
                }
            }
        }
        // A new nightmare field drops the caster's lingering charge meter.
        if (packet.kind() == 0) {
            EFFECTS.removeIf(fx -> fx.entityId == packet.entityId()
                    && fx.kind == 7);
        }

        // Mind ward, doll army and grand illusion replace their earlier self for the same caster.
        if (packet.kind() == 6
                || packet.kind() == 1
                || packet.kind() == 2) {
            // The lambda compares against packet.kind(), so only the same kind for the same caster
            // is removed; other kinds keep stacking.
            EFFECTS.removeIf(fx -> fx.entityId == packet.entityId() && fx.kind == packet.kind());
        }
        EFFECTS.add(new Fx(packet, life(packet), now));
    }

    /** The hand and eye of a body. */
    private static VFXHelper.Firing.TraceRig rig(Minecraft mc, Entity entity, float pt) {
        // A non-living entity has no separate body yaw, so body and view yaw stay equal and the
        // main arm stays right.
        float viewYaw = entity.getViewYRot(pt);
        float bodyYaw = viewYaw;
        boolean mainRight = true;
        if (entity instanceof LivingEntity living) {
            bodyYaw = Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot);
            mainRight = living.getMainArm() == HumanoidArm.RIGHT;
        }
        // First person applies only to the camera entity in a first-person camera mode; every
        // other body gets the third-person hand.
        boolean firstPerson = entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        return VFXHelper.Firing.traceRig(entity.getPosition(pt), entity.getBbHeight(),
                bodyYaw, viewYaw, entity.getViewXRot(pt), mainRight, firstPerson);
    }

    /** True for the effects that ride on the caster and must follow when they move. */
    private static boolean follows(int kind) {
        return kind == 7
                || kind == 0
                || kind == 1
                || kind == 2
                || kind == 6;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Without a level the list is emptied, so effects from a world that is gone cannot
            // reappear against the next world's ticks.
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;
        long now = level.getGameTime();
        // Entries born after now, as when game time moves backwards, are pruned along with those
        // past their life.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life);

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        // Translating by the negated camera position makes the world coordinates handed to the
        // emitters camera-relative.
        Matrix4f world = new Matrix4f().translate(
                (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        VFXHelper.Layers layers = vfx.layers();
        Vec3 cam = vfx.camera();

        for (Fx fx : EFFECTS) {
            // Adding the partial tick keeps motion smooth between game ticks.
            float age = (float) (now - fx.born) + partial;
            Entity entity = level.getEntity(fx.entityId);
            // Effects that ride on the caster read its own hand and eye, drawn at the caster's
            // current position.
            VFXHelper.Firing.TraceRig rig = null;
            // A dead or unloaded caster, or a kind that does not follow, leaves fx.pos unchanged,
            // so the effect stays where it was last seen.
            if (entity != null && entity.isAlive() && follows(fx.kind)) {
                fx.pos = entity.getPosition(partial);
                rig = rig(mc, entity, partial);
            }
            if (rig == null) {
                // The fallback rig sits at the effect's position with yaw and pitch 0,
                // right-handed and third person, and a height of at least 0.5 so a zero-height
                // packet still gets a usable eye.
                rig = VFXHelper.Firing.traceRig(fx.pos, Math.max(0.5f, fx.height),
                        0f, 0f, 0f, true, false);
            }
            switch (fx.kind) {
                case 0 ->
                    VFXHelper.Firing.herrittNightmareField(layers, world, cam, fx.pos, fx.width,
                            age, fx.life, fx.progress > 0.5f, fx.seed);
                case 1 ->
                    VFXHelper.Firing.herrittDollArmy(layers, world, cam, rig, fx.width, age,
                            fx.progress, fx.seed);
                case 2 ->
                    VFXHelper.Firing.herrittGrandIllusion(layers, world, cam, rig, fx.width, age,
                            fx.seed);
                case 3 ->
                    VFXHelper.Firing.herrittIllusionBurst(layers, world, cam, fx.pos, fx.width,
                            fx.height, age, 0, fx.seed);
                case 4 ->
                    VFXHelper.Firing.herrittIllusionBurst(layers, world, cam, fx.pos, fx.width,
                            fx.height, age, 1, fx.seed);
                case 5 ->
                    VFXHelper.Firing.herrittIllusionBurst(layers, world, cam, fx.pos, fx.width,
                            fx.height, age, 2, fx.seed);
                case 6 ->
                    VFXHelper.Firing.herrittMindWard(layers, world, cam, fx.pos,
                            entity != null ? (double) entity.getBbHeight() : fx.height,
                            entity != null ? (double) entity.getBbWidth() : fx.width, age, fx.seed);
                case 7 ->
                    VFXHelper.Firing.herrittNightmareCharge(layers, world, cam, rig, fx.width, age,
                            fx.life, fx.shown(age), fx.seed);
                default -> {
                }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // All queued geometry is emitted with the same camera-relative matrix, then the level
        // buffers are flushed once.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
