package com.github.ixrotro.trnightmare.client.ego;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.config.mechanic.ego.EgoVoiceClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Ego-voice lines shown in a dialogue panel.
 *
 * <p>Each line gets a panel sized to its wrapped text, an optional portrait of the
 * skill's icon on the left and a colored accent strip taken from the line's own color.
 * Lines play one after the other — fade in, typewriter reveal, hold, fade out — and are
 * mirrored into the chat when configured.
 *
 * <p>While the chat is open, bottom-anchored panels move up above the chat input row.
 * Position and size are configurable via {@link EgoVoiceClientConfig}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class EgoVoiceHud {

    private EgoVoiceHud() {}

    /** Content padding inside the panel. */
    static final int PAD = 4;

    /** Line height for the default font. */
    static final int LINE_HEIGHT = 10;

    /** Width of the colored accent strip on the panel's left edge. */
    static final int ACCENT_WIDTH = 2;

    /** Placement bounds the config is clamped to. */
    static final int MIN_WIDTH = 100;
    static final int MAX_WIDTH = 420;

    /** Half-width of the vanilla hotbar (182px) — bottom panels stay out from behind it. */
    private static final int HOTBAR_HALF_WIDTH = 91;

    /** Chat input row height — bottom panels follow it up while chat is open. */
    private static final int CHAT_INPUT_HEIGHT = 14;

    /** Fallback accent for lines without a color. */
    private static final int DEFAULT_ACCENT = 0xE7BF63;

    /** Panel fill color. */
    private static final int BACKGROUND_RGB = 0x0B0F1A;

    // Timeline constants.
    private static final long FADE_IN_MS = 160L;
    private static final long FADE_OUT_MS = 450L;
    /** While lines are queued behind, the current one never lingers longer than this. */
    private static final long QUEUED_HOLD_MS = 1200L;
    /** Extra reading time per character on top of the configured hold. */
    private static final long PER_CHAR_HOLD_MS = 25L;
    /** Cap for the per-line extra hold. */
    private static final long MAX_EXTRA_HOLD_MS = 4000L;

    /** Square portrait sprite size drawn left of the text. */
    static final int PORTRAIT_SIZE = 16;
    private static final int PORTRAIT_GAP = 4;

    /** Pending lines in arrival order (bounded by {@code maxQueued}). */
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    /** The line currently animating; null while idle. */
    private static Entry current;

    /** One-shot: open the placement screen on the next client tick (command handoff). */
    private static boolean openPlacement;

    /** Screen corner or edge the panel is anchored to. */
    public enum Anchor {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

        /**
         * A null value throws from trim() and an unknown name throws from valueOf(); both are
         * RuntimeExceptions, so any bad config string falls back to BOTTOM_LEFT.
         */
        static Anchor parse(String raw) {
            try {
                return Anchor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                return BOTTOM_LEFT; // unknown config value — default placement
            }
        }

        boolean bottom() { return this == BOTTOM_LEFT || this == BOTTOM_CENTER || this == BOTTOM_RIGHT; }

        boolean left() { return this == TOP_LEFT || this == BOTTOM_LEFT; }

        boolean right() { return this == TOP_RIGHT || this == BOTTOM_RIGHT; }
    }

    /**
     * Laid-out panel geometry — pure function of (text, portrait, config, screen), so
     * the placement screen computes the exact on-screen rectangle for a hypothetical
     * line and can drag/clamp against the real box. {@code lines} is split WITHOUT the
     * typewriter limit; {@code lineLengths} counts each line's characters for revealing.
     */
    record Layout(int x, int y, int width, int height,
                  List<FormattedCharSequence> lines, int[] lineLengths, boolean portrait) {}

    /** A received-but-not-yet-shown line. */
    private record Pending(Component line, @Nullable ResourceLocation skill) {}

    /** A line currently showing, with its resolved portrait and animation state. */
    private static final class Entry {
        final Component line;
        @Nullable final ResourceLocation portrait;
        final int accent;
        final int length;
        final long revealMs;
        long startedAt = -1; // -1 = not started
        long holdMs;

        Entry(Pending pending, int charsPerSecond, boolean showPortrait) {
            this.line = pending.line();
            this.portrait = showPortrait ? portraitOf(pending.skill()) : null;
            this.accent = accentOf(this.line);
            this.length = this.line.getString().length();
            // Reveal time in ms, for example 60 characters at 30 per second gives 2000 ms. A rate
            // of zero or below shows the whole line at once and avoids dividing by zero.
            this.revealMs = charsPerSecond <= 0 ? 0 : this.length * 1000L / charsPerSecond;
        }

        /** Time at which the line has fully faded out. */
        long endsAt() {
            // For example 2000 reveal + 3500 hold + 450 fade gives 5950 ms after startedAt.
            // Fade-in overlaps the reveal and adds no time.
            return startedAt + revealMs + holdMs + FADE_OUT_MS;
        }
    }

    /** Queue a line (mirroring to chat when configured) and put it into motion. */
    public static void push(Component line, @Nullable ResourceLocation skill) {
        var mc = Minecraft.getInstance();
        EgoVoiceClientConfig cfg = EgoVoiceClientConfig.get();

        // When disabled, the line goes only to chat and is never queued, so it is not duplicated
        // if logToChat is also set.
        if (!cfg.enabled) {
            // Respect the toggle, but still leave the line in the chat.
            mc.gui.getChat().addMessage(line);
            return;
        }
        if (cfg.logToChat) {
            mc.gui.getChat().addMessage(line);
        }

        QUEUE.addLast(new Pending(line, skill));
        // Never below 1, so a maxQueued of zero or less still keeps the newest line. Trimming
        // touches only pending lines; the line already showing plays on.
        int cap = Math.max(1, cfg.maxQueued);
        while (QUEUE.size() > cap) {
            QUEUE.removeFirst(); // lag guard — keep only the newest lines
        }
    }

    /** Request the placement screen on the next tick (called from the client command). */
    public static void requestPlacementScreen() {
        openPlacement = true;
    }

    static Anchor anchor(EgoVoiceClientConfig cfg) {
        return Anchor.parse(cfg.anchor);
    }

    /**
     * Effective panel width for a placement on this screen: the configured width clamped
     * to bounds and screen, and — for bottom-row anchors outside the center column —
     * squeezed so the panel stays clear of the hotbar on its own side.
     */
    static int panelWidth(EgoVoiceClientConfig cfg, Anchor anchor, int screenWidth) {
        int width = Mth.clamp(cfg.width, MIN_WIDTH, MAX_WIDTH);
        if (anchor.bottom() && !anchor.equals(Anchor.BOTTOM_CENTER)) {
            // Space left between the panel's edge offset and the hotbar. For example a 427-wide
            // screen with offsetX 4 gives 213 - 91 - 4 - 4 = 114. A negative offset counts as 0.
            int clearOfHotbar = screenWidth / 2 - HOTBAR_HALF_WIDTH - PAD - Math.max(0, cfg.offsetX);
            // The floor of MIN_WIDTH wins on narrow screens, so there the panel may reach behind
            // the hotbar.
            width = Math.min(width, Math.max(MIN_WIDTH, clearOfHotbar));
        }
        // Applied last, so on a very small screen the width can drop below MIN_WIDTH.
        return Math.min(width, screenWidth - PAD);
    }

    /**
     * Laid-out geometry for one line on the given screen — the panel wraps the text, so
     * its height depends on content and width. The offset is the distance from the
     * anchored edges (from the center for center-column anchors); bottom-row panels grow
     * upward. While {@code chatOpen} on the bottom row, stay above the chat input row.
     */
    static Layout layout(Font font, Component line, boolean portrait, EgoVoiceClientConfig cfg,
                         int screenWidth, int screenHeight, boolean chatOpen) {
        Anchor anchor = anchor(cfg);
        int width = panelWidth(cfg, anchor, screenWidth);

        int portraitShift = portrait ? PORTRAIT_SIZE + PORTRAIT_GAP : 0;
        // For example a 200-wide panel with a portrait leaves 200 - 8 - 2 - 2 - 20 = 168 px for
        // text.
        int textWidth = width - PAD * 2 - ACCENT_WIDTH - 2 - portraitShift;
        // The floor of 20 keeps the wrap width positive when a narrow panel leaves no text room.
        List<FormattedCharSequence> lines = font.split(line, Math.max(20, textWidth));
        int[] lengths = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            // Counts code points per wrapped line, the same unit limit() truncates by, so a reveal
            // count spans the lines exactly.
            int[] count = {0};
            lines.get(i).accept((index, style, codePoint) -> {
                count[0]++;
                return true;
            });
            lengths[i] = count[0];
        }

        // For example two lines give 8 + 20 - 1 = 27. With a portrait the height is at least 16 +
        // 8 = 24.
        int height = PAD * 2 + lines.size() * LINE_HEIGHT - 1;
        if (portrait) height = Math.max(height, PORTRAIT_SIZE + PAD * 2);

        int x;
        if (anchor.left()) x = cfg.offsetX;
        else if (anchor.right()) x = screenWidth - width - cfg.offsetX;
        else x = (screenWidth - width) / 2 + cfg.offsetX;

        // Only bottom anchors react to the open chat; top panels keep their offset.
        int y = anchor.bottom()
                ? screenHeight - height - cfg.offsetY - (chatOpen ? CHAT_INPUT_HEIGHT : 0)
                : cfg.offsetY;

        // On-screen guarantee: panels clamp toward the edge, never off it.
        x = Mth.clamp(x, 0, Math.max(0, screenWidth - width));
        y = Mth.clamp(y, 0, Math.max(0, screenHeight - height));
        return new Layout(x, y, width, height, lines, lengths, portrait);
    }

    /**
     * Draw the panel at an already-decided alpha: fill, accent strip, optional portrait,
     * then the text lines with the first {@code revealed} characters drawn (dimmed when
     * fading). Shared by the live HUD and the placement preview.
     */
    static void renderPanel(GuiGraphics g, Font font, Layout layout, int accent,
                            @Nullable ResourceLocation portrait, int revealed, float alpha,
                            float backgroundOpacity) {
        // Near-invisible frames are skipped entirely, fill included.
        if (alpha <= 0.02f) return;

        int x = layout.x(), y = layout.y();

        // Main fill — the configured background strength, then the line-colored accent
        // strip on the left (full alpha) plus a faint wash along the top edge.
        int bg = argb(alpha * Mth.clamp(backgroundOpacity, 0f, 1f), BACKGROUND_RGB);
        g.fill(x, y, x + layout.width(), y + layout.height(), bg);
        g.fill(x, y, x + ACCENT_WIDTH, y + layout.height(), argb(alpha, accent));
        g.fill(x + ACCENT_WIDTH, y, x + layout.width(), y + 1, argb(alpha * 0.35f, accent));

        int textX = x + ACCENT_WIDTH + PAD;

        if (layout.portrait() && portrait != null) {
            int px = textX, py = y + PAD;
            // Accent-tinted frame, then the portrait over a dark backing.
            g.fill(px - 1, py - 1, px + PORTRAIT_SIZE + 1, py + PORTRAIT_SIZE + 1,
                    argb(alpha * 0.6f, accent));
            g.fill(px, py, px + PORTRAIT_SIZE, py + PORTRAIT_SIZE,
                    argb(alpha * 0.85f, BACKGROUND_RGB));
            // setColor tints the blit with the fade alpha. It is reset to opaque afterwards so
            // later draws in the frame are not tinted.
            RenderSystem.enableBlend();
            g.setColor(1f, 1f, 1f, alpha);
            g.blit(portrait, px, py, PORTRAIT_SIZE, PORTRAIT_SIZE,
                    0f, 0f, 32, 32, 32, 32); // 32px source drawn at portrait size
            g.setColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
            textX += PORTRAIT_SIZE + PORTRAIT_GAP;
        }

        int textColor = argb(Math.max(alpha, 0.05f), 0xFFFFFF); // keep text legible mid-fade
        int textY = y + PAD;
        int remaining = revealed;
        // The revealed count is spent across wrapped lines in order. Integer.MAX_VALUE draws every
        // line whole; a count of 0 draws no text.
        for (int i = 0; i < layout.lines().size() && remaining > 0; i++) {
            FormattedCharSequence seq = layout.lines().get(i);
            int length = layout.lineLengths()[i];
            FormattedCharSequence drawn = remaining >= length ? seq : limit(seq, remaining);
            g.drawString(font, drawn, textX, textY + i * LINE_HEIGHT, textColor, true);
            remaining -= length;
        }
    }

    // === Live rendering ========================================================

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        // The chat screen is the one screen the HUD stays visible under.
        if (mc.screen != null && !(mc.screen instanceof ChatScreen)) return; // hidden behind open menus

        EgoVoiceClientConfig cfg = EgoVoiceClientConfig.get();
        long now = Util.getMillis();
        // Queued lines start only from here, so nothing starts while the HUD is hidden. A line
        // already showing keeps aging on the wall clock and can end unseen.
        advance(cfg, now);
        if (current == null) return;

        GuiGraphics g = event.getGuiGraphics();
        Layout layout = layout(mc.font, current.line, current.portrait != null, cfg,
                g.guiWidth(), g.guiHeight(), mc.screen instanceof ChatScreen);

        long elapsed = now - current.startedAt;
        float fadeIn = Mth.clamp(elapsed / (float) FADE_IN_MS, 0f, 1f);
        long hideAt = current.revealMs + current.holdMs;
        float fadeOut = elapsed <= hideAt ? 1f
                : 1f - Mth.clamp((elapsed - hideAt) / (float) FADE_OUT_MS, 0f, 1f);

        // Characters appear on the wall-clock timeline since the line started.
        int revealed = current.revealMs <= 0 ? current.length
                : (int) Math.min(current.length, elapsed * current.length / current.revealMs);

        // Slide-in nudge from the anchor's own side while fading in.
        int slide = Math.round((1f - fadeIn) * 4f) * (anchor(cfg).bottom() ? 1 : -1);

        g.pose().pushPose();
        g.pose().translate(0f, slide, 0f);
        renderPanel(g, mc.font, layout, current.accent, current.portrait, revealed,
                fadeIn * fadeOut, (float) cfg.backgroundOpacity);
        g.pose().popPose();
    }

    /**
     * Retire finished lines and put the next queued one into motion. The reading hold
     * scales with the line's length ({@link #PER_CHAR_HOLD_MS} per character, capped at
     * {@link #MAX_EXTRA_HOLD_MS}) on top of the configured hold.
     */
    private static void advance(EgoVoiceClientConfig cfg, long now) {
        if (current != null && now >= current.endsAt()) {
            current = null;
        }

        if (current == null && !QUEUE.isEmpty()) {
            current = new Entry(QUEUE.pollFirst(), cfg.charsPerSecond, cfg.showPortrait);
            current.startedAt = now;
            // Configured hold, floored at 0.5 s, plus 25 ms per character. For example 2 s + 60 ×
            // 25 gives 3500 ms; the extra hits its 4000 ms cap at 160 characters.
            current.holdMs = Math.round(Math.max(0.5, cfg.holdSeconds) * 1000.0)
                    + Math.min(MAX_EXTRA_HOLD_MS, current.length * PER_CHAR_HOLD_MS);
        }

        // A backlog shortens the current line's hold.
        if (current != null && !QUEUE.isEmpty()) {
            current.holdMs = Math.min(current.holdMs, QUEUED_HOLD_MS);
        }
    }

    // === Placement entry points ===============================================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Waits until no screen is open, so the flag stays set while the chat screen the command
        // came from is still closing.
        if (openPlacement && mc.screen == null) {
            openPlacement = false;
            mc.setScreen(new EgoVoiceHudPlacementScreen());
        }
    }

    /** Queued and showing lines do not survive a disconnect. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both are dropped so nothing from the old session plays after reconnecting.
        QUEUE.clear();
        current = null;
    }

    @SubscribeEvent
    public static void registerCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("trnightmare")
                .then(Commands.literal("egovoice").executes(ctx -> {
                    requestPlacementScreen();
                    return 1;
                })));
    }

    // === Helpers ==============================================================

    /** Truncate a line to its first {@code max} characters WITHOUT dropping any styling. */
    private static FormattedCharSequence limit(FormattedCharSequence seq, int max) {
        // Once max characters have passed, the visitor returns false and stops the walk. Styles
        // pass through untouched.
        return sink -> {
            int[] left = {max};
            return seq.accept((index, style, codePoint) ->
                    left[0]-- > 0 && sink.accept(index, style, codePoint));
        };
    }

    /** The portrait icon for a line's skill, or null when there is no skill or it isn't registered. */
    @Nullable
    static ResourceLocation portraitOf(@Nullable ResourceLocation skillId) {
        if (skillId == null) return null;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        return skill == null ? null : SkillIconEffective.forSkill(skill);
    }

    /** The line's first color on non-blank text, or the default accent for uncolored lines. */
    private static int accentOf(Component line) {
        // visit() stops at the first non-empty Optional, so only the first colored run with
        // visible text decides the accent.
        return line.visit((style, text) -> {
            if (style.getColor() != null && !text.isBlank()) {
                return Optional.of(style.getColor().getValue());
            }
            return Optional.<Integer>empty();
        }, Style.EMPTY).orElse(DEFAULT_ACCENT);
    }

    /** ARGB int from a float alpha and a 0xRRGGBB color (clamped alpha). */
    static int argb(float alpha, int rgb) {
        // For example alpha 0.5 gives 127, so white becomes 0x7FFFFFFF. Any alpha bits in rgb are
        // discarded.
        int a = Mth.clamp((int) (alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }
}
