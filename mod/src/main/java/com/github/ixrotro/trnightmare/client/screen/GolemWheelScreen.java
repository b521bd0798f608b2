/*
 * Shows a radial menu of five golem modes and reports the picked one to the server. Each frame,
 * render recomputes the hovered slice from the cursor with pick, buffers the ring as coloured
 * quads through quad, flushes, then draws the labels and a centre readout. The hovered index is
 * shared state: mouseClicked refreshes it from the click position, and choose reads it to send a
 * GolemWheelSelectPacket and close the screen. Right-click closes without sending.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.golemancy.GolemMode;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.GolemWheelSelectPacket;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The Golemancer control wheel: a quick-select ring with one slice per {@link GolemMode}. Hovering a slice highlights
 * it; releasing a key or clicking confirms the hovered slice, right-click cancels with no change.
 *
 * <p>The ring is drawn as coloured quads into the GUI buffer, then flushed before the labels are drawn.
 */
public class GolemWheelScreen extends Screen {

    private static final float INNER = 34f;
    private static final float OUTER = 92f;
    /** Inside this radius (GUI px) the centre reads as "no choice" and nothing is highlighted. */
    private static final float DEAD_ZONE = 24f;
    /** Segments per slice, smoothing the inner and outer arcs. */
    private static final int STEPS = 8;

    /**
     * Parallel arrays: slice i shows ORDER[i] tinted COLORS[i], and ORDER.length sets the slice
     * count, here five slices of 72 degrees each.
     */
    private static final GolemMode[] ORDER = { GolemMode.FOLLOW, GolemMode.GUARD, GolemMode.ATTACK, GolemMode.WORK, GolemMode.RETURN };
    private static final int[] COLORS = { 0x6CE6FF, 0x7FE07A, 0xFF6A4A, 0xE8B048, 0xC080FF };

    private final boolean single;
    /**
     * Slice index under the cursor, or -1 for none; render rewrites it every frame and
     * mouseClicked rewrites it at click time, before choose reads it.
     */
    private int hovered = -1;

    private GolemWheelScreen(boolean single) {
        super(Component.translatable("trnightmare.golemancer.wheel.title"));
        this.single = single;
    }

    public static void open(boolean single) {
        Minecraft.getInstance().setScreen(new GolemWheelScreen(single));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        /* Semi-transparent whole-screen dim behind the wheel. */
        graphics.fill(0, 0, this.width, this.height, 0x30000000);
    }

    /** Centre angle of slice {@code i}; slice 0 points straight up and the wheel runs clockwise. */
    private static float sliceAngle(int i) {
        // Example with five slices: slice 1 sits at -90 + 72 = -18 degrees; because screen y grows
        // downward, increasing angles move clockwise.
        return -Mth.HALF_PI + Mth.TWO_PI * i / ORDER.length;
    }

    /**
     * Maps a cursor position to a slice index by angle alone, or -1 inside the dead zone. Adding
     * 90 degrees makes straight up read zero, and adding half a slice makes each slice's range
     * start at its left edge. Example: straight right gives 0 + 90 + 36 = 126 degrees, and 126 /
     * 72 = 1.75 truncates to slice 1.
     */
    private int pick(double mx, double my) {
        double dx = mx - this.width / 2.0;
        double dy = my - this.height / 2.0;
        if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) return -1;
        double ang = Math.atan2(dy, dx) + Mth.HALF_PI + Math.PI / ORDER.length;
        // Java's % keeps the sign of the dividend, so this second pass moves negative angles into
        // 0 to 2π; -44 degrees becomes 316, which is slice 4.
        ang = ((ang % Mth.TWO_PI) + Mth.TWO_PI) % Mth.TWO_PI;
        // The clamp keeps the index inside the array if rounding leaves the angle at the very top
        // of the range.
        return Mth.clamp((int) (ang / (Mth.TWO_PI / ORDER.length)), 0, ORDER.length - 1);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.hovered = this.pick(mouseX, mouseY);

        float cx = this.width / 2f;
        float cy = this.height / 2f;
        Matrix4f pose = graphics.pose().last().pose();
        VertexConsumer vc = graphics.bufferSource().getBuffer(RenderType.gui());

        float half = Mth.PI / ORDER.length;
        for (int i = 0; i < ORDER.length; i++) {
            boolean hot = i == this.hovered;
            float push = hot ? 6f : 0f;
            float mid = sliceAngle(i);
            float ox = Mth.cos(mid) * push;
            float oy = Mth.sin(mid) * push;
            // Shift binds tighter than &, and & tighter than |, so this puts alpha in the top byte
            // over the colour's RGB; slice 0 unhovered gives 0x886CE6FF.
            int fill = (hot ? 0xD8 : 0x88) << 24 | COLORS[i] & 0xFFFFFF;
            // The rim band uses the slice colour at 35 percent brightness; slice 0's 0x6CE6FF
            // scales to 0x255059.
            int dark = (hot ? 0xE0 : 0xB0) << 24 | scale(COLORS[i], 0.35f) & 0xFFFFFF;
            float a0 = mid - half + 0.03f;
            float a1 = mid + half - 0.03f;
            for (int s = 0; s < STEPS; s++) {
                float u0 = Mth.lerp(s / (float) STEPS, a0, a1);
                float u1 = Mth.lerp((s + 1) / (float) STEPS, a0, a1);
                // Each sub-arc adds two quads, the coloured body and the darker outer band, so
                // every slice is a chain of short straight segments that approximate the arcs.
                quad(vc, pose, cx + ox, cy + oy, u0, u1, INNER, OUTER - 4f, fill);
                quad(vc, pose, cx + ox, cy + oy, u0, u1, OUTER - 4f, OUTER, dark);
            }
        }

        /* Flush the sector quads before drawing any text. */
        graphics.flush();

        /* Labels at 75% scale, centred between the inner and outer radius. */
        for (int i = 0; i < ORDER.length; i++) {
            float mid = sliceAngle(i);
            // Labels sit at the ring's mid radius, (34 + 92) / 2 = 63 px, plus the same 6 px push
            // that the hovered slice gets.
            float r = (INNER + OUTER) / 2f + (i == this.hovered ? 6f : 0f);
            int tx = Math.round(cx + Mth.cos(mid) * r);
            int ty = Math.round(cy + Mth.sin(mid) * r);
            graphics.pose().pushPose();
            graphics.pose().translate(tx, ty, 0f);
            graphics.pose().scale(0.75f, 0.75f, 1f);
            graphics.drawCenteredString(this.font, ORDER[i].displayName(), 0, -4, 0xFFFFFFFF);
            graphics.pose().popPose();
        }

        Component scope = Component.translatable(this.single
                ? "trnightmare.golemancer.wheel.single" : "trnightmare.golemancer.wheel.all");
        graphics.drawCenteredString(this.font, Component.translatable("trnightmare.golemancer.wheel.title"),
                (int) cx, (int) cy - 10, 0xFFE0E0E0);
        graphics.drawCenteredString(this.font,
                this.hovered >= 0 ? ORDER[this.hovered].displayName() : scope,
                (int) cx, (int) cy + 2, this.hovered >= 0 ? 0xFF000000 | COLORS[this.hovered] : 0xFFB0B0B0);
    }

    private static int scale(int rgb, float k) {
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int g = (int) (((rgb >> 8) & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    private static void quad(VertexConsumer vc, Matrix4f pose, float cx, float cy,
                             float a0, float a1, float r0, float r1, int argb) {
        vc.addVertex(pose, cx + Mth.cos(a0) * r1, cy + Mth.sin(a0) * r1, 0f).setColor(argb);
        vc.addVertex(pose, cx + Mth.cos(a0) * r0, cy + Mth.sin(a0) * r0, 0f).setColor(argb);
        vc.addVertex(pose, cx + Mth.cos(a1) * r0, cy + Mth.sin(a1) * r0, 0f).setColor(argb);
        vc.addVertex(pose, cx + Mth.cos(a1) * r1, cy + Mth.sin(a1) * r1, 0f).setColor(argb);
    }

    private boolean choose() {
        // With nothing hovered it returns false, so the event falls through to the superclass and
        // the wheel stays open.
        if (this.hovered < 0) return false;
        // The packet carries the mode's ordinal rather than its wheel position, so reordering
        // ORDER does not change what the server receives.
        NightmareNetwork.sendToServer(new GolemWheelSelectPacket(ORDER[this.hovered].ordinal(), this.single));
        this.onClose();
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        this.hovered = this.pick(mouseX, mouseY);
        if (button == 1) { // right: cancel
            this.onClose();
            return true;
        }
        return this.choose() || super.mouseClicked(mouseX, mouseY, button);
    }

    /** Releasing a key confirms the slice under the cursor. */
    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return this.choose() || super.keyReleased(keyCode, scanCode, modifiers);
    }
}
