/*
 * Turns server-sent effect cues into client drawing. handle() sorts each cue by its kind id into
 * shared static maps and lists: caster state bits, projectiles in flight, one-shot effects,
 * burning and frozen targets, and arm arming, each stamped with the level's game tick on arrival.
 * onRenderLevelStage runs once per frame at the after-particles stage. It first prunes entries
 * whose lifetime has passed, then queues caster states, shots, effects and burn or freeze overlays
 * into one Layers batch and emits it. renderArms and renderFirstPersonArm read the same state bits
 * plus ARMED and FLASHES to draw overlays in arm model space. clear() empties every collection
 * when the level is gone or the player logs out.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Firing;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Layers;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.SlayerSchools;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client end of the Arcane Slayer effects: every cue arrives as an {@link ArcaneSlayerFxPacket}
 * (start and end, a seed for repeatable jitter, and a kind id selecting the drawing method) and
 * is drawn here until its lifetime runs out.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "trnightmare")
public final class ArcaneSlayerClient {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private ArcaneSlayerClient() {
    }

    /**
     * A caster's state counts as current for 30 game ticks after its latest kind-0 cue. After
     * that, state() reports 0 and the render pass drops the entry.
     */
    private static final long STATE_TIMEOUT = 30;
    /** One model pixel in block units. */
    private static final float PX = 0.0625F;
    /** Arm boxes in model pixels (x, y, z, maxX, maxY, maxZ): right arm, then left arm. */
    private static final float[][] ARMS = {{-3.0F, -2.0F, -2.0F, 1.0F, 10.0F, 2.0F},
            {-1.0F, -2.0F, -2.0F, 3.0F, 10.0F, 2.0F}};

    /**
     * Null while no world is loaded, so every caller checks it before reading game time or
     * entities.
     */
    @Nullable
    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** @return the caster's last state bits, or 0 once they have gone stale. */
    public static long state(int entityId) {
        // Reading a state also prunes it. Example: an entry seen at tick 100 returns its bits
        // through tick 130 and is removed on the first read at 131 or later. If the level is null,
        // the entry is kept and 0 is returned.
        var state = STATES.get(entityId);
        var level = level();
        if (state == null || level == null) return 0L;
        var now = level.getGameTime();
        // The second test treats a seen tick later than the current tick as stale, which covers
        // game time going backwards.
        if (now - state.seen <= STATE_TIMEOUT && now >= state.seen) return state.bits;
        STATES.remove(entityId);
        return 0L;
    }

    /** @return the devil-mark strength: 0 without the mark, fading in over 20 ticks once it appears. */
    public static float devilMarkings(int entityId, float pt) {
        // Going through state() means a stale entry yields 0 here too, and is removed on the way.
        if ((state(entityId) & ArcaneSlayerFxPacket.DEVIL_MARK_MASK) == 0L) return 0f;
        var level = level();
        var state = STATES.get(entityId);
        if (level == null || state == null || state.modeSince < 0) return 1f;
        // Example: markings first carried at tick 100, read at tick 105 with partial tick 0.5,
        // give 5.5 / 20 = 0.275. At the first tick the raw 0 is clamped up to 0.15, and full
        // strength is reached 20 ticks in.
        return Mth.clamp((level.getGameTime() - state.modeSince + pt) / 20f, 0.15f, 1f);
    }

    /**
     * Per-caster state. bits holds the cue's seed, which is used as a bit set; seen is the tick of
     * the latest kind-0 cue.
     */
    private static final class State {
        long bits;
        long seen;
        /**
         * The tick the current charge bit pattern began, or -1 when no charge bits are set.
         * drawState turns it into a 0 to 1 charge progress over 20 ticks.
         */
        long chargeSince;
        /** The tick the devil markings appeared, or -1 without them. */
        long modeSince;

        State(long bits, long seen, long chargeSince, long modeSince) {
            this.bits = bits;
            this.seen = seen;
            this.chargeSince = chargeSince;
            this.modeSince = modeSince;
        }
    }

    /**
     * A cue paired with the tick its age counts from. For kind 21 that tick lies in the future by
     * the cue's duration, so the cue waits before drawing.
     */
    private static final class Timed {
        final ArcaneSlayerFxPacket packet;
        final long born;

        Timed(ArcaneSlayerFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }
    }

    /**
     * Keyed by caster entity id; one state per caster, and each kind-0 cue replaces it.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Keyed by the cue's seed, so a hit cue carrying the same seed removes its projectile. A
     * second shot with an equal seed replaces the first.
     */
    private static final Map<Long, Timed> SHOTS = new HashMap<>();
    /**
     * A plain list, so repeated cues each draw. Entries leave only through pruning by life() or a
     * form-14 replacement.
     */
    private static final List<Timed> EFFECTS = new ArrayList<>();
    /**
     * Per target id: start tick and end tick of the burn overlay.
     */
    private static final Map<Integer, long[]> BURNING = new HashMap<>();
    /**
     * Same layout as BURNING. Pruning keeps entries 6 ticks past their end.
     */
    private static final Map<Integer, long[]> FROZEN = new HashMap<>();
    /** Per-caster arming (server-driven): school id, start tick, hold ticks. */
    private static final Map<Integer, long[]> ARMED = new HashMap<>();
    /** Per-caster hand flash: school id, start tick, and 1 when both hands flash. */
    private static final Map<Integer, long[]> FLASHES = new HashMap<>();
    /**
     * A hand flash fades linearly from full to nothing over this many ticks.
     */
    private static final int FLASH_TICKS = 12;

    /**
     * Entries are stamped with the current game tick. Without a loaded level the cue is dropped,
     * because nothing can be timed.
     */
    public static void handle(ArcaneSlayerFxPacket packet) {
        var level = level();
        if (level == null) return;
        var now = level.getGameTime();
        switch (packet.kind()) {
            case 0 -> {
                // A zero seed means no state bits at all. The caster's state is removed at once
                // instead of waiting out the timeout.
                if (packet.seed() == 0L) {
                    STATES.remove(packet.casterId());
                    return;
                }
                var old = STATES.get(packet.casterId());
                var chargeBits = packet.seed() & ArcaneSlayerFxPacket.CHARGE_MASK;
                // The charge start survives only when the charge bits match the previous state
                // exactly. Example: a charge started at tick 50 and refreshed with the same bits
                // at tick 60 keeps 50, so progress reads 10 / 20 = 0.5. A different charge pattern
                // restarts at 60.
                var samePose = old != null && (old.bits & ArcaneSlayerFxPacket.CHARGE_MASK) == chargeBits
                        && old.chargeSince >= 0;
                var chargeSince = chargeBits == 0 ? -1L : samePose ? old.chargeSince : now;
                // The markings keep their own age so they fade in once, when first carried.
                var devil = (packet.seed() & ArcaneSlayerFxPacket.DEVIL_MARK_MASK) != 0;
                var devilSeen = old != null && (old.bits & ArcaneSlayerFxPacket.DEVIL_MARK_MASK) != 0;
                var modeSince = !devil ? -1L : devilSeen ? old.modeSince : now;
                // Every kind-0 cue refreshes seen, so a state lives as long as refreshes keep
                // arriving within 30 ticks.
                STATES.put(packet.casterId(), new State(packet.seed(), now, chargeSince, modeSince));
            }
            // Projectiles travel between their shoot and hit cues, keyed by seed.
            case 3, 22, 61, 102, 113, 123, 132 -> SHOTS.put(packet.seed(), new Timed(packet, now));
            // Hit cues end the matching projectile and add an impact effect timed from now. An
            // unmatched seed only adds the impact.
            case 4, 23, 62, 103, 114, 124, 133 -> {
                SHOTS.remove(packet.seed());
                EFFECTS.add(new Timed(packet, now));
            }
            // The duration is clamped to at least 1 tick so the end lies after the start. Example:
            // duration 0 at tick 100 gives a window of 100 to 101.
            case 7 -> BURNING.put(packet.targetId(), new long[]{
                    now, now + Math.max(1, packet.duration())});
            // Example: duration 5 at tick 100 gives born 105. drawing skips it while its age is
            // negative, and with a life of 10 it is pruned at tick 117.
            case 21 -> EFFECTS.add(new Timed(packet, now + Math.max(0, packet.duration())));
            case 65 -> FROZEN.put(packet.targetId(), new long[]{
                    now, now + Math.max(1, packet.duration())});
            default -> {
                // Kinds from 200 up encode a form (offset / 40) and a school (offset % 40).
                if (packet.kind() >= 200) {
                    // Example: kind 295 gives offset 95, so form 2 and school 15. That makes it a
                    // projectile, stored in SHOTS by seed.
                    var form = (packet.kind() - 200) / 40;
                    if (form == 2) {
                        SHOTS.put(packet.seed(), new Timed(packet, now));
                        return;
                    }
                    if (form == 13) {
                        var armedSchool = (packet.kind() - 200) % 40;
                        // Arming stores school, start tick and a hold of at least 1 tick.
                        // armedAlpha reads these three slots in that order.
                        ARMED.put(packet.casterId(), new long[]{
                                armedSchool, now, Math.max(1, packet.duration())});
                        return;
                    }
                    // Form 3 is a hit. It drops the projectile with the same seed and still falls
                    // through to add its impact effect below.
                    if (form == 3) SHOTS.remove(packet.seed());
                    if (form == 14) {
                        // Replaces the caster's previous cue of this kind; a non-positive duration only ends it.
                        EFFECTS.removeIf(t -> t.packet.kind() == packet.kind()
                                && t.packet.casterId() == packet.casterId());
                        // Old cues of the same kind from this caster are removed first, so at most
                        // one of them remains in EFFECTS afterwards.
                        if (packet.duration() <= 0) return;
                    }
                }
                // Any kind not matched above, including unknown ones, lands here. drawEffect skips
                // kinds it has no case for, and life() gives them 20 ticks.
                EFFECTS.add(new Timed(packet, now));
            }
        }
    }

    /** Per-form lifetime in ticks. */
    private static float formLife(ArcaneSlayerFxPacket p, int form) {
        return switch (form) {
            case 0 -> p.duration() + 14f;
            case 1 -> p.duration() + 8f;
            case 3, 11 -> Math.max(16f, 20f);
            case 4 -> p.duration() + 2f;
            case 5 -> 18f;
            case 6 -> p.duration() + 28f;
            case 7, 8 -> p.duration() + 10f;
            case 9 -> p.duration() + 30f;
            case 10 -> p.duration() + 8f;
            case 12 -> 16f;
            case 13 -> p.duration() + 8f;
            case 14 -> p.duration() + 8f;
            case 15 -> p.duration() + 10f;
            case 16 -> 22f;
            case 17 -> 140f;
            case 18 -> p.duration() + 36f;
            case 19, 20 -> p.duration() + 10f;
            case 21 -> 10f;
            case 22 -> p.duration() + 40f;
            case 23 -> p.duration() + 12f;
            case 24 -> p.duration() + 8f;
            case 25 -> p.duration() + 30f;
            case 26 -> p.duration() + 40f;
            case 27 -> p.duration() + 14f;
            default -> 20f;
        };
    }

    /**
     * Draws a kind-200-and-up effect by form, passing school through to the drawer. Caster and
     * target may be null when not loaded on the client, and then most forms fall back to the
     * positions recorded in the cue. Forms 2 and 13 have no case and draw nothing here.
     */
    private static void drawForm(Layers layers, ClientLevel level, Vec3 cam, ArcaneSlayerFxPacket p,
                                 float age, float pt, @Nullable Entity caster, @Nullable Entity target,
                                 int form, int school) {
        switch (form) {
            case 0 -> {
                // Breath follows the caster's current mouth and view, so it is skipped entirely
                // when the caster is not loaded.
                if (caster != null)
                    SlayerSchools.breath(layers, null, cam, mouth(caster, pt), caster.getViewVector(pt),
                            age, p.duration(), p.value(), p.extra(), school, p.seed());
            }
            case 1 -> {
                // While the caster lives, the beam is re-aimed every frame from its mouth to a
                // fresh block trace. Otherwise it stays on the recorded start and end.
                Vec3 m = caster != null && caster.isAlive() ? mouth(caster, pt) : p.start();
                Vec3 end = caster != null && caster.isAlive() ? beamEnd(level, caster, pt, p.extra()) : p.end();
                SlayerSchools.beam(layers, null, cam, m, end, age, p.duration(), p.value(), school, p.seed());
            }
            case 3 -> SlayerSchools.shotHit(layers, null, cam, p.start(), age, p.value(), school, p.seed());
            case 4 -> SlayerSchools.mark(layers, null, cam,
                    target != null ? target.getPosition(pt) : p.start(), age, p.duration(),
                    p.value(), p.extra(), school, p.seed());
            case 5 -> SlayerSchools.column(layers, null, cam, p.start(), age, p.value(), school, p.seed());
            case 6 -> SlayerSchools.burst(layers, null, cam, p.start(), age, p.duration(), p.value(),
                    school, p.seed());
            case 7 -> SlayerSchools.zone(layers, null, cam, p.start(), age, p.duration(), p.value(),
                    school, p.seed());
            case 8 -> SlayerSchools.hold(layers, null, cam,
                    target != null ? target.getPosition(pt) : p.start(), p.extra(), p.value(),
                    age, p.duration(), school, p.seed());
            case 9 -> SlayerSchools.spine(layers, null, cam, p.start(), p.end(), age, p.duration(),
                    p.value(), school, p.seed());
            case 10 -> SlayerSchools.encase(layers, null, cam,
                    target != null ? target.getPosition(pt) : p.start(), p.extra(), p.value(),
                    age, p.duration(), school, p.seed());
            case 11 -> SlayerSchools.slam(layers, null, cam, p.start(), age, p.value(), school, p.seed());
            case 12 -> SlayerSchools.rush(layers, null, cam, p.start(), p.end(), age, p.value(),
                    school, p.seed());
            case 14 -> {
                // Drawn only while the caster is a living, alive entity. value() is truncated to
                // an int before being passed.
                if (caster instanceof LivingEntity le && le.isAlive())
                    SlayerSchools.orbit(layers, null, cam, le.getPosition(pt), le.getBbHeight(),
                            age, p.duration(), (int) p.value(), p.extra(), school, p.seed());
            }
            case 15 -> SlayerSchools.invert(layers, null, cam, p.start(), age, p.duration(), p.value(),
                    school, p.seed());
            case 16 -> SlayerSchools.meltdown(layers, null, cam, p.start(), age, p.value(), school, p.seed());
            case 17 -> SlayerSchools.mushroomCloud(layers, null, cam, p.start(), age, p.value(), p.seed());
            case 18 -> SlayerSchools.moonfall(layers, null, cam, p.start(), age, p.duration(), p.value(),
                    school, p.seed());
            case 19 -> SlayerSchools.accretion(layers, null, cam, p.start(), age, p.duration(), p.value(),
                    school, p.seed());
            case 20 -> SlayerSchools.fusionStar(layers, null, cam, p.start(), age, p.duration(), p.value(),
                    p.seed());
            case 21 -> {
                Vec3 end = target != null && target.isAlive() ? target.getBoundingBox().getCenter() : p.end();
                SlayerSchools.solarFlare(layers, null, cam, p.start(), end, age, p.seed());
            }
            case 22 -> SlayerSchools.verdantSerpent(layers, null, cam, p.start(), p.end(), age,
                    p.duration(), p.value(), p.seed());
            case 23 -> {
                // The tornado drifts along end() at value() per tick until its duration ends.
                float travel = Math.min(age, p.duration()) * p.value();
                SlayerSchools.tornado(layers, null, cam, p.start().add(p.end().scale(travel)), age,
                        p.duration(), p.extra(), school, p.seed());
            }
            case 24 -> {
                Vec3 from = caster != null && caster.isAlive() ? caster.getBoundingBox().getCenter() : p.start();
                Vec3 to = target != null && target.isAlive() ? target.getBoundingBox().getCenter() : p.end();
                SlayerSchools.constellation(layers, null, cam, from, to, age, p.duration(), p.seed());
            }
            case 25 -> SlayerSchools.starfall(layers, null, cam, p.start(), age, p.duration(), p.value(),
                    p.seed());
            case 26 -> SlayerSchools.supernova(layers, null, cam, p.start(), age, p.duration(), p.value(),
                    p.seed());
            case 27 -> {
                Vec3 m = caster != null && caster.isAlive() ? mouth(caster, pt) : p.start();
                Vec3 end = caster != null && caster.isAlive() ? beamEnd(level, caster, pt, p.extra()) : p.end();
                SlayerSchools.requiem(layers, null, cam, m, end, age, p.duration(), p.value(), p.seed());
            }
            default -> {
            }
        }
    }

    /** Lifetime in ticks of a one-shot cue. */
    private static float life(ArcaneSlayerFxPacket p) {
        // Form cues take their lifetime from formLife. The others are looked up by kind, with 20
        // ticks for any unlisted kind.
        if (p.kind() >= 200) return formLife(p, (p.kind() - 200) / 40);
        return switch (p.kind()) {
            case 1, 40, 60 -> p.duration() + 14f;
            case 2 -> p.duration() + 8f;
            case 4, 6, 23 -> 22f;
            // end().x is read as an extra number of ticks, the same value drawEffect passes to the
            // pillar. Example: duration 20 with end x of 10 gives 46 ticks.
            case 5 -> (float) p.duration() + (float) p.end().x + 16f;
            case 8, 27, 45, 66 -> 16f;
            case 20 -> p.duration() + 8f;
            case 21 -> 10f;
            case 24 -> p.duration() + 2f;
            case 25 -> 20f;
            case 26 -> p.duration() + 14f;
            case 41 -> p.duration() + 14f;
            case 42 -> 16f;
            case 43 -> 30f;
            case 44 -> p.duration() + 16f;
            // Scales with value() but never drops below 14. Example: value 2 gives 14 × 1.4 = 19.6
            // ticks, while any value up to about 1.43 stays at 14.
            case 62, 67 -> 14f * Math.max(1f, p.value() * 0.7f);
            case 63 -> p.duration() + 10f;
            case 64 -> p.duration() + 28f;
            case 80 -> 18f;
            case 100 -> p.duration() + 8f;
            case 101, 111 -> 14f;
            case 103, 124, 133 -> 16f;
            case 104 -> p.duration() + 2f;
            case 105 -> 18f;
            case 106, 125, 134 -> p.duration() + 28f;
            case 110, 120, 130 -> p.duration() + 14f;
            case 112, 115, 121, 122 -> p.duration() + 10f;
            case 114 -> 20f;
            case 131 -> p.duration() + 30f;
            case 135 -> p.duration() + 8f;
            case 140 -> 16f;
            default -> 20f;
        };
    }

    /** The caster's mouth: just ahead of the eye, below it — where breath issues from. */
    private static Vec3 mouth(Entity caster, float pt) {
        // Steps 0.45 blocks along the view from the eye, then drops 0.12 blocks.
        Vec3 look = caster.getViewVector(pt);
        return caster.getEyePosition(pt).add(look.scale(0.45)).add(0.0, -0.12, 0.0);
    }

    /** @return true when the entity is the camera entity viewed in first person. */
    private static boolean firstPersonSelf(Minecraft mc, Entity entity) {
        // Used to hide body-covering overlays on the local player's own view.
        return entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** The beam's end: up to {@code range} along the look, stopped by a block. */
    private static Vec3 beamEnd(ClientLevel level, Entity caster, float pt, double range) {
        // The trace tests block collision shapes only, not fluids or entities. The caster is
        // passed as the trace's context entity.
        Vec3 eye = caster.getEyePosition(pt);
        Vec3 look = caster.getViewVector(pt);
        Vec3 max = eye.add(look.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(eye, max, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? max : hit.getLocation();
    }

    /** Draws the persistent auras, shields and charge orbs a caster's state bits describe. */
    private static void drawState(Layers layers, Minecraft mc, Vec3 cam, LivingEntity e, State st,
                                  long now, float pt, float t) {
        // Two phases. Body auras and shields are drawn only when not first-person self. Then, if
        // any charge bit is set, charge orbs are placed either ahead of the view or around the
        // body. seed here is the state's bit set, not a random seed.
        var seed = st.bits;
        var base = e.getPosition(pt);
        boolean self = firstPersonSelf(mc, e);
        float bw = e.getBbWidth(), bh = e.getBbHeight();
        // Body auras would cover the view in first person.
        if (!self) {
            if ((seed & 1L) != 0)
                Firing.godAura(layers, null, cam, base, bw, bh, t, 1f, 0, e.getId());
            if ((seed & 2L) != 0)
                Firing.godAura(layers, null, cam, base, bw, bh, t, 1f, 1, e.getId());
            if ((seed & 4L) != 0)
                Firing.godAura(layers, null, cam, base, bw, bh, t, 1f, 2, e.getId());
            if ((seed & 8L) != 0)
                Firing.iceDevilAura(layers, null, cam, base, bw, bh, t, 1f, e.getId());
            if ((seed & 0x2000L) != 0)
                SlayerSchools.aura(layers, null, cam, base, bw, bh, t, 1f, 0, e.getId());
            if ((seed & 0x4000L) != 0)
                SlayerSchools.aura(layers, null, cam, base, bw, bh, t, 1f, 1, e.getId());
            if ((seed & 0x8000L) != 0)
                SlayerSchools.aura(layers, null, cam, base, bw, bh, t, 1f, 2, e.getId());
            if ((seed & 0x10000L) != 0)
                SlayerSchools.aura(layers, null, cam, base, bw, bh, t, 1f, 3, e.getId());
            if ((seed & 0x20000L) != 0)
                SlayerSchools.carapace(layers, null, cam, base, bw, bh, t, 1f, e.getId());
            // Slots 4 to 11 are always checked. Higher slots are checked only where
            // ArcaneSlayerFxPacket.extra(slot) allows them.
            for (int slot = 4; slot <= 32; slot++) {
                if (slot > 11 && !ArcaneSlayerFxPacket.extra(slot)) continue;
                if ((seed & ArcaneSlayerFxPacket.modeBit(slot)) != 0) {
                    SlayerSchools.aura(layers, null, cam, base, bw, bh, t, 1f, slot, e.getId());
                    // Slot 8's aura also carries an extra cherenkov layer at strength 5.
                    if (slot == 8) SlayerSchools.cherenkov(layers, null, cam, base, bh, t, 5f, e.getId());
                }
                if ((seed & ArcaneSlayerFxPacket.shieldBit(slot)) != 0)
                    SlayerSchools.shieldPlates(layers, null, cam, base, bw, bh, t, 1f, slot, e.getId());
            }
            // Shield plates for slots 12 to 15 are tested here without the extra() filter used
            // above.
            for (int slot = 12; slot <= 15; slot++)
                if ((seed & ArcaneSlayerFxPacket.shieldBit(slot)) != 0)
                    SlayerSchools.shieldPlates(layers, null, cam, base, bw, bh, t, 1f, slot, e.getId());
        }
        // Everything after this needs a charge bit. A state with only aura bits stops here.
        if ((seed & ArcaneSlayerFxPacket.CHARGE_MASK) == 0) return;
        // Example: charge began at tick 100, now 110, partial tick 0.5, gives 10.5 / 20 = 0.525. A
        // start of -1 pins progress at 0.
        float prog = st.chargeSince < 0 ? 0f : Mth.clamp((now - st.chargeSince + pt) / 20f, 0f, 1f);
        Vec3 look = e.getViewVector(pt);
        // The side vector is look crossed with up. Looking straight up or down makes it near zero,
        // so +X is used instead of normalising a zero vector.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 eye = e.getEyePosition(pt);
        // In first person, charge orbs sit ahead of the view instead of over the body.
        if ((seed & 0x240L) != 0) {
            Vec3 orb = self ? eye.add(look.scale(1.6)).add(0, 0.6, 0) : base.add(0, bh + 1.0, 0);
            Firing.godFlameCharge(layers, null, cam, orb, t, prog, e.getId());
        }
        if ((seed & 0x80L) != 0) {
            Vec3 orb = self ? eye.add(look.scale(1.2)).add(0, -0.3, 0)
                    : eye.add(look.scale(0.7)).add(0, -0.4, 0);
            Firing.godBoltCharge(layers, null, cam, orb, t, prog, e.getId());
        }
        if ((seed & 0x400L) != 0)
            Firing.godBoltStormCharge(layers, null, cam, base, bh, t, prog, e.getId());
        if ((seed & 0x800L) != 0)
            Firing.godWindCharge(layers, null, cam, base, bw, bh, t, prog, e.getId());
        if ((seed & 0x100L) != 0) {
            Vec3 orb = self ? eye.add(look.scale(0.9)).add(right.scale(-0.2)).add(0, -0.2, 0)
                    : eye.add(look.scale(0.6)).add(right.scale(-0.3)).add(0, -0.35, 0);
            Firing.iceDevilBow(layers, null, cam, orb, look, t, prog, e.getId());
        }
        // This aura grows with charge progress: it is 1.5 blocks wider and 1.5 stronger at full
        // charge. It runs at double time speed and uses a scaled id, so it differs from the plain
        // body aura.
        if ((seed & 0x1000L) != 0)
            Firing.iceDevilAura(layers, null, cam, base, bw + 1.5f * prog, bh, t * 2.0f,
                    0.5f + prog, e.getId() * 7L);
        // Only one school charge orb is drawn. The four fixed bits win in order, then the lowest
        // slot from 4 upward whose charge bit is set. The loop stops once one is found.
        int schoolCharge = (seed & 0x40000L) != 0 ? 0
                : (seed & 0x80000L) != 0 ? 1
                : (seed & 0x100000L) != 0 ? 2
                : (seed & 0x200000L) != 0 ? 3 : -1;
        for (int slot = 4; slot <= 32 && schoolCharge < 0; slot++)
            if ((slot <= 11 || ArcaneSlayerFxPacket.extra(slot))
                    && (seed & ArcaneSlayerFxPacket.chargeBit(slot)) != 0) schoolCharge = slot;
        if (schoolCharge >= 0) {
            Vec3 orb = self ? eye.add(look.scale(1.4)).add(0, -0.2, 0)
                    : eye.add(look.scale(0.8)).add(0, -0.3, 0);
            SlayerSchools.charge(layers, null, cam, orb, t, prog, schoolCharge, e.getId());
        }
    }

    /** Draws one cue at its current age. */
    private static void drawEffect(Layers layers, ClientLevel level, Vec3 cam, ArcaneSlayerFxPacket p,
                                   float age, float pt) {
        // A negative id means no entity. A valid id can still yield null when the entity is not
        // loaded on the client.
        var caster = p.casterId() >= 0 ? level.getEntity(p.casterId()) : null;
        var target = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
        // Offsets from 200 split into form (offset / 40) and school (offset % 40), for example
        // kind 241 gives form 1, school 1.
        if (p.kind() >= 200) {
            int offset = p.kind() - 200;
            drawForm(layers, level, cam, p, age, pt, caster, target, offset / 40, offset % 40);
            return;
        }
        switch (p.kind()) {
            case 1, 40, 60 -> {
                // Breath follows the live mouth and view, so without a caster nothing is drawn.
                if (caster == null) return;
                Vec3 m = mouth(caster, pt);
                Vec3 look = caster.getViewVector(pt);
                if (p.kind() == 1)
                    Firing.godFlameBreath(layers, null, cam, m, look, age, p.duration(),
                            p.value(), p.extra(), p.seed());
                else if (p.kind() == 40)
                    Firing.godWindBreath(layers, null, cam, m, look, age, p.duration(),
                            p.value(), p.extra(), p.seed());
                else
                    Firing.iceDevilBreath(layers, null, cam, m, look, age, p.duration(),
                            p.value(), p.extra(), p.seed());
            }
            case 2 -> Firing.godFlameScythe(layers, null, cam,
                    caster != null ? caster.getPosition(pt).add(0, caster.getBbHeight() * 0.55, 0)
                            : p.start(), p.end(), age, p.duration(), p.value(), p.extra(), p.seed());
            case 4, 6 -> Firing.godFlameBurst(layers, null, cam, p.start(), age, p.value(), p.seed());
            case 5 -> Firing.godFlamePillar(layers, null, cam,
                    p.start(), age, p.duration(), (float) p.end().x, p.value(), p.extra(), p.seed());
            case 8, 27, 45, 66 -> {
                Vec3 m = caster != null ? mouth(caster, pt) : p.start();
                Vec3 look = caster != null ? caster.getViewVector(pt) : p.end();
                // Maps the four eat kinds to a force index: 8 to 0, 27 to 1, 45 to 2, 66 to 3.
                int force = p.kind() == 8 ? 0
                        : p.kind() == 27 ? 1
                        : p.kind() == 45 ? 2 : 3;
                Firing.godEat(layers, null, cam, m, look, age, p.value(), force, p.seed());
            }
            case 20 -> {
                // Same re-aiming as the form-1 beam: a live caster traces a fresh end each frame,
                // and otherwise the recorded points are used.
                Vec3 m = caster != null && caster.isAlive() ? mouth(caster, pt) : p.start();
                Vec3 end = caster != null && caster.isAlive()
                        ? beamEnd(level, caster, pt, p.extra()) : p.end();
                Firing.godBoltBeam(layers, null, cam, m, end, age, p.duration(), p.value(),
                        p.seed());
            }
            case 21 -> {
                Vec3 t = target != null && target.isAlive() ? target.getBoundingBox().getCenter()
                        : p.end();
                Firing.godBoltArc(layers, null, cam, p.start(), t, age, p.value(), p.seed());
            }
            case 23 -> Firing.godBoltImpact(layers, null, cam,
                    p.start(), age, p.value(), p.seed());
            case 24 -> Firing.godBoltMark(layers, null, cam,
                    target != null ? target.getPosition(pt) : p.start(), age, p.duration(),
                    p.value(), p.extra(), p.seed());
            case 25 -> Firing.godBoltStrike(layers, null, cam,
                    p.start(), age, p.value(), p.seed());
            case 26 -> Firing.godBoltStorm(layers, null, cam,
                    p.start(), age, p.duration(), p.value(), p.seed());
            case 41 -> Firing.godWindSpiral(layers, null, cam,
                    p.start(), p.end(), age, p.duration(), p.value(), p.seed());
            case 42 -> Firing.godWindRing(layers, null, cam,
                    caster != null ? caster.getPosition(pt).add(0, caster.getBbHeight() * 0.5, 0)
                            : p.end(), age, p.value(), p.seed());
            case 43 -> Firing.godWindHeal(layers, null, cam,
                    target != null ? target.getPosition(pt) : p.start(), age, p.value(),
                    p.extra(), p.seed());
            case 44 -> Firing.godFeatherTornado(layers, null, cam,
                    p.start(), age, p.duration(), p.value(), p.seed());
            case 62 -> Firing.iceDevilShatter(layers, null, cam,
                    p.start(), age, p.value(), p.seed());
            case 63 -> Firing.iceDevilWall(layers, null, cam,
                    p.start(), p.end(), age, p.duration(), p.value(), p.extra(), p.seed());
            case 64 -> Firing.iceDevilZeroth(layers, null, cam,
                    p.start(), age, p.duration(), p.value(), p.seed());
            case 67 -> Firing.iceDevilShatter(layers, null, cam,
                    target != null && target.isAlive() ? target.getBoundingBox().getCenter()
                            : p.start(), age, p.value(), p.seed());
            case 80 -> {
                Vec3 at = caster != null ? caster.getPosition(pt).add(0, caster.getBbHeight() * 0.5, 0)
                        : p.start();
                // Durations from 4 up carry a school burst; below that a god mode index.
                if (p.duration() >= 4)
                    SlayerSchools.modeBurst(layers, null, cam, at, age, p.value(), p.extra(),
                            ArcaneSlayerFxPacket.burstSchool(p.duration()), p.seed());
                else
                    Firing.godModeBurst(layers, null, cam, at,
                            age, p.value(), p.extra(), p.duration(), p.seed());
            }
            case 100 -> {
                Vec3 m = caster != null && caster.isAlive() ? mouth(caster, pt) : p.start();
                Vec3 end = caster != null && caster.isAlive() ? beamEnd(level, caster, pt, p.extra()) : p.end();
                SlayerSchools.lightBeam(layers, null, cam, m, end, age, p.duration(), p.value(), p.seed());
            }
            case 101 -> SlayerSchools.lightDash(layers, null, cam,
                    p.start(), p.end(), age, p.value(), p.seed());
            case 103 -> SlayerSchools.lanceHit(layers, null, cam,
                    p.start(), age, p.value(), 0, p.seed());
            case 104 -> SlayerSchools.lightMark(layers, null, cam,
                    target != null ? target.getPosition(pt) : p.start(), age, p.duration(),
                    p.value(), p.extra(), p.seed());
            case 105 -> SlayerSchools.lightColumn(layers, null, cam,
                    p.start(), age, p.value(), p.seed());
            case 106 -> SlayerSchools.fallenSun(layers, null, cam,
                    p.start(), age, p.duration(), p.value(), p.seed());
            case 110, 120, 130 -> {
                if (caster == null) {
                    return;
                }
                // The three breath kinds map to school 1, 2 and 3 in order.
                int kindForce = p.kind() == 110 ? 1
                        : p.kind() == 120 ? 2 : 3;
                SlayerSchools.breath(layers, null, cam, mouth(caster, pt), caster.getViewVector(pt),
                        age, p.duration(), p.value(), p.extra(), kindForce, p.seed());
            }
            case 111 -> SlayerSchools.darkStep(layers, null, cam,
                    p.start(), p.end(), age, p.value(), p.seed());
            case 112 -> SlayerSchools.darkGrasp(layers, null, cam,
                    target != null ? target.getPosition(pt) : p.start(), p.extra(), p.value(),
                    age, p.duration(), p.seed());
            case 114 -> SlayerSchools.darkBurst(layers, null, cam,
                    p.start(), age, p.value(), p.seed());
            case 115 -> SlayerSchools.darkDome(layers, null, cam,
                    p.start(), age, p.duration(), p.value(), p.seed());
            case 121 -> SlayerSchools.holyChain(layers, null, cam,
                    // The chain leaves from just below the caster's eye.
                    caster != null && caster.isAlive() ? caster.getEyePosition(pt).add(0, -0.4, 0) : p.start(),
                    target != null && target.isAlive() ? target.getBoundingBox().getCenter() : p.end(),
                    target != null ? target.getPosition(pt) : p.end(), p.extra(), age, p.duration(), p.seed());
            case 122 -> SlayerSchools.sanctuary(layers, null, cam,
                    p.start(), age, p.duration(), p.value(), p.seed());
            case 124 -> SlayerSchools.lanceHit(layers, null, cam,
                    p.start(), age, p.value(), 2, p.seed());
            case 125 -> SlayerSchools.holyCross(layers, null, cam,
                    p.start(), age, p.duration(), p.value(), p.seed());
            case 131 -> SlayerSchools.crystalSpine(layers, null, cam,
                    p.start(), p.end(), age, p.duration(), p.value(), p.seed());
            case 133 -> SlayerSchools.crystalBurst(layers, null, cam,
                    p.start(), age, p.value(), p.seed());
            case 134 -> SlayerSchools.crystalCathedral(layers, null, cam,
                    p.start(), age, p.duration(), p.value(), p.seed());
            case 135 -> SlayerSchools.crystalEncase(layers, null, cam,
                    target != null ? target.getPosition(pt) : p.start(), p.extra(), p.value(),
                    age, p.duration(), p.seed());
            case 140 -> SlayerSchools.eat(layers, null, cam,
                    caster != null ? mouth(caster, pt) : p.start(),
                    caster != null ? caster.getViewVector(pt) : p.end(), age, p.value(),
                    ArcaneSlayerFxPacket.burstSchool(p.duration()), p.seed());
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every other stage returns at once, so this runs once per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        var level = mc.level;
        // No level means the world was left. Everything is dropped so no cue outlives it.
        if (level == null) {
            clear();
            return;
        }
        var now = level.getGameTime();
        // Example: born at 100 with a life of 20, the effect is kept through tick 121 and removed
        // at 122. Entries born more than 400 ticks ahead are also dropped, so a kind-21 delay
        // longer than that never draws.
        EFFECTS.removeIf(p -> now - p.born > life(p.packet) + 1.0F || now + 400L < p.born);
        // A shot expires once ticks × speed passes its range plus 6 blocks. Example: speed 1.5 and
        // range 30 end after 24 ticks. The drawn position already stops at the range, so it rests
        // there for the last few ticks.
        SHOTS.values().removeIf(p -> now < p.born
                || (now - p.born) * p.packet.value() > p.packet.extra() + 6.0F);
        // Both overlays also expire if their start lies in the future. Frozen ones linger 6 ticks
        // past their end.
        BURNING.values().removeIf(b -> now > b[1] || now < b[0]);
        FROZEN.values().removeIf(b -> now > b[1] + 6.0F || now < b[0]);
        // ARMED and FLASHES are not checked here because they are drawn through the arm renderers,
        // not this pass.
        if (EFFECTS.isEmpty() && SHOTS.isEmpty() && STATES.isEmpty()
                && BURNING.isEmpty() && FROZEN.isEmpty()) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Moves world coordinates into camera-relative space for the whole batch.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        Layers layers = new Layers();
        // Continuous time in ticks, shared by all animated drawers in this pass.
        float t = now + pt;

        // Stale states are dropped here; fresh ones draw on living, visible holders.
        Iterator<Map.Entry<Integer, State>> states = STATES.entrySet().iterator();
        while (states.hasNext()) {
            var e = states.next();
            var state = e.getValue();
            if (now - state.seen > STATE_TIMEOUT || now < state.seen) {
                states.remove();
                continue;
            }
            var holder = level.getEntity(e.getKey());
            // Dead or invisible holders keep their state but are not drawn.
            if (holder instanceof LivingEntity h && h.isAlive() && !h.isInvisible())
                drawState(layers, mc, cam, h, state, now, pt, t);
        }

        for (var shot : SHOTS.values()) {
            var p = shot.packet;
            float age = (now - shot.born) + pt;
            // Constant speed from the start along end(), stopping at extra() blocks.
            double travel = Math.min(p.extra(), age * p.value());
            // A zero direction would not normalise, so such a shot flies along +Z.
            Vec3 pdir = p.end().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : p.end().normalize();
            Vec3 pos = p.start().add(pdir.scale(travel));
            switch (p.kind()) {
                case 3 -> Firing.godFlameBall(layers, null, cam, pos, pdir, 1.6f, t, p.seed());
                case 22 -> Firing.godBoltBall(layers, null, cam, pos, pdir, t, p.seed());
                case 102 -> SlayerSchools.lance(layers, null, cam, pos, pdir, t, 0, p.seed());
                case 113 -> SlayerSchools.darkMaw(layers, null, cam, pos, t, p.seed());
                case 123 -> SlayerSchools.lance(layers, null, cam, pos, pdir, t, 2, p.seed());
                case 132 -> SlayerSchools.crystalShard(layers, null, cam, pos, pdir, t, p.seed());
                // Form-2 shots draw by school from offset % 40. Any other unlisted kind draws as
                // an ice-devil arrow.
                default -> {
                    if (p.kind() >= 200)
                        SlayerSchools.shot(layers, null, cam, pos, pdir, t, (p.kind() - 200) % 40, p.seed());
                    else
                        Firing.iceDevilArrow(layers, null, cam, pos, pdir, t, p.seed());
                }
            }
        }

        for (var fx : EFFECTS) {
            float age = (now - fx.born) + pt;
            if (age < 0) continue; // delayed cues have not started yet
            drawEffect(layers, level, cam, fx.packet, age, pt);
        }

        for (var e : BURNING.entrySet()) {
            var holder = level.getEntity(e.getKey());
            if (!(holder instanceof LivingEntity h) || !h.isAlive() || h.isInvisible()
                    || firstPersonSelf(mc, h)) continue;
            var b = e.getValue();
            // Fades in over the first 4 ticks and out over the last 6. Example: window 100 to 160
            // read at tick 157 gives out = 3 / 6 = 0.5, and the smaller factor is used.
            float in = Mth.clamp((now - b[0] + pt) / 4f, 0f, 1f);
            float out = Mth.clamp((b[1] - now - pt) / 6f, 0f, 1f);
            Firing.godFlameBurn(layers, null, cam, h.getPosition(pt),
                    h.getBbWidth(), h.getBbHeight(), t, Math.min(in, out), h.getId());
        }

        for (var e : FROZEN.entrySet()) {
            var holder = level.getEntity(e.getKey());
            // No isAlive check here, so a frozen overlay stays on a dying body until it expires.
            if (!(holder instanceof LivingEntity h) || h.isInvisible() || firstPersonSelf(mc, h)) continue;
            var b = e.getValue();
            Firing.iceDevilFreeze(layers, null, cam, h.getPosition(pt),
                    h.getBbWidth(), h.getBbHeight(), now - b[0] + pt, b[1] - b[0], h.getId());
        }

        // All geometry queued this frame is flushed in one emit, then the batch is ended.
        var buffers = Layers.levelBuffers();
        layers.emit(buffers, world);
        Layers.endBatch(buffers);
    }

    /**
     * A new flash replaces the caster's previous one and starts at the current tick. Without a
     * level it is ignored.
     */
    public static void handFlash(int entityId, int school, boolean both) {
        var level = level();
        if (level != null)
            FLASHES.put(entityId, new long[]{school, level.getGameTime(), both ? 1L : 0L});
    }

    /** Fades in over 4 ticks, holds, and fades out over 8 ticks after the hold. */
    private static float armedAlpha(long[] armed, long now, float pt) {
        // Example: a hold of 20 at age 2 gives 0.5. At age 24 it gives 1 × (1 − 4/8) = 0.5, and
        // past age 28 it is 0.
        float age = (now - armed[1]) + pt;
        if (age < 0f || age > armed[2] + 8f) return 0f;
        return Mth.clamp(age / 4f, 0f, 1f) * (1f - Mth.clamp((age - armed[2]) / 8f, 0f, 1f));
    }

    /**
     * Both arms queue into one Layers, emitted once and only when either arm had something to
     * draw.
     */
    public static void renderArms(PoseStack poseStack, MultiBufferSource buffers,
                                  PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player,
                                  boolean slim, float partialTick) {
        Layers layers = new Layers();
        boolean drawn = drawArm(layers, poseStack, model.rightArm, 0, player, slim, partialTick);
        drawn |= drawArm(layers, poseStack, model.leftArm, 1, player, slim, partialTick);
        if (drawn) layers.emit(buffers, poseStack.last().pose());
    }

    public static void renderFirstPersonArm(PoseStack poseStack, MultiBufferSource buffers,
                                            PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player,
                                            ModelPart arm) {
        // Anything that is neither model arm draws nothing.
        int side = arm == model.rightArm ? 0 : arm == model.leftArm ? 1 : -1;
        if (side < 0) return;
        // Slim comes from the player's skin model here, while renderArms takes it from its caller.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        Layers layers = new Layers();
        if (drawArm(layers, poseStack, arm, side, player, slim, pt))
            layers.emit(buffers, poseStack.last().pose());
    }

    /** @return true when something was queued for this arm. */
    private static boolean drawArm(Layers layers, PoseStack poseStack, ModelPart arm, int side,
                                   AbstractClientPlayer player, boolean slim, float pt) {
        var level = level();
        if (level == null) return false;
        // Going through state() means stale bits read as 0 and are pruned.
        long bits = state(player.getId());
        // The blade appears only on the right arm (side 0). Flames appear on both.
        boolean blade = side == 0 && (bits & 0x10L) != 0;
        boolean flames = (bits & 0x20L) != 0;
        long now = level.getGameTime();
        long[] armed = ARMED.get(player.getId());
        float armedAlpha = armed == null ? 0f : armedAlpha(armed, now, pt);
        long[] flash = FLASHES.get(player.getId());
        float flashAge = flash == null ? -1f : (now - flash[1]) + pt;
        // The left arm only flashes when both hands do.
        float flashAlpha = flash != null && !(flashAge < 0f) && !(flashAge > FLASH_TICKS)
                && (side != 1 || flash[2] != 0L) ? 1f - flashAge / FLASH_TICKS : 0f;
        // A negative slot means no hybrid glow.
        int hybrid = HybridDragonClient.slot(player.getId());
        // Returns before any pose work when nothing would be drawn.
        if (!blade && !flames && armedAlpha <= 0.01f && flashAlpha <= 0.01f && hybrid < 0) return false;
        // Cloned so the slim adjustment never alters the shared ARMS table.
        float[] box = ARMS[side].clone();
        // Slim arms are one pixel narrower on their outer side.
        if (slim && side == 0) {
            // Example: the right arm box's min x moves from -3 to -2, and the left arm's max x
            // from 3 to 2.
            box[0] += 1f;
        } else if (slim && side == 1) {
            box[3] -= 1f;
        }
        // The push and pop copy the arm's transform into space and leave the caller's pose stack
        // as it was. Scaling by PX lets box coordinates stay in model pixels.
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        Matrix4f space = new Matrix4f(poseStack.last().pose()).scale(PX, PX, PX);
        poseStack.popPose();
        float t = player.tickCount + pt;
        double phase = side * 0.37 + player.getId();
        if (flames)
            Firing.godFlameArms(layers, space, box[0], box[1], box[2], box[3], box[4], box[5], t, 1f, phase);
        // The blade is centred across the arm's width at y 9, near the bottom of the box, which
        // spans -2 to 10.
        if (blade)
            Firing.iceDevilBlade(layers, space, (box[0] + box[3]) * 0.5f, 9f, t, 1f);
        if (armedAlpha > 0.01f)
            SlayerSchools.armsLimb(layers, space, box[0], box[1], box[2], box[3], box[4], box[5], t,
                    armedAlpha, (int) armed[0], phase);
        if (flashAlpha > 0.01f)
            SlayerSchools.armsLimb(layers, space, box[0], box[1], box[2], box[3], box[4], box[5], t,
                    flashAlpha, (int) flash[0], phase + 1.3);
        // The hybrid glow is drawn at a fixed 0.7 strength and gives way while the arm is armed.
        if (hybrid >= 0 && armedAlpha <= 0.01f)
            SlayerSchools.armsLimb(layers, space, box[0], box[1], box[2], box[3], box[4], box[5], t, 0.7f,
                    hybrid, phase + 2.1);
        return true;
    }

    /**
     * Empties every collection, including ARMED and FLASHES, which the render pass never prunes on
     * its own.
     */
    private static void clear() {
        STATES.clear();
        SHOTS.clear();
        EFFECTS.clear();
        BURNING.clear();
        FROZEN.clear();
        ARMED.clear();
        FLASHES.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops all cue state so none carries into the next session.
        clear();
    }
}
