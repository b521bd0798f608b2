package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.RaphaelAlterationMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.client.screen.templates.IScrollBar;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import lombok.Generated;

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

import org.jetbrains.annotations.Nullable;

public class RaphaelAlterationScreen extends AbstractContainerScreen<RaphaelAlterationMenu> implements GuiScaleFit.Sized, IScrollBar {
    private static final int PAGE_BG = 0xCC060814;
    private static final int PANEL_FILL = 0xCC10182B;
    private static final int PANEL_EDGE = 0xE8E6C46A;
    private static final int PANEL_GLOW = 0x6655D4C1;
    private static final int SEARCH_FILL = 0xAA16243D;
    private static final int SEARCH_INNER = 0xCC0B1423;
    private static final int BUTTON_READY = 0xD9B6872E;
    private static final int BUTTON_READY_HOVER = 0xF1D7A246;
    private static final int BUTTON_LOCKED = 0xCC4A3B2B;
    private static final int TEXT_MAIN = 0xFFF7F1DB;
    private static final int TEXT_SUB = 0xFFE2C980;
    private static final int TEXT_MUTED = 0xFF8FB5BE;
    private static final int GREEN = 0xFF8EF0B1;
    private static final int RED = 0xFFFF7F84;
    private static final int GOLD = 0xFFE7BF63;
    private static final int GOLD_SOFT = 0x99DDA54B;
    private static final int TEAL = 0xFF58E2D1;
    private static final int TEAL_SOFT = 0x3358E2D1;
    private static final int LIST_VISIBLE_COUNT = 9;
    private static final int LIST_PANEL_WIDTH = 312;
    private static final int LIST_PANEL_HEIGHT = 218;
    private static final int DETAIL_PANEL_WIDTH = 224;
    private static final int DETAIL_PANEL_HEIGHT = 214;
    private static final int PANEL_HEADER_HEIGHT = 18;
    private static final long ACTION_HOLD_MILLIS = 900L;
    private static final int GEAR_SIZE = 16;
    private static final int SETTINGS_WIDTH = 164;
    private static final int SETTINGS_HEIGHT = 128;
    private static final MenuPalette[] RAPHAEL_PALETTES = new MenuPalette[]{
            new MenuPalette("Gold", 0xFFF7F1DB, 0xFFE2C980, 0xFF8FB5BE, 0xE8E6C46A, 0x5576E5D7, 0xFFE7BF63, 0xD9B6872E, 0xF1D7A246, 0xCC4A3B2B),
            new MenuPalette("Azure", 0xFFEAF6FF, 0xFF7ED6FF, 0xFF8EB8D4, 0xFF63C8FF, 0x5551A4FF, 0xFF5ED7FF, 0xFF397BC8, 0xFF58A9E6, 0xCC304565),
            new MenuPalette("Violet", 0xFFF6EEFF, 0xFFC89CFF, 0xFFB29BCB, 0xFFD68BFF, 0x555E45D3, 0xFFE59BFF, 0xFF8452BF, 0xFF9C67D1, 0xCC48355E),
            new MenuPalette("Verdant", 0xFFF0FFF5, 0xFF8BF1B8, 0xFF90C7AA, 0xFF73E4AE, 0x5544C99E, 0xFF91FFCD, 0xFF458765, 0xFF63A882, 0xCC365444)
    };


    private float scrollOffset;
    protected boolean scrolling;
    private int listStartIndex;
    private List<ManasSkill> filtered = new ArrayList<>();
    private ManasSkill selectedSkill;
    private int textStartIndex;
    private EditBox searchField;
    private String nameFilter = "";
    private int listPanelX = Integer.MIN_VALUE;
    private int listPanelY = Integer.MIN_VALUE;
    private int detailPanelX = Integer.MIN_VALUE;
    private int detailPanelY = Integer.MIN_VALUE;
    private boolean draggingListPanel;
    private boolean draggingDetailPanel;
    private int panelDragOffsetX;
    private int panelDragOffsetY;
    private boolean holdingActionButton;
    private long actionHoldStartedAt;
    private boolean actionTriggered;
    private boolean settingsOpen;

    public RaphaelAlterationScreen(RaphaelAlterationMenu pMenu, Inventory pPlayerInventory, Component pTitle) {
        super(pMenu, pPlayerInventory, pMenu.getAbility().getName());
        this.imageWidth = 468;
        this.imageHeight = 248;
    }


    @Override
    protected void init() {
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        super.init();
        this.leftPos = 0;
        this.topPos = 0;
        this.scrollOffset = 0.0F;
        this.listStartIndex = 0;
        this.initializePanelPositions();
        int searchX = this.getListX() + 16;
        int searchY = this.getListY() + 18;
        int searchWidth = this.getListWidth() - 42;
        this.searchField = new EditBox(this.font, searchX, searchY, searchWidth, 12, Component.empty());
        this.searchField.setBordered(false);
        this.searchField.setTextColor(TEXT_MAIN);
        this.searchField.setTextColorUneditable(TEXT_MAIN);
        this.searchField.setMaxLength(64);
        this.searchField.setHint(Component.literal("Search alteration"));
        this.searchField.setResponder(s -> {
            this.nameFilter = s;
            this.setScrollOffset(0.0F);
            this.setListStartIndex(0);
            this.updateFilteredSkills();
        });
        this.addRenderableWidget(this.searchField);
        if (this.nameFilter == null) {
            this.nameFilter = "";
        } else {
            this.searchField.setValue(this.nameFilter);
        }

        this.updateFilteredSkills();
        this.updateSearchFieldPosition();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        super.render(guiGraphics, pMouseX, pMouseY, pPartialTick);
        this.renderTooltip(guiGraphics, pMouseX, pMouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float pPartialTick, int mX, int mY) {
        int sigilCenterX = this.getSigilCenterX();
        int sigilCenterY = this.getSigilCenterY();
        this.renderCosmicBackdrop(guiGraphics, 0, 0, this.width, this.height);
        this.renderSigil(guiGraphics, sigilCenterX, sigilCenterY, 96, pPartialTick);
        this.renderPanel(guiGraphics, this.getListX(), this.getListY(), this.getListWidth(), this.getListHeight(), PANEL_FILL, PANEL_EDGE);
        this.renderPanel(guiGraphics, this.getDetailX(), this.getDetailY(), this.getDetailWidth(), this.getDetailHeight(), 0xD2131C30, 0xE6E8D39A);
        this.renderSearchBar(guiGraphics);
        this.renderSkillList(guiGraphics, mX, mY);
        this.renderDetail(guiGraphics, mX, mY);
        this.renderActionButton(guiGraphics, mX, mY);
        this.renderScrollBar(guiGraphics, mX, mY);
        this.renderSigilTooltip(guiGraphics, mX, mY, sigilCenterX, sigilCenterY);
        this.renderStyleGear(guiGraphics, mX, mY);
        this.renderStylePanel(guiGraphics, mX, mY);
    }

    @Override
    public void renderLabels(GuiGraphics pGuiGraphics, int pMouseX, int pMouseY) {
        MenuPalette palette = this.getCurrentPalette();
        pGuiGraphics.drawString(this.font, "ALTERATION ARCHIVE", 28, 18, palette.titleColor, false);
        pGuiGraphics.drawString(this.font, "Synthesis matrix", 28, 30, palette.mutedColor, false);
        pGuiGraphics.drawString(this.font, "Hold the seal to complete the alteration", 28, 42, palette.subtitleColor, false);
    }

    protected void renderCosmicBackdrop(GuiGraphics g, int x, int y, int w, int h) {
        long time = System.currentTimeMillis();
        g.fill(x, y, x + w, y + h, this.applyOpacity(PAGE_BG));
        for (int yy = 0; yy < h; yy += 4) {
            float wave = (float) Math.sin((yy * 0.14F) + (time / 640.0D));
            int alpha = 10 + (int) ((wave + 1.0F) * 7.0F);
            g.fill(x, y + yy, x + w, y + yy + 2, this.applyEffectOpacity((alpha << 24) | 0x0007111D));
        }

        drawGlowSquare(g, x + w - 92, y + 36, 72, 0x1A6DE7DA);
        drawGlowSquare(g, x + w - 146, y + 154, 58, 0x164CA4FF);
        drawGlowSquare(g, x + 84, y + 64, 42, 0x104F7FD6);
        drawGlowSquare(g, x + 286, y + 128, 36, 0x1840B2C3);
    }

    protected void renderSigil(GuiGraphics g, int centerX, int centerY, int radius, float partialTick) {
        MenuPalette palette = this.getCurrentPalette();
        long time = System.currentTimeMillis();
        double slowRotation = (time % 24000L) * 0.015D;
        double fastRotation = (time % 16000L) * -0.022D;
        double innerRotation = (time % 12000L) * 0.04D;
        double outerRotation = (time % 18000L) * -0.03D;

        drawGlowSquare(g, centerX, centerY, radius + 22, 0x1045C7B1);
        drawGlowSquare(g, centerX, centerY, radius + 8, 0x125AB2FF);
        drawGlowSquare(g, centerX, centerY, radius - 10, 0x0FDEA43F);

        drawRing(g, centerX, centerY, radius, 2, palette.highlightColor, outerRotation, 0.58F);
        drawRing(g, centerX, centerY, radius - 18, 1, palette.titleColor, slowRotation, 0.50F);
        drawRing(g, centerX, centerY, radius - 34, 1, palette.panelEdgeColor, fastRotation, 0.65F);
        drawRing(g, centerX, centerY, radius - 49, 1, palette.subtitleColor, innerRotation, 0.72F);
        drawSpokes(g, centerX, centerY, 18, radius + 6, slowRotation, 15, 0x66F8DD98);
        drawSpokes(g, centerX, centerY, radius - 38, radius + 12, fastRotation, 30, 0x88FFD780);
        drawRuneTicks(g, centerX, centerY, radius - 8, slowRotation * 1.8D, palette.panelEdgeColor);
        drawOrbitDots(g, centerX, centerY, radius - 26, fastRotation, palette.highlightColor);
        drawOrbitDots(g, centerX, centerY, radius - 44, slowRotation, palette.subtitleColor);
        drawCore(g, centerX, centerY, 22);

        if (this.selectedSkill != null) {
            ResourceLocation location = SkillIconEffective.forSkill(this.selectedSkill);
            if (location != null) {
                g.fill(centerX - 20, centerY - 20, centerX + 20, centerY + 20, this.applyOpacity(0xCC1A1A24));
                g.fill(centerX - 21, centerY - 21, centerX + 21, centerY - 20, this.applyEffectOpacity(palette.highlightColor));
                g.fill(centerX - 21, centerY + 20, centerX + 21, centerY + 21, this.applyEffectOpacity(palette.highlightColor));
                g.fill(centerX - 21, centerY - 21, centerX - 20, centerY + 21, this.applyEffectOpacity(palette.highlightColor));
                g.fill(centerX + 20, centerY - 21, centerX + 21, centerY + 21, this.applyEffectOpacity(palette.highlightColor));
                g.blit(location, centerX - 16, centerY - 16, 0.0F, 0.0F, 32, 32, 32, 32);
            }
        } else {
            g.drawCenteredString(this.font, Component.literal("No theorem"), centerX, centerY - 4, palette.titleColor);
            g.drawCenteredString(this.font, Component.literal("selected"), centerX, centerY + 6, palette.mutedColor);
        }
    }

    protected void renderPanel(GuiGraphics g, int x, int y, int w, int h, int baseColor, int accentColor) {
        MenuPalette palette = this.getCurrentPalette();
        this.getThemeSettings().opacity();
        int panelEdge = this.applyOpacity(palette.panelEdgeColor);
        g.fill(x, y, x + w, y + h, this.applyOpacity(baseColor));
        g.fill(x, y, x + w, y + 1, panelEdge);
        g.fill(x, y + h - 1, x + w, y + h, panelEdge);
        g.fill(x, y, x + 1, y + h, panelEdge);
        g.fill(x + w - 1, y, x + w, y + h, panelEdge);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, this.applyOpacity(0xD20A1323));
        g.fill(x + 4, y + 4, x + w - 4, y + 16, this.applyOpacity(palette.panelGlowColor));
    }

    protected void renderSearchBar(GuiGraphics g) {
        MenuPalette palette = this.getCurrentPalette();
        int x = this.getListX() + 10;
        int y = this.getListY() + PANEL_HEADER_HEIGHT + 10;
        int w = this.getListWidth() - 24;
        int h = 28;
        g.drawString(this.font, "Alteration targets", this.getListX() + 12, this.getListY() + 6, palette.titleColor, false);
        g.fill(x, y, x + w, y + h, this.applyOpacity(SEARCH_FILL));
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, this.applyOpacity(SEARCH_INNER));
        g.drawString(this.font, "Search alteration", x + 8, y - 10, palette.subtitleColor, false);
    }

    protected void renderSkillList(GuiGraphics g, int mX, int mY) {
        MenuPalette palette = this.getCurrentPalette();
        int start = this.getListStartIndex();
        int end = Math.min(start + this.getScrollBarRenderCount(), this.filtered.size());

        for (int i = start; i < end; ++i) {
            int rowY = this.getListY() + PANEL_HEADER_HEIGHT + 46 + (i - start) * 16;
            int rowX = this.getListX() + 10;
            int rowW = this.getListWidth() - 24;
            int rowH = 14;
            boolean hover = mX >= rowX && mY >= rowY && mX < rowX + rowW && mY < rowY + rowH;
            boolean selected = this.selectedSkill == this.filtered.get(i);
            int rowColor = this.applyOpacity(selected ? 0xD62A2741 : hover ? 0xC51D2138 : 0x9E101928);
            int edgeColor = selected ? this.applyOpacity(palette.highlightColor) : this.applyOpacity(hover ? 0xAA7DD8CF : 0x664A5C75);
            g.fill(rowX, rowY, rowX + rowW, rowY + rowH, rowColor);
            g.fill(rowX, rowY, rowX + rowW, rowY + 1, edgeColor);
            g.fill(rowX, rowY + rowH - 1, rowX + rowW, rowY + rowH, edgeColor);
            if (selected) {
                g.fill(rowX, rowY, rowX + 2, rowY + rowH, this.applyOpacity(palette.highlightColor));
            }

            MutableComponent name = getSkillName(this.filtered.get(i));
            g.drawString(this.font, name, rowX + 6, rowY + 3, selected ? TEXT_MAIN : 0xFFE9EDF7, false);
        }
    }

    protected void renderDetail(GuiGraphics g, int mouseX, int mouseY) {
        MenuPalette palette = this.getCurrentPalette();
        int x = this.getDetailX();
        int y = this.getDetailY();
        int w = this.getDetailWidth();
        int h = this.getDetailHeight();
        if (this.selectedSkill == null) {
            g.drawString(this.font, "Requirement theorem", x + 16, y + 6, palette.titleColor, false);
            g.drawCenteredString(this.font, Component.literal("Select an alteration target"), x + w / 2, y + 58, palette.subtitleColor);
            g.drawCenteredString(this.font, Component.literal("to open the synthesis theorem"), x + w / 2, y + 72, palette.mutedColor);
        } else {
            MutableComponent name = getSkillName(this.selectedSkill);
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedSkill);
            boolean ready = this.areRequirementsSatisfied();
            g.drawString(this.font, "Requirement theorem", x + 16, y + 6, TEXT_MAIN, false);
            g.drawString(this.font, "Requirement theorem", x + 16, y + 6, palette.titleColor, false);
            g.drawString(this.font, name, x + 16, y + 24, palette.titleColor, false);
            if (skillId != null) {
                g.drawString(this.font, skillId.toString(), x + 16, y + 38, palette.mutedColor, false);
            }

            g.drawString(this.font, ready ? "Synthesis theorem stable" : "Synthesis theorem unstable", x + 16, y + 52, ready ? GREEN : RED, false);
            g.drawString(this.font, "Requirements", x + 16, y + 68, palette.subtitleColor, false);
            if (this.minecraft != null && this.minecraft.player != null) {
                List<Component> requirementLines = this.menu.getRequirementLines(this.minecraft.player, this.selectedSkill);
                MutableComponent requirementText = Component.empty();

                for (int i = 0; i < requirementLines.size(); ++i) {
                    if (i > 0) {
                        requirementText.append("\n");
                    }

                    requirementText.append(requirementLines.get(i));
                }

                List<RequirementEntry> entries = this.buildRequirementEntries(requirementLines, w - 36);
                int start = Math.clamp(this.textStartIndex, 0, Math.max(0, entries.size() - 6));
                int end = Math.min(start + 6, entries.size());
                this.textStartIndex = start;

                for (int i = start; i < end; ++i) {
                    RequirementEntry entry = entries.get(i);
                    int lineY = y + 82 + (i - start) * 13;
                    int lineColor = entry.ready ? GREEN : RED;
                    int lineFill = this.applyOpacity(entry.ready ? 0x2B1F7E5B : 0x2BB13B4C);
                    g.fill(x + 14, lineY - 1, x + w - 14, lineY + 10, lineFill);
                    g.drawString(this.font, entry.text, x + 18, lineY, lineColor, false);
                }

                if (mouseX >= x + 14 && mouseX <= x + w - 14 && mouseY >= y + 66 && mouseY <= y + h - 44) {
                    this.setTooltipForNextRenderPass(this.hoverRequirementText(requirementText));
                }
            }
        }
    }

    protected void renderActionButton(GuiGraphics g, int mouseX, int mouseY) {
        if (this.selectedSkill != null) {
            MenuPalette palette = this.getCurrentPalette();
            int x = this.getActionX();
            int y = this.getActionY();
            int w = this.getActionWidth();
            int h = this.getActionHeight();
            boolean ready = this.areRequirementsSatisfied();
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
            float holdProgress = this.getActionHoldProgress();
            int color = ready
                    ? hover
                    ? this.applyOpacity(palette.buttonHoverColor)
                    : this.applyOpacity(palette.buttonReadyColor)
                    : this.applyOpacity(hover ? 0xD7604B32 : palette.buttonLockedColor);
            g.fill(x, y, x + w, y + h, color);
            g.fill(x, y, x + w, y + 1, this.applyOpacity(ready ? 0xFFFFEEBA : 0xFFEBC898));
            g.fill(x, y + h - 1, x + w, y + h, this.applyOpacity(ready ? palette.highlightColor : 0xFFB5844E));
            g.fill(x + 2, y + 2, x + w - 2, y + h - 2, this.applyOpacity(ready ? 0x80261B0B : 0x88332118));
            if (ready && holdProgress > 0.0F) {
                int fillWidth = Math.max(1, (int) ((w - 4) * holdProgress));
                g.fill(x + 2, y + 2, x + 2 + fillWidth, y + h - 2, this.applyOpacity(0x70FFF0B2));
            }

            String text = ready ? (this.holdingActionButton ? "Hold to synthesize" : "Press and hold to synthesize") : "Requirements incomplete";
            int textColor = ready ? palette.titleColor : 0xFFF0D8B1;
            g.drawCenteredString(this.font, Component.literal(text), x + w / 2, y + 8, textColor);
            if (ready && this.holdingActionButton && !this.actionTriggered && holdProgress >= 1.0F) {
                this.executeAlterationSelection();
            }
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int x, int y) {
        if (this.selectedSkill != null && x >= this.getActionX() && x <= this.getActionX() + this.getActionWidth() && y >= this.getActionY() && y <= this.getActionY() + this.getActionHeight()) {
            guiGraphics.renderTooltip(this.font, this.areRequirementsSatisfied() ? Component.literal("Hold the synthesis seal to confirm the alteration.") : Component.literal("All listed requirements must resolve before synthesis."), x, y);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int pButton) {
        if (pButton != 0) {
            return super.mouseClicked(x, y, pButton);
        } else if (this.isWithinGearButton(x, y)) {
            this.settingsOpen = !this.settingsOpen;
            return true;
        } else if (this.settingsOpen && this.handleSettingsClick(x, y)) {
            return true;
        } else if (this.isWithinListHeader(x, y)) {
            this.draggingListPanel = true;
            this.panelDragOffsetX = (int) x - this.listPanelX;
            this.panelDragOffsetY = (int) y - this.listPanelY;
            this.setFocused(this.searchField);
            return true;
        } else if (this.isWithinDetailHeader(x, y)) {
            this.draggingDetailPanel = true;
            this.panelDragOffsetX = (int) x - this.detailPanelX;
            this.panelDragOffsetY = (int) y - this.detailPanelY;
            return true;
        } else if (this.clickedScrollBar(x, y)) {
            return true;
        } else {
            if (!this.searchField.isHovered()) {
                this.searchField.setFocused(false);
            }

            if (this.selectedSkill != null && x >= this.getActionX() && x <= this.getActionX() + this.getActionWidth() && y >= this.getActionY() && y <= this.getActionY() + this.getActionHeight()) {
                if (this.areRequirementsSatisfied()) {
                    this.holdingActionButton = true;
                    this.actionTriggered = false;
                    this.actionHoldStartedAt = System.currentTimeMillis();
                    return true;
                }

                if (this.minecraft != null && this.minecraft.player != null) {
                    this.minecraft.player.displayClientMessage(Component.literal("Alteration requirements are not complete."), true);
                    return true;
                }
            }

            int start = this.getListStartIndex();
            int end = Math.min(start + this.getScrollBarRenderCount(), this.filtered.size());

            for (int i = start; i < end; ++i) {
                int rowY = this.getListY() + PANEL_HEADER_HEIGHT + 46 + (i - start) * 16;
                int rowX = this.getListX() + 10;
                int rowW = this.getListWidth() - 24;
                if (x >= rowX && y >= rowY && x < rowX + rowW && y < rowY + 14) {
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    this.holdingActionButton = false;
                    this.actionTriggered = false;
                    this.selectedSkill = this.filtered.get(i);
                    this.textStartIndex = 0;
                    return true;
                }
            }

            return super.mouseClicked(x, y, pButton);
        }
    }

    protected void updateFilteredSkills() {
        if (this.nameFilter != null && !this.nameFilter.isEmpty() && !this.nameFilter.isBlank()) {
            this.filtered = new ArrayList<>();
            Predicate<ManasSkill> predicate = instance -> instance.getName().getString().toLowerCase().contains(this.nameFilter.toLowerCase());
            this.filtered.addAll(this.menu.getSkills().stream().filter(predicate).toList());
        } else {
            this.filtered = new ArrayList<>(this.menu.getSkills());
        }

        if (this.filtered.isEmpty()) {
            this.selectedSkill = null;
        } else if (this.selectedSkill == null || !this.filtered.contains(this.selectedSkill)) {
            this.selectedSkill = this.filtered.get(0);
        }

        this.holdingActionButton = false;
        this.actionTriggered = false;
        this.actionHoldStartedAt = 0L;
        this.textStartIndex = 0;
        this.scrolledScrollBar(0.0);
    }

    @Override
    public boolean mouseScrolled(double mX, double mY, double pDeltaX, double pDeltaY) {
        if (RenderHelper.mouseOver(mX, mY, this.getDetailX() + 14.0, this.getDetailX() + this.getDetailWidth() - 14.0, this.getDetailY() + 66.0, this.getDetailY() + this.getDetailHeight() - 44.0)) {
            this.textStartIndex = Math.max(this.textStartIndex + (int) (-pDeltaY), 0);
        } else {
            this.scrolledScrollBar(pDeltaY);
        }

        return super.mouseScrolled(mX, mY, pDeltaX, pDeltaY);
    }

    @Override
    public boolean mouseDragged(double pMouseX, double pMouseY, int pButton, double pDragX, double pDragY) {
        if (this.draggingListPanel) {
            this.holdingActionButton = false;
            this.listPanelX = (int) pMouseX - this.panelDragOffsetX;
            this.listPanelY = (int) pMouseY - this.panelDragOffsetY;
            this.clampPanelsToViewport();
            this.updateSearchFieldPosition();
            return true;
        } else if (this.draggingDetailPanel) {
            this.holdingActionButton = false;
            this.detailPanelX = (int) pMouseX - this.panelDragOffsetX;
            this.detailPanelY = (int) pMouseY - this.panelDragOffsetY;
            this.clampPanelsToViewport();
            return true;
        } else {
            return this.draggedScrollBar(pMouseY) || super.mouseDragged(pMouseX, pMouseY, pButton, pDragX, pDragY);
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        this.draggingListPanel = false;
        this.draggingDetailPanel = false;
        this.holdingActionButton = false;
        this.actionHoldStartedAt = 0L;
        this.actionTriggered = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int pKeyCode, int pScanCode, int pModifiers) {
        if (this.searchField.keyPressed(pKeyCode, pScanCode, pModifiers)) {
            return true;
        } else if (this.searchField.isFocused() && this.searchField.isVisible() && pKeyCode != 256) {
            return true;
        } else {
            return this.minecraft != null && this.minecraft.options.keySwapOffhand.matches(pKeyCode, pScanCode) || super.keyPressed(pKeyCode, pScanCode, pModifiers);
        }
    }

    private boolean areRequirementsSatisfied() {
        if (this.selectedSkill != null && this.minecraft != null && this.minecraft.player != null) {
            List<Component> lines = this.menu.getRequirementLines(this.minecraft.player, this.selectedSkill);
            return !lines.isEmpty() && lines.stream().allMatch(this::isRequirementLineReady);
        } else {
            return false;
        }
    }

    // A fulfilled requirement line reports its progress as "1/1".
    private boolean isRequirementLineReady(Component line) {
        return line != null && line.getString().startsWith("1/1");
    }

    private float getActionHoldProgress() {
        if (this.holdingActionButton && this.actionHoldStartedAt > 0L) {
            long elapsed = System.currentTimeMillis() - this.actionHoldStartedAt;
            return Math.min(1.0F, elapsed / 900.0F);
        } else {
            return 0.0F;
        }
    }

    private void executeAlterationSelection() {
        if (!this.actionTriggered && this.minecraft != null && this.minecraft.player != null && this.minecraft.gameMode != null) {
            int id = this.getSelectedMenuIndex();
            if (id < 0) {
                return;
            }

            if (this.menu.clickMenuButton(this.minecraft.player, id)) {
                this.actionTriggered = true;
                this.holdingActionButton = false;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
            }
        }

    }

    protected String getThemeKey() {
        return "raphael";
    }

    protected MenuPalette[] getPalettes() {
        return RAPHAEL_PALETTES;
    }

    protected AlterationUiStyleConfig.ThemeSettings getThemeSettings() {
        return AlterationUiStyleConfig.getTheme(this.getThemeKey());
    }

    protected int applyEffectOpacity(int color) {
        return AlterationUiStyleConfig.applyOpacity(color, this.getThemeSettings().effectOpacity());
    }

    protected MenuPalette getCurrentPalette() {
        MenuPalette[] palettes = this.getPalettes();
        int index = this.getThemeSettings().paletteIndex();
        if (palettes.length == 0) {
            return RAPHAEL_PALETTES[0];
        } else {
            if (index < 0 || index >= palettes.length) {
                index = 0;
            }

            return palettes[index];
        }
    }

    protected int applyOpacity(int color) {
        return AlterationUiStyleConfig.applyOpacity(color, this.getThemeSettings().opacity());
    }

    private boolean handleSettingsClick(double x, double y) {
        int panelX = this.getSettingsPanelX();
        int panelY = this.getSettingsPanelY();
        if (!(x < panelX) && !(x > panelX + SETTINGS_WIDTH) && !(y < panelY) && !(y > panelY + SETTINGS_HEIGHT)) {
            if (this.isWithinStepButton(x, y, panelX + 118, panelY + 20)) {
                AlterationUiStyleConfig.adjustOpacity(this.getThemeKey(), -0.05F);
                return true;
            } else if (this.isWithinStepButton(x, y, panelX + 136, panelY + 20)) {
                AlterationUiStyleConfig.adjustOpacity(this.getThemeKey(), 0.05F);
                return true;
            } else if (this.isWithinStepButton(x, y, panelX + 118, panelY + 42)) {
                AlterationUiStyleConfig.adjustEffectOpacity(this.getThemeKey(), -0.05F);
                return true;
            } else if (this.isWithinStepButton(x, y, panelX + 136, panelY + 42)) {
                AlterationUiStyleConfig.adjustEffectOpacity(this.getThemeKey(), 0.05F);
                return true;
            } else if (this.isWithinStepButton(x, y, panelX + 118, panelY + 64)) {
                AlterationUiStyleConfig.cyclePalette(this.getThemeKey(), this.getPalettes().length, -1);
                return true;
            } else if (this.isWithinStepButton(x, y, panelX + 136, panelY + 64)) {
                AlterationUiStyleConfig.cyclePalette(this.getThemeKey(), this.getPalettes().length, 1);
                return true;
            } else if (this.canSwitchThemes()) {
                if (this.isWithinStepButton(x, y, panelX + 118, panelY + 86)) {
                    this.switchTheme(false);
                    return true;
                } else if (this.isWithinStepButton(x, y, panelX + 136, panelY + 86)) {
                    this.switchTheme(true);
                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            this.settingsOpen = false;
            return false;
        }
    }

    private boolean isWithinStepButton(double x, double y, int buttonX, int buttonY) {
        return x >= buttonX && x <= buttonX + 14 && y >= buttonY && y <= buttonY + 14;
    }

    private int getSelectedMenuIndex() {
        if (this.selectedSkill == null) {
            return -1;
        } else {
            return this.menu.getSkills().indexOf(this.selectedSkill);
        }
    }

    private List<RequirementEntry> buildRequirementEntries(List<Component> requirementLines, int wrapWidth) {
        List<RequirementEntry> entries = new ArrayList<>();

        for (Component requirementLine : requirementLines) {
            boolean ready = this.isRequirementLineReady(requirementLine);
            List<FormattedCharSequence> split = this.font.split(requirementLine, wrapWidth);

            for (FormattedCharSequence sequence : split) {
                entries.add(new RequirementEntry(sequence, ready));
            }
        }

        return entries;
    }

    private List<FormattedCharSequence> hoverRequirementText(MutableComponent requirementText) {
        return this.font.split(requirementText, 220);
    }


    private MutableComponent getSkillName(@Nullable ManasSkill skill) {
        if (skill != null && skill.getName() != null) {
            if (skill instanceof TensuraSkill tensuraSkill) {
                return tensuraSkill.getColoredName();
            }

            return skill.getName();
        }

        return Component.translatable("tensura.skill.empty");
    }

    @Nullable
    protected ManasSkill getSelectedSkill() {
        return this.selectedSkill;
    }

    protected void renderSigilTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, int sigilCenterX, int sigilCenterY) {
        if (this.selectedSkill != null) {
            int dx = mouseX - sigilCenterX;
            int dy = mouseY - sigilCenterY;
            if (dx * dx + dy * dy <= 576) {
                MutableComponent hover = getSkillName(this.selectedSkill);
                ResourceLocation identifier = SkillAPI.getSkillRegistry().getId(this.selectedSkill);
                if (identifier != null) {
                    hover.append("\n").append(Component.literal(identifier.toString()).withColor(TEXT_MUTED));
                }

                guiGraphics.renderTooltip(this.font, hover, mouseX, mouseY);
            }
        }
    }

    protected void renderStyleGear(GuiGraphics g, int mouseX, int mouseY) {
        MenuPalette palette = this.getCurrentPalette();
        int x = this.getGearX();
        int y = this.getGearY();
        boolean hover = mouseX >= x && mouseX <= x + GEAR_SIZE && mouseY >= y && mouseY <= y + GEAR_SIZE;
        int frame = this.applyOpacity(hover ? palette.buttonHoverColor : palette.buttonLockedColor);
        g.fill(x, y, x + GEAR_SIZE, y + GEAR_SIZE, frame);
        g.fill(x + 1, y + 1, x + GEAR_SIZE - 1, y + GEAR_SIZE - 1, this.applyOpacity(0xCC101010));
        this.drawGearIcon(g, x + GEAR_SIZE / 2, y + GEAR_SIZE / 2, hover ? palette.highlightColor : palette.panelEdgeColor);
    }

    protected void renderStylePanel(GuiGraphics g, int mouseX, int mouseY) {
        if (this.settingsOpen) {
            MenuPalette palette = this.getCurrentPalette();
            AlterationUiStyleConfig.ThemeSettings settings = this.getThemeSettings();
            int x = this.getSettingsPanelX();
            int y = this.getSettingsPanelY();
            g.fill(x, y, x + SETTINGS_WIDTH, y + SETTINGS_HEIGHT, this.applyOpacity(0xE0121624));
            g.fill(x, y, x + SETTINGS_WIDTH, y + 1, this.applyOpacity(palette.panelEdgeColor));
            g.fill(x, y + SETTINGS_HEIGHT - 1, x + SETTINGS_WIDTH, y + SETTINGS_HEIGHT, this.applyOpacity(palette.panelEdgeColor));
            g.fill(x, y, x + 1, y + SETTINGS_HEIGHT, this.applyOpacity(palette.panelEdgeColor));
            g.fill(x + SETTINGS_WIDTH - 1, y, x + SETTINGS_WIDTH, y + SETTINGS_HEIGHT, this.applyOpacity(palette.panelEdgeColor));
            g.drawString(this.font, "Menu style", x + 8, y + 7, palette.titleColor, false);
            g.drawString(this.font, "Opacity", x + 8, y + 24, palette.subtitleColor, false);
            g.drawString(this.font, Math.round(settings.opacity() * 100.0F) + "%", x + 72, y + 24, palette.mutedColor, false);
            g.drawString(this.font, "Effects", x + 8, y + 46, palette.subtitleColor, false);
            g.drawString(this.font, Math.round(settings.effectOpacity() * 100.0F) + "%", x + 72, y + 46, palette.mutedColor, false);
            g.drawString(this.font, "Palette", x + 8, y + 68, palette.subtitleColor, false);
            g.drawString(this.font, palette.name, x + 72, y + 68, palette.mutedColor, false);
            if (this.canSwitchThemes()) {
                g.drawString(this.font, "Theme", x + 8, y + 90, palette.subtitleColor, false);
                g.drawString(this.font, this.isUsingLuciferTheme() ? "Lucifer" : "Raphael", x + 72, y + 90, palette.mutedColor, false);
            }

            this.drawStepper(g, x + 118, y + 20, mouseX, mouseY, false);
            this.drawStepper(g, x + 136, y + 20, mouseX, mouseY, true);
            this.drawStepper(g, x + 118, y + 42, mouseX, mouseY, false);
            this.drawStepper(g, x + 136, y + 42, mouseX, mouseY, true);
            this.drawStepper(g, x + 118, y + 64, mouseX, mouseY, false);
            this.drawStepper(g, x + 136, y + 64, mouseX, mouseY, true);
            if (this.canSwitchThemes()) {
                this.drawThemeStepper(g, x + 118, y + 86, mouseX, mouseY, "R");
                this.drawThemeStepper(g, x + 136, y + 86, mouseX, mouseY, "L");
            }

        }
    }

    private void drawStepper(GuiGraphics g, int x, int y, int mouseX, int mouseY, boolean increment) {
        MenuPalette palette = this.getCurrentPalette();
        boolean hover = mouseX >= x && mouseX <= x + 14 && mouseY >= y && mouseY <= y + 14;
        g.fill(x, y, x + 14, y + 14, this.applyOpacity(hover ? palette.buttonHoverColor : palette.buttonLockedColor));
        g.fill(x + 1, y + 1, x + 13, y + 13, this.applyOpacity(0xAA131722));
        String symbol = increment ? "+" : "-";
        g.drawCenteredString(this.font, Component.literal(symbol), x + 7, y + 3, palette.titleColor);
    }

    private void drawThemeStepper(GuiGraphics g, int x, int y, int mouseX, int mouseY, String label) {
        MenuPalette palette = this.getCurrentPalette();
        boolean hover = mouseX >= x && mouseX <= x + 14 && mouseY >= y && mouseY <= y + 14;
        g.fill(x, y, x + 14, y + 14, this.applyOpacity(hover ? palette.buttonHoverColor : palette.buttonLockedColor));
        g.fill(x + 1, y + 1, x + 13, y + 13, this.applyOpacity(0xAA131722));
        g.drawCenteredString(this.font, Component.literal(label), x + 7, y + 3, palette.titleColor);
    }

    private void drawGearIcon(GuiGraphics g, int centerX, int centerY, int color) {
        g.fill(centerX - 2, centerY - 2, centerX + 3, centerY + 3, this.applyOpacity(color));
        g.fill(centerX - 5, centerY - 1, centerX - 3, centerY + 2, this.applyOpacity(color));
        g.fill(centerX + 3, centerY - 1, centerX + 5, centerY + 2, this.applyOpacity(color));
        g.fill(centerX - 1, centerY - 5, centerX + 2, centerY - 3, this.applyOpacity(color));
        g.fill(centerX - 1, centerY + 3, centerX + 2, centerY + 5, this.applyOpacity(color));
        g.fill(centerX - 4, centerY - 4, centerX - 2, centerY - 2, this.applyOpacity(color));
        g.fill(centerX + 2, centerY - 4, centerX + 4, centerY - 2, this.applyOpacity(color));
        g.fill(centerX - 4, centerY + 2, centerX - 2, centerY + 4, this.applyOpacity(color));
        g.fill(centerX + 2, centerY + 2, centerX + 4, centerY + 4, this.applyOpacity(color));
        g.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, this.applyOpacity(0xFF101414));
    }

    protected boolean isUsingLuciferTheme() {
        return this instanceof LuciferAlterationScreen;
    }

    protected boolean canSwitchThemes() {
        return this.minecraft != null && this.minecraft.player != null && this.menu.hasLuciferTheme(this.minecraft.player) && this.menu.hasRaphaelTheme(this.minecraft.player);
    }

    protected void switchTheme(boolean luciferTheme) {
        String preferredTheme = luciferTheme ? "lucifer" : "raphael";
        AlterationUiStyleConfig.setPreferredTheme(preferredTheme);
        if (this.isUsingLuciferTheme() != luciferTheme && this.minecraft != null && this.minecraft.player != null) {
            RaphaelAlterationScreen nextScreen = luciferTheme
                    ? new LuciferAlterationScreen(this.menu, this.minecraft.player.getInventory(), this.title)
                    : new RaphaelAlterationScreen(this.menu, this.minecraft.player.getInventory(), this.title);
            this.copyScreenState(nextScreen);
            this.minecraft.setScreen(nextScreen);
        }
    }

    protected void copyScreenState(RaphaelAlterationScreen target) {
        target.nameFilter = this.nameFilter;
        target.selectedSkill = this.selectedSkill;
        target.listPanelX = this.listPanelX;
        target.listPanelY = this.listPanelY;
        target.detailPanelX = this.detailPanelX;
        target.detailPanelY = this.detailPanelY;
        target.scrollOffset = this.scrollOffset;
        target.listStartIndex = this.listStartIndex;
        target.textStartIndex = this.textStartIndex;
        target.settingsOpen = this.settingsOpen;
    }

    protected void drawGlowSquare(GuiGraphics g, int centerX, int centerY, int radius, int color) {
        color = this.applyEffectOpacity(color);
        int rgb = color & 16777215;
        int alpha = color >>> 24 & 255;

        for (int current = radius; current > 0; current -= 8) {
            int scaledAlpha = Math.max(2, alpha * current / Math.max(1, radius));
            g.fill(centerX - current, centerY - current, centerX + current, centerY + current, scaledAlpha << 24 | rgb);
        }

    }

    protected void drawRing(GuiGraphics g, int centerX, int centerY, int radius, int thickness, int color, double rotation, float shimmerStrength) {
        color = this.applyEffectOpacity(color);
        int alpha = color >>> 24 & 255;
        int rgb = color & 16777215;

        for (double angle = 0.0D; angle < 360.0D; angle += 3.0D) {
            double radians = Math.toRadians(angle);
            int px = centerX + (int) Math.round(Math.cos(radians) * radius);
            int py = centerY + (int) Math.round(Math.sin(radians) * radius);
            double phase = Math.toRadians(angle + rotation);
            float shimmer = (1.0F - shimmerStrength) + (float) (((Math.sin(phase * 3.0D) + 1.0D) * 0.5D) * shimmerStrength);
            int shadedAlpha = Math.max(32, Math.min(255, (int) (alpha * shimmer)));
            g.fill(px - thickness, py - thickness, px + thickness + 1, py + thickness + 1, shadedAlpha << 24 | rgb);
        }

    }

    protected void drawSpokes(GuiGraphics g, int centerX, int centerY, int innerRadius, int outerRadius, double rotation, int stepDegrees, int color) {
        color = this.applyEffectOpacity(color);
        for (int angle = 0; angle < 360; angle += stepDegrees) {
            double radians = Math.toRadians(angle + rotation);

            for (int radius = innerRadius; radius < outerRadius; radius += 4) {
                int px = centerX + (int) Math.round(Math.cos(radians) * radius);
                int py = centerY + (int) Math.round(Math.sin(radians) * radius);
                g.fill(px, py, px + 1, py + 1, color);
            }
        }

    }

    protected void drawRuneTicks(GuiGraphics g, int centerX, int centerY, int radius, double rotation, int color) {
        color = this.applyEffectOpacity(color);
        for (int i = 0; i < 48; ++i) {
            double radians = Math.toRadians(rotation + i * 7.5D);
            int px = centerX + (int) Math.round(Math.cos(radians) * radius);
            int py = centerY + (int) Math.round(Math.sin(radians) * radius);
            int tangentX = (int) Math.round(-Math.sin(radians) * 2.0D);
            int tangentY = (int) Math.round(Math.cos(radians) * 2.0D);
            g.fill(px - 1, py - 1, px + 2, py + 2, color);
            g.fill(px + tangentX, py + tangentY, px + tangentX + 2, py + tangentY + 2, color);
        }

    }

    protected void drawOrbitDots(GuiGraphics g, int centerX, int centerY, int radius, double rotation, int color) {
        color = this.applyEffectOpacity(color);
        for (int i = 0; i < 12; ++i) {
            double radians = Math.toRadians(rotation + i * 30.0D);
            int px = centerX + (int) Math.round(Math.cos(radians) * radius);
            int py = centerY + (int) Math.round(Math.sin(radians) * radius);
            g.fill(px - 1, py - 1, px + 2, py + 2, color);
        }

    }

    protected void drawCore(GuiGraphics g, int centerX, int centerY, int radius) {
        drawGlowSquare(g, centerX, centerY, radius + 10, 0x2AFFF0B8);
        drawGlowSquare(g, centerX, centerY, radius + 2, 0x35FFD57A);
        g.fill(centerX - radius, centerY - radius, centerX + radius, centerY + radius, this.applyEffectOpacity(0xA0FFF2C0));
        g.fill(centerX - radius + 6, centerY - radius + 6, centerX + radius - 6, centerY + radius - 6, this.applyEffectOpacity(0xCCF4AA2C));
    }

    protected void initializePanelPositions() {
        if (this.listPanelX == Integer.MIN_VALUE || this.listPanelY == Integer.MIN_VALUE) {
            this.listPanelX = 28;
            this.listPanelY = Math.max(64, this.height / 2 - this.getListHeight() / 2);
        }

        if (this.detailPanelX == Integer.MIN_VALUE || this.detailPanelY == Integer.MIN_VALUE) {
            this.detailPanelX = this.width - this.getDetailWidth() - 34;
            this.detailPanelY = Math.max(72, this.height / 2 - this.getDetailHeight() / 2);
        }

        this.clampPanelsToViewport();
    }

    protected void clampPanelsToViewport() {
        this.listPanelX = this.clampPanelX(this.listPanelX, this.getListWidth());
        this.listPanelY = this.clampPanelY(this.listPanelY, this.getListHeight());
        this.detailPanelX = this.clampPanelX(this.detailPanelX, this.getDetailWidth());
        this.detailPanelY = this.clampPanelY(this.detailPanelY, this.getDetailHeight());
    }

    protected int clampPanelX(int value, int panelWidth) {
        return Math.max(8, Math.min(value, this.width - panelWidth - 8));
    }

    protected int clampPanelY(int value, int panelHeight) {
        return Math.max(56, Math.min(value, this.height - panelHeight - 8));
    }

    protected void updateSearchFieldPosition() {
        if (this.searchField != null) {
            this.searchField.setX(this.getListX() + 16);
            this.searchField.setY(this.getListY() + 18 + 18);
            this.searchField.setWidth(this.getListWidth() - 42);
        }

    }

    protected boolean isWithinListHeader(double x, double y) {
        return x >= this.getListX() && x <= this.getListX() + this.getListWidth() && y >= this.getListY() && y <= this.getListY() + 18;
    }

    protected boolean isWithinDetailHeader(double x, double y) {
        return x >= this.getDetailX() && x <= this.getDetailX() + this.getDetailWidth() && y >= this.getDetailY() && y <= this.getDetailY() + 18;
    }

    protected int getSigilCenterX() {
        int rightEdge = Math.max(this.listPanelX, this.detailPanelX);
        int leftEdge = Math.max(this.listPanelX + this.getListWidth(), 0);
        return rightEdge - leftEdge > 120 ? leftEdge + (rightEdge - leftEdge) / 2 : this.width / 2;
    }

    protected int getSigilCenterY() {
        return this.height / 2 + 8;
    }

    protected int getGearX() {
        return this.width - GEAR_SIZE - 10;
    }

    protected int getGearY() {
        return this.height - GEAR_SIZE - 10;
    }

    protected int getSettingsPanelX() {
        return this.width - SETTINGS_WIDTH - 12;
    }

    protected int getSettingsPanelY() {
        return this.height - SETTINGS_HEIGHT - GEAR_SIZE - 16;
    }

    protected boolean isWithinGearButton(double x, double y) {
        return x >= this.getGearX() && x <= this.getGearX() + GEAR_SIZE && y >= this.getGearY() && y <= this.getGearY() + GEAR_SIZE;
    }

    protected int getListX() {
        return this.listPanelX;
    }

    protected int getListY() {
        return this.listPanelY;
    }

    protected int getListWidth() {
        return LIST_PANEL_WIDTH;
    }

    protected int getListHeight() {
        return LIST_PANEL_HEIGHT;
    }

    protected int getDetailX() {
        return this.detailPanelX;
    }

    protected int getDetailY() {
        return this.detailPanelY;
    }

    protected int getDetailWidth() {
        return DETAIL_PANEL_WIDTH;
    }

    protected int getDetailHeight() {
        return DETAIL_PANEL_HEIGHT;
    }

    protected int getActionX() {
        return this.getDetailX() + 16;
    }

    protected int getActionY() {
        return this.getDetailY() + this.getDetailHeight() - 34;
    }

    protected int getActionWidth() {
        return this.getDetailWidth() - 32;
    }

    protected int getActionHeight() {
        return 22;
    }

    public int getScrollBarX() {
        return this.getListX() + this.getListWidth() - 12;
    }

    public int getScrollBarY() {
        return this.getListY() + 46;
    }

    public int getScrollBarTotalSpace() {
        return (this.getScrollBarRenderCount() - 1) * 16 + 8;
    }

    public int getScrollBarListSize() {
        return this.filtered.size();
    }

    public int getScrollBarRenderCount() {
        return LIST_VISIBLE_COUNT;
    }

    @Override
    public int fitWidth() {
        return 28 + this.getListWidth() + 8 + this.getDetailWidth() + 34;
    }

    @Override
    public int fitHeight() {
        return Math.max(this.getListHeight(), this.getDetailHeight()) + PANEL_HEADER_HEIGHT + 12;
    }

    @Generated
    public float getScrollOffset() {
        return this.scrollOffset;
    }

    @Generated
    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    @Generated
    public boolean isScrolling() {
        return this.scrolling;
    }

    @Generated
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Generated
    public int getListStartIndex() {
        return this.listStartIndex;
    }

    @Generated
    public void setListStartIndex(int listStartIndex) {
        this.listStartIndex = listStartIndex;
    }

    protected static final class MenuPalette {
        protected final String name;
        protected final int titleColor;
        protected final int subtitleColor;
        protected final int mutedColor;
        protected final int panelEdgeColor;
        protected final int panelGlowColor;
        protected final int highlightColor;
        protected final int buttonReadyColor;
        protected final int buttonHoverColor;
        protected final int buttonLockedColor;

        protected MenuPalette(String name, int titleColor, int subtitleColor, int mutedColor, int panelEdgeColor, int panelGlowColor,
                              int highlightColor, int buttonReadyColor, int buttonHoverColor, int buttonLockedColor) {
            this.name = name;
            this.titleColor = titleColor;
            this.subtitleColor = subtitleColor;
            this.mutedColor = mutedColor;
            this.panelEdgeColor = panelEdgeColor;
            this.panelGlowColor = panelGlowColor;
            this.highlightColor = highlightColor;
            this.buttonReadyColor = buttonReadyColor;
            this.buttonHoverColor = buttonHoverColor;
            this.buttonLockedColor = buttonLockedColor;
        }
    }

    private static final class RequirementEntry {
        private final FormattedCharSequence text;
        private final boolean ready;

        private RequirementEntry(FormattedCharSequence text, boolean ready) {
            this.text = text;
            this.ready = ready;
        }
    }
}
