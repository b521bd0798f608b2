/*
 * Draws Meltdowner's visual effects in the world, registers its two radial menus and draws its
 * heat gauge on the HUD, all on the client. `handle` is the entry point for each incoming packet.
 * Depending on the packet kind, it either removes earlier effects, stores heat-gauge state in the
 * static fields, or queues an `Fx` stamped with the current game time in `EFFECTS`.
 * `onRenderLevelStage` prunes that shared list each frame and draws every remaining entry through
 * `VFXHelper.Firing`, while `onRenderGui` reads the heat fields. The radial menus are built on
 * demand from the player's skill instance, after the nested mod-bus class registers their
 * providers at client setup.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.meltdowner.Meltdowner;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.radial.PixelGlyph;
import com.github.ixrotro.trnightmare.client.radial.RadialEntry;
import com.github.ixrotro.trnightmare.client.radial.RadialMenu;
import com.github.ixrotro.trnightmare.client.radial.RadialMenuController;
import com.github.ixrotro.trnightmare.client.radial.RadialMenus;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.MeltdownerConfig;
import com.github.ixrotro.trnightmare.network.play2client.MeltdownerFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client side of Meltdowner: renders the effects sent by
 * {@link MeltdownerFxPacket}, registers the two radial menus and draws the
 * heat gauge above the hotbar.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class MeltdownerClient {
    /**
     * Every radial entry and group uses `RADIAL_GREEN` as its colour; `RADIAL_ACCENT` is the
     * accent passed to both menus.
     */
    private static final int RADIAL_GREEN = 0x7CFF8A;
    private static final int RADIAL_ACCENT = 0x3EE070;
    /**
     * Life of the kind-4 shield. It stays until a kind 4 or 5 packet for the same entity removes
     * it, or until 12000 ticks (ten minutes at 20 ticks per second) pass.
     */
    private static final int PERSISTENT = 12000;

    /**
     * Pairs a packet with the game time it arrived; the renderer derives each effect's age from
     * `born`.
     */
    private record Fx(MeltdownerFxPacket p, long born) {
        // Ticks the effect stays in the list before it is dropped.
        int life() {
            // Kinds 6, 8 and 10 get 10 extra ticks so their 10-tick fade-out after the packet's
            // life can finish; for example, life 40 keeps the entry for 50 ticks. Kind 12 hands
            // this lengthened life to the rain drawer. Other kinds use the packet life, floored at
            // 1.
            return switch (p.kind()) {
                case 0 -> 12;
                case 1 -> 9;
                case 4 -> PERSISTENT;
                case 6, 8, 10, 12 -> Math.max(1, p.life()) + 10;
                case 13 -> 10;
                case 14 -> 30;
                default -> Math.max(1, p.life());
            };
        }
    }

    /**
     * Effects are added only in `handle`, pruned in `handle` and in the renderer, and cleared when
     * no level is loaded.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    // Heat gauge state, as last received from the server.
    private static float heat;
    /**
     * `Long.MIN_VALUE` marks "no lock" here and "no update received yet" in `heatAt`.
     */
    private static long lockUntil = Long.MIN_VALUE;
    private static boolean grand;
    private static long heatAt = Long.MIN_VALUE;

    /**
     * Lazily filled by `icon`, keyed by the item id string.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    private MeltdownerClient() {
    }

    /**
     * Kinds 2/3, 4/5, 8/9 and 10/11 work as pairs. The even kind first removes that entity's
     * previous effect of the same kind, then is added at the end, so each entity has at most one.
     * The odd kind only removes. For example, a kind 4 packet for entity 7 replaces entity 7's old
     * shield.
     */
    public static void handle(MeltdownerFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no game time to stamp `born` with, so the packet is dropped.
        if (level == null) return;
        long now = level.getGameTime();
        int kind = p.kind();
        switch (kind) {
            // Arrow-switch cases do not fall through; when an even kind's block finishes, control
            // reaches the add after the switch.
            case 2, 3 -> {
                EFFECTS.removeIf(f -> f.p.kind() == 2
                        && f.p.entityId() == p.entityId());
                if (kind == 3) return;
            }
            case 4, 5 -> {
                EFFECTS.removeIf(f -> f.p.kind() == 4
                        && f.p.entityId() == p.entityId());
                if (kind == 5) return;
            }
            case 7 -> {
                // Removes the card with the same seed; a large enough size also
                // spawns an absorb effect at the card's position.
                EFFECTS.removeIf(f -> f.p.kind() == 6
                        && f.p.seed() == p.seed());
                // The absorb entry (kind 13) uses the kind-7 packet's `a` point for both ends,
                // with size 1.6. Its life field of 0 does not matter, because kind 13 always lives
                // 10 ticks.
                if (p.size() > 0.5f) {
                    EFFECTS.add(new Fx(new MeltdownerFxPacket(p.entityId(), 13,
                            p.ax(), p.ay(), p.az(), p.ax(), p.ay(), p.az(), 1.6f, 0, p.seed()), now));
                }
                return;
            }
            case 8, 9 -> {
                EFFECTS.removeIf(f -> f.p.kind() == 8
                        && f.p.entityId() == p.entityId());
                if (kind == 9) return;
            }
            case 10, 11 -> {
                EFFECTS.removeIf(f -> f.p.kind() == 10
                        && f.p.entityId() == p.entityId());
                if (kind == 11) return;
            }
            // Heat sync: size = heat, life = lock ticks, ax > 0.5 = grand charge.
            case 15 -> {
                heat = p.size();
                // A life of 0 or less clears the lock. For example, life 60 received at game time
                // 1000 locks the gauge until 1060.
                lockUntil = p.life() > 0 ? now + p.life() : Long.MIN_VALUE;
                grand = p.ax() > 0.5;
                // The gauge uses `heatAt` to hide stale state and to detect that game time has
                // gone backwards.
                heatAt = now;
                return;
            }
            // Kinds 0, 1, 6, 12, 13, 14 and any unknown kind are queued without removing anything.
            default -> {
            }
        }
        EFFECTS.add(new Fx(p, now));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The method runs at several render stages; drawing only at `AFTER_PARTICLES` keeps it to
        // once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Clearing here keeps effects from one world out of the next.
            EFFECTS.clear();
            return;
        }

        if (EFFECTS.isEmpty()) return;
        long now = level.getGameTime();
        // `pt` is the partial tick; `time` adds it to the game time to give a smooth animation
        // clock.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = now + pt;
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negative camera position lets the helpers take world coordinates and
        // draw them relative to the camera.
        Matrix4f mat = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        // The builder collects geometry from every effect and emits it once after the loop.
        VFXBuilder vfx = VFXBuilder.create().matrix(mat).camera(cam);
        VFXHelper.Layers lb = vfx.layers();

        // `now < born` catches game time going backwards. Age beyond life expires an entry: a
        // kind-0 beam born at 100 (life 12) is kept through 112 and removed at 113.
        EFFECTS.removeIf(f -> now < f.born || now - f.born > f.life());

        for (Fx fx : EFFECTS) {
            // Age is in ticks, including the fraction of the current tick.
            float age = now - fx.born + pt;
            MeltdownerFxPacket p = fx.p;
            long seed = p.seed();
            switch (p.kind()) {
                case 0 -> VFXHelper.Firing.meltdownerBeam(lb, mat, cam, p.a(), p.b(),
                        age, p.size(), seed);
                case 1 -> VFXHelper.Firing.meltdownerSplit(lb, mat, cam,
                        p.a(), p.b(), age, p.size(), seed);
                case 2 -> {
                    // Re-anchor the stream to the entity's current hand while it
                    // stays close to the sent origin; a negative size keeps the
                    // end on the origin.
                    Entity thrower = level.getEntity(p.entityId());
                    Vec3 from = p.a(), to = p.b();
                    if (thrower != null) {
                        Vec3 shift = hand(thrower, pt).subtract(from);
                        // The shift is applied only when it is under 2 blocks (squared length
                        // below 4). If the thrower has moved farther than that, the stream keeps
                        // its sent origin.
                        if (shift.lengthSqr() < 4.0) {
                            from = from.add(shift);
                            if (p.size() < 0) to = from;
                        }
                    }
                    // The stream also receives the entry's total life so it can time itself
                    // against it.
                    VFXHelper.Firing.meltdownerStream(lb, mat, cam, from, to, age, fx.life(),
                            p.size(), seed);
                }
                case 4 -> {
                    Entity shooter = level.getEntity(p.entityId());
                    // A dead or missing shooter only skips drawing. The entry stays until expiry
                    // or a kind 5 packet removes it.
                    if (shooter instanceof LivingEntity living && living.isAlive()) {
                        // Fades in linearly over 4 ticks.
                        float fade = MathFade.in(age, 4f);
                        Vec3 eye = living.getEyePosition(pt);
                        Vec3 body = living.getPosition(pt).add(0, living.getBbHeight() * 0.5, 0);
                        VFXHelper.Firing.meltdownerShield(lb, mat, cam, eye, body,
                                living.getViewVector(pt), p.size() > 0.5f, time,
                                living.getBbHeight(), fade);
                    }
                }
                case 6 -> {
                    // The card flies from b to a, then fades out after its life.
                    float fade = MathFade.in(age, 4f)
                            * (1f - Mth.clamp((age - p.life()) / 10f, 0f, 1f));
                    // The tip moves from `b` to `a` over 5 ticks; at age 2.5 it is halfway.
                    Vec3 tip = p.b().add(p.a().subtract(p.b()).scale(MathFade.in(age, 5f)));
                    VFXHelper.Firing.meltdownerCard(lb, mat, cam, tip,
                            time, fade, seed, null);
                }
                case 8 -> {
                    Entity shooter = level.getEntity(p.entityId());
                    // `break` leaves the switch, so only this effect is skipped for the frame.
                    if (shooter == null) break;
                    float fade = MathFade.in(age, 6f)
                            * (1f - Mth.clamp((age - p.life()) / 10f, 0f, 1f));
                    // The core sits at 60% of the entity's bounding-box height.
                    Vec3 core = shooter.getPosition(pt).add(
                            0, shooter.getBbHeight() * 0.6, 0);
                    VFXHelper.Firing.meltdownerHalberd(lb, mat, cam, core, time,
                            p.size(), fade);
                }
                case 10 -> {
                    Entity shooter = level.getEntity(p.entityId());
                    if (!(shooter instanceof LivingEntity living)) break;
                    float fade = MathFade.in(age, 8f)
                            * (1f - Mth.clamp((age - p.life()) / 10f, 0f, 1f));
                    Vec3 pos = living.getPosition(pt);
                    Vec3 core = pos.add(0, living.getBbHeight() * 0.6, 0);
                    // The packet size is rounded to the nearest whole number before it is passed.
                    VFXHelper.Firing.meltdownerGrand(lb, mat, cam, core, time,
                            Math.round(p.size()), fade);
                    // The limbs are hidden for the local player in first person.
                    if (living == mc.player && mc.options.getCameraType().isFirstPerson())
                        break;
                    // Limb offsets are scaled against a 1.8-block-tall entity; a 0.9-block entity
                    // gets `s` = 0.5.
                    float s = living.getBbHeight() / 1.8f;
                    // `rotLerp` interpolates the body yaw across the wrap-around, then converts it
                    // to radians. At yaw 0, `fwd` is (0,0,1) and `right` is (-1,0,0).
                    float bodyRad = Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot) * Mth.DEG_TO_RAD;
                    Vec3 fwd = new Vec3(-Mth.sin(bodyRad), 0, Mth.cos(bodyRad));
                    Vec3 right = new Vec3(-Mth.cos(bodyRad), 0, -Mth.sin(bodyRad));
                    // The shoulder sits 1.42·s up, offset 0.37·s against `right`; the limb
                    // direction is then passed as `right` negated.
                    Vec3 shoulder = pos.add(0, 1.42 * s, 0).subtract(right.scale(0.37 * s));
                    // A slow sway with amplitude 0.06 and a period of about 63 ticks (2π/0.1).
                    double swing = 0.06 * Mth.sin(time * 0.1f);
                    Vec3 dir = new Vec3(0, -1, 0).add(fwd.scale(swing))
                            .subtract(right.scale(0.08)).normalize();
                    // Screen-right of the view; falls back to the body's right
                    // when looking straight up or down.
                    Vec3 view = living.getViewVector(pt);
                    // The cross product with straight up has zero length when the view is
                    // vertical, hence the fallback on the next line.
                    Vec3 screenRight = view.cross(new Vec3(0, 1, 0));
                    screenRight = screenRight.lengthSqr() < 1.0e-6
                            ? right : screenRight.normalize();
                    // The brow point lies 0.27·s ahead of the eyes, 0.12·s to screen-right and
                    // slightly raised.
                    Vec3 brow = living.getEyePosition(pt).add(view.scale(0.27 * s))
                            .add(screenRight.scale(0.12 * s)).add(0, 0.02 * s, 0);
                    VFXHelper.Firing.meltdownerLimbs(lb, mat, cam, shoulder, dir,
                            right.scale(-1.0), fwd, brow, view, time, s, fade);
                }
                case 12 -> VFXHelper.Firing.meltdownerRain(lb, mat, cam,
                        p.a(), age, fx.life(), p.size(), seed);
                case 13 -> VFXHelper.Firing.meltdownerAbsorb(lb, mat, cam,
                        p.a(), p.b(), age, p.size(), seed);
                case 14 -> VFXHelper.Firing.meltdownerOverheat(lb, mat, cam,
                        p.a(), age, p.size(), seed);
                default -> {
                }
            }
        }

        // Geometry from every effect this frame is emitted into the level buffers, then flushed.
        // An empty list returned earlier, so nothing reaches this point.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, mat);
        vfx.flush(buffers);
    }

    /**
     * The class sits on the mod bus because `FMLClientSetupEvent` is posted there rather than on
     * the game bus.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // `enqueueWork` defers registration to the main thread. Each provider keeps a supplier, so
        // the skill object is resolved only when a menu is built.
        event.enqueueWork(() -> {
            RadialMenus.register(UniqueSkills.MELTDOWNER.getId(), provider(UniqueSkills.MELTDOWNER::get));
            RadialMenus.register(UltimateSkills.MELTDOWNER_LEVEL_5.getId(),
                    provider(UltimateSkills.MELTDOWNER_LEVEL_5::get));
        });
    }
    }

    /**
     * `build` delegates to `menu` with the resolved skill. The hold time comes from config and is
     * floored at 1 tick, so a configured 0 becomes 1.
     */
    private static RadialMenus.Provider provider(Supplier<? extends ManasSkill> skill) {
        return new RadialMenus.Provider() {
            @Override
            public RadialMenu build(LocalPlayer player) {
                return MeltdownerClient.menu(player, skill.get());
            }

            @Override
            public int holdTicks() {
                return Math.max(1, MeltdownerConfig.get().radialHoldTicks);
            }
        };
    }

    /**
     * A malformed id makes `tryParse` return null and yields `ItemStack.EMPTY`. Either result is
     * cached, so each id is parsed once.
     */
    private static ItemStack icon(String id) {
        return ICONS.computeIfAbsent(id, key -> {
            ResourceLocation rl = ResourceLocation.tryParse(key);
            return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
        });
    }

    /** Remaining share of the mode's cooldown, 0 when ready. */
    private static float cooldown(ManasSkillInstance instance, int mode, double total) {
        int remaining = instance.getCoolDown(mode);
        if (remaining <= 0) {
            return 0f;
        }
        // The denominator is the largest of the remaining time, the total and 1, so the result
        // never exceeds 1. For example, remaining 30 with total 60 gives 0.5, and remaining 80
        // with total 60 gives 1.
        return Mth.clamp((float) remaining / (float) Math.max(remaining, Math.max(1.0, total)), 0f, 1f);
    }

    /**
     * Translation keys derive from the entry id. A locked entry shows the shared "locked" text
     * instead of its own hint.
     */
    private static RadialEntry entry(String id, String item, boolean locked, boolean armed, float cooldown) {
        String key = "trnightmare.meltdowner.radial." + id;
        return RadialEntry.builder(id, Component.translatable(key)).icon(icon(item)).color(RADIAL_GREEN)
                .locked(locked).armed(armed).cooldown(cooldown)
                .detail((locked ? Component.translatable("trnightmare.meltdowner.radial.locked")
                        : Component.translatable(key + ".hint")).withStyle(ChatFormatting.GRAY))
                .build();
    }

    /**
     * A parent entry carrying a circle glyph and its children; it has no lock, armed or cooldown
     * state.
     */
    private static RadialEntry group(String id, String item, List<RadialEntry> children) {
        String key = "trnightmare.meltdowner.radial." + id;
        return RadialEntry.builder(id, Component.translatable(key)).icon(icon(item)).glyph(PixelGlyph.CIRCLE)
                .color(RADIAL_GREEN).detail(Component.translatable(key + ".hint").withStyle(ChatFormatting.GRAY))
                .children(children).build();
    }

    /** Mode 1 opens the volley radial, the other radial mode the diffusion radial. */
    @Nullable
    private static RadialMenu menu(LocalPlayer player, ManasSkill skill) {
        // Returns null when the held mode is not a radial mode or the player has no instance of
        // this skill.
        int mode = RadialMenuController.heldMode();
        if (!Meltdowner.radial(mode)) return null;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
        if (instance == null) return null;
        MeltdownerConfig cfg = MeltdownerConfig.get();
        boolean ult = Meltdowner.ult(instance);
        List<RadialEntry> ring = new ArrayList<>();
        if (mode == 1) {
            // The armed index selects the highlighted entry: 0 for rapid fire, 1 for rapid volley,
            // 2 for particle rain.
            int armed = Meltdowner.armedVolley(player, instance);
            ring.add(group("volley_beams", "minecraft:prismarine_crystals", List.of(
                    entry("rapid_fire", "minecraft:prismarine_crystals", false, armed == 0,
                            cooldown(instance, mode, cfg.rapidCooldownSeconds)),
                    entry("rapid_volley", "minecraft:prismarine_shard",
                            !Meltdowner.volleyUnlocked(player, instance, 1), armed == 1,
                            cooldown(instance, mode, cfg.rapidVolleyCooldownSeconds)))));
            // The rain group appears only for the ultimate form.
            if (ult) {
                ring.add(group("volley_rain", "minecraft:end_rod", List.of(
                        entry("particle_rain", "minecraft:end_rod",
                                !Meltdowner.volleyUnlocked(player, instance, 2), armed == 2,
                                cooldown(instance, mode, cfg.rainCooldownSeconds)))));
            }
            return new RadialMenu(Meltdowner.MENU_VOLLEY,
                    Component.translatable("trnightmare.meltdowner.radial.volley"), RADIAL_ACCENT, ring);
        }
        // In the diffusion menu, throw is index 0, recall is 1 (never shows a cooldown) and
        // halberd is 2.
        int armed = Meltdowner.armedDiffusion(player, instance);
        ring.add(group("diffusion_cards", "minecraft:paper", List.of(
                entry("throw", "minecraft:paper", false, armed == 0,
                        cooldown(instance, mode, cfg.cardCooldownSeconds)),
                entry("recall", "minecraft:book", false, armed == 1, 0f))));
        if (ult) {
            ring.add(group("diffusion_halberd", "minecraft:map", List.of(
                    entry("halberd", "minecraft:map", !Meltdowner.diffusionUnlocked(player, instance, 2),
                            armed == 2, cooldown(instance, mode,
                                    Math.max(cfg.halberdCooldownSeconds, cfg.halberdSeconds))))));
        }
        return new RadialMenu(Meltdowner.MENU_DIFFUSION,
                Component.translatable("trnightmare.meltdowner.radial.diffusion"), RADIAL_ACCENT, ring);
    }

    /** Approximate right-hand position in front of the entity's eyes. */
    private static Vec3 hand(Entity entity, float pt) {
        // `side` is the horizontal right of the view, falling back to +X when looking straight up
        // or down. The hand point is 0.7 ahead, 0.3 to the side and 0.3 below the eyes.
        Vec3 look = entity.getViewVector(pt);
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        return entity.getEyePosition(pt).add(look.scale(0.7)).add(side.scale(0.3)).subtract(0, 0.3, 0);
    }

    /** The heat gauge above the hotbar: green to yellow up to 80%, yellow to
     *  orange above, a pulsing red while locked and a pulsing bar during the
     *  grand charge. Hidden when idle or after a minute without updates. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped while the GUI is hidden or any screen is open.
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        if (mc.screen != null) return;
        long now = mc.level.getGameTime();
        // Game time went backwards, so the state belongs to another world and is cleared.
        if (now < heatAt) {
            heat = 0f;
            lockUntil = Long.MIN_VALUE;
            grand = false;
            heatAt = Long.MIN_VALUE;
        }
        boolean locked = now < lockUntil;
        if (heat <= 0.001f && !locked && !grand) return;
        // 1200 ticks is one minute without an update; a lock or a grand charge keeps the gauge
        // visible regardless.
        if (now - heatAt > 1200L && !locked && !grand) return;
        GuiGraphics gg = event.getGuiGraphics();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int w = 82, h = 5;
        int x = gg.guiWidth() / 2 - w / 2;
        // The bar sits 49 pixels above the bottom edge, and 10 pixels higher outside creative
        // mode.
        int y = gg.guiHeight() - 49 - (mc.player.isCreative() ? 0 : 10);
        // Three nested fills: a translucent outer frame, a green border and a dark track.
        gg.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xB0081A10);
        gg.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF1E5A33);
        gg.fill(x, y, x + w, y + h, 0xFF04140A);
        // During the grand charge the bar is drawn full whatever the heat.
        float f = grand ? 1f : Mth.clamp(heat, 0f, 1f);
        int fill = Math.round(w * f);
        int c;
        if (grand) {
            // The grand charge pulses at 0.3 rad per tick; the lock on the next branch pulses
            // faster, at 0.8.
            float p = 0.5f + 0.5f * Mth.sin((now + pt) * 0.3f);
            c = 0xFF000000 | VFXHelperColors.lerp(p, 0x3EE070, 0xF4FFF2);
        } else if (locked) {
            float p = 0.5f + 0.5f * Mth.sin((now + pt) * 0.8f);
            c = 0xFF000000 | VFXHelperColors.lerp(p, 0xA0201A, 0xFF6A4A);
        } else if (f >= 0.8f) {
            // At f = 0.9, t = 0.5, halfway from yellow to orange. At f = 0.4 the last branch also
            // gives t = 0.5, halfway from green to lime.
            c = 0xFF000000 | VFXHelperColors.lerp((f - 0.8f) / 0.2f, 0xE8D23A, 0xFF7A2A);
        } else {
            c = 0xFF000000 | VFXHelperColors.lerp(f / 0.8f, 0x3EE070, 0xB8F06A);
        }
        gg.fill(x, y, x + fill, y + h, c);
        gg.fill(x, y, x + fill, y + 1, 0x60FFFFFF); // glassy highlight
        // With w = 82 the marker sits round(65.6) = 66 pixels in, where the colour scheme
        // switches.
        int m80 = x + Math.round(w * 0.8f); // the 80% tick
        gg.fill(m80, y - 1, m80 + 1, y + h + 1, 0xFFE8D23A);
        Component label = grand ? Component.translatable("trnightmare.meltdowner.hud.grand")
                : locked ? Component.translatable("trnightmare.meltdowner.hud.overheat")
                : Component.translatable("trnightmare.meltdowner.hud.heat");
        // The label and its colour follow the same priority as the bar: grand, then locked, then
        // plain heat.
        gg.drawCenteredString(mc.font, label, x + w / 2, y - 10, grand ? 0xF4FFF2 : locked ? 0xFF6A4A : 0x9CFFA8);
    }

    private static final class MathFade {
        static float in(float age, float inTime) {
            // A linear 0-to-1 ramp, with `inTime` floored at 1 to avoid dividing by zero; age 2
            // with `inTime` 4 gives 0.5.
            return Mth.clamp(age / Math.max(1f, inTime), 0f, 1f);
        }
    }

    private static final class VFXHelperColors {
        static int lerp(float t, int a, int b) {
            // Clamps `t`, then masks to RGB so callers can OR in a full alpha byte.
            return VFXHelper.Colors.lerpRgb(Mth.clamp(t, 0f, 1f), a, b) & 0xFFFFFF;
        }
    }
}
