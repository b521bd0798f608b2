/*
 * Keeps the Alchemist's client-side state and turns it into visuals and a radial menu. Server
 * packets enter through handle, which either updates per-entity maps (weapon state, last shot
 * tick, ledger flash) or queues a timed Fx stamped with the level's game time. Each
 * AFTER_PARTICLES render pass prunes expired Fx and sends each survivor, by its kind number, to a
 * VFXHelper drawing routine. A client tick rebuilds two position lists from the armed build method
 * and the player's aim, and the same render pass draws them as a ghost. A mod-bus setup hook
 * registers a radial-menu provider that rebuilds the menu from the skill instance whenever it is
 * built, and logging out clears every static collection.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistBody;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistBuild;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistCasting;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistSupply;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemyMethod;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemyType;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.radial.PixelGlyph;
import com.github.ixrotro.trnightmare.client.radial.RadialEntry;
import com.github.ixrotro.trnightmare.client.radial.RadialMenu;
import com.github.ixrotro.trnightmare.client.radial.RadialMenus;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistClientConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client effects, build preview and radial menu wiring for the Alchemist.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "trnightmare")
public final class AlchemistClient {

    /** One live effect: the authoritative packet plus the tick it started. */
    private record Fx(AlchemistFxPacket packet, long born) {
        /**
         * Lifetime in ticks: the listed kinds use fixed lengths and ignore the packet's life,
         * while every other kind uses the packet's life floored at 1. The render prune removes an
         * entry once now - born exceeds this value, so a kind 2 effect is drawn while its
         * whole-tick age runs from 0 through 20.
         */
        int life() {
            return switch (packet.kind()) {
                case 2 -> 20;
                case 3 -> 24;
                case 1 -> 12;
                case 5 -> 14;
                case 6 -> 16;
                case 7 -> 20;
                case 8 -> 24;
                case 11 -> 24;
                case 12 -> 10;
                case 14 -> 26;
                default -> Math.max(1, packet.life());
            };
        }
    }

    /**
     * Live effects in arrival order; handle appends, the render pass prunes and iterates, and
     * logout or a missing level clears it.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    /** entityId → toggle-weapon state bitfield (bit 0 = blade). */
    private static final java.util.Map<Integer, Integer> STATES = new java.util.HashMap<>();

    /** Last cannon shot tick per entity, to keep the barrel's recoil animated. */
    private static final java.util.Map<Integer, Long> SHOTS = new java.util.HashMap<>();

    /**
     * Item stacks cached by id string, filled lazily by icon(); an id that fails to parse is
     * cached as ItemStack.EMPTY, so it is not parsed again.
     */
    private static final java.util.Map<String, ItemStack> ICONS = new java.util.HashMap<>();

    // ---- build preview (ghost cube) ----------------------------------------

    private static final List<BlockPos> PREVIEW_OK = new ArrayList<>();
    /**
     * Together with PREVIEW_OK, holds the preview positions split by whether a block can be placed
     * there; both are rebuilt every client tick, and both being empty means no preview is shown.
     */
    private static final List<BlockPos> PREVIEW_BAD = new ArrayList<>();

    private static final int ACCENT = 0x8FDCFF;
    private static final int SETTINGS_COLOR = 0xE0B060;

    /**
     * Glyphs keyed by the supply size they label in the settings submenu; a size with no entry
     * falls back to PixelGlyph.CIRCLE.
     */
    private static final java.util.Map<Integer, PixelGlyph> DIGITS = java.util.Map.of(
            3, new PixelGlyph("###",
                    "..#",
                    "###",
                    "..#",
                    "###"),
            5, new PixelGlyph("###",
                    "#..",
                    "###",
                    "..#",
                    "###"),
            7, new PixelGlyph("###",
                    "..#",
                    ".#.",
                    ".#.",
                    ".#."));

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private AlchemistClient() {}

    /** Queues an effect packet from the server; some kinds only update client state. */
    public static void handle(AlchemistFxPacket packet) {
        // Packets that arrive with no client level are dropped rather than queued.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        switch (packet.kind()) {
            // Kind 4 only records the weapon bitfield and returns without queuing an effect; data
            // 0 removes the entry, so state() falls back to its default of 0.
            case 4 -> {
                if (packet.data() == 0) {
                    STATES.remove(packet.entityId());
                } else {
                    STATES.put(packet.entityId(), packet.data());
                }
                return;
            }
            // A new kind 9 first evicts any queued kind 9 for the same entity, then falls through
            // to be queued, so this path leaves at most one per entity.
            case 9 -> EFFECTS.removeIf(
                    e -> e.packet().kind() == 9 && e.packet().entityId() == packet.entityId());
            // Stamps the shot tick that the kind 9 render uses for recoil, then falls through so
            // the shell itself is also queued.
            case 10 -> SHOTS.put(packet.entityId(), level.getGameTime());
            // Kind 13 only evicts the entity's kind 9 entry and queues nothing.
            case 13 -> {
                EFFECTS.removeIf(
                        e -> e.packet().kind() == 9 && e.packet().entityId() == packet.entityId());
                return; // not a visual effect
            }
            case 15 -> {
                // Forwards data, size and the current game time to the ledger HUD instead of
                // queuing an effect.
                AlchemistLedgerHud.flash(packet.data(), packet.size(), level.getGameTime());
                return;
            }
            default -> {}
        }
        // The born tick is the level's game time, which the render prune compares against, so an
        // entry whose born lies ahead of the current time is discarded there.
        EFFECTS.add(new Fx(packet, level.getGameTime()));
    }

    /** The weapon state bitfield currently applied to {@code entityId} (0 = none drawn). */
    public static int state(int entityId) {
        // Entities with no recorded state read as 0, meaning no weapon drawn.
        return STATES.getOrDefault(entityId, 0);
    }

    /** True while the blade is extruded on {@code entityId}. */
    public static boolean blade(int entityId) {
        return (state(entityId) & 1) != 0;
    }

    /** Which arm carries the Automail, falling back to the main arm. */
    public static HumanoidArm bladeArm(Player player) {
        // Looks for an active Automail cosmetic and reads its "arm" option by index; an index
        // outside the values array skips that entry, and with no usable match the main arm is
        // returned.
        for (RaceCosmeticsClient.Active active : RaceCosmeticsClient.active(player.getId())) {
            if (AlchemistBody.AUTOMAIL.equals(active.def().id())) {
                int arm = active.def().optionIndex("arm");
                if (arm >= 0 && arm < active.values().length) {
                    return AlchemistBody.armFor(player, active.values()[arm]);
                }
            }
        }
        return player.getMainArm();
    }

    /** Whether {@code player}'s blade is out and its arm's hand is free, so it should be drawn. */
    public static boolean bladeActive(Player player) {
        // Both the blade bit and a free hand on the resolved arm are required, so an occupied hand
        // hides the blade without changing the stored state.
        return blade(player.getId()) && AlchemistBody.handsFree(player, bladeArm(player));
    }

    /** Number of placeable positions in the current build preview. */
    public static int previewCount() {
        return PREVIEW_OK.size();
    }

    /**
     * Drives both whether the ghost is drawn and whether the render pass can skip work entirely.
     */
    public static boolean previewing() {
        return !PREVIEW_OK.isEmpty() || !PREVIEW_BAD.isEmpty();
    }

    /**
     * Recompute the ghost cube from the armed build method and the player's
     * current aim, so the preview moves with the look.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Clearing before any check means every early return below leaves the preview empty, so
        // opening a screen or turning the config off hides the ghost on the next tick.
        PREVIEW_OK.clear();
        PREVIEW_BAD.clear();

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null
                || mc.level == null
                || mc.screen != null
                || !AlchemistClientConfig.get().buildPreview) {
            return;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.ALCHEMIST.get())
                .orElse(null);
        // With no Alchemist skill there is no armed method, and the next check exits.
        AlchemyMethod method = instance == null ? null : AlchemistCasting.armed(instance);
        if (method == null
                || !method.build()
                || !AlchemistLedgerHud.active(player)) {
            return;
        }
        AlchemistConfig cfg = AlchemistConfig.get();
        // Range is buildRange floored at 4, scaled by 1 + bonus when clientNear holds, with a
        // negative bonus treated as 0; for example buildRange 6 and bonus 0.5 give 9, while
        // buildRange 2 gives 4.
        double range = Math.max(4.0, cfg.buildRange)
                * (AlchemistCasting.clientNear(instance)
                ? 1.0 + Math.max(0.0, cfg.inscriptionRangeBonus)
                : 1.0);
        AlchemistBuild.Anchor anchor = AlchemistBuild.anchor(mc.level, player, method, range);
        if (anchor == null) {
            return;
        }
        // Each piece of the shape for the current supply size is classified: it counts as
        // placeable only if it is free (honouring the fluid-replacement setting) and not blocked.
        for (AlchemistBuild.Piece piece : AlchemistBuild.shape(method, AlchemistSupply.size(instance), anchor)) {
            boolean ok = AlchemistBuild.free(mc.level, piece.pos(), cfg.buildReplaceFluids)
                    && !AlchemistBuild.blocked(mc.level, piece.pos());
            (ok ? PREVIEW_OK : PREVIEW_BAD).add(piece.pos());
        }
    }

    // ---- radial menu ------------------------------------------------------

    /** Registers the Alchemist's radial-menu provider (hold-open, build from live data). */
    @EventBusSubscriber(value = Dist.CLIENT, modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after the parallel setup phase; the
        // provider then builds a fresh menu each time it is asked and reports a hold time of at
        // least 1 tick.
        event.enqueueWork(() -> RadialMenus.register(UniqueSkills.ALCHEMIST.getId(), new RadialMenus.Provider() {
            @Override
            public RadialMenu build(LocalPlayer player) {
                return menu(player);
            }

            @Override
            public int holdTicks() {
                return Math.max(1, AlchemistConfig.get().radialHoldTicks);
            }
        }));
    }
    }

    /**
     * Resolves an item id string to a display stack through the ICONS cache.
     */
    private static ItemStack icon(String id) {
        return ICONS.computeIfAbsent(
                id,
                key -> {
                    ResourceLocation rl = ResourceLocation.tryParse(key);
                    return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
                });
    }

    /**
     * The Alchemist menu built from live client state: one ring entry per available
     * type with its methods, plus a settings entry for supply source and size.
     * Locked methods are dimmed rather than offered.
     */
    @Nullable
    private static RadialMenu menu(LocalPlayer player) {
        // Without the skill there is no menu, which the @Nullable return allows.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.ALCHEMIST.get())
                .orElse(null);
        if (instance == null) {
            return null;
        }
        long now = player.level().getGameTime();
        AlchemyMethod armed = AlchemistCasting.armed(instance);

        List<RadialEntry> ring = new ArrayList<>();
        for (AlchemyType type : AlchemyType.values()) {
            // Types that fail clientRing get no ring entry at all; the settings entry below is
            // added regardless.
            if (!AlchemistCasting.clientRing(instance, type)) {
                continue;
            }
            List<RadialEntry> methods = new ArrayList<>();
            for (AlchemyMethod m : type.methods()) {
                // Locked methods stay in the list, flagged locked and showing the locked text
                // instead of their hint.
                boolean locked = !AlchemistCasting.clientUnlocked(instance, m);
                float cd = AlchemistCasting.cooldownFraction(instance, m, now);
                Component detail = locked
                        ? Component.translatable("trnightmare.alchemist.radial.locked")
                                .withStyle(ChatFormatting.GRAY)
                        : Component.translatable(m.langKey() + ".hint")
                                .withStyle(ChatFormatting.GRAY);
                // Marks as armed only the method currently armed on the instance, and carries its
                // cooldown fraction for the current game time.
                methods.add(RadialEntry.builder(m.id(), Component.translatable(m.langKey()))
                        .icon(icon(m.icon()))
                        .color(type.color())
                        .locked(locked)
                        .cooldown(cd)
                        .armed(m == armed)
                        .detail(detail)
                        .build());
            }
            ring.add(RadialEntry.builder(type.id(), Component.translatable(type.langKey()))
                    .icon(icon(type.icon()))
                    .glyph(PixelGlyph.CIRCLE)
                    .color(type.color())
                    .detail(Component.translatable(type.langKey() + ".hint").withStyle(ChatFormatting.GRAY))
                    .children(methods)
                    .build());
        }

        // Settings children come in two groups: one entry per supply mode, with ids prefixed
        // "source_" and the current mode armed, then one per size in SIZES, prefixed "size_" with
        // the current size armed.
        List<RadialEntry> settings = new ArrayList<>();
        AlchemistSupply.Mode source = AlchemistSupply.mode(instance);
        for (AlchemistSupply.Mode m : AlchemistSupply.Mode.values()) {
            settings.add(RadialEntry.builder("source_" + m.id(), Component.translatable(m.langKey()))
                    .icon(icon(m.icon()))
                    .color(SETTINGS_COLOR)
                    .armed(m == source)
                    .detail(Component.translatable(m.langKey() + ".hint").withStyle(ChatFormatting.GRAY))
                    .build());
        }
        int size = AlchemistSupply.size(instance);
        for (int s : AlchemistSupply.SIZES) {
            // The size number is passed as the translation argument, and the glyph falls back to
            // the circle for sizes missing from DIGITS.
            settings.add(RadialEntry.builder(
                            "size_" + s, Component.translatable("trnightmare.alchemist.size", s))
                    .glyph(DIGITS.getOrDefault(s, PixelGlyph.CIRCLE))
                    .color(SETTINGS_COLOR)
                    .armed(s == size)
                    .detail(Component.translatable("trnightmare.alchemist.size.hint")
                            .withStyle(ChatFormatting.GRAY))
                    .build());
        }
        // The settings entry always sits last in the ring, after every shown type.
        ring.add(RadialEntry.builder("settings", Component.translatable("trnightmare.alchemist.settings"))
                .icon(icon("minecraft:crafting_table"))
                .color(SETTINGS_COLOR)
                .detail(Component.translatable("trnightmare.alchemist.settings.hint")
                        .withStyle(ChatFormatting.GRAY))
                .children(settings)
                .build());

        // The title switches on the instance tag's "AlchemyGate" boolean, which reads false when
        // the key is absent.
        Component title = instance.getOrCreateTag().getBoolean("AlchemyGate")
                ? Component.translatable("trnightmare.alchemist.radial.title_gate")
                : Component.translatable("trnightmare.alchemist.radial.title");
        return new RadialMenu(AlchemistCasting.MENU, title, ACCENT, ring);
    }

    /** Drop client-side state so nothing leaks across worlds. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Also clears both preview lists, so previewing() is false until the next tick rebuilds
        // them.
        EFFECTS.clear();
        STATES.clear();
        SHOTS.clear();
        PREVIEW_OK.clear();
        PREVIEW_BAD.clear();
    }

    // ---- rendering --------------------------------------------------------

    /** Where a shell is, at {@code t} ticks after launch. */
    private static Vec3 shellPos(AlchemistFxPacket p, float t) {
        // A ballistic path over total = life ticks with a per-tick drop of g = size, using
        // t(t-1)/2 so the fall matches gravity added once per tick. v0 is chosen so the shell
        // lands exactly on b at t = total: with a at the origin, b = (10,0,0), life 10 and g =
        // 0.1, v0 = (1, 0.45, 0), giving y = 1.25 at t = 5 and y = 0 at t = 10.
        float total = Math.max(1, p.life());
        double g = p.size();
        Vec3 a = p.a();
        Vec3 v0 = p.b().subtract(a).add(0, g * total * (total - 1) * 0.5, 0).scale(1.0 / total);
        return a.add(v0.scale(t)).subtract(0, g * t * (t - 1) * 0.5, 0);
    }

    /**
     * Emit the build preview and every live effect into one layer stack, then flush it.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Everything is drawn once per frame at this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Without a level the queued effects can't be placed, so they are discarded.
            EFFECTS.clear();
            return;
        }
        // Skips the matrix and buffer setup when there is nothing to draw.
        if (EFFECTS.isEmpty() && !previewing()) {
            return;
        }
        long now = level.getGameTime();
        // Partial tick is added to whole-tick ages so motion interpolates between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Translating by the negated camera position makes all world positions camera-relative.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(cam);

        // The build preview is drawn independently of the packet-backed effect lifetimes.
        VFXHelper.Layers layers = vfx.layers();
        if (previewing()) {
            // The ghost is given an interpolated time so it can animate smoothly.
            VFXHelper.Firing.alchemyBuildGhost(layers, world, PREVIEW_OK, PREVIEW_BAD, now + partial);
        }

        // Expiry is checked once per frame here; the loop below then sees only live entries.
        EFFECTS.removeIf(e -> now < e.born() || now - e.born() > e.life());
        for (Fx e : EFFECTS) {
            float age = (now - e.born()) + partial;
            AlchemistFxPacket p = e.packet();
            long seed = p.seed();
            switch (p.kind()) {
                // Kind 0 has no fixed length in life(), so the packet's life also governs its
                // expiry.
                case 0 ->
                    VFXHelper.Firing.alchemyCircle(
                            layers, world, cam, p.a(), p.b(), p.size(), age, p.life(), p.data(), seed);
                case 1 -> VFXHelper.Firing.alchemyArc(layers, world, cam, p.a(), p.b(), age, p.size(), seed);
                case 2 ->
                    VFXHelper.Firing.alchemyEruption(
                            layers, world, cam, p.a(), p.b(), age, p.size(), p.data(), seed);
                case 3 -> VFXHelper.Firing.alchemyCrumble(layers, world, cam, p.a(), p.b(), age, p.data(), seed);
                case 5 -> VFXHelper.Firing.alchemySpear(layers, world, cam, p.a(), p.b(), age, seed);
                case 6 -> VFXHelper.Firing.alchemyFist(layers, world, cam, p.a(), p.b(), age, seed);
                case 7 ->
                    VFXHelper.Firing.alchemyShatter(
                            layers, world, cam, p.a(), p.size(), age, p.data(), seed);
                case 8 ->
                    VFXHelper.Firing.alchemyMend(
                            layers, world, cam, p.a(), p.b(), p.size(), age, p.data(), seed);
                case 9 -> {
                    // The barrel follows the owner's look each frame, and a small
                    // recoil decays off the last shot.
                    Entity owner = level.getEntity(p.entityId());
                    // Falls back to the packet's b vector when the owner entity isn't loaded on
                    // this client.
                    Vec3 aim = owner == null ? p.b() : owner.getViewVector(partial);
                    Long lastShot = SHOTS.get(p.entityId());
                    // Recoil starts at 1 on the shot tick and decays linearly to 0 over 6 ticks,
                    // so 3 ticks after a shot it is 0.5, and with no recorded shot it is 0.
                    float recoil = lastShot == null
                            ? 0f
                            : Math.max(0f, 1f - ((now - lastShot + partial) / 6f));
                    VFXHelper.Firing.alchemyCannon(
                            layers, world, cam, p.a(), aim, age, p.life(), recoil, p.data(), seed);
                }
                case 10 -> {
                    // The prune allows an age up to life plus the partial tick, so this check
                    // stops the shell being drawn past its landing point; its velocity is the
                    // position difference over half a tick ahead.
                    if (age <= p.life()) {
                        Vec3 pos = shellPos(p, age);
                        Vec3 vel = shellPos(p, age + 0.5f).subtract(pos);
                        VFXHelper.Firing.alchemyShell(
                                layers, world, cam, pos, vel, age, 0x8A8580, seed);
                    }
                }
                case 11 -> VFXHelper.Firing.alchemyBlast(layers, world, cam, p.a(), p.size(), age, 0x8A8580, seed);
                case 12 -> {
                    // The clap rides in front of the caster's hands while they are loaded,
                    // otherwise it stays at the packet's origin.
                    Entity owner = level.getEntity(p.entityId());
                    // The clap is placed 0.6 blocks along the view direction and 0.55 below the
                    // eye; without a loaded owner it uses the packet's a.
                    Vec3 at = owner == null
                            ? p.a()
                            : owner.getEyePosition(partial)
                                    .add(owner.getViewVector(partial).scale(0.6))
                                    .subtract(0, 0.55, 0);
                    VFXHelper.Firing.alchemyClap(layers, world, cam, at, p.b(), age, seed);
                }
                case 14 -> VFXHelper.Firing.alchemyCombo(layers, world, cam, p.a(), p.b(), p.size(), age, seed);
                default -> {}
            }
        }
        // Flush the collected layers.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Emitting must come before flushing, so that everything collected this frame is drawn in
        // one batch.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
