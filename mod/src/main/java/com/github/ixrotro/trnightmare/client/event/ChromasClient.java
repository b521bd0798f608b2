/*
 * Stores and draws the client-side Chromas effects, and registers the Chromas radial menu.
 * handle() takes each ChromasFxPacket, stamps it with the current game tick and files it by kind
 * into one of six static collections: hand states, hand casts, ropes, shields, beams or one-shot
 * effects. At the AFTER_PARTICLES render stage, onRenderLevelStage drops expired entries, then
 * draws the hands, effects and links into one VFXBuilder and flushes it to the level buffers. The
 * packet handler and the renderer share those collections, and all of them are cleared whenever no
 * level is loaded. A mod-bus subscriber registers a radial provider whose wheel reads lock, armed
 * and cooldown state from ChromasCombat and the skill instance.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasLayout;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.radial.PixelGlyph;
import com.github.ixrotro.trnightmare.client.radial.RadialEntry;
import com.github.ixrotro.trnightmare.client.radial.RadialMenu;
import com.github.ixrotro.trnightmare.client.radial.RadialMenuController;
import com.github.ixrotro.trnightmare.client.radial.RadialMenus;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.ChromasConfig;
import com.github.ixrotro.trnightmare.network.play2client.ChromasFxPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Chromas client-side FX driver. Keeps the hand states, hand casts, links (ropes / shields / beams) and one-shot
 * effects streamed in {@link ChromasFxPacket}, and draws them after particles every frame. Hand rest positions
 * come from the shared {@link ChromasLayout}. Also registers the Chromas radial menu.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ChromasClient {

    /** How long, in ticks, a hand keeps showing its cast after the cast packet. */
    private static final int USE_LIFE = 16;

    /** Accent colour of the Chromas radial menu. */
    private static final int RADIAL_ACCENT = 0xD8D8E8;

    /**
     * Per-entity hand state: born survives refreshes, and the renderer drops the state once the
     * game tick passes expires. The renderer reads flags as bits (1 monotone, 2 Duality, 4 Poly, 8
     * toggled), and mono is the single hole colour used while bit 1 is set.
     */
    private record HandState(long born, long expires, int flags, int mono) {}
    /**
     * One cast of one hand: owner is the entity id and index is the hand slot, 0 to 6 for the fan
     * or 7 and 8 for the giant pair. aim is the world point the hand reaches toward, and slap
     * picks the slap motion over the strike.
     */
    private record Use(int owner, int index, int colour, Vec3 aim, long born, boolean slap) {}
    /**
     * One-shot effect packet plus the tick it arrived; the renderer discards it once more than
     * life() ticks have passed.
     */
    private record Fx(ChromasFxPacket packet, long born) {
        /** Render lifetime per effect kind; some kinds outlast the packet's life. */
        int life() {
            // The packet life is floored at 1 so a zero or negative life still yields a drawable
            // span. For example, kind 5 with life 10 renders for 22 ticks, while kind 3 always
            // renders for 16 whatever its life.
            int l = Math.max(1, packet.life());
            return switch (packet.kind()) {
                case 3 -> 16;
                case 4 -> 20;
                case 5 -> l + 12;
                case 6, 8 -> l + 6;
                case 7 -> l + 4;
                case 11 -> 30;
                default -> l;
            };
        }
    }
    /** A streamed link (ropes / shield / beam). {@code targetId < 0} = no target. */
    private record Linked(int targetId, long born, long expires, int life, float size, int extra, long seed) {}

    /**
     * Keyed by entity id, so each entity holds at most one hand state and a newer packet replaces
     * the older one.
     */
    private static final Map<Integer, HandState> STATES = new HashMap<>();
    /**
     * A list rather than a map, because one owner and hand may hold several overlapping casts;
     * latestUse picks the newest one.
     */
    private static final java.util.List<Use> USES = new ArrayList<>();
    private static final java.util.List<Fx> EFFECTS = new ArrayList<>();
    /**
     * Each link map is keyed by caster id, so an entity carries at most one rope set, one shield
     * and one beam at a time.
     */
    private static final Map<Integer, Linked> ROPES = new HashMap<>();
    private static final Map<Integer, Linked> SHIELDS = new HashMap<>();
    private static final Map<Integer, Linked> BEAMS = new HashMap<>();

    private ChromasClient() {}

    /**
     * Routes one packet by kind into the shared collections; the packet is dropped when no level
     * is loaded. Every stored time is a game tick, so all lifetimes count ticks.
     */
    public static void handle(ChromasFxPacket p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        long t = level.getGameTime();
        int id = p.entityId();
        switch (p.kind()) {
            case 0 -> { // hand state on / refresh
                HandState old = STATES.get(id);
                // Keep the original born-time while a state streams so the materialise fade isn't re-played.
                STATES.put(id, new HandState(old != null ? old.born : t, t + p.life(), p.extra(), p.color()));
            }
            case 1 -> STATES.remove(id); // hand state off
            // The packet's extra field carries the hand index and b carries the aim point; any
            // positive size marks the cast as a slap.
            case 2 -> USES.add(new Use(id, p.extra(), p.color(), p.b(), t, p.size() > 0.0f)); // hand cast
            case 9 -> { // ropes on / refresh
                Linked o = ROPES.get(id);
                // A refresh keeps the first born tick, so the rope fade-in does not restart, and
                // pushes expires to the current tick plus the new life.
                ROPES.put(id, new Linked(p.targetId(), o != null ? o.born : t, t + p.life(), p.life(), p.size(), p.extra(), p.seed()));
            }
            case 10 -> ROPES.remove(id); // ropes off
            case 12 -> { // shield on / refresh
                Linked o = SHIELDS.get(id);
                // Shields carry no target (-1) and no extra count; only size and seed are taken
                // from the packet.
                SHIELDS.put(id, new Linked(-1, o != null ? o.born : t, t + p.life(), p.life(), p.size(), 0, p.seed()));
            }
            case 13 -> SHIELDS.remove(id); // shield off
            // Unlike ropes and shields, a beam packet always resets born, so the beam's age, which
            // is drawn from born, restarts with each on packet.
            case 14 -> BEAMS.put(id, new Linked(p.targetId(), t, t + p.life(), p.life(), p.size(), 0, p.seed())); // beam on
            case 15 -> BEAMS.remove(id); // beam off
            // Kinds 3 to 8, 11 and any other unlisted kind are stored as one-shot effects; kinds
            // with no draw case are still kept until their life runs out.
            default -> EFFECTS.add(new Fx(p, t));
        }
    }

    /** Body yaw, so the rainbow hands orbit with the body rather than the (possibly turned-away) head. */
    private static float bodyYaw(Entity e, float pt) {
        // Entities that are not LivingEntity have no body rotation, so they fall back to the
        // interpolated view yaw.
        return (e instanceof LivingEntity le) ? Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) : e.getViewYRot(pt);
    }

    private static Vec3 center(Entity e, float pt) {
        // Mid-height of the bounding box; it serves as the homing point, rope anchor, shield
        // centre and beam end.
        return e.getPosition(pt).add(0.0, e.getBbHeight() * 0.5, 0.0);
    }

    @Nullable
    private static Use latestUse(int owner, int index, long t) {
        Use best = null;
        for (Use u : USES) {
            if (u.owner == owner && u.index == index && t - u.born <= USE_LIFE && (best == null || u.born > best.born)) best = u;
        }
        return best;
    }

    /** -1 (mirrored) for hands 1, 2, 5 and 7, +1 for the others. */
    private static int mirror(int index) {
        // The result is passed to chromasHand as the hand's handedness sign.
        return (index == 1 || index == 2 || index == 5 || index == 7) ? -1 : 1;
    }

    /** Draws one Chromas hand at rest, or moving along an active cast. */
    private static void drawHand(VFXHelper.Layers fx, Matrix4f mat, Vec3 cam, Vec3 feet, float yaw, double s,
                                 int index, int holeRgb, float baseAlpha, float glow, @Nullable Use use, long now, float pt, float t) {
        // Giant hands get a larger reach and size below: 2.8 times scale instead of 0.95.
        boolean big = ChromasLayout.giant(index);
        Vec3 rest = ChromasLayout.rest(feet, yaw, s, index, t);
        Vec3 normal = ChromasLayout.forward(yaw);
        Vec3 fingers = ChromasLayout.fingers(yaw, index);
        Vec3 pos = rest;
        float alpha = baseAlpha;
        // The resting finger curl is scaled by (1 - f) during a cast, so the hand opens fully at
        // the peak of the thrust.
        float closedness = big ? 0.35f : 0.25f;
        int hole = holeRgb;
        float aura = glow;

        if (use != null) {
            // Elapsed ticks since the cast, including the partial tick, so the motion is smooth
            // between ticks.
            float e = now - use.born + pt;
            // thrust out over 4 ticks, hold until tick 10, retract over 6 ticks
            float f = e < 4f ? VFXHelper.MathHelper.easeOutCubic(e / 4f) : (e < 10f ? 1f : Math.max(0f, 1f - (e - 10f) / 6f));
            // A slap reaches 1.2 for a giant hand and 0.5 for a fan hand, while a strike reaches
            // 2.2 and 1.4.
            Vec3 ext = use.slap ? ChromasLayout.slap(rest, use.aim, big ? 1.2 : 0.5) : ChromasLayout.strike(rest, use.aim, big ? 2.2 : 1.4);
            pos = rest.lerp(ext, f);
            Vec3 dir = use.aim.subtract(pos);
            // Skips normalising when the aim point sits on the hand, which would otherwise divide
            // by a near-zero length.
            if (dir.lengthSqr() > 1.0e-6) normal = normal.lerp(dir.normalize(), f);
            // A hand that is not materialised (base alpha 0) still appears during its own cast:
            // alpha reaches 1 once f is 0.5.
            alpha = Math.max(alpha, Math.min(1.0f, f * 2.0f));
            closedness *= (1.0f - f);
            // During a cast the hole takes the cast colour, overriding both the rainbow colour and
            // the monotone colour.
            hole = use.colour;
            aura = Math.max(aura, f);
        }
        double size = (big ? 2.8 : 0.95) * s;
        // Adding index * 7 to the time offsets each hand's animation phase so the hands do not
        // move in lockstep.
        VFXHelper.Firing.chromasHand(fx, mat, cam, pos, normal, fingers, size, hole, aura, closedness,
                mirror(index), alpha, t + index * 7f);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage draws anything; every other stage returns at once.
        if (event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded, all stored entries are dropped so entity ids from a previous world
        // are not drawn later.
        if (level == null) { STATES.clear(); USES.clear(); EFFECTS.clear(); ROPES.clear(); SHIELDS.clear(); BEAMS.clear(); return; }
        long now = level.getGameTime();

        // Pruning happens here, every frame, not in handle(); a state stays drawable through the
        // tick equal to its expires.
        STATES.values().removeIf(s -> now > s.expires);
        // Entries with born in the future (now < born) are dropped as well, which covers the game
        // time moving backwards.
        USES.removeIf(u -> now - u.born > USE_LIFE || now < u.born);
        EFFECTS.removeIf(f -> now < f.born || now - f.born > f.life());
        ROPES.values().removeIf(r -> now > r.expires);
        SHIELDS.values().removeIf(r -> now > r.expires);
        BEAMS.values().removeIf(r -> now > r.expires);
        // Returns before building any VFX when nothing is left to draw.
        if (STATES.isEmpty() && USES.isEmpty() && EFFECTS.isEmpty() && ROPES.isEmpty() && SHIELDS.isEmpty() && BEAMS.isEmpty()) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float t = now + pt;
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negated camera position lets all later positions be given in world
        // coordinates.
        Matrix4f mat = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXBuilder fx = VFXBuilder.create().matrix(mat).camera(cam);
        VFXHelper.Layers L = fx.layers();

        // ---- hands ----
        Set<Integer> heads = new HashSet<>(STATES.keySet());
        // Cast owners are added even without a hand state, so a cast draws its hand at
        // rest-derived positions with zero base alpha.
        for (Use u : USES) heads.add(u.owner);
        for (int id : heads) {
            Entity e = level.getEntity(id);
            // Unloaded or invisible entities draw no hands, but their entries stay until they
            // expire.
            if (e == null || e.isInvisible()) continue;
            HandState hs = STATES.get(id);
            // Without a state the flags are 0, so no hand is materialised and only hands with a
            // live cast are drawn.
            int flags = hs == null ? 0 : hs.flags;
            boolean duplex = (flags & 2) != 0;
            boolean poly = (flags & 4) != 0;
            boolean mono = (flags & 1) != 0;
            boolean toggled = (flags & 8) != 0;
            // Fade in over 6 ticks after the state starts, out over the last 5 ticks before it expires.
            float alpha = hs == null ? 0.0f : Math.min(Math.min(1.0f, (now - hs.born + pt) / 6.0f),
                    Math.min(1.0f, (hs.expires - now) / 5.0f));
            // The seven fan hands show while toggled without Duality, or in Poly; the giant pair in Duality or Poly.
            boolean materialised = poly || (toggled && !duplex);
            // Gates the giant pair, hand indices 7 and 8.
            boolean spawn = duplex || poly;
            Vec3 feet = e.getPosition(pt);
            float yaw = bodyYaw(e, pt);
            double s = ChromasLayout.scale(e);
            // The sine has a period of about 21 ticks; breathe only modulates glow in monotone
            // mode, between 0.6 and 1.0.
            float breathe = 0.5f + 0.5f * Mth.sin(t * 0.3f); // ~1s bright→dim cycle
            for (int c = 0; c < 7; c++) {
                Use use = latestUse(id, c, now);
                // A fan hand is skipped unless it is materialised or currently casting.
                if (!materialised && use == null) continue;
                // In monotone mode with a state, every hand uses the state's single colour;
                // otherwise each hand uses its own layout colour.
                int hole = mono && hs != null ? hs.mono : ChromasLayout.color(c);
                drawHand(L, mat, cam, feet, yaw, s, c, hole, materialised ? alpha : 0.0f, mono ? (0.6f + 0.4f * breathe) : 0.3f, use, now, pt, t);
            }
            for (int dup = 7; dup <= 8; dup++) {
                Use use = latestUse(id, dup, now);
                if (!spawn && use == null) continue;
                // The giant pair borrows the fan palette: hand 7 takes colour 0 and hand 8 takes
                // colour 4.
                int base = dup == 7 ? ChromasLayout.color(0) : ChromasLayout.color(4);
                int hole = mono && hs != null ? hs.mono : base;
                drawHand(L, mat, cam, feet, yaw, s, dup, hole, spawn ? alpha : 0.0f, mono ? (0.6f + 0.4f * breathe) : 0.45f, use, now, pt, t);
            }
            if (poly) VFXHelper.Firing.chromasPolyAura(L, mat, cam, feet, e.getBbHeight(), t, TRAITS, alpha);
        }

        // ---- one-shot world FX ----
        for (Fx fxent : EFFECTS) {
            // Elapsed ticks since the effect arrived, including the partial tick; this is the age
            // passed to each draw call.
            float e = now - fxent.born + pt;
            ChromasFxPacket p = fxent.packet;
            switch (p.kind()) {
                case 3 -> { // monotone flash
                    Entity owner = level.getEntity(p.entityId());
                    Vec3 at = owner != null ? center(owner, pt) : p.a();   // follow the owner's torso, else the sent position
                    // An extra value of exactly 1 switches on the flash's alternate mode flag.
                    VFXHelper.Firing.chromasMonotoneFlash(L, mat, cam, at, e, p.color(), p.extra() == 1);
                }
                case 4 -> { // hands merging into the giant pair
                    Entity owner = level.getEntity(p.entityId());
                    // Here break only leaves the switch, so the merge is skipped for this frame
                    // while the owner is not loaded.
                    if (owner == null) break;
                    Vec3 feet = owner.getPosition(pt);
                    float yaw = bodyYaw(owner, pt);
                    double s = ChromasLayout.scale(owner);
                    Vec3[] rests = new Vec3[7];
                    // Takes the same rest points that drawHand uses, so the merge starts exactly
                    // where the visible hands sit.
                    for (int c = 0; c < 7; c++) rests[c] = ChromasLayout.rest(feet, yaw, s, c, t);
                    Vec3 rightFan = ChromasLayout.rest(feet, yaw, s, 7, t);
                    Vec3 leftFan = ChromasLayout.rest(feet, yaw, s, 8, t);
                    VFXHelper.Firing.chromasMerge(L, mat, cam, rests, TRAITS, rightFan, leftFan, e, p.size(), p.color());
                }
                case 5 -> { // orange dots
                    // Both the dot count (extra) and the life passed below are floored at 1.
                    Vec3[] dots = ChromasLayout.orangeDots(p.seed(), Math.max(1, p.extra()), p.a(), p.size()).toArray(new Vec3[0]);
                    VFXHelper.Firing.chromasOrange(L, mat, cam, dots, e, Math.max(1, p.life()), p.color(), p.seed());
                }
                case 6, 8 -> { // disc (6) or shard (8)
                    Vec3 target = p.b();
                    Entity te = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
                    // Homing stops once e passes the packet life; during the extra render ticks
                    // from Fx.life() the effect ends at the sent point b.
                    if (te != null && e <= p.life()) target = center(te, pt);   // home live while in flight
                    if (p.kind() == 6) VFXHelper.Firing.chromasDisc(L, mat, cam, p.a(), target, e, p.life(), p.extra(), p.size(), p.color(), p.seed());
                    else VFXHelper.Firing.chromasShard(L, mat, cam, p.a(), target, e, p.life(), p.extra(), p.color(), p.seed());
                }
                case 7 -> VFXHelper.Firing.chromasBullet(L, mat, cam, p.a(), p.b(), e, p.life(), p.size(), p.color());
                case 11 -> { // spikes
                    Entity te = p.targetId() >= 0 ? level.getEntity(p.targetId()) : null;
                    // Falls back to a height of 1.8 when the target id is negative or the entity
                    // is not loaded.
                    float bbHeight = te != null ? te.getBbHeight() : 1.8f;
                    VFXHelper.Firing.chromasSpikes(L, mat, cam, p.a(), p.size(), bbHeight, e, Math.max(1, p.extra()), p.color(), p.seed());
                }
                default -> { }
            }
        }

        // ---- links ----
        for (Map.Entry<Integer, Linked> entry : ROPES.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            Linked r = entry.getValue();
            Entity target = level.getEntity(r.targetId);
            // A link with a missing caster or target is skipped this frame but kept until it
            // expires.
            if (caster == null || target == null) continue;
            HandState hs = STATES.get(caster.getId());
            // Mask 6 tests the Duality and Poly bits together, so either one routes the ropes to
            // the giant pair.
            boolean duplex = hs != null && (hs.flags & 6) != 0;
            Vec3 feet = caster.getPosition(pt);
            float yaw = bodyYaw(caster, pt);
            double s = ChromasLayout.scale(caster);
            // one rope per link: alternating giant hands, or cycling through these fan hands
            int[] fans = {4, 5, 3, 6};
            // extra is the rope count, floored at 1 so at least one rope is drawn.
            int n = Math.max(1, r.extra);
            Vec3[] hands = new Vec3[n];
            for (int k = 0; k < n; k++) {
                int hand = duplex ? (k % 2 == 0 ? 7 : 8) : fans[k % fans.length];
                hands[k] = ChromasLayout.rest(feet, yaw, s, hand, t);
            }
            // Fades in over 4 ticks and out over the last 5, using the same min-of-two-ramps shape
            // as the hand alpha.
            float link = Math.min(Math.min(1.0f, (now - r.born + pt) / 4.0f), Math.min(1.0f, (r.expires - now) / 5.0f));
            VFXHelper.Firing.chromasRopes(L, mat, cam, hands, center(target, pt), target.getBbWidth(), t, ChromasLayout.color(4), link);
        }
        for (Map.Entry<Integer, Linked> entry : SHIELDS.entrySet()) {
            Entity player = level.getEntity(entry.getKey());
            if (player == null) continue;
            Linked r = entry.getValue();
            float rise = Math.min(Math.min(1.0f, (now - r.born + pt) / 5.0f), Math.min(1.0f, (r.expires - now) / 5.0f));
            // Example: width 0.6 and height 1.8 give a radius of 1.8 * 0.75 + 0.3 = 1.65.
            double rad = Math.max(player.getBbWidth(), player.getBbHeight()) * 0.75 + 0.3;
            VFXHelper.Firing.chromasShield(L, mat, cam, center(player, pt), rad, t, r.size, ChromasLayout.color(3), rise);
        }
        for (Map.Entry<Integer, Linked> entry : BEAMS.entrySet()) {
            Entity caster = level.getEntity(entry.getKey());
            Linked r = entry.getValue();
            Entity target = level.getEntity(r.targetId);
            if (caster == null || target == null) continue;
            // The beam starts 1.2 blocks ahead of the eyes along the view direction and 0.2 below,
            // rather than at the eye itself.
            Vec3 from = caster.getEyePosition(pt).add(caster.getViewVector(pt).scale(1.2)).subtract(0.0, 0.2, 0.0);
            // The age counts from the last beam-on packet, and the size is floored at 0.2.
            VFXHelper.Firing.chromasBeam(L, mat, cam, from, center(target, pt), now - r.born + pt, r.life, TRAITS, Math.max(0.2f, r.size), r.seed);
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Everything queued above is emitted first and then flushed, so all the draws reach the
        // buffers in a single pass.
        fx.emit(buffers, mat);
        fx.flush(buffers);
    }

    // ==========================================================================================================
    // Chromas radial: three group entries (Warm / Cool / Void) of colour entries. Lock state and the armed colour
    // come from `ChromasCombat`.
    // ==========================================================================================================

    /** Item icons for the colour entries (red .. purple, then the rainbow entry). */
    private static final String[] DYES = {
            "minecraft:red_dye", "minecraft:orange_dye", "minecraft:yellow_dye", "minecraft:lime_dye",
            "minecraft:light_blue_dye", "minecraft:blue_dye", "minecraft:purple_dye", "minecraft:nether_star"
    };

    /**
     * Caches item stacks by id string, so each icon is built only once; unparseable ids cache
     * ItemStack.EMPTY.
     */
    private static final java.util.Map<String, net.minecraft.world.item.ItemStack> ICONS = new java.util.HashMap<>();

    /** The seven trait colours, passed to the multi-colour effects. */
    private static final int[] TRAITS = {
            ChromasLayout.COLORS[0], ChromasLayout.COLORS[1], ChromasLayout.COLORS[2],
            ChromasLayout.COLORS[3], ChromasLayout.COLORS[4], ChromasLayout.COLORS[5], ChromasLayout.COLORS[6]
    };

    /**
     * Resolves an item id through the built-in item registry, parsing it with tryParse so
     * malformed strings return EMPTY instead of throwing.
     */
    private static net.minecraft.world.item.ItemStack icon(final String itemRl) {
        return ICONS.computeIfAbsent(itemRl, rl -> {
            net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.tryParse(rl);
            if (key == null) return net.minecraft.world.item.ItemStack.EMPTY;
            return new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(key));
        });
    }

    /**
     * A nested subscriber on the mod bus, which is needed because FMLClientSetupEvent is posted
     * there rather than on the game bus.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The provider is registered inside enqueueWork, which defers the registration out of the
        // parallel setup callback.
        event.enqueueWork(() -> {
            RadialMenus.register(UniqueSkills.CHROMAS.getId(), new RadialMenus.Provider() {
                @Override
                public RadialMenu build(final LocalPlayer player) {
                    return menu(player);
                }

                @Override
                public int holdTicks() {
                    // The configured hold time is floored at 1 tick.
                    return Math.max(1, ChromasConfig.get().radialHoldTicks);
                }
            });
        });
    }
    }

    /** One colour entry; locked when `ChromasCombat.unlocked` refuses the colour. */
    private static RadialEntry entry(final LocalPlayer player, final ManasSkillInstance instance, final int colour,
                                     final int armedHand, final boolean mono) {
        // colour indexes IDS and DYES; index 7 is the rainbow entry with the nether star icon.
        String id = ChromasLayout.IDS[colour];
        String k = "trnightmare.chromas.radial." + id;
        boolean locked = !ChromasCombat.unlocked(player, instance, colour);
        // Every colour entry reads the same cooldown slot 1; only the per-colour base differs
        // between entries.
        int raw = instance.getCoolDown(1);
        int base = Math.max(1, cooldownSeconds(ChromasConfig.get(), colour));
        // Example: raw 5 with base 10 gives 0.5, raw 15 with base 10 gives 1.0, and raw 0 gives no
        // sweep.
        float sweep = raw <= 0 ? 0.0f : Mth.clamp((float) raw / Math.max(raw, base), 0.0f, 1.0f);
        // A locked entry shows the locked text first; otherwise monotone mode shows the
        // multiplier, and else the colour's own hint.
        Component detail = locked
                ? Component.translatable("trnightmare.chromas.radial.locked").withStyle(ChatFormatting.RED)
                : (mono
                ? Component.translatable("trnightmare.chromas.radial.monotone_ready", ChromasConfig.get().monotoneMultiplier).withStyle(ChatFormatting.WHITE)
                : Component.translatable(k + ".hint").withStyle(ChatFormatting.GRAY));
        return RadialEntry.builder(id, Component.translatable(k))
                .icon(icon(DYES[colour]))
                .color(ChromasLayout.color(colour))
                .locked(locked)
                .armed(armedHand == colour)
                .cooldown(sweep)
                .detail(detail)
                .build();
    }

    /**
     * Colours 0 to 6 map to their own config fields; 7 and any other value use the rainbow
     * cooldown.
     */
    private static int cooldownSeconds(final ChromasConfig cfg, final int colour) {
        switch (colour) {
            case 0: return cfg.redCooldownSeconds;
            case 1: return cfg.orangeCooldownSeconds;
            case 2: return cfg.yellowCooldownSeconds;
            case 3: return cfg.greenCooldownSeconds;
            case 4: return cfg.cyanCooldownSeconds;
            case 5: return cfg.blueCooldownSeconds;
            case 6: return cfg.purpleCooldownSeconds;
            default: return cfg.rainbowCooldownSeconds;
        }
    }

    /**
     * A group entry only holds children and a hint; it has no lock, armed or cooldown state.
     */
    private static RadialEntry group(final String id, final String iconRl, final int color,
                                     final java.util.List<RadialEntry> children) {
        String k = "trnightmare.chromas.radial." + id;
        return RadialEntry.builder(id, Component.translatable(k))
                .icon(icon(iconRl))
                .glyph(PixelGlyph.CIRCLE)
                .color(color)
                .detail(Component.translatable(k + ".hint").withStyle(ChatFormatting.GRAY))
                .children(children)
                .build();
    }

    @Nullable
    private static RadialMenu menu(final LocalPlayer player) {
        // Only built while the held radial mode is 1.
        if (RadialMenuController.heldMode() != 1) return null;
        // The instance is null when the player lacks Chromas, and handsMenu then returns null.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.CHROMAS.get()).orElse(null);
        return handsMenu(player, instance);
    }

    /** The Chromas hands wheel: Warm / Cool / Void groups of colour entries. Null without Chromas or with
     *  negative mastery. */
    @Nullable
    public static RadialMenu handsMenu(final LocalPlayer player, @Nullable final ManasSkillInstance instance) {
        if (instance == null || instance.getMastery() < 0.0) return null;
        // Each entry is marked armed when its colour equals this value.
        int armedHand = ChromasCombat.armed(player, instance);
        boolean mono = ChromasCombat.monotone(instance);
        java.util.List<RadialEntry> root = new java.util.ArrayList<>();
        // Warm holds colours 0 to 2 with accent colour 1, cool holds 3 to 5 with colour 4, and
        // void holds 6 and the rainbow 7 with colour 6.
        root.add(group("warm", "minecraft:blaze_powder", ChromasLayout.color(1), java.util.List.of(
                entry(player, instance, 0, armedHand, mono),
                entry(player, instance, 1, armedHand, mono),
                entry(player, instance, 2, armedHand, mono)
        )));
        root.add(group("cool", "minecraft:prismarine_shard", ChromasLayout.color(4), java.util.List.of(
                entry(player, instance, 3, armedHand, mono),
                entry(player, instance, 4, armedHand, mono),
                entry(player, instance, 5, armedHand, mono)
        )));
        root.add(group("void", "minecraft:ender_eye", ChromasLayout.color(6), java.util.List.of(
                entry(player, instance, 6, armedHand, mono),
                entry(player, instance, 7, armedHand, mono)
        )));
        // The menu is identified by ChromasCombat.MENU and uses the fixed radial accent colour.
        return new RadialMenu(ChromasCombat.MENU, Component.translatable("trnightmare.chromas.radial.title"),
                RADIAL_ACCENT, root);
    }
}
