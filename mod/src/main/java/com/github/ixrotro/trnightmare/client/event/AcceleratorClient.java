package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorAction;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorRadial;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorState;
import com.github.ixrotro.trnightmare.ability.skill.unique.accelerator.AcceleratorUpgrade;
import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.radial.PixelGlyph;
import com.github.ixrotro.trnightmare.client.radial.RadialEntry;
import com.github.ixrotro.trnightmare.client.radial.RadialMenu;
import com.github.ixrotro.trnightmare.client.radial.RadialMenuController;
import com.github.ixrotro.trnightmare.client.radial.RadialMenus;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;
import com.github.ixrotro.trnightmare.network.play2client.AcceleratorFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the Accelerator: renders the effects the server sends as
 * {@link AcceleratorFxPacket}s through {@link VFXHelper.Firing}, registers the skill's
 * radial hold-menus, and draws the sonar markers and the limit gauge on the HUD.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class AcceleratorClient {
    /** A live effect. {@code born} is the game time it triggered; rendered while
     *  {@code now - born <= life()}. */
    private record Fx(AcceleratorFxPacket packet, long born) {
        int life() {
            return switch (packet.kind()) {
                case 0 -> 12;  // reflect
                case 1 -> 10;  // dash
                case 2 -> 14;  // strike
                case 4 -> 22;  // shatter
                case 8 -> 36;  // plasma burst
                case 12 -> 12; // wing sweep
                case 13 -> 8;  // pebble
                case 14 -> 22; // eruption
                case 15 -> 30; // pillar
                case 16 -> 30; // ravine
                case 17 -> 10; // shock
                case 18 -> 20; // disperse
                case 19 -> 7;  // razor
                case 21 -> 14; // inverted black hole
                case 22 -> 50; // planetary
                case 26 -> 14; // gale
                // Kinds without a fixed length, e.g. thrown block, plasma bolt, tornado and dark
                // hole, use the packet's life plus 2 ticks, at least 3. A life of 0 gives 3; a
                // life of 40 gives 42.
                default -> Math.max(1, packet.life()) + 2;
            };
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();

    /** Live plasma charges, keyed by entity id. */
    private record Charge(long born, int chargeTicks, float maxSize) {}
    private static final Map<Integer, Charge> CHARGES = new HashMap<>();

    /** A pair of wings, keyed by entity id: shown from {@code born} until {@code until},
     *  white or black. */
    private record Wings(long born, long until, boolean white) {
        /** 0→1 presence at {@code now}: fades in over the first 10 ticks and out over
         *  the last 10 before {@code until}. */
        float present(long now, float pt) {
            // Worked example: born 100, until 200, now 105, pt 0 gives age 5 → 0.5 and life 95 →
            // 1, so presence is 0.5.
            float age = (now - born) + pt;
            float life = (until - now) - pt;
            return Math.min(Mth.clamp(age / 10f, 0f, 1f), Mth.clamp(life / 10f, 0f, 1f));
        }
    }
    private static final Map<Integer, Wings> WINGS = new HashMap<>();

    /** Tornado jet trails, keyed by entity id: each holds the game-time tick at which
     *  the trails end. A renewed packet pushes that tick out instead of stacking. */
    private static final Map<Integer, Long> JETS = new HashMap<>();

    /** Mind-Hack links, keyed by caster id, drawn from the caster's eye to the target's. */
    private record Link(long born, int target, int ticks) {}
    private static final Map<Integer, Link> LINKS = new HashMap<>();

    /** Sonar blips: bearing relative to the player's facing, closeness 0..1 and whether
     *  the entity is hostile. */
    private record Marker(float yaw, float closeness, boolean hostile) {}
    private static final List<Marker> MARKERS = new ArrayList<>();

    /** Radial icon stacks, cached by item id. */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    private AcceleratorClient() {}

    /** Receive an effect from the server (called from the client packet handler). */
    public static void handle(AcceleratorFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets that arrive with no level loaded are dropped.
        if (level == null) return;
        long now = level.getGameTime();
        int eid = p.entityId();
        switch (p.kind()) {
            // a shatter replaces the thrown block it came from
            case 4 -> {
                // Pairing relies on the thrown block (kind 3) and its shatter carrying the same
                // seed. A shatter with no matching block is still added.
                EFFECTS.removeIf(f -> f.packet.kind() == 3
                        && f.packet.seed() == p.seed());
                EFFECTS.add(new Fx(p, now));
            }
            // Charge time is at least 1 tick, so the charge fraction later never divides by zero.
            case 5 -> CHARGES.put(eid,
                    new Charge(now, Math.max(1, p.life()), p.size()));
            case 6 -> CHARGES.remove(eid);
            // a plasma burst replaces the plasma bolt it came from
            case 8 -> {
                EFFECTS.removeIf(f -> f.packet.kind() == 7
                        && f.packet.seed() == p.seed());
                EFFECTS.add(new Fx(p, now));
            }
            // wings: keep the fade-in start while the previous pair is still up
            case 10 -> {
                Wings prev = WINGS.get(eid);
                // Keeps the old fade-in start only while the previous pair is still showing, so a
                // refresh extends the wings without restarting their 10-tick fade-in.
                long bornAt = (prev != null && now < prev.until) ? prev.born : now;
                WINGS.put(eid, new Wings(bornAt, now + Math.max(1, p.life()), p.data() == 1));
            }
            // wings break: cut the pair short so it fades out within 10 ticks
            case 11 -> {
                Wings prev = WINGS.get(eid);
                // Math.min means a break never lengthens a pair due to end sooner. With no pair
                // for this id it does nothing.
                if (prev != null) WINGS.put(eid, new Wings(prev.born, Math.min(prev.until, now + 10), prev.white));
            }
            // the inverted black hole replaces the dark one at the same spot
            case 21 -> {
                // Pairs by position, not seed: a dark hole counts as the same spot when within
                // 0.01 blocks (squared distance under 1e-4).
                EFFECTS.removeIf(f -> f.packet.kind() == 20
                        && f.packet.a().distanceToSqr(p.a()) < 1.0e-4);
                EFFECTS.add(new Fx(p, now));
            }
            // Ticks at least 1, so the link's charge fraction never divides by zero.
            case 23 -> LINKS.put(eid,
                    new Link(now, p.data(), Math.max(1, p.life())));
            case 24 -> LINKS.remove(eid);
            // Overwrites the end tick, so a renewed packet moves the end instead of adding a
            // second trail.
            case 25 -> JETS.put(eid, now + Math.max(1, p.life()));
            default -> EFFECTS.add(new Fx(p, now));
        }
    }

    // ---- radial hold-menus for the unique and the ultimate skill ----

    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class OnClientSetupModBus {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is queued to run after the parallel setup phase rather than inside it.
        event.enqueueWork(() -> {
            RadialMenus.register(UniqueSkills.ACCELERATOR.getId(), provider(false));
            RadialMenus.register(UltimateSkills.ACCELERATOR_LEVEL_5.getId(), provider(true));
        });
    }
    }

    private static RadialMenus.Provider provider(boolean ult) {
        return new RadialMenus.Provider() {
            @Override
            public RadialMenu build(LocalPlayer player) {
                return menu(player, ult);
            }

            /** How long the held key must stay down before the menu opens. */
            @Override
            public int holdTicks() {
                // A configured hold of 0 or less still needs one tick.
                return Math.max(1, AcceleratorConfig.get().radialHoldTicks);
            }
        };
    }

    /** Item stack for an icon id, cached; empty if the id doesn't parse. */
    private static ItemStack icon(String id) {
        // Results are cached for good, including EMPTY for ids that don't parse, so each id is
        // resolved only once.
        return ICONS.computeIfAbsent(id, key -> {
            ResourceLocation rl = ResourceLocation.tryParse(key);
            return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
        });
    }

    /**
     * Returns null when the player lacks this skill or the held mode has no groups, so no menu is
     * offered.
     */
    private static @Nullable RadialMenu menu(LocalPlayer player, boolean ult) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player)
                .getSkill(ult ? UltimateSkills.ACCELERATOR_LEVEL_5.get() : UniqueSkills.ACCELERATOR.get()).orElse(null);
        if (inst == null) return null;

        int mode = RadialMenuController.heldMode();
        List<AcceleratorAction.Group> groups = AcceleratorRadial.groups(ult, mode);
        if (groups.isEmpty()) return null;
        AcceleratorAction armed = AcceleratorRadial.armed(inst, mode);
        // one shared cooldown for the mode, shown against each action's own cooldown length
        float cd = inst.getCoolDown(mode);
        List<RadialEntry> wheels = new ArrayList<>();
        for (AcceleratorAction.Group g : groups) {
            List<RadialEntry> sectors = new ArrayList<>();
            for (AcceleratorAction a : g.actions()) {
                boolean locked = AcceleratorRadial.locked(player, inst, a);
                Component detail = locked ? Component.translatable("trnightmare.accelerator.radial.locked").withStyle(ChatFormatting.GRAY)
                        : Component.translatable(a.langKey() + ".hint").withStyle(ChatFormatting.GRAY);
                sectors.add(RadialEntry.builder(a.id(), Component.translatable(a.langKey()))
                        .icon(icon(a.icon())).color(g.color()).locked(locked)
                        .cooldown(Mth.clamp(cd / Math.max(1, a.cooldownSeconds()), 0f, 1f))
                        .armed(a == armed).detail(detail).build());
            }
            wheels.add(RadialEntry.builder(g.id(), Component.translatable(g.langKey())).icon(icon(g.icon()))
                    .glyph(PixelGlyph.CIRCLE)
                    .color(g.color())
                    .detail(Component.translatable(g.langKey() + ".hint").withStyle(ChatFormatting.GRAY))
                    .children(sectors).build());
        }
        return new RadialMenu(ult ? AcceleratorRadial.ULT_MENU : AcceleratorRadial.UNIQUE_MENU,
                Component.translatable(ult ? "trnightmare.skill.accelerator_level_5" : "trnightmare.skill.accelerator"),
                0xF4F6FF, wheels);
    }

    // ---- body capture: the rendered body pose of players wearing wings or jets, so
    // those effects follow the model rather than the entity's bounding box ----

    /** A captured body pose: {@code root} = the anchor point on the back (world space),
     *  {@code fwd/side/up} = the rendered body's axes. */
    private record Rig(long at, Vec3 root, Vec3 fwd, Vec3 side, Vec3 up) {}
    private static final Map<Integer, Rig> BODIES = new HashMap<>();
    private static final long RIG_FRESH_NANOS = 100_000_000L; // 0.1 s

    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class OnAddLayersModBus {
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            // Only renderers whose model is a PlayerModel get the layer. The cast assumes these
            // skin renderers draw client players.
            if (event.getSkin(model) instanceof LivingEntityRenderer<?, ?> r
                    && r.getModel() instanceof PlayerModel<?>) {
                @SuppressWarnings("unchecked")
                LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> lr =
                        (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) r;
                lr.addLayer(new BodyCapture(lr));
            }
        }
    }
    }

    /** Stores the body pose of each rendered player that currently has wings or jets;
     *  stale entries are ignored by freshness and dropped after a second. */
    private static final class BodyCapture extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        BodyCapture(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            int id = player.getId();
            if (!WINGS.containsKey(id) && !JETS.containsKey(id)) return; // only wearers (wings or jets) need the rig
            // Push and pop leave the shared pose stack unchanged for later layers. The matrix is
            // copied before the pop so it keeps the body transform.
            pose.pushPose();
            this.getParentModel().body.translateAndRotate(pose);
            Matrix4f m = new Matrix4f(pose.last().pose());
            pose.popPose();
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // the pose is camera-relative; model axes point down, back and to the side,
            // so the stored axes are their negations. A degenerate matrix is skipped.
            Vector3f root = m.transformPosition(0f, 0.2f, 0.18f, new Vector3f());
            Vector3f down = m.transformDirection(0f, 1f, 0f, new Vector3f());
            Vector3f back = m.transformDirection(0f, 0f, 1f, new Vector3f());
            Vector3f right = m.transformDirection(1f, 0f, 0f, new Vector3f());
            if (down.lengthSquared() < 1.0e-8f || back.lengthSquared() < 1.0e-8f
                    || right.lengthSquared() < 1.0e-8f) return;
            down.normalize(); back.normalize(); right.normalize();
            // The pose is camera-relative, so adding the camera position turns the root into world
            // space.
            BODIES.put(id, new Rig(Util.getNanos(), cam.add(root.x, root.y, root.z),
                    new Vec3(-back.x, -back.y, -back.z),
                    new Vec3(-right.x, -right.y, -right.z),
                    new Vec3(-down.x, -down.y, -down.z)));
        }
    }

    private static @Nullable Rig rig(Entity entity) {
        Rig r = BODIES.get(entity.getId());
        // Freshness uses wall-clock nanos, not game time, so a rig older than 0.1 s falls back to
        // the yaw-based basis and bounding-box root even while the game is paused.
        return r != null && Util.getNanos() - r.at() < RIG_FRESH_NANOS ? r : null;
    }

    /** {@code [forward, side, up]}: the captured rig's axes, or else built from the
     *  interpolated body yaw. */
    private static Vec3[] basis(LivingEntity e, float pt) {
        Rig rig = rig(e);
        if (rig != null) return new Vec3[]{rig.fwd(), rig.side(), rig.up()};
        // Body yaw is interpolated and turned into radians. Yaw 0 gives fwd (0,0,1) and side fwd ×
        // up = (-1,0,0).
        float yaw = Mth.lerp(pt, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 up = new Vec3(0, 1, 0);
        return new Vec3[]{fwd, fwd.cross(up).normalize(), up};
    }

    /** The wings' and jets' anchor point: the captured rig's root, or a point on the
     *  back derived from the bounding box. */
    private static Vec3 root(LivingEntity e, float pt, Vec3[] b) {
        Rig rig = rig(e);
        if (rig != null) return rig.root();
        // Without a rig, the anchor is at 72% of the bounding-box height and 0.18 blocks behind
        // the body.
        return e.getPosition(pt).add(0, e.getBbHeight() * 0.72, 0)
                .add(b[0].scale(-0.18));
    }

    /** Skip the body effects for the own player in first person and for invisible entities. */
    private static boolean hidden(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        return (entity == mc.player && mc.options.getCameraType().isFirstPerson()) || entity.isInvisible();
    }

    /** Leaving a world drops all state, since the render pass does not run without a level. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        EFFECTS.clear(); CHARGES.clear(); WINGS.clear(); JETS.clear(); LINKS.clear();
        BODIES.clear();
    }

    // ---- render ----

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Everything is drawn once per frame, at the stage after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level every cache is cleared, so no effect, wing or rig carries over into the
        // next world.
        if (level == null) {
            EFFECTS.clear(); CHARGES.clear(); WINGS.clear(); JETS.clear(); LINKS.clear();
            BODIES.clear();
            return;
        }
        long now = level.getGameTime();
        // Drops expired effects, and any effect born after the current game time, which happens
        // when the game time runs behind an effect's birth.
        EFFECTS.removeIf(f -> now < f.born || (now - f.born) > f.life());
        // A charge with no stop packet is dropped 400 ticks after its charge time ends.
        CHARGES.entrySet().removeIf(e -> (now - e.getValue().born()) > e.getValue().chargeTicks() + 400); // charge time + 20 s
        WINGS.entrySet().removeIf(e -> now >= e.getValue().until());
        JETS.entrySet().removeIf(e -> now >= e.getValue());
        LINKS.entrySet().removeIf(e -> (now - e.getValue().born()) > e.getValue().ticks() + 10); // life + grace
        // Rigs unseen for 1 s (1e9 ns) are dropped.
        BODIES.entrySet().removeIf(e -> Util.getNanos() - e.getValue().at() > 1_000_000_000L); // ~20 ticks
        // a sonar pulse is drawn for 30 ticks after it starts
        boolean sonar = now - SONAR_AT >= 0 && now - SONAR_AT <= 30;
        // Before the first pulse SONAR_AT is Long.MIN_VALUE, so now - SONAR_AT overflows to a
        // negative number and the sonar flag stays false. With nothing live, the frame builds no
        // geometry at all.
        if (EFFECTS.isEmpty() && CHARGES.isEmpty() && WINGS.isEmpty() && JETS.isEmpty() && LINKS.isEmpty() && !sonar) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translates by the negated camera position, so world coordinates are drawn
        // camera-relative.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);

        VFXBuilder b = VFXBuilder.create().matrix(world).camera(cam);
        VFXHelper.Layers L = b.layers();
        for (Fx fx : EFFECTS) {
            float age = (now - fx.born) + pt;
            AcceleratorFxPacket p = fx.packet;
            long seed = p.seed();
            switch (p.kind()) {
                case 0 -> VFXHelper.Firing.accelReflect(L, world, cam, p.a(), p.b(), age, p.size(), seed);
                case 1 -> VFXHelper.Firing.accelDash(L, world, cam, p.a(), p.b(), age, seed);
                case 2 -> VFXHelper.Firing.accelStrike(L, world, cam, p.a(), p.b(), age, p.size(), p.data() == 1, seed);
                // thrown block: a ballistic arc from a along velocity b
                case 3 -> {
                    // Gravity of 0.02 blocks per tick squared on the arc: at age 10 the block has
                    // dropped 2 blocks below the straight line.
                    Vec3 pos = p.a().add(p.b().scale(age)).subtract(0, 0.02 * age * age, 0);
                    VFXHelper.Firing.accelThrownBlock(L, world, cam, pos, age, p.data(), seed);
                }
                case 4 -> VFXHelper.Firing.accelShatter(L, world, cam, p.a(), age, p.data(), p.size(), seed);
                // plasma bolt: moves from a along velocity b
                case 7 -> {
                    Vec3 head = p.a().add(p.b().scale(age));
                    VFXHelper.Firing.accelPlasma(L, world, cam, head, p.size(), age, seed);
                }
                case 8 -> VFXHelper.Firing.accelPlasmaBurst(L, world, cam, p.a(), p.size(), age, seed);
                case 9 -> VFXHelper.Firing.accelTornado(L, world, cam, p.a(), p.size(), age, p.life(), p.data() == 1, seed);
                case 12 -> VFXHelper.Firing.accelWingSweep(L, world, cam, p.a(), p.b(), p.size(), age, p.data() == 1, seed);
                case 13 -> VFXHelper.Firing.accelPebble(L, world, cam, p.a(), p.b(), age, p.data(), seed);
                case 14 -> VFXHelper.Firing.accelEruption(L, world, cam, p.a(), p.b(), p.size(), age, seed);
                case 15 -> VFXHelper.Firing.accelPillar(L, world, cam, p.a(), age, seed);
                case 16 -> VFXHelper.Firing.accelRavine(L, world, cam, p.a(), age, seed);
                case 17 -> VFXHelper.Firing.accelShock(L, world, cam, p.a(), p.b(), age, p.size(), seed);
                case 18 -> VFXHelper.Firing.accelDisperse(L, world, cam, p.a(), age, p.size(), seed);
                case 19 -> VFXHelper.Firing.accelRazor(L, world, cam, p.a(), p.b(), age, seed);
                // black hole: dark, then inverted over 14 ticks at its full 60-tick state
                case 20 ->
                        VFXHelper.Firing.accelBlackHole(L, world, cam, p.a(), p.size(), age, 0f, seed);
                // Holds the dark hole at its 60-tick state while the inversion runs 0→1. Kind 21
                // lives 14 ticks, so age / 14 reaches 1 as it expires.
                case 21 ->
                        VFXHelper.Firing.accelBlackHole(L, world, cam, p.a(), p.size(), 60f, age / 14f, seed);
                case 22 ->
                        VFXHelper.Firing.accelPlanetary(L, world, cam, p.a(), p.size(), age, seed);
                case 26 -> VFXHelper.Firing.accelGale(L, world, cam, p.a(), p.b(), p.size(), age, seed);
                default -> {
                }
            }
        }

        // plasma charge auras above each charging entity's head
        AcceleratorConfig cfg = AcceleratorConfig.get();
        for (Map.Entry<Integer, Charge> e : CHARGES.entrySet()) {
            Entity ent = level.getEntity(e.getKey());
            if (ent == null) continue;
            Charge c = e.getValue();
            float age = (now - c.born()) + pt;
            float charge = Mth.clamp(age / c.chargeTicks(), 0f, 1f);
            // Grows from the configured minimum to this charge's maximum size. Size 1 gives radius
            // 0.5 and an aura centre 1.1 above the eye.
            double size = Mth.lerp(charge, cfg.plasmaMinSize, c.maxSize());
            double radius = Math.max(0.15, size * 0.5);
            Vec3 aura = ent.getEyePosition(pt).add(0, 0.6 + radius, 0);
            // The entity id is the seed, so each entity's aura keeps the same look from frame to
            // frame.
            VFXHelper.Firing.accelPlasma(L, world, cam, aura, radius, age, e.getKey());
        }

        // wings on the wearer's back
        for (Map.Entry<Integer, Wings> e : WINGS.entrySet()) {
            if (level.getEntity(e.getKey()) instanceof LivingEntity winged && !hidden(winged)) {
                Wings w = e.getValue();
                Vec3[] basis = basis(winged, pt);
                Vec3 anchor = root(winged, pt, basis);
                // the wings spread less while on the ground
                float spread = winged.onGround() ? 0.35f : 1f;
                // Timed from the entity's tickCount, not from the wings' birth, so the flap keeps
                // going across refreshes.
                float age = winged.tickCount + pt;
                float present = w.present(now, pt);
                if (w.white())
                    VFXHelper.Firing.accelWhiteWings(L, world, cam, anchor, basis[0], basis[1], basis[2],
                            winged.getEyePosition(pt), age, spread, present, winged.getId());
                else
                    VFXHelper.Firing.accelBlackWings(L, world, cam, anchor, basis[0], basis[1], basis[2], age, spread, present, winged.getId());
            }
        }

        // tornado jet trails, skipped where wings are drawn on the same entity
        for (Map.Entry<Integer, Long> e : JETS.entrySet()) {
            // An entity with wings shows no jet trail even if its jets are still timed.
            if (level.getEntity(e.getKey()) instanceof LivingEntity winged && !hidden(winged) && !WINGS.containsKey(e.getKey())) {
                Vec3[] basis = basis(winged, pt);
                Vec3 anchor = root(winged, pt, basis);
                // fades out over the last 6 ticks
                float alpha = Mth.clamp(((float) (e.getValue() - now) - pt) / 6f, 0f, 1f);
                VFXHelper.Firing.accelTornadoJets(L, world, cam, anchor, basis[0], basis[1], basis[2],
                        winged.tickCount + pt, alpha, winged.getId());
            }
        }

        // mind-hack links from caster to target
        for (Map.Entry<Integer, Link> e : LINKS.entrySet()) {
            Entity caster = level.getEntity(e.getKey());
            Entity target = level.getEntity(e.getValue().target());
            if (caster == null || target == null) continue;
            float age = (now - e.getValue().born()) + pt;
            float charge = Mth.clamp(age / e.getValue().ticks(), 0f, 1f);
            // The link starts 0.4 below the caster's eye and ends at the target's eye.
            VFXHelper.Firing.accelMindLink(L, world, cam, caster.getEyePosition(pt).subtract(0, 0.4, 0),
                    target.getEyePosition(pt), age, charge, e.getKey());
        }

        // sonar rings from the player's feet
        if (sonar && mc.player != null) {
            VFXHelper.Firing.accelSonar(L, world, cam, mc.player.getPosition(pt).add(0, 0.1, 0),
                    (float) sonarRadius(mc.player), now - SONAR_AT + pt);
        }
        MultiBufferSource.BufferSource sb = VFXHelper.Layers.levelBuffers();
        b.emit(sb, world);
        b.flush(sb);
    }

    // ---- sonar: pulse rings + moving-entity markers ----

    /** Game time of the last sonar pulse. */
    private static long SONAR_AT = Long.MIN_VALUE;

    /** Ring/marker radius in blocks, Deep-Analysis-boosted. */
    private static double sonarRadius(LocalPlayer player) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        ManasSkillInstance inst = AcceleratorState.instance(player);
        boolean deep = inst != null && AcceleratorState.has(player, inst, AcceleratorUpgrade.DEEP_ANALYSIS);
        // At least 1 block, whatever the config or multiplier.
        return Math.max(1, cfg.sonarRadius * (deep ? cfg.deepAnalysisSonarMultiplier : 1.0));
    }

    /** In-range markers rebuilt each client tick while the skill is on (gated by
     *  {@link AcceleratorState#on}). Only moving entities are marked. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Cleared before any check, so markers vanish as soon as the player, level or skill state
        // no longer allows them.
        MARKERS.clear();
        if (player == null || mc.level == null) return;
        ManasSkillInstance inst = AcceleratorState.instance(player);
        if (inst == null || !AcceleratorState.on(inst)) return;
        // a new pulse every 40 ticks
        long t = mc.level.getGameTime();
        // Pulses start only on game times divisible by 40, and only while the skill is on, so
        // turning it off stops new pulses.
        if (t % 40 == 0) SONAR_AT = t;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        double radius = sonarRadius(player);
        Vec3 eye = player.getEyePosition();
        // The inflated box is only a coarse query; the squared-distance test trims it to a sphere
        // of the sonar radius around the eye.
        List<LivingEntity> movers = mc.level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius), e -> e != player && e.isAlive() && !e.isSpectator()
                        && moving(e) && e.distanceToSqr(eye) <= radius * radius);
        // closest first, so the marker cap keeps the nearest ones
        movers.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        // A negative configured cap becomes 0, so no markers are kept.
        int cap = Math.max(0, cfg.sonarMaxMarkers);
        for (LivingEntity e : movers) {
            if (MARKERS.size() >= cap) break;
            // bearing relative to where the player faces
            float bearing = (float) (Mth.atan2(e.getZ() - player.getZ(), e.getX() - player.getX()) * Mth.RAD_TO_DEG) - 90f;
            // Wrapped to -180..180 around the player's facing. Straight ahead is 0 and is drawn at
            // the top of the ellipse. Positive values land right of centre.
            float relative = Mth.wrapDegrees(bearing - player.getYRot());
            // Closeness is 1 at the eye and 0 at the edge. With radius 32, an entity 8 blocks away
            // gives 0.75.
            MARKERS.add(new Marker(relative, (float) (1.0 - Math.sqrt(e.distanceToSqr(eye)) / radius), e instanceof Enemy));
        }
    }

    private static boolean moving(LivingEntity e) {
        double dx = e.getX() - e.xo, dy = e.getY() - e.yo, dz = e.getZ() - e.zo;
        // Counts as moving when it travelled more than 0.01 blocks since the last tick (1e-4
        // squared).
        return dx * dx + dy * dy + dz * dz > 1.0e-4;
    }

    // ---- HUD: sonar markers around the screen and the limit gauge under the crosshair ----

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.options.hideGui || mc.screen != null
                || RadialMenuController.isOpen()) return; // an open radial menu owns the screen
        ManasSkillInstance inst = AcceleratorState.instance(player);
        if (inst == null) return;
        GuiGraphics g = event.getGuiGraphics();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // markers sit on an ellipse around the screen centre at their bearing
        float hudCx = g.guiWidth() / 2f, hudCy = g.guiHeight() / 2f;
        float ringR = g.guiWidth() * 0.44f, ringV = g.guiHeight() * 0.42f;
        for (Marker mk : MARKERS) {
            float rad = mk.yaw() * Mth.DEG_TO_RAD;
            int dx = Math.round(hudCx + Mth.sin(rad) * ringR);
            int dy = Math.round(hudCy - Mth.cos(rad) * ringV);
            // Alpha runs from 0.25 at the edge to 0.85 right next to the player.
            float a = Mth.clamp(0.25f + 0.6f * mk.closeness(), 0f, 1f);
            // Blip size steps 1, 2, 3 by thirds of closeness; the shadow is one larger.
            int s = mk.closeness() > 0.66f ? 3 : mk.closeness() > 0.33f ? 2 : 1;
            // shadow + blip; hostiles are red
            UIBuilder.diamond(g, dx, dy, s + 1, argb(a * 0.45f, 0x07070C));
            UIBuilder.diamond(g, dx, dy, s, argb(a, mk.hostile() ? 0xE0283C : 0xF4F6FF));
        }
        double pct = AcceleratorState.limit(inst);
        boolean off = AcceleratorState.unarmed(inst);
        boolean onState = AcceleratorState.on(inst);
        if (pct >= 0.999 && !onState && !off) return; // full, off and armed: no gauge
        int w = 64, x = g.guiWidth() / 2 - w / 2, y = g.guiHeight() / 2 + 14;
        float pulse = 0.75f + 0.25f * Mth.sin((mc.level.getGameTime() + pt) * 0.5f); // slow breathing fade
        int fill = off ? argb(pulse, 0xE0283C)               // unarmed → red warning
                : !onState ? argb(0.7f, 0x8A90A8)            // off → grey
                : pct < 0.25 ? argb(0.95f, 0xFF6A5A)         // near empty → warning red
                : argb(0.95f, 0xF4F6FF);
        g.fill(x - 1, y - 1, x + w + 1, y + 4, argb(0.7f, 0x07070C));              // outline + background
        // The fill width is w scaled by the limit fraction: 0.5 gives 32 of 64 pixels.
        g.fill(x, y, x + (int) Math.round(w * pct), y + 3, fill);   // fill left→right
        // Ticks at 16, 32 and 48 pixels split the bar into quarters.
        for (int i = 1; i < 4; i++) g.fill(x + w * i / 4, y, x + w * i / 4 + 1, y + 3, argb(0.5f, 0x07070C)); // quarter ticks
        UIBuilder.diamond(g, x - 4, y + 1, 2, onState ? argb(0.95f, 0xF4F6FF) : argb(0.6f, 0x4E566C));
        Component label = Component.translatable(off ? "trnightmare.accelerator.hud.unarmed"
                : onState ? "trnightmare.accelerator.hud.on" : "trnightmare.accelerator.hud.off");
        int labelColor = off ? argb(pulse, 0xE0283C)
                : onState ? argb(0.9f, 0xF4F6FF) : argb(0.7f, 0x8A90A8);
        g.drawCenteredString(mc.font, label, g.guiWidth() / 2, y + 7, labelColor);
    }

    private static int argb(float a, int rgb) {
        // The alpha is rounded to 0..255 and placed in the top byte; 0.5 gives 128 (0x80). Only
        // the low 24 bits of rgb are kept.
        return (Mth.clamp(Math.round(a * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }
}
