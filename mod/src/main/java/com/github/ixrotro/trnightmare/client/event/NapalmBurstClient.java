package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.network.play2client.NapalmBurstFxPacket;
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
 * Client receiver + renderer for the Napalm Burst family.
 * <p>
 * {@link NapalmBurstFxPacket}s arrive here: dragons replay the spell's own
 * path ({@link NapalmBurstMagic#pathAt}) every render frame, tracking their
 * target while it lives; splashes are drawn in place with
 * {@link VFXHelper.Firing#napalmSplash}.
 * <p>
 * The palm chant is here too: a conjured flame that grows as the chant
 * builds, with an extra ready effect once the chant is complete.
 * <p>
 * A body under {@code NAPALM_FLAMES} gets its clinging flames, whose
 * freshness follows the remaining air supply.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class NapalmBurstClient {
    /** Spine sample count and the time lag (ticks) between consecutive samples along the body. */
    private static final int SPINE = 40;
    /**
     * Sample i trails the head by i * 0.45 ticks, so the 40 samples cover about 17.6 ticks of
     * path.
     */
    private static final float LAG = 0.45f;
    /** Head-band size of the dragon (blocks). */
    private static final float DRAGON_WIDTH = 1.1f;

    /** Live dragons (the cast packet's client mirror). */
    private record Dragon(int targetId, Vec3 start, Vec3 aim, int travel, long seed, long born) {}
    /**
     * Not keyed: every dragon packet adds a new one.
     */
    private static final List<Dragon> DRAGONS = new ArrayList<>();

    /** Live splash fields the FX packets created. */
    private record Splash(Vec3 ground, int duration, float size, long seed, long born) {}
    private static final List<Splash> SPLASHES = new ArrayList<>();

    /** Chant visuals keyed by caster (weakly, so an unloaded entity's entry dies
     *  with it): the entity time the chant started, and the time it became ready. */
    private static final java.util.Map<net.minecraft.world.entity.LivingEntity, Float> CHANTS =
            new com.google.common.collect.MapMaker().weakKeys().makeMap();
    /**
     * The time each body was first seen ready, which drives the ready effect's age.
     */
    private static final java.util.Map<net.minecraft.world.entity.LivingEntity, Float> READY =
            new com.google.common.collect.MapMaker().weakKeys().makeMap();

    private NapalmBurstClient() {}

    /** Files a fresh packet: action 0 is a dragon, anything else a splash. */
    public static void handle(NapalmBurstFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        if (p.action() == 0) {
            DRAGONS.add(new Dragon(p.targetId(), p.start(), p.end(), p.duration(), p.seed(), now));
        } else {
            SPLASHES.add(new Splash(p.start(), p.duration(), p.size(), p.seed(), now));
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Until both effects are bound, the whole frame is skipped. Nothing is pruned or cleared
        // then.
        if (!NightmareMobEffects.NAPALM_CHANT.isBound() || !NightmareMobEffects.NAPALM_FLAMES.isBound()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // The chant maps are not cleared here; their weak keys let unloaded bodies fall out.
            DRAGONS.clear();
            SPLASHES.clear();
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXHelper.Layers worldLayers = new VFXHelper.Layers();

        // --- DRAGONS: world-space spines ----------------------------------
        DRAGONS.removeIf(d -> now < d.born || now - d.born > d.travel + 18f + 2f);
        for (Dragon d : DRAGONS) {
            float tau = (now - d.born) + partial;
            // The dragon tracks its living target every frame.
            Entity target = d.targetId >= 0 ? level.getEntity(d.targetId) : null;
            // A dead or unloaded target leaves the dragon heading for the shipped aim point.
            Vec3 end = target instanceof LivingEntity le && le.isAlive()
                    ? le.getPosition(partial).add(0.0, le.getBbHeight() * 0.5, 0.0)
                    : d.aim;
            Vec3[] spine = new Vec3[SPINE];
            for (int i = 0; i < SPINE; i++) {
                // Clamping holds the tail at start before launch and bunches it at the end after
                // arrival. Example: tau 5, i = 20 gives 5 - 9, clamped to 0.
                float at = Mth.clamp(tau - i * LAG, 0f, (float) d.travel);
                spine[i] = NapalmBurstMagic.pathAt(d.start, end, d.seed, at, d.travel);
            }
            // Width grows in over the first ten ticks; brightness fades while swallowed.
            float pour = VFXHelper.MathHelper.smoothstep(0f, 10f, tau);
            // Over the 18 ticks after travel, brightness falls from 1 to 0.4.
            float swallowed = VFXHelper.MathHelper.smoothstep(d.travel, d.travel + 18f, tau);
            // Width grows from 0.165 at birth to the full 1.1 blocks.
            VFXHelper.Firing.fireDragon(worldLayers, world, camPos, spine, tau,
                    DRAGON_WIDTH * (0.15f + 0.85f * pour), 1f - swallowed * 0.6f, d.seed);
        }

        // --- SPLASHES: drawn around their ground point ---------------------
        SPLASHES.removeIf(s -> now < s.born || now - s.born > s.duration);
        for (Splash s : SPLASHES) {
            // The splash is drawn in a frame placed at its ground point, so the camera is passed
            // relative to that point.
            Matrix4f m = new Matrix4f(world).translate((float) s.ground.x, (float) s.ground.y, (float) s.ground.z);
            VFXHelper.Firing.napalmSplash(worldLayers, m, camPos.subtract(s.ground),
                    now - s.born + partial, s.duration, s.size, s.seed, level, s.ground);
        }

        // --- PALM CHANT + STICKY FLAMES: per living body ------------------
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le)) {
                continue;
            }
            float t = le.tickCount + partial;
            net.minecraft.world.effect.MobEffectInstance chant =
                    le.getEffect(NightmareMobEffects.NAPALM_CHANT);
            if (chant == null) {
                // Interrupted or cast: the conjured palm extinguishes.
                CHANTS.remove(le);
                READY.remove(le);
            } else {
                // The chant clock starts on the first frame the effect is seen.
                float start = CHANTS.computeIfAbsent(le, k -> t);
                if (start > t) {
                    // The entity's tick count went backwards: restart from now.
                    CHANTS.put(le, t);
                    start = t;
                }
                // Amplifier 255 marks a completed chant.
                boolean ready = chant.getAmplifier() == 255;
                // The chant takes amplifier * 20 ticks, at least 20. Example: amplifier 3 takes 60
                // ticks, so 30 ticks in gives 0.5. Progress stops at 0.95 until ready.
                float progress = ready ? 1f
                        : Mth.clamp((t - start) / java.lang.Math.max(20f, chant.getAmplifier() * 20f), 0f, 0.95f);
                Vec3 palm = palm(mc, le, partial);
                VFXHelper.Firing.palmFlame(worldLayers, world, camPos, palm, t, 0.14f + 0.16f * progress,
                        1f, le.getId());
                if (ready) {
                    float since = t - READY.computeIfAbsent(le, k -> t);
                    VFXHelper.Firing.chantReady(worldLayers, world, camPos, palm, t, since, 0.2f, 0xFFF4C8, 0xFF7A12);
                } else {
                    // Reset, so that becoming ready again replays the ready effect from its start.
                    READY.remove(le);
                }
            }

            MobEffectInstance flames = le.getEffect(NightmareMobEffects.NAPALM_FLAMES);
            if (flames != null) {
                Vec3 pos = le.getPosition(partial);
                Matrix4f m = new Matrix4f(world).translate((float) pos.x, (float) pos.y, (float) pos.z);
                // Example: 150 of 300 air gives 0.5. The max(1, ...) keeps a zero maximum from
                // dividing by zero.
                float fresh = Mth.clamp((float) le.getAirSupply() / java.lang.Math.max(1, le.getMaxAirSupply()),
                        0f, 1f);
                VFXHelper.Firing.stickyFlames(worldLayers, m, camPos.subtract(pos), t, le.getBbHeight(),
                        le.getBbWidth(), fresh, 1f, le.getId());
            }
        }

        worldLayers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /**
     * The flame's anchor: the dragon form's mouth when there is one; in first
     * person, a point ahead of and to the right of the eye; otherwise the
     * body's hand point.
     */
    private static Vec3 palm(Minecraft mc, LivingEntity le, float partial) {
        // A dragon form's mouth takes precedence over the hand.
        Vec3 mouth = DragonFormCast.mouth(le, partial);
        if (mouth != null) {
            return mouth;
        }
        // These offsets (0.7 ahead, 0.32 right and down) differ from the ones in
        // MerlinClient.handPoint.
        if (le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 look = le.getViewVector(partial);
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
            return le.getEyePosition(partial).add(look.scale(0.7)).add(right.scale(0.32))
                    .add(0.0, -0.32, 0.0);
        }
        return NapalmBurstMagic.hand(le, partial);
    }
}
