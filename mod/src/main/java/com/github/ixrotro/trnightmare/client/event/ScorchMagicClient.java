/*
 * Renders the scorch magic visuals on the client after particles. Geyser bursts arrive through add
 * and sit in a list stamped with game time, and are pruned after 14 ticks. The pool, shell and
 * breath visuals are driven each frame by every living entity's current mob effects. Two
 * weak-keyed maps remember when a pool or breath began, along with the pool's eased radius. Burst
 * layers and every entity's layers are emitted into one shared level buffer source, which is
 * flushed once at the end, and only if anything was emitted.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.BloodyLavaMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.BurningBreathMagic;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.ScorchFxPacket;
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
 * Client side of the scorch magics: short-lived lava geyser bursts, the Bloody Lava pool with
 * its reverse rain, the blood shell and the Burning Breath beam. Tracks per-entity pool and
 * breath state and renders everything into one batched flush per frame.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ScorchMagicClient {

    private ScorchMagicClient() {
    }

    /** Height of the geyser bursts and of the reverse rain. */
    private static final float RAIN_HEIGHT = 14f;
    /** Per-frame easing of displayed pool radius toward the target (smooth max-compounding). */
    private static final float RADIUS_LERP = 0.15f;

    /**
     * born is the client game tick at receipt, and a burst's age is measured from it.
     */
    private record Fx(int kind, Vec3 pos, float size, long seed, long born) {
    }

    private static final List<Fx> FX = new ArrayList<>();
    /**
     * Guava weak keys compare entities by identity and let entries for discarded entities be
     * collected without explicit removal.
     */
    private static final Map<LivingEntity, float[]> POOLS =
            new MapMaker().weakKeys().makeMap();   // entity -> [startTick, displayRadius]
    private static final Map<LivingEntity, Float> BREATHS =
            new MapMaker().weakKeys().makeMap();   // entity -> breath startTick
    /** Breath beam width in blocks at full draw. */
    private static final float BEAM_WIDTH = 0.45f;

    /** Queues a geyser burst from a received packet. */
    public static void add(ScorchFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level there is no clock to stamp, so the burst is dropped.
        if (level == null) {
            return;
        }
        FX.add(new Fx(p.kind(), p.pos(), p.size(), p.seed(), level.getGameTime()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Nothing is drawn until all three effect holders are bound, since getEffect needs them.
        if (!NightmareMobEffects.BLOODY_LAVA.isBound()
                || !NightmareMobEffects.BLOODY_LAVA_COATED.isBound()
                || !NightmareMobEffects.BURNING_BREATH.isBound()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving the world discards queued bursts; the weak maps drain on their own.
        if (level == null) {
            FX.clear();
            return;
        }
        float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        var buffers = VFXHelper.Layers.levelBuffers();
        // Records whether anything was emitted, so the shared buffer source is flushed only in
        // that case.
        boolean drew = false;

        // Short-lived geyser bursts received from the server.
        if (!FX.isEmpty()) {
            long now = level.getGameTime();
            // Pruning happens here rather than on a tick, so bursts expire only while frames
            // render; a clock that went backwards also drops them.
            FX.removeIf(fx -> now - fx.born() > 14 || now < fx.born());
            // Bursts are in world coordinates, hence a plain camera-offset matrix.
            Matrix4f world = new Matrix4f().translate(
                    (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
            VFXHelper.Layers layers = new VFXHelper.Layers();
            for (Fx fx : FX) {
                VFXHelper.Firing.lavaGeyser(layers, world, camPos, fx.pos(), now - fx.born() + partialTicks,
                        RAIN_HEIGHT, fx.size(), fx.seed());
            }
            layers.emit(buffers, world);
            drew = true;
        }

        // Per-entity: breath beam, lava pool with reverse rain, and the blood shell.
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le)) {
                continue;
            }
            MobEffectInstance pool = le.getEffect(NightmareMobEffects.BLOODY_LAVA);
            MobEffectInstance shell = le.getEffect(NightmareMobEffects.BLOODY_LAVA_COATED);
            MobEffectInstance breath = le.getEffect(NightmareMobEffects.BURNING_BREATH);
            if (breath == null) {
                // Dropping the start time means the next breath runs its 4-tick extension again.
                BREATHS.remove(le);
            } else {
                renderBreath(le, breath, partialTicks, camPos, buffers);
                drew = true;
            }
            if (pool == null) {
                // Removing the state resets both the start tick and the eased radius for the next
                // pool.
                POOLS.remove(le);
            }
            if (pool == null && shell == null) {
                continue;
            }
            Vec3 origin = le.getPosition(partialTicks);
            // This matrix is the entity-relative frame used by the shell, and center is the camera
            // position in that same frame.
            Matrix4f world = new Matrix4f().translate((float) (origin.x - camPos.x),
                    (float) (origin.y - camPos.y), (float) (origin.z - camPos.z));
            Vec3 center = camPos.subtract(origin);
            // The clock is the entity's tickCount, so the thresholds below are ticks of this
            // entity's life, not game time.
            float elapsed = le.tickCount + partialTicks;

            VFXHelper.Layers layers = new VFXHelper.Layers();
            if (pool != null) {
                // A new pool starts at the minimum radius and grows from there.
                float[] state = POOLS.computeIfAbsent(le, k -> new float[]{elapsed, BloodyLavaMagic.minRadius()});
                if (state[0] > elapsed) {
                    state[0] = elapsed;   // re-animate if this entity re-triggered
                }
                float held = elapsed - state[0];              // continuous since first plant
                // The amplifier packs two values: a spike flag at 64 and above, and the radius in
                // the remainder. For example, amplifier 70 gives spike true and radius 6, or
                // minRadius if that is larger.
                boolean spike = pool.getAmplifier() >= 64;
                float logicalR = Math.max(BloodyLavaMagic.minRadius(), pool.getAmplifier() % 64);
                // Each frame closes 15% of the remaining gap, so growth speed depends on frame
                // rate. For example, going from 3 toward 8, the drawn radius becomes 3.75 and then
                // about 4.39.
                state[1] += (logicalR - state[1]) * RADIUS_LERP;   // smooth max-compounding growth
                float drawR = state[1];

                // Fades out over the last 4 ticks of the effect.
                float applyFade = pool.isInfiniteDuration() ? 1f
                        : Mth.clamp((pool.getDuration() - partialTicks) / 4f, 0f, 1f);
                // Fades in over the first 12 ticks.
                float alpha = VFXHelper.MathHelper.smoothstep(0f, 12f, held) * applyFade;
                // Heat ramps up between 30 and 60 ticks held and is capped at 0.7 without the
                // spike. The reverse-rain weight gets 0.15 between 40 and 60 ticks and the
                // remaining 0.85 between 60 and 90.
                float heat = VFXHelper.MathHelper.smoothstep(30f, 60f, held) * (spike ? 1f : 0.7f);
                float reverse = 0.15f * VFXHelper.MathHelper.smoothstep(40f, 60f, held)
                        + 0.85f * VFXHelper.MathHelper.smoothstep(60f, 90f, held);
                // Pool sits on the actual ground under the caster, not mid-air.
                double groundY = VFXHelper.Textured.surfaceY(
                        level, Mth.floor(origin.x), Mth.floor(origin.z), origin.y + 0.5);
                // A NaN from surfaceY means no surface was found, so the pool stays at the
                // entity's own height.
                Vec3 surface = new Vec3(origin.x, Double.isNaN(groundY) ? origin.y : groundY, origin.z);

                // Pool + reverse rain confined to the circle around the caster's feet.
                Matrix4f disk = new Matrix4f().translate(
                        (float) (surface.x - camPos.x), (float) (surface.y - camPos.y),
                        (float) (surface.z - camPos.z));
                // Pool and rain use this ground-anchored frame, which is separate from the entity
                // frame used by the shell.
                Vec3 diskCenter = camPos.subtract(surface);
                VFXHelper.Firing.lavaPool(layers, disk, diskCenter, elapsed, drawR, heat,
                        alpha, le.getId(), level, surface);
                VFXHelper.Firing.reverseRain(layers, disk, diskCenter, elapsed, drawR, RAIN_HEIGHT,
                        reverse * (spike ? 1f : 0.6f), applyFade, le.getId());
            }
            if (shell != null) {
                // Age counts up from a 40-tick duration; for example, 25 ticks left with partial
                // 0.5 gives age 15.5.
                float age = 40 - shell.getDuration() + partialTicks;
                // The shell size follows the larger box dimension. For example, a 0.6 by 1.8 box
                // gives 1.8 * 0.9 + 0.8 = 2.42, centred at half height.
                float hide = Math.max(le.getBbWidth(), le.getBbHeight());
                Vec3 feet = new Vec3(0.0, le.getBbHeight() * 0.5, 0.0);
                VFXHelper.Firing.bloodShell(layers, world, center, feet, age, 40f,
                        hide * 0.9f + 0.8f, le.getBbHeight() * 0.55f, le.getId());
            }
            // Each entity's layers are emitted as soon as they are built, while the flush waits
            // until every entity is done.
            layers.emit(buffers, world);
            drew = true;
        }

        if (drew) {
            VFXHelper.Layers.endBatch(buffers);
        }
    }

    /**
     * Draws one entity's breath beam from a mouth point along its look direction, stopping at the
     * first collider block. The beam is emitted into the shared buffers without flushing.
     */
    private static void renderBreath(LivingEntity le, MobEffectInstance breath, float partialTicks,
                                     Vec3 camPos, MultiBufferSource.BufferSource buffers) {
        float elapsed = le.tickCount + partialTicks;
        // start is the first frame the breath was seen, and it is pulled back if tickCount is now
        // behind it.
        float start = BREATHS.computeIfAbsent(le, k -> elapsed);
        if (start > elapsed) {
            BREATHS.put(le, elapsed);
            start = elapsed;
        }
        // Beam extends over 4 ticks on cast and fades out over the last 3 ticks of the breath.
        float draw = VFXHelper.MathHelper.easeOutCubic(Mth.clamp((elapsed - start) / 4f, 0f, 1f));
        // The fade-out follows the remaining effect duration; for example, 1.5 ticks left with
        // partial 0 gives 0.5.
        float wind = breath.isInfiniteDuration() ? 1f
                : Mth.clamp((breath.getDuration() - partialTicks) / 3f, 0f, 1f);
        float alpha = draw * wind;
        Vec3 look = le.getViewVector(partialTicks).normalize();
        // In first person, push the mouth further forward and lower so the beam clears the view.
        var mc = Minecraft.getInstance();
        // This holds only when the entity is the camera entity and the view is first person.
        boolean fp = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        Vec3 mouth = le.getEyePosition(partialTicks).add(look.scale(0.6 + (fp ? 0.6 : 0.0)))
                .add(0.0, fp ? -0.45 : -0.15, 0.0);
        // A positive amplifier carries the range in blocks, while zero falls back to the
        // configured range.
        double range = breath.getAmplifier() > 0
                ? breath.getAmplifier()
                : BurningBreathMagic.cfg().range;
        // Reach scales with draw, so the beam lengthens during its first 4 ticks.
        Vec3 far = mouth.add(look.scale(range * draw));
        // Fluids are ignored, so the beam passes through them and stops only at collider blocks.
        BlockHitResult hit =
                le.level().clip(new ClipContext(mouth, far,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, le));
        boolean miss = hit.getType() == HitResult.Type.MISS;
        Vec3 end = miss ? far : hit.getLocation();
        // This is the normal of the face that was hit, or null when the beam reaches its full
        // length.
        Vec3 normal = miss ? null : Vec3.atLowerCornerOf(hit.getDirection().getNormal());

        Matrix4f world = new Matrix4f().translate(
                (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.heatBeam(layers, world, camPos, mouth, end, normal, elapsed,
                BEAM_WIDTH, alpha, le.getId());
        layers.emit(buffers, world);
    }

}
