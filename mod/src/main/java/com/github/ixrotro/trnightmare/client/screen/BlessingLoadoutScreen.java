/*
 * Draws and drives a client-side screen for choosing blessings: a searchable archive list on the
 * left, a detail panel for the selected entry in the center, and equipped slots on the right, all
 * read from the bound BlessingLoadoutMenu. The search text rebuilds filteredEntries, a list of
 * indices into menu.getEntries(). The selection is held by skill id, and listStartIndex and
 * detailScroll are scroll offsets into the filtered list and the detail lines. Rendering, tooltips
 * and click handling all call the same geometry helpers and the same actionStateForEntryIndex, so
 * a layout or rule change there affects drawing and hit-testing together. A chosen action is
 * checked by the local menu's clickMenuButton and then sent by its button id through the game
 * mode.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.menu.BlessingLoadoutMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

public class BlessingLoadoutScreen extends AbstractNightmareFrameScreen<BlessingLoadoutMenu>
			implements GuiScaleFit.Sized {
	/**
	 * Texture size in pixels; renderMemoryBackdrop uses it both to compute the cover scale and as
	 * the blit's texture dimensions, so it must match the image file.
	 */
	private static final ResourceLocation MEMORY_HALL_BACKGROUND = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/gui/blessing_memory_hall.png");
	private static final int BACKGROUND_TEXTURE_WIDTH = 1280;
	private static final int BACKGROUND_TEXTURE_HEIGHT = 720;
	/**
	 * The ten colors go to UiPalette in its constructor's order; every panel, chip and text draw
	 * in this screen reads them through PALETTE's accessors.
	 */
	private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(0xFF10182A, 0xFFE9F7FF, 0xFFFFD8F0, 0xFFB7E5FF, 0xFFFFFCFF, 0xFFDDE8F8, 0xFF9DB0D2, 0xFFC8F7E5, 0xFFFFB9D5, 0xFFFFE7BC);

	/**
	 * The frame is the fixed 560x300 box that everything else is laid out in; fitWidth and
	 * fitHeight also report these two values.
	 */
	private static final int FRAME_WIDTH = 560;
	private static final int FRAME_HEIGHT = 300;
	/**
	 * Panels start 44 px below the frame top and are 222 px tall, so they end at 266 and leave 34
	 * px of frame below them.
	 */
	private static final int PANEL_TOP = 44;
	private static final int PANEL_HEIGHT = 222;
	private static final int PANEL_GAP = 10;
	private static final int INNER_PANEL_GAP = 8;
	/**
	 * Horizontal budget: 12 left margin + 186 left panel + 10 gap + 340 right group (184 + 8 + 130
	 * + 18) = 548, leaving 12 px at the frame's right edge.
	 */
	private static final int LEFT_PANEL_WIDTH = 186;
	private static final int CENTER_PANEL_WIDTH = 184;
	private static final int RIGHT_PANEL_WIDTH = 130;
	private static final int SEARCH_HEIGHT = 12;
	private static final int ROW_HEIGHT = 18;
	/**
	 * Nine rows of 18 px make a 162 px list window; starting 46 px below panelY, it ends at 208,
	 * inside the 222 px panel.
	 */
	private static final int LIST_VISIBLE = 9;
	private static final int LINE_HEIGHT = 10;
	private static final int BUTTON_HEIGHT = 18;
	private static final int ACTION_CHIP_WIDTH = 54;
	private static final int ACTION_CHIP_HEIGHT = 12;
	private static final int SLOT_SUMMARY_WIDTH = 44;

	/**
	 * Indices into menu.getEntries(), in menu order, of the entries that match the search;
	 * listStartIndex is an offset into this list, not into the menu's list.
	 */
	private final List<Integer> filteredEntries = new ArrayList<>();

	private EditBox searchField;
	/**
	 * Kept outside the EditBox so that init, which runs again when the screen is resized, can
	 * rebuild the field with the same text.
	 */
	private String searchFilter = "";
	/**
	 * Selection is stored by id rather than index so it survives refiltering; null means nothing
	 * is selected, and the detail panel then shows its empty message.
	 */
	private ResourceLocation selectedSkillId;
	private int listStartIndex;
	private int detailScroll;
	/**
	 * Animation clock in ticks (player tick count plus partial tick), updated at the start of each
	 * renderBg; it drives the horizon pulse and the scrolling-text marquee.
	 */
	private float visualTime;

	public BlessingLoadoutScreen(BlessingLoadoutMenu menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title);
	}

	@Override
	protected void init() {
		// The base init runs first, so the widget list is in place before the search field is
		// added to it.
		super.init();
		this.searchField = createSearchField(this.searchFieldX(), this.searchFieldY(), this.searchFieldWidth(), this.searchFilter,
				value -> {
					this.searchFilter = value;
					this.listStartIndex = 0;
					this.rebuildFilter();
				}, PALETTE);
		this.addRenderableWidget(this.searchField);
		// Populates the list when the screen first opens and after a resize, because the responder
		// above only fires on edits.
		this.rebuildFilter();
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		super.render(graphics, mouseX, mouseY, partialTicks);
		// Drawn after super.render so the tooltip lands on top of the panels and widgets.
		this.renderTooltip(graphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
		this.refreshSearchFieldTheme(this.searchField, PALETTE);
		// Without a player the clock is only the partial tick, so the animations stay within one
		// tick's fraction instead of advancing.
		this.visualTime = this.minecraft != null && this.minecraft.player != null ? this.minecraft.player.tickCount + partialTicks : partialTicks;

		// Order matters: backdrop, then the frame and panel shells, then the search frame, then
		// text and rows, each drawn over what came before.
		this.renderMemoryBackdrop(graphics);
		this.renderFrameShell(graphics);
		this.renderPanelShell(graphics, this.leftPanelX(), this.panelY(), LEFT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE.supportColor());
		this.renderRightGroupShell(graphics);
		this.renderSubPanelShell(graphics, this.centerPanelX(), this.innerPanelY(), CENTER_PANEL_WIDTH, this.innerPanelHeight(),
				PALETTE.accentColor());
		this.renderSubPanelShell(graphics, this.rightPanelX(), this.innerPanelY(), RIGHT_PANEL_WIDTH, this.innerPanelHeight(),
				PALETTE.edgeColor());

		// The frame sits at searchFrameY and is two pixels taller than the field, which is placed
		// one pixel lower, so it surrounds the EditBox.
		this.drawSearchFieldFrame(graphics, this.searchFieldX(), this.searchFrameY(), this.searchFieldWidth(), SEARCH_HEIGHT + 2, PALETTE);

		this.renderHeader(graphics);
		this.renderSearchFieldHint(graphics, this.searchField, Component.translatable("trnightmare.skill.blessing_loadout.search").getString(),
				this.searchFieldWidth() - 8, PALETTE);
		this.renderListPanel(graphics, mouseX, mouseY);
		this.renderDetailPanel(graphics, mouseX, mouseY);
		this.renderSlotsPanel(graphics, mouseX, mouseY);
	}

	/**
	 * Checks run from most to least specific: list chip, slot chip, main action button, list row,
	 * slot row, then the detail icon. The first match returns, so at most one tooltip is drawn.
	 */
	@Override
	protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
		HoveredAction hoveredListAction = this.hoveredListAction(mouseX, mouseY);
		if (hoveredListAction != null) {
			graphics.renderTooltip(this.font, Component.literal(this.tooltipForAction(hoveredListAction.action)), mouseX, mouseY);
			return;
		}

		HoveredAction hoveredSlotAction = this.hoveredSlotAction(mouseX, mouseY);
		if (hoveredSlotAction != null) {
			graphics.renderTooltip(this.font, Component.literal(this.tooltipForAction(hoveredSlotAction.action)), mouseX, mouseY);
			return;
		}

		ActionState action = this.currentActionState();
		if (this.isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), BUTTON_HEIGHT)) {
			graphics.renderTooltip(this.font, Component.literal(this.tooltipForAction(action)), mouseX, mouseY);
			return;
		}

		BlessingLoadoutMenu.Entry hoveredListEntry = this.hoveredListEntry(mouseX, mouseY);
		if (hoveredListEntry != null) {
			graphics.renderTooltip(this.font, hoveredListEntry.skill().getChatDisplayName(false), mouseX, mouseY);
			return;
		}

		ResourceLocation hoveredSlotSkill = this.hoveredSlotSkill(mouseX, mouseY);
		// An occupied slot whose id has no menu entry gives no tooltip and falls through to the
		// detail-icon check.
		if (hoveredSlotSkill != null) {
			BlessingLoadoutMenu.Entry entry = this.entryById(hoveredSlotSkill);
			if (entry != null) {
				graphics.renderTooltip(this.font, entry.skill().getChatDisplayName(false), mouseX, mouseY);
				return;
			}
		}

		BlessingLoadoutMenu.Entry selected = this.selectedEntry();
		// The 32x32 hit box matches the area renderLargeSkillIcon draws.
		if (selected != null && this.isMouseOverRect(mouseX, mouseY, this.detailIconX(), this.detailIconY(), 32, 32)) {
			graphics.renderTooltip(this.font, selected.skill().getChatDisplayName(false), mouseX, mouseY);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Only the left button is handled here; every other button goes to the base screen
		// unchanged.
		if (button != 0) {
			return super.mouseClicked(mouseX, mouseY, button);
		}

		// Clicks on the search field go to the base class so the EditBox can take focus and place
		// its cursor.
		if (this.searchField != null && this.searchField.isMouseOver(mouseX, mouseY)) {
			return super.mouseClicked(mouseX, mouseY, button);
		}

		// Any other left click drops search focus; otherwise keyPressed would keep swallowing
		// every key but Escape.
		if (this.searchField != null) {
			this.searchField.setFocused(false);
		}

		// The list is tried first, then the slots, then the main action button; each returns true
		// once it has consumed the click.
		if (this.handleListClick(mouseX, mouseY)) {
			return true;
		}

		if (this.handleSlotClick(mouseX, mouseY)) {
			return true;
		}

		if (this.isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), BUTTON_HEIGHT)) {
			return this.triggerAction(this.currentActionState());
		}

		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		// Positive deltaY (wheel up) moves one row back and negative moves one row forward; the
		// size of the delta is ignored, so each event scrolls one row.
		int step = deltaY > 0.0D ? -1 : deltaY < 0.0D ? 1 : 0;
		if (step == 0) {
			return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
		}

		// The extra 6 px covers the list scroll bar, drawn at listX + 168, which is exactly
		// rowWidth past listX.
		if (this.isMouseOverRect(mouseX, mouseY, this.listX(), this.listRowsY(), this.rowWidth() + 6, LIST_VISIBLE * ROW_HEIGHT)) {
			// The highest start leaves a full window; with 20 filtered entries it is 11, showing
			// entries 11 to 19.
			this.listStartIndex = Mth.clamp(this.listStartIndex + step, 0, Math.max(0, this.filteredEntries.size() - LIST_VISIBLE));
			return true;
		}

		// The extra 8 px covers the detail scroll bar at detailTextX + 162, just past the 160 px
		// text width.
		if (this.isMouseOverRect(mouseX, mouseY, this.detailTextX(), this.detailTextY(), this.detailTextWidth() + 8, this.detailTextHeight())) {
			BlessingLoadoutMenu.Entry entry = this.selectedEntry();
			if (entry == null) {
				// Scrolling over an empty detail area is still consumed so it does not reach the
				// base screen.
				return true;
			}
			// The lines are rebuilt here just as in renderDetailPanel, so the limit matches what
			// is drawn.
			int maxScroll = Math.max(0, this.buildDetailLines(entry).size() - this.detailVisibleLines());
			this.detailScroll = Mth.clamp(this.detailScroll + step, 0, maxScroll);
			return true;
		}

		return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// The field gets the key first; if it consumes it, nothing else sees it.
		if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
			return true;
		}
		// While the field is focused every key except Escape is consumed, so typing does not
		// trigger the screen's other key bindings, and Escape still reaches the base screen.
		if (this.searchField != null && this.searchField.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		return (this.searchField != null && this.searchField.charTyped(codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
	}

	/**
	 * Matching is a case-insensitive substring test on both the display name and the id path; an
	 * empty or all-space search keeps every entry.
	 */
	private void rebuildFilter() {
		this.filteredEntries.clear();
		String needle = this.searchFilter.toLowerCase(Locale.ROOT).trim();

		List<BlessingLoadoutMenu.Entry> entries = this.menu.getEntries();
		for (int i = 0; i < entries.size(); i++) {
			BlessingLoadoutMenu.Entry entry = entries.get(i);
			String name = entry.skill().getChatDisplayName(false).getString().toLowerCase(Locale.ROOT);
			String path = entry.skillId().getPath().toLowerCase(Locale.ROOT);
			if (needle.isEmpty() || name.contains(needle) || path.contains(needle)) {
				this.filteredEntries.add(i);
			}
		}

		// The selection is replaced when it is null, no longer in the menu, or filtered out. The
		// first visible entry becomes selected, or none if the filter is empty, and the detail
		// scroll resets for the new entry.
		if (this.selectedSkillId == null || this.entryById(this.selectedSkillId) == null || !this.filteredContains(this.selectedSkillId)) {
			this.selectedSkillId = this.filteredEntries.isEmpty() ? null : entries.get(this.filteredEntries.get(0)).skillId();
			this.detailScroll = 0;
		}

		// Clamped again because a shorter result set can leave the old start past its end.
		this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, this.filteredEntries.size() - LIST_VISIBLE));
	}

	private void renderHeader(GuiGraphics graphics) {
		int headerY = this.frameY() + 14;
		// The status pill ends 18 px before the frame's right edge: frameX + 498 to frameX + 542.
		int pillX = this.frameX() + FRAME_WIDTH - 18 - SLOT_SUMMARY_WIDTH;
		int pillY = this.frameY() + 14;
		int titleX = this.frameX() + 16;

		graphics.drawString(this.font, this.title.getString(), titleX, headerY, PALETTE.textMain(), false);
		// The ability label starts at frameX + 336 and is 148 px wide, so it ends at frameX + 484,
		// 14 px before the pill.
		int abilityX = this.frameX() + FRAME_WIDTH - 24 - SLOT_SUMMARY_WIDTH - 156;
		this.renderAbilityDisplay(graphics, this.menu.getAbilityDisplayName(), abilityX, headerY, 148);
		this.drawStatusPill(graphics, pillX, pillY, SLOT_SUMMARY_WIDTH, 11, this.slotSummary(),
				withFixedAlpha(PALETTE.supportColor(), 84), PALETTE.edgeColor(), PALETTE.textMain());
	}

	private void renderListPanel(GuiGraphics graphics, int mouseX, int mouseY) {
		this.renderPanelHeader(graphics, this.leftPanelX(), this.panelY(), LEFT_PANEL_WIDTH,
				Component.translatable("trnightmare.skill.blessing_loadout.archive").getString(),
				this.filteredEntries.size() + " visible", PALETTE);

		// With nothing to show, a wrapped message replaces the rows and no scroll bar is drawn.
		if (this.filteredEntries.isEmpty()) {
			List<String> emptyLines = this.wrapPlainText(Component.translatable("trnightmare.skill.blessing_loadout.empty_archive")
					.getString(), this.rowWidth() - 6);
			int lineY = this.listRowsY() + 4;
			for (String line : emptyLines) {
				graphics.drawString(this.font, line, this.listX() + 3, lineY, PALETTE.textDim(), false);
				lineY += LINE_HEIGHT;
			}
			return;
		}

		// The visible window is listStartIndex up to LIST_VISIBLE rows, cut short at the end of
		// the filtered list.
		int max = Math.min(this.listStartIndex + LIST_VISIBLE, this.filteredEntries.size());
		for (int i = this.listStartIndex; i < max; i++) {
			int filteredIndex = this.filteredEntries.get(i);
			BlessingLoadoutMenu.Entry entry = this.menu.getEntries().get(filteredIndex);
			int rowY = this.listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
			boolean selected = entry.skillId().equals(this.selectedSkillId);
			boolean hovered = this.isMouseOverRect(mouseX, mouseY, this.listX(), rowY, this.rowWidth(), ROW_HEIGHT - 2);
			// Each row gets its own action state, so the chip shows what clicking it would do for
			// that entry, not for the selection.
			ActionState rowAction = this.actionStateForEntryIndex(filteredIndex);
			boolean buttonHovered = this.isMouseOverRect(mouseX, mouseY, this.listActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT);

			drawRow(graphics, this.listX(), rowY, this.rowWidth(), ROW_HEIGHT - 2, selected, hovered, PALETTE);
			this.renderSmallSkillIcon(graphics, entry.skill(), this.listX() + 5, rowY + 3);

			String skillName = entry.skill().getChatDisplayName(false).getString();
			// The name runs from listX + 22 and is limited to 84 px, ending 4 px before the chip
			// at listX + 110.
			this.drawScrollingText(graphics, skillName, this.listX() + 22, rowY + 5, this.listActionX() - (this.listX() + 26),
					PALETTE.textMain(), hovered || selected);
			this.drawActionChip(graphics, this.listActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT, rowAction, buttonHovered);
		}

		// The bar's track is the 162 px list window; the bar position comes from the total count,
		// the window size and the start index.
		this.drawScrollBar(graphics, this.leftPanelX() + LEFT_PANEL_WIDTH - 10, this.listRowsY(), LIST_VISIBLE * ROW_HEIGHT, this.filteredEntries.size(), LIST_VISIBLE, this.listStartIndex, PALETTE);
	}

	private void renderDetailPanel(GuiGraphics graphics, int mouseX, int mouseY) {
		BlessingLoadoutMenu.Entry entry = this.selectedEntry();
		this.renderPanelHeader(graphics, this.centerPanelX(), this.innerPanelY(), CENTER_PANEL_WIDTH,
				Component.translatable("trnightmare.skill.blessing_loadout.details").getString(),
				entry == null ? "" : this.stateLabel(this.stateOf(entry)), PALETTE);

		if (entry == null) {
			int y = this.innerPanelY() + 34;
			for (String line : this.wrapPlainText(Component.translatable("trnightmare.skill.blessing_loadout.empty_details").getString(), this.detailTextWidth())) {
				graphics.drawString(this.font, line, this.centerPanelX() + 12, y, PALETTE.textDim(), false);
				y += LINE_HEIGHT;
			}
			return;
		}

		this.renderLargeSkillIcon(graphics, entry.skill(), this.detailIconX(), this.detailIconY());
		// Text starts 42 px right of the 32 px icon and is 126 px wide, so it ends 180 px into the
		// 184 px panel.
		int textX = this.detailIconX() + 42;
		int textWidth = 126;
		this.drawScrollingText(graphics, entry.skill().getChatDisplayName(false).getString(), textX, this.detailIconY() + 2, textWidth,
				PALETTE.textMain(), true);
		graphics.drawString(this.font, Component.translatable("trnightmare.skill.blessing_loadout.passive_label").getString(), textX, this.detailIconY() + 13, PALETTE.textMuted(), false);
		this.drawStatusPill(graphics, textX, this.detailIconY() + 24, 72, 10, this.stateLabel(this.stateOf(entry)),
				withFixedAlpha(this.stateColor(this.stateOf(entry)), 84), this.stateColor(this.stateOf(entry)), PALETTE.textMain());

		List<String> lines = this.buildDetailLines(entry);
		int visibleLines = this.detailVisibleLines();
		int maxScroll = Math.max(0, lines.size() - visibleLines);
		// Clamped each frame because the line count can change between frames, for example when
		// the selection changes or the cooldown note appears or disappears.
		this.detailScroll = Mth.clamp(this.detailScroll, 0, maxScroll);
		int max = Math.min(lines.size(), this.detailScroll + visibleLines);
		for (int i = this.detailScroll; i < max; i++) {
			graphics.drawString(this.font, lines.get(i), this.detailTextX(), this.detailTextY() + (i - this.detailScroll) * LINE_HEIGHT, PALETTE.textMuted(), false);
		}
		// The detail scroll bar appears only when the text overflows; the list bar is always
		// drawn.
		if (lines.size() > visibleLines) {
			this.drawScrollBar(graphics, this.centerPanelX() + CENTER_PANEL_WIDTH - 10, this.detailTextY(), this.detailTextHeight(),
					lines.size(), visibleLines, this.detailScroll, PALETTE);
		}

		ActionState action = this.currentActionState();
		boolean hovered = this.isMouseOverRect(mouseX, mouseY, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), BUTTON_HEIGHT);
		// The main button uses the full label (compact false), while chips use the short one.
		drawBlessingActionButton(graphics, this.actionButtonX(), this.actionButtonY(), this.actionButtonWidth(), BUTTON_HEIGHT, action,
				hovered, false);
	}

	private void renderSlotsPanel(GuiGraphics graphics, int mouseX, int mouseY) {
		this.renderPanelHeader(graphics, this.rightPanelX(), this.innerPanelY(), RIGHT_PANEL_WIDTH,
				Component.translatable("trnightmare.skill.blessing_loadout.slots").getString(), this.slotSummary(), PALETTE);

		List<ResourceLocation> equipped = this.menu.getEquippedSkillIds();
		ActionState selectedAction = this.currentActionState();
		int selectedIndex = this.selectedEntryIndex();
		// An empty slot offers an equip chip only when the selected entry's own action is an
		// enabled EQUIP, which actionStateForEntryIndex gives only for an unlocked, unequipped
		// entry while a slot is free.
		boolean canQuickEquip = selectedIndex >= 0 && selectedAction.enabled() && selectedAction.kind() == ActionKind.EQUIP;
		// The loop runs over the menu's slot count; slots past the end of the equipped list are
		// drawn as empty.
		for (int slot = 0; slot < this.menu.getSlotCount(); slot++) {
			int rowY = this.slotRowsY() + slot * ROW_HEIGHT;
			ResourceLocation skillId = slot < equipped.size() ? equipped.get(slot) : null;
			BlessingLoadoutMenu.Entry entry = skillId == null ? null : this.entryById(skillId);
			boolean selected = skillId != null && skillId.equals(this.selectedSkillId);
			boolean hovered = this.isMouseOverRect(mouseX, mouseY, this.slotX(), rowY, this.slotRowWidth(), ROW_HEIGHT - 2);

			drawRow(graphics, this.slotX(), rowY, this.slotRowWidth(), ROW_HEIGHT - 2, selected, hovered, PALETTE);

			// Slot numbers are shown starting at 1.
			graphics.drawString(this.font, String.valueOf(slot + 1), this.slotX() + 6, rowY + 5, PALETTE.textDim(), false);

			ActionState slotAction = null;
			if (entry != null) {
				// The chip for an occupied slot is that entry's own action, normally UNEQUIP since
				// it is equipped.
				int entryIndex = this.indexOfEntry(entry.skillId());
				slotAction = entryIndex >= 0 ? this.actionStateForEntryIndex(entryIndex) : null;
				this.renderSmallSkillIcon(graphics, entry.skill(), this.slotX() + 20, rowY + 3);
				// The name gets only 15 px, from slotX + 37 to the chip at slotX + 56, so most
				// names scroll on hover or are truncated.
				this.drawScrollingText(graphics, entry.skill().getChatDisplayName(false).getString(), this.slotX() + 37, rowY + 5,
						this.slotActionX() - (this.slotX() + 41), PALETTE.textMain(), hovered || selected);
			} else {
				String emptyText = canQuickEquip
						? Component.translatable("trnightmare.skill.blessing_loadout.status.ready_equip").getString()
						: Component.translatable("trnightmare.skill.blessing_loadout.status.empty").getString();
				// The empty-slot text runs from slotX + 20 and is cut to 32 px so it stops before
				// the chip.
				graphics.drawString(this.font, truncateToWidth(emptyText, this.slotActionX() - (this.slotX() + 24)), this.slotX() + 20, rowY + 5,
						canQuickEquip ? PALETTE.textMain() : PALETTE.textDim(), false);
				if (canQuickEquip) {
					slotAction = selectedAction;
				}
			}

			if (slotAction != null) {
				boolean buttonHovered = this.isMouseOverRect(mouseX, mouseY, this.slotActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT);
				this.drawActionChip(graphics, this.slotActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT, slotAction, buttonHovered);
			}
		}
	}

	/**
	 * The chip test comes before the row test because the chip lies inside the row. A chip click
	 * selects the entry and runs its action if enabled; a disabled chip still selects it and plays
	 * the click sound. Either way the click is consumed.
	 */
	private boolean handleListClick(double mouseX, double mouseY) {
		int max = Math.min(this.listStartIndex + LIST_VISIBLE, this.filteredEntries.size());
		for (int i = this.listStartIndex; i < max; i++) {
			int filteredIndex = this.filteredEntries.get(i);
			BlessingLoadoutMenu.Entry entry = this.menu.getEntries().get(filteredIndex);
			int rowY = this.listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
			if (this.isMouseOverRect(mouseX, mouseY, this.listActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT)) {
				this.selectedSkillId = entry.skillId();
				this.detailScroll = 0;
				ActionState action = this.actionStateForEntryIndex(filteredIndex);
				if (action.enabled()) {
					return this.triggerAction(action);
				}
				this.clickSound();
				return true;
			}
			if (this.isMouseOverRect(mouseX, mouseY, this.listX(), rowY, this.rowWidth(), ROW_HEIGHT - 2)) {
				this.selectedSkillId = entry.skillId();
				this.detailScroll = 0;
				this.clickSound();
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the slot under the cursor is handled. Its chip is tested first. A click elsewhere on an
	 * occupied slot selects its skill; on an empty slot it runs the quick-equip action if enabled;
	 * otherwise the click is still consumed.
	 */
	private boolean handleSlotClick(double mouseX, double mouseY) {
		List<ResourceLocation> equipped = this.menu.getEquippedSkillIds();
		ActionState selectedAction = this.currentActionState();
		int selectedIndex = this.selectedEntryIndex();
		boolean canQuickEquip = selectedIndex >= 0 && selectedAction.enabled() && selectedAction.kind() == ActionKind.EQUIP;
		for (int slot = 0; slot < this.menu.getSlotCount(); slot++) {
			int rowY = this.slotRowsY() + slot * ROW_HEIGHT;
			if (!this.isMouseOverRect(mouseX, mouseY, this.slotX(), rowY, this.slotRowWidth(), ROW_HEIGHT - 2)) {
				continue;
			}
			ResourceLocation skillId = slot < equipped.size() ? equipped.get(slot) : null;

			ActionState slotAction = null;
			// An occupied slot whose id is missing from the menu gets no action, but the click
			// below still selects that id.
			if (skillId != null) {
				int entryIndex = this.indexOfEntry(skillId);
				slotAction = entryIndex >= 0 ? this.actionStateForEntryIndex(entryIndex) : null;
			} else if (canQuickEquip) {
				slotAction = selectedAction;
			}

			if (slotAction != null && this.isMouseOverRect(mouseX, mouseY, this.slotActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT)) {
				return this.triggerAction(slotAction);
			}
			if (skillId != null) {
				this.selectedSkillId = skillId;
				this.detailScroll = 0;
				this.clickSound();
				return true;
			}
			if (slotAction != null && slotAction.enabled()) {
				return this.triggerAction(slotAction);
			}
			// Returning true here keeps a dead click on an empty slot from reaching the main
			// action button.
			return true;
		}
		return false;
	}

	/**
	 * Requires an enabled action with a non-negative id and a live player and game mode. The local
	 * menu's clickMenuButton must accept the id first; only then is the click sound played and the
	 * id sent to the server.
	 */
	private boolean triggerAction(ActionState action) {
		if (!action.enabled() || action.buttonId < 0 || this.minecraft == null || this.minecraft.player == null || this.minecraft.gameMode == null) {
			return false;
		}
		if (!this.menu.clickMenuButton(this.minecraft.player, action.buttonId)) {
			return false;
		}
		this.clickSound();
		this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, action.buttonId);
		return true;
	}

	private BlessingLoadoutMenu.Entry selectedEntry() {
		return this.entryById(this.selectedSkillId);
	}

	/**
	 * Linear scan by id; returns null for a null id or an id not in the menu.
	 */
	private BlessingLoadoutMenu.Entry entryById(ResourceLocation skillId) {
		if (skillId == null) {
			return null;
		}
		for (BlessingLoadoutMenu.Entry entry : this.menu.getEntries()) {
			if (skillId.equals(entry.skillId())) {
				return entry;
			}
		}
		return null;
	}

	private int selectedEntryIndex() {
		return this.indexOfEntry(this.selectedSkillId);
	}

	/**
	 * Same scan as entryById but returns the position in menu.getEntries(), or -1 when the id is
	 * null or absent. Action ids are encoded from this index.
	 */
	private int indexOfEntry(ResourceLocation skillId) {
		if (skillId == null) {
			return -1;
		}
		List<BlessingLoadoutMenu.Entry> entries = this.menu.getEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (skillId.equals(entries.get(i).skillId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The row area excludes the chip, so hovering the chip never reports the entry here.
	 */
	private BlessingLoadoutMenu.Entry hoveredListEntry(int mouseX, int mouseY) {
		int max = Math.min(this.listStartIndex + LIST_VISIBLE, this.filteredEntries.size());
		for (int i = this.listStartIndex; i < max; i++) {
			int rowY = this.listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
			if (this.isMouseOverRect(mouseX, mouseY, this.listX(), rowY, this.rowWidth(), ROW_HEIGHT - 2)
					&& !this.isMouseOverRect(mouseX, mouseY, this.listActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT)) {
				return this.menu.getEntries().get(this.filteredEntries.get(i));
			}
		}
		return null;
	}

	private HoveredAction hoveredListAction(int mouseX, int mouseY) {
		int max = Math.min(this.listStartIndex + LIST_VISIBLE, this.filteredEntries.size());
		for (int i = this.listStartIndex; i < max; i++) {
			int filteredIndex = this.filteredEntries.get(i);
			int rowY = this.listRowsY() + (i - this.listStartIndex) * ROW_HEIGHT;
			if (this.isMouseOverRect(mouseX, mouseY, this.listActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT)) {
				return new HoveredAction(this.actionStateForEntryIndex(filteredIndex));
			}
		}
		return null;
	}

	/**
	 * Returns null for an empty slot as well as for a miss, so renderTooltip falls through in both
	 * cases.
	 */
	private ResourceLocation hoveredSlotSkill(int mouseX, int mouseY) {
		List<ResourceLocation> equipped = this.menu.getEquippedSkillIds();
		for (int slot = 0; slot < this.menu.getSlotCount(); slot++) {
			int rowY = this.slotRowsY() + slot * ROW_HEIGHT;
			if (this.isMouseOverRect(mouseX, mouseY, this.slotX(), rowY, this.slotRowWidth(), ROW_HEIGHT - 2)
					&& !this.isMouseOverRect(mouseX, mouseY, this.slotActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT)) {
				return slot < equipped.size() ? equipped.get(slot) : null;
			}
		}
		return null;
	}

	/**
	 * Follows renderSlotsPanel's chip rules: an occupied slot with a known entry gives that
	 * entry's action, and an empty slot gives the selected action only when quick equip applies.
	 * An occupied slot whose entry is unknown has no chip and is skipped.
	 */
	private HoveredAction hoveredSlotAction(int mouseX, int mouseY) {
		List<ResourceLocation> equipped = this.menu.getEquippedSkillIds();
		ActionState selectedAction = this.currentActionState();
		boolean canQuickEquip = this.selectedEntryIndex() >= 0 && selectedAction.enabled() && selectedAction.kind() == ActionKind.EQUIP;
		for (int slot = 0; slot < this.menu.getSlotCount(); slot++) {
			int rowY = this.slotRowsY() + slot * ROW_HEIGHT;
			if (this.isMouseOverRect(mouseX, mouseY, this.slotActionX(), rowY + 3, ACTION_CHIP_WIDTH, ACTION_CHIP_HEIGHT)) {
				if (slot < equipped.size()) {
					int entryIndex = this.indexOfEntry(equipped.get(slot));
					if (entryIndex >= 0) {
						return new HoveredAction(this.actionStateForEntryIndex(entryIndex));
					}
				} else if (canQuickEquip) {
					return new HoveredAction(selectedAction);
				}
			}
		}
		return null;
	}

	/**
	 * The description comes first, then a blank separator only if it produced lines, then the
	 * passive hint naming the menu's ability. The cooldown note is added only for entries not yet
	 * unlocked while the creation cooldown is running.
	 */
	private List<String> buildDetailLines(BlessingLoadoutMenu.Entry entry) {
		List<String> lines = new ArrayList<>();
		lines.addAll(this.wrapPlainText(entry.skill().getSkillDescription().getString(), this.detailTextWidth()));
		if (!lines.isEmpty()) {
			lines.add("");
		}
		lines.addAll(this.wrapPlainText(Component.translatable("trnightmare.skill.blessing_loadout.passive_hint", this.menu.getAbilityDisplayName()).getString(), this.detailTextWidth()));
		if (!this.menu.isUnlocked(entry.skillId()) && this.menu.getCreationCooldownTicks() > 0) {
			lines.add("");
			lines.addAll(this.wrapPlainText(Component.translatable("trnightmare.skill.blessing_loadout.cooldown_detail",
					Math.max(1, (this.menu.getCreationCooldownTicks() + 19) / 20)).getString(), this.detailTextWidth()));
		}
		return lines;
	}

	/**
	 * Equipped takes precedence over unlocked; a null entry counts as available.
	 */
	private BlessingState stateOf(BlessingLoadoutMenu.Entry entry) {
		if (entry == null) {
			return BlessingState.AVAILABLE;
		}
		if (this.menu.isEquipped(entry.skillId())) {
			return BlessingState.EQUIPPED;
		}
		if (this.menu.isUnlocked(entry.skillId())) {
			return BlessingState.UNLOCKED;
		}
		return BlessingState.AVAILABLE;
	}

	private String stateLabel(BlessingState state) {
		// The key suffix comes from the enum's translationKey, for example status.equipped.
		return Component.translatable("trnightmare.skill.blessing_loadout.status." + state.translationKey).getString();
	}

	private int stateColor(BlessingState state) {
		return switch (state) {
			case AVAILABLE -> PALETTE.warningColor();
			case UNLOCKED -> PALETTE.supportColor();
			case EQUIPPED -> PALETTE.positiveColor();
		};
	}

	/**
	 * With no selection, a disabled NONE action is returned that uses the same "select" text for
	 * both labels.
	 */
	private ActionState currentActionState() {
		int selectedIndex = this.selectedEntryIndex();
		if (selectedIndex < 0) {
			return new ActionState(-1, false, Component.translatable("trnightmare.skill.blessing_loadout.status.select").getString(),
					Component.translatable("trnightmare.skill.blessing_loadout.status.select").getString(), ActionKind.NONE);
		}
		return this.actionStateForEntryIndex(selectedIndex);
	}

	/**
	 * Cases in order: an index out of range is disabled with no text; an equipped entry can be
	 * unequipped; an unlocked entry can be equipped if a slot is free and is otherwise disabled as
	 * full; a locked entry is disabled during the creation cooldown and can otherwise be created.
	 * Disabled states carry button id -1.
	 */
	private ActionState actionStateForEntryIndex(int entryIndex) {
		if (entryIndex < 0 || entryIndex >= this.menu.getEntries().size()) {
			return new ActionState(-1, false, "", "", ActionKind.NONE);
		}
		BlessingLoadoutMenu.Entry entry = this.menu.getEntries().get(entryIndex);
		if (this.menu.isEquipped(entry.skillId())) {
			return new ActionState(BlessingLoadoutMenu.encodeUnequipAction(entryIndex), true,
					Component.translatable("trnightmare.skill.blessing_loadout.action.unequip").getString(),
					Component.translatable("trnightmare.skill.blessing_loadout.action.unequip_short").getString(),
					ActionKind.UNEQUIP);
		}
		if (this.menu.isUnlocked(entry.skillId())) {
			if (this.menu.hasFreeSlot()) {
				return new ActionState(BlessingLoadoutMenu.encodeEquipAction(entryIndex), true,
						Component.translatable("trnightmare.skill.blessing_loadout.action.equip").getString(),
						Component.translatable("trnightmare.skill.blessing_loadout.action.equip_short").getString(),
						ActionKind.EQUIP);
			}
			// The kind stays EQUIP while disabled; quick equip also checks enabled, so a full
			// loadout offers no empty-slot chip.
			return new ActionState(-1, false, Component.translatable("trnightmare.skill.blessing_loadout.status.full").getString(),
					Component.translatable("trnightmare.skill.blessing_loadout.status.full_short").getString(),
					ActionKind.EQUIP);
		}
		if (this.menu.getCreationCooldownTicks() > 0) {
			return new ActionState(-1, false, Component.translatable("trnightmare.skill.blessing_loadout.status.cooldown").getString(),
					Component.translatable("trnightmare.skill.blessing_loadout.status.cooldown_short").getString(),
					ActionKind.CREATE);
		}
		return new ActionState(BlessingLoadoutMenu.encodeCreateAction(entryIndex), true,
				Component.translatable("trnightmare.skill.blessing_loadout.action.create").getString(),
				Component.translatable("trnightmare.skill.blessing_loadout.action.create_short").getString(),
				ActionKind.CREATE);
	}

	/**
	 * A disabled CREATE during the cooldown shows the remaining seconds, rounded up as in
	 * buildDetailLines; every other action shows its full label.
	 */
	private String tooltipForAction(ActionState action) {
		if (!action.enabled() && action.kind() == ActionKind.CREATE && this.menu.getCreationCooldownTicks() > 0) {
			return Component.translatable("trnightmare.skill.blessing_loadout.cooldown_detail",
					Math.max(1, (this.menu.getCreationCooldownTicks() + 19) / 20)).getString();
		}
		return action.label();
	}

	/**
	 * Assumes a non-null id; rebuildFilter checks for null before calling it.
	 */
	private boolean filteredContains(ResourceLocation skillId) {
		for (int filteredIndex : this.filteredEntries) {
			if (skillId.equals(this.menu.getEntries().get(filteredIndex).skillId())) {
				return true;
			}
		}
		return false;
	}

	private void renderMemoryBackdrop(GuiGraphics graphics) {
		// Scale the background to cover the whole screen, centered
		float scale = Math.max(this.width / (float) BACKGROUND_TEXTURE_WIDTH, this.height / (float) BACKGROUND_TEXTURE_HEIGHT);
		float drawWidth = BACKGROUND_TEXTURE_WIDTH * scale;
		float drawHeight = BACKGROUND_TEXTURE_HEIGHT * scale;
		// The pose is pushed and popped so the translate and scale apply only to the backdrop
		// blit.
		graphics.pose().pushPose();
		graphics.pose().translate((this.width - drawWidth) * 0.5F, (this.height - drawHeight) * 0.5F, 0.0F);
		graphics.pose().scale(scale, scale, 1.0F);
		graphics.blit(MEMORY_HALL_BACKGROUND, 0, 0, 0.0F, 0.0F, BACKGROUND_TEXTURE_WIDTH, BACKGROUND_TEXTURE_HEIGHT,
				BACKGROUND_TEXTURE_WIDTH, BACKGROUND_TEXTURE_HEIGHT);
		graphics.pose().popPose();

		// A 3 px band at 65.5% of the screen height; its alpha swings between 10 and 20 and
		// repeats about every 251 ticks (2π / 0.025).
		int horizonY = Math.round(this.height * 0.655F);
		int pulseAlpha = 10 + Math.round((0.5F + 0.5F * (float) Math.sin(this.visualTime * 0.025F)) * 10.0F);
		graphics.fill(0, horizonY - 1, this.width, horizonY + 2, withFixedAlpha(0xFFE7FAFF, pulseAlpha));
	}

	private void renderFrameShell(GuiGraphics graphics) {
		int x = this.frameX();
		int y = this.frameY();
		// A faint halo 5 px outside the frame, then the frame, then a 1 px divider 34 px down
		// under the header.
		graphics.fill(x - 5, y - 5, x + FRAME_WIDTH + 5, y + FRAME_HEIGHT + 5, withFixedAlpha(PALETTE.edgeColor(), 18));
		drawFrame(graphics, x, y, FRAME_WIDTH, FRAME_HEIGHT, PALETTE);
		graphics.fill(x + 10, y + 34, x + FRAME_WIDTH - 10, y + 35, withFixedAlpha(PALETTE.edgeColor(), 120));
	}

	private void renderPanelShell(GuiGraphics graphics, int x, int y, int w, int h, int glowColor) {
		graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, withFixedAlpha(glowColor, 24));
		drawPanel(graphics, x, y, w, h, PALETTE);
	}

	/**
	 * Stacked fills build the shared background of the center and right panels: glow, then panel,
	 * inner and deep layers, then edge lines and a tinted strip 8 px from the top.
	 */
	private void renderRightGroupShell(GuiGraphics graphics) {
		int x = this.rightGroupX();
		int y = this.panelY();
		int w = this.rightGroupWidth();
		int h = PANEL_HEIGHT;
		graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, withFixedAlpha(PALETTE.accentColor(), 24));
		graphics.fill(x, y, x + w, y + h, PALETTE.panel());
		graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, PALETTE.panelInner());
		graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, PALETTE.panelDeep());
		graphics.fill(x, y, x + w, y + 1, PALETTE.edgeColor());
		graphics.fill(x, y + h - 1, x + w, y + h, PALETTE.edgeColor());
		graphics.fill(x, y, x + 1, y + h, PALETTE.supportColor());
		graphics.fill(x + w - 1, y, x + w, y + h, PALETTE.supportColor());
		graphics.fill(x + 8, y + 8, x + w - 8, y + 16, withFixedAlpha(mixOpaque(PALETTE.accentColor(), PALETTE.supportColor(), 0.45F), 50));
		// A 1 px vertical separator in the 8 px gap between the center and right panels, inset 14
		// px at the top and bottom.
		graphics.fill(this.centerPanelX() + CENTER_PANEL_WIDTH + 3, y + 14, this.centerPanelX() + CENTER_PANEL_WIDTH + 4,
				y + h - 14, withFixedAlpha(PALETTE.edgeColor(), 56));
	}

	/**
	 * A lighter version of the panel shell: a 1 px glow, two fill layers, edge lines, and a tint
	 * band across the header area.
	 */
	private void renderSubPanelShell(GuiGraphics graphics, int x, int y, int w, int h, int glowColor) {
		graphics.fill(x - 1, y - 1, x + w + 1, y + h + 1, withFixedAlpha(glowColor, 26));
		graphics.fill(x, y, x + w, y + h, PALETTE.panel());
		graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, PALETTE.panelDeep());
		graphics.fill(x, y, x + w, y + 1, PALETTE.edgeColor());
		graphics.fill(x, y + h - 1, x + w, y + h, PALETTE.edgeColor());
		graphics.fill(x, y, x + 1, y + h, PALETTE.supportColor());
		graphics.fill(x + w - 1, y, x + w, y + h, PALETTE.supportColor());
		graphics.fill(x + 4, y + 4, x + w - 4, y + 14, withFixedAlpha(glowColor, 24));
	}

	private void drawActionChip(GuiGraphics graphics, int x, int y, int w, int h, ActionState action, boolean hovered) {
		drawBlessingActionButton(graphics, x, y, w, h, action, hovered, true);
	}

	/**
	 * Compact chips draw their short label through drawStatusPill over the same fill and border;
	 * the full-size button centers its full label vertically, with (18 - lineHeight) / 2 + 1 for
	 * an 18 px button.
	 */
	private void drawBlessingActionButton(GuiGraphics graphics, int x, int y, int w, int h, ActionState action, boolean hovered, boolean compact) {
		int fill = this.actionFillColor(action, hovered);
		int border = this.actionBorderColor(action);
		int textColor = action.enabled() ? PALETTE.textMain() : PALETTE.textDim();

		String text = compact ? action.shortLabel() : action.label();
		graphics.fill(x, y, x + w, y + h, fill);
		graphics.fill(x, y, x + w, y + 1, border);
		graphics.fill(x, y + h - 1, x + w, y + h, border);
		graphics.fill(x, y, x + 1, y + h, border);
		graphics.fill(x + w - 1, y, x + w, y + h, border);
		// The hover highlight appears only for enabled actions, so disabled chips give no click
		// feedback.
		if (action.enabled() && hovered) {
			graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, withFixedAlpha(PALETTE.textMain(), compact ? 18 : 24));
		}

		if (compact) {
			this.drawStatusPill(graphics, x, y, w, h, text, fill, border, textColor);
		} else {
			int textY = y + (h - this.font.lineHeight) / 2 + 1;
			graphics.drawCenteredString(this.font, Component.literal(text), x + w / 2, textY, textColor);
		}
	}

	/**
	 * Disabled actions and NONE use one fixed translucent fill. Enabled kinds mix their palette
	 * color with a dark base at alpha 216, or with a lighter palette color at alpha 236 when
	 * hovered.
	 */
	private int actionFillColor(ActionState action, boolean hovered) {
		if (!action.enabled()) {
			return 0x88414E66;
		}
		return switch (action.kind()) {
			case CREATE -> hovered ? withFixedAlpha(mixOpaque(PALETTE.warningColor(), PALETTE.accentColor(), 0.35F), 236)
					: withFixedAlpha(mixOpaque(PALETTE.warningColor(), 0xFF343E5B, 0.48F), 216);
			case EQUIP -> hovered ? withFixedAlpha(mixOpaque(PALETTE.supportColor(), PALETTE.edgeColor(), 0.32F), 236)
					: withFixedAlpha(mixOpaque(PALETTE.supportColor(), 0xFF273A5B, 0.55F), 216);
			case UNEQUIP -> hovered ? withFixedAlpha(mixOpaque(PALETTE.accentColor(), PALETTE.warningColor(), 0.18F), 236)
					: withFixedAlpha(mixOpaque(PALETTE.accentColor(), 0xFF402C4B, 0.52F), 216);
			case NONE -> 0x88414E66;
		};
	}

	private int actionBorderColor(ActionState action) {
		if (!action.enabled()) {
			return withFixedAlpha(PALETTE.textDim(), 184);
		}
		return switch (action.kind()) {
			case CREATE -> PALETTE.warningColor();
			case EQUIP -> PALETTE.supportColor();
			case UNEQUIP -> PALETTE.accentColor();
			case NONE -> PALETTE.edgeColor();
		};
	}

	/**
	 * Blank text draws nothing; text that fits is drawn plainly; overflowing text is truncated
	 * unless animate is set, in which case it slides inside a scissor box the width of the field.
	 */
	private void drawScrollingText(GuiGraphics graphics, String text, int x, int y, int width, int color, boolean animate) {
		if (text == null || text.isBlank()) {
			return;
		}

		int textWidth = this.font.width(text);
		if (textWidth <= width) {
			graphics.drawString(this.font, text, x, y, color, false);
			return;
		}

		if (!animate) {
			graphics.drawString(this.font, truncateToWidth(text, width), x, y, color, false);
			return;
		}

		// Slide the clipped text back and forth across the available width
		float travel = textWidth - width + 14.0F;
		float phase = (this.visualTime * 0.55F) % (travel * 2.0F);
		float offset = phase <= travel ? phase : (travel * 2.0F - phase);
		graphics.enableScissor(x, y, x + width, y + this.font.lineHeight + 1);
		graphics.drawString(this.font, text, x - Math.round(offset), y, color, false);
		graphics.disableScissor();
	}

	private void renderAbilityDisplay(GuiGraphics graphics, String text, int x, int y, int width) {
		if (text == null || text.isBlank()) {
			return;
		}
		// Text wrapped in square brackets is drawn with main-color brackets around a warning-color
		// inside, right-aligned within the width. The inside is truncated to the width minus two
		// bracket widths.
		if (text.length() >= 2 && text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']') {
			String inner = truncateToWidth(text.substring(1, text.length() - 1), Math.max(1, width - this.font.width("[") * 2));
			int openWidth = this.font.width("[");
			int innerWidth = this.font.width(inner);
			int totalWidth = openWidth + innerWidth + this.font.width("]");
			int drawX = x + Math.max(0, width - totalWidth);
			graphics.drawString(this.font, "[", drawX, y, PALETTE.textMain(), false);
			graphics.drawString(this.font, inner, drawX + openWidth, y, PALETTE.warningColor(), false);
			graphics.drawString(this.font, "]", drawX + openWidth + innerWidth, y, PALETTE.textMain(), false);
			return;
		}
		// Any other text is truncated to the width and right-aligned at x + width.
		drawRightAlignedString(graphics, this.font, truncateToWidth(text, width), x + width, y, PALETTE.warningColor());
	}

	private void renderSmallSkillIcon(GuiGraphics graphics, ManasSkill skill, int x, int y) {
		ResourceLocation icon = SkillIconEffective.forSkill(skill);
		// A 14x14 backing square is drawn one pixel outside the 12x12 icon area.
		graphics.fill(x - 1, y - 1, x + 13, y + 13, withFixedAlpha(PALETTE.edgeColor(), 52));
		// Draws a 12x12 area starting at the top-left of the icon texture, which is declared as
		// 32x32.
		graphics.blit(icon, x, y, 0.0F, 0.0F, 12, 12, 32, 32);
	}

	private void renderLargeSkillIcon(GuiGraphics graphics, ManasSkill skill, int x, int y) {
		ResourceLocation icon = SkillIconEffective.forSkill(skill);
		graphics.fill(x - 2, y - 2, x + 34, y + 34, withFixedAlpha(PALETTE.edgeColor(), 64));
		graphics.blit(icon, x, y, 0.0F, 0.0F, 32, 32, 32, 32);
	}

	/**
	 * Shown as equipped count over slot count, for example "2/3".
	 */
	private String slotSummary() {
		return this.menu.getEquippedSkillIds().size() + "/" + this.menu.getSlotCount();
	}

	/**
	 * The frame is centered on screen; every other position below is built from frameX and frameY.
	 */
	private int frameX() {
		return (this.width - FRAME_WIDTH) / 2;
	}

	private int frameY() {
		return (this.height - FRAME_HEIGHT) / 2;
	}

	private int panelY() {
		return this.frameY() + PANEL_TOP;
	}

	private int leftPanelX() {
		return this.frameX() + 12;
	}

	private int rightGroupX() {
		return this.leftPanelX() + LEFT_PANEL_WIDTH + PANEL_GAP;
	}

	private int rightGroupWidth() {
		return CENTER_PANEL_WIDTH + INNER_PANEL_GAP + RIGHT_PANEL_WIDTH + 18;
	}

	private int innerPanelY() {
		return this.panelY() + 8;
	}

	/**
	 * Sub-panels are inset 8 px top and bottom within the 222 px panel, leaving 206 px.
	 */
	private int innerPanelHeight() {
		return PANEL_HEIGHT - 16;
	}

	private int centerPanelX() {
		return this.rightGroupX() + 8;
	}

	private int rightPanelX() {
		return this.centerPanelX() + CENTER_PANEL_WIDTH + INNER_PANEL_GAP;
	}

	private int searchFieldX() {
		return this.listX();
	}

	private int searchFrameY() {
		return this.panelY() + 24;
	}

	private int searchFieldY() {
		return this.searchFrameY() + 1;
	}

	private int searchFieldWidth() {
		return this.rowWidth();
	}

	private int listX() {
		return this.leftPanelX() + 8;
	}

	private int listRowsY() {
		return this.searchFrameY() + SEARCH_HEIGHT + 10;
	}

	private int rowWidth() {
		return LEFT_PANEL_WIDTH - 18;
	}

	private int listActionX() {
		return this.listX() + this.rowWidth() - ACTION_CHIP_WIDTH - 4;
	}

	private int detailIconX() {
		return this.centerPanelX() + 12;
	}

	private int detailIconY() {
		return this.innerPanelY() + 28;
	}

	private int detailTextX() {
		return this.centerPanelX() + 12;
	}

	private int detailTextY() {
		return this.innerPanelY() + 74;
	}

	private int detailTextWidth() {
		return CENTER_PANEL_WIDTH - 24;
	}

	private int detailTextHeight() {
		// With innerPanelHeight 206, the button sits at innerPanelY + 178, so the text area spans
		// 178 - 74 - 6 = 98 px.
		return this.actionButtonY() - this.detailTextY() - 6;
	}

	private int detailVisibleLines() {
		// 98 / 10 gives 9 visible detail lines; the result is never below 1.
		return Math.max(1, this.detailTextHeight() / LINE_HEIGHT);
	}

	private int actionButtonX() {
		return this.centerPanelX() + 12;
	}

	private int actionButtonY() {
		return this.innerPanelY() + this.innerPanelHeight() - BUTTON_HEIGHT - 10;
	}

	private int actionButtonWidth() {
		return CENTER_PANEL_WIDTH - 24;
	}

	private int slotX() {
		return this.rightPanelX() + 8;
	}

	private int slotRowsY() {
		return this.innerPanelY() + 28;
	}

	private int slotRowWidth() {
		return RIGHT_PANEL_WIDTH - 16;
	}

	private int slotActionX() {
		// The chip sits 4 px inside the row's right edge: slotX + 114 - 54 - 4 = slotX + 56.
		return this.slotX() + this.slotRowWidth() - ACTION_CHIP_WIDTH - 4;
	}

	/**
	 * Entry state shown in the detail header and pill; each constant holds the suffix of its
	 * status translation key.
	 */
	private enum BlessingState {
		AVAILABLE("available"),
		UNLOCKED("unlocked"),
		EQUIPPED("equipped");

		private final String translationKey;

		BlessingState(String translationKey) {
			this.translationKey = translationKey;
		}
	}

	private enum ActionKind {
		NONE,
		CREATE,
		EQUIP,
		UNEQUIP
	}

	/**
	 * A button id of -1 marks an action that cannot be sent; label is shown on the main button and
	 * in tooltips, and shortLabel on chips.
	 */
	private record ActionState(int buttonId, boolean enabled, String label, String shortLabel, ActionKind kind) {
	}

	/**
	 * Wraps an action so a null return means "no chip under the cursor".
	 */
	private record HoveredAction(ActionState action) {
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
