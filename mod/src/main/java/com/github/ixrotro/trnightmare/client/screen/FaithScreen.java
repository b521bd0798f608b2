/*
 * Draws a three-panel faith screen for a FaithMenu that works in one of two modes chosen by
 * menu.getMode(): mode 0 browses every faith, and mode 1 lists the members of one selected faith
 * with a button to raise a Worshiper to Priest. Typing in the search box calls rebuildFilter,
 * which refills the filtered faith and member lists and repairs the selection. Rendering,
 * hovering, clicking and scrolling all index into those lists starting at listStartIndex. The
 * right-hand text is rebuilt from the current selection every frame and scrolled by detailScroll.
 * Promotion runs the menu's button handler locally first and, only if that succeeds, forwards the
 * member index to the server.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.menu.FaithMenu;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public class FaithScreen extends AbstractNightmareFrameScreen<FaithMenu> implements GuiScaleFit.Sized {

	/**
	 * One palette is passed to every drawing helper, so all frame, panel, row and text colours on
	 * this screen come from these ten values through the record's accessors.
	 */
	private static final AbstractNightmareFrameScreen.UiPalette PALETTE = new AbstractNightmareFrameScreen.UiPalette(
		-15590862,
		-6240,
		-4466689,
		-8214045,
		-782,
		-2041924,
		-5594752,
		-3606591,
		-23388,
		-10364
	);

	/**
	 * Horizontal layout inside the frame is 12 px margin, then 176 left, 8 gap, 164 centre, 8 gap
	 * and 176 right, so the right panel starts 368 px from the frame's left edge.
	 */
	private static final int FRAME_WIDTH = 542;
	private static final int FRAME_HEIGHT = 296;
	private static final int PANEL_TOP = 52;
	private static final int PANEL_HEIGHT = 194;
	private static final int FOOTER_HEIGHT = 34;
	private static final int LEFT_PANEL_WIDTH = 176;
	private static final int CENTER_PANEL_WIDTH = 164;
	private static final int RIGHT_PANEL_WIDTH = 176;
	private static final int PANEL_GAP = 8;
	private static final int SEARCH_HEIGHT = 12;
	/**
	 * The list area is 9 rows of 16 px, 144 px tall; each row is drawn 15 px tall, which leaves a
	 * 1 px gap between rows.
	 */
	private static final int LIST_VISIBLE = 9;
	private static final int ROW_HEIGHT = 16;
	private static final int BUTTON_WIDTH = 108;
	private static final int BUTTON_HEIGHT = 18;

	/**
	 * Holds faiths whose name matches the search in directory mode. In management mode it holds
	 * only the selected faith.
	 */
	private final List<FaithMenu.FaithEntry> filteredFaiths = new ArrayList<>();
	/**
	 * Holds members of the selected faith whose name matches the search; it is cleared in
	 * directory mode.
	 */
	private final List<FaithMenu.MemberEntry> filteredMembers = new ArrayList<>();
	/**
	 * Skin loads keyed by leader UUID, so each leader's skin is requested once. Entries are only
	 * ever added, never removed.
	 */
	private final Map<UUID, CompletableFuture<PlayerSkin>> leaderSkins = new HashMap<>();

	private EditBox searchField;
	private String searchFilter = "";
	private FaithMenu.FaithEntry selectedFaith;
	private FaithMenu.MemberEntry selectedMember;
	/**
	 * Absolute index of the first visible row in the active list, kept within 0 to max(0, size -
	 * 9).
	 */
	private int listStartIndex;
	/**
	 * Index of the first visible wrapped line in the right panel; it is reset whenever the
	 * selection or the filter changes.
	 */
	private int detailScroll;

	public FaithScreen(FaithMenu menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title);
		// In management mode the first faith is chosen up front, because the member list is built
		// from selectedFaith.
		if (menu.getMode() == 1 && !menu.getFaiths().isEmpty()) {
			this.selectedFaith = menu.getFaiths().getFirst();
		}
	}

	@Override
	protected void init() {
		super.init();
		// Each edit stores the text, jumps back to the top of the list and refilters. The saved
		// searchFilter is passed in, so a re-init such as a resize keeps the query.
		this.searchField = createSearchField(searchFieldX(), searchFieldY(), searchFieldWidth(), this.searchFilter, value -> {
			this.searchFilter = value;
			this.listStartIndex = 0;
			rebuildFilter();
		}, PALETTE);
		this.addRenderableWidget(this.searchField);
		// Builds the lists once after the widget exists, so the first frame already has rows to
		// show.
		rebuildFilter();
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.render(guiGraphics, mouseX, mouseY, partialTick);
		this.renderTooltip(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
		refreshSearchFieldTheme(this.searchField, PALETTE);
		// Animation time is the player's tick count plus the partial tick, so the aura moves
		// smoothly between ticks. Without a player it uses only the partial tick.
		float time = this.minecraft != null && this.minecraft.player != null ? this.minecraft.player.tickCount + partialTick : partialTick;
		renderBackdrop(guiGraphics, time, PALETTE, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT);
		renderHolyAura(guiGraphics, time);
		drawFrame(guiGraphics, frameX(), frameY(), FRAME_WIDTH, FRAME_HEIGHT, PALETTE);

		drawPanel(guiGraphics, leftPanelX(), panelY(), LEFT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
		drawPanel(guiGraphics, centerPanelX(), panelY(), CENTER_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
		drawPanel(guiGraphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH, PANEL_HEIGHT, PALETTE);
		drawPanel(guiGraphics, footerX(), footerY(), footerWidth(), FOOTER_HEIGHT, PALETTE);
		drawSearchFieldFrame(guiGraphics, searchFieldX(), searchFieldY(), searchFieldWidth(), SEARCH_HEIGHT, PALETTE);

		renderHeader(guiGraphics);
		renderListPanel(guiGraphics, mouseX, mouseY);
		renderCenterPanel(guiGraphics);
		renderDetailPanel(guiGraphics);
		renderFooter(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Tooltips are checked in priority order: list row first, then the promote button in
		// management mode, then the leader portrait. Only the first match is drawn.
		int hoveredIndex = hoveredListIndex(mouseX, mouseY);
		if (hoveredIndex >= 0) {
			Component tooltip = isDirectoryMode()
				? Component.literal(this.filteredFaiths.get(hoveredIndex).name())
				: Component.literal(this.filteredMembers.get(hoveredIndex).name());
			guiGraphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
			return;
		}
		if (isManagementMode() && isMouseOverRect(mouseX, mouseY, actionButtonX(), actionButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
			Component tooltip = canPromote()
				? Component.translatable("trnightmare.faith.management.promote")
				: Component.literal(actionButtonLabel());
			guiGraphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
			return;
		}
		// The hover box reaches 10 px left of and 12 px above the 32 px face, so it also covers
		// the halo drawn around the portrait.
		if (this.selectedFaith != null && isMouseOverRect(mouseX, mouseY, portraitX() - 10, portraitY() - 12, 56, 60)) {
			guiGraphics.renderTooltip(this.font, Component.literal(this.selectedFaith.leaderName()).withStyle(ChatFormatting.GOLD), mouseX, mouseY);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return super.mouseClicked(mouseX, mouseY, button);
		}
		// Any left click outside the search box takes focus away from it, so later key presses
		// reach the screen again.
		if (this.searchField != null && !this.searchField.isMouseOver(mouseX, mouseY)) {
			this.searchField.setFocused(false);
		}

		// The hovered index is absolute in the filtered list, so it can be used directly with
		// get(). In directory mode a click also clears the member selection.
		int hoveredIndex = hoveredListIndex(mouseX, mouseY);
		if (hoveredIndex >= 0) {
			if (isDirectoryMode()) {
				this.selectedFaith = this.filteredFaiths.get(hoveredIndex);
				this.selectedMember = null;
			} else {
				this.selectedMember = this.filteredMembers.get(hoveredIndex);
			}
			// A new selection resets the detail scroll so its text starts at the top.
			this.detailScroll = 0;
			clickSound();
			return true;
		}

		if (isManagementMode() && isMouseOverRect(mouseX, mouseY, actionButtonX(), actionButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)) {
			// A click on the button is consumed only if promotion went through; otherwise it
			// returns false without passing to the superclass.
			return promoteSelectedMember();
		}

		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Scrolling up gives -1 and down gives +1, moving one row or line per notch. A purely
		// horizontal scroll falls through to the superclass.
		int steps = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
		if (steps == 0) {
			return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		}

		// The hit box is 6 px wider than the rows so it covers the scroll bar. With 12 entries,
		// maxStart is 12 - 9 = 3, so the start index stays between 0 and 3.
		if (isMouseOverRect(mouseX, mouseY, listRowsX(), listRowsY(), rowWidth() + 6, LIST_VISIBLE * ROW_HEIGHT)) {
			int maxStart = Math.max(0, activeListSize() - LIST_VISIBLE);
			this.listStartIndex = Mth.clamp(this.listStartIndex + steps, 0, maxStart);
			return true;
		}

		if (isMouseOverRect(mouseX, mouseY, detailTextX(), detailTextY(), detailTextWidth() + 8, detailTextHeight())) {
			// The maximum scroll is recomputed from freshly wrapped lines, because their number
			// depends on the current selection.
			int maxScroll = Math.max(0, buildDetailLines().size() - detailVisibleLines());
			this.detailScroll = Mth.clamp(this.detailScroll + steps, 0, maxScroll);
			return true;
		}

		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// The search box gets keys first. While it has focus every key except Escape is swallowed,
		// so typed letters don't reach the container screen's key handling, which could close the
		// screen.
		if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
			return true;
		}
		if (this.searchField != null && this.searchField.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		// Characters go to the search box first and reach the superclass only if the box does not
		// take them.
		return (this.searchField != null && this.searchField.charTyped(codePoint, modifiers)) || super.charTyped(codePoint, modifiers);
	}

	private void renderHeader(GuiGraphics guiGraphics) {
		Component heading = isDirectoryMode()
			? Component.translatable("trnightmare.skill.secret_of_faith")
			: Component.translatable("trnightmare.skill.secret_of_grace");
		guiGraphics.drawString(this.font, heading, frameX() + 16, frameY() + 15, PALETTE.textMain(), false);

		int accentWidth = 74;
		// The pill sits 18 px from the frame's right edge: frameX + 542 - 74 - 18 = frameX + 450.
		// It shows the count label, tinted by accent or edge colour depending on the mode.
		drawStatusPill(
			guiGraphics,
			frameX() + FRAME_WIDTH - accentWidth - 18,
			frameY() + 12,
			accentWidth,
			14,
			headerCountLabel(),
			isDirectoryMode() ? withFixedAlpha(PALETTE.accentColor(), 0x90) : withFixedAlpha(PALETTE.edgeColor(), 0x90),
			PALETTE.edgeColor(),
			PALETTE.textMain()
		);
		drawRightAlignedString(guiGraphics, this.font, this.title.getString(), frameX() + FRAME_WIDTH - 18, frameY() + 24, PALETTE.textMuted());
	}

	private void renderListPanel(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		renderFaithPanelHeader(guiGraphics, leftPanelX(), panelY(), LEFT_PANEL_WIDTH,
			isDirectoryMode() ? "Faith Ledger" : "Faithful Roster",
			isDirectoryMode() ? "Sacred registry of belief" : "Those under your creed");
		renderSearchFieldHint(
			guiGraphics,
			this.searchField,
			isDirectoryMode() ? "Search faiths" : "Search faithful",
			searchFieldWidth() - 8,
			PALETTE
		);

		// With nothing to show, a placeholder is drawn and the scroll bar is skipped.
		if (activeListSize() <= 0) {
			guiGraphics.drawCenteredString(this.font, Component.literal("No matching entries"), leftPanelX() + LEFT_PANEL_WIDTH / 2, listRowsY() + 30, PALETTE.textMuted());
			return;
		}

		// Draws at most 9 rows from listStartIndex. Each row's y comes from its offset within the
		// visible window, not from its absolute index.
		int end = Math.min(this.listStartIndex + LIST_VISIBLE, activeListSize());
		for (int index = this.listStartIndex; index < end; index++) {
			int rowY = listRowsY() + (index - this.listStartIndex) * ROW_HEIGHT;
			boolean hovered = isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, rowWidth(), ROW_HEIGHT - 1);
			boolean selected = isEntrySelected(index);
			drawRow(guiGraphics, listRowsX(), rowY, rowWidth(), ROW_HEIGHT - 1, selected, hovered, PALETTE);

			if (isDirectoryMode()) {
				FaithMenu.FaithEntry faith = this.filteredFaiths.get(index);
				// Faith names are cut 60 px short of the row width to leave room for the 44 px
				// type pill on the right.
				guiGraphics.drawString(this.font, truncateToWidth(faith.name(), rowWidth() - 60), listRowsX() + 8, rowY + 4, PALETTE.textMain(), false);
				drawStatusPill(guiGraphics, listRowsX() + rowWidth() - 52, rowY + 2, 44, 11, faith.faithType(), faithTypeFill(faith.faithType()), faithTypeBorder(faith.faithType()), PALETTE.textMain());
			} else {
				FaithMenu.MemberEntry member = this.filteredMembers.get(index);
				// Member rows keep 68 px free for the wider 52 px rank pill.
				guiGraphics.drawString(this.font, truncateToWidth(member.name(), rowWidth() - 68), listRowsX() + 8, rowY + 4, PALETTE.textMain(), false);
				drawStatusPill(guiGraphics, listRowsX() + rowWidth() - 60, rowY + 2, 52, 11, member.rank(), rankFill(member.rank()), rankBorder(member.rank()), PALETTE.textMain());
			}
		}

		// The scroll bar sits in the last 8 px of the left panel and uses the same list size,
		// 9-row window and start index as the rows.
		drawScrollBar(guiGraphics, leftPanelX() + LEFT_PANEL_WIDTH - 8, listRowsY(), LIST_VISIBLE * ROW_HEIGHT - 2, activeListSize(), LIST_VISIBLE, this.listStartIndex, PALETTE);
	}

	private void renderCenterPanel(GuiGraphics guiGraphics) {
		renderFaithPanelHeader(guiGraphics, centerPanelX(), panelY(), CENTER_PANEL_WIDTH,
			isDirectoryMode() ? "Sanctified Profile" : "Grace Seat",
			this.selectedFaith == null ? "Awaiting a chosen creed" : this.selectedFaith.name());

		// Without a selection the centre panel shows only a prompt, so the code below can assume
		// selectedFaith is set.
		if (this.selectedFaith == null) {
			guiGraphics.drawCenteredString(this.font, Component.literal("Select a faith to begin"), centerPanelX() + CENTER_PANEL_WIDTH / 2, panelY() + 88, PALETTE.textMuted());
			return;
		}

		renderLeaderPortrait(guiGraphics);
		int centerX = centerPanelX() + CENTER_PANEL_WIDTH / 2;
		guiGraphics.drawCenteredString(this.font, Component.literal(truncateToWidth(this.selectedFaith.name(), CENTER_PANEL_WIDTH - 26)), centerX, panelY() + 84, PALETTE.textMain());
		guiGraphics.drawCenteredString(this.font, Component.literal(truncateToWidth(this.selectedFaith.leaderName(), CENTER_PANEL_WIDTH - 32)), centerX, panelY() + 96, PALETTE.textMuted());
		drawStatusPill(guiGraphics, centerX - 34, panelY() + 108, 68, 14, this.selectedFaith.faithType(), faithTypeFill(this.selectedFaith.faithType()), faithTypeBorder(this.selectedFaith.faithType()), PALETTE.textMain());

		int labelX = centerPanelX() + 14;
		int rowWidth = CENTER_PANEL_WIDTH - 28;
		int lineY = panelY() + 134;
		drawCenterStatRow(guiGraphics, labelX, lineY, rowWidth, "Faithful Title", this.selectedFaith.followerName());
		// Followers counts every member except the God, while Priests and Worshipers count only
		// their own rank.
		drawCenterStatRow(guiGraphics, labelX, lineY + 15, rowWidth, "Followers", String.valueOf(followerCount(this.selectedFaith)));
		drawCenterStatRow(guiGraphics, labelX, lineY + 30, rowWidth, "Priests", String.valueOf(priestCount(this.selectedFaith)));
		drawCenterStatRow(guiGraphics, labelX, lineY + 45, rowWidth, "Worshipers", String.valueOf(worshiperCount(this.selectedFaith)));
	}

	private void renderDetailPanel(GuiGraphics guiGraphics) {
		renderFaithPanelHeader(guiGraphics, rightPanelX(), panelY(), RIGHT_PANEL_WIDTH,
			isDirectoryMode() ? "Creed Chronicle" : "Ordination Rite",
			isDirectoryMode() ? "Bound names and ranks" : "Ordain a worshiper");

		List<FormattedCharSequence> lines = buildDetailLines();
		int maxScroll = Math.max(0, lines.size() - detailVisibleLines());
		// The scroll is clamped every frame, because the number of lines can shrink when the
		// selection changes without a scroll event.
		this.detailScroll = Mth.clamp(this.detailScroll, 0, maxScroll);
		int end = Math.min(lines.size(), this.detailScroll + detailVisibleLines());
		for (int index = this.detailScroll; index < end; index++) {
			guiGraphics.drawString(this.font, lines.get(index), detailTextX(), detailTextY() + (index - this.detailScroll) * this.font.lineHeight, PALETTE.textMain(), false);
		}
		drawScrollBar(guiGraphics, rightPanelX() + RIGHT_PANEL_WIDTH - 8, detailTextY(), detailTextHeight(), lines.size(), detailVisibleLines(), this.detailScroll, PALETTE);
	}

	private void renderFooter(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Footer text is wrapped to the width left beside the button, and only the first two
		// wrapped lines are drawn.
		List<FormattedCharSequence> helpLines = this.font.split(Component.literal(footerText()), footerTextWidth());
		for (int index = 0; index < Math.min(2, helpLines.size()); index++) {
			guiGraphics.drawString(this.font, helpLines.get(index), footerX() + 12, footerY() + 7 + index * this.font.lineHeight, PALETTE.textMuted(), false);
		}

		if (!isManagementMode()) {
			return;
		}

		// The button is drawn in every management frame but is enabled only when the selected
		// member is a Worshiper.
		boolean enabled = canPromote();
		boolean hovered = isMouseOverRect(mouseX, mouseY, actionButtonX(), actionButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT);
		drawButton(guiGraphics, actionButtonX(), actionButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT, enabled, hovered, actionButtonLabel(), PALETTE);
	}

	private void renderLeaderPortrait(GuiGraphics guiGraphics) {
		if (this.selectedFaith == null || this.minecraft == null) {
			return;
		}

		int x = portraitX();
		int y = portraitY();
		int centerX = x + 16;
		int centerY = y + 16;
		int haloColor = withFixedAlpha(PALETTE.edgeColor(), 0x48);
		int auraColor = withFixedAlpha(PALETTE.accentColor(), 0x30);
		// Translucent layers are drawn first: an aura box, a two-bar halo and a vertical ray above
		// the head, side bars and arms, and an inner frame. The face is drawn last so it sits on
		// top.
		guiGraphics.fill(x - 10, y - 8, x + 42, y + 42, auraColor);
		guiGraphics.fill(centerX - 19, y - 6, centerX + 19, y - 3, haloColor);
		guiGraphics.fill(centerX - 14, y - 9, centerX + 14, y - 7, withFixedAlpha(PALETTE.edgeColor(), 0x30));
		guiGraphics.fill(centerX - 1, y - 14, centerX + 1, y - 4, withFixedAlpha(PALETTE.edgeColor(), 0x34));
		guiGraphics.fill(x - 4, y + 5, x - 1, y + 27, withFixedAlpha(PALETTE.supportColor(), 0x34));
		guiGraphics.fill(x + 33, y + 5, x + 36, y + 27, withFixedAlpha(PALETTE.supportColor(), 0x34));
		guiGraphics.fill(x - 6, y + 16, x, y + 18, withFixedAlpha(PALETTE.supportColor(), 0x34));
		guiGraphics.fill(x + 32, y + 16, x + 38, y + 18, withFixedAlpha(PALETTE.supportColor(), 0x34));
		guiGraphics.fill(x - 2, y - 2, x + 34, y + 34, withFixedAlpha(PALETTE.edgeColor(), 0x24));
		PlayerSkin skin = resolveLeaderSkin();
		PlayerFaceRenderer.draw(guiGraphics, skin, x, y, 32);
	}

	/**
	 * Without a faith or client, it returns a default skin based on the local player's profile, or
	 * on a random profile if there is no player.
	 */
	private PlayerSkin resolveLeaderSkin() {
		if (this.selectedFaith == null || this.minecraft == null) {
			return DefaultPlayerSkin.get(this.minecraft != null && this.minecraft.player != null
				? this.minecraft.player.getGameProfile()
				: new com.mojang.authlib.GameProfile(UUID.randomUUID(), "faith"));
		}

		GameProfile profile = new GameProfile(this.selectedFaith.leader(), this.selectedFaith.leaderName());
		// If the leader is in the connection's player list, that entry's skin is used directly.
		PlayerInfo playerInfo = this.minecraft.getConnection() == null ? null : this.minecraft.getConnection().getPlayerInfo(this.selectedFaith.leader());
		if (playerInfo != null) {
			return playerInfo.getSkin();
		}

		// Otherwise a skin load is started once per leader UUID and cached. getNow returns the
		// default skin for the profile until the load completes, so the portrait never waits.
		return this.leaderSkins.computeIfAbsent(this.selectedFaith.leader(), ignored -> this.minecraft.getSkinManager().getOrLoad(profile)).getNow(DefaultPlayerSkin.get(profile));
	}

	private void renderHolyAura(GuiGraphics guiGraphics, float time) {
		int centerX = frameX() + FRAME_WIDTH / 2;
		int centerY = frameY() + 38;
		// The halo half-width swings between 113 and 123 px with sin(time × 0.08), which completes
		// one cycle about every 78.5 ticks.
		int halo = 118 + Math.round((float) Math.sin(time * 0.08F) * 5.0F);
		guiGraphics.fill(centerX - halo, centerY - 8, centerX + halo, centerY + 8, withFixedAlpha(PALETTE.edgeColor(), 0x10));
		// The inner band is 18 px narrower on each side than the outer band and is followed by a
		// thin cross through the centre.
		guiGraphics.fill(centerX - (halo - 18), centerY - 4, centerX + (halo - 18), centerY + 4, withFixedAlpha(PALETTE.accentColor(), 0x18));
		guiGraphics.fill(centerX - 2, centerY - 24, centerX + 2, centerY + 24, withFixedAlpha(PALETTE.supportColor(), 0x12));
		guiGraphics.fill(centerX - 24, centerY - 2, centerX + 24, centerY + 2, withFixedAlpha(PALETTE.supportColor(), 0x12));
	}

	private void renderFaithPanelHeader(GuiGraphics guiGraphics, int panelX, int panelY, int width, String title, String subtitle) {
		int innerX = panelX + 10;
		// Title and subtitle get the panel width minus 10 px padding on each side, at least 1 px.
		// A null or blank subtitle is skipped.
		int innerWidth = Math.max(1, width - 20);
		guiGraphics.drawString(this.font, truncateToWidth(title, innerWidth), innerX, panelY + 8, PALETTE.textMain(), false);
		if (subtitle != null && !subtitle.isBlank()) {
			guiGraphics.drawString(this.font, truncateToWidth(subtitle, innerWidth), innerX, panelY + 8 + 10, PALETTE.textMuted(), false);
		}
	}

	private void rebuildFilter() {
		// The query is trimmed and lower-cased with the root locale. A blank query keeps every
		// entry, and matching is a case-insensitive substring test.
		String query = this.searchFilter == null ? "" : this.searchFilter.trim().toLowerCase(Locale.ROOT);
		if (isDirectoryMode()) {
			this.filteredFaiths.clear();
			for (FaithMenu.FaithEntry faith : this.menu.getFaiths()) {
				if (query.isBlank() || faith.name().toLowerCase(Locale.ROOT).contains(query)) {
					this.filteredFaiths.add(faith);
				}
			}
			// The selected faith is kept if it survived the filter; otherwise the first match is
			// chosen, or null if nothing matches.
			if (this.selectedFaith == null || !this.filteredFaiths.contains(this.selectedFaith)) {
				this.selectedFaith = this.filteredFaiths.isEmpty() ? null : this.filteredFaiths.getFirst();
			}
			this.selectedMember = null;
			this.filteredMembers.clear();
		} else {
			// Management mode ignores the query for faiths: the list holds only the selected
			// faith, and the query filters that faith's members.
			if (this.selectedFaith == null && !this.menu.getFaiths().isEmpty()) {
				this.selectedFaith = this.menu.getFaiths().getFirst();
			}
			this.filteredFaiths.clear();
			if (this.selectedFaith != null) {
				this.filteredFaiths.add(this.selectedFaith);
			}
			this.filteredMembers.clear();
			if (this.selectedFaith != null) {
				for (FaithMenu.MemberEntry member : this.selectedFaith.members()) {
					if (query.isBlank() || member.name().toLowerCase(Locale.ROOT).contains(query)) {
						this.filteredMembers.add(member);
					}
				}
			}
			// The selected member is kept if still listed, else the first filtered member, else
			// null.
			if (this.selectedMember == null || !this.filteredMembers.contains(this.selectedMember)) {
				this.selectedMember = this.filteredMembers.isEmpty() ? null : this.filteredMembers.getFirst();
			}
		}
		// The start index is clamped to the new size; for example, 4 matches gives a maximum of 0,
		// so the list snaps to the top.
		this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, activeListSize() - LIST_VISIBLE));
		this.detailScroll = 0;
	}

	/**
	 * Builds styled lines for the selection and wraps them to the panel width. With no faith it
	 * returns a single grey notice.
	 */
	private List<FormattedCharSequence> buildDetailLines() {
		List<Component> lines = new ArrayList<>();
		if (this.selectedFaith == null) {
			lines.add(Component.literal("No faith selected.").withStyle(ChatFormatting.GRAY));
			return flattenDetailComponents(lines);
		}

		if (isDirectoryMode()) {
			lines.add(Component.literal(this.selectedFaith.name()).withStyle(ChatFormatting.GOLD));
			lines.add(Component.literal("Leader: ").withStyle(ChatFormatting.YELLOW).append(Component.literal(this.selectedFaith.leaderName()).withStyle(ChatFormatting.WHITE)));
			lines.add(Component.translatable("trnightmare.faith.directory.faith_type", this.selectedFaith.faithType()).withStyle(ChatFormatting.YELLOW));
			lines.add(Component.translatable("trnightmare.faith.directory.follower_name", this.selectedFaith.followerName()).withStyle(ChatFormatting.YELLOW));
			lines.add(Component.empty());
			lines.add(Component.translatable("trnightmare.faith.directory.followers").withStyle(ChatFormatting.GOLD));
			for (FaithMenu.MemberEntry member : this.selectedFaith.members()) {
				// In directory mode every member of the faith is listed, not only those matching
				// the search, coloured by rank.
				lines.add(Component.literal("• " + member.name() + " - " + member.rank()).withStyle(rankFormatting(member.rank())));
			}
		} else {
			if (this.selectedMember == null) {
				lines.add(Component.literal("Select a member to inspect their ordination details.").withStyle(ChatFormatting.GRAY));
			} else {
				lines.add(Component.literal(this.selectedMember.name()).withStyle(rankFormatting(this.selectedMember.rank())));
				lines.add(Component.literal("Current Rank: ").withStyle(ChatFormatting.YELLOW).append(Component.literal(this.selectedMember.rank()).withStyle(rankFormatting(this.selectedMember.rank()))));
				lines.add(Component.literal("Leader: ").withStyle(ChatFormatting.YELLOW).append(Component.literal(this.selectedFaith.leaderName()).withStyle(ChatFormatting.WHITE)));
				lines.add(Component.literal("Faithful Title: ").withStyle(ChatFormatting.YELLOW).append(Component.literal(this.selectedFaith.followerName()).withStyle(ChatFormatting.WHITE)));
				lines.add(Component.empty());
				// The closing hint mirrors the button state: promotable, already a Priest, the
				// God, or anything else.
				if (canPromote()) {
					lines.add(Component.literal("Ordain this worshiper as a priest to strengthen your creed and extend your grace.").withStyle(ChatFormatting.GRAY));
				} else if ("Priest".equals(this.selectedMember.rank())) {
					lines.add(Component.literal("This member is already a priest of the faith.").withStyle(ChatFormatting.GRAY));
				} else if ("God".equals(this.selectedMember.rank())) {
					lines.add(Component.literal("The god of the faith cannot be ordained again.").withStyle(ChatFormatting.GRAY));
				} else {
					lines.add(Component.literal("Select a worshiper to bestow priesthood.").withStyle(ChatFormatting.GRAY));
				}
			}
		}

		return flattenDetailComponents(lines);
	}

	/**
	 * Each component may wrap into several lines, so the returned list is longer than the input
	 * whenever text overflows detailTextWidth.
	 */
	private List<FormattedCharSequence> flattenDetailComponents(List<Component> components) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (Component component : components) {
			lines.addAll(this.font.split(component, detailTextWidth()));
		}
		return lines;
	}

	/**
	 * Promotion needs a promotable selection and a client with a player and a game mode; without
	 * any of these it does nothing and returns false.
	 */
	private boolean promoteSelectedMember() {
		if (!canPromote() || this.minecraft == null || this.minecraft.player == null || this.minecraft.gameMode == null) {
			return false;
		}

		// The button id is the member's position in the faith's full member list, not in the
		// filtered list.
		int memberIndex = this.selectedFaith.members().indexOf(this.selectedMember);
		if (memberIndex < 0) {
			return false;
		}

		// The menu's own handler runs first; the sound plays and the id is sent to the server
		// through handleInventoryButtonClick only if it returns true.
		if (this.menu.clickMenuButton(this.minecraft.player, memberIndex)) {
			clickSound();
			this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, memberIndex);
			return true;
		}
		return false;
	}

	private void drawCenterStatRow(GuiGraphics guiGraphics, int x, int y, int width, String label, String value) {
		// The value keeps at least 36 px. With the 136 px row used here, that is max(36, 80) = 80
		// px, and the label gets what remains after an 8 px gap.
		String trimmedValue = truncateToWidth(value, Math.max(36, width - 56));
		int valueWidth = this.font.width(trimmedValue);
		int labelWidth = Math.max(1, width - valueWidth - 8);
		guiGraphics.drawString(this.font, truncateToWidth(label, labelWidth), x, y, PALETTE.textDim(), false);
		drawRightAlignedString(guiGraphics, this.font, trimmedValue, x + width, y, PALETTE.textMain());
		// A 1 px translucent underline is drawn just below the text line.
		guiGraphics.fill(x, y + this.font.lineHeight + 1, x + width, y + this.font.lineHeight + 2, withFixedAlpha(PALETTE.supportColor(), 0x28));
	}

	/**
	 * Compares by equals with the entry at that absolute index in whichever list is active.
	 */
	private boolean isEntrySelected(int index) {
		if (isDirectoryMode()) {
			return this.selectedFaith != null && this.selectedFaith.equals(this.filteredFaiths.get(index));
		}
		return this.selectedMember != null && this.selectedMember.equals(this.filteredMembers.get(index));
	}

	/**
	 * Returns the absolute index of the visible row under the cursor, or -1. It uses the same 15
	 * px row boxes as rendering, so the 1 px gaps don't count.
	 */
	private int hoveredListIndex(double mouseX, double mouseY) {
		int end = Math.min(this.listStartIndex + LIST_VISIBLE, activeListSize());
		for (int index = this.listStartIndex; index < end; index++) {
			int rowY = listRowsY() + (index - this.listStartIndex) * ROW_HEIGHT;
			if (isMouseOverRect(mouseX, mouseY, listRowsX(), rowY, rowWidth(), ROW_HEIGHT - 1)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Only management mode with a selected member whose rank is exactly "Worshiper" allows
	 * promotion.
	 */
	private boolean canPromote() {
		return isManagementMode() && this.selectedMember != null && "Worshiper".equals(this.selectedMember.rank());
	}

	/**
	 * The disabled label explains why promotion is unavailable; ranks not handled here fall back
	 * to "Ordain Priest".
	 */
	private String actionButtonLabel() {
		if (canPromote()) {
			return Component.translatable("trnightmare.faith.management.promote").getString();
		}
		if (this.selectedMember == null) {
			return "Select a worshiper";
		}
		if ("Priest".equals(this.selectedMember.rank())) {
			return "Already a priest";
		}
		if ("God".equals(this.selectedMember.rank())) {
			return "God of the faith";
		}
		return "Ordain Priest";
	}

	private String footerText() {
		return isDirectoryMode()
			? "Browse living faiths, their alignment, and the souls gathered beneath them."
			: "Select a worshiper from your roster and grant them priesthood through Grace.";
	}

	private String headerCountLabel() {
		// Directory mode shows the total number of faiths regardless of the search, while
		// management mode shows the filtered member count.
		return isDirectoryMode() ? this.menu.getFaiths().size() + " faiths" : this.filteredMembers.size() + " faithful";
	}

	private int activeListSize() {
		return isDirectoryMode() ? this.filteredFaiths.size() : this.filteredMembers.size();
	}

	private int followerCount(FaithMenu.FaithEntry faith) {
		return (int) faith.members().stream().filter(member -> !"God".equals(member.rank())).count();
	}

	private int priestCount(FaithMenu.FaithEntry faith) {
		return (int) faith.members().stream().filter(member -> "Priest".equals(member.rank())).count();
	}

	private int worshiperCount(FaithMenu.FaithEntry faith) {
		return (int) faith.members().stream().filter(member -> "Worshiper".equals(member.rank())).count();
	}

	/**
	 * Only "Holy", in any letter case, gets the edge colour; every other type uses the warning
	 * colour.
	 */
	private int faithTypeFill(String faithType) {
		return "Holy".equalsIgnoreCase(faithType)
			? withFixedAlpha(PALETTE.edgeColor(), 0x8C)
			: withFixedAlpha(PALETTE.warningColor(), 0x72);
	}

	private int faithTypeBorder(String faithType) {
		return "Holy".equalsIgnoreCase(faithType) ? PALETTE.edgeColor() : PALETTE.warningColor();
	}

	/**
	 * "God" and "Priest" get distinct colours; any other rank, including "Worshiper", uses the
	 * support colour.
	 */
	private int rankFill(String rank) {
		return switch (rank) {
			case "God" -> withFixedAlpha(PALETTE.edgeColor(), 0x8C);
			case "Priest" -> withFixedAlpha(PALETTE.accentColor(), 0x90);
			default -> withFixedAlpha(PALETTE.supportColor(), 0x72);
		};
	}

	private int rankBorder(String rank) {
		return switch (rank) {
			case "God" -> PALETTE.edgeColor();
			case "Priest" -> PALETTE.accentColor();
			default -> PALETTE.supportColor();
		};
	}

	private ChatFormatting rankFormatting(String rank) {
		return switch (rank) {
			case "God" -> ChatFormatting.GOLD;
			case "Priest" -> ChatFormatting.AQUA;
			default -> ChatFormatting.WHITE;
		};
	}

	private boolean isDirectoryMode() {
		return this.menu.getMode() == 0;
	}

	private boolean isManagementMode() {
		return this.menu.getMode() == 1;
	}

	/**
	 * The frame is centred on the screen, e.g. a 640 px wide screen gives (640 - 542) / 2 = 49.
	 * Every other position below is an offset from it.
	 */
	private int frameX() {
		return (this.width - FRAME_WIDTH) / 2;
	}

	private int frameY() {
		return (this.height - FRAME_HEIGHT) / 2;
	}

	private int panelY() {
		return frameY() + PANEL_TOP;
	}

	private int leftPanelX() {
		return frameX() + 12;
	}

	private int centerPanelX() {
		return leftPanelX() + LEFT_PANEL_WIDTH + PANEL_GAP;
	}

	private int rightPanelX() {
		return centerPanelX() + CENTER_PANEL_WIDTH + PANEL_GAP;
	}

	private int footerX() {
		return frameX() + 12;
	}

	/**
	 * The footer starts 8 px below the panels, frameY + 52 + 194 + 8 = frameY + 254, and ends at
	 * +288, inside the 296 px frame.
	 */
	private int footerY() {
		return panelY() + PANEL_HEIGHT + PANEL_GAP;
	}

	private int footerWidth() {
		return FRAME_WIDTH - 24;
	}

	private int searchFieldX() {
		return leftPanelX() + 10;
	}

	private int searchFieldY() {
		return panelY() + 28;
	}

	private int searchFieldWidth() {
		return LEFT_PANEL_WIDTH - 20;
	}

	private int listRowsX() {
		return leftPanelX() + 10;
	}

	private int listRowsY() {
		return panelY() + 48;
	}

	private int rowWidth() {
		return LEFT_PANEL_WIDTH - 20;
	}

	private int portraitX() {
		// Centres the 32 px face in the centre panel: half of 164 is 82, minus 16.
		return centerPanelX() + CENTER_PANEL_WIDTH / 2 - 16;
	}

	private int portraitY() {
		return panelY() + 36;
	}

	private int detailTextX() {
		return rightPanelX() + 10;
	}

	private int detailTextY() {
		return panelY() + 36;
	}

	private int detailTextWidth() {
		return RIGHT_PANEL_WIDTH - 22;
	}

	private int detailTextHeight() {
		return PANEL_HEIGHT - 48;
	}

	private int detailVisibleLines() {
		// 146 px of text height holds 16 lines at a 9 px line height. It is at least 1, so the
		// scroll maths never works with zero lines.
		return Math.max(1, detailTextHeight() / this.font.lineHeight);
	}

	private int footerTextWidth() {
		// In management mode the footer text leaves room for the button: 518 - 154 = 364 px,
		// compared with 494 px otherwise.
		return footerWidth() - (isManagementMode() ? (BUTTON_WIDTH + 46) : 24);
	}

	private int actionButtonX() {
		// The button is right-aligned 12 px inside the footer, at frameX + 12 + 518 - 108 - 12 =
		// frameX + 410.
		return footerX() + footerWidth() - BUTTON_WIDTH - 12;
	}

	private int actionButtonY() {
		return footerY() + 8;
	}

	/**
	 * Reports the fixed frame size through GuiScaleFit.Sized.
	 */
	@Override
	public int fitWidth() {
		return FRAME_WIDTH;
	}

	@Override
	public int fitHeight() {
		return FRAME_HEIGHT;
	}

}
