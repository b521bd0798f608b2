/*
 * Plays a full-screen client-side animation when an ultimate-skill evolution is announced, either
 * from a network packet or from a local call. Each request goes through queueInternal, which
 * normalizes the source ids, picks a visual variant from fixed skill-id sets, drops duplicates and
 * appends a Sequence to a FIFO queue. On each client tick the head of the queue waits out a short
 * delay, is promoted into `active`, ages for DURATION_TICKS, and drives overlayStrength toward 1
 * or 0. `display` outlives `active` so the overlay can fade out. The GUI, fog-colour and fog
 * listeners all read this shared static state, turning progress into eased phase values that layer
 * the veil, rays, retry cards, icons and text, and they run only after register has added them to
 * the event bus.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.network.play2client.UltimateEvolutionAnimationPacket;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Holds all of its state in static fields, so at most one sequence is aged and drawn at a time,
 * and every entry point is expected to run on the client thread.
 */
public final class UltimateEvolutionAnimationClient {
    /**
     * Length of one sequence in client ticks, which is 12 seconds at the standard 20 ticks per
     * second; normalizedProgress divides ageTicks by this value.
     */
    private static final int DURATION_TICKS = 240;
    /**
     * Ticks a sequence waits at the head of the queue before promotion. With 4, the countdown
     * reaches zero after four ticks and the sequence becomes active on the fifth tick with nothing
     * else active.
     */
    private static final int START_DELAY_TICKS = 4;
    /**
     * A request whose key equals the last accepted key within this many milliseconds of
     * Util.getMillis is dropped by isDuplicate.
     */
    private static final long DUPLICATE_WINDOW_MILLIS = 1500L;
    /**
     * Per-tick lerp factor toward full strength: from 0 the strength goes to 0.24, then 0.4224,
     * closing 24% of the remaining gap each tick.
     */
    private static final float OVERLAY_FADE_IN = 0.24F;
    /**
     * Per-tick lerp factor toward zero: from 1 the strength goes to 0.88, then 0.7744, and needs
     * about 37 ticks to fall to 0.01, where onClientTick drops the display.
     */
    private static final float OVERLAY_FADE_OUT = 0.12F;
    /**
     * Packed RGB with no alpha byte; argb adds the alpha at draw time, like the two constants
     * below.
     */
    private static final int TEXT_RGB = 16775408;
    private static final int TEXT_DIM_RGB = 14141407;
    private static final int TEXT_OUTLINE_RGB = 525581;

    /**
     * Ids in the trnightmare namespace. A match on the target or on any source gives the VIRTUE
     * variant, but only if no GOD id matched first.
     */
    private static final Set<ResourceLocation> VIRTUE_SERIES = Set.of(
            skillId("raphael_knowledge"),
            skillId("raphael_wisdom"),
            skillId("gabriel"),
            skillId("michael"),
            skillId("raguel"),
            skillId("sariel"),
            skillId("haniel"),
            skillId("astarte"),
            skillId("metatron"),
            skillId("sandalphon_judgment"),
            skillId("sandalphon_punishment"),
            skillId("uriel_lord_of_oath"),
            skillId("uriel_lord_of_vow"));

    /**
     * Checked after GOD and VIRTUE in resolveVariant, so a source list that mixes series takes the
     * earlier series.
     */
    private static final Set<ResourceLocation> SIN_SERIES = Set.of(
            skillId("asmodeus"),
            skillId("azazel"),
            skillId("beelzebuth"),
            skillId("belial"),
            skillId("belphegor"),
            skillId("leviathan"),
            skillId("livyatan"),
            skillId("lilith"),
            skillId("lucifer"),
            skillId("mammon"),
            skillId("samael"),
            skillId("satanael"));

    /**
     * Highest priority in resolveVariant: one matching source id is enough to force the GOD
     * variant.
     */
    private static final Set<ResourceLocation> GOD_SERIES = Set.of(
            skillId("akashic_records"),
            skillId("azathoth"),
            skillId("nodens"),
            skillId("tenebrosum"),
            skillId("yog-sotohort"),
            skillId("zehirete"));

    /**
     * Arguments run veil, accent, support, flare, title and frame colours, then diamondCore,
     * retrySequence and heavyImpact. BASE sets none of the flags, VIRTUE and SIN set
     * retrySequence, and GOD sets heavyImpact.
     */
    private static final Theme BASE_THEME = new Theme(0x071019, 0x70F2FF, 0xFFFFFF, 0xFFF4BE, 0x92F7FF, 0xD7F8FF, false, false, false);
    private static final Theme VIRTUE_THEME = new Theme(0x160B1D, 0xFFB347, 0xFFF1BF, 0xFFE07D, 0xFFAF4D, 0xFFE9AD, true, true, false);
    private static final Theme SIN_THEME = new Theme(0x130411, 0xD54DFF, 0xFF5EA7, 0xFFF1FF, 0xD44DFF, 0xF2D9FF, false, true, false);
    private static final Theme GOD_THEME = new Theme(0x05070D, 0xFFD98E, 0xA7F0FF, 0xFFFFFF, 0xFFF2B4, 0xFFFFFF, true, false, true);

    /**
     * FIFO of pending sequences. Only the head counts down its start delay, and onClientTick
     * clears the whole queue when the player or level is gone.
     */
    private static final Deque<Sequence> QUEUED = new ArrayDeque<>();

    /**
     * Sequence currently being aged. It is null between sequences and becomes null again once
     * ageTicks reaches DURATION_TICKS.
     */
    private static Sequence active;
    /**
     * Sequence being drawn. It is set together with active but stays after active ends, so the
     * renderers keep showing its final frame while overlayStrength fades.
     */
    private static Sequence display;
    /**
     * Global fade factor from 0 to 1 that scales nearly every alpha; the renderers and fog
     * handlers do nothing while it is zero.
     */
    private static float overlayStrength;
    /**
     * Key and time of the last accepted request, used by the time-window check in isDuplicate.
     */
    private static String lastQueuedKey;
    private static long lastQueuedAtMillis;

    private UltimateEvolutionAnimationClient() {
    }

    /**
     * Adds four listeners. Each method reference's parameter type tells the bus which event it
     * receives.
     */
    public static void register(IEventBus neoForgeBus) {
        neoForgeBus.addListener(UltimateEvolutionAnimationClient::onClientTick);
        neoForgeBus.addListener(UltimateEvolutionAnimationClient::onRenderGui);
        neoForgeBus.addListener(UltimateEvolutionAnimationClient::onComputeFogColor);
        neoForgeBus.addListener(UltimateEvolutionAnimationClient::onRenderFog);
    }

    /**
     * Packet entry point: a null packet is ignored, and the packet's fields go through the same
     * normalization and duplicate checks as local requests.
     */
    public static void queue(UltimateEvolutionAnimationPacket packet) {
        if (packet == null) {
            return;
        }

        queueInternal(packet.skillId(), packet.skillName(), packet.sourceSkillId(), packet.sourceSkillIds(), packet.sourceLabel());
    }

    /**
     * Local entry point. A null skillId is dropped here because queueInternal builds its key and
     * hash seed from it.
     */
    public static void queueLocal(ResourceLocation skillId, String skillName, String sourceSkillId, List<String> sourceSkillIds, String sourceLabel) {
        if (skillId == null) {
            return;
        }

        queueInternal(skillId, skillName, sourceSkillId, sourceSkillIds, sourceLabel);
    }

    /**
     * Runs after every client tick in three ordered steps: promote from the queue, age the active
     * sequence, then ease overlayStrength. A sequence promoted this tick is already aged to 1 in
     * the same tick.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // With no world loaded, all queued and visible state is reset so nothing carries into the
        // next world or session.
        if (player == null || minecraft.level == null) {
            QUEUED.clear();
            active = null;
            display = null;
            overlayStrength = 0.0F;
            lastQueuedKey = null;
            lastQueuedAtMillis = 0L;
            return;
        }

        // Promotion happens only with nothing active, so sequences play strictly one after
        // another. The head's delay counts down only while it waits in front.
        if (active == null && !QUEUED.isEmpty()) {
            Sequence next = QUEUED.peekFirst();
            if (next.startDelayTicks > 0) {
                next.startDelayTicks--;
            } else {
                active = QUEUED.removeFirst();
                display = active;
            }
        }

        if (active != null) {
            active.ageTicks++;
            // After 240 increments the sequence stops being active, but display still points at it
            // for the fade-out.
            if (active.ageTicks >= DURATION_TICKS) {
                active = null;
            }
        }

        float targetStrength = active != null ? 1.0F : 0.0F;
        // The factor follows whether a sequence is active: 0.24 while rising toward 1, and 0.12
        // while falling toward 0.
        overlayStrength = Mth.lerp(active != null ? OVERLAY_FADE_IN : OVERLAY_FADE_OUT, overlayStrength, targetStrength);
        // The display is released only when fully faded and nothing is queued. A waiting sequence
        // keeps the old display until it is promoted and replaces it, which avoids a gap between
        // back-to-back animations.
        if (display != null && active == null && overlayStrength <= 0.01F && QUEUED.isEmpty()) {
            overlayStrength = 0.0F;
            display = null;
        }
    }

    /**
     * Builds a Sequence from raw request data. A null or blank label becomes "Special route", and
     * the first normalized source id becomes the primary source, or null when there is none.
     */
    private static void queueInternal(ResourceLocation skillId, String skillName, String sourceSkillId, List<String> sourceSkillIds, String sourceLabel) {
        String normalizedSource = sourceLabel == null || sourceLabel.isBlank() ? "Special route" : sourceLabel;
        List<ResourceLocation> normalizedSourceSkillIds = normalizeSourceSkillIds(sourceSkillId, sourceSkillIds);
        ResourceLocation resolvedSource = normalizedSourceSkillIds.isEmpty() ? null : normalizedSourceSkillIds.get(0);
        // Key for the time-window check, for example
        // "trnightmare:lucifer|trnightmare:a,trnightmare:b|Special route". The order of the source
        // list is part of the key.
        String key = skillId + "|" + sourceKey(normalizedSourceSkillIds) + "|" + normalizedSource;
        long now = Util.getMillis();
        Variant variant = resolveVariant(skillId, normalizedSourceSkillIds);
        // The duplicate check runs before any state changes, so a rejected request leaves
        // lastQueuedKey and its time untouched.
        if (isDuplicate(key, skillId, normalizedSourceSkillIds, normalizedSource, now)) {
            return;
        }

        lastQueuedKey = key;
        lastQueuedAtMillis = now;
        // XORs the content hash with the current time, so the same evolution requested twice can
        // get a different retry count and different grid sizes.
        int seed = animationSeed(skillId, normalizedSourceSkillIds, normalizedSource, variant) ^ Long.hashCode(now);
        // Zero for themes without retrySequence, otherwise one to three attempts.
        int retryAttempts = retryAttemptCountFor(variant, seed);
        // The second-attempt grid gets 15 to 34 tiles when a third attempt follows, and 15 to 60
        // tiles when it is the last. Each XOR constant gives its grid a separate draw from the
        // same seed.
        int retryGridCountSecond = retryAttempts >= 2
                ? retryTileCountFor(seed ^ 0x5BD1E995, 15, retryAttempts >= 3 ? 34 : 60)
                : 0;
        // The third grid is drawn from max(30, second+1) to 60 and is kept at least six above the
        // second. With second=34 the draw range is 35..60 and the floor is 40, so the third count
        // always lies between 30 and 60.
        int retryGridCountThird = retryAttempts >= 3
                ? Math.max(retryGridCountSecond + 6, retryTileCountFor(seed ^ 0x27D4EB2D, Math.max(30, retryGridCountSecond + 1), 60))
                : 0;

        // Every accepted request starts with the full START_DELAY_TICKS countdown, even when the
        // queue is empty.
        QUEUED.addLast(new Sequence(
                skillId,
                skillName,
                resolvedSource,
                normalizedSourceSkillIds,
                normalizedSource,
                variant,
                retryAttempts,
                retryGridCountSecond,
                retryGridCountThird,
                START_DELAY_TICKS));
    }

    /**
     * Rejects a request if any of four conditions holds: its key repeats within the time window,
     * or it matches the active sequence, the still-visible display, or any queued sequence. The
     * three matches checks compare skill id, ordered source list and label, but not time.
     */
    private static boolean isDuplicate(String key, ResourceLocation skillId, List<ResourceLocation> sourceSkillIds, String sourceLabel, long now) {
        if (key.equals(lastQueuedKey) && now - lastQueuedAtMillis <= DUPLICATE_WINDOW_MILLIS) {
            return true;
        }

        if (active != null && active.matches(skillId, sourceSkillIds, sourceLabel)) {
            return true;
        }

        // A display counts as a duplicate only while visible above 0.01 strength, so a request
        // made once the fade is nearly done can replay it.
        if (display != null && display.matches(skillId, sourceSkillIds, sourceLabel) && overlayStrength > 0.01F) {
            return true;
        }

        for (Sequence queued : QUEUED) {
            if (queued.matches(skillId, sourceSkillIds, sourceLabel)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the overlay after the vanilla GUI. It returns early with no display, with zero
     * strength or with no player, because the text and fonts need a live client.
     */
    private static void onRenderGui(RenderGuiEvent.Post event) {
        if (display == null || overlayStrength <= 0.0F) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        long time = Util.getMillis();
        // 0..1 across the sequence's lifetime; it stays at 1 while the display fades out after its
        // active period.
        float progress = normalizedProgress();
        boolean retrySequence = theme(display.variant).retrySequence();
        // Each phase is an eased 0..1 ramp over a window of progress. Retry themes push collapse,
        // burst and reveal later to free the 0.10–0.46 span for the retry stages. For example, at
        // progress 0.5 without retries, collapse has raw 0.889 and eases to about 0.966.
        float intro = phase(progress, 0.0F, 0.10F);
        float request = phase(progress, 0.05F, retrySequence ? 0.16F : 0.22F);
        float retry = retrySequence ? phase(progress, 0.10F, 0.46F) : 0.0F;
        float collapse = phase(progress, retrySequence ? 0.44F : 0.18F, retrySequence ? 0.70F : 0.54F);
        float burst = phase(progress, retrySequence ? 0.66F : 0.44F, retrySequence ? 0.84F : 0.72F);
        float reveal = phase(progress, retrySequence ? 0.76F : 0.60F, retrySequence ? 0.95F : 0.92F);
        float finale = phase(progress, retrySequence ? 0.88F : 0.84F, 1.0F);
        Theme theme = theme(display.variant);
        // Non-null only inside the retry window of a retry theme. It then replaces the
        // skill-reveal icons and changes the notice text.
        RetryStage retryStage = retrySequence ? currentRetryStage(progress) : null;

        // Shake moves only the core chamber and skill reveal. The veil, header and footer use the
        // unshaken screen centre.
        int centerX = width / 2 + shakeOffsetX(display.variant, burst, reveal, time);
        int centerY = (height / 2) - 6 + shakeOffsetY(display.variant, burst, reveal, time);

        // Draw order sets layering: the veil and glyphs lie at the back, the chamber and icons in
        // the middle, and the text on top, with the footer drawn last.
        renderVeil(graphics, width, height, time, theme, intro, request, retry, collapse, burst, reveal);
        renderGlyphColumns(graphics, width, height, time, theme, request + collapse * 0.35F);
        renderCoreChamber(graphics, centerX, centerY, time, theme, request, retry, collapse, burst, reveal);
        if (retryStage != null) {
            renderRetryStage(graphics, minecraft.font, width, height, theme, retryStage);
        }
        // The retry stage and the skill reveal never draw in the same frame, since each depends on
        // whether retryStage is null.
        if (retryStage == null) {
            renderSkillReveal(graphics, centerX, centerY, theme, collapse, burst, reveal);
        }
        renderTitleCard(graphics, minecraft.font, width, height, theme, reveal, finale);
        renderHeader(graphics, minecraft.font, width, height, intro, theme);
        renderSystemNotice(graphics, minecraft.font, width, height, request, collapse, reveal, theme, retryStage);
        renderFooter(graphics, minecraft.font, width, height, theme, finale);
    }

    /**
     * Tints the world fog toward the theme's veil colour. Strength is held at 0.44 or more
     * whenever a display is visible, so the tint appears at once instead of growing with the fade.
     * Each channel lerps between its current value and current*0.30 + theme*0.85; blue uses 0.38
     * and 0.92 instead. At full strength a red channel of 0.5 becomes 0.15 + 0.85 × the theme's
     * red.
     */
    private static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (display == null || overlayStrength <= 0.0F) {
            return;
        }

        Theme theme = theme(display.variant);
        float strength = Mth.clamp(Math.max(overlayStrength, 0.44F), 0.0F, 1.0F);
        float themeRed = red(theme.veilRgb());
        float themeGreen = green(theme.veilRgb());
        float themeBlue = blue(theme.veilRgb());
        event.setRed(Mth.lerp(strength, event.getRed(), event.getRed() * 0.30F + themeRed * 0.85F));
        event.setGreen(Mth.lerp(strength, event.getGreen(), event.getGreen() * 0.30F + themeGreen * 0.85F));
        event.setBlue(Mth.lerp(strength, event.getBlue(), event.getBlue() * 0.38F + themeBlue * 0.92F));
    }

    /**
     * Pulls fog in for sky and terrain fog only, leaving other fog modes untouched. The far plane
     * lerps from 72 to 34 blocks, or from 64 to 28 for heavyImpact themes, with strength floored
     * at 0.40. For a heavy theme at 0.40 that gives 64 − 14.4 = 49.6 blocks. Cancelling the event
     * is how NeoForge applies the changed fog values.
     */
    private static void onRenderFog(ViewportEvent.RenderFog event) {
        if (display == null || overlayStrength <= 0.0F) {
            return;
        }

        if (event.getMode() != FogRenderer.FogMode.FOG_SKY && event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
            return;
        }

        Theme theme = theme(display.variant);
        event.setNearPlaneDistance(0.0F);
        event.setFarPlaneDistance(Mth.lerp(Math.max(overlayStrength, 0.40F), theme.heavyImpact() ? 64.0F : 72.0F, theme.heavyImpact() ? 28.0F : 34.0F));
        event.setFogShape(FogShape.SPHERE);
        event.setCanceled(true);
    }

    /**
     * Returns 0 with no display, the age fraction while the display is the active sequence, and 1
     * otherwise. That is why a fading display holds its final phase values.
     */
    private static float normalizedProgress() {
        if (display == null) {
            return 0.0F;
        }

        if (active != null && active == display) {
            return Mth.clamp(active.ageTicks / (float) DURATION_TICKS, 0.0F, 1.0F);
        }

        return 1.0F;
    }

    /**
     * Background layer: a full-screen tint, rotating rays, scan boxes and a halo, plus
     * variant-specific frames and a flash. Base alpha example: intro 1, request 1, reveal 0 and
     * strength 1 give 28 + 58 + 20 = 106.
     */
    private static void renderVeil(GuiGraphics graphics, int width, int height, long time, Theme theme, float intro, float request, float retry, float collapse, float burst, float reveal) {
        int baseAlpha = Math.round((28.0F + (intro * 58.0F) + (request * 20.0F) + (reveal * 20.0F)) * overlayStrength);
        graphics.fill(0, 0, width, height, argb(baseAlpha, theme.veilRgb()));

        int centerX = width / 2;
        int centerY = (height / 2) - 6;
        float rayStrength = request + collapse * 0.5F + burst * 0.7F;
        // The ray count per variant sets the angular step: BASE's 20 rays sit 18 degrees apart.
        int rayCount = switch (display.variant) {
            case BASE -> 20;
            case VIRTUE -> 32;
            case SIN -> 26;
            case GOD -> 40;
        };
        // One full turn every 9 seconds of wall-clock time; SIN rotates the other way.
        float spin = ((time % 9000L) / 9000.0F) * 360.0F * (display.variant == Variant.SIN ? -1.0F : 1.0F);
        int rayAlpha = Math.round((18.0F + rayStrength * 110.0F) * overlayStrength);
        // Longer than the larger screen side plus margin, so rays from the centre reach past every
        // edge.
        int rayLength = Math.max(width, height) + 120;

        for (int i = 0; i < rayCount; i++) {
            float angle = spin + (360.0F / rayCount) * i;
            if (display.variant == Variant.SIN) {
                // For SIN only, each ray wobbles by up to 6 degrees, scaled by the stronger of
                // retry and collapse and offset per ray by i×37 ms.
                angle += Mth.sin((time + i * 37L) / 90.0F) * 6.0F * Math.max(retry, collapse);
            }

            // Alpha steps down by 0 to 28 across every three rays, never below 10, and colours
            // alternate between support and accent.
            int color = argb(Math.max(10, rayAlpha - (i % 3) * 14), i % 2 == 0 ? theme.supportRgb() : theme.accentRgb());
            drawRay(graphics, centerX, centerY, angle, rayLength, display.variant == Variant.GOD && i % 6 == 0 ? 3 : 2, color);
        }

        int boxAlpha = Math.round((12.0F + request * 34.0F + burst * 22.0F) * overlayStrength);
        renderScanBoxes(graphics, width, height, time, theme, boxAlpha);

        int haloAlpha = Math.round((20.0F + collapse * 50.0F + burst * 60.0F) * overlayStrength);
        // The halo radius is a third of the shorter screen side, so it scales with the GUI size.
        drawRing(graphics, centerX, centerY, Math.min(width, height) / 3, 2, argb(haloAlpha, theme.frameRgb()));
        if (display.variant == Variant.VIRTUE) {
            drawDiamond(graphics, centerX, centerY, 124, argb(Math.max(12, haloAlpha - 12), theme.accentRgb()));
        }

        // Retry themes get an inset frame that brightens during the retry phase; SIN adds a
        // second, dimmer frame 16 pixels further in.
        if (theme.retrySequence()) {
            int frameAlpha = Math.round((20.0F + retry * 84.0F) * overlayStrength);
            drawOutlineBox(graphics, 22, 22, width - 22, height - 22, argb(frameAlpha, theme.frameRgb()));
            if (display.variant == Variant.SIN) {
                drawOutlineBox(graphics, 38, 38, width - 38, height - 38, argb(Math.max(10, frameAlpha - 34), theme.supportRgb()));
            }
        }

        if (display.variant == Variant.GOD) {
            // GOD only: a full-screen flare-colour flash that peaks with burst and lingers with
            // reveal.
            int flashAlpha = Math.round(((burst * 82.0F) + (reveal * 34.0F)) * overlayStrength);
            graphics.fill(0, 0, width, height, argb(flashAlpha, theme.flareRgb()));
        }
    }

    /**
     * Scrolls mirrored columns of small glyphs near both side edges. The left lanes move down with
     * time and the right lanes mirror them vertically. Nothing is drawn while strength is zero or
     * less.
     */
    private static void renderGlyphColumns(GuiGraphics graphics, int width, int height, long time, Theme theme, float strength) {
        if (strength <= 0.0F) {
            return;
        }

        int glyphAlpha = Math.round((14.0F + strength * 68.0F) * overlayStrength);
        // Lanes start at least 20 pixels, or an eleventh of the width, in from each edge and step
        // 18 pixels inward.
        int laneInset = Math.max(20, width / 11);
        int laneCount = display.variant == Variant.GOD ? 6 : 4;
        for (int lane = 0; lane < laneCount; lane++) {
            int leftX = laneInset + lane * 18;
            int rightX = width - laneInset - lane * 18;
            int travel = Math.max(1, height + 140);
            // Position wraps over height+140 and starts 70 pixels above the top, so glyphs enter
            // and leave off-screen. Lane 0 moves 0.08 px/ms (80 px/s), and each further lane is 14
            // px/s faster.
            int y = (int) ((time * (0.08 + lane * 0.014) + lane * 53.0) % travel) - 70;
            for (int i = 0; i < 4; i++) {
                int offsetY = y + i * (display.variant == Variant.VIRTUE ? 22 : 30);
                drawGlyph(graphics, leftX, offsetY, glyphAlpha, lane % 2 == 0, theme);
                // The right-side copy is mirrored vertically; the −10 accounts for the glyph's
                // 10-pixel height.
                drawGlyph(graphics, rightX, height - offsetY - 10, glyphAlpha, lane % 2 != 0, theme);
            }
        }
    }

    /**
     * Draws an 8×10 outlined cell with a horizontal bar inside when cross is set and a vertical
     * bar otherwise. Cross glyphs use the support colour and the others use accent.
     */
    private static void drawGlyph(GuiGraphics graphics, int x, int y, int alpha, boolean cross, Theme theme) {
        int color = argb(alpha, cross ? theme.supportRgb() : theme.accentRgb());
        graphics.fill(x, y, x + 8, y + 1, color);
        graphics.fill(x, y + 9, x + 8, y + 10, color);
        graphics.fill(x, y, x + 1, y + 10, color);
        graphics.fill(x + 7, y, x + 8, y + 10, color);
        if (cross) {
            graphics.fill(x + 2, y + 4, x + 6, y + 5, color);
        } else {
            graphics.fill(x + 3, y + 2, x + 5, y + 8, color);
        }
    }

    /**
     * Central layer: an outer ring, an inner accent ring or two diamonds, an inner flare ring,
     * spinning spokes, variant extras and four orbiting marks. Radii per variant come from the
     * switches below.
     */
    private static void renderCoreChamber(GuiGraphics graphics, int centerX, int centerY, long time, Theme theme, float request, float retry, float collapse, float burst, float reveal) {
        int outerRadius = switch (display.variant) {
            case BASE -> 90;
            case VIRTUE -> 94;
            case SIN -> 86;
            case GOD -> 108;
        };
        int innerRadius = switch (display.variant) {
            case BASE -> 48;
            case VIRTUE -> 46;
            case SIN -> 42;
            case GOD -> 58;
        };
        // Orbiting marks sit 18 pixels beyond the outer ring.
        int orbitRadius = outerRadius + 18;

        int ringAlpha = Math.round((24.0F + request * 40.0F + collapse * 74.0F + reveal * 62.0F) * overlayStrength);
        int spokeAlpha = Math.round((18.0F + collapse * 44.0F + burst * 86.0F) * overlayStrength);
        drawRing(graphics, centerX, centerY, outerRadius, display.variant == Variant.GOD ? 3 : 2, argb(ringAlpha, theme.supportRgb()));

        // Diamond-core themes (VIRTUE and GOD) replace the second ring with two diamonds, one
        // inside and one outside the outer ring.
        if (theme.diamondCore()) {
            drawDiamond(graphics, centerX, centerY, outerRadius - 10, argb(Math.max(12, ringAlpha - 10), theme.accentRgb()));
            drawDiamond(graphics, centerX, centerY, outerRadius + 18, argb(Math.max(12, ringAlpha - 32), theme.frameRgb()));
        } else {
            drawRing(graphics, centerX, centerY, outerRadius - 14, 2, argb(Math.max(12, ringAlpha - 16), theme.accentRgb()));
        }

        drawRing(graphics, centerX, centerY, innerRadius, 2, argb(Math.max(12, ringAlpha - 4), theme.flareRgb()));

        int coreRayCount = switch (display.variant) {
            case BASE -> 12;
            case VIRTUE -> 18;
            case SIN -> 14;
            case GOD -> 24;
        };
        // Spokes turn once every 7 seconds, independent of the veil's 9-second spin.
        float coreSpin = ((time % 7000L) / 7000.0F) * 360.0F;
        for (int i = 0; i < coreRayCount; i++) {
            float angle = coreSpin + (360.0F / coreRayCount) * i;
            // Spokes reach 42 pixels past the outer ring, or 66 for GOD. Every fifth spoke is
            // drawn thicker.
            int length = outerRadius + 42 + (display.variant == Variant.GOD ? 24 : 0);
            int color = argb(Math.max(12, spokeAlpha - ((i % 4) * 10)), i % 2 == 0 ? theme.flareRgb() : theme.accentRgb());
            drawRay(graphics, centerX, centerY, angle, length, i % 5 == 0 ? 3 : 2, color);
        }

        // VIRTUE draws a fixed cross of thin planes; SIN draws a burst and ring offset 76 pixels
        // left of centre, the ring widening by up to 12 pixels with retry.
        if (display.variant == Variant.VIRTUE) {
            int planeAlpha = Math.round((14.0F + collapse * 36.0F + reveal * 26.0F) * overlayStrength);
            graphics.fill(centerX - 162, centerY - 2, centerX + 162, centerY + 2, argb(planeAlpha, theme.flareRgb()));
            graphics.fill(centerX - 2, centerY - 128, centerX + 2, centerY + 128, argb(planeAlpha, theme.accentRgb()));
        } else if (display.variant == Variant.SIN) {
            int flareAlpha = Math.round((18.0F + collapse * 42.0F + burst * 56.0F) * overlayStrength);
            drawBurst(graphics, centerX - 76, centerY - 8, collapse + burst * 0.45F, theme.supportRgb(), theme.accentRgb());
            drawRing(graphics, centerX - 76, centerY - 8, 18 + Math.round(retry * 12.0F), 1, argb(flareAlpha, theme.supportRgb()));
        }

        // Orbiting mark alpha grows with reveal, so the marks are faint until the reveal phase.
        drawOrbitingMarks(graphics, centerX, centerY, orbitRadius, time, Math.round((14.0F + reveal * 74.0F) * overlayStrength), theme);
    }

    /**
     * Header title and subtitle fade in with intro. Their y positions follow the screen height
     * with minimums of 14 and 27, and both scale down to fit their width limits.
     */
    private static void renderHeader(GuiGraphics graphics, Font font, int width, int height, float intro, Theme theme) {
        int titleColor = argb(Math.round((68.0F + intro * 92.0F) * overlayStrength), theme.supportRgb());
        int subtitleColor = argb(Math.round((54.0F + intro * 84.0F) * overlayStrength), TEXT_DIM_RGB);
        drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.title").getString(), width / 2, Math.max(14, height / 11), Math.min(width - 80, 320), 0.68F, titleColor, false);
        drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.subtitle").getString(), width / 2, Math.max(27, height / 11 + 12), Math.min(width - 120, 180), 0.74F, subtitleColor, false);
    }

    /**
     * Top notice line. It is hidden before the request phase begins and, outside retries, once
     * reveal passes 0.58, when the title card takes over.
     */
    private static void renderSystemNotice(GuiGraphics graphics, Font font, int width, int height, float request, float collapse, float reveal, Theme theme, @Nullable RetryStage retryStage) {
        if (display == null || request <= 0.0F) {
            return;
        }

        if (retryStage == null && reveal > 0.58F) {
            return;
        }

        String sourceName = resolveSkillName(display.sourceSkillId, display.sourceLabel);
        // Names are resolved and de-duplicated by display text, so two source ids with the same
        // name count once here. A Sequence's label is never blank, so with no ids this list holds
        // the label.
        List<String> sourceNames = resolveSourceNames(display.sourceSkillIds, display.sourceLabel);
        String sourceSummary = sourceSummary(sourceNames, display.sourceLabel);
        // At least 1, so single-source wording is chosen even with no resolvable sources.
        int sourceCount = Math.max(1, sourceNames.isEmpty() ? (display.sourceSkillId == null ? 0 : 1) : sourceNames.size());
        // Message priority: the retry notice, then success once reveal passes 0.24, then the
        // multi-source process or request wording, then the single-source process or request
        // wording. Process wording starts when collapse passes 0.12.
        String line = retryStage != null
                ? Component.translatable("trnightmare.ultimate_evolution.animation.notice_retry").getString()
                : reveal > 0.24F
                ? Component.translatable("trnightmare.ultimate_evolution.animation.notice_success", sourceName, display.skillName).getString()
                : sourceCount > 1 && collapse > 0.12F
                ? Component.translatable("trnightmare.ultimate_evolution.animation.notice_process_multi", sourceCount).getString()
                : sourceCount > 1
                ? Component.translatable("trnightmare.ultimate_evolution.animation.notice_request_multi", sourceCount).getString()
                : collapse > 0.12F
                ? Component.translatable("trnightmare.ultimate_evolution.animation.notice_process", sourceName).getString()
                : Component.translatable("trnightmare.ultimate_evolution.animation.notice_request", sourceName).getString();
        int textColor = argb(Math.round((110.0F + Math.max(request, reveal) * 120.0F) * overlayStrength), TEXT_RGB);
        int outlineColor = argb(Math.round((140.0F + Math.max(request, reveal) * 92.0F) * overlayStrength), TEXT_OUTLINE_RGB);
        int detailColor = argb(Math.round((78.0F + Math.max(request, reveal) * 96.0F) * overlayStrength), theme.supportRgb());
        // Detail lines stack 16 pixels under the notice, and a further 14 pixels down when the
        // attempt counter is shown.
        int detailY = Math.max(8, height / 28) + 16;
        drawOutlinedCenteredScaledString(graphics, font, line, width / 2, Math.max(8, height / 28), Math.min(width - 64, 520), 0.94F, textColor, outlineColor);
        if (retryStage != null) {
            drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.notice_attempt", retryStage.attemptIndex(), retryStage.totalAttempts()).getString(), width / 2, detailY, Math.min(width - 84, 260), 0.72F, detailColor, false);
            detailY += 14;
        }
        if (sourceCount > 1) {
            // The source summary appears only for more than one source, and at most three names
            // are spelled out.
            drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.notice_sources", sourceSummary).getString(), width / 2, detailY, Math.min(width - 72, 520), 0.68F, detailColor, false);
        }
    }

    /**
     * The first attempt shows a single large card; later attempts show a grid of tiles.
     */
    private static void renderRetryStage(GuiGraphics graphics, Font font, int width, int height, Theme theme, RetryStage stage) {
        if (stage == null) {
            return;
        }

        if (stage.singleCard()) {
            renderRetrySingleCard(graphics, font, width, height, theme, stage);
            return;
        }

        renderRetryGrid(graphics, font, width, height, theme, stage);
    }

    /**
     * The pulse makes alpha rise from 42 to 206 and fall back within each attempt, times
     * overlayStrength. Every derived alpha has a floor, so the card stays faintly visible at the
     * stage edges.
     */
    private static void renderRetrySingleCard(GuiGraphics graphics, Font font, int width, int height, Theme theme, RetryStage stage) {
        float pulse = retryPulse(stage.stageProgress());
        int alpha = Math.round((42.0F + pulse * 164.0F) * overlayStrength);
        // The card is at most 520×188 but shrinks on small screens. It is centred horizontally and
        // sits 12 pixels above vertical centre.
        int cardWidth = Math.min(width - 86, 520);
        int cardHeight = Math.min(height - 120, 188);
        int x = (width - cardWidth) / 2;
        int y = (height - cardHeight) / 2 - 12;
        graphics.fill(x, y, x + cardWidth, y + cardHeight, argb(Math.max(12, alpha - 116), theme.veilRgb()));
        drawOutlineBox(graphics, x, y, x + cardWidth, y + cardHeight, argb(alpha, theme.frameRgb()));
        drawOutlineBox(graphics, x + 16, y + 16, x + cardWidth - 16, y + cardHeight - 16, argb(Math.max(10, alpha - 42), theme.supportRgb()));
        graphics.fill(x + 26, y + 24, x + cardWidth - 26, y + 26, argb(Math.max(10, alpha - 62), theme.accentRgb()));
        graphics.fill(x + 26, y + cardHeight - 26, x + cardWidth - 26, y + cardHeight - 24, argb(Math.max(10, alpha - 62), theme.accentRgb()));

        // The burst grows from 0.42 to 1.14 strength across the stage, and the ring widens by up
        // to 12 pixels.
        drawBurst(graphics, width / 2, y + cardHeight / 2 - 8, 0.42F + stage.stageProgress() * 0.72F, theme.flareRgb(), theme.supportRgb());
        drawRing(graphics, width / 2, y + cardHeight / 2 - 8, 32 + Math.round(stage.stageProgress() * 12.0F), 1, argb(Math.max(10, alpha - 34), theme.flareRgb()));

        drawOutlinedCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.retry_banner").getString(), width / 2, y + 60, cardWidth - 42, 1.18F, argb(alpha, TEXT_RGB), argb(Math.min(255, alpha + 30), TEXT_OUTLINE_RGB));
        drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.notice_attempt", stage.attemptIndex(), stage.totalAttempts()).getString(), width / 2, y + 88, cardWidth - 54, 0.82F, argb(Math.max(10, alpha - 18), theme.supportRgb()), false);
        // sourceSkillCount counts ids rather than distinct names, so it can differ from the count
        // used by renderSystemNotice.
        if (sourceSkillCount() > 1) {
            drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.retry_sources", sourceSkillCount()).getString(), width / 2, y + 104, cardWidth - 54, 0.66F, argb(Math.max(10, alpha - 28), theme.flareRgb()), false);
        }
        // The attempt number is shown with two digits, for example "02", with Locale.ROOT so
        // digits do not vary by locale.
        drawCenteredScaledString(graphics, font, String.format(Locale.ROOT, "%02d", stage.attemptIndex()), width / 2, y + cardHeight - 42, 90, 1.16F, argb(Math.max(10, alpha - 28), theme.supportRgb()), false);
    }

    /**
     * Lays out between 15 and 60 tiles in a grid that fills the area below the attempt header
     * while keeping a 1.72 width-to-height card shape.
     */
    private static void renderRetryGrid(GuiGraphics graphics, Font font, int width, int height, Theme theme, RetryStage stage) {
        int count = Math.max(15, Math.min(60, stage.tileCount()));
        int availableLeft = 20;
        int availableTop = 44;
        int availableWidth = width - 40;
        int availableHeight = height - 74;
        // Gaps shrink as the count grows: 6 pixels below 28 tiles, 4 below 48, and 3 from 48 up.
        int gap = count >= 48 ? 3 : count >= 28 ? 4 : 6;
        float cardAspect = 1.72F;
        // Columns come from sqrt(count × areaAspect / cardAspect). For example, a 480×270 GUI
        // gives a 440×196 area; 30 tiles give sqrt(30×2.245/1.72) ≈ 6.26, so 7 columns and 5 rows.
        int columns = Math.max(3, (int) Math.ceil(Math.sqrt(count * (availableWidth / (float) availableHeight) / cardAspect)));
        int rows = Math.max(1, (int) Math.ceil(count / (float) columns));
        int cellWidth = (availableWidth - (columns - 1) * gap) / columns;
        int cellHeight = (availableHeight - (rows - 1) * gap) / rows;

        // Cells are cut back to the card aspect along whichever side is too long. In the example,
        // cellWidth 59 is not above 62, so the height becomes round(59/1.72) = 34, with 18 pixels
        // as a minimum.
        int aspectWidth = Math.round(cellHeight * cardAspect);
        if (cellWidth > aspectWidth) {
            cellWidth = aspectWidth;
        } else {
            cellHeight = Math.max(18, Math.round(cellWidth / cardAspect));
        }

        int usedWidth = cellWidth * columns + (columns - 1) * gap;
        int usedHeight = cellHeight * rows + (rows - 1) * gap;
        // Centres the used block. The Math.max(0, …) keeps an oversized grid from starting left of
        // or above the area.
        int startX = availableLeft + Math.max(0, (availableWidth - usedWidth) / 2);
        // Reserves room for the second header line only when there are several sources.
        int headerHeight = sourceSkillCount() > 1 ? 34 : 20;
        int startY = availableTop + headerHeight + Math.max(0, (availableHeight - headerHeight - usedHeight) / 2);
        float pulse = retryPulse(stage.stageProgress());
        int alpha = Math.round((24.0F + pulse * 134.0F) * overlayStrength);

        drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.notice_attempt", stage.attemptIndex(), stage.totalAttempts()).getString(), width / 2, availableTop, Math.min(width - 84, 280), 0.88F, argb(Math.max(10, alpha + 24), theme.supportRgb()), false);
        if (sourceSkillCount() > 1) {
            drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.retry_sources", sourceSkillCount()).getString(), width / 2, availableTop + 14, Math.min(width - 84, 320), 0.70F, argb(Math.max(10, alpha), theme.flareRgb()), false);
        }

        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int column = i % columns;
            int x = startX + column * (cellWidth + gap);
            int y = startY + row * (cellHeight + gap);
            // Tile alpha varies by index in a repeating pattern, lowered by (i×11) mod 34, never
            // below 14, to give the grid texture.
            int tileAlpha = Math.max(14, alpha - ((i * 11) % 34));
            renderRetryTile(graphics, font, x, y, cellWidth, cellHeight, theme, stage.attemptIndex(), tileAlpha, i);
        }
    }

    /**
     * Draws one retry tile: a filled card with an outer frame, a cross-shaped core and, when large
     * enough, a label and the attempt number.
     */
    private static void renderRetryTile(GuiGraphics graphics, Font font, int x, int y, int width, int height, Theme theme, int attemptIndex, int alpha, int tileIndex) {
        int frame = argb(alpha, theme.frameRgb());
        int inner = argb(Math.max(12, alpha - 36), theme.supportRgb());
        int fill = argb(Math.max(8, alpha - 120), theme.veilRgb());
        graphics.fill(x, y, x + width, y + height, fill);
        drawOutlineBox(graphics, x, y, x + width, y + height, frame);
        // The inner frame needs more than 18 pixels on each side, or it would overlap the outer
        // one.
        if (width > 18 && height > 18) {
            drawOutlineBox(graphics, x + 3, y + 3, x + width - 3, y + height - 3, inner);
        }

        int centerX = x + width / 2;
        int centerY = y + height / 2 - 1;
        int coreAlpha = Math.max(10, alpha - 28);
        // Core arm length is a sixth of the smaller side, at least 5 pixels.
        int radius = Math.max(5, Math.min(width, height) / 6);
        graphics.fill(centerX - radius, centerY - 1, centerX + radius, centerY + 1, argb(coreAlpha, theme.flareRgb()));
        graphics.fill(centerX - 1, centerY - radius, centerX + 1, centerY + radius, argb(coreAlpha, theme.supportRgb()));
        graphics.fill(centerX - radius / 2, centerY - radius / 2, centerX + radius / 2, centerY + radius / 2, argb(Math.max(10, alpha - 46), theme.accentRgb()));

        // Size thresholds hide the label and number on tiles too small to hold readable text.
        if (width >= 62 && height >= 26) {
            drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.retry_tile").getString(), centerX, y + 4, width - 8, width >= 90 ? 0.58F : 0.46F, argb(Math.max(10, alpha - 10), TEXT_RGB), false);
        }
        if (width >= 48 && height >= 24) {
            drawCenteredScaledString(graphics, font, String.format(Locale.ROOT, "%02d", attemptIndex), centerX, y + height - Math.max(13, height / 3), width - 8, width >= 84 ? 0.72F : 0.58F, argb(Math.max(10, alpha - ((tileIndex % 5) * 4)), theme.supportRgb()), false);
        }
    }

    /**
     * Shows the source icons converging and then the target icon growing in over a dark backing.
     * The backing colours are fixed rather than taken from the theme.
     */
    private static void renderSkillReveal(GuiGraphics graphics, int centerX, int centerY, Theme theme, float collapse, float burst, float reveal) {
        if (display == null) {
            return;
        }

        List<ResourceLocation> sourceIcons = resolveSourceIcons(display.sourceSkillIds, display.sourceSkillId);
        ResourceLocation targetIcon = resolveSkillIcon(display.skillId);
        int auraAlpha = Math.round((20.0F + collapse * 54.0F + reveal * 92.0F) * overlayStrength);
        graphics.fill(centerX - 50, centerY - 48, centerX + 50, centerY + 52, argb(auraAlpha, 0x0D1220));
        graphics.fill(centerX - 36, centerY - 34, centerX + 36, centerY + 38, argb(Math.max(8, auraAlpha - 18), 0x171E31));
        drawBurst(graphics, centerX, centerY, collapse + burst * 0.8F, theme.flareRgb(), theme.supportRgb());
        if (display.variant == Variant.GOD) {
            drawBurst(graphics, centerX, centerY, reveal * 0.6F, theme.accentRgb(), theme.flareRgb());
        }

        // Source icons disappear once reveal reaches 0.16; the target appears from 0.03, so the
        // two overlap briefly.
        if (!sourceIcons.isEmpty() && reveal < 0.16F) {
            renderSourceIcons(graphics, sourceIcons, centerX, centerY, collapse, burst);
        }

        if (targetIcon != null && reveal > 0.03F) {
            // Target size grows from 18 to 74 pixels with reveal (plus up to 12 with burst for
            // GOD), never below 26, and the icon rises 18 pixels as it grows. At reveal 0.5 the
            // size is 46, drawn 9 pixels below its final spot.
            int size = 18 + Math.round(56.0F * reveal) + (display.variant == Variant.GOD ? Math.round(12.0F * burst) : 0);
            int y = centerY - 6 + Math.round(18.0F * (1.0F - reveal));
            drawIcon(graphics, targetIcon, centerX, y, Math.max(26, size));
        }
    }

    /**
     * Skill title card near the bottom of the screen. It appears once reveal passes 0.14 and is
     * scaled per variant, from 1.08 for BASE to 1.42 for GOD, unless the name is too wide.
     */
    private static void renderTitleCard(GuiGraphics graphics, Font font, int width, int height, Theme theme, float reveal, float finale) {
        if (display == null || reveal <= 0.14F) {
            return;
        }

        // Locale.ROOT keeps upper-casing from depending on the player's locale rules.
        String title = display.skillName.toUpperCase(Locale.ROOT);
        int labelColor = argb(Math.round((64.0F + reveal * 126.0F) * overlayStrength), theme.supportRgb());
        int titleColor = argb(Math.round((90.0F + reveal * 148.0F) * overlayStrength), theme.titleRgb());
        int outlineColor = argb(Math.round((126.0F + finale * 82.0F) * overlayStrength), TEXT_OUTLINE_RGB);
        float titleScale = switch (display.variant) {
            case BASE -> 1.08F;
            case VIRTUE -> 1.18F;
            case SIN -> 1.34F;
            case GOD -> 1.42F;
        };
        int baseY = height - (display.variant == Variant.SIN ? 104 : 98);
        drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.card_label").getString(), width / 2, baseY - 20, Math.min(width - 120, 220), 0.62F, labelColor, false);
        drawOutlinedCenteredScaledString(graphics, font, title, width / 2, baseY, width - 96, titleScale, titleColor, outlineColor);
    }

    /**
     * Drawn on every frame the overlay renders; only its alpha depends on finale, which makes it
     * brighten at the end.
     */
    private static void renderFooter(GuiGraphics graphics, Font font, int width, int height, Theme theme, float finale) {
        int footerColor = argb(Math.round((40.0F + finale * 120.0F) * overlayStrength), theme.supportRgb());
        drawCenteredScaledString(graphics, font, Component.translatable("trnightmare.ultimate_evolution.animation.footer").getString(), width / 2, height - Math.max(26, height / 12), Math.min(width - 120, 220), 0.64F, footerColor, false);
    }

    @Nullable
    private static ResourceLocation resolveSkillIcon(@Nullable ResourceLocation skillId) {
        if (skillId == null) {
            return null;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        ResourceLocation icon = SkillIconEffective.forSkill(skill);
        return icon != null ? icon : SkillIconEffective.WIP;
    }

    /**
     * Prefers the registered skill's display name. It falls back when the id is null, the skill is
     * unregistered, or the name is null or blank.
     */
    private static String resolveSkillName(@Nullable ResourceLocation skillId, String fallback) {
        if (skillId == null) {
            return fallback;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill != null && skill.getName() != null) {
            String resolved = skill.getName().getString();
            if (resolved != null && !resolved.isBlank()) {
                return resolved;
            }
        }

        return fallback;
    }

    /**
     * Resolves each id to a display name, using the id's string form when no name is found. It
     * keeps the first occurrence of each name and falls back to the label when nothing resolves.
     */
    private static List<String> resolveSourceNames(List<ResourceLocation> sourceSkillIds, String fallback) {
        List<String> names = new ArrayList<>();
        for (ResourceLocation sourceSkillId : sourceSkillIds) {
            String resolved = resolveSkillName(sourceSkillId, sourceSkillId.toString());
            if (!resolved.isBlank() && !names.contains(resolved)) {
                names.add(resolved);
            }
        }

        if (names.isEmpty() && fallback != null && !fallback.isBlank()) {
            names.add(fallback);
        }

        return names;
    }

    /**
     * Joins up to three names with " + " and shows the rest as a count. Five names give "A + B + C
     * +2".
     */
    private static String sourceSummary(List<String> sourceNames, String fallback) {
        if (sourceNames.isEmpty()) {
            return fallback == null ? "" : fallback;
        }

        if (sourceNames.size() <= 3) {
            return String.join(" + ", sourceNames);
        }

        List<String> visible = sourceNames.subList(0, 3);
        return String.join(" + ", visible) + " +" + (sourceNames.size() - 3);
    }

    /**
     * Counts source ids of the current display. queueInternal sets the primary id to the list's
     * first element, so for queued sequences an empty list also means zero.
     */
    private static int sourceSkillCount() {
        if (display == null) {
            return 0;
        }

        if (!display.sourceSkillIds.isEmpty()) {
            return display.sourceSkillIds.size();
        }

        return display.sourceSkillId == null ? 0 : 1;
    }

    /**
     * With an empty list the primary id alone supplies the icon. Otherwise one icon is added per
     * id in list order, and nulls are skipped.
     */
    private static List<ResourceLocation> resolveSourceIcons(List<ResourceLocation> sourceSkillIds, @Nullable ResourceLocation primarySourceSkillId) {
        List<ResourceLocation> icons = new ArrayList<>();
        if (sourceSkillIds.isEmpty() && primarySourceSkillId != null) {
            ResourceLocation icon = resolveSkillIcon(primarySourceSkillId);
            if (icon != null) {
                icons.add(icon);
            }
            return icons;
        }

        for (ResourceLocation sourceSkillId : sourceSkillIds) {
            ResourceLocation icon = resolveSkillIcon(sourceSkillId);
            if (icon != null) {
                icons.add(icon);
            }
        }
        return icons;
    }

    /**
     * Up to four source icons sit on a circle starting at the top, which shrinks and rises as
     * collapse and burst grow. With collapse and burst both 1, the radius falls from 34 to 8 and
     * the size from 52 to 26.
     */
    private static void renderSourceIcons(GuiGraphics graphics, List<ResourceLocation> sourceIcons, int centerX, int centerY, float collapse, float burst) {
        int iconCount = Math.min(4, sourceIcons.size());
        float radius = Math.max(0.0F, 34.0F - collapse * 18.0F - burst * 8.0F);
        int size = Math.max(22, 52 - Math.round(collapse * 18.0F) - Math.round(burst * 8.0F));
        // A single icon is drawn centred instead of on a circle, lifted by up to 22 pixels as
        // collapse grows.
        if (iconCount == 1) {
            drawIcon(graphics, sourceIcons.getFirst(), centerX, centerY - 10 - Math.round(collapse * 22.0F), Math.max(28, size));
            return;
        }

        for (int i = 0; i < iconCount; i++) {
            float angle = (-90.0F + (360.0F / iconCount) * i) * ((float) Math.PI / 180.0F);
            int x = centerX + Math.round(Mth.cos(angle) * radius);
            int y = centerY - 8 + Math.round(Mth.sin(angle) * radius) - Math.round(collapse * 16.0F);
            drawIcon(graphics, sourceIcons.get(i), x, y, size);
        }

        // Icons beyond the first four are shown as a "+N" count below the circle.
        if (sourceIcons.size() > iconCount) {
            drawCenteredScaledString(graphics, Minecraft.getInstance().font, "+" + (sourceIcons.size() - iconCount), centerX, centerY + Math.round(radius) + 8, 50, 0.78F, argb(Math.round(120.0F + 70.0F * overlayStrength), TEXT_RGB), false);
        }
    }

    /**
     * Draws a 32×32 texture scaled so its width matches size, centred on the point, with scale at
     * least 0.70. A size of 46 gives scale 1.4375 and an offset of 23 pixels. A null icon draws
     * "?" instead.
     */
    private static void drawIcon(GuiGraphics graphics, @Nullable ResourceLocation icon, int centerX, int centerY, int size) {
        if (icon == null) {
            graphics.drawCenteredString(Minecraft.getInstance().font, Component.literal("?"), centerX, centerY - 10, argb(Math.round(160.0F + 90.0F * overlayStrength), TEXT_RGB));
            return;
        }

        float scale = Math.max(0.70F, size / 32.0F);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Translating by half the scaled size before scaling keeps the icon centred at any scale.
        pose.translate(centerX - 16.0F * scale, centerY - 16.0F * scale, 0.0F);
        pose.scale(scale, scale, 1.0F);
        graphics.blit(icon, 0, 0, 0.0F, 0.0F, 32, 32, 32, 32);
        pose.popPose();
    }

    /**
     * Draws a plus-shaped burst whose arms span 18 to 56 pixels, plus dotted diagonals every 3
     * pixels that fade by 12 alpha per dot. Nothing is drawn for zero or negative strength.
     */
    private static void drawBurst(GuiGraphics graphics, int centerX, int centerY, float strength, int primaryRgb, int secondaryRgb) {
        if (strength <= 0.0F) {
            return;
        }

        int ray = 18 + Math.round(38.0F * strength);
        int coreAlpha = Math.round((28.0F + strength * 144.0F) * overlayStrength);
        graphics.fill(centerX - ray, centerY - 1, centerX + ray, centerY + 1, argb(coreAlpha, primaryRgb));
        graphics.fill(centerX - 1, centerY - ray, centerX + 1, centerY + ray, argb(coreAlpha, secondaryRgb));

        int diagonal = Math.max(10, ray - 8);
        for (int i = 0; i < diagonal; i += 3) {
            int alpha = Math.max(10, coreAlpha - i * 4);
            graphics.fill(centerX - i - 1, centerY - i - 1, centerX - i + 1, centerY - i + 1, argb(alpha, primaryRgb));
            graphics.fill(centerX + i - 1, centerY + i - 1, centerX + i + 1, centerY + i + 1, argb(alpha, primaryRgb));
            graphics.fill(centerX - i - 1, centerY + i - 1, centerX - i + 1, centerY + i + 1, argb(alpha, secondaryRgb));
            graphics.fill(centerX + i - 1, centerY - i - 1, centerX + i + 1, centerY - i + 1, argb(alpha, secondaryRgb));
        }
    }

    /**
     * Draws a diamond outline row by row. For each distance from the centre row, a 2-pixel dot is
     * placed at ±spread on the upper and lower rows, which puts the tips at ±radius on both axes.
     */
    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int offset = 0; offset <= radius; offset++) {
            int spread = radius - offset;
            graphics.fill(centerX - spread, centerY - offset, centerX - spread + 2, centerY - offset + 1, color);
            graphics.fill(centerX + spread - 1, centerY - offset, centerX + spread + 1, centerY - offset + 1, color);
            graphics.fill(centerX - spread, centerY + offset, centerX - spread + 2, centerY + offset + 1, color);
            graphics.fill(centerX + spread - 1, centerY + offset, centerX + spread + 1, centerY + offset + 1, color);
        }
    }

    /**
     * Four crosshair marks, 90 degrees apart, circle the centre; time is in milliseconds, so one
     * orbit takes 2π×620 ≈ 3.9 seconds.
     */
    private static void drawOrbitingMarks(GuiGraphics graphics, int centerX, int centerY, int radius, long time, int alpha, Theme theme) {
        if (alpha <= 0) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            float angle = (time / 620.0F) + i * (Mth.HALF_PI);
            int x = centerX + Math.round(Mth.cos(angle) * radius);
            int y = centerY + Math.round(Mth.sin(angle) * radius);
            int color = argb(alpha, i % 2 == 0 ? theme.flareRgb() : theme.accentRgb());
            graphics.fill(x - 1, y - 1, x + 1, y + 1, color);
            graphics.fill(x - 5, y, x + 5, y + 1, color);
            graphics.fill(x, y - 5, x + 1, y + 5, color);
        }
    }

    /**
     * Rotates the pose about the centre and fills a bar from the centre outward. The bar spans
     * −thickness to +thickness, so thickness 2 draws a ray 4 pixels wide.
     */
    private static void drawRay(GuiGraphics graphics, int centerX, int centerY, float angleDegrees, int length, int thickness, int color) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centerX, centerY, 0.0F);
        pose.mulPose(Axis.ZP.rotationDegrees(angleDegrees));
        graphics.fill(0, -Math.max(1, thickness), length, Math.max(1, thickness), color);
        pose.popPose();
    }

    /**
     * Draws a dotted ring of 120 single-pixel points at 3-degree steps on each radius from
     * radius−thickness+1 to radius+thickness−1. Thickness 2 gives three radii, and the inner
     * radius is kept at least 1.
     */
    private static void drawRing(GuiGraphics graphics, int centerX, int centerY, int radius, int thickness, int color) {
        if (radius <= 0 || thickness <= 0) {
            return;
        }

        int start = Math.max(1, radius - thickness + 1);
        int end = radius + thickness - 1;
        for (int current = start; current <= end; current++) {
            for (int degrees = 0; degrees < 360; degrees += 3) {
                float angle = degrees * ((float) Math.PI / 180.0F);
                int x = centerX + Math.round(Mth.cos(angle) * current);
                int y = centerY + Math.round(Mth.sin(angle) * current);
                graphics.fill(x, y, x + 1, y + 1, color);
            }
        }
    }

    /**
     * Draws a 2-pixel border inside the given bounds; right and bottom are exclusive edges.
     */
    private static void drawOutlineBox(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.fill(left, top, right, top + 2, color);
        graphics.fill(left, bottom - 2, right, bottom, color);
        graphics.fill(left, top, left + 2, bottom, color);
        graphics.fill(right - 2, top, right, bottom, color);
    }

    /**
     * Four outlined boxes at fixed fractions of the screen, each wobbling up to 10 pixels
     * horizontally and 8 vertically on its own time offset. Alpha drops by 12 per box, never below
     * 10.
     */
    private static void renderScanBoxes(GuiGraphics graphics, int width, int height, long time, Theme theme, int alpha) {
        if (alpha <= 0) {
            return;
        }

        int[][] boxes = new int[][]{
                {width / 6, height / 4, 46, 24},
                {width - width / 5, height / 3, 52, 28},
                {width / 4, height - height / 3, 56, 24},
                {width - width / 4, height - height / 4, 42, 22}
        };

        for (int i = 0; i < boxes.length; i++) {
            int wobbleX = Math.round(Mth.sin((time + i * 83L) / 320.0F) * 10.0F);
            int wobbleY = Math.round(Mth.cos((time + i * 71L) / 360.0F) * 8.0F);
            int color = argb(Math.max(10, alpha - i * 12), i % 2 == 0 ? theme.frameRgb() : theme.supportRgb());
            drawOutlineBox(graphics, boxes[i][0] + wobbleX, boxes[i][1] + wobbleY, boxes[i][0] + wobbleX + boxes[i][2], boxes[i][1] + wobbleY + boxes[i][3], color);
        }
    }

    /**
     * Scales text down to fit maxWidth but never above desiredScale. For example, text 300 wide
     * with maxWidth 240 and desired 0.94 draws at 0.8. Width is measured unscaled and the text is
     * drawn at −width/2 inside the scaled pose, so it stays centred.
     */
    private static void drawCenteredScaledString(GuiGraphics graphics, Font font, String text, int centerX, int y, int maxWidth, float desiredScale, int color, boolean shadow) {
        if (text == null || text.isBlank()) {
            return;
        }

        int width = Math.max(1, font.width(text));
        float scale = Math.min(desiredScale, maxWidth / (float) width);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centerX, y, 0.0F);
        pose.scale(scale, scale, 1.0F);
        graphics.drawString(font, text, -width / 2, 0, color, shadow);
        pose.popPose();
    }

    /**
     * Same fitting as drawCenteredScaledString, but draws the text four times at diagonal
     * one-pixel offsets in the outline colour before the main text on top. Shadows are off.
     */
    private static void drawOutlinedCenteredScaledString(GuiGraphics graphics, Font font, String text, int centerX, int y, int maxWidth, float desiredScale, int color, int outlineColor) {
        if (text == null || text.isBlank()) {
            return;
        }

        int width = Math.max(1, font.width(text));
        float scale = Math.min(desiredScale, maxWidth / (float) width);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centerX, y, 0.0F);
        pose.scale(scale, scale, 1.0F);
        graphics.drawString(font, text, -width / 2 - 1, -1, outlineColor, false);
        graphics.drawString(font, text, -width / 2 + 1, -1, outlineColor, false);
        graphics.drawString(font, text, -width / 2 - 1, 1, outlineColor, false);
        graphics.drawString(font, text, -width / 2 + 1, 1, outlineColor, false);
        graphics.drawString(font, text, -width / 2, 0, color, false);
        pose.popPose();
    }

    /**
     * Maps progress into a window as smoothstep, 3t²−2t³, giving an eased 0..1 with flat ends. An
     * empty or reversed window becomes a hard step at end.
     */
    private static float phase(float progress, float start, float end) {
        if (end <= start) {
            return progress >= end ? 1.0F : 0.0F;
        }

        float raw = Mth.clamp((progress - start) / (end - start), 0.0F, 1.0F);
        return raw * raw * (3.0F - (2.0F * raw));
    }

    /**
     * Half a sine wave over the stage, 0 at both ends and 1 at the middle.
     */
    private static float retryPulse(float progress) {
        return Mth.sin(Mth.clamp(progress, 0.0F, 1.0F) * (float) Math.PI);
    }

    /**
     * Clamps alpha to 0..255 and discards any high byte already in rgb, so callers may pass raw or
     * negative alphas.
     */
    private static int argb(int alpha, int rgb) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Channel extractors that turn packed RGB into 0..1 floats for the fog-colour mix.
     */
    private static float red(int rgb) {
        return ((rgb >> 16) & 255) / 255.0F;
    }

    private static float green(int rgb) {
        return ((rgb >> 8) & 255) / 255.0F;
    }

    private static float blue(int rgb) {
        return (rgb & 255) / 255.0F;
    }

    /**
     * Horizontal shake driven by the larger of burst and a quarter of reveal. Amplitudes of 0.05
     * or less give no shake. SIN flips sign every 35 ms as a square wave, while the others follow
     * a sine. GOD at full burst moves ±6 pixels.
     */
    private static int shakeOffsetX(Variant variant, float burst, float reveal, long time) {
        float amplitude = switch (variant) {
            case BASE -> 2.0F;
            case VIRTUE -> 1.5F;
            case SIN -> 3.0F;
            case GOD -> 6.0F;
        } * Math.max(burst, reveal * 0.25F);

        if (amplitude <= 0.05F) {
            return 0;
        }

        float wave = variant == Variant.SIN
                ? ((time / 35L) % 2L == 0L ? 1.0F : -1.0F)
                : Mth.sin(time / 18.0F);
        return Math.round(wave * amplitude);
    }

    /**
     * Vertical counterpart, using a fifth of reveal, a 45 ms square wave for SIN and a cosine for
     * the others.
     */
    private static int shakeOffsetY(Variant variant, float burst, float reveal, long time) {
        float amplitude = switch (variant) {
            case BASE -> 1.0F;
            case VIRTUE -> 1.0F;
            case SIN -> 2.0F;
            case GOD -> 4.0F;
        } * Math.max(burst, reveal * 0.20F);

        if (amplitude <= 0.05F) {
            return 0;
        }

        float wave = variant == Variant.SIN
                ? ((time / 45L) % 2L == 0L ? -1.0F : 1.0F)
                : Mth.cos(time / 20.0F);
        return Math.round(wave * amplitude);
    }

    /**
     * Chooses the variant by series membership of the target or any source, checked GOD, then
     * VIRTUE, then SIN; anything else, including a null id, is BASE.
     */
    private static Variant resolveVariant(ResourceLocation skillId, List<ResourceLocation> sourceSkillIds) {
        if (skillId == null) {
            return Variant.BASE;
        }

        if (GOD_SERIES.contains(skillId) || containsAny(sourceSkillIds, GOD_SERIES)) {
            return Variant.GOD;
        }
        if (VIRTUE_SERIES.contains(skillId) || containsAny(sourceSkillIds, VIRTUE_SERIES)) {
            return Variant.VIRTUE;
        }
        if (SIN_SERIES.contains(skillId) || containsAny(sourceSkillIds, SIN_SERIES)) {
            return Variant.SIN;
        }
        return Variant.BASE;
    }

    private static Theme theme(Variant variant) {
        return switch (variant) {
            case VIRTUE -> VIRTUE_THEME;
            case SIN -> SIN_THEME;
            case GOD -> GOD_THEME;
            case BASE -> BASE_THEME;
        };
    }

    /**
     * A List.hashCode-style fold over id, sources, label and variant ordinal. Source order changes
     * the seed, and reordering the Variant constants changes it too.
     */
    private static int animationSeed(ResourceLocation skillId, List<ResourceLocation> sourceSkillIds, String sourceLabel, Variant variant) {
        int seed = skillId.hashCode();
        for (ResourceLocation sourceSkillId : sourceSkillIds) {
            seed = 31 * seed + sourceSkillId.hashCode();
        }
        seed = 31 * seed + (sourceLabel == null ? 0 : sourceLabel.hashCode());
        seed = 31 * seed + variant.ordinal();
        return seed;
    }

    /**
     * floorMod keeps the result in 0..2 even for negative seeds, so retry themes get one to three
     * attempts.
     */
    private static int retryAttemptCountFor(Variant variant, int seed) {
        Theme theme = theme(variant);
        if (!theme.retrySequence()) {
            return 0;
        }
        return 1 + Math.floorMod(seed, 3);
    }

    /**
     * Returns a value from min to max inclusive, or min when the range is empty. The range 15..34
     * has 20 possible values.
     */
    private static int retryTileCountFor(int seed, int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + Math.floorMod(seed, max - min + 1);
    }

    /**
     * Splits progress 0.10–0.46 into equal segments, one per attempt, and reports which attempt is
     * showing and how far into it. Three attempts at progress 0.30: window progress 0.556, index 1
     * (stage 2), and stage progress 0.741 within the 0.333–0.667 segment.
     */
    @Nullable
    private static RetryStage currentRetryStage(float progress) {
        if (display == null || !theme(display.variant).retrySequence()) {
            return null;
        }

        float start = 0.10F;
        float end = 0.46F;
        if (progress < start || progress > end) {
            return null;
        }

        // Treats zero stored attempts as one, so a retry theme always shows at least the single
        // card.
        int attempts = Math.max(1, display.retryAttempts);
        // The upper clamp keeps window progress under 1, so the index cannot reach the attempt
        // count at the window's end.
        float windowProgress = Mth.clamp((progress - start) / (end - start), 0.0F, 0.999999F);
        int index = Math.min(attempts - 1, (int) (windowProgress * attempts));
        float segmentStart = index / (float) attempts;
        float segmentEnd = (index + 1) / (float) attempts;
        float stageProgress = phase(windowProgress, segmentStart, segmentEnd);
        int stageNumber = index + 1;
        // Stage 1 is always the single card; later stages use the stored grid counts, raised to at
        // least 15.
        int tileCount = switch (stageNumber) {
            case 1 -> 1;
            case 2 -> Math.max(15, display.retryGridCountSecond);
            default -> Math.max(15, display.retryGridCountThird);
        };
        return new RetryStage(stageNumber, attempts, tileCount, stageProgress, stageNumber == 1);
    }

    /**
     * Builds an ordered, de-duplicated, immutable id list with the primary id first. Null, blank
     * and unparseable entries are skipped, and a null list adds nothing.
     */
    private static List<ResourceLocation> normalizeSourceSkillIds(String primarySourceSkillId, List<String> sourceSkillIds) {
        List<ResourceLocation> ids = new ArrayList<>();
        addSourceSkillId(ids, primarySourceSkillId);
        if (sourceSkillIds != null) {
            for (String sourceSkillId : sourceSkillIds) {
                addSourceSkillId(ids, sourceSkillId);
            }
        }
        return List.copyOf(ids);
    }

    private static void addSourceSkillId(List<ResourceLocation> target, @Nullable String sourceSkillId) {
        if (sourceSkillId == null || sourceSkillId.isBlank()) {
            return;
        }

        // tryParse returns null for malformed ids instead of throwing, so such ids are dropped;
        // contains keeps the first occurrence only.
        ResourceLocation parsed = ResourceLocation.tryParse(sourceSkillId);
        if (parsed != null && !target.contains(parsed)) {
            target.add(parsed);
        }
    }

    /**
     * Comma-joins ids in list order for the duplicate key; an empty list contributes an empty
     * segment.
     */
    private static String sourceKey(List<ResourceLocation> sourceSkillIds) {
        if (sourceSkillIds.isEmpty()) {
            return "";
        }
        return sourceSkillIds.stream().map(ResourceLocation::toString).reduce((left, right) -> left + "," + right).orElse("");
    }

    private static boolean containsAny(List<ResourceLocation> sourceSkillIds, Set<ResourceLocation> candidates) {
        for (ResourceLocation sourceSkillId : sourceSkillIds) {
            if (candidates.contains(sourceSkillId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every series id is built in the trnightmare namespace, so ids from other namespaces never
     * match a series.
     */
    private static ResourceLocation skillId(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    /**
     * Its ordinal feeds animationSeed, so the constants' order affects retry counts.
     */
    private enum Variant {
        BASE,
        VIRTUE,
        SIN,
        GOD
    }

    /**
     * Colour slots are packed RGB for argb. diamondCore swaps rings for diamonds, retrySequence
     * enables the retry stages and shifted phases, and heavyImpact pulls fog closer.
     */
    private record Theme(int veilRgb, int accentRgb, int supportRgb, int flareRgb, int titleRgb, int frameRgb, boolean diamondCore, boolean retrySequence, boolean heavyImpact) {
    }

    /**
     * attemptIndex is 1-based, and singleCard is set only for the first attempt.
     */
    private record RetryStage(int attemptIndex, int totalAttempts, int tileCount, float stageProgress, boolean singleCard) {
    }

    /**
     * One queued or playing animation. Its content fields are fixed at construction; only the two
     * tick counters change.
     */
    private static final class Sequence {
        private final ResourceLocation skillId;
        private final String skillName;
        @Nullable
        private final ResourceLocation sourceSkillId;
        private final List<ResourceLocation> sourceSkillIds;
        private final String sourceLabel;
        private final Variant variant;
        private final int retryAttempts;
        private final int retryGridCountSecond;
        private final int retryGridCountThird;
        /**
         * Counted down by onClientTick only while this sequence is at the head of the queue with
         * nothing active.
         */
        private int startDelayTicks;
        /**
         * Incremented each tick while active; it divided by DURATION_TICKS is the render progress.
         */
        private int ageTicks;

        private Sequence(ResourceLocation skillId, String skillName, @Nullable ResourceLocation sourceSkillId, List<ResourceLocation> sourceSkillIds, String sourceLabel, Variant variant, int retryAttempts, int retryGridCountSecond, int retryGridCountThird, int startDelayTicks) {
            this.skillId = skillId;
            // Blank or null names and labels get fixed fallback text, so the renderers can call
            // string methods without null checks.
            this.skillName = skillName == null || skillName.isBlank() ? "Unknown Ultimate" : skillName;
            this.sourceSkillId = sourceSkillId;
            // Copied into an immutable list so later changes to the caller's list cannot alter
            // matching or rendering.
            this.sourceSkillIds = sourceSkillIds == null ? List.of() : List.copyOf(sourceSkillIds);
            this.sourceLabel = sourceLabel == null || sourceLabel.isBlank() ? "Special route" : sourceLabel;
            this.variant = variant == null ? Variant.BASE : variant;
            this.retryAttempts = Math.max(0, retryAttempts);
            this.retryGridCountSecond = retryGridCountSecond;
            this.retryGridCountThird = retryGridCountThird;
            this.startDelayTicks = startDelayTicks;
        }

        /**
         * Matches on skill id, ordered source list and normalized label; skill name, variant and
         * retry counts are ignored.
         */
        private boolean matches(ResourceLocation skillId, List<ResourceLocation> sourceSkillIds, String sourceLabel) {
            return this.skillId.equals(skillId) && this.sourceSkillIds.equals(sourceSkillIds) && this.sourceLabel.equals(sourceLabel);
        }
    }
}
