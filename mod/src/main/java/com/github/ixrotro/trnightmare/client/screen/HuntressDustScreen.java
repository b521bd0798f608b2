/*
 * Shows a radial menu with one slice per Dust value and sends the picked index to the server.
 * Slice count, colour and label key all come from Dust through count and byIndex, so the wheel
 * follows that type. Each frame, render recomputes the hovered slice with pick, buffers the ring
 * as coloured quads, flushes, then draws the labels and a centre readout. mouseClicked and
 * keyReleased both end in choose, which sends a HuntressDustSelectPacket for the hovered index and
 * closes; right-click closes without sending.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.unique.huntress.Dust;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.HuntressDustSelectPacket;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The Huntress's {@link Dust} selection wheel.
 *
 * <p>Hovering a slice and releasing a key (or clicking) sends the chosen dust to the server. Right-click cancels.
 * The slice of the <i>current</i> dust carries a light rim along its inner edge.
 */
public class HuntressDustScreen extends Screen {

    private static final float INNER = 34f;
    private static final float OUTER = 92f;
    private static final float DEAD_ZONE = 24f;
    private static final int STEPS = 8;

    /** Index of the current dust; its slice is marked with a rim. */
    private final int current;
    /**
     * Hovered slice index or -1; set by render each frame and by mouseClicked before choose reads
     * it.
     */
    private int hovered = -1;

    private HuntressDustScreen(int current) {
        super(Component.translatable("trnightmare.huntress.dust.title"));
        this.current = current;
    }

    public static void open(int current) {
        Minecraft.getInstance().setScreen(new HuntressDustScreen(current));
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
        return -Mth.HALF_PI + Mth.TWO_PI * i / Dust.count();
    }

    /**
     * Adding 90 degrees plus half a slice to the atan2 angle makes each slice's range start at its
     * left edge. With four dusts, a cursor straight right gives 0 + 90 + 45 = 135 degrees, and 135
     * / 90 = 1.5 truncates to slice 1, whose centre is at 0 degrees.
     */
    private int pick(double mx, double my) {
        double dx = mx - this.width / 2.0;
        double dy = my - this.height / 2.0;
        if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) return -1;
        double ang = Math.atan2(dy, dx) + Mth.HALF_PI + Math.PI / Dust.count();
        // Java's % keeps the dividend's sign, so this second pass moves negative angles into the
        // range 0 to 2π.
        ang = ((ang % Mth.TWO_PI) + Mth.TWO_PI) % Mth.TWO_PI;
        return Mth.clamp((int) (ang / (Mth.TWO_PI / Dust.count())), 0, Dust.count() - 1);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.hovered = this.pick(mouseX, mouseY);

        float cx = this.width / 2f;
        float cy = this.height / 2f;
        Matrix4f pose = graphics.pose().last().pose();
        VertexConsumer vc = graphics.bufferSource().getBuffer(RenderType.gui());

        // Half a slice in radians; the 0.03 rad inset on a0 and a1 leaves a thin gap between
        // neighbouring slices.
        float half = Mth.PI / Dust.count();
        int count = Dust.count();
        for (int i = 0; i < count; i++) {
            Dust dust = Dust.byIndex(i);
            boolean hot = i == this.hovered;
            float push = hot ? 6f : 0f;
            float mid = sliceAngle(i);
            float ox = Mth.cos(mid) * push;
            float oy = Mth.sin(mid) * push;
            // Alpha goes in the top byte over the dust colour's RGB, 0xD8 when hovered and 0x88
            // otherwise; the rim band uses the colour at 35 percent brightness.
            int fill = (hot ? 0xD8 : 0x88) << 24 | dust.color & 0xFFFFFF;
            int dark = (hot ? 0xE0 : 0xB0) << 24 | scale(dust.color, 0.35f) & 0xFFFFFF;
            float a0 = mid - half + 0.03f;
            float a1 = mid + half - 0.03f;
            for (int s = 0; s < STEPS; s++) {
                float u0 = Mth.lerp(s / (float) STEPS, a0, a1);
                float u1 = Mth.lerp((s + 1) / (float) STEPS, a0, a1);
                // For each sub-arc, the body runs from INNER to OUTER minus 4 and a darker 4 px
                // band runs out to OUTER; the hovered slice is drawn shifted 6 px outward.
                quad(vc, pose, cx + ox, cy + oy, u0, u1, INNER, OUTER - 4f, fill);
                quad(vc, pose, cx + ox, cy + oy, u0, u1, OUTER - 4f, OUTER, dark);

                // Added after the body quad of the same sub-arc and overlapping its inner 3 px, so
                // the rim sits over the fill.
                if (i == this.current) {
                    /* Light rim along the inner edge marks the current dust. */
                    quad(vc, pose, cx + ox, cy + oy, u0, u1, INNER, INNER + 3f, 0xF0FFFFFF);
                }
            }
        }

        /* Flush the sector quads before drawing any text. */
        graphics.flush();

        for (int i = 0; i < count; i++) {
            Dust dust = Dust.byIndex(i);
            float mid = sliceAngle(i);
            // Mid radius (34 + 92) / 2 = 63 px, plus 6 px so the hovered label follows its pushed
            // slice.
            float r = (INNER + OUTER) / 2f + (i == this.hovered ? 6f : 0f);
            int tx = Math.round(cx + Mth.cos(mid) * r);
            int ty = Math.round(cy + Mth.sin(mid) * r);
            Component name = Component.translatable("trnightmare.huntress.dust." + dust.id());
            graphics.pose().pushPose();
            graphics.pose().translate(tx, ty, 0f);
            graphics.pose().scale(0.75f, 0.75f, 1f);
            graphics.drawCenteredString(this.font, name, 0, -4, 0xFFFFFFFF);
            graphics.pose().popPose();
        }

        /* Centre readout: the dust under the cursor, or the current one when the cursor sits in the dead zone. */
        int show = this.hovered >= 0 ? this.hovered : this.current;
        // current is passed to Dust.byIndex whenever nothing is hovered, so it has to be an index
        // that call accepts.
        Dust shown = Dust.byIndex(show);
        graphics.drawCenteredString(this.font, Component.translatable("trnightmare.huntress.dust.title"),
                (int) cx, (int) cy - 10, 0xFFE0E0E0);
        graphics.drawCenteredString(this.font,
                Component.translatable("trnightmare.huntress.dust." + shown.id()),
                (int) cx, (int) cy + 2, 0xFF000000 | shown.color);
    }

    /**
     * Scales each 8-bit channel by k and truncates, with no alpha in the result; 0xFF8040 at 0.35
     * gives 0x592C16.
     */
    private static int scale(int rgb, float k) {
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int g = (int) (((rgb >> 8) & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    private static void quad(VertexConsumer vc, Matrix4f pose, float cx, float cy,
                             float a0, float a1, float r0, float r1, int argb) {
        // Vertices go outer-start, inner-start, inner-end, outer-end, so each quad fills one
        // annular segment between radii r0 and r1.
        vc.addVertex(pose, cx + Mth.cos(a0) * r1, cy + Mth.sin(a0) * r1, 0f).setColor(argb);
        vc.addVertex(pose, cx + Mth.cos(a0) * r0, cy + Mth.sin(a0) * r0, 0f).setColor(argb);
        vc.addVertex(pose, cx + Mth.cos(a1) * r0, cy + Mth.sin(a1) * r0, 0f).setColor(argb);
        vc.addVertex(pose, cx + Mth.cos(a1) * r1, cy + Mth.sin(a1) * r1, 0f).setColor(argb);
    }

    private boolean choose() {
        if (this.hovered < 0) return false;
        // Sends the wheel index itself, which is the same index that Dust.byIndex resolves.
        NightmareNetwork.sendToServer(new HuntressDustSelectPacket(this.hovered));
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
