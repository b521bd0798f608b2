/*
 * Draws a full-window, animated container screen that lists skills supplied by a subclass, filters
 * them by name, shows details of the selected one and sends a menu button click once a button has
 * been held down long enough. Subclasses provide the options, texts, menu mode and the current
 * created-skill id, while this base class owns layout, input handling and drawing. init builds the
 * search box and places two draggable panels. renderBg redraws everything each frame, and the
 * hold-to-act buttons fire from inside rendering. Mouse clicks, drags, releases and scrolls change
 * the shared selection, scroll and hold fields that rendering reads.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Uses the container screen only for its lifecycle and menu. init stretches the image to the whole
 * window and leaves leftPos and topPos at zero, so every coordinate computed below is a screen
 * coordinate.
 */
public abstract class AbstractStarCreationScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> implements GuiScaleFit.Sized {
    /**
     * Initial image size only; init replaces it with the window size. SCREEN_HEIGHT is also the
     * lower bound returned by fitHeight.
     */
    protected static final int SCREEN_WIDTH = 520;
    protected static final int SCREEN_HEIGHT = 260;
    /**
     * Number of list rows drawn at once. Rendering, click hit-testing, list scroll clamping and
     * the scrollbar thumb size all depend on it.
     */
    protected static final int LIST_VISIBLE = 9;
    /**
     * Fixed panel sizes returned by the getters. clampPanelsToViewport uses them to keep each
     * panel inside the window.
     */
    private static final int LIST_PANEL_WIDTH = 316;
    private static final int LIST_PANEL_HEIGHT = 218;
    private static final int DETAIL_PANEL_WIDTH = 238;
    private static final int DETAIL_PANEL_HEIGHT = 214;
    /**
     * Height of the strip at the top of each panel that starts a drag when pressed. The search
     * bar, rows and scrollbar are also offset below it.
     */
    private static final int PANEL_HEADER_HEIGHT = 18;
    private static final int COLUMN_GAP = 12;
    /**
     * Each entry is {x offset, y offset, base size}. x is measured from the left edge of a
     * 520-pixel band centred on the window, and y from 44 pixels above the list panel. A size
     * above 1 is drawn in the title accent colour.
     */
    private static final int[][] STAR_POINTS = new int[][]{{18, 20, 1}, {42, 28, 2}, {75, 16, 1}, {108, 34, 1}, {140, 18, 1}, {182, 24, 2}, {214, 16, 1}, {250, 26, 1}, {296, 18, 2}, {332, 30, 1}, {368, 14, 1}, {402, 26, 1}, {438, 18, 2}, {474, 32, 1}, {496, 20, 1}, {28, 76, 1}, {58, 92, 1}, {92, 64, 2}, {236, 88, 1}, {270, 72, 1}, {320, 84, 1}, {354, 70, 2}, {388, 92, 1}, {430, 78, 1}, {480, 62, 1}, {36, 188, 1}, {70, 206, 1}, {104, 176, 2}, {246, 190, 1}, {286, 212, 1}, {328, 182, 1}, {374, 202, 2}, {420, 186, 1}, {462, 208, 1}, {498, 172, 1}};
    protected final Theme theme;
    /**
     * Replaced as a whole by updateFilteredSkills and never edited in place. With a non-blank
     * filter it holds the unmodifiable list returned by Stream.toList.
     */
    protected List<ManasSkill> filtered = new ArrayList<>();
    /**
     * Compared by identity with entries of filtered. After each updateFilteredSkills it is null
     * exactly when filtered is empty.
     */
    protected ManasSkill selectedSkill;
    protected EditBox searchField;
    /**
     * Kept across re-init. init writes it back into the newly created search box so the filter
     * survives a resize.
     */
    protected String nameFilter = "";
    /**
     * Index in filtered of the first visible row. It is kept within 0..size-LIST_VISIBLE, or 0
     * when the list fits.
     */
    protected int listStartIndex;
    /**
     * First wrapped description line shown. renderDetail clamps it to the current line count and
     * stores the clamped value back here.
     */
    protected int descriptionOffset;
    /**
     * Hold state: whether the left button is still down on a hold button, when the press began in
     * milliseconds (0 means no hold), and whether this hold has already fired. Rendering runs
     * every frame, so actionTriggered stops a single hold from firing twice.
     */
    protected boolean holdingActionButton;
    protected long actionHoldStartedAt;
    protected boolean actionTriggered;
    /**
     * Countdown for the sigil burst animations. A creation sets it to 24 and a secondary action
     * sets its counterpart to 20; containerTick lowers both by one per tick until they reach zero.
     */
    protected int creationBurstTicks;
    protected int utilityBurstTicks;
    /**
     * Integer.MIN_VALUE means the panel has not been placed yet. Once set, positions persist
     * across re-init, so a dragged panel keeps its place after a resize and is only clamped to the
     * new size.
     */
    private int listPanelX = Integer.MIN_VALUE;
    private int listPanelY = Integer.MIN_VALUE;
    private int detailPanelX = Integer.MIN_VALUE;
    private int detailPanelY = Integer.MIN_VALUE;
    private boolean draggingListPanel;
    private boolean draggingDetailPanel;
    /**
     * Distance from the panel corner to the mouse at the moment the header was pressed.
     * Subtracting it while dragging keeps the panel from jumping under the cursor.
     */
    private int panelDragOffsetX;
    private int panelDragOffsetY;
    /**
     * Records which button the current hold belongs to, so each button's progress bar fills and
     * fires only for its own hold.
     */
    private AbstractStarCreationScreen.HoldAction holdAction;

    /**
     * holdAction is set to NONE so hold checks never meet null. The fixed image size applies only
     * until init runs.
     */
    protected AbstractStarCreationScreen(T menu, Inventory inventory, Component title, AbstractStarCreationScreen.Theme theme) {
        super(menu, inventory, title);
        this.holdAction = AbstractStarCreationScreen.HoldAction.NONE;
        this.theme = theme;
        this.imageWidth = SCREEN_WIDTH;
        this.imageHeight = SCREEN_HEIGHT;
    }

    /**
     * Draws a standalone panel 10 pixels below the created-skill panel. Both conditions default to
     * false, so a subclass has to opt in to see it.
     */
    protected void renderSecondaryActionButton(GuiGraphics g, int mouseX, int mouseY) {
        if (this.showsSecondaryActionButton() && this.rendersSecondaryActionAsStandalonePanel()) {
            int x = this.getSecondaryActionX();
            int y = this.getSecondaryActionY();
            int w = this.getSecondaryActionWidth();
            int h = this.getSecondaryActionHeight();
            this.drawPanel(g, x, y, w, h, this.theme.panelEdge);
            g.drawString(this.font, this.getSecondaryActionPanelTitle(), x + 12, y + 6, this.theme.titleAccent, false);
            g.drawCenteredString(this.font, Component.literal(this.getSecondaryActionPanelSubtitle()), x + w / 2, y + 34, this.theme.textMuted);
            this.drawSecondaryButton(g, mouseX, mouseY, x + 12, y + h - 28, w - 24, 18);
        }
    }

    /**
     * Hover test includes the right and bottom edges, matching the click test in mouseClicked.
     * When hovered, the inner fill keeps 95% of buttonInner's alpha instead of 82%.
     */
    private void drawSecondaryButton(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w, int h) {
        boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        g.fill(x, y, x + w, y + h, hover ? this.theme.rowHover : this.theme.rowIdle);
        g.fill(x, y, x + w, y + 1, this.theme.buttonEdge);
        g.fill(x, y + h - 1, x + w, y + h, this.theme.buttonEdge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, this.withAlpha(this.theme.buttonInner, hover ? 0.95F : 0.82F));
        g.drawCenteredString(this.font, Component.literal(this.getSecondaryActionText()), x + w / 2, y + 6, this.theme.textMain);
    }

    /**
     * Runs on first open and again on every resize. It rebuilds the search box but keeps the
     * filter text and the panel positions.
     */
    protected void init() {
        // With the image as large as the window, the centring done in super.init comes out at
        // zero. The following lines also pin both offsets to zero.
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        super.init();
        this.leftPos = 0;
        this.topPos = 0;
        this.listStartIndex = 0;
        this.descriptionOffset = 0;
        // Must come before the search box is created, because the box's position is derived from
        // the list panel's position.
        this.initializePanelPositions();
        this.searchField = new EditBox(this.font, this.getSearchFieldX(), this.getSearchFieldY(), this.getSearchFieldWidth(), 12, Component.empty());
        this.searchField.setBordered(false);
        this.searchField.setTextColor(this.theme.textMain);
        this.searchField.setTextColorUneditable(this.theme.textMain);
        this.searchField.setMaxLength(64);
        this.searchField.setHint(Component.literal(this.getSearchHintText()));
        // Every edit returns both scroll offsets to the top and rebuilds the filtered list and the
        // selection.
        this.searchField.setResponder((value) -> {
            this.nameFilter = value;
            this.listStartIndex = 0;
            this.descriptionOffset = 0;
            this.updateFilteredSkills();
        });
        this.addRenderableWidget(this.searchField);
        // Restores the filter typed before a re-init. updateFilteredSkills is also called
        // directly, so the list is rebuilt either way.
        this.searchField.setValue(this.nameFilter);
        this.updateFilteredSkills();
        this.updateSearchFieldPosition();
    }

    /**
     * Integer.MIN_VALUE is the "no secondary action" id from the default getter. The click is
     * first applied to the client-side menu, and only when that returns true does it play the
     * sound, start the 20-tick utility burst and send the button id to the server.
     */
    private void executeSecondaryAction() {
        if (this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null) {
            int buttonId = this.getSecondaryActionButtonId();
            if (buttonId == Integer.MIN_VALUE) {
                return;
            }
            if (this.menu.clickMenuButton(this.minecraft.player, buttonId)) {
                this.utilityBurstTicks = 20;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
            }
        }
    }

    /**
     * renderTooltip below overrides the container screen's tooltip hook, so only the two button
     * tooltips are drawn here.
     */
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Runs once per client tick, so a burst lasts as many ticks as its starting value, independent
     * of frame rate.
     */
    protected void containerTick() {
        super.containerTick();
        if (this.creationBurstTicks > 0) {
            --this.creationBurstTicks;
        }

        if (this.utilityBurstTicks > 0) {
            --this.utilityBurstTicks;
        }

    }

    /**
     * Title lines are placed 34 pixels above the list panel and follow it when it is dragged. The
     * subtitle and hint lines are skipped when blank, leaving their 12-pixel slots empty.
     */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = this.getListX();
        int y = this.getListY() - 34;
        graphics.drawString(this.font, this.getTitleText(), x, y, this.theme.titleAccent, false);
        if (!this.getSubtitleText().isBlank()) {
            graphics.drawString(this.font, this.getSubtitleText(), x, y + 12, this.theme.textMuted, false);
        }

        if (!this.getHeaderHintText().isBlank()) {
            graphics.drawString(this.font, this.getHeaderHintText(), x, y + 24, this.theme.titleHighlight, false);
        }

    }

    /**
     * Drawing order is layering order: later fills cover earlier ones. The backdrop therefore
     * comes first and the scrollbar last. The search EditBox is a widget drawn by super.render
     * after this method, so its text appears on top of the search bar box.
     */
    protected void renderBg(GuiGraphics g, float tick, int mouseX, int mouseY) {
        float animationTime = this.getAnimationTime(tick);
        this.renderCosmicBackdrop(g, animationTime);
        this.renderStarSigil(g, animationTime);
        if (this.showsCreatedSkillPanel()) {
            this.renderCreatedSkillPanel(g, mouseX, mouseY);
        }

        this.drawPanel(g, this.getListX(), this.getListY(), this.getListWidth(), this.getListHeight(), this.theme.panelEdge);
        this.drawPanel(g, this.getDetailX(), this.getDetailY(), this.getDetailWidth(), this.getDetailHeight(), this.theme.panelEdge);
        this.renderSearchBar(g);
        this.renderSkillList(g, mouseX, mouseY);
        this.renderDetail(g, mouseX, mouseY);
        this.renderFooter(g);
        this.renderActionButton(g, mouseX, mouseY);
        this.renderSecondaryActionButton(g, mouseX, mouseY);
        this.renderScrollBar(g, mouseX, mouseY);
    }

    /**
     * Rows start 64 pixels below the panel top (18 for the header plus 46), with a 16-pixel pitch
     * and 14-pixel height. mouseClicked repeats this geometry for hit-testing, so the two must
     * change together. For example, with listStartIndex 3, entry 5 is drawn at y + 32.
     */
    protected void renderSkillList(GuiGraphics g, int mouseX, int mouseY) {
        int x = this.getListX() + 10;
        int y = this.getListY() + PANEL_HEADER_HEIGHT + 46;
        int w = this.getListWidth() - 24;
        int end = Math.min(this.listStartIndex + LIST_VISIBLE, this.filtered.size());

        for(int i = this.listStartIndex; i < end; ++i) {
            int rowY = y + (i - this.listStartIndex) * 16;
            boolean hover = mouseX >= x && mouseY >= rowY && mouseX < x + w && mouseY < rowY + 14;
            boolean selected = this.selectedSkill == this.filtered.get(i);
            int rowColor = selected ? this.theme.rowSelected : (hover ? this.theme.rowHover : this.theme.rowIdle);
            int edgeColor = selected ? this.theme.rowSelectedEdge : (hover ? this.theme.rowHoverEdge : this.theme.rowIdleEdge);
            g.fill(x, rowY, x + w, rowY + 14, rowColor);
            g.fill(x, rowY, x + w, rowY + 1, edgeColor);
            g.fill(x, rowY + 13, x + w, rowY + 14, edgeColor);
            if (selected) {
                g.fill(x, rowY, x + 2, rowY + 14, this.theme.titleAccent);
                g.fill(x + w - 4, rowY + 1, x + w - 1, rowY + 13, this.theme.starGlow);
            }

            MutableComponent name = this.getSkillName(this.filtered.get(i));
            // Names are cut to fit the row width minus 18 pixels, leaving room for the 8-pixel
            // text inset and the selection marker on the right.
            String shortened = this.font.plainSubstrByWidth(name.getString(), w - 18);
            // Unselected rows use the colour from the name's own style when it has one; otherwise
            // textMain is used.
            int textColor = selected ? this.theme.textMain : this.getSkillTextColor(name);
            g.drawString(this.font, shortened, x + 8, rowY + 3, textColor, false);
        }

    }

    /**
     * With no selection, only placeholder texts and a cross star are drawn. Otherwise it draws the
     * icon box, name, id line, mode line and a six-line description window.
     */
    protected void renderDetail(GuiGraphics g, int mouseX, int mouseY) {
        int x = this.getDetailX();
        int y = this.getDetailY();
        int innerX = x + 16;
        int innerY = y + 24;
        int innerW = this.getDetailWidth() - 32;
        if (this.selectedSkill == null) {
            g.drawString(this.font, this.getSelectedSkillLabel(), innerX, y + 8, this.theme.titleAccent, false);
            g.drawString(this.font, this.getEmptyTitle(), innerX, innerY + 30, this.theme.textMain, false);
            g.drawString(this.font, this.getEmptySubtitle(), innerX, innerY + 48, this.theme.textMuted, false);
            this.drawCrossStar(g, x + this.getDetailWidth() / 2, y + 96, 8, this.theme.titleAccent, this.theme.starGlow);
        } else {
            ResourceLocation icon = SkillIconEffective.forSkill(this.selectedSkill);
            g.drawString(this.font, this.getSelectedSkillLabel(), innerX, y + 8, this.theme.titleAccent, false);
            g.fill(innerX, innerY, innerX + innerW, innerY + 44, this.withAlpha(this.theme.searchInner, 0.72F));
            g.fill(innerX, innerY, innerX + innerW, innerY + 1, this.theme.panelEdge);
            g.fill(innerX, innerY + 43, innerX + innerW, innerY + 44, this.theme.panelEdge);
            g.fill(innerX + 10, innerY + 6, innerX + 48, innerY + 44, 973672474);
            g.fill(innerX + 11, innerY + 7, innerX + 47, innerY + 43, -770894042);
            g.fill(innerX + 10, innerY + 6, innerX + 48, innerY + 7, this.theme.titleAccent);
            // SkillIconEffective may give no icon; the framed box is then drawn empty.
            if (icon != null) {
                g.blit(icon, innerX + 13, innerY + 9, 0.0F, 0.0F, 32, 32, 32, 32);
            }

            MutableComponent name = this.getSkillName(this.selectedSkill);
            String displayName = this.font.plainSubstrByWidth(name.getString(), innerW - 62);
            g.drawString(this.font, displayName, innerX + 58, innerY + 10, this.theme.titleHighlight, false);
            this.drawScaledText(g, this.font.plainSubstrByWidth(this.getSkillIdLine(this.selectedSkill), innerW - 62), innerX + 58, innerY + 25, 0.7F, this.theme.textMuted);
            g.drawString(this.font, this.getModeText(), innerX + 58, innerY + 35, this.theme.modeAccent, false);
            g.drawString(this.font, this.getDetailFlavorText(), innerX, innerY + 58, this.theme.titleAccent, false);
            g.fill(innerX, innerY + 70, innerX + innerW, innerY + 71, this.theme.panelEdge);
            g.fill(innerX, innerY + 74, innerX + innerW, innerY + 140, this.withAlpha(this.theme.searchInner, 0.58F));
            // Wraps to the detail width minus 50 (innerW 206 minus 18 = 188). mouseScrolled wraps
            // to the same width so both agree on the line count.
            List<FormattedCharSequence> lines = this.font.split(this.selectedSkill.getSkillDescription(), innerW - 18);
            // Clamps the offset to 0..lines-6. For example, with 10 lines and an offset of 7,
            // start becomes 4 and end 10, and 4 is stored back so later scrolling starts from the
            // clamped value.
            int start = Math.max(0, Math.min(this.descriptionOffset, Math.max(0, lines.size() - 6)));
            int end = Math.min(start + 6, lines.size());
            this.descriptionOffset = start;

            for(int i = start; i < end; ++i) {
                g.drawString(this.font, lines.get(i), innerX + 8, innerY + 80 + (i - start) * 10, this.theme.textMain, false);
            }

            // The arrow glyph marks a description longer than the six visible lines.
            if (lines.size() > 6) {
                g.drawString(this.font, "↕", innerX + innerW - 10, innerY + 128, this.theme.textMuted, false);
            }

        }
    }

    /**
     * Sits 34 pixels above the detail panel bottom, left of the action button. The mode label is
     * cut to 96 pixels so it does not run under the button.
     */
    protected void renderFooter(GuiGraphics g) {
        int x = this.getDetailX() + 16;
        int y = this.getDetailY() + this.getDetailHeight() - 34;
        g.drawString(this.font, this.font.plainSubstrByWidth(this.getActionLabelText(), 96), x, y, this.theme.modeAccent, false);
        this.drawScaledText(g, this.filtered.size() + " listed", x, y + 12, 0.7F, this.theme.textMuted);
    }

    /**
     * Drawn only when a skill is selected. When canActivateSelection is false the button is shown
     * dimmed and the blocked prompt replaces the hold hint.
     */
    protected void renderActionButton(GuiGraphics g, int mouseX, int mouseY) {
        if (this.selectedSkill != null) {
            int x = this.getActionX();
            int y = this.getActionY();
            int w = this.getActionWidth();
            int h = this.getActionHeight();
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
            boolean ready = this.canActivateSelection();
            float holdProgress = this.getActionHoldProgress(AbstractStarCreationScreen.HoldAction.PRIMARY);
            int bg = ready ? (hover ? this.theme.buttonHover : this.theme.buttonBase) : this.withAlpha(this.theme.buttonInner, 0.85F);
            g.fill(x, y, x + w, y + h, bg);
            g.fill(x, y, x + w, y + 1, this.theme.buttonEdge);
            g.fill(x, y + h - 1, x + w, y + h, this.theme.buttonEdge);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? this.theme.buttonInnerHover : this.theme.buttonInner);
            if (ready && holdProgress > 0.0F) {
                // Progress fills the inner width. For example, w = 112 and 425 ms held gives 0.5
                // and (110 * 0.5) = 55 pixels. Math.max keeps at least one pixel visible as soon
                // as progress starts.
                int fillWidth = Math.max(1, (int)((float)(w - 2) * holdProgress));
                g.fill(x + 1, y + 1, x + 1 + fillWidth, y + h - 1, this.withAlpha(this.theme.titleHighlight, 0.42F));
            }

            if (hover && ready) {
                g.fill(x + 8, y + 2, x + w - 8, y + h - 2, this.theme.starGlow);
            }

            // The prompt line above the button shows the subclass hold text only while a primary
            // hold is in progress.
            String text = !ready ? "Uncreate current skill first" : (this.holdAction == AbstractStarCreationScreen.HoldAction.PRIMARY ? this.getHoldPromptText() : "Press and hold");
            g.drawCenteredString(this.font, Component.literal(text), x + w / 2, y - 10, this.theme.textMuted);
            g.drawCenteredString(this.font, Component.literal(this.getActionText()), x + w / 2, y + 6, ready ? this.theme.textMain : this.theme.textMuted);
            // The primary action fires here, during rendering, on the first frame at or after 850
            // ms of holding. It requires the press to still be held, the hold to belong to this
            // button and not to have fired yet.
            if (ready && this.holdingActionButton && this.holdAction == AbstractStarCreationScreen.HoldAction.PRIMARY && !this.actionTriggered && holdProgress >= 1.0F) {
                this.executePrimarySelection();
            }

        }
    }

    /**
     * The action button has priority; the secondary tooltip is checked only when the pointer is
     * not over it. The secondary check does not depend on the standalone-panel flag.
     */
    protected void renderTooltip(GuiGraphics guiGraphics, int x, int y) {
        if (this.selectedSkill != null && x >= this.getActionX() && x <= this.getActionX() + this.getActionWidth() && y >= this.getActionY() && y <= this.getActionY() + this.getActionHeight()) {
            guiGraphics.renderTooltip(this.font, this.getActionTooltip(), x, y);
        } else {
            if (this.showsSecondaryActionButton() && x >= this.getSecondaryActionX() && x <= this.getSecondaryActionX() + this.getSecondaryActionWidth() && y >= this.getSecondaryActionY() && y <= this.getSecondaryActionY() + this.getSecondaryActionHeight()) {
                guiGraphics.renderTooltip(this.font, this.getSecondaryActionTooltip(), x, y);
            }

        }
    }

    /**
     * Left clicks are tested in priority order: list header, detail header, action button,
     * secondary button, uncreate button, scrollbar track, then list rows. The first match consumes
     * the click.
     */
    public boolean mouseClicked(double x, double y, int button) {
        if (button != 0) {
            return super.mouseClicked(x, y, button);
        } else if (this.isWithinListHeader(x, y)) {
            this.draggingListPanel = true;
            this.panelDragOffsetX = (int)x - this.getListX();
            this.panelDragOffsetY = (int)y - this.getListY();
            this.setFocused(this.searchField);
            return true;
        } else if (this.isWithinDetailHeader(x, y)) {
            this.draggingDetailPanel = true;
            this.panelDragOffsetX = (int)x - this.getDetailX();
            this.panelDragOffsetY = (int)y - this.getDetailY();
            return true;
        } else {
            // A click anywhere other than the headers and the search box removes keyboard focus
            // from the box.
            if (!this.searchField.isHovered()) {
                this.searchField.setFocused(false);
            }

            if (this.minecraft != null && this.minecraft.player != null) {
                if (this.selectedSkill != null && x >= this.getActionX() && x <= this.getActionX() + this.getActionWidth() && y >= this.getActionY() && y <= this.getActionY() + this.getActionHeight()) {
                    // Allowed presses only start a hold; the action itself fires later from
                    // rendering. A blocked press shows getBlockedActionText in the overlay above
                    // the hotbar instead.
                    if (this.canActivateSelection()) {
                        this.holdingActionButton = true;
                        this.holdAction = AbstractStarCreationScreen.HoldAction.PRIMARY;
                        this.actionTriggered = false;
                        this.actionHoldStartedAt = System.currentTimeMillis();
                        return true;
                    }

                    this.minecraft.player.displayClientMessage(Component.literal(this.getBlockedActionText()), true);
                    return true;
                }

                // The secondary action fires at once on press, without a hold.
                if (this.showsSecondaryActionButton() && x >= this.getSecondaryActionX() && x <= this.getSecondaryActionX() + this.getSecondaryActionWidth() && y >= this.getSecondaryActionY() && y <= this.getSecondaryActionY() + this.getSecondaryActionHeight()) {
                    this.executeSecondaryAction();
                    return true;
                }

                // The uncreate button needs a current created-skill id and, like the primary
                // button, starts a hold rather than acting immediately.
                if (this.showsCreatedSkillPanel() && this.getCurrentCreatedSkillId() != null && x >= this.getCurrentPanelButtonX() && x <= this.getCurrentPanelButtonX() + this.getCurrentPanelButtonWidth() && y >= this.getCurrentPanelButtonY() && y <= this.getCurrentPanelButtonY() + this.getCurrentPanelButtonHeight()) {
                    this.holdingActionButton = true;
                    this.holdAction = AbstractStarCreationScreen.HoldAction.UNCREATE;
                    this.actionTriggered = false;
                    this.actionHoldStartedAt = System.currentTimeMillis();
                    return true;
                }

                // A click inside the scrollbar track is consumed without changing listStartIndex.
                if (this.clickedScrollBar(x, y)) {
                    return true;
                }

                // Same row geometry as renderSkillList: 64 pixels below the panel top, 16-pixel
                // pitch, 14-pixel rows.
                int listX = this.getListX() + 10;
                int listY = this.getListY() + PANEL_HEADER_HEIGHT + 46;
                int listW = this.getListWidth() - 24;
                int end = Math.min(this.listStartIndex + LIST_VISIBLE, this.filtered.size());

                for(int i = this.listStartIndex; i < end; ++i) {
                    int rowY = listY + (i - this.listStartIndex) * 16;
                    if (x >= (double)listX && y >= (double)rowY && x < (double)(listX + listW) && y < (double)(rowY + 14)) {
                        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                        this.selectedSkill = this.filtered.get(i);
                        // A new selection always shows its description from the first line.
                        this.descriptionOffset = 0;
                        return true;
                    }
                }

                return super.mouseClicked(x, y, button);
            } else {
                return super.mouseClicked(x, y, button);
            }
        }
    }

    /**
     * The panel's new corner is the mouse position minus the offset saved on press. Any drag also
     * cancels a running hold.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingListPanel) {
            this.listPanelX = (int)mouseX - this.panelDragOffsetX;
            this.listPanelY = (int)mouseY - this.panelDragOffsetY;
            // Only the list panel carries the search box, so only this branch moves the EditBox
            // after clamping.
            this.clampPanelsToViewport();
            this.updateSearchFieldPosition();
            this.cancelHoldAction();
            return true;
        } else if (this.draggingDetailPanel) {
            this.detailPanelX = (int)mouseX - this.panelDragOffsetX;
            this.detailPanelY = (int)mouseY - this.panelDragOffsetY;
            this.clampPanelsToViewport();
            this.cancelHoldAction();
            return true;
        } else {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
    }

    /**
     * Every release ends any drag and cancels the hold. Letting go before 850 ms therefore aborts
     * the action, and the next press can fire again.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        this.draggingListPanel = false;
        this.draggingDetailPanel = false;
        this.cancelHoldAction();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * The description region runs from 98 to 172 pixels below the detail panel top, inset 16
     * pixels on each side. When the description is six lines or fewer, or deltaY is zero, the
     * event falls through to list scrolling.
     */
    public boolean mouseScrolled(double x, double y, double deltaX, double deltaY) {
        if (this.selectedSkill != null && x >= this.getDetailX() + 16 && x <= this.getDetailX() + this.getDetailWidth() - 16 && y >= this.getDetailY() + 98 && y <= this.getDetailY() + 172) {
            List<FormattedCharSequence> lines = this.font.split(this.selectedSkill.getSkillDescription(), this.getDetailWidth() - 50);
            if (lines.size() > 6 && deltaY != 0.0) {
                // (int)(-deltaY) moves one line per wheel notch: deltaY 1 scrolls up by one. A
                // fractional delta below 1 truncates to 0 and does not move.
                this.descriptionOffset = Math.max(0, Math.min(lines.size() - 6, this.descriptionOffset + (int)(-deltaY)));
                return true;
            }
        }

        // The list scrolls even when the pointer is outside the list panel, and the event is still
        // passed on to super.
        this.scrollByDelta(deltaY);
        return super.mouseScrolled(x, y, deltaX, deltaY);
    }

    /**
     * Rebuilds filtered from getSkillOptions. It then keeps the selection if it is still listed,
     * falls back to the first entry, or clears the selection when nothing matches.
     */
    protected void updateFilteredSkills() {
        if (this.nameFilter != null && !this.nameFilter.isBlank()) {
            String lowered = this.nameFilter.toLowerCase(Locale.ROOT);
            // Case-insensitive substring match with Locale.ROOT on skill.getName(). This is not
            // the coloured name from getSkillName that the rows display.
            Predicate<ManasSkill> predicate = (skill) -> skill.getName().getString().toLowerCase(Locale.ROOT).contains(lowered);
            this.filtered = this.getSkillOptions().stream().filter(predicate).toList();
        } else {
            this.filtered = new ArrayList<>(this.getSkillOptions());
        }

        if (this.filtered.isEmpty()) {
            this.selectedSkill = null;
        } else if (this.selectedSkill == null || !this.filtered.contains(this.selectedSkill)) {
            this.selectedSkill = this.filtered.get(0);
        }

        // Keeps the list start valid for the new size. For example, with 12 entries the start is
        // capped at 3; with 5 entries it becomes 0.
        this.listStartIndex = Math.max(0, Math.min(this.listStartIndex, Math.max(0, this.filtered.size() - LIST_VISIBLE)));
        this.descriptionOffset = 0;
    }

    /**
     * Tensura skills show their coloured name; other skills use the chat display name from
     * ManasSkill.
     */
    protected MutableComponent getSkillName(ManasSkill skill) {
        if (skill instanceof TensuraSkill tensuraSkill) {
            return tensuraSkill.getColoredName();
        } else {
            return skill.getChatDisplayName(false);
        }
    }

    /**
     * Falls back to textMain when the name style has no colour.
     */
    protected int getSkillTextColor(MutableComponent name) {
        return name.getStyle().getColor() != null ? name.getStyle().getColor().getValue() : this.theme.textMain;
    }

    /**
     * A null id is shown as "unknown" in the detail panel.
     */
    protected String getSkillIdLine(ManasSkill skill) {
        ResourceLocation id = this.getSkillId(skill);
        return id != null ? id.toString() : "unknown";
    }

    /**
     * May return null. Callers show "unknown" or skip recording the created id in that case.
     */
    protected abstract ResourceLocation getSkillId(ManasSkill skill);

    protected abstract List<ManasSkill> getSkillOptions();

    /**
     * The result is sent as the menu button id. executePrimarySelection acts only when it lies in
     * 0..getSkillOptions().size()-1.
     */
    protected abstract int indexOfSkillInMenu(ManasSkill skill);

    protected abstract String getTitleText();

    protected abstract String getSubtitleText();

    protected abstract String getListLabel();

    protected abstract String getSearchHintText();

    protected abstract String getSearchLabel();

    protected abstract String getActionText();

    protected abstract Component getActionTooltip();

    protected abstract String getEmptyTitle();

    protected abstract String getEmptySubtitle();

    protected abstract String getModeText();

    /**
     * Mode 0 is create mode (see isCreateMode). It enables the created-skill panel, the creation
     * block and the secondary button; any other value uses apply wording.
     */
    protected abstract int getMenuMode();

    /**
     * Defaults to false, which keeps the secondary button hidden.
     */
    protected boolean hasUtilityAccess() {
        return false;
    }

    protected boolean showsSecondaryActionButton() {
        return this.isCreateMode() && this.hasUtilityAccess();
    }

    protected String getSecondaryActionText() {
        return "";
    }

    protected String getSecondaryActionPanelTitle() {
        return this.getSecondaryActionText();
    }

    protected String getSecondaryActionPanelSubtitle() {
        return "";
    }

    protected Component getSecondaryActionTooltip() {
        return Component.empty();
    }

    /**
     * Integer.MIN_VALUE is the sentinel that makes executeSecondaryAction do nothing.
     */
    protected int getSecondaryActionButtonId() {
        return Integer.MIN_VALUE;
    }

    protected boolean rendersSecondaryActionAsStandalonePanel() {
        return false;
    }

    protected String getHeaderHintText() {
        return "Align the selected theorem with the star matrix";
    }

    protected String getDetailFlavorText() {
        return "Manifest profile";
    }

    protected String getActionLabelText() {
        return this.getModeText();
    }

    protected String getSelectedSkillLabel() {
        return "Selected Skill";
    }

    protected String getBlockedActionText() {
        return "Uncreate the current skill before creating a new one.";
    }

    /**
     * Returning true lets create mode start a new creation while a created skill is still
     * recorded.
     */
    protected boolean canCreateWhileSkillActive() {
        return false;
    }

    protected String getCreatedSkillPanelTitle() {
        return "Created Skill";
    }

    protected String getCreatedSkillPanelStatusText() {
        return "";
    }

    protected String getHoldPromptText() {
        return this.isCreateMode() ? "Hold to create" : "Hold to apply";
    }

    /**
     * Null means no created skill. The value drives the created-skill panel and the uncreate
     * button, and in create mode it blocks the primary action unless canCreateWhileSkillActive is
     * true.
     */
    protected abstract ResourceLocation getCurrentCreatedSkillId();

    protected abstract void setCurrentCreatedSkillId(ResourceLocation id);

    /**
     * Called right after the client-side menu accepts the uncreate click, so the panel clears
     * before any server update arrives.
     */
    protected void onClientUncreateSuccess() {
        this.setCurrentCreatedSkillId(null);
    }

    /**
     * Uses the player's tick count plus the partial tick, so animations advance smoothly between
     * ticks. Without a player only the partial tick is used, which stays below 1.
     */
    private float getAnimationTime(float tick) {
        return this.minecraft != null && this.minecraft.player != null ? (float)this.minecraft.player.tickCount + tick : tick;
    }

    /**
     * Fills the whole window and then draws 2-pixel stripes every 4 pixels, whose alpha follows a
     * sine over y and time.
     */
    private void renderCosmicBackdrop(GuiGraphics g, float animationTime) {
        g.fill(0, 0, this.width, this.height, this.theme.pageBackground);

        for(int yy = 0; yy < this.height; yy += 4) {
            float wave = (float)Math.sin((double)((float)yy * 0.15F + animationTime / 13.0F));
            // wave is in -1..1, so alpha ranges from 7 to 19. The result is shifted into the top
            // byte below.
            int alpha = 7 + (int)((wave + 1.0F) * 6.0F);
            g.fill(0, yy, this.width, yy + 2, (alpha << 24) | 0x7111d);
        }

        // Two squares are placed relative to the right and bottom edges and two relative to the
        // left edge and the centre, so their layout scales with the window.
        this.drawGlowSquare(g, this.width - 108, 52, 76, this.theme.nebulaHighlight);
        this.drawGlowSquare(g, this.width - 164, this.height - 92, 60, this.theme.nebulaMid);
        this.drawGlowSquare(g, 102, 74, 46, this.theme.nebulaLarge);
        this.drawGlowSquare(g, this.width / 2 + 28, this.height / 2 + 18, 34, this.theme.nebulaSoft);
    }

    /**
     * Star x positions sway by up to 3 pixels. When the shimmer value exceeds 0.9 a star grows by
     * one pixel.
     */
    private void drawStarfield(GuiGraphics g, float animationTime) {
        for(int i = 0; i < STAR_POINTS.length; ++i) {
            int[] star = STAR_POINTS[i];
            int color = star[2] > 1 ? this.theme.titleAccent : this.theme.starColor;
            float shimmer = 0.55F + 0.45F * (float)Math.sin((double)(animationTime * 0.09F + (float)i * 0.85F));
            int size = shimmer > 0.9F ? star[2] + 1 : star[2];
            int glow = this.withAlpha(this.theme.starGlow, 0.25F + shimmer * 0.5F);
            int x = this.width / 2 - 260 + star[0] + (int)Math.round(Math.sin((double)((animationTime + (float)i * 3.0F) * 0.015F)) * 3.0);
            int y = this.getListY() - 44 + star[1];
            this.drawCrossStar(g, x, y, size, color, glow);
        }

        // The second shooting star is offset by 57 time units, so the two never appear at the same
        // moment.
        this.drawShootingStar(g, animationTime, 0.0F, this.getListX() - 8, this.getListY() - 22, 246, 106);
        this.drawShootingStar(g, animationTime, 57.0F, this.getSigilCenterX() + 8, this.getListY() - 8, 178, 78);
    }

    /**
     * Every part of the sigil is centred on the same point. Opposite rotation speeds make the
     * rings turn against each other.
     */
    private void renderStarSigil(GuiGraphics g, float animationTime) {
        int centerX = this.getSigilCenterX();
        int centerY = this.getSigilCenterY();
        double slowRotation = (double)animationTime * 0.028;
        double fastRotation = (double)animationTime * -0.041;
        this.drawGlowSquare(g, centerX, centerY, 92, this.withAlpha(this.theme.starGlow, 0.5F));
        this.drawGlowSquare(g, centerX, centerY, 56, this.withAlpha(this.theme.nebulaSoft, 0.6F));
        this.drawRing(g, centerX, centerY, 72, this.theme.panelEdge, slowRotation, 0.72F);
        this.drawRing(g, centerX, centerY, 52, this.theme.titleAccent, fastRotation, 0.82F);
        this.drawRing(g, centerX, centerY, 30, this.theme.titleHighlight, slowRotation * -0.8, 0.86F);
        this.drawSpokes(g, centerX, centerY, 20, 78, slowRotation, 24, this.withAlpha(this.theme.titleAccent, 0.55F));
        this.drawOrbitSpark(g, centerX, centerY, animationTime, 42.0F, 0.0F);
        this.drawOrbitSpark(g, centerX, centerY, animationTime, 42.0F, 2.09F);
        this.drawOrbitSpark(g, centerX, centerY, animationTime, 42.0F, 4.18F);
        this.drawCrossStar(g, centerX, centerY, 6, this.theme.titleHighlight, this.withAlpha(this.theme.starGlow, 0.82F));
        if (this.creationBurstTicks > 0) {
            // burst runs from 0 to 1 as the countdown falls. For example, 12 ticks left gives 0.5,
            // a ring radius of 26 + 34 = 60, and glow alpha scale 0.95 - 0.4 = 0.55.
            float burst = 1.0F - (float)this.creationBurstTicks / 24.0F;
            int burstRadius = 26 + (int)(burst * 68.0F);
            int burstGlow = this.withAlpha(this.theme.titleHighlight, 0.95F - burst * 0.8F);
            int burstAccent = this.withAlpha(this.theme.titleAccent, 0.78F - burst * 0.7F);
            this.drawRing(g, centerX, centerY, burstRadius, burstGlow, fastRotation, 0.95F - burst * 0.7F);
            this.drawSpokes(g, centerX, centerY, 8, burstRadius + 18, slowRotation * 2.4, 32, burstAccent);
            this.drawGlowSquare(g, centerX, centerY, 24 + (int)(burst * 42.0F), this.withAlpha(this.theme.starGlow, 0.5F - burst * 0.35F));
        }

        if (this.utilityBurstTicks > 0) {
            // Same scheme over 20 ticks: at 10 ticks left the ring radius is 18 + 20 = 38.
            float burst = 1.0F - (float)this.utilityBurstTicks / 20.0F;
            int burstRadius = 18 + (int)(burst * 40.0F);
            int burstGlow = this.withAlpha(this.theme.modeAccent, 0.85F - burst * 0.7F);
            this.drawRing(g, centerX, centerY, burstRadius, burstGlow, slowRotation * -1.6, 0.82F - burst * 0.55F);
            this.drawGlowSquare(g, centerX, centerY, 18 + (int)(burst * 22.0F), this.withAlpha(this.theme.modeAccent, 0.32F - burst * 0.22F));
        }

    }

    /**
     * Shown only in create mode. It draws the title, optional status text, the created skill if it
     * resolves in the registry, and the hold-to-uncreate button.
     */
    private void renderCreatedSkillPanel(GuiGraphics g, int mouseX, int mouseY) {
        int x = this.getCurrentPanelX();
        int y = this.getCurrentPanelY();
        int w = this.getCurrentPanelWidth();
        int h = this.getCurrentPanelHeight();
        this.drawPanel(g, x, y, w, h, this.theme.panelEdge);
        g.drawString(this.font, this.getCreatedSkillPanelTitle(), x + 12, y + 6, this.theme.titleAccent, false);
        String status = this.getCreatedSkillPanelStatusText();
        if (!status.isBlank()) {
            // Status is cut to the panel width minus 88 and right-aligned 12 pixels from the right
            // edge, leaving room for the title on the left.
            String clippedStatus = this.font.plainSubstrByWidth(status, Math.max(0, w - 88));
            g.drawString(this.font, clippedStatus, x + w - 12 - this.font.width(clippedStatus), y + 6, this.theme.textMuted, false);
        }

        ManasSkill currentCreated = this.getCurrentCreatedSkill();
        // currentCreated is null when there is no id or the id is not found in the skill registry;
        // in that case a hint is drawn and no button.
        if (currentCreated == null) {
            g.drawCenteredString(this.font, Component.literal("No created skill"), x + w / 2, y + 38, this.theme.textMuted);
            g.drawCenteredString(this.font, Component.literal("Select a target and hold create"), x + w / 2, y + 52, this.theme.textMuted);
        } else {
            ResourceLocation icon = SkillIconEffective.forSkill(currentCreated);
            if (icon != null) {
                g.fill(x + 12, y + 24, x + 44, y + 56, 856298275);
                g.blit(icon, x + 12, y + 24, 0.0F, 0.0F, 32, 32, 32, 32);
            }

            MutableComponent name = this.getSkillName(currentCreated);
            g.drawString(this.font, this.font.plainSubstrByWidth(name.getString(), 138), x + 52, y + 26, this.theme.titleHighlight, false);
            // The id is non-null here, because currentCreated was looked up from it.
            this.drawScaledText(g, this.getCurrentCreatedSkillId().toString(), x + 52, y + 40, 0.65F, this.theme.textMuted);
            boolean hover = mouseX >= this.getCurrentPanelButtonX() && mouseX <= this.getCurrentPanelButtonX() + this.getCurrentPanelButtonWidth() && mouseY >= this.getCurrentPanelButtonY() && mouseY <= this.getCurrentPanelButtonY() + this.getCurrentPanelButtonHeight();
            float holdProgress = this.getActionHoldProgress(AbstractStarCreationScreen.HoldAction.UNCREATE);
            int bx = this.getCurrentPanelButtonX();
            int by = this.getCurrentPanelButtonY();
            int bw = this.getCurrentPanelButtonWidth();
            int bh = this.getCurrentPanelButtonHeight();
            int base = hover ? this.theme.buttonHover : this.theme.buttonBase;
            g.fill(bx, by, bx + bw, by + bh, base);
            g.fill(bx, by, bx + bw, by + 1, this.theme.buttonEdge);
            g.fill(bx, by + bh - 1, bx + bw, by + bh, this.theme.buttonEdge);
            g.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, this.theme.buttonInner);
            if (holdProgress > 0.0F) {
                int fillWidth = Math.max(1, (int)((float)(bw - 2) * holdProgress));
                g.fill(bx + 1, by + 1, bx + 1 + fillWidth, by + bh - 1, this.withAlpha(this.theme.titleHighlight, 0.38F));
            }

            g.drawCenteredString(this.font, Component.literal(this.holdAction == AbstractStarCreationScreen.HoldAction.UNCREATE ? "Hold to uncreate" : "Uncreate"), bx + bw / 2, by + 6, this.theme.textMain);
            // Uncreate fires during rendering once the hold reaches 850 ms, in the same way as the
            // primary button.
            if (this.holdingActionButton && this.holdAction == AbstractStarCreationScreen.HoldAction.UNCREATE && !this.actionTriggered && holdProgress >= 1.0F) {
                this.executeUncreateSelection();
            }

        }
    }

    /**
     * The bordered box is 28 pixels tall, starting 28 pixels below the panel top. The EditBox sits
     * inside it at 36 pixels down and 16 pixels in (see getSearchFieldY and getSearchFieldX).
     */
    private void renderSearchBar(GuiGraphics g) {
        int x = this.getListX() + 10;
        int y = this.getListY() + PANEL_HEADER_HEIGHT + 10;
        int w = this.getListWidth() - 24;
        int h = 28;
        g.drawString(this.font, this.getListLabel(), this.getListX() + 12, this.getListY() + 6, this.theme.textMain, false);
        g.fill(x, y, x + w, y + h, this.theme.searchOuter);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, this.theme.searchInner);
        g.drawString(this.font, this.getSearchLabel(), x + 8, y - 10, this.theme.titleHighlight, false);
    }

    /**
     * Drawn only when the list overflows. For example, 18 entries on a 142-pixel track give a
     * thumb of max(16, 142 * 9 / 18) = 71 pixels; at listStartIndex 9 the thumb sits at y + 71 * 9
     * / 9 = y + 71.
     */
    private void renderScrollBar(GuiGraphics g, int mouseX, int mouseY) {
        if (this.filtered.size() > LIST_VISIBLE) {
            int x = this.getScrollBarX();
            int y = this.getScrollBarY();
            int h = this.getScrollBarHeight();
            int thumbHeight = Math.max(16, h * LIST_VISIBLE / this.filtered.size());
            int thumbY = y + (h - thumbHeight) * this.listStartIndex / Math.max(1, this.filtered.size() - LIST_VISIBLE);
            boolean hover = mouseX >= x && mouseY >= thumbY && mouseX < x + 6 && mouseY < thumbY + thumbHeight;
            g.fill(x, y, x + 6, y + h, 2047743524);
            g.fill(x, thumbY, x + 6, thumbY + thumbHeight, hover ? this.theme.titleHighlight : this.theme.titleAccent);
            g.fill(x + 1, thumbY + 1, x + 5, thumbY + thumbHeight - 1, this.theme.starGlow);
        }
    }

    /**
     * Three nested fills (outer, inset 2, inset 4), then a 1-pixel border in the given edge colour
     * and a 10-pixel banner strip 6 pixels from the top.
     */
    private void drawPanel(GuiGraphics g, int x, int y, int w, int h, int edge) {
        g.fill(x, y, x + w, y + h, this.theme.panelOuter);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, this.theme.panelInner);
        g.fill(x + 4, y + 4, x + w - 4, y + h - 4, this.theme.panelDeep);
        g.fill(x, y, x + w, y + 1, edge);
        g.fill(x, y + h - 1, x + w, y + h, edge);
        g.fill(x, y, x + 1, y + h, edge);
        g.fill(x + w - 1, y, x + w, y + h, edge);
        g.fill(x + 6, y + 6, x + w - 6, y + 16, this.theme.panelBanner);
    }

    /**
     * Divides the position by the scale so the text lands at the given unscaled point. For
     * example, x = 100 at 0.7 is drawn at 142 in scaled space, about 99 on screen. The pose is
     * restored afterwards so later drawing is not scaled.
     */
    private void drawScaledText(GuiGraphics g, String text, int x, int y, float scale, int color) {
        g.pose().pushPose();
        g.pose().scale(scale, scale, 1.0F);
        g.drawString(this.font, text, (int)((float)x / scale), (int)((float)y / scale), color, false);
        g.pose().popPose();
    }

    /**
     * Does nothing before init has created the field. It is called after every list panel move.
     */
    private void updateSearchFieldPosition() {
        if (this.searchField != null) {
            this.searchField.setX(this.getSearchFieldX());
            this.searchField.setY(this.getSearchFieldY());
            this.searchField.setWidth(this.getSearchFieldWidth());
        }

    }

    /**
     * Always false without a selection. Outside create mode any selection can be used; in create
     * mode it needs no recorded created skill unless canCreateWhileSkillActive allows one.
     */
    private boolean canActivateSelection() {
        if (this.selectedSkill == null) {
            return false;
        } else {
            return !this.isCreateMode() || this.getCurrentCreatedSkillId() == null || this.canCreateWhileSkillActive();
        }
    }

    private ManasSkill getCurrentCreatedSkill() {
        ResourceLocation currentId = this.getCurrentCreatedSkillId();
        return currentId != null ? SkillAPI.getSkillRegistry().get(currentId) : null;
    }

    /**
     * Linear from 0 to 1 over 850 ms and capped at 1. It reads 0 for a different button's hold or
     * when no start time is recorded.
     */
    private float getActionHoldProgress(AbstractStarCreationScreen.HoldAction target) {
        if (this.holdingActionButton && this.holdAction == target && this.actionHoldStartedAt > 0L) {
            long elapsed = System.currentTimeMillis() - this.actionHoldStartedAt;
            return Math.min(1.0F, (float)elapsed / 850.0F);
        } else {
            return 0.0F;
        }
    }

    /**
     * actionTriggered is set on success, so later frames of the same hold do nothing.
     */
    private void executePrimarySelection() {
        if (!this.actionTriggered && this.selectedSkill != null && this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null) {
            int selectedIndex = this.indexOfSkillInMenu(this.selectedSkill);
            if (selectedIndex >= 0 && selectedIndex < this.getSkillOptions().size()) {
                // The click is applied to the client-side menu first; the server only receives it
                // when that call returns true.
                if (this.menu.clickMenuButton(this.minecraft.player, selectedIndex)) {
                    this.actionTriggered = true;
                    this.holdingActionButton = false;
                    this.holdAction = AbstractStarCreationScreen.HoldAction.NONE;
                    this.actionHoldStartedAt = 0L;
                    // In create mode the new id is recorded locally at once, so the created-skill
                    // panel shows it without waiting for the server.
                    if (this.isCreateMode()) {
                        ResourceLocation selectedId = this.getSkillId(this.selectedSkill);
                        if (selectedId != null) {
                            this.setCurrentCreatedSkillId(selectedId);
                        }

                        this.creationBurstTicks = 24;
                    }

                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, selectedIndex);
                }

            }
        }
    }

    /**
     * Uses button id -100, which lies outside the 0-based skill index range used by the primary
     * action. Success clears the hold, notifies the subclass and sends the id to the server.
     */
    private void executeUncreateSelection() {
        if (!this.actionTriggered && this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null) {
            if (this.menu.clickMenuButton(this.minecraft.player, -100)) {
                this.actionTriggered = true;
                this.holdingActionButton = false;
                this.holdAction = AbstractStarCreationScreen.HoldAction.NONE;
                this.actionHoldStartedAt = 0L;
                this.onClientUncreateSuccess();
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, -100);
            }

        }
    }

    /**
     * Also resets actionTriggered so the next press can fire again.
     */
    private void cancelHoldAction() {
        this.holdingActionButton = false;
        this.holdAction = AbstractStarCreationScreen.HoldAction.NONE;
        this.actionHoldStartedAt = 0L;
        this.actionTriggered = false;
    }

    /**
     * Places only panels still marked with the sentinel. For example, with a window 960 wide the
     * list panel goes to 480 - 112 - 12 - 316 = 40 and the detail panel to 480 + 112 + 12 = 604,
     * on either side of the 224-pixel centre panel.
     */
    private void initializePanelPositions() {
        int centerHalf = this.getCurrentPanelWidth() / 2;
        if (this.listPanelX == Integer.MIN_VALUE || this.listPanelY == Integer.MIN_VALUE) {
            this.listPanelX = this.width / 2 - centerHalf - COLUMN_GAP - LIST_PANEL_WIDTH;
            // Roughly centres the list panel vertically, but never above 58 pixels, which keeps
            // room for the title lines drawn 34 pixels above it.
            this.listPanelY = Math.max(58, this.height / 2 - 112);
        }

        if (this.detailPanelX == Integer.MIN_VALUE || this.detailPanelY == Integer.MIN_VALUE) {
            this.detailPanelX = this.width / 2 + centerHalf + COLUMN_GAP;
            // The detail panel is 4 pixels shorter than the list panel and starts 2 pixels lower,
            // so the two are centred on each other vertically.
            this.detailPanelY = this.listPanelY + 2;
        }

        this.clampPanelsToViewport();
    }

    /**
     * Keeps an 8-pixel margin on the sides and bottom and 24 pixels at the top. When the window is
     * too small, Math.max keeps the upper bound at the minimum, pinning the panel to the top-left
     * margin.
     */
    private void clampPanelsToViewport() {
        this.listPanelX = this.clamp(this.listPanelX, 8, Math.max(8, this.width - this.getListWidth() - 8));
        this.listPanelY = this.clamp(this.listPanelY, 24, Math.max(24, this.height - this.getListHeight() - 8));
        this.detailPanelX = this.clamp(this.detailPanelX, 8, Math.max(8, this.width - this.getDetailWidth() - 8));
        this.detailPanelY = this.clamp(this.detailPanelY, 24, Math.max(24, this.height - this.getDetailHeight() - 8));
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Inclusive bounds over the full panel width and the top 18 pixels.
     */
    private boolean isWithinListHeader(double x, double y) {
        return x >= this.getListX() && x <= this.getListX() + this.getListWidth() && y >= this.getListY() && y <= this.getListY() + PANEL_HEADER_HEIGHT;
    }

    private boolean isWithinDetailHeader(double x, double y) {
        return x >= this.getDetailX() && x <= this.getDetailX() + this.getDetailWidth() && y >= this.getDetailY() && y <= this.getDetailY() + PANEL_HEADER_HEIGHT;
    }

    /**
     * Repeats every 140 time units but is visible only during the first 28, travelling from the
     * start point to start + travel.
     */
    private void drawShootingStar(GuiGraphics g, float animationTime, float offset, int startX, int startY, int travelX, int travelY) {
        float cycle = (animationTime + offset) % 140.0F;
        if (!(cycle > 28.0F)) {
            float progress = cycle / 28.0F;
            int headX = startX + Math.round((float)travelX * progress);
            int headY = startY + Math.round((float)travelY * progress);

            for(int i = 0; i < 10; ++i) {
                float trail = (float)i / 10.0F;
                int trailX = headX - Math.round(18.0F * trail);
                int trailY = headY - Math.round(8.0F * trail);
                // The trail fades from alpha 180 at the head to 36 at the tenth segment. The floor
                // of 20 is never reached with 10 segments.
                int alpha = Math.max(20, 180 - i * 16);
                // Keeps the accent's RGB and replaces only its alpha.
                int color = alpha << 24 | this.theme.titleAccent & 16777215;
                g.fill(trailX, trailY, trailX + 2, trailY + 1, color);
            }

            this.drawCrossStar(g, headX, headY, 2, this.theme.titleHighlight, this.withAlpha(this.theme.starGlow, 0.85F));
        }
    }

    /**
     * Moves on an ellipse flattened to 0.45 of the radius vertically. The three phases used by the
     * sigil are spaced about a third of a turn apart.
     */
    private void drawOrbitSpark(GuiGraphics g, int centerX, int centerY, float animationTime, float radius, float phase) {
        double angle = (double)(animationTime * 0.08F + phase);
        int x = centerX + (int)Math.round(Math.cos(angle) * (double)radius);
        int y = centerY + (int)Math.round(Math.sin(angle) * (double)radius * 0.45);
        this.drawCrossStar(g, x, y, 1, this.theme.titleHighlight, this.withAlpha(this.theme.starGlow, 0.55F));
    }

    /**
     * A square of side 2 * radius, with a half-size square in the same colour at 0.65 of its alpha
     * layered on top for a brighter core.
     */
    private void drawGlowSquare(GuiGraphics g, int centerX, int centerY, int radius, int color) {
        g.fill(centerX - radius, centerY - radius, centerX + radius, centerY + radius, color);
        g.fill(centerX - radius / 2, centerY - radius / 2, centerX + radius / 2, centerY + radius / 2, this.withAlpha(color, 0.65F));
    }

    /**
     * Draws 56 single-pixel dots on an ellipse flattened to 0.56 vertically, starting at the given
     * rotation angle.
     */
    private void drawRing(GuiGraphics g, int centerX, int centerY, int radius, int color, double rotation, float alphaScale) {
        int segments = 56;

        for(int i = 0; i < segments; ++i) {
            double angle = rotation + 6.283185307179586 * (double)i / (double)segments;
            int px = centerX + (int)Math.round(Math.cos(angle) * (double)radius);
            int py = centerY + (int)Math.round(Math.sin(angle) * (double)radius * 0.56);
            g.fill(px, py, px + 1, py + 1, this.withAlpha(color, alphaScale));
        }

    }

    /**
     * Each spoke runs between the inner and outer radius on the same 0.56-flattened ellipse as
     * drawRing, so spokes line up with the rings.
     */
    private void drawSpokes(GuiGraphics g, int centerX, int centerY, int innerRadius, int outerRadius, double rotation, int count, int color) {
        for(int i = 0; i < count; ++i) {
            double angle = rotation + 6.283185307179586 * (double)i / (double)count;
            int startX = centerX + (int)Math.round(Math.cos(angle) * (double)innerRadius);
            int startY = centerY + (int)Math.round(Math.sin(angle) * (double)innerRadius * 0.56);
            int endX = centerX + (int)Math.round(Math.cos(angle) * (double)outerRadius);
            int endY = centerY + (int)Math.round(Math.sin(angle) * (double)outerRadius * 0.56);
            this.drawLine(g, startX, startY, endX, endY, color);
        }

    }

    /**
     * Plots one pixel per step along the longer axis. For example, (0,0) to (3,0) gives steps = 3
     * and four pixels; coinciding endpoints plot a single pixel.
     */
    private void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (steps <= 0) {
            g.fill(x0, y0, x0 + 1, y0 + 1, color);
        } else {
            for(int i = 0; i <= steps; ++i) {
                float t = (float)i / (float)steps;
                int x = Math.round((float)x0 + (float)(x1 - x0) * t);
                int y = Math.round((float)y0 + (float)(y1 - y0) * t);
                g.fill(x, y, x + 1, y + 1, color);
            }

        }
    }

    /**
     * Arms reach size pixels each way in the glow colour, with a 3x3 core on top. Size 2 gives
     * 5-pixel arms.
     */
    private void drawCrossStar(GuiGraphics g, int x, int y, int size, int color, int glow) {
        g.fill(x - size, y, x + size + 1, y + 1, glow);
        g.fill(x, y - size, x + 1, y + size + 1, glow);
        g.fill(x - 1, y - 1, x + 2, y + 2, color);
    }

    /**
     * Scales only the alpha byte, clamped to 0..255. For example, 0x80FFFFFF at 0.5 becomes
     * 0x40FFFFFF.
     */
    private int withAlpha(int color, float alphaScale) {
        int alpha = color >>> 24 & 255;
        int scaledAlpha = Math.max(0, Math.min(255, Math.round((float)alpha * alphaScale)));
        return scaledAlpha << 24 | color & 16777215;
    }

    private int getListX() {
        return this.listPanelX;
    }

    private int getListY() {
        return this.listPanelY;
    }

    private int getListWidth() {
        return LIST_PANEL_WIDTH;
    }

    private int getListHeight() {
        return LIST_PANEL_HEIGHT;
    }

    private int getDetailX() {
        return this.detailPanelX;
    }

    private int getDetailY() {
        return this.detailPanelY;
    }

    private int getDetailWidth() {
        return DETAIL_PANEL_WIDTH;
    }

    private int getDetailHeight() {
        return DETAIL_PANEL_HEIGHT;
    }

    /**
     * The sigil stays at the window centre horizontally and does not follow dragged panels.
     */
    private int getSigilCenterX() {
        return this.width / 2;
    }

    /**
     * Sits 26 pixels above the vertical centre but never higher than 110.
     */
    private int getSigilCenterY() {
        return Math.max(110, this.height / 2 - 26);
    }

    /**
     * Places the box 16 pixels in from the panel's left edge and 270 pixels wide.
     */
    private int getSearchFieldX() {
        return this.getListX() + 16;
    }

    private int getSearchFieldY() {
        return this.getListY() + PANEL_HEADER_HEIGHT + 18;
    }

    private int getSearchFieldWidth() {
        return this.getListWidth() - 46;
    }

    /**
     * A 6-pixel track 12 pixels in from the right edge, starting at the first row. Its 142-pixel
     * height is close to nine 16-pixel rows.
     */
    private int getScrollBarX() {
        return this.getListX() + this.getListWidth() - 12;
    }

    private int getScrollBarY() {
        return this.getListY() + PANEL_HEADER_HEIGHT + 46;
    }

    private int getScrollBarHeight() {
        return 142;
    }

    /**
     * Sits in the bottom-right corner of the detail panel with a 14-pixel right margin (126 - 112)
     * and a 6-pixel bottom margin (26 - 20).
     */
    private int getActionX() {
        return this.getDetailX() + this.getDetailWidth() - 126;
    }

    private int getActionY() {
        return this.getDetailY() + this.getDetailHeight() - 26;
    }

    private int getActionWidth() {
        return 112;
    }

    private int getActionHeight() {
        return 20;
    }

    /**
     * Same x and width as the created-skill panel, placed 10 pixels below it.
     */
    private int getSecondaryActionX() {
        return this.getCurrentPanelX();
    }

    private int getSecondaryActionY() {
        return this.getCurrentPanelY() + this.getCurrentPanelHeight() + 10;
    }

    private int getSecondaryActionWidth() {
        return this.getCurrentPanelWidth();
    }

    private int getSecondaryActionHeight() {
        return 72;
    }

    /**
     * A 224-pixel panel centred horizontally, placed 62 pixels below the sigil centre.
     */
    private int getCurrentPanelX() {
        return this.width / 2 - 112;
    }

    private int getCurrentPanelY() {
        return this.getSigilCenterY() + 62;
    }

    private int getCurrentPanelWidth() {
        return 224;
    }

    private int getCurrentPanelHeight() {
        return 92;
    }

    /**
     * The button spans 118 to 208 pixels across and 64 to 82 pixels down inside the panel, leaving
     * the left side for the icon and name.
     */
    private int getCurrentPanelButtonX() {
        return this.getCurrentPanelX() + 118;
    }

    private int getCurrentPanelButtonY() {
        return this.getCurrentPanelY() + 64;
    }

    private int getCurrentPanelButtonWidth() {
        return 90;
    }

    private int getCurrentPanelButtonHeight() {
        return 18;
    }

    private boolean isCreateMode() {
        return this.getMenuMode() == 0;
    }

    private boolean showsCreatedSkillPanel() {
        return this.isCreateMode();
    }

    /**
     * Only reports a hit when the scrollbar is shown, that is when the list overflows.
     */
    private boolean clickedScrollBar(double mouseX, double mouseY) {
        if (this.filtered.size() <= LIST_VISIBLE) {
            return false;
        } else {
            int x = this.getScrollBarX();
            int y = this.getScrollBarY();
            int h = this.getScrollBarHeight();
            return mouseX >= x && mouseX < x + 6 && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * Moves the start by the truncated negative delta, clamped to 0..size-9, and only when the
     * list overflows.
     */
    private void scrollByDelta(double deltaY) {
        if (deltaY != 0.0 && this.filtered.size() > LIST_VISIBLE) {
            this.listStartIndex = Math.max(0, Math.min(this.filtered.size() - LIST_VISIBLE, this.listStartIndex + (int)(-deltaY)));
        }

    }

    /**
     * Tells the shared hold fields whether no hold, the primary button or the uncreate button is
     * being held.
     */
    private static enum HoldAction {
        NONE,
        PRIMARY,
        UNCREATE;
    }

    /**
     * ARGB colour set read directly by the enclosing screen; the outer class can see its private
     * fields.
     */
    protected static final class Theme {
        private final int pageBackground;
        private final int nebulaLarge;
        private final int nebulaMid;
        private final int nebulaSoft;
        private final int nebulaHighlight;
        private final int panelOuter;
        private final int panelInner;
        private final int panelDeep;
        private final int panelBanner;
        private final int panelEdge;
        private final int searchOuter;
        private final int searchInner;
        private final int rowIdle;
        private final int rowIdleEdge;
        private final int rowHover;
        private final int rowHoverEdge;
        private final int rowSelected;
        private final int rowSelectedEdge;
        private final int buttonBase;
        private final int buttonHover;
        private final int buttonInner;
        private final int buttonInnerHover;
        private final int buttonEdge;
        private final int titleAccent;
        private final int titleHighlight;
        private final int modeAccent;
        private final int textMain;
        private final int textMuted;
        private final int starColor;
        private final int starGlow;

        protected Theme(int pageBackground, int nebulaLarge, int nebulaMid, int nebulaSoft, int nebulaHighlight, int panelOuter, int panelInner, int panelDeep, int panelBanner, int panelEdge, int searchOuter, int searchInner, int rowIdle, int rowIdleEdge, int rowHover, int rowHoverEdge, int rowSelected, int rowSelectedEdge, int buttonBase, int buttonHover, int buttonInner, int buttonInnerHover, int buttonEdge, int titleAccent, int titleHighlight, int modeAccent, int textMain, int textMuted, int starColor, int starGlow) {
            this.pageBackground = pageBackground;
            this.nebulaLarge = nebulaLarge;
            this.nebulaMid = nebulaMid;
            this.nebulaSoft = nebulaSoft;
            this.nebulaHighlight = nebulaHighlight;
            this.panelOuter = panelOuter;
            this.panelInner = panelInner;
            this.panelDeep = panelDeep;
            this.panelBanner = panelBanner;
            this.panelEdge = panelEdge;
            this.searchOuter = searchOuter;
            this.searchInner = searchInner;
            this.rowIdle = rowIdle;
            this.rowIdleEdge = rowIdleEdge;
            this.rowHover = rowHover;
            this.rowHoverEdge = rowHoverEdge;
            this.rowSelected = rowSelected;
            this.rowSelectedEdge = rowSelectedEdge;
            this.buttonBase = buttonBase;
            this.buttonHover = buttonHover;
            this.buttonInner = buttonInner;
            this.buttonInnerHover = buttonInnerHover;
            this.buttonEdge = buttonEdge;
            this.titleAccent = titleAccent;
            this.titleHighlight = titleHighlight;
            this.modeAccent = modeAccent;
            this.textMain = textMain;
            this.textMuted = textMuted;
            this.starColor = starColor;
            this.starGlow = starGlow;
        }
    }

    /**
     * The list and detail panels sit on either side of the centre panel with a gap, sized by the
     * wider of the two. This gives 2 * (112 + 12 + 316) = 880.
     */
    @Override
    public int fitWidth() {
        int centerHalf = getCurrentPanelWidth() / 2;
        return 2 * (centerHalf + COLUMN_GAP + Math.max(LIST_PANEL_WIDTH, DETAIL_PANEL_WIDTH));
    }

    /**
     * The sigil centre is height/2 - 26 and the lowest panel ends belowSigil below it, so fitting
     * requires height >= 2 * (belowSigil - 26). Without the standalone panel this gives max(260,
     * 256) = 260; with it, 2 * (236 - 26) = 420.
     */
    @Override
    public int fitHeight() {
        int belowSigil = 62 + getCurrentPanelHeight();
        if (this.showsSecondaryActionButton() && this.rendersSecondaryActionAsStandalonePanel()) {
            belowSigil += 10 + this.getSecondaryActionHeight();
        }
        return Math.max(SCREEN_HEIGHT, 2 * (belowSigil - 26));
    }
}
