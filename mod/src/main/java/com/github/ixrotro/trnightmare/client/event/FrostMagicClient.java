/*
 * Each frame at the after-particles stage, scans the living entities being rendered for the
 * blizzard and freezing-breath effects and draws them around each entity. The blizzard's target
 * radius is read from the effect amplifier. A weak-keyed map eases the drawn radius toward that
 * target, so it grows smoothly instead of jumping. Breath age comes from the effect's remaining
 * duration. Every entity's layers share one buffer source, which is flushed once and only if
 * something was drawn.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.frost.TrueDragonBlizzardMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.frost.TrueDragonFreezingBreathMagic;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.google.common.collect.MapMaker;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FrostMagicClient {

    /** Eases the rendered blizzard radius toward the cast's current target. */
    private static final float RADIUS_LERP = 0.15f;

    /** Per-caster eased radius; weak keys so despawned entities are collected. */
    private static final Map<LivingEntity, Float> RADII = new MapMaker().weakKeys().makeMap();

    private FrostMagicClient() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // getEffect is given these holders, so drawing waits until both are bound.
        if (!NightmareMobEffects.TRUE_DRAGON_BLIZZARD.isBound()
                || !NightmareMobEffects.FREEZING_BREATH.isBound()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();

        boolean drew = false;
        for (var entity : level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)) continue;

            MobEffectInstance blizzard = living.getEffect(NightmareMobEffects.TRUE_DRAGON_BLIZZARD);
            MobEffectInstance breath = living.getEffect(NightmareMobEffects.FREEZING_BREATH);

            // The effect is gone — drop the cached radius so a re-cast starts fresh.
            if (blizzard == null) RADII.remove(living);
            if (blizzard == null && breath == null) continue;

            Vec3 pos = living.getPosition(partial);
            // m moves the entity's interpolated feet position into camera-relative space, so the
            // effect geometry is built around a local origin.
            Matrix4f m = new Matrix4f().translate(
                    (float) (pos.x - camPos.x), (float) (pos.y - camPos.y), (float) (pos.z - camPos.z));
            // Camera position relative to the entity.
            Vec3 cam = camPos.subtract(pos);
            // Using the entity's own tickCount keeps each caster's animation phase independent.
            float t = living.tickCount + partial;
            VFXHelper.Layers layers = new VFXHelper.Layers();

            if (blizzard != null) {
                float minR = TrueDragonBlizzardMagic.cfg().minRadius;
                float maxR = Math.max(minR, TrueDragonBlizzardMagic.cfg().maxRadius);
                // The amplifier is taken as the target radius and clamped into the range minR to
                // maxR. maxR is raised to minR if the config gives it smaller.
                float target = Mth.clamp(blizzard.getAmplifier(), minR, maxR);
                // A fresh caster starts at half of minR and closes 15% of the gap each frame. With
                // minR 4 and target 10, r goes 2, then 3.2, then 4.22. The step is per frame, so
                // growth speed follows the frame rate.
                float r = RADII.getOrDefault(living, minR * 0.5f);
                r += (target - r) * RADIUS_LERP;
                RADII.put(living, r);

                // Fades out over the last 4 ticks of remaining duration; infinite effects stay at
                // full strength.
                float fade = blizzard.isInfiniteDuration() ? 1f
                        : Mth.clamp((blizzard.getDuration() - partial) / 4f, 0f, 1f);
                // Scales from 0.6 to 1.0 times fade as r approaches maxR.
                float intensity = fade * (0.6f + 0.4f * r / Math.max(1f, maxR));
                VFXHelper.Firing.blizzard(layers, m, cam, t, r, intensity, living.getId());
            }

            if (breath != null) {
                // Age assumes a 24-tick effect: with 20 ticks remaining, age is 4 plus partial,
                // and 24 is passed as the total length.
                float age = 24 - breath.getDuration() + partial;
                Vec3 view = living.getViewVector(partial).normalize();
                // The first-person offset only applies when this entity is the one the camera
                // follows.
                boolean firstPerson = living == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
                // In first person, lower the origin and push it further forward along the view.
                Vec3 origin = new Vec3(0, living.getEyeHeight() - (firstPerson ? 0.45 : 0), 0)
                        .add(view.scale(firstPerson ? 1.2 : 0.6));
                VFXHelper.Firing.frostBreath(layers, m, cam, origin, view, age, 24f,
                        TrueDragonFreezingBreathMagic.cfg().range,
                        TrueDragonFreezingBreathMagic.cfg().halfAngleDegrees, living.getId());
            }

            // Each entity emits with its own matrix into the shared buffers.
            layers.emit(buffers, m);
            drew = true;
        }
        // The batch is ended only when at least one entity emitted.
        if (drew) VFXHelper.Layers.endBatch(buffers);
    }
}
