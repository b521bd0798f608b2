package com.github.ixrotro.trnightmare.client.ego;

import com.github.ixrotro.trnightmare.config.mechanic.ego.EgoVoiceClientConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Placement editor for the ego-voice dialogue box, opened via {@code
 * /trnightmare egovoice}. Shows a sample panel that can be dragged to move it and
 * resized with the mouse wheel, a hint, and three small buttons: the toggle sits
 * LEFT of the centered reset/done pair.
 *
 * <p>Everything persists through {@link EgoVoiceClientConfig#save()} on close.
 */
public class EgoVoiceHudPlacementScreen extends Screen {

    private static final int OUTLINE = 0xFFE7BF63;        // gold
    private static final int OUTLINE_ACTIVE = 0xFFFFF1B8; // brighter on hover/drag
    /** Accent for the sample line. */
    private static final int SAMPLE_ACCENT = 0xE7BF63;
    private static final int BUTTON_WIDTH = 96;

    private final Component sample = Component.translatable("trnightmare.ego_voice.placement.sample")
            .withStyle(ChatFormatting.GOLD);

    private Button toggleButton;
    private boolean dragging;
    private int grabX;
    private int grabY;

    public EgoVoiceHudPlacementScreen() {
        super(Component.translatable("trnightmare.ego_voice.placement.title"));
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // The button row sits just below center; the title and hint lines are drawn above it.
        int y = this.height / 2 + 4;

        // RESET + DONE as a centered pair; the toggle hangs off the left.
        this.toggleButton = addRenderableWidget(Button.builder(toggleLabel(), b -> {
            EgoVoiceClientConfig config = EgoVoiceClientConfig.get();
            config.enabled = !config.enabled;
            b.setMessage(toggleLabel());
        }).bounds(centerX - BUTTON_WIDTH - 52, y, BUTTON_WIDTH, 20).build());

        addRenderableWidget(Button.builder(
                Component.translatable("trnightmare.ego_voice.placement.reset"),
                b -> resetDefaults()).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, 20).build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(centerX + 52, y, BUTTON_WIDTH, 20).build());
    }

    private Component toggleLabel() {
        return Component.translatable(EgoVoiceClientConfig.get().enabled
                ? "trnightmare.ego_voice.placement.enabled"
                : "trnightmare.ego_voice.placement.disabled");
    }

    /** Restore the placement fields and the enabled toggle to their defaults. */
    private void resetDefaults() {
        EgoVoiceClientConfig config = EgoVoiceClientConfig.get();
        // A fresh instance supplies the defaults. Fields not listed, such as showPortrait or
        // backgroundOpacity, keep their current values.
        EgoVoiceClientConfig defaults = new EgoVoiceClientConfig();
        config.anchor = defaults.anchor;
        config.offsetX = defaults.offsetX;
        config.offsetY = defaults.offsetY;
        config.width = defaults.width;
        config.enabled = defaults.enabled;
        toggleButton.setMessage(toggleLabel());
    }

    /** The sample's portrait — the raphael_wisdom icon, gated by the showPortrait toggle. */
    @Nullable
    private ResourceLocation samplePortrait() {
        return EgoVoiceClientConfig.get().showPortrait
                ? EgoVoiceHud.portraitOf(UltimateSkills.RAPHAEL_WISDOM.getId()) : null;
    }

    /** Re-laid-out sample box for this instant — edits to width/anchor show immediately. */
    private EgoVoiceHud.Layout currentLayout() {
        // chatOpen is false here, so the preview shows the resting position, not the raised chat
        // position.
        return EgoVoiceHud.layout(font, sample, samplePortrait() != null,
                EgoVoiceClientConfig.get(), this.width, this.height, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        EgoVoiceClientConfig config = EgoVoiceClientConfig.get();

        // Everything is centered as a group ABOVE the button row, which renders over
        // any overlap.
        int cx = this.width / 2;
        graphics.drawCenteredString(font, this.title, cx, this.height / 2 - 34, 0xFFFFFFFF);
        graphics.drawCenteredString(font,
                Component.translatable("trnightmare.ego_voice.placement.hint"),
                cx, this.height / 2 - 20, 0xFFB8C4D6);
        graphics.drawCenteredString(font,
                Component.translatable("trnightmare.ego_voice.placement.anchor",
                        EgoVoiceHud.anchor(config).name(), config.width),
                cx, this.height / 2 - 8, 0xFF8FB5BE);

        // Sample box with the live HUD's own layout and renderer, at full opacity
        // (dimmed while the HUD is disabled so it still reads as a placement ghost).
        EgoVoiceHud.Layout layout = currentLayout();
        // Integer.MAX_VALUE reveals the whole sample with no typewriter.
        EgoVoiceHud.renderPanel(graphics, font, layout, SAMPLE_ACCENT, samplePortrait(),
                Integer.MAX_VALUE, config.enabled ? 1f : 0.45f,
                (float) config.backgroundOpacity);

        // Outline: dim gold normally, bright tint on hover or drag.
        boolean hover = !dragging && isOver(layout, mouseX, mouseY);
        graphics.renderOutline(layout.x() - 1, layout.y() - 1,
                layout.width() + 2, layout.height() + 2,
                dragging || hover ? OUTLINE_ACTIVE : OUTLINE);
    }

    private boolean isOver(EgoVoiceHud.Layout layout, double mouseX, double mouseY) {
        // Bounds are half-open, matching the filled rectangle.
        return mouseX >= layout.x() && mouseX < layout.x() + layout.width()
                && mouseY >= layout.y() && mouseY < layout.y() + layout.height();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            EgoVoiceHud.Layout layout = currentLayout();
            if (isOver(layout, mouseX, mouseY)) {
                this.dragging = true;
                // Grab point relative to the box's top-left, kept for the whole drag so
                // the box stays under the cursor.
                this.grabX = (int) mouseX - layout.x();
                this.grabY = (int) mouseY - layout.y();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!dragging) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);

        EgoVoiceClientConfig config = EgoVoiceClientConfig.get();
        EgoVoiceHud.Layout before = currentLayout();

        // Keep the grabbed pixel under the cursor, clamped on-screen.
        int tlx = (int) mouseX - grabX;
        int tly = (int) mouseY - grabY;

        // Re-anchor by horizontal thirds and vertical halves: where the box's center
        // sits picks the anchor, and the offset becomes the distance from that edge.
        int centerX = tlx + before.width() / 2;
        int centerY = tly + before.height() / 2;
        // For example on a 480-wide screen, a center below 160 picks LEFT and above 320 picks
        // RIGHT.
        String h = centerX < this.width / 3 ? "LEFT" : centerX > this.width * 2 / 3 ? "RIGHT" : "CENTER";
        String v = centerY < this.height / 2 ? "TOP" : "BOTTOM";
        config.anchor = v + "_" + h;

        EgoVoiceHud.Anchor anchor = EgoVoiceHud.anchor(config);
        // Width is derived again for the new anchor, because side anchors on the bottom row can
        // narrow, and the horizontal clamp uses that width.
        int width = EgoVoiceHud.panelWidth(config, anchor, this.width);
        tlx = Mth.clamp(tlx, 0, Math.max(0, this.width - width));
        tly = Mth.clamp(tly, 0, Math.max(0, this.height - before.height()));

        // Inverts layout()'s x formulas for the chosen column. A center offset is measured from
        // the centered position and can be negative.
        config.offsetX = switch (h) {
            case "LEFT" -> tlx;
            case "RIGHT" -> this.width - tlx - width;
            default -> tlx - (this.width - width) / 2;
        };
        // Inverts layout()'s y with the chat closed. On bottom anchors the offset is the gap
        // between the box's bottom and the screen's bottom.
        config.offsetY = anchor.bottom() ? this.height - tly - before.height() : tly;
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Mouse wheel resizes the box (clamped to Ego Voice's bounds).
        if (scrollY != 0) {
            EgoVoiceClientConfig config = EgoVoiceClientConfig.get();
            // Each wheel notch changes the width by 10 px, clamped to 100–420.
            config.width = Mth.clamp(config.width + (scrollY > 0 ? 10 : -10),
                    EgoVoiceHud.MIN_WIDTH, EgoVoiceHud.MAX_WIDTH);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void removed() {
        // Saving here covers Done, Escape and any other way the screen closes.
        EgoVoiceClientConfig.get().save();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the game keeps running while the box is placed.
        return false;
    }
}
