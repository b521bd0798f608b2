/*
 * Container screen that lists the alternative-mode choices held by its menu and shows the selected
 * choice's name and description in a scrollable detail panel. Clicking a row selects it, plays a
 * click sound, sends a RequestFoodChainTransferPacket with that single choice, the menu's target
 * subordinate and mode, and then closes the container. The row list scrolls through the IScrollBar
 * hooks, which read and write the scrollOffset, scrolling and listStartIndex fields. init resets
 * all scroll positions and the selection, so every reopening starts at the first choice.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.AlternativeGrantMenu;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestFoodChainTransferPacket;

import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class AlternativeGrantScreen extends AbstractContainerScreen<AlternativeGrantMenu> implements IScrollBar {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/skill_creation/skill_creation.png");
    protected static final ResourceLocation ABILITY_BAR =
            ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_button.png");

    private static final int LIST_X = 6;
    private static final int LIST_Y = 43;
    private static final int LIST_WIDTH = 89;
    private static final int LIST_HEIGHT = 13;
    private static final int DETAIL_X = 125;
    private static final int DETAIL_Y = 48;
    private static final int DETAIL_WIDTH = 94;
    private static final int DETAIL_HEIGHT = 60;

    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;
    private int textStartIndex;
    private int selectedIndex = -1;

    public AlternativeGrantScreen(AlternativeGrantMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // These sizes replace the container defaults before init runs, so the centered leftPos and
        // topPos are computed from them.
        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    @Override
    protected void init() {
        super.init();
        this.scrollOffset = 0.0F;
        this.listStartIndex = 0;
        this.textStartIndex = 0;
        // An empty choice list leaves the selection at -1, which makes renderDetails show the
        // exhausted message instead of a detail panel.
        this.selectedIndex = this.menu.getChoices().isEmpty() ? -1 : 0;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        graphics.blit(BACKGROUND, x, y, 0, 0, this.imageWidth, this.imageHeight);
        this.renderList(graphics, mouseX, mouseY);
        this.renderScrollBar(graphics, mouseX, mouseY);
        this.renderDetails(graphics, mouseX, mouseY);
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        // Draws at most getScrollBarRenderCount rows, starting at listStartIndex; row i is placed
        // (i - listStartIndex) * 13 pixels below the list top.
        int lastVisible = Math.min(this.listStartIndex + this.getScrollBarRenderCount(), this.menu.getChoices().size());
        for (int i = this.listStartIndex; i < lastVisible; i++) {
            int bx = this.leftPos + LIST_X;
            int by = this.topPos + LIST_Y + (i - this.listStartIndex) * LIST_HEIGHT;
            boolean hover = mouseX >= bx && mouseY >= by && mouseX < bx + LIST_WIDTH && mouseY < by + LIST_HEIGHT;
            boolean selected = i == this.selectedIndex;
            // The bar texture holds two 13-pixel states stacked vertically, so hovered or selected
            // rows sample the lower half.
            int offset = hover || selected ? LIST_HEIGHT : 0;
            graphics.blit(ABILITY_BAR, bx, by, 0.0F, offset, LIST_WIDTH, LIST_HEIGHT, LIST_WIDTH, LIST_HEIGHT * 2);

            ResourceLocation choiceId = this.menu.getChoices().get(i);
            MutableComponent label = this.choiceName(choiceId);
            RenderHelper.drawShortenedTextWithTooltip(graphics, this.font, label, label, bx, by, 3, 3, LIST_WIDTH - 1,
                    LIST_HEIGHT, mouseX, mouseY, selected ? 0xFFFF55 : 0xFFFFFF, true, this);
        }
    }

    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.menu.getChoices().size()) {
            RenderHelper.drawCenteredText(graphics, this.font,
                    Component.translatable("trnightmare.skill.michael.alternative_exhausted"),
                    this.leftPos + DETAIL_X + 45,
                    this.topPos + DETAIL_Y + 24,
                    0xFFFFFF, false);
            return;
        }

        ResourceLocation choiceId = this.menu.getChoices().get(this.selectedIndex);
        MutableComponent title = this.choiceName(choiceId);
        MutableComponent description = Component.translatable("trnightmare.skill.michael.alternative_mode.description");
        // Title and description are joined with a newline and wrapped to the panel width as one
        // text, so the title scrolls together with the description.
        List<FormattedCharSequence> sequences = this.font.split(title.copy().append("\n").append(description), DETAIL_WIDTH);
        // Keeps a window of four lines inside the wrapped text; with 7 lines the start is limited
        // to 0 through 3, and with 4 or fewer it is always 0.
        int descriptionStart = Math.clamp(this.textStartIndex, 0, Math.max(0, sequences.size() - 4));
        int descriptionEnd = Math.min(descriptionStart + 4, sequences.size());
        // Writing the clamped value back stops extra wheel scrolling past the end from building up
        // an offset that would need the same number of reverse scrolls to undo.
        this.textStartIndex = descriptionStart;

        boolean hovering = RenderHelper.mouseOver(mouseX, mouseY, this.leftPos + DETAIL_X,
                this.leftPos + DETAIL_X + DETAIL_WIDTH, this.topPos + DETAIL_Y, this.topPos + DETAIL_Y + DETAIL_HEIGHT);
        RenderHelper.drawScrollableTextInAreaSetHighlight(graphics, this.font, sequences, this.leftPos + DETAIL_X,
                this.topPos + DETAIL_Y, DETAIL_WIDTH, DETAIL_HEIGHT, 0, descriptionStart, descriptionEnd, hovering,
                0x858585, 0x0D2B42);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scroll bar gets the click first, so a click on the bar never also selects a row.
        if (this.clickedScrollBar(mouseX, mouseY)) {
            return true;
        }

        // Uses the same row geometry as renderList, so the hit boxes match the drawn bars.
        int lastVisible = Math.min(this.listStartIndex + this.getScrollBarRenderCount(), this.menu.getChoices().size());
        for (int i = this.listStartIndex; i < lastVisible; i++) {
            int bx = this.leftPos + LIST_X;
            int by = this.topPos + LIST_Y + (i - this.listStartIndex) * LIST_HEIGHT;
            if (mouseX >= bx && mouseY >= by && mouseX < bx + LIST_WIDTH && mouseY < by + LIST_HEIGHT) {
                this.selectedIndex = i;
                // A new selection starts its description at the top.
                this.textStartIndex = 0;
                this.sendChoice(this.menu.getChoices().get(i));
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void sendChoice(ResourceLocation choiceId) {
        // Without a player nothing is sent and the screen stays open, although the clicked row is
        // already marked as selected.
        if (choiceId == null || this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        NightmareNetwork.sendToServer(new RequestFoodChainTransferPacket(this.menu.getTargetSubordinateUuid(), false,
                List.of(choiceId), this.menu.getMode()));
        // The screen closes right after the request, so each visit sends at most one choice.
        this.minecraft.player.closeContainer();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (RenderHelper.mouseOver(mouseX, mouseY, this.leftPos + DETAIL_X, this.leftPos + DETAIL_X + DETAIL_WIDTH,
                this.topPos + DETAIL_Y, this.topPos + DETAIL_Y + DETAIL_HEIGHT)) {
            // Scrolling up (positive deltaY) moves the text toward the start. Only the lower bound
            // is enforced here, and the upper bound is applied on the next renderDetails.
            this.textStartIndex = Math.max(this.textStartIndex + (int) -deltaY, 0);
            return true;
        }
        // Wheel input outside the detail panel always scrolls the list and is always reported as
        // handled.
        this.scrolledScrollBar(deltaY);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return this.draggedScrollBar(mouseY) || super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    private MutableComponent choiceName(ResourceLocation choiceId) {
        if (choiceId == null) {
            return Component.literal("?");
        }
        // The number after "alternative_mode/" selects the label: 0 gives the full-mode name, and
        // 3 gives the key ending in "alternative.2".
        int variant = this.parseVariant(choiceId);
        if (variant == 0) {
            return Component.translatable("trnightmare.skill.michael.alternative_mode.full");
        }
        return Component.translatable("trnightmare.skill.mode.alternative." + (variant - 1));
    }

    private int parseVariant(ResourceLocation choiceId) {
        if (choiceId == null || !choiceId.getPath().startsWith("alternative_mode/")) {
            return -1;
        }
        // The path prefix and number come from the choice's resource location; a non-numeric
        // suffix falls through to -1.
        String raw = choiceId.getPath().substring("alternative_mode/".length());
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    @Override
    public float getScrollOffset() {
        return this.scrollOffset;
    }

    @Override
    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    @Override
    public boolean isScrolling() {
        return this.scrolling;
    }

    @Override
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public int getListStartIndex() {
        return this.listStartIndex;
    }

    @Override
    public void setListStartIndex(int listStartIndex) {
        this.listStartIndex = listStartIndex;
    }

    @Override
    public int getScrollBarX() {
        return this.leftPos + 111;
    }

    @Override
    public int getScrollBarY() {
        return this.topPos + LIST_Y;
    }

    @Override
    public int getScrollBarTotalSpace() {
        // Total pixel travel available to the scroll bar handle.
        return 66;
    }

    @Override
    public int getScrollBarListSize() {
        return this.menu.getChoices().size();
    }

    @Override
    public int getScrollBarRenderCount() {
        // At most 5 rows fit in the list area.
        return Math.min(5, Math.max(0, this.menu.getChoices().size()));
    }

    @Override
    public boolean scrolledScrollBar(double delta) {
        // With 12 choices and 5 visible, the last start index is 7. The offset is then reset to
        // the whole start index, so fractional drift does not build up.
        int maxIndex = Math.max(0, this.menu.getChoices().size() - this.getScrollBarRenderCount());
        // The cast truncates toward zero. Starting from offset 3, a wheel delta of 1 gives start
        // index 2, and a delta of -1 gives 4 unless maxIndex is lower.
        this.setListStartIndex(Math.max(0, Math.min(maxIndex, (int) (this.getScrollOffset() - delta))));
        this.setScrollOffset(this.getListStartIndex());
        return true;
    }
}
