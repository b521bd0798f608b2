/*
 * Queues Earthstar strike effects with their arrival tick and draws them each frame at the
 * after-particles stage. A meteor (kind 0) flies and then plays its impact. An iceberg (kind 2)
 * forms, falls and then plays its impact. Any other kind draws a quake ripple over ground columns
 * scanned once and cached. After the queued effects, every rendered living entity is checked for
 * the chant, gravity field and gravity pin mob effects; `CHANTS` remembers when each chant was
 * first seen so its charge fill can ramp. Geometry collects in one `VFXHelper.Layers` and is
 * emitted only if something was drawn.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar.GravityBreakMagic;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.EarthstarFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side keeper for the Earthstar visuals: meteor and iceberg strikes in
 * flight and at impact, the quake ripple, and the per-entity chant, gravity
 * field and gravity pin effects driven by their mob effects.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class EarthstarClient {

    /** Ice palette used by the iceberg strike. */
    private static final int[] ICE = VFXHelper.Colors.GLACIER_ICE[0];

    /**
     * Visual scale for the flying meteor and the iceberg.
     */
    private static final float METEOR_SIZE = 2.2F;
    private static final float ICEBERG_SIZE = 4.5F;
    /**
     * Ticks the impact keeps playing after landing; it is added to the life of strike kinds.
     */
    private static final float IMPACT_LIFE = 70.0F;
    /** Fraction of the duration the iceberg spends forming at its start
     *  before it falls. */
    private static final float ICEBERG_FORMING = 0.35F;

    /**
     * Snapshot of a packet plus its arrival tick; only `columns` changes after construction.
     */
    private static final class Fx {
        final int kind;
        final Vec3 start;
        final Vec3 end;
        final int duration;
        final float radius;
        final long seed;
        final long born;
        /** Ground columns for the quake ripple, scanned on first render. */
        VFXHelper.Textured.Column[] columns;

        Fx(EarthstarFxPacket packet, long born) {
            kind = packet.kind();
            start = packet.start();
            end = packet.end();
            duration = packet.duration();
            radius = packet.radius();
            seed = packet.seed();
            this.born = born;
        }

        /** Meteor (0) and iceberg (2) strikes keep their impact after landing. */
        float life() {
            // E.g. a meteor with duration 30 is removed after 100 ticks, while a quake lasts
            // exactly its duration.
            return kind != 0 && kind != 2 ? duration : duration + IMPACT_LIFE;
        }
    }

    private static final List<Fx> FX = new ArrayList<>();

    /** Per-entity chant start time for the charge fill ramp (weak-keyed;
     *  pruned when the effect drops). */
    private static final Map<LivingEntity, Float> CHANTS = new MapMaker().weakKeys().makeMap();

    private EarthstarClient() {}

    public static void handle(EarthstarFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            FX.add(new Fx(p, level.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // `getEffect` needs these holders bound, so until they are, nothing from this class draws,
        // queued strikes included.
        if (!NightmareMobEffects.EARTHSTAR_CHANT.isBound() || !NightmareMobEffects.GRAVITY_FIELD.isBound() || !NightmareMobEffects.GRAVITY_PIN.isBound()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level, queued effects are discarded.
        if (level == null) {
            FX.clear();
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        boolean drew = false;

        // `now < fx.born` drops entries stamped ahead of the current game time.
        FX.removeIf(fx -> now < fx.born || now - fx.born > fx.life());
        for (Fx fx : FX) {
            float t = (now - fx.born) + partial;
            drew = true;
            if (fx.kind == 0) {
                Vec3 dir = fx.end.subtract(fx.start).normalize();
                if (t < fx.duration) {
                    float k = t / fx.duration;
                    // The path starts at 0.4 of full speed and speeds up, e.g. k = 0.5 gives 0.2 +
                    // 0.15 = 0.35 of the way; k = 1 reaches the end.
                    Vec3 pos = fx.start.lerp(fx.end, 0.4F * k + 0.6F * k * k);
                    VFXHelper.Firing.meteor(layers, world, camPos, pos, dir, t, METEOR_SIZE, fx.seed);
                } else {
                    // The impact is drawn in a frame centred on the landing point, so the camera
                    // position is also passed relative to it.
                    Matrix4f m = new Matrix4f(world).translate((float) fx.end.x, (float) fx.end.y, (float) fx.end.z);
                    VFXHelper.Firing.meteorImpact(layers, m, camPos.subtract(fx.end), t - fx.duration, IMPACT_LIFE, fx.radius, fx.seed, level, fx.end);
                }
            } else if (fx.kind == 2) {
                Vec3 dir = fx.end.subtract(fx.start).normalize();
                // E.g. with duration 40 the iceberg forms for 14 ticks and falls for 26.
                float forming = fx.duration * ICEBERG_FORMING;
                if (t < forming) {
                    /* Grow in place at the start before the fall. */
                    float form = VFXHelper.MathHelper.easeOutCubic(t / forming);
                    VFXHelper.Firing.iceberg(layers, world, camPos, fx.start, dir, t, ICEBERG_SIZE * form, 0.0F, ICE,
                            fx.seed);
                } else if (t < fx.duration) {
                    // `k` runs 0 to 1 over the fall and is also passed to the iceberg as its
                    // progress.
                    float k = (t - forming) / (fx.duration - forming);
                    /* Accelerate toward the end of the fall. */
                    Vec3 pos = fx.start.lerp(fx.end, 0.25F * k + 0.75F * k * k);
                    VFXHelper.Firing.iceberg(layers, world, camPos, pos, dir, t, ICEBERG_SIZE, k, ICE, fx.seed);
                } else {
                    Matrix4f m = new Matrix4f(world).translate((float) fx.end.x, (float) fx.end.y, (float) fx.end.z);
                    VFXHelper.Firing.icebergImpact(layers, m, camPos.subtract(fx.end), t - fx.duration, IMPACT_LIFE, fx.radius, ICE,
                            fx.seed, level, fx.end);
                }
            } else {
                /* Quake: ripple rings over the ground columns around the
                   epicentre, out to fx.radius. */
                if (fx.columns == null) {
                    // Scanning once and caching on the effect avoids rescanning the ground every
                    // frame.
                    fx.columns = VFXHelper.Textured.scanColumns(level, fx.end, fx.radius);
                }
                Matrix4f m = new Matrix4f(world).translate((float) fx.end.x, (float) fx.end.y, (float) fx.end.z);
                // The ripple fades over the last 10 ticks, e.g. with duration 60 it is full until
                // tick 50 and gone at 60.
                float quakeFade = 1.0F - VFXHelper.MathHelper.smoothstep(fx.duration - 10.0F, fx.duration, t);
                VFXHelper.Firing.quakeRipple(layers, m, camPos.subtract(fx.end), fx.columns, t, fx.radius, 0.9F, 3, quakeFade, fx.seed);
            }
        }

        /* Per-entity chant and gravity effects, pruned the frame the effect drops. */
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity entity)) {
                continue;
            }
            MobEffectInstance chant = entity.getEffect(NightmareMobEffects.EARTHSTAR_CHANT);
            MobEffectInstance field = entity.getEffect(NightmareMobEffects.GRAVITY_FIELD);
            MobEffectInstance pin = entity.getEffect(NightmareMobEffects.GRAVITY_PIN);
            if (chant == null) {
                // Forgetting the start when the chant ends makes the next chant ramp from zero.
                CHANTS.remove(entity);
            }
            if (chant == null && field == null && pin == null) {
                continue;
            }
            // The entity's own `tickCount` is the time base, so the stored chant start uses the
            // same base.
            float t = entity.tickCount + partial;
            Vec3 pos = entity.getPosition(partial);
            Matrix4f m = new Matrix4f(world).translate((float) pos.x, (float) pos.y, (float) pos.z);
            Vec3 cam = camPos.subtract(pos);
            drew = true;
            if (chant != null) {
                float start = CHANTS.computeIfAbsent(entity, e2 -> t);
                // A stored start later than the current time means the tick count went back, so
                // the ramp restarts from now.
                if (start > t) {
                    CHANTS.put(entity, t);
                    start = t;
                }
                /* Packed amplifier: >= 100 = meteor form, low digits = seconds. */
                int amp = chant.getAmplifier();
                boolean meteor = amp >= 100;
                // E.g. amplifier 103 is meteor form with 60 cast ticks; amplifiers 0 and 1 both
                // give the 20-tick minimum.
                float castTicks = Math.max(20.0F, (amp % 100) * 20.0F);
                float charge = Mth.clamp((t - start) / castTicks, 0.0F, 1.0F);
                VFXHelper.Firing.earthChant(layers, m, cam, t, entity.getBbHeight(), charge, meteor, entity.getId());
            }
            if (field != null) {
                /* Fade out over the effect's last ~4 ticks. */
                float fade = field.isInfiniteDuration() ? 1.0F
                        : Mth.clamp((field.getDuration() - partial) / 4.0F, 0.0F, 1.0F);
                // The field height comes from the Gravity Break config, scaled by 0.6.
                VFXHelper.Firing.gravityField(layers, m, cam, t, field.getAmplifier(), GravityBreakMagic.cfg().height * 0.6F, fade, entity.getId());
            }
            if (pin != null) {
                /* Fade out over the effect's last ~3 ticks. */
                float fade = pin.isInfiniteDuration() ? 1.0F
                        : Mth.clamp((pin.getDuration() - partial) / 3.0F, 0.0F, 1.0F);
                VFXHelper.Firing.gravityPin(layers, m, cam, t, entity.getBbHeight(), entity.getBbWidth(), fade, entity.getId());
            }
        }

        // Nothing is emitted when no effect or entity drew this frame.
        if (drew) {
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            layers.emit(buffers, world);
            VFXHelper.Layers.endBatch(buffers);
        }
    }
}
