/*
 * Routes each incoming PeliosFxPacket by its kind. It goes either into a timed per-entity state
 * map (presence, banishment, curse, follower trails, domain domes) or into a list of one-shot
 * effects stamped with the game time they arrived. Each AFTER_PARTICLES render pass prunes expired
 * entries, then draws domes, followers, curse glyphs and one-shot effects through a per-frame
 * VFXBuilder and flushes them to the level buffers. The same maps also feed the living-render
 * cancel hook, the name-tag hook and the GUI curse overlay. All state is cleared on logout or
 * whenever a render pass finds no level, and a mod-bus setup hook registers the radial provider
 * that builds the rift menu.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.pelios.PeliosCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasLayout;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.radial.PixelGlyph;
import com.github.ixrotro.trnightmare.client.radial.RadialEntry;
import com.github.ixrotro.trnightmare.client.radial.RadialMenu;
import com.github.ixrotro.trnightmare.client.radial.RadialMenuController;
import com.github.ixrotro.trnightmare.client.radial.RadialMenus;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.PeliosConfig;
import com.github.ixrotro.trnightmare.network.play2client.PeliosFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/// Everything client-side of Pelios: the world VFX (rifts, phasing, Ambush hands, domain
/// domes, follower trails, curse glyphs) fired through the shared builder, the render
/// hooks (hide the bodies and names of the banished, flicker and garble names under
/// presence), the screen curse overlay, and the rift radial menu.
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class PeliosClient {
    private PeliosClient() {}

    // --- one-shot effects ------------------------------------------------------

    private record Fx(PeliosFxPacket packet, long born) {
        /**
         * Lifetime in ticks that the render pass prunes against. Kind 1 ignores the packet's own
         * life. Every other kind is floored at 1, so a zero or negative packet life still shows
         * briefly instead of being dropped at once.
         */
        int life() {
            return switch (packet.kind()) {
                case 1 -> 12; // phase effect has a fixed life
                default -> Math.max(1, packet.life());
            };
        }
    }

    /**
     * One-shot effects in arrival order. Each one is drawn every frame until its age passes
     * life(), and is then removed by the render pass.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();
    /// Presence expiry per entity; names flicker and garble while active.
    private static final Map<Integer, Long> PRESENCE = new HashMap<>();
    /// Banished entities: body and name tag hidden until expiry.
    private static final Map<Integer, Long> BANISHED = new HashMap<>();
    /// Cursed entities: glyphs above them and the screen curse.
    private static final Map<Integer, Long> CURSED = new HashMap<>();
    /// Follower trails per owner.
    private static final Map<Integer, Followers> FOLLOWERS = new HashMap<>();
    /**
     * count is the number of trail points to draw. born is kept from the first packet for this
     * owner so the fade-in is not replayed. expires is an absolute game time.
     */
    private record Followers(int count, long born, long expires) {}
    /// Active domain domes.
    private static final Map<Integer, Domain> DOMAINS = new HashMap<>();
    /**
     * start is read from the packet's seed field and used as the game time that growth counts
     * from. grow is the number of ticks to reach full radius and is at least 1.
     */
    private record Domain(net.minecraft.world.phys.Vec3 center, float radius, long start,
                           long expires, int grow) {}

    /**
     * Expiries are stored as absolute game times (now + packet life). A later packet for the same
     * entity overwrites the entry, so repeats extend or shorten a state rather than stacking.
     * Kinds 4, 6 and 9 remove a state early, and any kind not matched here falls through to a
     * one-shot effect.
     */
    public static void handle(PeliosFxPacket packet) {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        // Without a level there is no game time to stamp, so the packet is dropped.
        if (level == null) return;
        long now = level.getGameTime();
        int id = packet.entityId();
        switch (packet.kind()) {
            case 2 -> PRESENCE.put(id, now + packet.life());
            case 10 -> CURSED.put(id, now + packet.life());
            case 3 -> {
                Followers old = FOLLOWERS.get(id);
                // Keeps the old born time when trails already exist, so a refresh changes count
                // and expiry without restarting the 10-tick fade-in.
                FOLLOWERS.put(id, new Followers(packet.extra(),
                        old != null ? old.born : now, now + packet.life()));
            }
            case 4 -> FOLLOWERS.remove(id);
            case 5 -> BANISHED.put(id, now + packet.life());
            case 6 -> BANISHED.remove(id);
            // The packet's seed becomes the dome's start time, and extra is floored at 1 because
            // it is later used as a divisor.
            case 8 -> DOMAINS.put(id, new Domain(packet.a(),
                    packet.size(), packet.seed(), now + packet.life(),
                    Math.max(1, packet.extra())));
            case 9 -> DOMAINS.remove(id);
            default -> EFFECTS.add(new Fx(packet, now));
        }
    }

    /// Interpolated body yaw, falling back to the view yaw for non-living entities.
    private static float bodyYaw(net.minecraft.world.entity.Entity entity, float partial) {
        if (entity instanceof LivingEntity living) {
            return net.minecraft.util.Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot);
        }
        return entity.getViewYRot(partial);
    }

    /**
     * Uses an inclusive bound, and a missing id yields false. For example, an expiry of 100 is
     * still active at game time 100 and inactive at 101.
     */
    private static boolean active(Map<Integer, Long> map, int id, long now) {
        Long until = map.get(id);
        return until != null && until >= now;
    }

    /// Leaving a world drops all state, since the render pass does not run without a level.
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        EFFECTS.clear(); PRESENCE.clear(); BANISHED.clear(); CURSED.clear();
        FOLLOWERS.clear(); DOMAINS.clear();
    }

    // --- the world layer -------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every other stage returns at once, so effects are built and emitted exactly once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level there is no game time to compare expiries against, so all state is
            // dropped rather than kept stale.
            EFFECTS.clear(); PRESENCE.clear(); BANISHED.clear(); CURSED.clear();
            FOLLOWERS.clear(); DOMAINS.clear();
            return;
        }
        long now = level.getGameTime();
        // Also drops effects born after now, for instance when game time moves backwards. With
        // born 100 and life 12, an effect is drawn through game time 112 and removed at 113.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life());
        PRESENCE.values().removeIf(until -> until < now);
        BANISHED.values().removeIf(until -> until < now);
        CURSED.values().removeIf(until -> until < now);
        FOLLOWERS.values().removeIf(followers -> followers.expires < now);
        DOMAINS.values().removeIf(domain -> domain.expires < now);
        // PRESENCE and BANISHED only affect the entity and name-tag hooks, so on their own they do
        // not keep the world pass running.
        if (EFFECTS.isEmpty() && FOLLOWERS.isEmpty() && DOMAINS.isEmpty()
                && CURSED.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // t is a continuous time including the partial tick, shared by every effect this frame for
        // smooth animation.
        float t = now + partial;
        net.minecraft.world.phys.Vec3 camPos = event.getCamera().getPosition();
        // Translates world coordinates to camera-relative ones, so the VFX calls can take absolute
        // positions together with camPos.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        var layers = vfx.layers();

        // Domain domes: grow in, fade out over the last 10 ticks.
        for (Domain domain : DOMAINS.values()) {
            // Fraction of growth is ticks since start divided by grow, clamped to 0.05..1 and then
            // eased. For example, start 100, grow 20, now 105 and partial 0.5 give 5.5 / 20 =
            // 0.275. The lower bound keeps a small dome visible even before start.
            float grow = Mth.clamp((now - domain.start + partial) / domain.grow, 0.05f, 1f);
            // Fully opaque with 10 or more ticks left, 0.5 with 5 ticks left, and 0 on the expiry
            // tick itself; pruning has already removed anything past expiry.
            float alpha = Math.min(1f, (domain.expires - now) / 10f);
            VFXHelper.Firing.peliosDomain(layers, world, camPos, domain.center,
                    domain.radius * VFXHelper.MathHelper.easeOutCubic(grow), t, alpha);
        }
        // Follower trails at their Chromas resting points.
        for (var entry : FOLLOWERS.entrySet()) {
            Entity owner = level.getEntity(entry.getKey());
            // Owners not loaded on this client are skipped, but their entry stays until it
            // expires.
            if (owner == null) continue;
            Followers f = entry.getValue();
            // Takes the smaller of a 10-tick fade-in from born and a 5-tick fade-out before
            // expiry. For example, 3 ticks after born with 20 ticks left gives min(0.3, 1) = 0.3.
            float alpha = Math.min(Math.min(1f, (now - f.born + partial) / 10f),
                    Math.min(1f, (f.expires - now) / 5f));
            Vec3 feet = owner.getPosition(partial);
            float yaw = bodyYaw(owner, partial);
            double s = ChromasLayout.scale(owner);
            Vec3 fwd = ChromasLayout.forward(yaw);
            // At least one point is drawn even when count is 0 or negative. Each index gets its
            // own position from ChromasLayout.follower and a time offset of 13 ticks per index, so
            // the points do not animate in step.
            for (int i = 0; i < Math.max(1, f.count); i++) {
                VFXHelper.Firing.peliosFollower(layers, world, camPos,
                        ChromasLayout.follower(feet, yaw, s, i, f.count),
                        fwd, s, t + i * 13f, alpha);
            }
        }
        // Curse glyphs above cursed targets, skipped for the first-person camera entity.
        for (var entry : CURSED.entrySet()) {
            Entity target = level.getEntity(entry.getKey());
            // Glyphs are suppressed only for the camera entity in first person, where they would
            // sit in front of the view; in third person they still draw.
            if (target != null && !(target == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson())) {
                // 6-tick fade-out: 3 ticks before expiry gives 0.5.
                float alpha = Math.min(1f, (entry.getValue() - now) / 6f);
                VFXHelper.Firing.peliosGlyphs(layers, world, camPos, target.getPosition(partial),
                        target.getBbHeight(), t, alpha, target.getId());
            }
        }

        for (Fx fx : EFFECTS) {
            float age = now - fx.born + partial;
            PeliosFxPacket p = fx.packet;
            switch (p.kind()) {
                case 0 -> VFXHelper.Firing.peliosRift(layers, world,
                        camPos, p.a(), p.b(), p.size(), age, p.life(), p.seed());
                case 1 -> {
                    // Re-anchored to the live caster when it is loaded.
                    Entity caster = level.getEntity(p.entityId());
                    // Falls back to the packet position a when the caster is not loaded on this
                    // client.
                    Vec3 feet = caster != null ? caster.getPosition(partial) : p.a();
                    VFXHelper.Firing.peliosPhase(layers, world, camPos, feet, p.size(), age, p.seed());
                }
                case 7 -> ambush(layers, world, camPos, level, p, age, t);
                // Draws two rifts, at a and at b, each with 70% of size floored at 1. The camera
                // position is passed as the point they face, and the second seed is offset by 1 so
                // the two rifts differ.
                case 11 -> {
                    // Both rifts at once, facing the camera.
                    VFXHelper.Firing.peliosRift(layers, world, camPos, p.a(), camPos,
                            Math.max(1f, p.size() * 0.7f), age, p.life(), p.seed());
                    VFXHelper.Firing.peliosRift(layers, world, camPos, p.b(), camPos,
                            Math.max(1f, p.size() * 0.7f), age, p.life(), p.seed() + 1);
                }
                default -> {}
            }
        }

        // Emits the geometry collected this frame into the level buffer source and then flushes
        // it. The builder is created fresh each frame, so nothing carries over between frames.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }

    /// Ambush: hands reach through N rifts — each hand eases out of its rift toward the
    /// center, holds, then fades back, staggered per hand.
    private static void ambush(VFXHelper.Layers layers, Matrix4f world,
                               net.minecraft.world.phys.Vec3 cam, ClientLevel level,
                               PeliosFxPacket p, float age, float t) {
        Entity target = level.getEntity(p.entityId());
        // Uses the live target's bounding-box center when loaded, otherwise the packet position a.
        Vec3 center = target != null ? target.getBoundingBox().getCenter() : p.a();
        int count = Math.max(1, p.extra());
        for (int i = 0; i < count; i++) {
            // Each rift point comes from PeliosCombat.ambushPoint, with size as the spread input
            // and the shared seed. Each rift's own seed is offset by its index.
            Vec3 rift = PeliosCombat.ambushPoint(center, p.size(), i, count, p.seed());
            VFXHelper.Firing.peliosRift(layers, world, cam, rift, center, 0.8f, age,
                    p.life(), p.seed() + i);
            // per-hand life: travel out, sustain at the target, fade back (env curve).
            float k = age - 2f - i * 0.6f;
            // Hand i starts 2 + 0.6 * i ticks into the effect. For i = 1 at age 5, k = 2.4 and env
            // = easeOutCubic(0.6). When k is between 4 and 10, env holds at 1. It then falls
            // linearly to 0 at k = 16.
            float env = k < 0 ? 0f : k < 4f
                    ? VFXHelper.MathHelper.easeOutCubic(k / 4f)
                    : k < 10f ? 1f : Math.max(0f, 1f - (k - 10f) / 6f);
            // A hand that has not started yet, or has fully faded, is skipped, while its rift is
            // still drawn.
            if (env <= 0.01f) continue;
            Vec3 toTarget = center.subtract(rift);
            // At full envelope the hand reaches 55% of the way from its rift to the center.
            Vec3 hand = rift.add(toTarget.scale(0.55 * env));
            Vec3 side = toTarget.cross(new Vec3(0, 1, 0));
            // The side axis is perpendicular to the path and lies in the vertical plane that
            // contains it. When the path is straight up or down, its cross product with up
            // vanishes and the x axis is used instead.
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize()
                    .cross(toTarget.normalize());
            // Color comes from the hand index, even hands pass 1 and odd hands -1, and the float
            // passed after that sign reaches 1 once env is at 0.5.
            VFXHelper.Firing.chromasHand(layers, world, cam, hand, toTarget, side, 0.85,
                    ChromasLayout.color(i), env, 0f, (i % 2 == 0 ? 1 : -1),
                    Math.min(1f, env * 2f), t + i * 5f);
        }
    }

    // --- cancel / rewrite hooks ------------------------------------------------

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Returns before any lookup when nothing is banished, so the usual case costs one
        // emptiness check per rendered entity.
        if (BANISHED.isEmpty() || net.minecraft.client.Minecraft.getInstance().level == null) return;
        if (active(BANISHED, event.getEntity().getId(), // banished ⇒ no body rendered.
                net.minecraft.client.Minecraft.getInstance().level.getGameTime())) {
            // Cancelling the pre-render event skips this entity's body draw for the frame.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        int id = event.getEntity().getId();
        // Banishment takes precedence: a banished entity's tag is hidden and the presence logic is
        // never reached.
        if (active(BANISHED, id, now)) { // banished: no name.
            event.setCanRender(net.neoforged.neoforge.common.util.TriState.FALSE);
            return;
        }
        if (active(PRESENCE, id, now)) { // Garble: flicker in/out, occasionally scramble.
            // The flicker state changes every 3 ticks. Within one slot the hash of id and slot is
            // fixed, so each entity follows its own steady on/off pattern.
            long slot = now / 3L;
            long h = id * 0x9E3779B97F4A7C15L ^ slot * 0xBF58476D1CE4E5B9L;
            h ^= h >>> 29;
            // Uses the low three bits: 0 to 3 (half of the eight values) hide the tag, 4 shows a
            // garbled copy of the original text, and 5 to 7 leave the tag unchanged.
            if ((h & 7) < 4) {
                event.setCanRender(net.neoforged.neoforge.common.util.TriState.FALSE);
            } else if ((h & 7) == 4) {
                event.setContent(net.minecraft.network.chat.Component.literal(
                        PeliosCombat.garble(event.getOriginalContent().getString())));
            }
        }
    }

    // --- the screen curse ------------------------------------------------------

    @SubscribeEvent
    public static void onRenderGui(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Only a curse on the local player draws the overlay; curses on other entities appear only
        // as world glyphs.
        if (mc.player == null || mc.level == null || mc.options.hideGui || CURSED.isEmpty()) return;
        long now = mc.level.getGameTime();
        if (!active(CURSED, mc.player.getId(), now)) return;
        GuiGraphics graphics = event.getGuiGraphics();
        float t = now + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // The translated HUD line is garbled again each frame and drawn centered at y = 18.
        String message = PeliosCombat.garble(Component.translatable("trnightmare.pelios.curse.hud").getString());
        int mwidth = mc.font.width(message);
        graphics.drawString(mc.font, message, (w - mwidth) / 2, 18, 0xC9A0FF, true);
        for (int i = 0; i < 10; i++) {
            // Each of the ten squares moves 0.6 pixels per tick, offset by 37 per index, and wraps
            // after w + 40. Even squares travel left to right starting 20 pixels off-screen; odd
            // squares travel right to left.
            float phase = (t * 0.6f + i * 37f) % (w + 40f);
            int x = (int) (i % 2 == 0 ? phase - 20f : w - phase);
            // Rows run from 12% of the height down in 8% steps, ending at 84% for the tenth
            // square, and each bobs by up to 8 pixels.
            int y = (int) (h * (0.12f + 0.08f * i) + Mth.sin(t * 0.08f + i) * 8f);
            graphics.fill(x - 7, y - 7, x + 7, y + 7, 0xC0070110);
            graphics.renderOutline(x - 7, y - 7, 14, 14, 0xFF9A4CFF);
            // The letter cycles through a to z, changing every 10 ticks and offset by 7 per
            // square, before being passed through garble.
            String glyph = PeliosCombat.garble(String.valueOf((char) ('a' + (int) ((i * 7 + now / 10) % 26))));
            graphics.drawString(mc.font, glyph, x - mc.font.width(glyph) / 2, y - 4, 0xFFFFFF, false);
        }
    }

    // --- radial wiring ---------------------------------------------------------

    private static final int RADIAL_ACCENT = 0x9A4CFF; // accent color for the rift radial

    /**
     * Client setup fires on the mod bus, so this listener lives in its own subscriber. The
     * registration is queued with enqueueWork so it runs on the main thread rather than during
     * parallel setup.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> RadialMenus.register(com.github.ixrotro.trnightmare.registry.UltimateSkills.PELIOS.getId(),
                new RadialMenus.Provider() {
                    @Override
                    @Nullable
                    public RadialMenu build(LocalPlayer player) {
                        // The skill may be absent. In that case null is passed on and each menu
                        // builder decides whether to return a menu.
                        ManasSkillInstance instance = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player)
                                .getSkill(com.github.ixrotro.trnightmare.registry.UltimateSkills.PELIOS.get()).orElse(null);
                        // Held mode 1 opens the Chromas hands menu and mode 4 the rift menu; any
                        // other mode opens nothing.
                        int mode = RadialMenuController.heldMode();
                        if (mode == 1) return ChromasClient.handsMenu(player, instance);
                        if (mode == 4) return riftMenu(player, instance);
                        return null;
                    }

                    @Override
                    public int holdTicks() {
                        // The configured hold time is floored at 1 tick.
                        return Math.max(1, PeliosConfig.get().radialHoldTicks);
                    }
                }));
    }
    }

    /**
     * Indexed in step with PeliosCombat.RIFT_IDS by riftMenu, so it needs at least as many entries
     * as there are rift ids.
     */
    private static final String[] RIFT_ICONS = {
            "minecraft:ender_pearl",
            "minecraft:ender_eye",
            "minecraft:crying_obsidian",
    };

    private static net.minecraft.world.item.ItemStack icon(String id) {
        // Caches one ItemStack per id string. An id that does not parse maps to EMPTY, which is
        // cached as well.
        return ICONS.computeIfAbsent(id, key -> {
            net.minecraft.resources.ResourceLocation rl =
                    net.minecraft.resources.ResourceLocation.tryParse(key);
            return rl == null
                    ? net.minecraft.world.item.ItemStack.EMPTY
                    : new net.minecraft.world.item.ItemStack(
                            net.minecraft.core.registries.BuiltInRegistries.ITEM
                                    .get(rl));
        });
    }

    private static final Map<String, net.minecraft.world.item.ItemStack> ICONS = new HashMap<>();

    @Nullable
    private static RadialMenu riftMenu(LocalPlayer player, @Nullable ManasSkillInstance instance) {
        // No menu is built without the skill instance or with negative mastery.
        if (instance == null || instance.getMastery() < 0) return null;
        int armed = PeliosCombat.armedRift(player, instance);
        int remaining = instance.getCoolDown(4);
        // The cooldown fraction for slot 4 is remaining / max(remaining, 30). So 15 ticks left
        // shows 0.5, and anything at or above 30 ticks shows full.
        float cooldown = remaining <= 0 ? 0f
                : Mth.clamp(remaining / (float) Math.max(remaining, 30), 0f, 1f);
        List<RadialEntry> children = new ArrayList<>();
        // One child per rift id. Every child shares the same cooldown, the entry whose index
        // equals armed is marked, and locked rifts show the shared locked hint instead of their
        // own.
        for (int i = 0; i < PeliosCombat.RIFT_IDS.length; i++) {
            String key = "trnightmare.pelios.radial." + PeliosCombat.RIFT_IDS[i];
            boolean locked = !PeliosCombat.riftUnlocked(player, instance, i);
            children.add(RadialEntry.builder(PeliosCombat.RIFT_IDS[i],
                            Component.translatable(key))
                    .icon(icon(RIFT_ICONS[i])).color(RADIAL_ACCENT).locked(locked)
                    .armed(armed == i).cooldown(cooldown)
                    .detail((locked ? Component.translatable("trnightmare.chromas.radial.locked")
                            : Component.translatable(key + ".hint"))
                            .withStyle(net.minecraft.ChatFormatting.GRAY))
                    .build());
        }
        // The rift children are wrapped under a single group entry, which is the menu's only
        // top-level item.
        RadialEntry group = RadialEntry.builder("rift",
                        Component.translatable("trnightmare.pelios.radial.rift"))
                .icon(icon("minecraft:obsidian"))
                .glyph(PixelGlyph.CIRCLE).color(RADIAL_ACCENT)
                .detail(Component.translatable("trnightmare.pelios.radial.rift.hint")
                        .withStyle(net.minecraft.ChatFormatting.GRAY))
                .children(children).build();
        return new RadialMenu(PeliosCombat.MENU_RIFT,
                Component.translatable("trnightmare.pelios.radial.title"),
                RADIAL_ACCENT, List.of(group));
    }
}
