/*
 * Shows the skills a subordinate holds, taken from the menu, so the player can pick one and
 * inherit it. The layout has a searchable list on the left and a detail panel with an inherit
 * button on the right. Typing in the search field resets the scroll and rebuilds the filtered
 * list, and each frame draws both panels from that list and the current selection. Cost, cooldown
 * and unique-limit state are read each time from the player's own instance of the menu's ability.
 * Inheriting runs the menu's button handler on the client first, then sends the same index to the
 * server. All positions are computed from a fixed-size frame centred on the screen.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.SentientBeingMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

/**
 * Reports the fixed frame size through fitWidth and fitHeight.
 */
public class SentientBeingScreen extends AbstractNightmareFrameScreen<SentientBeingMenu>
        implements GuiScaleFit.Sized {
    /**
     * Used by every draw helper and by the search field theme; nameColor falls back to its main
     * text colour.
     */
    private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
            0xff0a0e1c, 0xff8fe3ff, 0xffff9ec7, 0xff7c8cff,
            0xfff2f6ff, 0xffb9c4da, 0xff7d86a0, 0xff8df5b5, 0xffff8e9e, 0xffffd36e
    );

    /**
     * The frame splits into a 12 px margin, the 196 px list, an 8 px gap, the 212 px detail panel
     * and a 12 px margin: 12+196+8+212+12 = 440.
     */
    private static final int FRAME_WIDTH = 440;
    private static final int FRAME_HEIGHT = 268;
    private static final int PANEL_TOP = 46;
    private static final int PANEL_HEIGHT = 190;
    private static final int LIST_WIDTH = 196;
    private static final int DETAIL_WIDTH = 212;
    private static final int SEARCH_HEIGHT = 12;
    private static final int ROW_HEIGHT = 18;
    /**
     * Seven rows of 18 px take 126 px, starting 42 px into the 190 px panel.
     */
    private static final int LIST_VISIBLE = 7;
    private static final int LINE_HEIGHT = 10;
    private static final int BUTTON_HEIGHT = 18;

    /**
     * Non-null skills from menu.getSkills() whose names match the search, kept in menu order; list
     * rows index into this, not into the menu's list.
     */
    private final List<ManasSkill> filtered = new ArrayList<>();
    private EditBox searchField;
    private String searchFilter = "";
    /**
     * Index in filtered of the top visible row, kept between 0 and max(0, filtered.size() -
     * LIST_VISIBLE).
     */
    private int listStartIndex;
    @Nullable
    private ManasSkill selectedSkill;
    /**
     * First description line shown. Scrolling only bounds it below; renderDetail clamps the top
     * end once the wrapped line count is known.
     */
    private int descriptionStart;
    /**
     * Player tick count plus partial tick, which drives the backdrop animation.
     */
    private float visualTime;

    public SentientBeingScreen(SentientBeingMenu menu, Inventory inventory, Component title) {
        // The passed title is ignored; the ability's own name is used as the title.
        super(menu, inventory, menu.getAbility().getName());
    }

    @Override
    protected void init() {
        super.init();
        // Passing searchFilter back in keeps the typed text when init runs again, for example
        // after a resize.
        searchField = createSearchField(
                listX() + 10,
                panelY() + 26,
                LIST_WIDTH - 20,
                searchFilter,
                value -> {
                    searchFilter = value;
                    // A new filter may shrink the list, so scrolling restarts at the top before
                    // rebuilding.
                    listStartIndex = 0;
                    rebuildFilter();
                },
                PALETTE
        );
        addRenderableWidget(searchField);
        // Fills the list before the first frame, since the callback only fires on edits.
        rebuildFilter();
    }

    /**
     * Keeps skills whose display name contains the trimmed, lower-cased filter; an empty filter
     * keeps all of them. A selection that no longer matches moves to the first match, or to null
     * when nothing matches. For example, with 10 matches the scroll start is clamped to 0..3.
     */
    private void rebuildFilter() {
        filtered.clear();
        String needle = searchFilter.toLowerCase(Locale.ROOT).trim();
        for (ManasSkill skill : menu.getSkills()) {
            if (skill == null) {
                continue;
            }
            if (!needle.isEmpty()
                    && !skill.getName().getString().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            filtered.add(skill);
        }
        if (selectedSkill == null || !filtered.contains(selectedSkill)) {
            selectedSkill = filtered.isEmpty() ? null : filtered.get(0);
            // A new selection must show its description from the top.
            descriptionStart = 0;
        }
        listStartIndex = Mth.clamp(
                listStartIndex,
                0,
                Math.max(0, filtered.size() - LIST_VISIBLE)
        );
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tooltip sits above the widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Refreshed every frame so the field's look follows its focus state.
        refreshSearchFieldTheme(searchField, PALETTE);
        // Without a player only the partial tick is used, so the animation barely moves.
        visualTime = minecraft != null && minecraft.player != null
                ? minecraft.player.tickCount + partialTick
                : partialTick;
        int fx = frameX();
        int fy = frameY();
        renderBackdrop(graphics, visualTime, PALETTE, fx, fy, FRAME_WIDTH, FRAME_HEIGHT);
        drawFrame(graphics, fx, fy, FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
        drawPanel(graphics, listX(), panelY(), LIST_WIDTH, PANEL_HEIGHT, PALETTE);
        drawPanel(graphics, detailX(), panelY(), DETAIL_WIDTH, PANEL_HEIGHT, PALETTE);
        drawSearchFieldFrame(graphics, listX() + 8, panelY() + 23, LIST_WIDTH - 16, 14, PALETTE);
        renderHeader(graphics);
        renderPanelHeader(graphics, listX(), panelY(), LIST_WIDTH,
                "Subordinate Skills", filtered.size() + " found", PALETTE);
        renderSearchFieldHint(graphics, searchField, "Search skills", 168, PALETTE);
        renderList(graphics, mouseX, mouseY);
        renderDetail(graphics, mouseX, mouseY);
        // Truncated to 416 px so it fits between the frame edges.
        String footer = "Inheriting costs the skill's magicules: stored magicules first, then your max magicules.";
        graphics.drawCenteredString(
                font,
                truncateToWidth(footer, FRAME_WIDTH - 24),
                fx + FRAME_WIDTH / 2,
                fy + FRAME_HEIGHT - 22,
                PALETTE.textDim()
        );
    }

    private void renderHeader(GuiGraphics graphics) {
        int fx = frameX();
        int fy = frameY();
        graphics.drawString(font, "FAMILY BONDS", fx + 16, fy + 11, PALETTE.textMain(), false);
        graphics.drawString(font, title, fx + 16, fy + 23, PALETTE.textMuted(), false);
        drawRightAlignedString(
                graphics,
                font,
                "Stored " + compact(storedMagicule()) + " MP",
                fx + FRAME_WIDTH - 16,
                fy + 11,
                PALETTE.edgeColor()
        );
        String cooldown = onCooldown() ? "On cooldown" : "Ready";
        drawRightAlignedString(
                graphics,
                font,
                cooldown,
                fx + FRAME_WIDTH - 16,
                fy + 23,
                onCooldown() ? PALETTE.negativeColor() : PALETTE.positiveColor()
        );
    }

    /**
     * Draws up to LIST_VISIBLE rows from listStartIndex onward, or a wrapped message when nothing
     * matches. The scroll bar spans 126 px over filtered.size() entries.
     */
    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = listX() + 8;
        int y = listRowsY();
        int w = LIST_WIDTH - 22;
        if (filtered.isEmpty()) {
            for (String line : wrapPlainText("This subordinate has no skills you can inherit.", w - 8)) {
                graphics.drawString(font, line, x + 4, y + 4, PALETTE.textDim(), false);
                y += LINE_HEIGHT;
            }
            return;
        }
        for (int row = 0; row < LIST_VISIBLE; row++) {
            int index = listStartIndex + row;
            if (index >= filtered.size()) {
                break;
            }
            ManasSkill skill = filtered.get(index);
            int rowY = y + row * ROW_HEIGHT;
            // The 16 px hit box leaves a 2 px gap between rows; mouseClicked uses the same
            // geometry, so the two must change together.
            boolean hovered = isMouseOverRect(mouseX, mouseY, x, rowY, w, ROW_HEIGHT - 2);
            drawRow(graphics, x, rowY, w, ROW_HEIGHT - 2, skill == selectedSkill, hovered, PALETTE);
            String type = typeName(skill);
            // Unique skills past the limit are dimmed to show they cannot be inherited.
            int nameColor = isBlocked(skill) ? PALETTE.textDim() : nameColor(skill);
            // The row is 174 px wide and the name is cut to 114 px, so it stops short of the 46 px
            // pill placed 50 px from the right.
            graphics.drawString(
                    font,
                    truncateToWidth(skill.getName().getString(), w - 60),
                    x + 6,
                    rowY + 4,
                    nameColor,
                    false
            );
            int typeColor = typeColor(type);
            drawStatusPill(
                    graphics,
                    x + w - 50,
                    rowY + 3,
                    46,
                    10,
                    type,
                    withFixedAlpha(typeColor, 85),
                    typeColor,
                    PALETTE.textMain()
            );
        }
        drawScrollBar(
                graphics,
                listX() + LIST_WIDTH - 10,
                y,
                LIST_VISIBLE * ROW_HEIGHT,
                filtered.size(),
                LIST_VISIBLE,
                listStartIndex,
                PALETTE
        );
    }

    /**
     * Draws the selected skill's icon, name, type, cost, a scrollable description and the action
     * button. With no selection only the panel header is drawn.
     */
    private void renderDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        ManasSkill skill = selectedSkill;
        int x = detailX();
        int y = panelY();
        renderPanelHeader(graphics, x, y, DETAIL_WIDTH, "Inherit", skill == null ? "" : statusLabel(skill), PALETTE);
        if (skill == null) {
            return;
        }

        int iconX = x + 12;
        int iconY = y + 26;
        graphics.fill(iconX - 2, iconY - 2, iconX + 34, iconY + 34,
                withFixedAlpha(PALETTE.edgeColor(), 64));
        ResourceLocation icon = SkillIconEffective.forSkill(skill);
        if (icon != null) {
            graphics.blit(icon, iconX, iconY, 0.0F, 0.0F, 32, 32, 32, 32);
        }

        int textX = iconX + 42;
        int textW = DETAIL_WIDTH - 42 - 24;
        graphics.drawString(
                font,
                truncateToWidth(skill.getName().getString(), textW),
                textX,
                iconY + 2,
                nameColor(skill),
                false
        );
        String type = typeName(skill);
        graphics.drawString(
                font,
                type + " skill",
                textX,
                iconY + 13,
                typeColor(type),
                false
        );
        // Only Skill subclasses carry a cost; other skills show 0.
        double cost = skill instanceof Skill s ? s.getDefaultAcquiringMagiculeCost() : 0.0;
        graphics.drawString(
                font,
                "Costs " + compact(cost) + " MP",
                textX,
                iconY + 24,
                storedMagicule() >= cost ? PALETTE.positiveColor() : PALETTE.warningColor(),
                false
        );

        int descY = iconY + 42;
        // With the fixed layout the button sits at panelY+162 and the description at panelY+68, so
        // (162 - 68 - 4) / 10 gives 9 lines.
        int maxLines = Math.max(
                1,
                (actionButtonY() - descY - 4) / LINE_HEIGHT
        );
        List<String> lines = wrapPlainText(skill.getSkillDescription().getString(), DETAIL_WIDTH - 24);
        // This is where a scroll past the end is pulled back. For example, 12 wrapped lines with 9
        // visible allow starts 0..3.
        descriptionStart = Mth.clamp(descriptionStart, 0, Math.max(0, lines.size() - maxLines));
        for (int i = 0; i < maxLines && descriptionStart + i < lines.size(); i++) {
            graphics.drawString(
                    font,
                    lines.get(descriptionStart + i),
                    x + 12,
                    descY + i * LINE_HEIGHT,
                    PALETTE.textMuted(),
                    false
            );
        }

        boolean enabled = canInherit(skill);
        boolean hovered = isMouseOverRect(
                mouseX,
                mouseY,
                actionButtonX(),
                actionButtonY(),
                actionButtonWidth(),
                BUTTON_HEIGHT
        );
        drawButton(
                graphics,
                actionButtonX(),
                actionButtonY(),
                actionButtonWidth(),
                BUTTON_HEIGHT,
                enabled,
                hovered,
                enabled ? "Inherit Skill" : statusLabel(skill),
                PALETTE
        );
    }

    /**
     * The icon tooltip shows the name, coloured for Tensura skills, plus the registry id in grey
     * when one exists. The button tooltip appears only while inheriting is possible.
     */
    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        ManasSkill skill = selectedSkill;
        if (skill == null) {
            return;
        }
        int iconX = detailX() + 12;
        int iconY = panelY() + 26;
        if (isMouseOverRect(mouseX, mouseY, iconX, iconY, 32, 32)) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            Component name = skill instanceof TensuraSkill tensura
                    ? tensura.getColoredName()
                    : skill.getName();
            graphics.renderTooltip(
                    font,
                    id == null
                            ? List.of(name)
                            : List.of(name, Component.literal(id.toString()).withColor(0x555555)),
                    Optional.empty(),
                    mouseX,
                    mouseY
            );
        } else if (canInherit(skill)
                && isMouseOverRect(
                        mouseX,
                        mouseY,
                        actionButtonX(),
                        actionButtonY(),
                        actionButtonWidth(),
                        BUTTON_HEIGHT
                )) {
            graphics.renderTooltip(
                    font,
                    Component.translatable("tensura.skill_creator.create_skill"),
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Left clicks first test the visible rows with the same geometry as renderList, then the
     * inherit button.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int x = listX() + 8;
            int w = LIST_WIDTH - 22;
            for (int row = 0; row < LIST_VISIBLE; row++) {
                int index = listStartIndex + row;
                if (index >= filtered.size()) {
                    break;
                }
                if (isMouseOverRect(mouseX, mouseY, x, listRowsY() + row * ROW_HEIGHT, w, ROW_HEIGHT - 2)) {
                    selectedSkill = filtered.get(index);
                    descriptionStart = 0;
                    clickSound();
                    return true;
                }
            }
            ManasSkill skill = selectedSkill;
            if (skill != null && canInherit(skill)
                    && isMouseOverRect(
                            mouseX,
                            mouseY,
                            actionButtonX(),
                            actionButtonY(),
                            actionButtonWidth(),
                            BUTTON_HEIGHT
                    )
                    && minecraft != null
                    && minecraft.player != null
                    && minecraft.gameMode != null) {
                // The id is the skill's index in the menu's full list, not in filtered, so it
                // stays valid while a search is active.
                int id = menu.getSkills().indexOf(skill);
                // The packet is sent only when the client-side handler accepts the index.
                if (id >= 0 && menu.clickMenuButton(minecraft.player, id)) {
                    clickSound();
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only the sign is kept, so each wheel event moves one row or line; scrolling up gives a
        // positive delta and moves toward the start.
        int step = (int) Math.signum(deltaY);
        if (isMouseOverRect(mouseX, mouseY, listX(), panelY(), LIST_WIDTH, PANEL_HEIGHT)) {
            listStartIndex = Mth.clamp(
                    listStartIndex - step,
                    0,
                    Math.max(0, filtered.size() - LIST_VISIBLE)
            );
            return true;
        }
        if (isMouseOverRect(mouseX, mouseY, detailX(), panelY(), DETAIL_WIDTH, PANEL_HEIGHT)) {
            // No upper bound here; renderDetail clamps it on the next frame.
            descriptionStart = Math.max(0, descriptionStart - step);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search field gets keys first, so typing and editing keys reach it before the
        // screen's own bindings.
        if (searchField != null && searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While typing in the search box, swallow every key except Escape
        if (searchField != null && searchField.isFocused() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Nullable
    private ManasSkillInstance abilityInstance() {
        if (minecraft == null || minecraft.player == null) {
            return null;
        }
        return SkillAPI.getSkillsFrom(minecraft.player).getSkill(menu.getAbility()).orElse(null);
    }

    private double storedMagicule() {
        ManasSkillInstance instance = abilityInstance();
        // A missing tag entry reads as 0.
        return instance == null ? 0.0 : instance.getOrCreateTag().getDouble("storedMagicule");
    }

    private boolean onCooldown() {
        ManasSkillInstance instance = abilityInstance();
        return instance != null && instance.onCoolDown(menu.getMode());
    }

    /**
     * Only unique skills can be blocked. They are blocked when the ability's tag counts four or
     * more in Uniques or has either flag set.
     */
    private boolean isBlocked(ManasSkill skill) {
        ManasSkillInstance instance = abilityInstance();
        if (instance == null || !(skill instanceof Skill s) || s.getType() != Skill.SkillType.UNIQUE) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getInt("Uniques") >= 4
                || tag.getBoolean("AkashicStarOrderImprint")
                || tag.getBoolean("trnightmare_directive_ego");
    }

    /**
     * Rendering, tooltips and clicks all use this same check, so the button state and the click
     * result agree.
     */
    private boolean canInherit(ManasSkill skill) {
        return !isBlocked(skill) && !onCooldown();
    }

    /**
     * The unique limit takes priority over the cooldown.
     */
    private String statusLabel(ManasSkill skill) {
        if (isBlocked(skill)) {
            return "Unique Limit";
        }
        return onCooldown() ? "On Cooldown" : "Ready";
    }

    /**
     * Capitalises the enum name, so UNIQUE becomes "Unique". Non-Skill entries return "Skill",
     * which typeColor maps to the muted default.
     */
    private static String typeName(ManasSkill skill) {
        if (skill instanceof Skill s) {
            String raw = s.getType().name().toLowerCase(Locale.ROOT);
            return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
        }
        return "Skill";
    }

    /**
     * TextColor holds only RGB, so full alpha is added: 0x55FF55 becomes 0xFF55FF55. A name
     * without a colour falls back to the palette.
     */
    private static int nameColor(ManasSkill skill) {
        if (skill instanceof TensuraSkill tensura) {
            TextColor color = tensura.getColoredName().getStyle().getColor();
            if (color != null) {
                return 0xff000000 | color.getValue();
            }
        }
        return PALETTE.textMain();
    }

    /**
     * The keys must match typeName's capitalised output exactly.
     */
    private int typeColor(String type) {
        return switch (type) {
            case "Intrinsic" -> 0xff8df5b5;
            case "Common" -> 0xffb9c4da;
            case "Extra" -> 0xff7fe3ff;
            case "Unique" -> 0xffffd36e;
            default -> PALETTE.textMuted();
        };
    }

    /**
     * 1_500_000 becomes "1.5M" and 2_500 becomes "2.5k". Values under 1000 are truncated, so 999.9
     * shows as "999"; negative values also go through the long cast.
     */
    private static String compact(double value) {
        if (value >= 1_000_000_000) return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000);
        if (value >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000);
        if (value >= 1_000) return String.format(Locale.ROOT, "%.1fk", value / 1_000);
        return String.valueOf((long) value);
    }

    /**
     * Centres the frame; for example, a 480-wide screen gives 20.
     */
    private int frameX() {
        return (width - FRAME_WIDTH) / 2;
    }

    private int frameY() {
        return (height - FRAME_HEIGHT) / 2;
    }

    private int panelY() {
        return frameY() + PANEL_TOP;
    }

    private int listX() {
        return frameX() + 12;
    }

    private int detailX() {
        // 216 px from the frame's left edge, 8 px after the list ends at +208.
        return frameX() + FRAME_WIDTH - 12 - DETAIL_WIDTH;
    }

    private int listRowsY() {
        // Starts below the panel header and the search field frame, which spans panelY+23 to +37.
        return panelY() + 42;
    }

    private int actionButtonX() {
        return detailX() + 12;
    }

    private int actionButtonY() {
        // Sits 10 px above the panel's bottom edge. renderDetail sizes the description from this
        // value, so moving the button changes how many lines are shown.
        return panelY() + PANEL_HEIGHT - BUTTON_HEIGHT - 10;
    }

    private int actionButtonWidth() {
        return DETAIL_WIDTH - 24;
    }

    @Override
    public int fitWidth() {
        return FRAME_WIDTH;
    }

    @Override
    public int fitHeight() {
        return FRAME_HEIGHT;
    }
}
