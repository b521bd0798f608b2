package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.TraceFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side driver for the trace effects. The server streams per-entity trace state as packets;
 * streamed kinds are refreshed in place and their progress is eased from what was shown toward the
 * newly received value. Each effect is drawn around a rig built from its entity (see {@link #rig}).
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class TraceClient {

    /**
     * Sentinel kind for the one-off completion flash; it is outside the packet kinds 0 to 8
     * handled here, so it never collides with a streamed or stamped effect.
     */
    private static final int COMPLETE = -1;

    private static final List<Fx> EFFECTS = new ArrayList<>();

    private static final class Fx {
        final int entityId;
        final int kind;
        final long seed;
        final long born;
        int life;
        float progress;
        /** Where the stream was drawn before its last refresh, so re-timing interpolates from it. */
        float lastProgress;
        /**
         * Age in ticks since birth at the last refresh; 0 on creation, where lastProgress equals
         * progress, so a new stream shows no easing.
         */
        float refreshed;
        /** Where the effect is drawn; kept from the last frame its entity was found. */
        VFXHelper.Firing.TraceRig rig;

        Fx(int entityId, int kind, int life, float progress, long seed, long born) {
            this.entityId = entityId;
            this.kind = kind;
            this.life = life;
            this.progress = progress;
            this.lastProgress = progress;
            this.seed = seed;
            this.born = born;
        }

        /** The progress to draw now: the last reported value, approached over the refresh window. */
        float shown(float age) {
            // Eases over 10 ticks from the last refresh, e.g. lastProgress 0.2, progress 0.6,
            // refreshed 30, age 35 gives 0.4.
            return Mth.lerp(Mth.clamp((age - refreshed) / 10f, 0f, 1f), lastProgress, progress);
        }
    }

    private TraceClient() {}

    private static int life(TraceFxPacket p) {
        return switch (p.kind()) {
            case 0, 1 -> 14; // analysis / Project — held open by the stream's refresh
            case 2 -> 30;      // body reinforcement
            case 3 -> 24;      // weapon reinforcement
            // Kind 4 takes the packet's life when it is above 1, otherwise 200 ticks.
            case 4 -> p.life() > 1 ? p.life() : 200;
            case 5 -> 40;      // Heroic
            case 6 -> 20;      // Fade
            case 7 -> 30;      // Archer
            case 8 -> 16;      // Projected
            default -> Math.max(1, p.life()); // other kinds take the packet's life
        };
    }

    @Nullable
    private static Fx live(int entityId, int kind, long now) {
        for (Fx f : EFFECTS) {
            // The age check matters because expired entries are only purged on the next render
            // pass; without it a dead stream could be refreshed back to life.
            if (f.entityId == entityId && f.kind == kind && now >= f.born && now - f.born <= f.life) return f;
        }
        return null;
    }

    public static void handle(TraceFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        int e = p.entityId();
        int kind = p.kind();

        if (kind == 0 || kind == 1) {
            Fx stream = live(e, kind, now);
            // The flash is added only when analysis first reaches 1: later packets find the stream
            // already at 1. With no live stream, every packet at 1 adds a flash.
            if (kind == 0 && p.progress() >= 1f && (stream == null || stream.progress < 1f)) {
                EFFECTS.add(new Fx(e, COMPLETE, 20, 1f, p.seed(), now));
            }
            if (stream != null) {
                float age = now - stream.born;
                // Must be read before progress and refreshed change, or the ease would restart
                // from the new target and the bar would jump.
                stream.lastProgress = stream.shown(age); // re-time from what is on screen
                stream.progress = p.progress();
                stream.refreshed = age;
                // Life counts from birth, so the stream expires one kind window after its last
                // packet, e.g. age 40 gives life 54.
                stream.life = (int) age + life(p);
                return;
            }
        }
        // Only the entity's Project stream ends; its analysis stream and other kinds remain.
        if (kind == 8) EFFECTS.removeIf(f -> f.entityId == e && f.kind == 1); // Projected ends the Project stream
        // These kinds replace the entity's previous effect of the same kind; all other kinds
        // stack.
        if (kind == 4 || kind == 5 || kind == 2 || kind == 3 || kind == 7) {
            EFFECTS.removeIf(f -> f.entityId == e && f.kind == kind);
        }
        EFFECTS.add(new Fx(e, kind, life(p), p.progress(), p.seed(), now));
    }

    private static VFXHelper.Firing.TraceRig rig(Minecraft mc, Entity ent, float partial) {
        float viewYaw = ent.getViewYRot(partial);
        float bodyYaw = viewYaw;
        boolean mainRight = true;
        if (ent instanceof LivingEntity le) {
            // The body turns slower than the gaze — read it as rendered.
            bodyYaw = Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot);
            mainRight = le.getMainArm() == HumanoidArm.RIGHT;
        }
        // First person when this entity is the camera and the camera is in first-person mode.
        boolean firstPerson = ent == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        return VFXHelper.Firing.traceRig(ent.getPosition(partial), ent.getBbHeight(), bodyYaw, viewYaw,
            ent.getViewXRot(partial), mainRight, firstPerson);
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
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // now < born also drops entries left from a clock that went backwards.
        EFFECTS.removeIf(f -> now < f.born || now - f.born > f.life);
        for (Fx f : EFFECTS) {
            Entity ent = level.getEntity(f.entityId);
            // A missing entity keeps its last rig; one never seen is not drawn.
            if (ent != null) f.rig = rig(mc, ent, partial);
            if (f.rig == null) continue;
            // The partial tick keeps motion smooth between game ticks.
            float age = (now - f.born) + partial;
            vfx.seed(f.seed);
            switch (f.kind) {
                case COMPLETE -> vfx.effects().traceComplete(f.rig, age);
                case 0 -> vfx.effects().traceAnalysis(f.rig, age, f.life, f.shown(age));
                case 1 -> vfx.effects().traceProject(f.rig, age, f.life, f.shown(age));
                case 2 -> vfx.effects().traceReinforceBody(f.rig, age);
                // The threshold allows for float rounding in a progress meant to be 1.
                case 3 -> vfx.effects().traceReinforceWeapon(f.rig, age, f.progress >= 0.999f);
                case 4 -> vfx.effects().traceAvalon(f.rig, age, f.life);
                case 5 -> vfx.effects().traceHeroic(f.rig, age);
                case 6 -> vfx.effects().traceFade(f.rig, age);
                case 7 -> vfx.effects().traceArcher(f.rig, age);
                case 8 -> vfx.effects().traceProjected(f.rig, age);
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
