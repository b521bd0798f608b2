/*
 * A client screen for the sub-modes stored under one parent skill, laid out as three panels inside
 * a frame over an animated backdrop. The left panel is a searchable list of stored sub-slots. The
 * center panel has nine preset buttons, three equip slots and a detail card. The right panel is
 * either a searchable deletion list or a side panel drawn by a subclass. Every frame,
 * renderBackground re-reads the player's skill and preset storage before drawing. Clicks and
 * scrolls send request packets to the server and also update local mirrors, so the view can change
 * before the server syncs back. Subclasses change behaviour through the protected hooks
 * (supportsDeletion, supportsCopiedToggle, the heading texts, and renderSidePanel with
 * sidePanelTooltip).
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.NightmareLuciferAbilityChangePacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.datafixers.util.Pair;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.client.screen.widgets.ExpandedEditBox;
import io.github.manasmods.tensura.network.c2s.RequestAbilityModeChangePacket;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.client.RenderHelper;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Sub-mode management screen for a parent ability: three panels
 * (stored submodes / equipped matrix / deletion sink) over an
 * animated eye backdrop, themed by a {@link Palette} with
 * {@link #LUCIFER} as the default.
 */
public class LuciferScreenArroganz<S extends ManasSkill & ISubAbilityModeHolder> extends SimpleScreen implements GuiScaleFit.Sized {
	/**
	 * Color palette for the screen theme. Per-instance overrides
	 * flow through {@link LuciferScreenArroganz#palette}.
	 * Field order is the contract.
	 */
	public record Palette(int pageBg, int frameFill, int panelFill,
						  int panelInner, int panelEdge, int panelEdgeSoft,
						  int titleColor, int subtitleColor, int mutedColor,
						  int searchFill, int searchInner,
						  int rowFill, int rowHover, int rowSelected,
						  int slotFill, int slotActive,
						  int successColor, int warningColor,
						  int glowCenter, int glowSide, int glowMiddle,
						  int ringOuter, int ringMiddle, int ringInner, int spokes,
						  int eyeSclera, int eyeLid, int eyeEdge,
						  int iris, int pupil) {}

	/**
	 * Lucifer default palette.
	 */
	public static final Palette LUCIFER =
			new Palette(
					-301726456, -955708911, -804648174,
					-788002544, -2009241, 1716133416,
					-463636, -25948, -5275000,
					-1055648224, -519567088, -1307306464,
					-786357198, -684910288, -804121570,
					-768992722, -6754121,
					-32375, 408555802, 341187362,
					444472619, 1724201545, 1442044378, 2011256679,
					1157587824, -1582630, -301464313,
					-4309687, -5040350,
					-8515562
	);

	/**
	 * Nominal size passed to SimpleScreen and reported by fitWidth and fitHeight; the panel layout
	 * itself is computed from the live this.width and this.height.
	 */
	private static final int SCREEN_WIDTH  = 332;
	private static final int SCREEN_HEIGHT = 218;
	/**
	 * Side length of each square preset button; buttons are placed on an 18 px pitch in both
	 * renderPresetButtons and getHoveredPreset.
	 */
	private static final int PRESET_SIZE = 14;
	private static final int ROW_HEIGHT = PRESET_SIZE + 2;

	/**
	 * Caches icon texture dimensions for aspect-fitted
	 * icon rendering.
	 */
	private static final Map<ResourceLocation, Pair<Integer, Integer>> ICON_DIMENSIONS = new HashMap<>();

	/**
	 * Colors used for every draw call on this screen, fixed at construction; the constructor
	 * without a palette uses LUCIFER.
	 */
	protected final Palette palette;
	/**
	 * The skill whose sub-modes are managed here; it is also the skill written into a preset slot
	 * when a stored mode is equipped.
	 */
	private final S parentAbility;

	/**
	 * Sub-slots of the player's parent instance, rebuilt every frame; an entry's index here plus
	 * the parent's sub-mode offset is the mode number stored in a preset slot that holds the
	 * parent skill.
	 */
	private final List<AbilitySlot> abilities = new ArrayList<>();
	/**
	 * Subsets of abilities that match the two search strings, kept in the same order as abilities;
	 * row hit-tests and scroll clamping index into these, not into abilities.
	 */
	private final List<AbilitySlot> storedFiltered = new ArrayList<>();
	private final List<AbilitySlot> deleteFiltered = new ArrayList<>();

	private ExpandedEditBox storedSearchField;
	private ExpandedEditBox deleteSearchField;

	/**
	 * Raw text from the search fields, set by their responders; the empty string matches every
	 * entry.
	 */
	private String storedFilter = "";
	private String deleteFilter = "";

	/**
	 * Current row selections, matched by skill identity and mode rather than by object;
	 * refreshAbilityData swaps them for the fresh AbilitySlot objects each frame.
	 */
	private AbilitySlot selectedStoredAbility;
	private AbilitySlot selectedDeleteAbility;

	/**
	 * Local mirror of the three slots of selectedPreset. loadPreset fills it from storage, and
	 * clicks overwrite it so the change shows before the server answers.
	 */
	private ManasSkill slot1;
	private ManasSkill slot2;
	private ManasSkill slot3;
	/**
	 * Instance paired with each mirrored slot: the player's own instance, a default instance, or
	 * the parent instance after an equip; mouseScrolled reads getModes() from it.
	 */
	private ManasSkillInstance slot1Instance;
	private ManasSkillInstance slot2Instance;
	private ManasSkillInstance slot3Instance;

	/**
	 * Index of the first visible row in each list, kept within 0..max(0, size - visibleRowCount())
	 * by clampListIndex.
	 */
	private int storedStartIndex;
	private int deleteStartIndex;
	/**
	 * First wrapped detail line shown in the center card; reset to 0 whenever the stored selection
	 * changes.
	 */
	private int detailTextStartIndex;
	/**
	 * activePreset mirrors the preset the player's storage marks active, while selectedPreset is
	 * the one shown and edited; both are 0-based, 0..8.
	 */
	private int activePreset;
	private int selectedPreset;
	/**
	 * Frame countdown that throttles scroll-cycling of slot modes; renderBackground lowers it by
	 * one per frame, and handleScrolledSlot sets it to 10.
	 */
	private int interactionCd;

	/**
	 * Opens the screen with the default palette.
	 */
	public LuciferScreenArroganz(ManasSkill parentAbility) {
		this(parentAbility, LUCIFER);
	}

	/**
	 * The skill passed in must implement ISubAbilityModeHolder. The cast to S is unchecked, and
	 * the later casts to ISubAbilityModeHolder depend on that.
	 */
	protected LuciferScreenArroganz(ManasSkill parentAbility, Palette palette) {
		super(parentAbility.getName(), SCREEN_WIDTH, SCREEN_HEIGHT);
		this.parentAbility = (S) parentAbility;
		this.palette = palette;
	}

	/**
	 * Hook: when false, canToggleStoredAbility and getStoredToggleRestriction both give up at
	 * once, so rows show no ON/OFF/LOCK tag and right-clicks only select.
	 */
	protected boolean supportsCopiedToggle() {
		return true;
	}

	/**
	 * Hook: when false, init creates no deletion search field, the right panel is handed to
	 * renderSidePanel and sidePanelTooltip, and delete clicks and delete scrolling are skipped.
	 */
	protected boolean supportsDeletion() {
		return true;
	}

	protected Component storedHeading() {
		return Component.literal("Stored submodes");
	}

	protected Component storedSubheading() {
		return Component.literal("Known copied modes");
	}

	protected Component storedFooter() {
		return Component.literal("LMB select. RMB toggle. Bind in center.");
	}

	protected Component storedSearchHint() {
		return Component.literal("Search stored mode");
	}

	protected Component detailHeading() {
		return Component.literal("Selected stored mode");
	}

	protected Component detailEmpty() {
		return Component.literal("Select a stored submode to preview it here.");
	}

	/**
	 * Hook for subclasses that turn off deletion: it is drawn in the right panel's bounds after
	 * the panel frame. The default draws nothing.
	 */
	protected void renderSidePanel(GuiGraphics guiGraphics, int x, int y, int panelWidth, int panelHeight, int mouseX, int mouseY) {
	}

	/**
	 * Hook paired with renderSidePanel, asked only when deletion is off; null means no tooltip,
	 * and the preset tooltip check then runs.
	 */
	@Nullable
	protected Component sidePanelTooltip(int x, int y, int panelWidth, int panelHeight, double mouseX, double mouseY) {
		return null;
	}

	@Override
	protected void init() {
		// SimpleScreen is set up first, so that font, player and the screen size are ready for the
		// code below.
		super.init();
		// Cleared here. renderBackground calls renderWidgets itself as its last step, so the
		// search fields draw over the panels.
		this.shouldRenderWidgets = false;

		// Both presets start as the active one. loadPreset reads selectedPreset, so this has to be
		// set before it runs.
		this.activePreset = TensuraStorages.getAbilityFrom(player).getActivePreset();
		this.selectedPreset = this.activePreset;
		this.loadPreset();

		// Created at 0,0. positionSearchFields and drawSearchBox move it into the panel every
		// frame.
		this.storedSearchField = new ExpandedEditBox(this.font, 0, 0, 120, 12, Component.empty());
		this.storedSearchField.setBordered(false);
		this.storedSearchField.setTextColor(this.palette.titleColor());
		this.storedSearchField.setTextColorUneditable(this.palette.titleColor());
		this.storedSearchField.setHint(this.storedSearchHint());
		// Typing resets the scroll to the top and re-filters at once, so the list never shows an
		// index beyond the new, shorter result.
		this.storedSearchField.setResponder(value -> {
			this.storedFilter = value;
			this.storedStartIndex = 0;
			this.updateStoredFiltered();
		});
		this.addRenderableWidget(this.storedSearchField);

		// Without deletion, deleteSearchField stays null; every later use of it checks for null or
		// runs only when supportsDeletion is true.
		if (!this.supportsDeletion()) {
			this.positionSearchFields();
			this.refreshAbilityData(true);
			return;
		}

		this.deleteSearchField = new ExpandedEditBox(this.font, 0, 0, 120, 12, Component.empty());
		this.deleteSearchField.setBordered(false);
		this.deleteSearchField.setTextColor(this.palette.titleColor());
		this.deleteSearchField.setTextColorUneditable(this.palette.titleColor());
		this.deleteSearchField.setHint(Component.literal("Search deletion target"));
		this.deleteSearchField.setResponder(value -> {
			this.deleteFilter = value;
			this.deleteStartIndex = 0;
			this.updateDeleteFiltered();
		});
		this.addRenderableWidget(this.deleteSearchField);

		this.positionSearchFields();
		// Position and load data once at open; true also resets the detail scroll.
		this.refreshAbilityData(true);
	}

	@Override
	public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		// interactionCd counts down one step per rendered frame, so the 10 set by
		// handleScrolledSlot blocks slot scrolling for ten frames.
		if (this.interactionCd > 0) this.interactionCd--;
		// Storage and layout are read again every frame, so a server sync or a window resize shows
		// on the next frame without any event; false keeps the detail scroll.
		this.positionSearchFields();
		this.refreshAbilityData(false);

		// Backdrop
		guiGraphics.fill(0, 0, this.width, this.height, this.palette.pageBg());
		this.renderBackdrop(guiGraphics);

		// Frame first, then the three panels inside it; the panel content below is drawn over
		// these fills.
		drawPanel(guiGraphics, this.mainFrameX(), this.mainFrameY(), this.mainFrameWidth(), this.mainFrameHeight(), this.palette.frameFill());
		drawPanel(guiGraphics, this.leftPanelX(), this.panelTop(), this.sidePanelWidth(), this.panelHeight(), this.palette.panelFill());
		drawPanel(guiGraphics, this.centerPanelX(), this.panelTop(), this.centerPanelWidth(), this.panelHeight(), this.palette.panelFill());
		drawPanel(guiGraphics, this.rightPanelX(), this.panelTop(), this.sidePanelWidth(), this.panelHeight(), this.palette.panelFill());

		guiGraphics.drawString(this.font, this.title, this.mainFrameX() + 14, this.mainFrameY() + 10, this.palette.titleColor(), false);

		// Content order: stored list, then equip matrix, then either the deletion panel or the
		// subclass side panel in the right slot.
		this.renderStoredPanel(guiGraphics, mouseX, mouseY);
		this.renderEquippedPanel(guiGraphics, mouseX, mouseY);

		if (this.supportsDeletion()) {
			this.renderDeletePanel(guiGraphics, mouseX, mouseY);
		} else {
			this.renderSidePanel(guiGraphics, this.rightPanelX(), this.panelTop(), this.sidePanelWidth(), this.panelHeight(), mouseX, mouseY);
		}

		// Drawn last so the search fields sit on top of the search boxes that the panel renderers
		// just drew.
		super.renderWidgets(guiGraphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Any click outside a search field drops its focus first, so keyPressed stops swallowing
		// keys.
		this.blurSearchFields(mouseX, mouseY);
		// Handlers run in order and the first that consumes the click wins: presets, stored rows,
		// delete rows, equip slots, then the forget button.
		if (this.handlePresetClick(mouseX, mouseY, button)) return true;
		if (this.handleStoredListClick(mouseX, mouseY, button)) return true;
		if (this.supportsDeletion() && this.handleDeleteListClick(mouseX, mouseY, button)) return true;

		// A slot click that handleClickedSlot declines, such as a left click with nothing
		// selected, still goes to the default screen handling.
		int slot = this.getHoveredSlot(mouseX, mouseY);
		if (slot >= 0) {
			return this.handleClickedSlot(slot, button) || super.mouseClicked(mouseX, mouseY, button);
		}

		// The forget button reacts only to a left click and only while a deletion target is
		// selected.
		if (button == 0 && this.supportsDeletion() && this.isOverDeleteButton(mouseX, mouseY) && this.selectedDeleteAbility != null) {
			this.deleteSelectedAbility();
			return true;
		}

		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (this.isOverStoredList(mouseX, mouseY)) {
			// Scrolling up gives a positive scrollY, so the start index moves up one row. A delta
			// below 1 in size truncates to 0 and moves nothing.
			this.storedStartIndex = this.clampListIndex(this.storedStartIndex + (int) -scrollY, this.storedFiltered.size(), this.visibleRowCount());
			return true;
		}
		if (this.supportsDeletion() && this.isOverDeleteList(mouseX, mouseY)) {
			this.deleteStartIndex = this.clampListIndex(this.deleteStartIndex + (int) -scrollY, this.deleteFiltered.size(), this.visibleRowCount());
			return true;
		}
		// The detail scroll is clamped to 0..lines - visible; with 7 lines and 2 visible the start
		// can go from 0 to 5.
		if (this.isOverCenterDescription(mouseX, mouseY)) {
			int max = Math.max(0, this.getDetailLines().size() - this.detailVisibleLines());
			this.detailTextStartIndex = Mth.clamp(this.detailTextStartIndex + (int) -scrollY, 0, max);
			return true;
		}

		int hoveredSlot = this.getHoveredSlot(mouseX, mouseY);
		// Slot cycling works only when the throttle has run out and the slot's instance reports
		// more than one mode; otherwise the scroll falls through to the default handling.
		if (hoveredSlot >= 0 && this.interactionCd == 0) {
			// A negative scrollY (scrolling down) passes reverse = true.
			if (hoveredSlot == 0 && this.slot1 != null && this.slot1Instance != null && this.slot1Instance.getModes() > 1) {
				this.handleScrolledSlot(0, this.slot1, this.slot1Instance, scrollY < 0);
				return true;
			}
			if (hoveredSlot == 1 && this.slot2 != null && this.slot2Instance != null && this.slot2Instance.getModes() > 1) {
				this.handleScrolledSlot(1, this.slot2, this.slot2Instance, scrollY < 0);
				return true;
			}
			if (hoveredSlot == 2 && this.slot3 != null && this.slot3Instance != null && this.slot3Instance.getModes() > 1) {
				this.handleScrolledSlot(2, this.slot3, this.slot3Instance, scrollY < 0);
				return true;
			}
		}

		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Focused search fields get each key first, so typing edits the filter.
		if (this.storedSearchField != null && this.storedSearchField.keyPressed(keyCode, scanCode, modifiers)) {
			return true;
		}
		if (this.deleteSearchField != null && this.deleteSearchField.keyPressed(keyCode, scanCode, modifiers)) {
			return true;
		}
		// While either field is focused, every key except code 256 is consumed here, so the
		// screen's own key handling does not react to typing; code 256 still reaches
		// super.keyPressed.
		if ((this.storedSearchField != null && this.storedSearchField.isFocused() && keyCode != 256)
				|| (this.deleteSearchField != null && this.deleteSearchField.isFocused() && keyCode != 256)) {
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	public void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Tooltip sources are tried in a fixed order and the first that applies wins: stored row,
		// delete row, equip slot, forget button, side panel, then preset button.
		AbilitySlot hoveredStored = this.getStoredAbilityAt(mouseX, mouseY);
		if (hoveredStored != null) {
			MutableComponent tooltip = this.skillName(hoveredStored);
			tooltip.append(Component.literal("\nLeft click to select").withStyle(ChatFormatting.DARK_GRAY));
			if (this.canToggleStoredAbility(hoveredStored)) {
				tooltip.append(Component.literal("\nRight click to ")
						.append(Component.literal(this.isStoredAbilityToggled(hoveredStored) ? "deactivate" : "activate")
								.withStyle(this.isStoredAbilityToggled(hoveredStored) ? ChatFormatting.RED : ChatFormatting.GREEN)));
			} else {
				// An entry that cannot be toggled shows the copy restriction in red if there is
				// one, and otherwise only the select hint.
				Component restriction = this.getStoredToggleRestriction(hoveredStored);
				if (restriction != null) {
					tooltip.append(Component.literal("\n")).append(restriction.copy().withStyle(ChatFormatting.RED));
				}
			}
			this.setTooltipForNextRenderPass(tooltip);
			return;
		}

		// Delete-list rows are looked up only when deletion is on, because deleteFiltered is
		// filled even when that panel is hidden.
		AbilitySlot hoveredDelete = this.supportsDeletion() ? this.getDeleteAbilityAt(mouseX, mouseY) : null;
		if (hoveredDelete != null) {
			this.setTooltipForNextRenderPass(this.skillName(hoveredDelete).copy()
					.append(Component.literal("\nForget this copied mode").withStyle(ChatFormatting.RED)));
			return;
		}

		int hoveredSlot = this.getHoveredSlot(mouseX, mouseY);
		if (hoveredSlot >= 0) {
			MutableComponent tooltip = this.getSlotTooltip(hoveredSlot);
			if (tooltip != null) {
				this.setTooltipForNextRenderPass(tooltip);
				return;
			}
		}

		if (this.supportsDeletion() && this.isOverDeleteButton(mouseX, mouseY) && this.selectedDeleteAbility != null) {
			this.setTooltipForNextRenderPass(Component.literal("Permanently forget this stored submode.").withStyle(ChatFormatting.RED));
			return;
		}

		if (!this.supportsDeletion()) {
			Component side = this.sidePanelTooltip(this.rightPanelX(), this.panelTop(), this.sidePanelWidth(), this.panelHeight(), mouseX, mouseY);
			if (side != null) {
				this.setTooltipForNextRenderPass(side);
				return;
			}
		}

		int hoveredPreset = this.getHoveredPreset(mouseX, mouseY);
		if (hoveredPreset >= 0) {
			MutableComponent tooltip = Component.literal("Preset " + (hoveredPreset + 1));
			// This hint appears only after one click has selected a preset that is not the active
			// one, because the next click there activates it.
			if (hoveredPreset == this.selectedPreset && hoveredPreset != this.activePreset) {
				tooltip.append(Component.literal("\nClick again to make this the active preset").withStyle(ChatFormatting.GRAY));
			}
			this.setTooltipForNextRenderPass(tooltip);
		}
	}

	private void renderBackdrop(GuiGraphics guiGraphics) {
		// Wall-clock milliseconds drive every animation, so motion does not depend on frame rate
		// or the game tick.
		long time = System.currentTimeMillis();
		int centerX = this.width / 2;
		// The eye and the large glow sit 4 px below the true screen center.
		int centerY = this.height / 2 + 4;

		guiGraphics.fill(0, 0, this.width, this.height, this.palette.pageBg());

		// Scanlines over the whole page.
		UIBuilder.scanlines(guiGraphics, 0, 0, this.width, this.height, time, 526090);

		// Backdrop glows behind the center and each panel
		drawGlowSquare(guiGraphics, centerX, centerY, 164, this.palette.glowCenter());
		drawGlowSquare(guiGraphics, this.leftPanelCenterX(), this.panelTop() + 72, 68, this.palette.glowSide());
		drawGlowSquare(guiGraphics, this.centerPanelCenterX(), this.panelTop() + 100, 110, this.palette.glowMiddle());
		drawGlowSquare(guiGraphics, this.rightPanelCenterX(), this.panelTop() + 72, 68, this.palette.glowSide());

		// Center eye with rotating outer rings + spokes + animated pupils.
		renderCenterEye(guiGraphics, centerX, centerY, time);
	}

	private void renderCenterEye(GuiGraphics guiGraphics, int centerX, int centerY, long time) {
		// Rotating rings at distinct angular speeds and directions.
		double outerAngle = (time % 22000L) * -0.014;
		double middleAngle = (time % 15000L) * 0.028;
		// The two side eyes share a blink phase offset of 0.18 from the central eye, so their lids
		// move out of step with it.
		float centralOpen = getEyeOpenness(time, 0.0F);
		float cornerOpen = getEyeOpenness(time, 0.18F);

		// Radii 122, 102 and 82 are drawn from the outside in. The 122 ring turns with
		// middleAngle, the 102 ring and the spokes with outerAngle, and the 82 ring at half of
		// middleAngle.
		drawRing(guiGraphics, centerX, centerY, 122, 2, this.palette.ringOuter(), middleAngle, 0.62F);
		drawRing(guiGraphics, centerX, centerY, 102, 1, this.palette.ringMiddle(), outerAngle, 0.50F);
		drawRing(guiGraphics, centerX, centerY, 82, 1, this.palette.ringInner(), middleAngle * 0.5, 0.80F);
		drawSpokes(guiGraphics, centerX, centerY, 34, 126, outerAngle, 22, this.palette.spokes());

		// The side eyes sit 116 px left and right of center and 18 px lower, drawn at less than
		// half the central eye's size; the central eye and its core are drawn last, on top.
		drawEyeShape(guiGraphics, centerX - 116, centerY + 18, 44, 16, cornerOpen);
		drawEyeShape(guiGraphics, centerX + 116, centerY + 18, 44, 16, cornerOpen);
		drawEyeShape(guiGraphics, centerX, centerY, 108, 36, centralOpen);
		drawEyeCore(guiGraphics, centerX, centerY, centralOpen);
	}

	private void renderStoredPanel(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		int panelX = this.leftPanelX();
		int panelY = this.panelTop();
		int panelW = this.sidePanelWidth();
		// The list geometry here (x + 10, y + 56, width - 20, 16 px pitch, 14 px rows) must match
		// getAbilityAt and isOverList, or clicks and hovers would miss the drawn rows.
		int listX = panelX + 10;
		int listY = panelY + 56;
		int listW = panelW - 20;

		guiGraphics.drawString(this.font, this.storedHeading(), panelX + 12, panelY + 8, this.palette.titleColor(), false);
		guiGraphics.drawString(this.font, this.storedSubheading(), panelX + 12, panelY + 20, this.palette.subtitleColor(), false);
		drawSearchBox(guiGraphics, this.storedSearchField, panelX + 10, panelY + 32, panelW - 20);

		int visible = this.visibleRowCount();
		// Draws at most visibleRowCount() rows starting at storedStartIndex, stopping early at the
		// end of the filtered list.
		int end = Math.min(this.storedStartIndex + visible, this.storedFiltered.size());
		for (int index = this.storedStartIndex; index < end; index++) {
			AbilitySlot slot = this.storedFiltered.get(index);
			int rowY = listY + (index - this.storedStartIndex) * 16;
			boolean hovered = mouseX >= listX && mouseX < listX + listW && mouseY >= rowY && mouseY < rowY + 14;
			boolean selected = this.sameAbility(slot, this.selectedStoredAbility);
			drawRow(guiGraphics, listX, rowY, listW, hovered, selected);
			drawAbilityRow(guiGraphics, slot, listX, rowY, listW);
		}

		drawPanelFooter(guiGraphics, panelX + 12, panelY + this.panelHeight() - 22, panelW - 20, this.storedFooter());
		// The indicator sits 7 px inside the panel's right edge and spans the same rows as the
		// list.
		drawListScrollIndicator(guiGraphics, panelX + panelW - 7, listY, visible, this.storedStartIndex, this.storedFiltered.size());
	}

	private void renderEquippedPanel(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		int panelX = this.centerPanelX();
		int panelY = this.panelTop();
		int panelW = this.centerPanelWidth();
		// Slots start 46 px into the panel and are 58 px tall; getHoveredSlot uses the same
		// numbers.
		int slotY = panelY + 46;

		guiGraphics.drawString(this.font, "Equipped matrix", panelX + 12, panelY + 8, this.palette.titleColor(), false);
		guiGraphics.drawString(this.font, Component.literal("Current preset bindings"), panelX + 12, panelY + 20, this.palette.subtitleColor(), false);

		this.renderPresetButtons(guiGraphics, mouseX, mouseY);

		for (int slot = 0; slot < 3; slot++) {
			int slotX = this.slotX(slot);
			int slotW = this.slotWidth();
			int slotH = 58;
			boolean hovered = mouseX >= slotX && mouseX < slotX + slotW && mouseY >= slotY && mouseY < slotY + slotH;
			// getDisplayedSlot turns a slot that holds the parent skill back into the stored
			// sub-skill and mode it points at, so the card shows the sub-mode rather than the
			// parent.
			Pair<ManasSkill, Integer> pair = this.getDisplayedSlot(slot);
			boolean filled = pair.getFirst() != null;

			UIBuilder.card(guiGraphics, slotX, slotY, slotW, slotH, filled ? this.palette.slotActive() : this.palette.slotFill(), UIBuilder.applyAlpha(this.palette.panelEdge(), hovered ? 1.0F : 0.75F));
			guiGraphics.drawString(this.font, "SLOT " + (slot + 1), slotX + 6, slotY + 6, this.palette.titleColor(), false);

			if (pair.getFirst() != null) {
				drawSkillIcon(guiGraphics, pair.getFirst(), slotX + 8, slotY + 18, 18);
				RenderHelper.drawShortenedText(guiGraphics, this.font, this.skillName(pair.getFirst(), pair.getSecond()), slotX + 30, slotY + 22, slotW - 36, this.palette.titleColor(), false);
				RenderHelper.drawShortenedText(guiGraphics, this.font, Component.literal("Scroll to cycle"), slotX + 6, slotY + 44, slotW - 12, this.palette.mutedColor(), false);
			} else {
				guiGraphics.drawString(this.font, Component.literal("Empty"), slotX + 6, slotY + 24, this.palette.mutedColor(), false);
				guiGraphics.drawString(this.font, Component.literal("LMB bind"), slotX + 6, slotY + 36, this.palette.mutedColor(), false);
				guiGraphics.drawString(this.font, Component.literal("RMB clear"), slotX + 6, slotY + 46, this.palette.mutedColor(), false);
			}
		}

		// Card bounds (x + 10, y + 112, width - 20, panelHeight - 146) must match
		// isOverCenterDescription so that scrolling over the card moves its text.
		int detailX = panelX + 10;
		int detailY = panelY + 112;
		int detailW = panelW - 20;
		int detailH = this.panelHeight() - 146;
		guiGraphics.drawString(this.font, this.detailHeading(), detailX + 2, detailY - 10, this.palette.subtitleColor(), false);
		UIBuilder.card(guiGraphics, detailX, detailY, detailW, detailH, this.palette.panelInner(), this.palette.panelEdgeSoft());

		AbilitySlot selected = this.selectedStoredAbility;
		if (selected != null) {
			drawSkillIcon(guiGraphics, selected.getSkill(), detailX + 8, detailY + 8, 22);
			RenderHelper.drawShortenedText(guiGraphics, this.font, this.skillName(selected), detailX + 36, detailY + 11, detailW - 44, this.palette.titleColor(), false);
			List<FormattedCharSequence> lines = this.getDetailLines();
			int visibleLines = this.detailVisibleLines();
			int maxStart = Math.max(0, lines.size() - visibleLines);
			// The start index is clamped again each frame, because the number of wrapped lines can
			// shrink, for example when a cooldown line goes away.
			this.detailTextStartIndex = Mth.clamp(this.detailTextStartIndex, 0, maxStart);
			int lineY = detailY + 36;
			// Lines are 10 px apart and start 36 px into the card, under the 22 px icon and the
			// name.
			for (int i = this.detailTextStartIndex; i < Math.min(lines.size(), this.detailTextStartIndex + visibleLines); i++) {
				guiGraphics.drawString(this.font, lines.get(i), detailX + 8, lineY, this.palette.mutedColor(), false);
				lineY += 10;
			}
		} else {
			guiGraphics.drawString(this.font, this.detailEmpty(), detailX + 8, detailY + 12, this.palette.mutedColor(), false);
		}

		drawPanelFooter(guiGraphics, panelX + 12, panelY + this.panelHeight() - 22, panelW - 20, Component.literal("LMB equips selected mode. RMB clears slot."));
	}

	private void renderDeletePanel(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		int panelX = this.rightPanelX();
		int panelY = this.panelTop();
		int panelW = this.sidePanelWidth();
		int listX = panelX + 10;
		int listY = panelY + 56;
		int listW = panelW - 20;

		guiGraphics.drawString(this.font, "Deletion sink", panelX + 12, panelY + 8, this.palette.titleColor(), false);
		guiGraphics.drawString(this.font, Component.literal("Forget copied modes"), panelX + 12, panelY + 20, this.palette.subtitleColor(), false);
		drawSearchBox(guiGraphics, this.deleteSearchField, panelX + 10, panelY + 32, panelW - 20);

		int visible = this.visibleRowCount();
		int end = Math.min(this.deleteStartIndex + visible, this.deleteFiltered.size());
		for (int index = this.deleteStartIndex; index < end; index++) {
			AbilitySlot slot = this.deleteFiltered.get(index);
			int rowY = listY + (index - this.deleteStartIndex) * 16;
			boolean hovered = mouseX >= listX && mouseX < listX + listW && mouseY >= rowY && mouseY < rowY + 14;
			boolean selected = this.sameAbility(slot, this.selectedDeleteAbility);
			drawRow(guiGraphics, listX, rowY, listW, hovered, selected);
			drawAbilityRow(guiGraphics, slot, listX, rowY, listW);
		}

		// The button sits 36 px above the panel bottom and is 18 px tall; isOverDeleteButton tests
		// the same box.
		int buttonX = panelX + 10;
		int buttonY = panelY + this.panelHeight() - 36;
		int buttonW = panelW - 20;
		boolean hoveredDelete = this.isOverDeleteButton(mouseX, mouseY);
		// Three fills: one when nothing is selected, and when a target is selected, one for hover
		// and one for idle.
		int buttonColor = this.selectedDeleteAbility == null ? -1942744040 : (hoveredDelete ? -665445339 : -1136453857);
		UIBuilder.card(guiGraphics, buttonX, buttonY, buttonW, 18, buttonColor, this.palette.panelEdge());
		guiGraphics.drawCenteredString(this.font, Component.literal("Forget selected submode"), buttonX + buttonW / 2, buttonY + 5, this.selectedDeleteAbility == null ? this.palette.mutedColor() : this.palette.warningColor());

		drawListScrollIndicator(guiGraphics, panelX + panelW - 7, listY, visible, this.deleteStartIndex, this.deleteFiltered.size());
	}

	/**
	 * Also snaps the edit box to 5 px inside the drawn box and 4 px down, the same spot
	 * positionSearchFields uses, with 10 px less width.
	 */
	private void drawSearchBox(GuiGraphics guiGraphics, ExpandedEditBox field, int x, int y, int width) {
		UIBuilder.searchBox(guiGraphics, x, y, width, 18, this.palette.searchFill(), this.palette.searchInner());
		field.setX(x + 5);
		field.setY(y + 4);
		field.setWidth(width - 10);
	}

	/**
	 * Selected takes priority over hovered for the fill; rows are always 14 px tall.
	 */
	protected void drawRow(GuiGraphics guiGraphics, int x, int y, int width, boolean hovered, boolean selected) {
		UIBuilder.stripRow(guiGraphics, x, y, width, 14, selected ? this.palette.rowSelected() : (hovered ? this.palette.rowHover() : this.palette.rowFill()), this.palette.panelEdgeSoft());
	}

	/**
	 * Row layout: a 12 px icon, then the name clipped to width - 50, then an ON/OFF or LOCK tag,
	 * and the 1-based mode number at the right end.
	 */
	private void drawAbilityRow(GuiGraphics guiGraphics, AbilitySlot slot, int x, int y, int width) {
		drawSkillIcon(guiGraphics, slot.getSkill(), x + 3, y + 1, 12);
		RenderHelper.drawShortenedText(guiGraphics, this.font, this.skillName(slot), x + 18, y + 4, width - 50, this.palette.titleColor(), false);
		if (this.canToggleStoredAbility(slot)) {
			guiGraphics.drawString(this.font, this.isStoredAbilityToggled(slot) ? "ON" : "OFF", x + width - 30, y + 4, this.isStoredAbilityToggled(slot) ? this.palette.successColor() : this.palette.mutedColor(), false);
		} else if (this.getStoredToggleRestriction(slot) != null) {
			guiGraphics.drawString(this.font, "LOCK", x + width - 36, y + 4, this.palette.warningColor(), false);
		}
		// Modes are 0-based in AbilitySlot and shown 1-based, so mode 0 prints as 1.
		guiGraphics.drawString(this.font, Component.literal(String.valueOf(slot.getMode() + 1)), x + width - 14, y + 4, this.palette.mutedColor(), false);
	}

	/**
	 * Nothing is drawn for a null skill or a skill with no icon, not even the frame.
	 */
	protected void drawSkillIcon(GuiGraphics guiGraphics, @Nullable ManasSkill skill, int x, int y, int size) {
		if (skill == null) return;
		ResourceLocation icon = SkillIconEffective.forSkill(skill);
		if (icon == null) return;
		// The inset is size / 8, kept between 1 and 2 px. For size 18 that gives inset 2 and an
		// inner box of 14 px; for size 12 it gives inset 1 and an inner box of 10 px.
		int innerInset = Math.max(1, Math.min(2, size / 8));
		int iconSize = Math.max(2, size - innerInset * 2);
		Pair<Integer, Integer> dimensions = this.getIconDimensions(icon);
		int textureWidth = Math.max(1, dimensions.getFirst());
		int textureHeight = Math.max(1, dimensions.getSecond());
		// The texture is scaled to fit inside the inner box while keeping its aspect ratio. A
		// 32x16 texture in a 14 px box scales by min(0.4375, 0.875) = 0.4375 to 14x7.
		float scale = Math.min((float) iconSize / (float) textureWidth, (float) iconSize / (float) textureHeight);
		int drawWidth = Math.max(1, Math.round((float) textureWidth * scale));
		int drawHeight = Math.max(1, Math.round((float) textureHeight * scale));
		// The scaled image is centered in the box. For the 14x7 case above, iconX = x + 2 and
		// iconY = y + 2 + (14 - 7) / 2 = y + 5.
		int iconX = x + innerInset + (iconSize - drawWidth) / 2;
		int iconY = y + innerInset + (iconSize - drawHeight) / 2;
		UIBuilder.iconFrame(guiGraphics, x, y, size, -1442050799, this.palette.panelEdgeSoft());
		guiGraphics.blit(icon, iconX, iconY, drawWidth, drawHeight, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
	}

	/**
	 * Reads the icon PNG's pixel size once and keeps it in the static cache for all instances of
	 * the screen. If there is no client or the read fails, 32x32 is used and that fallback is
	 * cached too, so the file is not read again.
	 */
	private Pair<Integer, Integer> getIconDimensions(ResourceLocation icon) {
		Pair<Integer, Integer> cached = ICON_DIMENSIONS.get(icon);
		if (cached != null) return cached;
		int width = 32;
		int height = 32;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null) {
			try (InputStream stream = minecraft.getResourceManager().open(icon);
				 NativeImage image = NativeImage.read(stream)) {
				width = Math.max(1, image.getWidth());
				height = Math.max(1, image.getHeight());
			} catch (IOException ignored) {
			}
		}
		cached = Pair.of(width, height);
		ICON_DIMENSIONS.put(icon, cached);
		return cached;
	}

	/**
	 * Every panel shares the palette's edge and inner colors; only the fill changes between the
	 * frame and the three panels.
	 */
	private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, int fillColor) {
		UIBuilder.edgedPanel(guiGraphics, x, y, width, height, fillColor,
				this.palette.panelEdge(), this.palette.panelInner(), 622660368);
	}

	protected void drawPanelFooter(GuiGraphics guiGraphics, int x, int y, int width, Component text) {
		RenderHelper.drawShortenedText(guiGraphics, this.font, text, x, y, width, this.palette.mutedColor(), false);
	}

	/**
	 * This and the draw helpers below pass palette colors and geometry on to UIBuilder.
	 */
	private void drawGlowSquare(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
		UIBuilder.glowSquare(guiGraphics, centerX, centerY, radius, color);
	}

	private void drawRing(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int outerThickness, int color, double rotation, float opacityScale) {
		UIBuilder.dottedRing(guiGraphics, centerX, centerY, radius, outerThickness, color, rotation, opacityScale);
	}

	private void drawSpokes(GuiGraphics guiGraphics, int centerX, int centerY, int innerRadius, int outerRadius, double rotationDegrees, int stepDegrees, int color) {
		UIBuilder.spokes(guiGraphics, centerX, centerY, innerRadius, outerRadius, rotationDegrees, stepDegrees, color);
	}

	private void drawEyeShape(GuiGraphics guiGraphics, int centerX, int centerY, int halfWidth, int halfHeight, float openness) {
		UIBuilder.eye(guiGraphics, centerX, centerY, halfWidth, halfHeight, openness,
				this.palette.eyeSclera(), this.palette.eyeLid(), this.palette.eyeEdge());
	}

	private void drawEyeCore(GuiGraphics guiGraphics, int centerX, int centerY, float openness) {
		UIBuilder.eyeCore(guiGraphics, centerX, centerY, openness,
				this.palette.iris(), this.palette.pupil());
	}

	/**
	 * Puts both search fields at the same inset as drawSearchBox. It runs before drawing so that
	 * click hit-tests in the same frame see the current layout.
	 */
	private void positionSearchFields() {
		if (this.storedSearchField != null) {
			this.storedSearchField.setX(this.leftPanelX() + 15);
			this.storedSearchField.setY(this.panelTop() + 36);
			this.storedSearchField.setWidth(this.sidePanelWidth() - 30);
		}
		if (this.deleteSearchField != null) {
			this.deleteSearchField.setX(this.rightPanelX() + 15);
			this.deleteSearchField.setY(this.panelTop() + 36);
			this.deleteSearchField.setWidth(this.sidePanelWidth() - 30);
		}
	}

	/**
	 * Rebuilds every derived list from storage while keeping the row selections by skill and mode;
	 * a selection that no longer exists falls back to the first filtered entry.
	 */
	private void refreshAbilityData(boolean resetState) {
		AbilitySlot selectedStored = this.selectedStoredAbility;
		AbilitySlot selectedDelete = this.selectedDeleteAbility;
		// The active preset is taken from storage again, which replaces any local value set in
		// handlePresetClick once the server has synced.
		this.activePreset = TensuraStorages.getAbilityFrom(player).getActivePreset();

		// The order matters: abilities first, because the filtered lists, findMatchingAbility and
		// getDisplayedSlot all index into it.
		this.updateAllAbilities();
		// loadPreset reloads the three slot mirrors from storage, so the values handleClickedSlot
		// sets locally last only until this runs on the next frame.
		this.loadPreset();
		this.updateStoredFiltered();
		this.updateDeleteFiltered();

		// The old AbilitySlot objects are swapped for their counterparts in the new list; a
		// deleted entry matches nothing and becomes null here.
		this.selectedStoredAbility = this.findMatchingAbility(selectedStored);
		this.selectedDeleteAbility = this.findMatchingAbility(selectedDelete);
		if (this.selectedStoredAbility == null && !this.storedFiltered.isEmpty()) this.selectedStoredAbility = this.storedFiltered.get(0);
		if (this.selectedDeleteAbility == null && !this.deleteFiltered.isEmpty()) this.selectedDeleteAbility = this.deleteFiltered.get(0);
		// The scroll indices are clamped again because the lists may have shrunk, for example
		// after a deletion or a server sync.
		this.storedStartIndex = this.clampListIndex(this.storedStartIndex, this.storedFiltered.size(), this.visibleRowCount());
		this.deleteStartIndex = this.clampListIndex(this.deleteStartIndex, this.deleteFiltered.size(), this.visibleRowCount());
		// Only init and deleteSelectedAbility pass true; per-frame refreshes keep the detail
		// scroll.
		if (resetState) this.detailTextStartIndex = 0;
	}

	/**
	 * If the player no longer has the parent skill, abilities stays empty, so both lists and the
	 * equip matrix show nothing stored.
	 */
	private void updateAllAbilities() {
		this.abilities.clear();
		ManasSkillInstance parent = this.getParentAbility();
		if (parent != null) this.abilities.addAll(ISubAbilityModeHolder.getSubSlots(parent));
	}

	private void updateStoredFiltered() {
		this.updateFilteredList(this.storedFiltered, this.storedFilter);
		// If the selection is filtered out, the first match becomes selected (or null when nothing
		// matches) and the detail text scrolls back to the top.
		if (this.selectedStoredAbility != null && this.storedFiltered.stream().noneMatch(slot -> this.sameAbility(slot, this.selectedStoredAbility))) {
			this.selectedStoredAbility = this.storedFiltered.isEmpty() ? null : this.storedFiltered.get(0);
			this.detailTextStartIndex = 0;
		}
	}

	/**
	 * Same as the stored version, but the detail scroll is left alone because it belongs to the
	 * stored selection.
	 */
	private void updateDeleteFiltered() {
		this.updateFilteredList(this.deleteFiltered, this.deleteFilter);
		if (this.selectedDeleteAbility != null && this.deleteFiltered.stream().noneMatch(slot -> this.sameAbility(slot, this.selectedDeleteAbility))) {
			this.selectedDeleteAbility = this.deleteFiltered.isEmpty() ? null : this.deleteFiltered.get(0);
		}
	}

	/**
	 * Keeps the order of abilities. The filter is trimmed and lower-cased, and an entry matches if
	 * either its displayed mode name or its raw skill name contains it; a filter of only spaces
	 * matches everything.
	 */
	private void updateFilteredList(List<AbilitySlot> target, String filter) {
		target.clear();
		String search = filter == null ? "" : filter.trim().toLowerCase();
		for (AbilitySlot slot : this.abilities) {
			if (search.isEmpty()) {
				target.add(slot);
				continue;
			}
			String skillName = this.skillName(slot).getString().toLowerCase();
			String rawName = slot.getSkill().getName().getString().toLowerCase();
			if (skillName.contains(search) || rawName.contains(search)) target.add(slot);
		}
	}

	/**
	 * The first click on a preset only views it; a second click on the viewed preset makes it the
	 * active one. Only left clicks count, and any hit consumes the click.
	 */
	private boolean handlePresetClick(double mouseX, double mouseY, int button) {
		if (button != 0) return false;
		int hovered = this.getHoveredPreset(mouseX, mouseY);
		if (hovered < 0) return false;
		if (hovered == this.selectedPreset && this.activePreset != this.selectedPreset) {
			// The packet carries the change relative to the current active preset: with preset 2
			// active and preset 5 clicked, the delta is +3.
			NetworkManager.sendToServer(RequestAbilityModeChangePacket.changePresetPacket(hovered - this.activePreset, true));
			this.activePreset = hovered;
			this.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP);
		} else if (hovered != this.selectedPreset) {
			this.selectedPreset = hovered;
			this.loadPreset();
		}
		ScreenHelper.clicked();
		return true;
	}

	/**
	 * Any button over a row selects it and resets the detail scroll, even a button that is then
	 * declined; a right click also tries to toggle the entry.
	 */
	private boolean handleStoredListClick(double mouseX, double mouseY, int button) {
		AbilitySlot slot = this.getStoredAbilityAt(mouseX, mouseY);
		if (slot == null) return false;
		this.selectedStoredAbility = slot;
		this.detailTextStartIndex = 0;
		if (button == 1) {
			this.toggleStoredAbility(slot);
			return true;
		}
		// Buttons other than left and right return false after the selection has already changed,
		// so the click goes on to the later handlers.
		if (button != 0) return false;
		ScreenHelper.clicked();
		return true;
	}

	/**
	 * Only a left click selects a deletion target; deleting needs a separate click on the forget
	 * button.
	 */
	private boolean handleDeleteListClick(double mouseX, double mouseY, int button) {
		if (button != 0) return false;
		AbilitySlot slot = this.getDeleteAbilityAt(mouseX, mouseY);
		if (slot == null) return false;
		this.selectedDeleteAbility = slot;
		ScreenHelper.clicked();
		return true;
	}

	/**
	 * A left click binds the selected stored mode to this slot. A right or middle click clears the
	 * slot. Both send a packet for selectedPreset and update the local mirror.
	 */
	private boolean handleClickedSlot(int slot, int button) {
		if (button == 0) {
			if (this.selectedStoredAbility == null) return false;
			Pair<ManasSkill, Integer> current = this.getDisplayedSlot(slot);
			// Binding the mode the slot already shows does nothing, but returns true so the click
			// counts as handled.
			if (current.getFirst() == this.selectedStoredAbility.getSkill() && current.getSecond() == this.selectedStoredAbility.getMode()) return true;

			// The preset stores the parent skill with mode = offset + the entry's index in
			// abilities. With offset 3 and the third entry (index 2), mode 5 is sent, and
			// getDisplayedSlot reverses this as 5 - 3 = 2.
			int offset = ((ISubAbilityModeHolder) this.parentAbility).getSubModeOffset(this.getParentAbility());
			int index = this.getModeIndex(this.selectedStoredAbility);
			if (index < 0) return false;

			// The local slot gets the parent skill and instance, matching what the packet asks the
			// server to store.
			this.setRawSlotSkill(slot, this.parentAbility, this.getParentAbility());
			NetworkManager.sendToServer(RequestAbilityModeChangePacket.changeAbilityPacket(slot, this.selectedPreset, this.parentAbility.getRegistryName(), index + offset));
			this.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP);
			ScreenHelper.clicked();
			return true;
		}

		// Clearing needs a button of 1 or 2 and a slot that holds something; an empty slot returns
		// false.
		if (button != 1 && button != 2) return false;
		if (this.getRawSlotSkill(slot) == null) return false;
		this.setRawSlotSkill(slot, null, null);
		NetworkManager.sendToServer(RequestAbilityModeChangePacket.changeAbilityPacket(slot, this.selectedPreset, (ResourceLocation) null));
		this.player.playSound(SoundEvents.ITEM_FRAME_REMOVE_ITEM);
		ScreenHelper.clicked();
		return true;
	}

	/**
	 * Cycles the mode of the skill in one slot of the viewed preset, changes local storage to the
	 * new mode, and reloads the mirrors.
	 */
	private void handleScrolledSlot(int slotIndex, ManasSkill slot, ManasSkillInstance instance, boolean reverse) {
		// Skills that are not TensuraSkill, or that the player cannot interact with, are ignored;
		// the throttle is checked here as well as by the caller.
		if (this.interactionCd != 0 || !(slot instanceof TensuraSkill skill) || !instance.canInteractSkill(this.player)) return;
		// Ten frames must pass, counted down by renderBackground, before the next cycle.
		this.interactionCd = 10;
		IAbility data = TensuraStorages.getAbilityFrom(this.player);
		// The next mode is worked out from the viewed preset's slot; a result of -1 means there is
		// no other mode to move to.
		int nextMode = skill.nextMode(this.player, instance, data.getAbilitySlot(this.selectedPreset, slotIndex).getMode(), reverse);
		// The mode packet only cycles the active preset, so a viewed preset gets its slot set to
		// the new mode instead.
		if (this.selectedPreset == this.activePreset) {
			NetworkManager.sendToServer(RequestAbilityModeChangePacket.changeModePacket(slotIndex, reverse));
		} else if (nextMode != -1) {
			NetworkManager.sendToServer(RequestAbilityModeChangePacket.changeAbilityPacket(slotIndex, this.selectedPreset, skill.getRegistryName(), nextMode));
		}
		// Local storage changes only when a next mode exists, so a -1 result leaves the view as it
		// was.
		if (nextMode != -1) {
			data.setAbilitySlot(this.selectedPreset, slotIndex, skill, nextMode);
			this.loadPreset();
		}
	}

	/**
	 * Asks the server to forget the selected sub-mode, applies the same removal to the client's
	 * copy of the parent instance, and rebuilds the lists at once.
	 */
	private void deleteSelectedAbility() {
		if (this.selectedDeleteAbility == null) return;
		AbilitySlot target = this.selectedDeleteAbility;
		// The packet names the parent by registry id, and the sub-skill by its registry id as a
		// string, with the mode number.
		NetworkManager.sendToServer(RequestAbilityModeChangePacket.removeSubAbilityMode(this.parentAbility.getRegistryName(), target.getSkill().getRegistryName().toString(), target.getMode()));
		// The local removal is done only if the player still has the parent skill.
		Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(this.player).getSkill(this.parentAbility);
		optional.ifPresent(instance -> ((ISubAbilityModeHolder) this.parentAbility).removeSubSkill(instance, this.player, target.getSkill(), target.getMode()));
		// If the deleted entry was also the stored selection, it is cleared here;
		// refreshAbilityData then selects the first remaining entry.
		if (this.sameAbility(target, this.selectedStoredAbility)) {
			this.selectedStoredAbility = null;
			this.detailTextStartIndex = 0;
		}
		this.selectedDeleteAbility = null;
		this.refreshAbilityData(true);
		this.player.playNotifySound(TensuraSoundEvents.GENERIC_UNCAST.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
		ScreenHelper.clicked();
	}

	/**
	 * Reads slots 0 to 2 of the viewed preset, not the active one, so the matrix always shows the
	 * preset chosen with the buttons.
	 */
	private void loadPreset() {
		IAbility ability = TensuraStorages.getAbilityFrom(this.player);
		this.slot1 = ability.getAbilitySlot(this.selectedPreset, 0).getSkill();
		this.slot2 = ability.getAbilitySlot(this.selectedPreset, 1).getSkill();
		this.slot3 = ability.getAbilitySlot(this.selectedPreset, 2).getSkill();
		this.slot1Instance = this.getSkillInstanceOrDefault(this.slot1);
		this.slot2Instance = this.getSkillInstanceOrDefault(this.slot2);
		this.slot3Instance = this.getSkillInstanceOrDefault(this.slot3);
	}

	/**
	 * The player's instance of the parent skill, or null when the player does not have it; most
	 * lookups below treat null as "nothing stored".
	 */
	@Nullable
	protected ManasSkillInstance getParentAbility() {
		return SkillAPI.getSkillsFrom(this.player).getSkill(this.parentAbility).orElse(null);
	}

	/**
	 * Gives the player's own instance of the skill, or a newly created default instance if the
	 * player does not have it; null only for an empty slot.
	 */
	@Nullable
	private ManasSkillInstance getSkillInstanceOrDefault(@Nullable ManasSkill skill) {
		if (skill == null) return null;
		return SkillAPI.getSkillsFrom(this.player).getSkill(skill).orElse(skill.createDefaultInstance());
	}

	/**
	 * Returns the position in the full abilities list, not in the filtered list, because the
	 * preset mode number is built from it; -1 if the entry is gone.
	 */
	private int getModeIndex(AbilitySlot target) {
		for (int i = 0; i < this.abilities.size(); i++) {
			AbilitySlot current = this.abilities.get(i);
			if (this.sameAbility(current, target)) return i;
		}
		return -1;
	}

	/**
	 * Finds the entry with the same skill and mode in the current abilities list, or null.
	 */
	private AbilitySlot findMatchingAbility(@Nullable AbilitySlot target) {
		if (target == null) return null;
		for (AbilitySlot slot : this.abilities) {
			if (this.sameAbility(slot, target)) return slot;
		}
		return null;
	}

	/**
	 * Compares the skill by reference plus the mode number; a null on either side never matches,
	 * so a null selection highlights no row.
	 */
	private boolean sameAbility(@Nullable AbilitySlot first, @Nullable AbilitySlot second) {
		return first != null && second != null && first.getSkill() == second.getSkill() && first.getMode() == second.getMode();
	}

	/**
	 * Returns the skill and mode to show for a slot of the viewed preset, with (null, 0) meaning
	 * empty.
	 */
	private Pair<ManasSkill, Integer> getDisplayedSlot(int slotIndex) {
		ManasSkill skill = this.getRawSlotSkill(slotIndex);
		// An empty mirror gives (null, 0) without reading storage.
		if (skill == null) return Pair.of(null, 0);
		IAbility ability = TensuraStorages.getAbilityFrom(this.player);
		int mode = ability.getAbilitySlot(this.selectedPreset, slotIndex).getMode();
		// A slot holding the parent skill points at a stored entry through its mode. If the parent
		// is missing or the index is out of range, the slot shows as empty.
		if (skill == this.parentAbility) {
			ManasSkillInstance parent = this.getParentAbility();
			if (parent == null) return Pair.of(null, 0);
			int offset = ((ISubAbilityModeHolder) this.parentAbility).getSubModeOffset(parent);
			// For example, an offset of 3 and a stored mode of 5 give index 2, the third entry in
			// abilities.
			int index = mode - offset;
			if (index < 0 || index >= this.abilities.size()) return Pair.of(null, 0);
			AbilitySlot slot = this.abilities.get(index);
			return Pair.of(slot.getSkill(), slot.getMode());
		}
		return Pair.of(skill, mode);
	}

	/**
	 * Writes one of the three local mirrors; indices outside 0 to 2 change nothing.
	 */
	private void setRawSlotSkill(int slotIndex, @Nullable ManasSkill skill, @Nullable ManasSkillInstance instance) {
		switch (slotIndex) {
			case 0 -> {
				this.slot1 = skill;
				this.slot1Instance = instance;
			}
			case 1 -> {
				this.slot2 = skill;
				this.slot2Instance = instance;
			}
			case 2 -> {
				this.slot3 = skill;
				this.slot3Instance = instance;
			}
		}
	}

	/**
	 * Reads one of the three local mirrors; any other index gives null.
	 */
	@Nullable
	private ManasSkill getRawSlotSkill(int slotIndex) {
		return switch (slotIndex) {
			case 0 -> this.slot1;
			case 1 -> this.slot2;
			case 2 -> this.slot3;
			default -> null;
		};
	}

	/**
	 * Empty slots get an equip hint; filled slots get the shown name plus a clear hint.
	 */
	private MutableComponent getSlotTooltip(int slotIndex) {
		Pair<ManasSkill, Integer> pair = this.getDisplayedSlot(slotIndex);
		if (pair.getFirst() == null) {
			return Component.literal("Empty slot").withStyle(ChatFormatting.GRAY)
					.append(Component.literal("\nLeft click to equip the selected stored mode").withStyle(ChatFormatting.DARK_GRAY));
		}
		MutableComponent name = this.skillName(pair.getFirst(), pair.getSecond());
		name.append(Component.literal("\nRight click to clear").withStyle(ChatFormatting.DARK_GRAY));
		return name;
	}

	/**
	 * Name for a list entry, built from its skill and mode.
	 */
	private MutableComponent skillName(AbilitySlot slot) {
		return this.skillName(slot.getSkill(), slot.getMode());
	}

	/**
	 * TensuraSkill entries that have a sub-instance in the parent show the mode name in the
	 * skill's colored style, unless that name is blank. If not, they show the colored skill name.
	 * Other skills show their plain name in gray.
	 */
	private MutableComponent skillName(ManasSkill skill, int mode) {
		if (skill instanceof TensuraSkill tensuraSkill) {
			MutableComponent base = tensuraSkill.getColoredName();
			ManasSkillInstance parent = this.getParentAbility();
			// Sub-instances are looked up on the parent's instance, keyed by the sub-skill, not on
			// the player's own skills.
			ManasSkillInstance subInstance = parent == null ? null : parent.getSubInstances().get(skill);
			if (subInstance != null) {
				Component modeName = tensuraSkill.getModeName(subInstance, mode);
				if (!modeName.getString().isBlank()) return modeName.copy().withStyle(base.getStyle());
			}
			return base;
		}
		return skill.getName().copy().withStyle(ChatFormatting.GRAY);
	}

	/**
	 * Builds the detail text for the stored selection: mode name, then (when a sub-instance
	 * exists) mastery, toggle state or restriction, and cooldown, then a blank line and the
	 * description, all wrapped to the card width.
	 */
	private List<FormattedCharSequence> getDetailLines() {
		if (this.selectedStoredAbility == null) return List.of();
		ManasSkill skill = this.selectedStoredAbility.getSkill();
		ManasSkillInstance parent = this.getParentAbility();
		ManasSkillInstance subInstance = parent == null ? null : parent.getSubInstances().get(skill);
		List<Component> rawLines = new ArrayList<>();

		rawLines.add(Component.literal("Mode: ").withStyle(ChatFormatting.DARK_RED).append(this.skillName(this.selectedStoredAbility)));
		if (subInstance != null) {
			// Mastery is read for this sub-skill and mode from the parent, and is truncated to a
			// whole number before the percentage is worked out.
			int mastery = (int) ((ISubAbilityModeHolder) this.parentAbility).getModeMastery(parent, skill, this.selectedStoredAbility.getMode());
			// The maximum is at least 1 to avoid dividing by zero. For example, 250 out of 1000
			// gives 25, and the clamp keeps the result between 0 and 100.
			int maxMastery = Math.max(1, skill.getMaxMastery());
			int percent = Mth.clamp((mastery * 100) / maxMastery, 0, 100);
			rawLines.add(Component.literal("Mastery: " + percent + "%").withStyle(ChatFormatting.GRAY));
			if (subInstance.canBeToggled(this.player)) {
				Component restriction = this.getStoredToggleRestriction(this.selectedStoredAbility);
				if (restriction != null) {
					rawLines.add(restriction.copy().withStyle(ChatFormatting.RED));
				} else {
					rawLines.add(Component.literal("Toggle: " + (subInstance.isToggled() ? "Active" : "Inactive")).withStyle(subInstance.isToggled() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
				}
			}
			int cooldown = ((ISubAbilityModeHolder) this.parentAbility).getModeCooldown(parent, skill, this.selectedStoredAbility.getMode());
			if (cooldown > 0) rawLines.add(Component.literal("Cooldown: " + cooldown).withStyle(ChatFormatting.RED));
		}
		rawLines.add(Component.empty());
		rawLines.add(skill.getSkillDescription().copy().withStyle(ChatFormatting.GRAY));

		List<FormattedCharSequence> lines = new ArrayList<>();
		// Wrapped to the center width minus 36, which is narrower than the card (width - 20) and
		// leaves room for its left margin.
		int width = this.centerPanelWidth() - 36;
		for (Component rawLine : rawLines) {
			lines.addAll(this.font.split(rawLine, width));
		}
		return lines;
	}

	/**
	 * The parent's sub-instance for an entry's skill, or null when the entry, the parent or the
	 * sub-instance is missing.
	 */
	@Nullable
	private ManasSkillInstance getStoredSubInstance(@Nullable AbilitySlot slot) {
		if (slot == null) return null;
		ManasSkillInstance parent = this.getParentAbility();
		return parent == null ? null : parent.getSubInstances().get(slot.getSkill());
	}

	/**
	 * Gives a message only when an inactive, togglable entry is blocked by
	 * LuciferNodensCopyHelper; every other case gives null, so a LOCK tag or red text means
	 * exactly that block.
	 */
	@Nullable
	private Component getStoredToggleRestriction(@Nullable AbilitySlot slot) {
		if (!this.supportsCopiedToggle()) return null;
		ManasSkillInstance parent = this.getParentAbility();
		ManasSkillInstance subInstance = parent != null && slot != null ? parent.getSubInstances().get(slot.getSkill()) : null;
		// An entry that is already on gives no restriction, because turning it off is always
		// allowed, as canToggleStoredAbility shows.
		if (parent == null || slot == null || subInstance == null || subInstance.isToggled() || !subInstance.canInteractSkill(this.player) || !subInstance.canBeToggled(this.player)) {
			return null;
		}
		// The helper is asked first, and its failure message is fetched only when it says no.
		return LuciferNodensCopyHelper.canToggleCopiedSubSkill(parent, this.player, slot.getSkill(), true)
				? null
				: LuciferNodensCopyHelper.getCopiedToggleFailureMessage(parent, this.player, slot.getSkill(), true);
	}

	/**
	 * True when the sub-instance can be interacted with and toggled, and it is either already on
	 * (so it can be turned off) or allowed on by the copy helper.
	 */
	private boolean canToggleStoredAbility(@Nullable AbilitySlot slot) {
		if (!this.supportsCopiedToggle()) return false;
		ManasSkillInstance parent = this.getParentAbility();
		ManasSkillInstance subInstance = parent != null && slot != null ? parent.getSubInstances().get(slot.getSkill()) : null;
		return parent != null && subInstance != null && subInstance.canInteractSkill(this.player) && subInstance.canBeToggled(this.player)
				&& (subInstance.isToggled() || LuciferNodensCopyHelper.canToggleCopiedSubSkill(parent, this.player, slot.getSkill(), true));
	}

	/**
	 * False for a null entry or a missing sub-instance.
	 */
	private boolean isStoredAbilityToggled(@Nullable AbilitySlot slot) {
		ManasSkillInstance subInstance = this.getStoredSubInstance(slot);
		return subInstance != null && subInstance.isToggled();
	}

	/**
	 * If blocked, shows the restriction on the player's action bar, when there is one, and plays a
	 * fail sound. Otherwise it sends a toggle request and waits for the server; no local state
	 * changes here.
	 */
	private void toggleStoredAbility(AbilitySlot slot) {
		if (!this.canToggleStoredAbility(slot)) {
			Component restriction = this.getStoredToggleRestriction(slot);
			if (restriction != null) {
				this.player.displayClientMessage(restriction.copy().withStyle(ChatFormatting.RED), true);
			}
			this.player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
			return;
		}
		// Sent through the mod's own NightmareNetwork channel, not through the
		// RequestAbilityModeChangePacket path used for slots and presets.
		NightmareNetwork.sendToServer(NightmareLuciferAbilityChangePacket.toggleCopiedAbilityPacket(this.parentAbility.getRegistryName(), slot.getSkill().getRegistryName(), slot.getMode()));
		ScreenHelper.clicked();
	}

	/**
	 * Removes focus from each field the click is outside of; a field under the cursor keeps its
	 * focus.
	 */
	private void blurSearchFields(double mouseX, double mouseY) {
		if (this.storedSearchField != null && !RenderHelper.mouseOver(mouseX, mouseY, this.storedSearchField.getX(), this.storedSearchField.getX() + this.storedSearchField.getWidth(), this.storedSearchField.getY(), this.storedSearchField.getY() + this.storedSearchField.getHeight())) {
			this.storedSearchField.setFocused(false);
		}
		if (this.deleteSearchField != null && !RenderHelper.mouseOver(mouseX, mouseY, this.deleteSearchField.getX(), this.deleteSearchField.getX() + this.deleteSearchField.getWidth(), this.deleteSearchField.getY(), this.deleteSearchField.getY() + this.deleteSearchField.getHeight())) {
			this.deleteSearchField.setFocused(false);
		}
	}

	/**
	 * Row under the cursor in the stored list, or null.
	 */
	@Nullable
	private AbilitySlot getStoredAbilityAt(double mouseX, double mouseY) {
		return this.getAbilityAt(mouseX, mouseY, this.leftPanelX(), this.storedStartIndex, this.storedFiltered);
	}

	@Nullable
	private AbilitySlot getDeleteAbilityAt(double mouseX, double mouseY) {
		return this.getAbilityAt(mouseX, mouseY, this.rightPanelX(), this.deleteStartIndex, this.deleteFiltered);
	}

	/**
	 * Shared hit-test for both lists. It checks only the rows drawn from startIndex, 14 px tall on
	 * a 16 px pitch, so the 2 px gaps between rows hit nothing.
	 */
	@Nullable
	private AbilitySlot getAbilityAt(double mouseX, double mouseY, int panelX, int startIndex, List<AbilitySlot> source) {
		int listX = panelX + 10;
		int listY = this.panelTop() + 56;
		int listW = this.sidePanelWidth() - 20;
		int visible = this.visibleRowCount();
		int end = Math.min(startIndex + visible, source.size());
		for (int index = startIndex; index < end; index++) {
			int rowY = listY + (index - startIndex) * 16;
			if (mouseX >= listX && mouseX < listX + listW && mouseY >= rowY && mouseY < rowY + 14) return source.get(index);
		}
		return null;
	}

	/**
	 * Nine buttons 14 px wide on an 18 px pitch, 28 px below the panel top, labelled 1 to 9;
	 * UIBuilder gets the selected and active states to tell them apart.
	 */
	private void renderPresetButtons(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		int startX = this.centerPanelX() + 12;
		int y = this.panelTop() + 28;
		for (int i = 0; i < 9; i++) {
			UIBuilder.presetButton(guiGraphics, this.font, startX + i * 18, y, PRESET_SIZE, i + 1,
					i == this.selectedPreset, i == this.activePreset,
					mouseX, mouseY, this.palette.panelEdge(), this.palette.titleColor(),
					this.palette.successColor());
		}
	}

	/**
	 * The track height is visibleRows * 16 - 2, which ends at the bottom of the last row, not of
	 * the gap below it.
	 */
	private void drawListScrollIndicator(GuiGraphics guiGraphics, int x, int y, int visibleRows, int startIndex, int totalSize) {
		UIBuilder.scrollIndicator(guiGraphics, x, y, visibleRows * 16 - 2, visibleRows, startIndex, totalSize, 1428037674, this.palette.panelEdge());
	}

	/**
	 * Returns the index of the equip card under the cursor, from 0 to 2, or -1.
	 */
	private int getHoveredSlot(double mouseX, double mouseY) {
		int slotY = this.panelTop() + 46;
		for (int slot = 0; slot < 3; slot++) {
			int slotX = this.slotX(slot);
			if (mouseX >= slotX && mouseX < slotX + this.slotWidth() && mouseY >= slotY && mouseY < slotY + 58) return slot;
		}
		return -1;
	}

	/**
	 * Returns the preset button under the cursor, from 0 to 8, or -1; the gaps between buttons hit
	 * nothing.
	 */
	private int getHoveredPreset(double mouseX, double mouseY) {
		int startX = this.centerPanelX() + 12;
		int y = this.panelTop() + 28;
		for (int i = 0; i < 9; i++) {
			int x = startX + i * 18;
			if (mouseX >= x && mouseX < x + PRESET_SIZE && mouseY >= y && mouseY < y + PRESET_SIZE) return i;
		}
		return -1;
	}

	private boolean isOverStoredList(double mouseX, double mouseY) {
		return this.isOverList(mouseX, mouseY, this.leftPanelX());
	}

	private boolean isOverDeleteList(double mouseX, double mouseY) {
		return this.isOverList(mouseX, mouseY, this.rightPanelX());
	}

	/**
	 * Unlike getAbilityAt, this covers the whole list area, including row gaps and empty rows, so
	 * scrolling works anywhere over the list.
	 */
	private boolean isOverList(double mouseX, double mouseY, int panelX) {
		int listX = panelX + 10;
		int listY = this.panelTop() + 56;
		int listW = this.sidePanelWidth() - 20;
		int listH = this.visibleRowCount() * 16;
		return mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH;
	}

	/**
	 * Same box as the detail card drawn in renderEquippedPanel.
	 */
	private boolean isOverCenterDescription(double mouseX, double mouseY) {
		int x = this.centerPanelX() + 10;
		int y = this.panelTop() + 112;
		int w = this.centerPanelWidth() - 20;
		int h = this.panelHeight() - 146;
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}

	/**
	 * Same box as the forget button drawn in renderDeletePanel.
	 */
	private boolean isOverDeleteButton(double mouseX, double mouseY) {
		int buttonX = this.rightPanelX() + 10;
		int buttonY = this.panelTop() + this.panelHeight() - 36;
		int buttonW = this.sidePanelWidth() - 20;
		return mouseX >= buttonX && mouseX < buttonX + buttonW && mouseY >= buttonY && mouseY < buttonY + 18;
	}

	/**
	 * The start can be at most size - visibleRows. With 10 entries and 6 rows the start stays
	 * between 0 and 4; with 3 entries it is always 0.
	 */
	private int clampListIndex(int index, int size, int visibleRows) {
		return Mth.clamp(index, 0, Math.max(0, size - visibleRows));
	}

	/**
	 * Rows that fit below the 56 px list offset, leaving room for the footer, kept between 4 and
	 * 9. A screen height of 300 gives panelHeight 206 and (206 - 96) / 16 = 6 rows.
	 */
	private int visibleRowCount() {
		return Math.max(4, Math.min(9, (this.panelHeight() - 96) / 16));
	}

	private int detailVisibleLines() {
		// Lines are 10 px apart, from 36 px into the detail card down to its bottom, with at least
		// 1 shown. Height 300 gives (206 - 182) / 10 = 2 lines.
		return Math.max(1, (this.panelHeight() - 182) / 10);
	}

	/**
	 * The frame sits 18 px in from the left and right screen edges and 14 px in from the top and
	 * bottom.
	 */
	private int mainFrameX() {
		return 18;
	}

	private int mainFrameY() {
		return 14;
	}

	private int mainFrameWidth() {
		return this.width - 36;
	}

	private int mainFrameHeight() {
		return this.height - 28;
	}

	/**
	 * Panels start 52 px below the frame top, leaving room for the title, so they begin at y = 66.
	 */
	private int panelTop() {
		return this.mainFrameY() + 52;
	}

	/**
	 * Panels end 14 px above the frame bottom: 66 + (height - 94) = height - 28.
	 */
	private int panelHeight() {
		return this.mainFrameHeight() - 66;
	}

	/**
	 * Each side panel aims for half of what is left after a 300 px center and two 12 px gaps, kept
	 * between 190 and 280. If the center would then drop below 280, the sides shrink to fit a 280
	 * center, but never below 170. For a screen width of 800: available 736, side (736 - 324) / 2
	 * = 206, center 300.
	 */
	private int sidePanelWidth() {
		int gap = 12;
		int available = this.mainFrameWidth() - 28;
		int side = (available - gap * 2 - 300) / 2;
		side = Mth.clamp(side, 190, 280);
		int center = available - side - side - gap * 2;
		// For a screen width of 500: available 436, the clamp gives 190, the center would be 32,
		// so side = max(170, 66) = 170.
		if (center < 280) {
			side = Math.max(170, (available - gap * 2 - 280) / 2);
		}
		return side;
	}

	/**
	 * The center takes whatever the two sides and the gaps leave, so at narrow widths it can fall
	 * below 280 (72 px at a screen width of 500).
	 */
	private int centerPanelWidth() {
		int gap = 12;
		int available = this.mainFrameWidth() - 28;
		return available - this.sidePanelWidth() * 2 - gap * 2;
	}

	private int leftPanelX() {
		return this.mainFrameX() + 14;
	}

	/**
	 * Panels are placed left to right with 12 px gaps, so the right panel's right edge ends 14 px
	 * inside the frame, the same inset as the left panel.
	 */
	private int centerPanelX() {
		return this.leftPanelX() + this.sidePanelWidth() + 12;
	}

	private int rightPanelX() {
		return this.centerPanelX() + this.centerPanelWidth() + 12;
	}

	private int leftPanelCenterX() {
		return this.leftPanelX() + this.sidePanelWidth() / 2;
	}

	private int centerPanelCenterX() {
		return this.centerPanelX() + this.centerPanelWidth() / 2;
	}

	private int rightPanelCenterX() {
		return this.rightPanelX() + this.sidePanelWidth() / 2;
	}

	/**
	 * Three cards share the center width minus 28 (10 px margins and two 4 px gaps); a 300 px
	 * center gives cards 90 px wide.
	 */
	private int slotWidth() {
		return (this.centerPanelWidth() - 28) / 3;
	}

	/**
	 * Cards start 10 px into the center panel, each (slotWidth + 4) apart; with 90 px cards they
	 * sit at offsets 10, 104 and 198.
	 */
	private int slotX(int slotIndex) {
		return this.centerPanelX() + 10 + slotIndex * (this.slotWidth() + 4);
	}

	/**
	 * The blink amount for the eyes at a given time, with phaseOffset shifting the blink cycle.
	 */
	private float getEyeOpenness(long time, float phaseOffset) {
		return UIBuilder.blink(time, phaseOffset);
	}

	/**
	 * Reports the nominal 332 x 218 size to GuiScaleFit through the Sized interface.
	 */
	@Override
	public int fitWidth() {
		return SCREEN_WIDTH;
	}

	@Override
	public int fitHeight() {
		return SCREEN_HEIGHT;
	}
}
