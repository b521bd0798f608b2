/*
 * Client-side store and renderer for Acnologia skill effects, fed by packets and drawn each frame.
 * add() merges kinds 0, 1 and 4 into one long-lived Channel per caster and kind, refreshed by
 * every packet; all other kinds become one-shot Shots stamped with the game time. At the
 * AFTER_PARTICLES stage, onRenderLevelStage first fires a giga blast for each breath channel that
 * stopped being fed, then prunes stale channels and finished shots. It then draws everything into
 * one layer set with a camera-relative matrix and flushes it in one emit. Both collections are
 * static and are shared by add() and the render handler.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcnologiaSkill;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.AcnologiaFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * All state is static, so the whole client has one store.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class AcnologiaClient {

    /** Ticks after the last packet before a channel starts fading out. */
    private static final float CHANNEL_HOLD = 4f;
    /** Ticks a channel takes to fade out once it stops being fed. */
    private static final float CHANNEL_FADE = 5f;
    /** Ticks the light plunge animation runs. */
    private static final float PLUNGE_LIFE = 16f;
    /** Visual full-size breath width. */
    private static final float BREATH_WIDTH = 0.85f;
    /** Pseudo-kind for the giga blast fired when a Dragon's Breath channel ends. */
    private static final int GIGA_BLAST = 64;
    /**
     * Ticks a giga blast shot lives before life() lets it be pruned.
     */
    private static final float GIGA_BLAST_LIFE = 72f;

    /** The one live channel per (caster, kind). */
    private static final Map<Long, Channel> CHANNELS = new HashMap<>();
    /** One-shot fires currently animating. */
    private static final List<Shot> SHOTS = new ArrayList<>();
    private AcnologiaClient() {}

    /**
     * Does nothing while no level is loaded; level game time is the timestamp stored for every
     * channel refresh and shot.
     */
    public static void add(AcnologiaFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (p.kind()) {
            // channelled kinds: devour, breath, hegemony
            case 0, 1, 4 -> {
                // The key packs caster and kind as caster * 8 + kind, so caster 12 with kind 4
                // gives 100; kinds here are below 8, so two kinds of one caster never share a key.
                long key = p.caster() * 8L + p.kind();
                Channel c = CHANNELS.computeIfAbsent(key, k -> new Channel());
                // A channel restarts when more than 9 ticks (hold + fade) passed since its last
                // packet, the point where render would already have dropped it, or when game time
                // went backwards. The reset also clears the breath impact state so the new channel
                // can fire its own giga blast.
                if (now - c.last > CHANNEL_HOLD + CHANNEL_FADE || now < c.last) {
                    c.start = now;       // fresh channel
                    c.end = null; c.size = 0f; c.blasted = false;
                }
                // Each packet overwrites target and value with the newest ones, and updating last
                // keeps the channel alive.
                c.kind = p.kind(); c.caster = p.caster(); c.target = p.target(); c.value = p.value();
                c.last = now;
                // A positive devour value marks a bite; render passes the ticks since this bite to
                // the devour art.
                if (p.kind() == 0 && p.value() > 0f) c.bite = now;
            }
            // Kept until life() says the art is over; a, b and seed are stored as sent.
            default -> SHOTS.add(new Shot(p.kind(), p.caster(), p.target(), p.a(), p.b(), p.value(), p.seed(), now));
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded, stored effects are dropped rather than kept.
        if (level == null) { CHANNELS.clear(); SHOTS.clear(); return; }
        if (CHANNELS.isEmpty() && SHOTS.isEmpty()) return;

        long gt = level.getGameTime();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // When a Dragon's Breath channel stops being fed, fire a single giga blast at its last impact point.
        // Fires once, before we prune.
        for (Channel c : CHANNELS.values()) {
            // Only breath channels that recorded an impact point and have not yet blasted are
            // checked.
            if (c.kind != 1 || c.blasted || c.end == null) continue;
            // The blast fires once more than 4 ticks pass without a packet, during the fade and
            // before the 9-tick removal below. Its seed comes from caster and start, and a target
            // of -1 means none.
            if (gt - c.last > CHANNEL_HOLD) {
                c.blasted = true;
                SHOTS.add(new Shot(GIGA_BLAST, c.caster, -1, c.end, c.end, c.size, c.caster * 31L + c.start, gt));
            }
        }
        // Drop channels that stopped feeding; prune finished one-shots.
        CHANNELS.values().removeIf(c -> gt < c.last || gt - c.last > CHANNEL_HOLD + CHANNEL_FADE);
        // A shot is removed once its age passes life(s), or if game time went backwards.
        SHOTS.removeIf(s -> gt < s.born || gt - s.born > life(s));

        Vec3 eye0 = event.getCamera().getPosition();
        // Translating by minus the camera turns the world coordinates given to every art call into
        // camera-relative ones; one matrix serves all effects.
        Matrix4f world = new Matrix4f().translate((float) -eye0.x, (float) -eye0.y, (float) -eye0.z);
        VFXHelper.Layers layers = new VFXHelper.Layers();

        // ---- channels ----
        for (Channel c : CHANNELS.values()) {
            // An unloaded or non-living caster is skipped but its channel stays until pruned.
            if (!(level.getEntity(c.caster) instanceof LivingEntity caster)) continue;
            // Adding the partial tick to both ages keeps motion smooth between ticks.
            float age = (gt - c.start) + pt;
            float since = (gt - c.last) + pt;
            // Hold stays 1 for 4 ticks after the last packet, then falls linearly to 0 over 5
            // ticks; since = 6.5 gives 1 - 2.5 / 5 = 0.5.
            float hold = 1f - Mth.clamp((since - CHANNEL_HOLD) / CHANNEL_FADE, 0f, 1f);
            // The eased growth is multiplied by hold, so the same value drives both fade-in and
            // fade-out.
            float grow = VFXHelper.MathHelper.easeOutCubic(VFXHelper.MathHelper.grow(age, 4f)) * hold;

            Vec3 look = caster.getViewVector(pt).normalize();
            Vec3 mouth = mouth(mc, caster, pt);

            switch (c.kind) {
                case 0 -> { // devour
                    Entity tgt = c.target >= 0 ? level.getEntity(c.target) : null;
                    // Aims at the target's box centre, moved to its partial-tick position by
                    // adding the centre's offset to the interpolated position; without a target it
                    // aims 4 blocks ahead of the mouth.
                    Vec3 aim = tgt != null
                            ? tgt.getBoundingBox().getCenter().subtract(tgt.position()).add(tgt.getPosition(pt))
                            : mouth.add(look.scale(4.0));
                    // whether there is a target to bite
                    VFXHelper.Firing.acnologiaDevour(layers, world, eye0, mouth, aim, age,
                            (gt - c.bite) + pt, tgt != null, grow, caster.getId());
                }
                case 1 -> { // breath
                    // Clip at block hits only.
                    Vec3 reach = mouth.add(look.scale(Math.max(4.0f, c.value)));
                    // Clipping uses block colliders only, ignoring fluids and entities, so end is
                    // the first block hit or the reach point, at least 4 blocks out.
                    net.minecraft.world.phys.BlockHitResult blockHit = level.clip(new ClipContext(
                            mouth, reach, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, caster));
                    Vec3 end = blockHit.getLocation();
                    VFXHelper.Firing.acnologiaBreath(layers, world, eye0, mouth, end, age, grow,
                            BREATH_WIDTH, caster.getId());
                    // Remember the impact point + blast size for the giga blast when this channel ends.
                    if (age > 2.5f && since <= CHANNEL_HOLD) {
                        // Updated only after 2.5 ticks and while packets still arrive, so the
                        // blast uses the last fed impact point and size.
                        c.end = end;
                        c.size = VFXHelper.Firing.acnologiaGigaSize(age, BREATH_WIDTH);
                    }
                }
                case 4 -> { // hegemony
                    Vec3 feet = caster.getPosition(pt);
                    VFXHelper.Firing.acnologiaHegemony(layers, world, eye0, feet, age, grow, c.value, caster.getId());
                }
            }
        }

        // ---- one-shots ----
        for (Shot s : SHOTS) {
            float age = (gt - s.born) + pt;
            switch (s.kind) {
                case 2 -> { // star
                    // The star lands on the target only while it is alive and within 20 blocks
                    // (400 squared) of the stored point; otherwise it lands on that point.
                    Entity tgt = s.target >= 0 ? level.getEntity(s.target) : null;
                    Vec3 impact = tgt != null && tgt.isAlive() && tgt.distanceToSqr(s.b) < 400.0
                            ? tgt.getPosition(pt) : s.b;
                    // Age is offset by value, which delays the art; life() adds the same value so
                    // pruning waits for it.
                    VFXHelper.Firing.acnologiaStar(layers, world, eye0, s.a, impact, age - s.value,
                            18f, (float) AcnologiaSkill.cfg().eternalFlareBlastRadius, s.seed);
                }
                case 3 -> { // light plunge
                    Vec3 caster = s.a;
                    // In first person, start the plunge just over the caster's shoulder.
                    if (level.getEntity(s.caster) instanceof LivingEntity lc
                            && lc == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                        Vec3 lk = lc.getViewVector(pt);
                        // Look crossed with up gives a right vector; looking straight up or down
                        // makes it near zero, so the x axis is used instead.
                        Vec3 rt = lk.cross(new Vec3(0, 1, 0));
                        rt = rt.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : rt.normalize();
                        // Start point is 0.9 ahead, 0.3 right and 0.3 below the eye.
                        caster = lc.getEyePosition(pt).add(lk.scale(0.9)).add(rt.scale(0.30)).add(0, -0.30, 0);
                    }
                    VFXHelper.Firing.acnologiaLightPlunge(layers, world, eye0, caster, s.b,
                            age, PLUNGE_LIFE, s.seed);
                }
                case 5 -> { // hegemony pulse
                    // The pulse follows the caster's feet while the caster is loaded, otherwise
                    // the stored point.
                    Vec3 feet = level.getEntity(s.caster) instanceof LivingEntity lc ? lc.getPosition(pt) : s.a;
                    VFXHelper.Firing.acnologiaHegemonyPulse(layers, world, eye0, feet, age, s.value, s.seed);
                }
                case 6 -> { // spell break
                    Vec3 at = s.a;
                    Entity tgt = s.target >= 0 ? level.getEntity(s.target) : null;
                    // A living target moves the break to its interpolated box centre.
                    if (tgt instanceof LivingEntity le)
                        at = le.getBoundingBox().getCenter().subtract(le.position()).add(le.getPosition(pt));
                    VFXHelper.Firing.acnologiaSpellBreak(layers, world, eye0, at, age, s.value, s.seed);
                }
                case GIGA_BLAST ->
                    VFXHelper.Firing.acnologiaGigaBlast(layers, world, eye0, s.a, age, s.value, s.seed);
            }
        }

        // One emit and flush draws every channel and shot together.
        MultiBufferSource.BufferSource src = mc.renderBuffers().bufferSource();
        layers.emit(src, world);
        VFXHelper.Layers.endBatch(src);
    }

    /** Eye lowered to the dragon's mouth so the blast reads as breathed from the jaw. */
    private static Vec3 mouth(Minecraft mc, LivingEntity e, float pt) {
        Vec3 look = e.getViewVector(pt).normalize();
        // First person uses 0.7 forward and 0.4 down, third person 0.45 and 0.2.
        boolean firstPerson = (e == mc.getCameraEntity()) && mc.options.getCameraType().isFirstPerson();
        return e.getEyePosition(pt).add(look.scale(firstPerson ? 0.7 : 0.45))
                .add(0, firstPerson ? -0.4 : -0.2, 0);
    }

    /** How long each one-shot's art runs before pruning (ticks). */
    private static float life(Shot s) {
        // Star lives value + 50 ticks, plunge 29, pulse 16, giga blast 72, and any other kind such
        // as spell break 24.
        return switch (s.kind) {
            case 2 -> s.value + 18f + 32f;
            case 3 -> PLUNGE_LIFE + 13f;
            case 5 -> 16f;
            case GIGA_BLAST -> GIGA_BLAST_LIFE;
            default -> 24f;
        };
    }

    private static final class Channel {
        int kind, caster, target;
        float value;
        /**
         * The default bite sits far in the past, so gt - bite stays large without overflowing.
         */
        long start, last, bite = Long.MIN_VALUE / 2;
        /** Last impact point of a live Dragon's Breath (used to fire the giga blast on release). */
        Vec3 end;
        float size;
        boolean blasted;            // giga blast already fired for this channel
    }

    /**
     * Positions a and b, value and seed are per-kind art inputs, and born is the game time the
     * shot was added.
     */
    private record Shot(int kind, int caster, int target, Vec3 a, Vec3 b, float value, long seed, long born) { }
}
