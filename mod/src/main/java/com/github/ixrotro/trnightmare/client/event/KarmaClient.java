/*
 * Turns KarmaFxPacket messages into client-side effects and draws the Maat skill's HUD and radial
 * menus. handle() keeps a static list of Fx records, one per packet, and uses kind and entity id
 * to replace or end running entries; kind 25 instead stores the judgement fields read by the HUD.
 * At each AFTER_PARTICLES render stage, expired entries are pruned and each survivor is drawn
 * through VFXHelper.Firing into one VFXBuilder, which is emitted and then flushed. A mod-bus setup
 * hook registers a radial menu provider for the MAAT skill, built by menu() from the skill
 * instance and config. The GUI hook draws a dodge-charge bar from the skill's tag and a short
 * judgement readout.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatCore;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.radial.PixelGlyph;
import com.github.ixrotro.trnightmare.client.radial.RadialEntry;
import com.github.ixrotro.trnightmare.client.radial.RadialMenu;
import com.github.ixrotro.trnightmare.client.radial.RadialMenuController;
import com.github.ixrotro.trnightmare.client.radial.RadialMenus;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.client.vfx.WornFxLayer;
import com.github.ixrotro.trnightmare.config.ability.skill.KarmaConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;
import com.github.ixrotro.trnightmare.network.play2client.KarmaFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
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
 * Only static state and handlers; the private constructor keeps it from being instantiated.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class KarmaClient {

    /** Active effects, pruned once their life runs out. */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    /** Cached radial icons by item id. */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    /** Tint for radial entries and groups. */
    private static final int RADIAL_BONE = 0xEDEAE0;
    /** Accent colour of the radial menus. */
    private static final int RADIAL_ACCENT = 0x7FEBFF;

    /** Last judgement, shown by the HUD. */
    private static int judgeId = -1;
    /**
     * Judgement level, rounded from the packet size, and the count taken from the packet life.
     */
    private static int judgeLv;
    private static int judgeKr;
    /**
     * Starts at Long.MIN_VALUE, and judgeId starts at -1, so the HUD readout stays hidden until
     * the first kind-25 packet arrives.
     */
    private static long judgeAt = Long.MIN_VALUE;

    /**
     * Returns the first kind-5 effect on the entity as {age in ticks including partial, age
     * divided by packet life}, or null if no level or no match. Example: born at 100, now 110,
     * partial 0.5, life 40 gives {10.5, 0.2625}. Fx.life keeps kind 5 alive 40 ticks past the
     * packet life, so the fraction can pass 1 before pruning.
     */
    @Nullable
    public static float[] boneHold(int entityId, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (EFFECTS.isEmpty() || level == null) return null;
        long now = level.getGameTime();
        for (Fx fx : EFFECTS) {
            if (fx.packet.kind() != 5 || fx.packet.entityId() != entityId) continue;
            float age = (now - fx.born) + partial;
            return new float[] { age, age / Math.max(1, fx.packet.life()) };
        }
        return null;
    }

    /** A live effect: its packet, the tick it was born, and the tick its chain started. */
    private record Fx(KarmaFxPacket packet, long born, long start) {
        /**
         * Lifetime used for pruning and fades, in ticks. Kinds 9, 10, 19, 20 and 24 get fixed
         * lengths that ignore the packet; kinds 2 and 5 get extra trailing ticks. Example: a
         * kind-2 packet with life 20 lives 28 ticks. A packet life of 0 or less counts as 1.
         */
        int life() {
            return switch (packet.kind()) {
                case 2 -> Math.max(1, packet.life()) + 8;
                case 5 -> Math.max(1, packet.life()) + 40;
                case 9 -> 24;
                case 10 -> 12;
                case 19 -> 10;
                case 20 -> 10;
                case 24 -> 30;
                default -> Math.max(1, packet.life());
            };
        }
    }

    private KarmaClient() {}

    /** Removes existing effects of the given kind on the given entity. */
    private static void replace(int kind, int id) {
        // Removes every match, so a replaced kind never leaves two copies on one entity.
        EFFECTS.removeIf(fx -> fx.packet.kind() == kind && fx.packet.entityId() == id);
    }

    /**
     * Kinds are handled in pairs: the first kind of a pair removes the entity's running effect of
     * that kind and then adds the new one; the second kind only removes and returns. Arrow cases
     * do not fall through, so only the explicit returns skip the final add. Kinds with no case are
     * appended as they are, so several copies can run together. Kind 25 updates the judgement
     * fields and adds nothing.
     */
    public static void handle(KarmaFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Chain start tick; it stays at now unless a kind-3 or kind-13 effect is being replaced.
        long start = now;
        int kind = p.kind();
        int id = p.entityId();
        switch (kind) {
            case 3, 4 -> {
                // Carries the old chain start forward so the render time measured from start keeps
                // counting across refreshes instead of restarting.
                for (Fx fx : EFFECTS) if (fx.packet.kind() == 3
                        && fx.packet.entityId() == id) start = fx.start;
                replace(3, id);
                if (kind == 4) return;
            }
            case 5, 6 -> {
                replace(5, id);
                if (kind == 6) return;
            }
            case 7, 8 -> {
                replace(7, id);
                if (kind == 8) return;
            }
            case 11, 12 -> {
                replace(11, id);
                if (kind == 12) return;
            }
            case 13, 14 -> {
                // Same chain carry-over as kind 3, used by the aura's fade window.
                for (Fx fx : EFFECTS) if (fx.packet.kind() == 13
                        && fx.packet.entityId() == id) start = fx.start;
                replace(13, id);
                if (kind == 14) return;
            }
            case 17, 18 -> {
                replace(17, id);
                if (kind == 18) return;
            }
            case 21, 22 -> {
                // On end, cut the running effect down to at most 12 more ticks so it fades out.
                if (kind == 22) {
                    // Iterates a copy because the loop removes from and adds to EFFECTS.
                    for (Fx fx : new ArrayList<>(EFFECTS)) {
                        if (fx.packet.kind() != 21 || fx.packet.entityId() != id) continue;
                        // Remaining life, capped at 12. Example: life 100, age 95 leaves 5, so the
                        // new life is 95 + 5 = 100; at age 50 the remainder is 50, capped to 12,
                        // so the new life is 62.
                        int left = (int) Math.min(12L, Math.max(0L, fx.life() - (now - fx.born)));
                        EFFECTS.remove(fx);
                        KarmaFxPacket old = fx.packet;
                        // Keeps born and start so age keeps its value; only the packet life
                        // shrinks, which kind 21 uses directly as its Fx.life.
                        EFFECTS.add(new Fx(
                                new KarmaFxPacket(old.entityId(), old.kind(), old.ax(), old.ay(), old.az(),
                                        old.bx(), old.by(), old.bz(), old.size(),
                                        (int) (now - fx.born) + left, old.seed()), fx.born, fx.start));
                    }
                    return;
                }
                replace(21, id);
            }
            case 23 -> replace(23, id);
            case 25 -> {
                judgeId = id;
                // Stored for the HUD readout, which shows it for about ten ticks.
                judgeLv = Math.round(p.size());
                judgeKr = p.life();
                judgeAt = now;
                return;
            }
            default -> {}
        }
        // Reached by every case that did not return, including first-of-pair kinds after their
        // replace.
        EFFECTS.add(new Fx(p, now, start));
    }

    /** Approximate left-eye position of an entity, scaled by its height. */
    private static Vec3 leftEye(Entity entity, float partial) {
        Vec3 look = entity.getViewVector(partial);
        float yaw = (entity instanceof LivingEntity living)
                ? living.getViewYRot(partial) : entity.getViewYRot(partial);
        double rad = Math.toRadians(yaw);
        Vec3 flat = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 left = new Vec3(0, 1, 0).cross(flat).normalize();
        Vec3 up = look.cross(left);
        up = up.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : up.normalize();
        double s = Math.max(0.01, entity.getBbHeight() / 1.8);
        return entity.getEyePosition(partial)
                .add(look.scale(0.27 * s)).add(left.scale(0.125 * s)).add(up.scale(0.03 * s));
    }

    /** True when {@code entity} is our own body in a first-person view, so we can skip drawing on it. */
    private static boolean firstPersonSelf(Minecraft mc, Entity entity) {
        return entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** Fade-in/out envelope. */
    private static float edge(float age, int life, float in, float out) {
        // Smaller of a fade-in ramp and a fade-out ramp, each capped at 1. Example: age 2 with in
        // 4 gives 0.5; life 30, age 27, out 6 gives 0.5.
        return Math.min(Math.min(1f, age / in), Math.min(1f, (life - age) / out));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Fires for every stage, but drawing happens only once per frame, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level loaded, all effects are dropped, so none survive into the next world.
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        // Translates by the negative camera position so effects can be given in world coordinates.
        Matrix4f world = new Matrix4f().translate(
                (float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);
        VFXHelper.Layers layers = vfx.layers();
        MaatConfig maatConfig = MaatConfig.get();

        // Drops entries born after the current game time as well as those older than their
        // Fx.life.
        EFFECTS.removeIf(f -> now < f.born || now - f.born > f.life());

        for (Fx fx : EFFECTS) {
            float age = (now - fx.born) + partial;
            KarmaFxPacket p = fx.packet;
            long seed = p.seed();
            switch (p.kind()) {
                case 2 -> {
                    Vec3 to = p.b();
                    // A negative entity id means there is no target to follow.
                    Entity target = p.entityId() >= 0 ? level.getEntity(p.entityId()) : null;
                    // Once age passes the packet life, during the 8 extra ticks, the end point
                    // goes back to the packet's b position.
                    if (target != null && age <= p.life()) {
                        // Follow the live target while the effect is still running.
                        to = target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0);
                    }
                    VFXHelper.Firing.karmaBone(layers, world, camPos, p.a(), to,
                            age, p.life(), p.size(), seed);
                }
                case 3 -> {
                    Entity entity = level.getEntity(p.entityId());
                    if (entity == null || entity.isInvisible() || firstPersonSelf(mc, entity)) break;
                    // Time since the chain start, so refreshed eyes keep animating smoothly; alpha
                    // fades over the last 6 ticks, e.g. life 40 at age 37 gives 0.5.
                    float total = (now - fx.start) + partial;
                    float alpha = Math.min(1f, (fx.life() - age) / 6f);
                    VFXHelper.Firing.karmaEye(layers, world, camPos,
                            leftEye(entity, partial), entity.getViewVector(partial),
                            total, alpha, entity.getId());
                }
                case 5 -> {
                    Entity holder = level.getEntity(p.entityId());
                    if (holder == null) break;
                    // Charge progress as a fraction of packet life; it can pass 1 during the 40
                    // extra ticks.
                    float curProgress = age / Math.max(1, p.life());
                    VFXHelper.Firing.karmaBoneCharge(layers, world, camPos,
                            holder.getPosition(partial), holder.getViewVector(partial),
                            holder.getBbHeight(), age, curProgress,
                            WornFxLayer.bound(holder.getId()), seed);
                }
                case 7 -> {
                    Entity entity = level.getEntity(p.entityId());
                    if (entity == null) break;
                    float alpha = edge(age, fx.life(), 4f, 6f);
                    VFXHelper.Firing.karmaSoulMark(layers, world, camPos,
                            entity.getPosition(partial), entity.getBbWidth(), entity.getBbHeight(),
                            age, alpha, seed);
                }
                case 9 -> VFXHelper.Firing.karmaSlamImpact(layers, world, camPos,
                        p.a(), age, p.size(), seed);
                case 10 -> {
                    Entity entity = level.getEntity(p.entityId());
                    // Skipped on the local player's own body in first person, where the eye
                    // position would sit at the camera.
                    if (entity == null || firstPersonSelf(mc, entity)) break;
                    VFXHelper.Firing.karmaSwapFlash(layers, world, camPos,
                            leftEye(entity, partial), age, p.size() > 0.5f, seed);
                }
                case 11 -> {
                    Entity entity = level.getEntity(p.entityId());
                    if (entity == null) break;
                    VFXHelper.Firing.maatGravityField(layers, world, camPos,
                            entity.getPosition(partial), p.size(), age,
                            edge(age, fx.life(), 6f, 8f), seed);
                }
                case 13 -> {
                    Entity entity = level.getEntity(p.entityId());
                    if (entity == null || entity.isInvisible() || firstPersonSelf(mc, entity)) break;
                    float total = (now - fx.start) + partial;
                    VFXHelper.Firing.maatKarmaAura(layers, world, camPos,
                            entity.getPosition(partial), entity.getBbWidth(), entity.getBbHeight(),
                            total, Math.round(p.size()), Math.max(1, maatConfig.krPulseTicks),
                            edge(total, fx.life() + (int) (fx.born - fx.start), 4f, 10f),
                            entity.getId());
                }
                // Kinds 15 and 16 share one renderer and are never replaced; each only ages out.
                case 15, 16 -> VFXHelper.Firing.maatBoneRow(layers, world, camPos,
                        p.a(), p.b(), p.size(), (float) maatConfig.boneHeight, age, fx.life(), p.entityId(), seed);
                case 17 -> VFXHelper.Firing.maatCage(layers, world, camPos,
                        p.a(), p.bx(), p.by(), age, fx.life(), seed);
                case 19 -> VFXHelper.Firing.maatBlink(layers, world, camPos,
                        p.a(), p.b(), p.size(), age, seed);
                case 20 -> {
                    Entity entity = level.getEntity(p.entityId());
                    // Still draws when the entity is not loaded; it is only skipped for the local
                    // player's own first-person view.
                    if (entity != null && firstPersonSelf(mc, entity)) break;
                    VFXHelper.Firing.maatDodge(layers, world, camPos,
                            p.a(), p.b(), p.size(), age, seed);
                }
                case 21 -> VFXHelper.Firing.maatHall(layers, world, camPos,
                        p.a(), p.b(), p.size(),
                        (float) maatConfig.hallWidth, (float) maatConfig.hallHeight,
                        age, fx.life(), seed);
                case 23 -> {
                    Entity entity = level.getEntity(p.entityId());
                    if (entity == null || firstPersonSelf(mc, entity)) break;
                    VFXHelper.Firing.maatSkipMark(layers, world, camPos,
                            entity.getPosition(partial), entity.getBbWidth(), entity.getBbHeight(),
                            age, edge(age, fx.life(), 3f, 6f), seed);
                }
                case 24 -> VFXHelper.Firing.maatSpecialFlash(layers, world,
                        camPos, p.a(), p.size(), age, seed);
                default -> {}
            }
        }

        // Emit writes the collected geometry into the level buffers; flush then draws it.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }

    /**
     * Listens on the mod bus; registration is queued with enqueueWork so it runs on the main
     * thread after setup.
     */
    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> RadialMenus.register(UltimateSkills.MAAT.getId(), new RadialMenus.Provider() {
            @Override
            public @Nullable RadialMenu build(LocalPlayer player) {
                return menu(player);
            }

            @Override
            public int holdTicks() {
                // Never below 1 tick, even if the config holds 0 or a negative value.
                return Math.max(1, MaatConfig.get().radialHoldTicks);
            }
        }));
    }
    }

    private static @Nullable ManasSkillInstance maat(LocalPlayer player) {
        // Null when the player does not have the MAAT skill.
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.MAAT.get()).orElse(null);
    }

    private static ItemStack icon(String id) {
        // Caches per id, including the EMPTY stack for ids that do not parse, so each id is looked
        // up once.
        return ICONS.computeIfAbsent(id, key -> {
            var rl = net.minecraft.resources.ResourceLocation.tryParse(key);
            return rl == null ? ItemStack.EMPTY
                    : new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl));
        });
    }

    private static float cooldown(ManasSkillInstance instance, int mode, double total) {
        // Fraction of cooldown left, from remaining over the larger of remaining, total and 1, so
        // it stays within 0 to 1. Example: 5 left of 10 gives 0.5; 15 left of 10 gives 1; 0 or
        // less gives 0.
        int remaining = instance.getCoolDown(mode);
        if (remaining <= 0) return 0f;
        return net.minecraft.util.Mth.clamp((float) remaining
                / (float) Math.max(remaining, Math.max(1.0, total)), 0f, 1f);
    }

    private static RadialEntry entry(String id, String item, boolean locked, boolean armed, float cd) {
        // The hint key is derived from the entry key; locked entries show the shared locked text
        // instead.
        String key = "trnightmare.maat.radial." + id;
        return RadialEntry.builder(id, net.minecraft.network.chat.Component.translatable(key))
                .icon(icon(item)).color(RADIAL_BONE)
                .locked(locked).armed(armed).cooldown(cd)
                .detail((locked
                        ? net.minecraft.network.chat.Component.translatable("trnightmare.maat.radial.locked")
                        : net.minecraft.network.chat.Component.translatable(key + ".hint"))
                        .withStyle(net.minecraft.ChatFormatting.GRAY))
                .build();
    }

    private static RadialEntry group(String id, String item, List<RadialEntry> kids) {
        String key = "trnightmare.maat.radial." + id;
        // A group has no lock, armed or cooldown state of its own; its children carry them.
        return RadialEntry.builder(id, net.minecraft.network.chat.Component.translatable(key))
                .icon(icon(item)).glyph(PixelGlyph.CIRCLE).color(RADIAL_BONE)
                .detail(net.minecraft.network.chat.Component.translatable(key + ".hint")
                        .withStyle(net.minecraft.ChatFormatting.GRAY))
                .children(kids).build();
    }

    private static @Nullable RadialMenu menu(LocalPlayer player) {
        // The held mode picks the menu: 0 gives the blaster menu, 1 the bone menu, and any other
        // value no menu. Cooldowns for every entry are read from that same mode slot.
        int base = RadialMenuController.heldMode();
        ManasSkillInstance instance = maat(player);
        if (instance == null) return null;
        KarmaConfig kc = KarmaConfig.get();
        MaatConfig cfg = MaatConfig.get();
        List<RadialEntry> ring = new ArrayList<>();
        if (base == 0) {
            // The blaster menu exists only while KarmaCombat.badTime holds for this instance.
            if (!KarmaCombat.badTime(instance)) return null;
            // Index of the armed blaster; each entry is marked armed when its position matches.
            int armed = MaatCore.armedBlaster(player, instance);
            ring.add(group("storm", "minecraft:skeleton_skull", List.of(
                    entry("ring", "minecraft:skeleton_skull", false, armed == 0,
                            cooldown(instance, base, kc.badTimeBlasterCooldownSeconds)),
                    entry("line_sweep", "minecraft:bone_block",
                            !MaatCore.blasterUnlocked(player, instance, 1), armed == 1,
                            cooldown(instance, base, cfg.lineSweepCooldownSeconds)),
                    entry("crossfire", "minecraft:arrow",
                            !MaatCore.blasterUnlocked(player, instance, 2), armed == 2,
                            cooldown(instance, base, cfg.crossfireCooldownSeconds)))));
            return new RadialMenu(MaatCore.MENU_BLASTER,
                    net.minecraft.network.chat.Component.translatable("trnightmare.maat.radial.blaster_storm"),
                    RADIAL_ACCENT, ring);
        }
        if (base != 1) return null;
        int armed = MaatCore.armedBone(player, instance);
        ring.add(group("bones", "minecraft:bone", List.of(
                entry("soul_attack", "minecraft:bone", false, armed == 0,
                        cooldown(instance, base, kc.barrageCooldownSeconds)),
                entry("white_bones", "minecraft:bone_meal", false, armed == 1,
                        cooldown(instance, base, cfg.boneCooldownSeconds)))));
        // Blue and orange share one unlock check and one cooldown setting.
        boolean coloured = MaatCore.boneUnlocked(player, instance, 2);
        ring.add(group("coloured", "minecraft:blue_dye", List.of(
                entry("blue_bones", "minecraft:blue_dye", !coloured, armed == 2,
                        cooldown(instance, base, cfg.colouredBoneCooldownSeconds)),
                entry("orange_bones", "minecraft:orange_dye", !coloured, armed == 3,
                        cooldown(instance, base, cfg.colouredBoneCooldownSeconds)))));
        ring.add(group("cage", "minecraft:iron_bars", List.of(
                entry("bone_cage", "minecraft:iron_bars",
                        !MaatCore.boneUnlocked(player, instance, 4), armed == 4,
                        cooldown(instance, base, cfg.cageCooldownSeconds)))));
        return new RadialMenu(MaatCore.MENU_BONE,
                net.minecraft.network.chat.Component.translatable("trnightmare.maat.radial.bone_zone"),
                RADIAL_ACCENT, ring);
    }

    /** Dodge-charge bar above the hotbar plus the judgement readout. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Hidden with no player or level, with the GUI hidden, with a screen open, or when the
        // skill is missing or has negative mastery.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui
                || mc.screen != null) return;
        ManasSkillInstance instance = maat(mc.player);
        if (instance == null || instance.getMastery() < 0d) return;
        GuiGraphics g = event.getGuiGraphics();
        long now = mc.level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        // Max is at least 1 so the slot division never divides by zero, and charges are clamped
        // into 0..max.
        int max = Math.max(1, tag.getInt("MaatDodgeMax"));
        int charges = Mth.clamp(tag.getInt("MaatDodge"), 0, max);
        boolean drowsy = tag.getBoolean("MaatDrowsy");
        boolean bad = KarmaCombat.badTime(instance);
        // The bar shows only during bad time, while drowsy, or when charges are below max.
        if (bad || drowsy || charges < max) {
            int w = 82, h = 5;
            int x = g.guiWidth() / 2 - w / 2;
            // Sits 10 pixels higher when the player is not in creative mode.
            int y = g.guiHeight() - 59 - (mc.player.isCreative() ? 0 : 10);
            g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xB0060A14);
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF2F4F7A);
            g.fill(x, y, x + w, y + h, 0xFF050812);
            for (int i = 0; i < max; i++) {
                // One slot per charge, with a 1px gap unless the pool is very large.
                int x0 = x + Math.round((float) ((w * i)) / max);
                int x1 = x + Math.round((float) ((w * (i + 1))) / max) - (max <= 40 ? 1 : 0);
                // Empty slots are not drawn, so the dark inner fill shows through.
                if (i >= charges) continue;
                g.fill(x0, y, x1, y + h, drowsy ? 0xFF6A7088 : 0xFF7FEBFF);
                g.fill(x0, y, x1, y + 1, 0x60FFFFFF);
            }
            net.minecraft.network.chat.Component label;
            int color;
            if (drowsy) {
                // Pulses between the two greys about every 31 ticks (2π / 0.2).
                float pulse = 0.5f + 0.5f * Mth.sin((now + partial) * 0.2f);
                label = net.minecraft.network.chat.Component.translatable("trnightmare.maat.hud.drowsy");
                color = VFXHelper.Colors.lerpRgb(pulse, 0x8890A8, 0xD0D6E8) & 0xFFFFFF;
            } else {
                label = net.minecraft.network.chat.Component.translatable(
                        "trnightmare.maat.hud.dodge", charges, max);
                color = bad ? 0xFFE24A : 0x9CD8FF;
            }
            g.drawCenteredString(mc.font, label, x + w / 2, y - 10, color);
        }

        // Shown from the judgement tick through 10 ticks later, and only while the judged entity
        // is loaded.
        if (judgeId >= 0 && now >= judgeAt && now - judgeAt <= 10) {
            Entity victim = mc.level.getEntity(judgeId);
            if (victim != null) {
                int cx = g.guiWidth() / 2;
                int cy = g.guiHeight() / 2 + 10;
                net.minecraft.network.chat.Component lv =
                        net.minecraft.network.chat.Component.translatable("trnightmare.maat.hud.lv", judgeLv);
                if (judgeKr > 0) {
                    net.minecraft.network.chat.Component kr =
                            net.minecraft.network.chat.Component.translatable("trnightmare.maat.hud.kr", judgeKr);
                    int wl = mc.font.width(lv), wk = mc.font.width(kr);
                    // Centres the level and count together as one line with a 6-pixel gap between
                    // them.
                    int left = cx - (wl + 6 + wk) / 2;
                    g.drawString(mc.font, lv, left, cy, 0xFFFFFF, true);
                    g.drawString(mc.font, kr, left + wl + 6, cy, 0xC77DFF, true);
                } else {
                    g.drawCenteredString(mc.font, lv, cx, cy, 0xFFFFFF);
                }
            }
        }
    }
}
