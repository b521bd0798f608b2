/*
 * Client-side visuals and HUD for the Draco skill. handle() sorts each DracoFxPacket into timed
 * effects, a single audience stage with an applause timestamp, or removal of an entity's charge
 * effect. The AFTER_PARTICLES render handler drops stale state, then draws effects and the stage
 * into one Layers batch. onRenderGui reads the local player's Draco skill tag to draw a crown and
 * sin panel beside the hotbar.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Firing;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Layers;
import com.github.ixrotro.trnightmare.config.ability.skill.DracoConfig;
import com.github.ixrotro.trnightmare.network.play2client.DracoFxPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class DracoClient {

    private record Fx(DracoFxPacket packet, long born) {
        /**
         * Lifetime by kind: kind 0 is computed from head count and life, kind 1 is capped at 1200
         * ticks, and other kinds get 0, which are pruned after one tick.
         */
        int life() {
            return switch (packet.kind()) {
                case 0 -> VFXHelper.Firing.dracoHeadsLife(packet.count(), packet.life());
                case 1 -> 1200;
                case 6 -> 40;
                case 7 -> 26;
                default -> 0;
            };
        }
    }

    private static final List<Fx> EFFECTS = new ArrayList<>();
    /**
     * At most one stage exists at a time; stageLevel records the level it began in, so a level
     * change discards it.
     */
    private static Stage stage;
    private static ClientLevel stageLevel;

    private DracoClient() {}

    private static final class Stage {
        private final DracoFxPacket packet;
        private final long born;
        /**
         * Long.MIN_VALUE means applause has not started yet.
         */
        private long applause = Long.MIN_VALUE;

        private Stage(DracoFxPacket packet, long born) {
            this.packet = packet;
            this.born = born;
        }
    }

    public static void handle(DracoFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (packet.kind()) {
            // Each entity keeps at most one charge effect, and a newer kind 1 replaces the older
            // one.
            case 1 -> {
                EFFECTS.removeIf(fx -> fx.packet.kind() == 1
                        && fx.packet.entityId() == packet.entityId());
                EFFECTS.add(new Fx(packet, now));
            }
            // Kind 2 cancels that entity's charge without adding anything.
            case 2 -> EFFECTS.removeIf(fx ->
                    fx.packet.kind() == 1
                            && fx.packet.entityId() == packet.entityId());
            // Kind 3 replaces any existing stage, restarting its age.
            case 3 -> {
                stage = new Stage(packet, now);
                stageLevel = level;
            }
            case 4 -> {
                stage = null;
                stageLevel = null;
            }
            case 5 -> {
                // Applause is ignored when no stage is active.
                if (stage != null) stage.applause = now;
            }
            default -> EFFECTS.add(new Fx(packet, now));
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            EFFECTS.clear();
            stage = null;
            stageLevel = null;
            return;
        }
        // Drop a stage from another level or one that outlived its life.
        if (stage != null && (stageLevel != level
                || level.getGameTime() - stage.born > stage.packet.life())) {
            stage = null;
            stageLevel = null;
        }
        if (EFFECTS.isEmpty() && stage == null) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        Layers layers = new Layers();

        // Effects past their life, or born after the current time, are removed before drawing.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life());
        for (Fx fx : EFFECTS) {
            float age = now - fx.born + partial;
            DracoFxPacket p = fx.packet;
            switch (p.kind()) {
                case 0 -> {
                    // Heads follow the owner when it is loaded and otherwise fall back to the
                    // packet's a and b positions. They aim at the target's mid-height, or at b
                    // when the target is missing.
                    Entity owner = level.getEntity(p.entityId());
                    Entity target = level.getEntity(p.targetId());
                    Vec3 origin = owner != null ? owner.getPosition(partial) : p.a();
                    Vec3 forward = owner != null ? owner.getViewVector(partial)
                            : p.b().subtract(p.a());
                    Vec3 aim = target != null
                            ? target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0)
                            : p.b();
                    Firing.dracoHeads(layers, world, cam, origin, forward, aim, age,
                            p.count(), p.life(), p.seed());
                }
                case 1 -> {
                    Entity owner = level.getEntity(p.entityId());
                    // The charge is skipped while its owner is unloaded but stays stored. Progress
                    // is age / life: life 60 at age 30 gives 0.5, and a life of 0 or less counts
                    // as fully charged.
                    if (owner == null) continue;
                    float progress = p.life() <= 0 ? 1f : age / p.life();
                    Firing.domusCharge(layers, world, cam, owner.getPosition(partial),
                            owner.getViewVector(partial), age, progress, p.seed());
                }
                case 6 ->
                        Firing.domusFinale(layers, world, cam, p.a(), age, p.size(), p.seed());
                case 7 -> {
                    Entity owner = level.getEntity(p.entityId());
                    // The crown sits 0.25 blocks above the owner's bounding box, or at a() when
                    // the owner is not loaded.
                    Vec3 head = owner != null
                            ? owner.getPosition(partial).add(0, owner.getBbHeight() + 0.25, 0)
                            : p.a();
                    Firing.dracoCrown(layers, world, cam, head, age, p.count(), p.seed());
                }
                default -> { }
            }
        }

        if (stage != null) {
            float age = now - stage.born + partial;
            // since is meaningless while applause is Long.MIN_VALUE, so the check on the next line
            // must come first.
            float since = now - stage.applause + partial;
            // Applause fades out over 24 ticks after it starts.
            float applause = stage.applause == Long.MIN_VALUE ? 0f
                    : 1f - Mth.clamp(since / 24f, 0f, 1f);
            Firing.domusAudience(layers, world, cam, stage.packet.a(), age,
                    applause, 1f, stage.packet.seed());
        }

        MultiBufferSource.BufferSource buffers = Layers.levelBuffers();
        layers.emit(buffers, world);
        Layers.endBatch(buffers);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The HUD is hidden when the GUI is hidden, when any screen is open, or when there is no
        // player.
        if (player == null || mc.options.hideGui || mc.screen != null) return;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.DRACO.get()).orElse(null);
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Crowns show only while the skill is toggled, and the sin panel only when the
        // DracoPoculum tag is set.
        boolean crowns = instance.isToggled();
        boolean poculum = tag.getBoolean("DracoPoculum");
        if (!crowns && !poculum) return;

        // Held crowns are clamped to at least 0. A temporary crown counts only while its expiry
        // tick lies after the current game time.
        int held = crowns ? Math.max(0, tag.getInt("DracoCrowns")) : 0;
        boolean temp = crowns && tag.getLong("DracoTempCrownUntil") > player.level().getGameTime();
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.font;
        // Bottom of the screen, just right of the hotbar.
        final int HUD_WIDTH = 96;
        final int HUD_HEIGHT = 26;
        // guiWidth/2 + 91 is the right edge of the centred hotbar, so the panel starts 34 pixels
        // past it.
        int left = graphics.guiWidth() / 2 + 91 + 34;
        int right = left + HUD_WIDTH;
        int bottom = graphics.guiHeight() - 4;
        int top = bottom - HUD_HEIGHT;
        UIBuilder.panel(graphics, left, top, right, bottom,
                0xFFD2A43A, 0xC0140608);
        // Seven pips: held crowns lit, other slots dim; a temporary
        // crown shows as one more in its own colour.
        for (int i = 0; i < 7; i++) {
            // Pips are 9 pixels apart from left + 7; more than seven held crowns still light only
            // the seven slots.
            int x = left + 7 + i * 9;
            UIBuilder.diamond(graphics, x, top + 6, 3,
                    i < held ? 0xFFFFD24A : 0xFF4A3412);
        }
        // The temporary pip goes in an eighth slot at left + 70.
        if (temp) UIBuilder.diamond(graphics, left + 7 + 7 * 9, top + 6, 3, 0xFFC41E30);

        int total = held + (temp ? 1 : 0);
        // In poculum mode the label shows sin floored to an integer instead of the crown total.
        Component label = poculum
                ? Component.translatable("trnightmare.hud.draco.sin",
                (int) Math.floor(tag.getDouble("DracoSin")))
                : Component.translatable("trnightmare.hud.draco.crowns", total);
        UIBuilder.label(graphics, font, label, left + 4, top + 12,
                poculum ? 0xFFFF6A6A : 0xFFFFE6A0);
        if (poculum) {
            // max is kept at 1 or above so the division is valid; sin 30 with a sinMax of 120
            // fills the bar to 0.25.
            double max = Math.max(1.0, DracoConfig.get().sinMax);
            UIBuilder.progressBar(graphics, left + 4, bottom - 4, right - 4, bottom - 2,
                    (float) Mth.clamp(tag.getDouble("DracoSin") / max, 0.0, 1.0),
                    0xFFC41E30);
        }
    }
}
