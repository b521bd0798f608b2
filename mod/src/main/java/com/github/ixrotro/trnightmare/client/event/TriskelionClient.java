package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.TriskelionFxPacket;

import java.util.ArrayList;
import java.util.List;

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
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Receives the Triskelion FX packets and keeps each effect alive for its lifetime. Streamed kinds are
 * refreshed in place — their power eased toward the value the packet carries — rather than stacked.
 * Each frame this drives the {@link VFXHelper.Firing} routines that rebuild the effects from the live
 * clock, then drops what has expired.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class TriskelionClient {

    /**
     * One living effect. The packet's positions and parameters are kept so the effect is rebuilt every
     * frame; the mutable fields are updated by later packets.
     */
    private static final class Fx {
        final int entityId;
        final int targetId;
        final int kind;
        final Vec3 anchor;
        final Vec3 end;
        final float size;
        final long seed;
        final long born;
        int life;
        float power;
        float lastPower;
        /**
         * Age at the last refresh; shown() eases power over 5 ticks from it.
         */
        float refreshed;

        Fx(TriskelionFxPacket p, int life, long born) {
            this.entityId = p.entityId();
            this.targetId = p.targetId();
            this.kind = p.kind();
            this.anchor = new Vec3(p.x(), p.y(), p.z());
            this.end = new Vec3(p.ex(), p.ey(), p.ez());
            this.size = p.size();
            this.seed = p.seed();
            this.born = born;
            this.life = life;
            this.power = p.power();
            this.lastPower = p.power();
        }

        /** The power to draw now: the last reported value, approached over the refresh window. */
        float shown(float age) {
            // E.g. lastPower 0.2, power 1.0, refreshed 20, age 22 gives 0.52.
            return Mth.lerp(Mth.clamp((age - refreshed) / 5f, 0f, 1f), lastPower, power);
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    private TriskelionClient() {}

    // Kinds 0, 1 and 6 are refreshed in place; every other kind is a one-off stamp.
    private static boolean streams(int kind) {
        return kind == 0
            || kind == 1
            || kind == 6;
    }

    /** How long each kind lasts, in ticks. */
    private static int life(TriskelionFxPacket p) {
        return switch (p.kind()) {
            // Streams last at least 10 ticks so a short packet life still spans the gap between
            // refreshes.
            case 0, 1 -> Math.max(10, p.life()); // held open by the stream's refresh
            case 2 -> 26;
            case 5 -> 16;
            case 6 -> 14;
            case 7 -> 20;
            default -> Math.max(1, p.life());   // the packet's own lifetime
        };
    }

    /**
     * The running effect of this kind on the entity, or null. Kind 6 must also match the target;
     * kind 1 prefers a same-target match.
     */
    @Nullable
    private static Fx live(int entityId, int targetId, int kind, long now) {
        Fx other = null;
        for (Fx f : EFFECTS) {
            // Kind 6 is keyed by target too, so one caster can hold a separate mark on each
            // target.
            if (f.entityId == entityId && f.kind == kind
                && now >= f.born && now - f.born <= f.life) {
                if ((kind != 6 && kind != 1) || f.targetId == targetId) return f;
                if (kind == 1 && other == null) other = f;
            }
        }
        return other;
    }

    public static void handle(TriskelionFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        int kind = p.kind();

        if (streams(kind)) {
            Fx f = live(p.entityId(), p.targetId(), kind, now);
            // live() falls back to another target's stream for kind 1, so a match here may belong
            // to it; only a same-target stream is refreshed.
            if (f != null && (kind != 1 || f.targetId == p.targetId())) {
                // Ease the running stream toward the new power and extend its lifetime.
                float age = now - f.born;
                f.lastPower = f.shown(age);
                f.power = p.power();
                f.refreshed = age;
                f.life = (int) age + life(p);
                return;
            }
            // A stream held for another target closes within a few ticks.
            if (f != null) f.life = (int) Math.min(f.life, (now - f.born) + 4L);
        }
        // One kind-4 effect per target: a new one replaces the last rather than stacking.
        if (kind == 4) {
            // Removal comes before the add so the new shell survives.
            EFFECTS.removeIf(e -> e.kind == 4 && e.targetId == p.targetId());
        }
        EFFECTS.add(new Fx(p, life(p), now));
    }

    /** The caster's right hand in world space: forward along the flattened gaze, offset to the right. */
    private static Vec3 hand(Entity caster, float partial) {
        Vec3 look = caster.getViewVector(partial);
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves almost no horizontal part; ZERO avoids normalizing
        // it, and the hand then sits directly above the feet.
        forward = forward.lengthSqr() < 1.0e-6 ? Vec3.ZERO : forward.normalize();
        // Forward rotated a quarter turn in the horizontal plane, e.g. forward (0,0,1) gives right
        // (-1,0,0).
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        return caster.getPosition(partial)
            .add(0.0, caster.getBbHeight() * 0.62, 0.0)
            .add(forward.scale(0.45))
            .add(right.scale(0.30));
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
        VFXHelper.Layers layers = vfx.layers();

        // Expired effects are dropped before drawing, so nothing is drawn past its life.
        EFFECTS.removeIf(f -> now < f.born || now - f.born > f.life);
        for (Fx f : EFFECTS) {
            float age = (now - f.born) + partial;
            Entity caster = level.getEntity(f.entityId);
            // Kinds without a target carry an id that may resolve to no entity, which yields null.
            Entity target = level.getEntity(f.targetId);
            switch (f.kind) {
                case 0 -> {
                    // A vanished caster leaves the sigil where it opened.
                    Vec3 feet = caster != null && caster.isAlive() ? caster.getPosition(partial) : f.anchor;
                    VFXHelper.Firing.triskelionSigil(layers, world, camPos, feet, f.size, age, f.life, f.shown(age), f.seed);
                }
                case 1 -> {
                    // Drawn from the caster's hand to the target's heart while both are alive.
                    if (caster == null || target == null || !caster.isAlive() || !target.isAlive()) {
                        // Closing via life rather than removal lets the 4-tick fade play; min
                        // keeps an earlier end.
                        f.life = Math.min(f.life, (int) age + 4); // close within a few ticks
                        break;
                    }
                    Vec3 heart = target.getPosition(partial).add(0.0, target.getBbHeight() * 0.55, 0.0);
                    // A self-cast draws from the target's own heart instead of the hand.
                    Vec3 from = caster == target ? heart : hand(caster, partial);
                    VFXHelper.Firing.triskelionBenediction(layers, world, camPos, from, heart, target.getBbHeight(),
                        age, f.life, f.shown(age), f.seed);
                }
                case 2 ->
                    VFXHelper.Firing.triskelionPurification(layers, world, camPos, f.anchor, f.end, age, 16.0f,
                        f.power, f.seed);
                case 3 ->
                    VFXHelper.Firing.triskelionSanctuary(layers, world, camPos, f.anchor, f.size, age, f.life,
                        f.seed);
                case 4 -> {
                    // Follows its target; a vanished target leaves it above the anchor until it expires.
                    Vec3 center = target != null && target.isAlive()
                        ? target.getPosition(partial).add(0.0, target.getBbHeight() * 0.5, 0.0)
                        : f.anchor.add(0.0, f.size * 0.8, 0.0);
                    VFXHelper.Firing.triskelionMercyShell(layers, world, camPos, center, f.size, age, f.life, f.seed);
                }
                case 5 ->
                    VFXHelper.Firing.triskelionForesight(layers, world, camPos, f.anchor, f.end, f.size, age, f.seed);
                case 6 -> {
                    if (!(target instanceof LivingEntity living) || !living.isAlive()) {
                        // Truncating life to the current age removes the mark at the next tick's
                        // pass; it is skipped this frame.
                        f.life = Math.min(f.life, (int) age); // the mark dies with its host
                        break;
                    }
                    // Fades in over 3 ticks and out over the last 4, e.g. life 14, age 12 gives
                    // 0.5.
                    float alpha = Mth.clamp(age / 3.0f, 0.0f, 1.0f)
                        * Mth.clamp((f.life - age) / 4.0f, 0.0f, 1.0f);
                    Vec3 head = living.getPosition(partial).add(0.0, living.getBbHeight(), 0.0);
                    // Health fraction of the marked target.
                    float scale = living.getMaxHealth() > 0.0f
                        ? living.getHealth() / living.getMaxHealth() : 0.0f;
                    // Power is read as a flag here: above 0.5 selects the alternate mark.
                    VFXHelper.Firing.triskelionEyeMark(layers, world, camPos, head, scale, f.power > 0.5f, age, alpha);
                }
                case 7 -> {
                    // Follows a living target; otherwise stays at the anchor.
                    Vec3 feet = target != null && target.isAlive() ? target.getPosition(partial) : f.anchor;
                    // Power below 0.5 selects the alternate bloom.
                    VFXHelper.Firing.triskelionBloom(layers, world, camPos, feet, f.size, f.power < 0.5f, age, f.seed);
                }
                default -> { }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
