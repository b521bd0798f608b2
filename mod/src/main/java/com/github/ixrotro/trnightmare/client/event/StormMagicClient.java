/*
 * Stores dark-lightning bolts that add receives from network packets. Each frame after particles,
 * it draws them plus a storm volume around every rendered living entity with one of three storm
 * effects. Bolts are stamped with game time and pruned by a lifetime chosen from their kind. Odd
 * kinds draw smites and even kinds lightning, and kinds of 2 or more use the crimson palette.
 * Storm radii are smoothed per entity in a weak-keyed map kept between frames. Both passes write
 * to the shared buffer source, which is flushed only if something was drawn.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.StormFxPacket;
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
 * The client half of the storm magic's visuals: temporary dark-lightning bolts driven by
 * {@link StormFxPacket}s, and the
 * {@link VFXHelper.Firing#blackStorm(VFXHelper.Layers, Matrix4f, Vec3, float, float, float, boolean, int, VFXHelper.Firing.StormPalette) black-storm} volume around each mob
 * affected by one of the storm effects.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class StormMagicClient {

    /** Bolt lifetimes in world ticks. */
    private static final float BEAM_LIFE = 12f;
    /**
     * Odd bolt kinds use this lifetime, even kinds BEAM_LIFE.
     */
    private static final float SMITE_LIFE = 18f;
    /** Per-frame approach rate of an entity's storm radius toward its effect's amplifier. */
    private static final float RADIUS_LERP = 0.12f;

    private record Bolt(int kind, Vec3 start, Vec3 end, long seed, long born) {}

    private static final List<Bolt> BOLTS = new ArrayList<>();
    /** Per-entity smoothed storm radius — weak keys, so despawns never leak. */
    private static final Map<LivingEntity, Float> RADII = new MapMaker().weakKeys().makeMap();

    private StormMagicClient() {}

    /** Network entry point (client main thread). */
    public static void add(StormFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no game time to stamp, so the bolt is dropped.
        if (level != null) {
            BOLTS.add(new Bolt(packet.kind(), packet.start(), packet.end(), packet.seed(),
                    level.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Nothing is drawn until all three storm effects are registered.
        if (!NightmareMobEffects.DESTRUCTION_STORM.isBound()
                || !NightmareMobEffects.RUIN_TEMPEST.isBound()
                || !NightmareMobEffects.DEVASTATING_STORM.isBound()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Only bolts are cleared here; the weak-keyed radii release entities on their own.
        if (level == null) { BOLTS.clear(); return; }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;

        // --- 1. Lightning / smite bolts ------------------------------------------------------
        if (!BOLTS.isEmpty()) {
            Matrix4f world = new Matrix4f().translate(
                    (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
            VFXHelper.Layers layers = new VFXHelper.Layers();
            long now = level.getGameTime();
            // A bolt is removed once its age exceeds its kind's lifetime, or if it was born after
            // now.
            BOLTS.removeIf(b -> {
                float life = (b.kind() % 2 == 1) ? SMITE_LIFE : BEAM_LIFE;
                return now - b.born() > life || now < b.born();
            });
            for (Bolt b : BOLTS) {
                float t = (now - b.born()) + partial;
                // Kinds 0 and 1 use the storm palette and every higher kind uses crimson; kind
                // parity separately picks smite or lightning.
                VFXHelper.Firing.StormPalette pal = b.kind() >= 2
                        ? VFXHelper.Firing.StormPalette.CRIMSON : VFXHelper.Firing.StormPalette.STORM;
                if (b.kind() % 2 == 1) {
                    VFXHelper.Firing.darkSmite(layers, world, camPos, b.start(), b.end(), t,
                            SMITE_LIFE, 0.6f, b.seed(), pal);
                } else {
                    VFXHelper.Firing.darkLightning(layers, world, camPos, b.start(), b.end(), t,
                            BEAM_LIFE, 0.35f, b.seed(), pal);
                }
            }
            layers.emit(buffers, world);
            drew = true;
        }

        // --- 2. Storm volume around every affected mob -----------------------------------
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le)) continue;
            MobEffectInstance ruin = le.getEffect(NightmareMobEffects.RUIN_TEMPEST);
            MobEffectInstance devastation = le.getEffect(NightmareMobEffects.DEVASTATING_STORM);
            // Precedence is ruin tempest, then devastating storm, then destruction storm; only the
            // chosen instance drives radius and fade.
            MobEffectInstance eff = ruin != null ? ruin
                    : devastation != null ? devastation
                    : le.getEffect(NightmareMobEffects.DESTRUCTION_STORM);
            // Forgetting the radius makes a later reapplication ease in again from a quarter of
            // its target.
            if (eff == null) { RADII.remove(le); continue; }

            Vec3 pos = le.getPosition(partial);
            // The matrix puts the mob's position at the origin relative to the camera, so
            // blackStorm works in local coordinates and gets the camera offset from the mob.
            Matrix4f m = new Matrix4f().translate(
                    (float) (pos.x - camPos.x), (float) (pos.y - camPos.y),
                    (float) (pos.z - camPos.z));

            // The amplifier is the target radius, raised to at least 1. Amplifier 0 gives target
            // 1: the first frame starts at 0.25 and eases to 0.25 + 0.75 × 0.12 = 0.34.
            float target = Math.max(1f, eff.getAmplifier());
            float radius = RADII.getOrDefault(le, target * 0.25f);
            radius += (target - radius) * RADIUS_LERP; // ease in from a quarter of the target
            RADII.put(le, radius);

            // A timed effect fades out over its last 4 ticks; an infinite one stays at full
            // strength.
            float fade = eff.isInfiniteDuration() ? 1f
                    : Mth.clamp((eff.getDuration() - partial) / 4f, 0f, 1f);
            VFXHelper.Layers layers = new VFXHelper.Layers();
            // The ruin flag marks whether ruin tempest was found, and crimson is used only when
            // devastating storm was the chosen effect.
            VFXHelper.Firing.blackStorm(layers, m, camPos.subtract(pos), le.tickCount + partial,
                    radius, fade, ruin != null, le.getId(),
                    eff == devastation ? VFXHelper.Firing.StormPalette.CRIMSON
                            : VFXHelper.Firing.StormPalette.STORM);
            layers.emit(buffers, m);
            drew = true;
        }

        // Skipping the flush when nothing was drawn leaves the buffers untouched on frames without
        // storms.
        if (drew) VFXHelper.Layers.endBatch(buffers);
    }
}
