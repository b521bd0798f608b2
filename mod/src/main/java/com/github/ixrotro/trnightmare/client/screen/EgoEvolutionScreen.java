/*
 * Draws a container screen that lists the ego entries of an EgoEvolutionMenu, shows the chosen
 * entry's details and skill icon, and offers a confirm button that sends the chosen index to the
 * server. selectedIndex picks the entry, listStartIndex and scrollOffset hold the list's scroll
 * position exposed to IScrollBar, and textStartIndex scrolls the detail text. Each frame renderBg
 * draws the background, list, scroll bar and details, then render adds tooltips. Clicks are tried
 * on the scroll bar first, then the confirm button, then the list rows. The button only works in
 * disposal mode or when the entry is ready to progress.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.EgoEvolutionMenu;
import com.github.ixrotro.trnightmare.menu.EgoManagementMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public class EgoEvolutionScreen extends AbstractContainerScreen<EgoEvolutionMenu> implements IScrollBar {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/radial_menu_shell.png");
    private static final ResourceLocation ABILITY_BAR = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/radial_menu_button.png");
    private static final float TITLE_SCALE = 0.8f;
    private static final float DETAIL_SCALE = 0.75f;
    private static final int LIST_X = 6;
    private static final int LIST_Y = 43;
    private static final int LIST_WIDTH = 89;
    private static final int LIST_HEIGHT = 13;
    /**
     * Seven rows of LIST_HEIGHT 13 fill 91 pixels, the same span getScrollBarTotalSpace reports.
     */
    private static final int LIST_VISIBLE = 7;
    private static final int DETAIL_X = 125;
    private static final int DETAIL_Y = 48;
    private static final int DETAIL_WIDTH = 94;
    private static final int DETAIL_HEIGHT = 38;
    private static final int BAR_WIDTH = 90;
    private static final int BAR_HEIGHT = 4;
    private static final int DETAIL_CONTENT_INSET = 3;
    /**
     * Width the detail text is wrapped to, and the width of its hover area.
     */
    private static final int DETAIL_CONTENT_WIDTH = 88;
    private static final int ICON_X = 156;
    private static final int ICON_Y = 6;
    /**
     * Top-left of the 20 by 20 confirm hitbox, relative to the panel; render, tooltip and click
     * code all test this same square.
     */
    private static final int CONFIRM_X = 162;
    private static final int CONFIRM_Y = 116;
    private static final int CONFIRM_SIZE = 20;

    private float scrollOffset;
    private boolean scrolling;
    private int listStartIndex;
    private int textStartIndex;
    /**
     * -1 means nothing is selected; every read checks the index against the current entry count
     * before using it.
     */
    private int selectedIndex = -1;

    public EgoEvolutionScreen(EgoEvolutionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 233;
        this.imageHeight = 140;
    }

    @Override
    protected void init() {
        super.init();
        this.scrollOffset = 0.0F;
        this.listStartIndex = 0;
        this.textStartIndex = 0;
        // Minecraft also calls init again after a window resize, so resizing resets the scroll
        // state and reselects the first entry.
        this.selectedIndex = this.menu.getEntries().isEmpty() ? -1 : 0;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        graphics.pose().scale(TITLE_SCALE, TITLE_SCALE, 1.0F);
        // The pose is scaled by 0.8, so the y is divided by the scale to land on titleLabelY; for
        // example 6 becomes 7 in scaled space, drawn at 5.6.
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 70, (int)(this.titleLabelY / TITLE_SCALE), 16777215, false);
        graphics.pose().popPose();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        this.renderList(graphics, mouseX, mouseY);
        this.renderScrollBar(graphics, mouseX, mouseY);
        this.renderDetails(graphics, mouseX, mouseY);
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clamped to the entry count so a short list draws no empty rows; with listStartIndex 3
        // and 8 entries, min(10, 8) gives rows 3 to 7.
        int lastVisible = Math.min(this.listStartIndex + this.getScrollBarRenderCount(), this.menu.getEntries().size());
        for (int i = this.listStartIndex; i < lastVisible; i++) {
            int x = this.leftPos + LIST_X;
            int y = this.topPos + LIST_Y + ((i - this.listStartIndex) * LIST_HEIGHT);
            boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + LIST_WIDTH && mouseY < y + LIST_HEIGHT;
            boolean selected = i == this.selectedIndex;
            // The bar texture is 89 by 26 with two 13-pixel states; v 13 picks the lower one for
            // hovered or selected rows.
            graphics.blit(ABILITY_BAR, x, y, 0.0F, hovered || selected ? 13.0F : 0.0F, LIST_WIDTH, LIST_HEIGHT, LIST_WIDTH, LIST_HEIGHT * 2);
            EgoManagementMenu.EgoEntry entry = this.menu.getEntries().get(i);
            RenderHelper.drawShortenedTextWithTooltip(graphics, this.font, Component.literal(entry.displayName()), Component.literal(entry.displayName()), x, y, 3, 3, LIST_WIDTH - 1, LIST_HEIGHT, mouseX, mouseY, selected ? 0xFFFF55 : 0xFFFFFF, true, this);
        }
    }

    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        // An index outside the list, including -1 for an empty menu, shows a placeholder message
        // instead of details.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.menu.getEntries().size()) {
            RenderHelper.drawCenteredText(graphics, this.font, Component.literal("No awakened egos"), this.leftPos + DETAIL_X + 45, this.topPos + DETAIL_Y + 24, 0xFFFFFF, false);
            return;
        }

        EgoManagementMenu.EgoEntry entry = this.menu.getEntries().get(this.selectedIndex);
        this.renderSkillIcon(graphics, entry, mouseX, mouseY);

        MutableComponent detail = Component.literal(entry.displayName())
                .append("\n")
                .append(Component.literal(entry.personalityType()))
                .append("\n")
                .append(Component.literal(entry.stageLabel()))
                .append("\n")
                .append(Component.literal(entry.readinessLabel()));
        // The four fields are joined by newlines and then wrapped to 88 pixels, so a long name can
        // take more than one line.
        List<FormattedCharSequence> lines = this.font.split(detail, DETAIL_CONTENT_WIDTH);
        // Three lines show at once; with 5 lines the start can go no higher than 2, so a
        // textStartIndex of 4 becomes 2 and end becomes 5.
        int start = Math.clamp(this.textStartIndex, 0, Math.max(0, lines.size() - 3));
        int end = Math.min(start + 3, lines.size());
        // Storing the clamped value matters because mouseScrolled only bounds the index below;
        // without it, extra scrolling would pile up past the last page.
        this.textStartIndex = start;

        int contentX = this.leftPos + DETAIL_X + DETAIL_CONTENT_INSET;
        int contentY = this.topPos + DETAIL_Y + DETAIL_CONTENT_INSET;
        boolean hovered = RenderHelper.mouseOver(mouseX, mouseY, contentX, contentX + DETAIL_CONTENT_WIDTH, contentY, contentY + DETAIL_HEIGHT);
        RenderHelper.drawScrollableTextInAreaSetHighlight(graphics, this.font, lines, contentX, contentY, DETAIL_CONTENT_WIDTH, DETAIL_HEIGHT, 0, start, end, hovered, 0x858585, 0x0D2B42);

        // The three stat lines sit 10 pixels apart below the text area and are drawn at 0.75
        // scale.
        this.drawStatLine(graphics, contentX, this.topPos + DETAIL_Y + 42, "Social Points", entry.socialPoints(), entry.maxSocialPoints());
        this.drawStatLine(graphics, contentX, this.topPos + DETAIL_Y + 52, "Admiration", entry.admiration(), entry.maxAdmiration());
        this.drawStatLine(graphics, contentX, this.topPos + DETAIL_Y + 62, "Animosity", entry.animosity(), entry.maxAnimosity());

        // The hover highlight is cut from the background texture at v = imageHeight, the area
        // below the 140-pixel panel image.
        if (this.canConfirm(entry) && mouseX >= this.leftPos + CONFIRM_X && mouseX < this.leftPos + CONFIRM_X + CONFIRM_SIZE && mouseY >= this.topPos + CONFIRM_Y && mouseY < this.topPos + CONFIRM_Y + CONFIRM_SIZE) {
            graphics.blit(BACKGROUND, this.leftPos + CONFIRM_X, this.topPos + CONFIRM_Y, 0, this.imageHeight, CONFIRM_SIZE, CONFIRM_SIZE);
        }
    }

    private void renderSkillIcon(GuiGraphics graphics, EgoManagementMenu.EgoEntry entry, int mouseX, int mouseY) {
        ManasSkill skill = this.resolveSkill(entry.skillId());
        ResourceLocation icon = SkillIconEffective.forSkill(skill);
        graphics.blit(icon, this.leftPos + ICON_X, this.topPos + ICON_Y, 0.0F, 0.0F, 32, 32, 32, 32);
        if (mouseX >= this.leftPos + ICON_X && mouseX < this.leftPos + ICON_X + 32 && mouseY >= this.topPos + ICON_Y && mouseY < this.topPos + ICON_Y + 32) {
            // With no resolved skill, the tooltip falls back to the entry's personality type and
            // shows no registry line.
            MutableComponent tooltip = skill != null ? skill.getName() : Component.literal(entry.personalityType());
            if (skill != null && skill.getRegistryName() != null) {
                // The append works on a copy, so the component returned by getName is left
                // unchanged.
                tooltip = tooltip.copy().append("\n").append(Component.literal(skill.getRegistryName().toString()));
            }
            graphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
        }
    }

    private ManasSkill resolveSkill(String skillId) {
        // A null or blank id yields no skill; any other string goes to ResourceLocation.parse,
        // which throws on characters a resource location does not allow.
        if (skillId == null || skillId.isBlank()) {
            return null;
        }
        return SkillAPI.getSkillRegistry().get(ResourceLocation.parse(skillId));
    }

    private void drawStatLine(GuiGraphics graphics, int x, int y, String label, int value, int max) {
        graphics.pose().pushPose();
        graphics.pose().scale(DETAIL_SCALE, DETAIL_SCALE, 1.0F);
        // Dividing by the scale makes the scaled drawing land at the given x and y; a y of 140
        // becomes 186 and is drawn at 139.5.
        graphics.drawString(this.font, label + ": " + value + "/" + max, (int)(x / DETAIL_SCALE), (int)(y / DETAIL_SCALE), 0xFFFFFF, false);
        graphics.pose().popPose();
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The superclass call draws the usual slot tooltips; the confirm tooltip is drawn after
        // them.
        super.renderTooltip(graphics, mouseX, mouseY);
        if (this.selectedIndex < 0 || this.selectedIndex >= this.menu.getEntries().size()) {
            return;
        }
        EgoManagementMenu.EgoEntry entry = this.menu.getEntries().get(this.selectedIndex);
        if (this.canConfirm(entry) && mouseX >= this.leftPos + CONFIRM_X && mouseX < this.leftPos + CONFIRM_X + CONFIRM_SIZE && mouseY >= this.topPos + CONFIRM_Y && mouseY < this.topPos + CONFIRM_Y + CONFIRM_SIZE) {
            // The key depends on the menu's mode, so the same button reads as either disposal or
            // evolution.
            graphics.renderTooltip(this.font, Component.translatable(this.menu.isDisposalMode() ? "trnightmare.ego.disposal.confirm" : "trnightmare.ego.evolution.confirm"), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Scroll bar clicks are handled first so they never select a row behind the bar.
        if (this.clickedScrollBar(mouseX, mouseY)) {
            return true;
        }

        EgoManagementMenu.EgoEntry selected = this.getSelected();
        if (selected != null && this.canConfirm(selected) && mouseX >= this.leftPos + CONFIRM_X && mouseX < this.leftPos + CONFIRM_X + CONFIRM_SIZE && mouseY >= this.topPos + CONFIRM_Y && mouseY < this.topPos + CONFIRM_Y + CONFIRM_SIZE) {
            // Without a player or game mode there is no way to send the click, so the event is
            // left unhandled.
            if (this.minecraft == null || this.minecraft.player == null || this.minecraft.gameMode == null) {
                return false;
            }
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            // The selected index itself is sent as the menu button id; what it does is decided by
            // the menu on the server.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, this.selectedIndex);
            return true;
        }

        // This uses the same row geometry as renderList, so a row that is clicked is the row that
        // was drawn there.
        int lastVisible = Math.min(this.listStartIndex + this.getScrollBarRenderCount(), this.menu.getEntries().size());
        for (int i = this.listStartIndex; i < lastVisible; i++) {
            int x = this.leftPos + LIST_X;
            int y = this.topPos + LIST_Y + ((i - this.listStartIndex) * LIST_HEIGHT);
            if (mouseX >= x && mouseY >= y && mouseX < x + LIST_WIDTH && mouseY < y + LIST_HEIGHT) {
                this.selectedIndex = i;
                // A newly selected entry starts its detail text from the first line.
                this.textStartIndex = 0;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private EgoManagementMenu.EgoEntry getSelected() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.menu.getEntries().size()) {
            return null;
        }
        return this.menu.getEntries().get(this.selectedIndex);
    }

    private boolean canConfirm(EgoManagementMenu.EgoEntry entry) {
        // In disposal mode every entry can be confirmed; otherwise only entries marked ready to
        // progress can be.
        return this.menu.isDisposalMode() || entry.readyToProgress();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (RenderHelper.mouseOver(mouseX, mouseY, this.leftPos + DETAIL_X, this.leftPos + DETAIL_X + DETAIL_WIDTH, this.topPos + DETAIL_Y, this.topPos + DETAIL_Y + DETAIL_HEIGHT)) {
            // Wheel up gives a positive deltaY, which moves the text back toward the first line;
            // the cast truncates, so a delta of -0.5 moves nothing and -1 moves one line.
            this.textStartIndex = Math.max(this.textStartIndex + (int)(-deltaY), 0);
        } else {
            this.scrolledScrollBar(deltaY);
        }
        // The superclass still gets the scroll event after the text or list has moved, and its
        // result is returned.
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // When the scroll bar takes the drag, the superclass never sees it.
        return this.draggedScrollBar(mouseY) || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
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
        // Just right of the list, which ends at x 95 (6 plus 89).
        return this.leftPos + 98;
    }

    @Override
    public int getScrollBarY() {
        return this.topPos + LIST_Y;
    }

    @Override
    public int getScrollBarTotalSpace() {
        return 91;
    }

    @Override
    public int getScrollBarListSize() {
        return this.menu.getEntries().size();
    }

    @Override
    public int getScrollBarRenderCount() {
        return LIST_VISIBLE;
    }
}
