/*
 * Shows a container screen for picking an imitator form, with three panels: a searchable list, a
 * detail panel with a preview and description lines, and a panel of skills that can be gained. The
 * list is rebuilt by updateFiltered from menu.getEntries(). Render and every mouse handler
 * recompute the same row and panel geometry, so layout changes must be made in all of them.
 * Clicking an entity row whose type has several records switches the list to a variant picker,
 * which Escape leaves. Confirm sends the selected record's index in getEntries() as a menu button
 * id.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.imitator.ImitatorDisplayHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.menu.ImitatorMenu;

import dev.shadowako.nightmareutils.client.mimicry.MimicryPreviewRenderer;
import dev.shadowako.nightmareutils.mimicry.MimicryEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

public class ImitatorScreen extends AbstractNightmareFrameScreen<ImitatorMenu>
{
	/**
	 * The frame size is fixed, and init centres the frame in the window; every other position is
	 * an offset from frameX and frameY.
	 */
	private static final int FRAME_WIDTH = 612;
	private static final int FRAME_HEIGHT = 320;

	private static final int PANEL_TOP = 44;
	private static final int PANEL_HEIGHT = 240;
	private static final int LIST_X = 18;
	private static final int LIST_W = 176;
	private static final int DETAIL_X = 210;
	private static final int DETAIL_W = 204;
	private static final int SKILLS_X = 430;
	private static final int SKILLS_W = 164;
	/**
	 * Rows sit 24 px apart, so nine visible rows give a list track of 9 * 24 - 4 = 212 px, the
	 * height used for the scrollbar and its hit tests.
	 */
	private static final int ROW_H = 20;
	private static final int ROW_GAP = 4;
	private static final int VISIBLE_ROWS = 9;
	private static final int SEARCH_W = 156;
	private static final int CONFIRM_W = 124;
	private static final int CONFIRM_H = 22;
	private static final int PREVIEW_SIZE = 68;

	private final UiPalette palette = createPalette();

	private int frameX;
	private int frameY;
	/**
	 * A 0..1 fraction that keeps the scrollbar thumb in step with listStartIndex, the index of the
	 * first visible row; scrollListBy and updateScrollFromMouse always set the two together.
	 */
	private float listScrollOffset;
	private int listStartIndex;
	/**
	 * Set by a click on the list scrollbar strip and cleared on any mouse release.
	 */
	private boolean draggingListScroll;
	/**
	 * Both are line offsets into the wrapped detail and skill text; only their lower bound is
	 * enforced on scroll, and the upper bound is clamped each frame in render.
	 */
	private int detailScrollIndex;
	private int skillsScrollIndex;
	/**
	 * The rows currently listed; selectedEntry is matched against these records by reference, not
	 * by equality.
	 */
	private List<ImitatorRecord> filtered = new ArrayList<>();
	private ImitatorRecord selectedEntry;

	private EditBox searchField;
	/**
	 * Kept across init calls, so a resize re-creates the search box with the same text.
	 */
	private String nameFilter = "";

	/**
	 * True while the list shows the variants of the single entity type held in variantPickerType.
	 */
	private boolean variantPicker;
	@Nullable
	private ResourceLocation variantPickerType;

	public ImitatorScreen(ImitatorMenu menu, Inventory inventory, Component title)
	{
		super(menu, inventory, title);
	}

	@Override
	protected void init()
	{
		super.init();
		this.frameX = (this.width - FRAME_WIDTH) / 2;
		this.frameY = (this.height - FRAME_HEIGHT) / 2;

		// Re-init resets scrolling but keeps the filter, mode and selection.
		this.listScrollOffset = 0.0F;
		this.listStartIndex = 0;
		this.draggingListScroll = false;
		this.detailScrollIndex = 0;
		this.skillsScrollIndex = 0;

		// Any change to the text jumps the list back to the top before rebuilding it, so
		// listStartIndex cannot point past the new, shorter list.
		this.searchField = createSearchField(this.frameX + LIST_X + 12, this.frameY + 24, SEARCH_W, this.nameFilter, value ->
		{
			this.nameFilter = value;
			this.listScrollOffset = 0.0F;
			this.listStartIndex = 0;
			updateFiltered();
		}, this.palette);
		addRenderableWidget(this.searchField);
		updateFiltered();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick)
	{
		renderBackground(g, mouseX, mouseY, partialTick);
		super.render(g, mouseX, mouseY, partialTick);
		renderTooltip(g, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY)
	{
		// Animation time for the backdrop: game time plus partialTick when a level exists,
		// partialTick alone without a level, and 0 without a client.
		float time = minecraft == null ? 0.0F : (minecraft.level != null ? minecraft.level.getGameTime() + partialTick : partialTick);
		renderBackdrop(g, time, this.palette, this.frameX, this.frameY, FRAME_WIDTH, FRAME_HEIGHT);
		drawFrame(g, this.frameX, this.frameY, FRAME_WIDTH, FRAME_HEIGHT, this.palette);

		String subtitle = this.variantPicker
			? Component.translatable("trnightmare.transformation.screen.variant_mode").getString()
			: modeSubtitle();
		renderPanelHeader(g, this.frameX, this.frameY + 6, FRAME_WIDTH, this.title.getString(), subtitle, this.palette);
		drawSearchFieldFrame(g, this.searchField.getX() - 4, this.searchField.getY() - 3, SEARCH_W + 10, 18, this.palette);
		renderSearchFieldHint(g, this.searchField, Component.translatable("trnightmare.transformation.screen.search").getString(), SEARCH_W - 12, this.palette);

		int listPanelX = this.frameX + LIST_X;
		int listY = this.frameY + PANEL_TOP;
		int detailPanelX = this.frameX + DETAIL_X;
		int detailY = this.frameY + PANEL_TOP;
		int skillsPanelX = this.frameX + SKILLS_X;
		int skillsY = this.frameY + PANEL_TOP;

		drawPanel(g, listPanelX, listY, LIST_W, PANEL_HEIGHT, this.palette);
		drawPanel(g, detailPanelX, detailY, DETAIL_W, PANEL_HEIGHT, this.palette);
		drawPanel(g, skillsPanelX, skillsY, SKILLS_W, PANEL_HEIGHT, this.palette);

		renderListPanel(g, mouseX, mouseY, listPanelX, listY);
		renderDetailPanel(g, mouseX, mouseY, detailPanelX, detailY);
		renderSkillsPanel(g, mouseX, mouseY, skillsPanelX, skillsY);
	}

	private void renderListPanel(GuiGraphics g, int mouseX, int mouseY, int panelX, int panelY)
	{
		renderPanelHeader(g, panelX, panelY, LIST_W,
			Component.translatable("trnightmare.transformation.screen.archive_title").getString(),
			Integer.toString(this.filtered.size()), this.palette);

		int innerX = panelX + 8;
		int startY = panelY + 24;
		int rowW = LIST_W - 18;
		// Caps drawing at the list end: with 20 rows and start 11, rows 11 to 19 are drawn; with 5
		// rows, only 5.
		int endIndex = Math.min(this.listStartIndex + VISIBLE_ROWS, this.filtered.size());

		for (int i = this.listStartIndex; i < endIndex; i++)
		{
			// Row position relative to the first visible row, for example the third visible row is
			// startY + 48.
			int rowY = startY + (i - this.listStartIndex) * (ROW_H + ROW_GAP);
			ImitatorRecord entry = this.filtered.get(i);
			boolean selected = entry == this.selectedEntry;
			boolean hovered = isMouseOverRect(mouseX, mouseY, innerX, rowY, rowW, ROW_H);

			drawRow(g, innerX, rowY, rowW, ROW_H, selected, hovered, this.palette);
			g.drawString(this.font, truncateToWidth(listLabel(entry), rowW - 12), innerX + 6, rowY + 6,
				this.palette.textMain(), false);
		}

		drawScrollBar(g, panelX + LIST_W - 7, startY, VISIBLE_ROWS * (ROW_H + ROW_GAP) - ROW_GAP, this.filtered.size(), VISIBLE_ROWS, this.listStartIndex, this.palette);
	}

	private void renderDetailPanel(GuiGraphics g, int mouseX, int mouseY, int panelX, int panelY)
	{
		String badge = this.filtered.isEmpty() ? "0" : Integer.toString(this.filtered.size());
		renderPanelHeader(g, panelX, panelY, DETAIL_W,
			Component.translatable("trnightmare.transformation.screen.selection_title").getString(), badge, this.palette);

		if (this.selectedEntry == null)
		{
			drawWrappedPlainText(g, Component.translatable("trnightmare.transformation.screen.no_selection").getString(),
				panelX + 10, panelY + 32, DETAIL_W - 20, this.palette.textMuted());
			return;
		}

		// A null preview only skips the model; the text beside it is still drawn.
		MimicryEntry preview = ImitatorDisplayHelper.toPreviewEntry(this.selectedEntry);
		if (preview != null)
		{
			MimicryPreviewRenderer.render(g, panelX + 10, panelY + 30, PREVIEW_SIZE, PREVIEW_SIZE, preview, mouseX, mouseY);
		}

		// The info column starts right of the preview at panelX + 88, and the label is cut to
		// DETAIL_W - 98 = 106 px, which still fits inside the panel.
		int infoX = panelX + 10 + PREVIEW_SIZE + 10;
		int infoY = panelY + 30;
		g.drawString(this.font, truncateToWidth(listLabel(this.selectedEntry), DETAIL_W - 98), infoX, infoY,
			this.palette.textMain(), false);
		g.drawString(this.font, Component.translatable("trnightmare.transformation.screen.form_label"), infoX, infoY + 14,
			this.palette.textMuted(), false);
		g.drawString(this.font, Component.translatable("trnightmare.transformation.screen.kind_label", this.selectedEntry.kind), infoX, infoY + 30,
			this.palette.textDim(), false);
		g.drawString(this.font, Component.translatable("trnightmare.transformation.screen.variant_label", this.selectedEntry.variant), infoX, infoY + 42,
			this.palette.textDim(), false);

		// The description lines are fetched and wrapped to 184 px on every frame, so they follow
		// any change in the menu without caching.
		List<Component> detailLines = this.menu.getDetailLines(this.selectedEntry, this.minecraft.player.registryAccess());
		List<FormattedCharSequence> wrapped = new ArrayList<>();
		for (Component line : detailLines)
		{
			wrapped.addAll(this.font.split(line, DETAIL_W - 20));
		}

		// A 104 px area at 11 px per line shows 9 lines; with 15 wrapped lines, the clamp keeps
		// detailScrollIndex between 0 and 6.
		int visibleRegion = 104;
		int maxVisible = Math.max(1, visibleRegion / 11);
		this.detailScrollIndex = Mth.clamp(this.detailScrollIndex, 0, Math.max(0, wrapped.size() - maxVisible));

		int textY = panelY + 112;
		g.drawString(this.font, Component.translatable("trnightmare.transformation.screen.preview_label"), panelX + 10, panelY + 96,
			this.palette.textMuted(), false);
		for (int i = 0; i < maxVisible && this.detailScrollIndex + i < wrapped.size(); i++)
		{
			g.drawString(this.font, wrapped.get(this.detailScrollIndex + i), panelX + 10, textY + i * 11,
				this.palette.textDim(), false);
		}

		// The confirm button sits in the panel's bottom-right corner; mouseClicked rebuilds this
		// rectangle from the same constants.
		int btnX = panelX + DETAIL_W - CONFIRM_W - 10;
		int btnY = panelY + PANEL_HEIGHT - CONFIRM_H - 10;
		boolean hovered = isMouseOverRect(mouseX, mouseY, btnX, btnY, CONFIRM_W, CONFIRM_H);
		drawButton(g, btnX, btnY, CONFIRM_W, CONFIRM_H, true, hovered,
			Component.translatable("trnightmare.transformation.screen.confirm").getString(), this.palette);
	}

	private void renderSkillsPanel(GuiGraphics g, int mouseX, int mouseY, int panelX, int panelY)
	{
		renderPanelHeader(g, panelX, panelY, SKILLS_W,
			Component.translatable("trnightmare.transformation.screen.skills_title").getString(),
			Component.translatable("trnightmare.transformation.screen.skills_subtitle").getString(), this.palette);

		// Without a selection or a client player there is nothing to ask the menu about, so only
		// the placeholder is shown.
		if (this.selectedEntry == null || this.minecraft == null || this.minecraft.player == null)
		{
			drawWrappedPlainText(g, Component.translatable("trnightmare.transformation.screen.skills.none").getString(),
				panelX + 10, panelY + 32, SKILLS_W - 20, this.palette.textMuted());
			return;
		}

		List<Component> gainable = this.menu.getGainableSkillLines(this.minecraft.player, this.selectedEntry);
		List<FormattedCharSequence> wrapped = new ArrayList<>();
		for (Component line : gainable)
		{
			wrapped.addAll(this.font.split(line, SKILLS_W - 20));
		}

		// 176 px at 11 px per line gives 16 visible skill lines, and the clamp below bounds
		// skillsScrollIndex to wrapped.size() - 16.
		int visibleRegion = 176;
		int maxVisible = Math.max(1, visibleRegion / 11);
		this.skillsScrollIndex = Mth.clamp(this.skillsScrollIndex, 0, Math.max(0, wrapped.size() - maxVisible));

		int textY = panelY + 30;
		for (int i = 0; i < maxVisible && this.skillsScrollIndex + i < wrapped.size(); i++)
		{
			g.drawString(this.font, wrapped.get(this.skillsScrollIndex + i), panelX + 10, textY + i * 11,
				this.palette.textDim(), false);
		}
	}

	@Override
	protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY)
	{
		// The base tooltips are drawn first; the row tooltip shows the full label, which the row
		// itself may have cut short.
		super.renderTooltip(g, mouseX, mouseY);

		int listPanelX = this.frameX + LIST_X;
		int innerX = listPanelX + 8;
		int startY = this.frameY + PANEL_TOP + 24;
		int rowW = LIST_W - 18;
		int endIndex = Math.min(this.listStartIndex + VISIBLE_ROWS, this.filtered.size());
		for (int i = this.listStartIndex; i < endIndex; i++)
		{
			int rowY = startY + (i - this.listStartIndex) * (ROW_H + ROW_GAP);
			if (isMouseOverRect(mouseX, mouseY, innerX, rowY, rowW, ROW_H))
			{
				g.renderTooltip(this.font, Component.literal(listLabel(this.filtered.get(i))), mouseX, mouseY);
				// Rows do not overlap, so the first hit is the only one.
				return;
			}
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button)
	{
		// A click anywhere outside the search box takes focus away from it, which stops keyPressed
		// from swallowing keys.
		if (!this.searchField.isHovered())
		{
			this.searchField.setFocused(false);
		}

		int listPanelX = this.frameX + LIST_X;
		int listY = this.frameY + PANEL_TOP + 24;
		int innerX = listPanelX + 8;
		int rowW = LIST_W - 18;

		int endIndex = Math.min(this.listStartIndex + VISIBLE_ROWS, this.filtered.size());
		for (int i = this.listStartIndex; i < endIndex; i++)
		{
			int rowY = listY + (i - this.listStartIndex) * (ROW_H + ROW_GAP);
			if (isMouseOverRect(mouseX, mouseY, innerX, rowY, rowW, ROW_H))
			{
				clickSound();
				ImitatorRecord clicked = this.filtered.get(i);
				// In picker mode every row is a variant of one type, so a click selects it
				// directly.
				if (this.variantPicker)
				{
					this.selectedEntry = clicked;
					this.detailScrollIndex = 0;
					this.skillsScrollIndex = 0;
					return true;
				}
				// In regular mode: entities open the variant picker instead of being selected directly.
				if ("entity".equals(clicked.kind) && clicked.entityTypeId != null)
				{
					// If the type has only one record, this just selects it without entering
					// picker mode.
					openVariantPicker(clicked.entityTypeId);
				}
				else
				{
					this.selectedEntry = clicked;
					this.detailScrollIndex = 0;
					this.skillsScrollIndex = 0;
				}
				return true;
			}
		}

		// A 4 px strip over the scrollbar track; the click only starts a drag, and the list moves
		// on the first mouseDragged call.
		if (isMouseOverRect(mouseX, mouseY, listPanelX + LIST_W - 7, listY, 4, VISIBLE_ROWS * (ROW_H + ROW_GAP) - ROW_GAP))
		{
			this.draggingListScroll = true;
			return true;
		}

		int detailPanelX = this.frameX + DETAIL_X;
		int btnX = detailPanelX + DETAIL_W - CONFIRM_W - 10;
		int btnY = this.frameY + PANEL_TOP + PANEL_HEIGHT - CONFIRM_H - 10;
		if (this.selectedEntry != null && isMouseOverRect(mouseX, mouseY, btnX, btnY, CONFIRM_W, CONFIRM_H))
		{
			// The id is the record's position in the menu's full entry list, not in filtered, and
			// both sides are expected to use it the same way; a record that is missing gives -1
			// and the click is not consumed.
			int id = this.menu.getEntries().indexOf(this.selectedEntry);
			if (id < 0)
			{
				return false;
			}
			// The menu's own handler must accept the id before the same id is sent to the server
			// through handleInventoryButtonClick.
			if (this.menu.clickMenuButton(this.minecraft.player, id))
			{
				if (this.minecraft.gameMode == null)
				{
					return false;
				}
				Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
				this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
				return true;
			}
		}

		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button)
	{
		// Any button release ends a scrollbar drag, even if the release happens outside the track.
		this.draggingListScroll = false;
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
	{
		if (this.draggingListScroll)
		{
			updateScrollFromMouse(mouseY);
			return true;
		}

		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY)
	{
		int skillsPanelX = this.frameX + SKILLS_X;
		// The skills area is tested first; each notch moves one line, with upward scrolling
		// (positive deltaY) moving toward the top whatever the delta's size.
		if (isMouseOverRect(mouseX, mouseY, skillsPanelX + 8, this.frameY + PANEL_TOP + 24, SKILLS_W - 16, VISIBLE_ROWS * (ROW_H + ROW_GAP) - ROW_GAP))
		{
			this.skillsScrollIndex = Math.max(0, this.skillsScrollIndex - (int)Math.signum(deltaY));
			return true;
		}

		int detailPanelX = this.frameX + DETAIL_X;
		// This area matches the detail text region, which starts 108 px below the panel top and is
		// 104 px tall.
		if (isMouseOverRect(mouseX, mouseY, detailPanelX + 8, this.frameY + PANEL_TOP + 108, DETAIL_W - 16, 104))
		{
			this.detailScrollIndex = Math.max(0, this.detailScrollIndex - (int)Math.signum(deltaY));
			return true;
		}

		int listPanelX = this.frameX + LIST_X;
		// Anywhere else over the list panel scrolls the list one row per notch.
		if (isMouseOverRect(mouseX, mouseY, listPanelX, this.frameY + PANEL_TOP, LIST_W, PANEL_HEIGHT))
		{
			scrollListBy(deltaY);
			return true;
		}

		return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers)
	{
		// Escape exits variant picker mode instead of closing the whole screen
		if (this.variantPicker && keyCode == 256)
		{
			closeVariantPicker();
			return true;
		}
		// The search box gets keys first; while it is focused, every other key except Escape is
		// swallowed, so typing does not trigger the screen's key bindings.
		if (this.searchField.keyPressed(keyCode, scanCode, modifiers))
		{
			return true;
		}
		if (this.searchField.isFocused() && this.searchField.isVisible() && keyCode != 256)
		{
			return true;
		}
		// The offhand swap key is consumed so it does nothing on this screen
		if (this.minecraft != null && this.minecraft.options.keySwapOffhand.matches(keyCode, scanCode))
		{
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	private void scrollListBy(double deltaY)
	{
		// With 20 rows, maxStart is 11; with nine rows or fewer the list cannot scroll, so it is
		// pinned to the top.
		int maxStart = Math.max(0, this.filtered.size() - VISIBLE_ROWS);
		if (maxStart <= 0)
		{
			this.listStartIndex = 0;
			this.listScrollOffset = 0.0F;
			return;
		}
		this.listStartIndex = Mth.clamp(this.listStartIndex - (int)Math.signum(deltaY), 0, maxStart);
		// For example, start 5 of 11 gives an offset of about 0.45, which keeps the thumb where
		// the drag code expects it.
		this.listScrollOffset = (float)this.listStartIndex / maxStart;
	}

	private void updateScrollFromMouse(double mouseY)
	{
		int top = this.frameY + PANEL_TOP + 24;
		int height = VISIBLE_ROWS * (ROW_H + ROW_GAP) - ROW_GAP;
		// The thumb is scaled to the visible share, at least 18 px: 36 rows give round(9/36 * 212)
		// = 53. Max(1, ...) stops a division by zero when the thumb fills the track, which happens
		// with nine rows or fewer.
		int thumb = Math.max(18, Math.round((VISIBLE_ROWS / (float)Math.max(VISIBLE_ROWS, this.filtered.size())) * height));
		// Centres the thumb under the cursor, then maps the track position to a start row by
		// rounding offset * maxStart.
		float raw = (float)((mouseY - top - thumb / 2.0) / Math.max(1, height - thumb));
		this.listScrollOffset = Mth.clamp(raw, 0.0F, 1.0F);
		int maxStart = Math.max(0, this.filtered.size() - VISIBLE_ROWS);
		this.listStartIndex = Math.round(this.listScrollOffset * maxStart);
	}

	private void openVariantPicker(ResourceLocation typeId)
	{
		// All records of this entity type, in ascending variant order.
		List<ImitatorRecord> variants = this.menu.getEntries().stream()
			.filter(e -> "entity".equals(e.kind) && typeId.equals(e.entityTypeId))
			.sorted(Comparator.comparingInt(e -> e.variant))
			.toList();
		// Zero or one variant needs no picker: select it, or clear the selection when none exists.
		if (variants.size() <= 1)
		{
			this.selectedEntry = variants.isEmpty() ? null : variants.get(0);
			this.detailScrollIndex = 0;
			this.skillsScrollIndex = 0;
			return;
		}
		this.variantPicker = true;
		this.variantPickerType = typeId;
		// Entering the picker preselects the lowest variant and resets all scrolling.
		this.selectedEntry = variants.get(0);
		this.listScrollOffset = 0.0F;
		this.listStartIndex = 0;
		this.detailScrollIndex = 0;
		this.skillsScrollIndex = 0;
		updateFiltered();
	}

	private void closeVariantPicker()
	{
		this.variantPicker = false;
		this.variantPickerType = null;
		// Leaving the picker also drops the selection, because the chosen variant may not be a row
		// in the grouped list.
		this.selectedEntry = null;
		this.listScrollOffset = 0.0F;
		this.listStartIndex = 0;
		this.detailScrollIndex = 0;
		this.skillsScrollIndex = 0;
		updateFiltered();
	}

	private void updateFiltered()
	{
		// Picker mode ignores the search text and lists only the chosen type's variants.
		if (this.variantPicker && this.variantPickerType != null)
		{
			this.filtered = this.menu.getEntries().stream()
				.filter(e -> "entity".equals(e.kind) && this.variantPickerType.equals(e.entityTypeId))
				.sorted(Comparator.comparingInt(e -> e.variant))
				.collect(Collectors.toCollection(ArrayList::new));
			return;
		}

		List<ImitatorRecord> source = this.menu.getEntries();
		if (this.nameFilter == null || this.nameFilter.isBlank())
		{
			// With no search text, each entity type shows once, as its first record in
			// getEntries() order; non-entity records and entities without a type id are all kept.
			// The combined list is then sorted by lowercase label.
			Map<ResourceLocation, ImitatorRecord> groupedEntities = new LinkedHashMap<>();
			List<ImitatorRecord> players = new ArrayList<>();
			for (ImitatorRecord entry : source)
			{
				if ("entity".equals(entry.kind) && entry.entityTypeId != null)
				{
					groupedEntities.putIfAbsent(entry.entityTypeId, entry);
				}
				else
				{
					players.add(entry);
				}
			}
			this.filtered = new ArrayList<>(players);
			this.filtered.addAll(groupedEntities.values());
			this.filtered.sort(Comparator.comparing(entry -> listLabel(entry).toLowerCase(Locale.ROOT)));
			return;
		}
		// With search text, every record whose label contains it (ignoring case) is listed, each
		// entity variant as its own row, in getEntries() order without sorting.
		String lowered = this.nameFilter.toLowerCase(Locale.ROOT);
		Predicate<ImitatorRecord> predicate = entry -> listLabel(entry).toLowerCase(Locale.ROOT).contains(lowered);
		this.filtered = source.stream().filter(predicate).collect(Collectors.toCollection(ArrayList::new));
	}

	protected String listLabel(ImitatorRecord entry)
	{
		// In picker mode the plain display name is used, while other modes use the helper's list
		// label; subclasses can override this and modeSubtitle.
		return this.variantPicker ? entry.displayNamePlain : ImitatorDisplayHelper.listLabel(entry);
	}

	protected String modeSubtitle()
	{
		return Component.translatable("trnightmare.transformation.screen.mode.morph").getString();
	}

	private void drawWrappedPlainText(GuiGraphics g, String text, int x, int y, int width, int color)
	{
		// Uses the same 11 px line spacing as the detail and skill text.
		List<String> lines = wrapPlainText(text, width);
		for (int i = 0; i < lines.size(); i++)
		{
			g.drawString(this.font, lines.get(i), x, y + i * 11, color, false);
		}
	}

	private static UiPalette createPalette()
	{
		// Ten fully opaque ARGB colours, passed in the order of UiPalette's constructor.
		return new UiPalette(
			0xFF07080A,
			0xFF9AA0A6,
			0xFF565C63,
			0xFF7A7F86,
			0xFFF1F3F4,
			0xFFB6BCC2,
			0xFF90979E,
			0xFFBFC6CC,
			0xFFA86A6A,
			0xFFD0D3D6
		);
	}
}
