/*
 * Full-window container screen for inspecting and directing awakened egos: a centred 530x324 frame
 * holds an ego list with search, a core panel, a profile panel and a directive strip, all tinted
 * by a palette picked from keywords in the selected entry and faded over 260 ms. Every ego action
 * is sent as an inventory-button click whose id comes from EgoManagementMenu's encoders, so the
 * screen only reads entries and skill lists from the menu. Modal overlays for study, boost, skill
 * blacklisting, converse and evolution sit above the panels, take all input while open and allow
 * one submission per opening. The converse overlay runs a tick-driven dot-clicking minigame.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.GuiScaleFit;
import com.github.ixrotro.trnightmare.client.SkillIconEffective;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDirectiveHelper;
import com.github.ixrotro.trnightmare.menu.EgoManagementMenu;
import com.mojang.math.Axis;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class EgoManagementScreen extends AbstractContainerScreen<EgoManagementMenu> implements GuiScaleFit.Sized {

    /**
     * Fixed size of the outer frame, centred by frameX and frameY and reported through fitWidth
     * and fitHeight; every panel position is an offset from the frame's corner, so changing these
     * values moves the whole layout together.
     */
    private static final int FRAME_WIDTH = 530;
    private static final int FRAME_HEIGHT = 324;

    /**
     * Horizontal budget of the three top panels: 14 + 150 + 14 + 174 + 14 + 150 + 14 adds up to
     * exactly FRAME_WIDTH 530. Widening any panel needs a matching cut elsewhere, or the detail
     * panel, which is placed from the frame's right edge, will overlap the core panel.
     */
    private static final int SIDE_PANEL_WIDTH = 150;
    private static final int CORE_PANEL_WIDTH = 174;
    /**
     * The top panels run from panelY (frame top + 44) to frame top + 254; the directive panel
     * starts 8 lower at + 262, and its 58 rows end at + 320, leaving a 4-pixel margin inside the
     * 324-high frame.
     */
    private static final int PANEL_HEIGHT = 210;
    private static final int DIRECTIVE_PANEL_HEIGHT = 58;
    /**
     * Entry rows shown at once in the list panel; rows are 16 high on an 18-pixel pitch from
     * listStartY, so 8 rows reach panelY + 58 + 144 = panelY + 202, just inside the 210-high
     * panel.
     */
    private static final int LIST_VISIBLE = 8;
    /**
     * Fixed colour that does not follow the palette, used for the animosity bar, blocked-skill
     * markers, the red-hit line and the Inner World warning, so those stay the same under every
     * ego.
     */
    private static final int ANIMOSITY_ACCENT = 0xFFFF7C8F;
    /**
     * Length of the palette fade and of the sweep that runs with it, measured in wall-clock
     * milliseconds rather than ticks.
     */
    private static final long PALETTE_SHIFT_MILLIS = 260L;
    /**
     * Directive buttons are laid out right to left from the panel's right edge with 8-pixel gaps;
     * on the 502-wide panel their x offsets come out as 408, 316, 224 and 132.
     */
    private static final int DIRECTIVE_BUTTON_WIDTH = 84;
    private static final int DIRECTIVE_BUTTON_HEIGHT = 14;
    /**
     * Dispose and Evolve sit side by side from corePanelX + 11 (72 + 8 + 72 = 152 wide, ending at
     * + 163, centred in the 174-wide core panel); the Spar button on the next row spans the same
     * 152 pixels.
     */
    private static final int CORE_ACTION_BUTTON_WIDTH = 72;
    private static final int CORE_ACTION_BUTTON_GAP = 8;
    /**
     * Visible rows in the blacklist overlay list; it shares row geometry with the study list but
     * scrolls by its own index.
     */
    private static final int AWAKEN_VISIBLE = 7;

    /**
     * Shared size of the study, boost and blacklist modals: a 136-wide list at +12 and a 154-wide
     * detail box at +164 end at +318, 14 pixels inside the 332 width.
     */
    private static final int STUDY_MODAL_WIDTH = 332;
    private static final int STUDY_MODAL_HEIGHT = 196;
    /**
     * Visible rows for both the study and the boost lists; 7 rows on an 18-pixel pitch cover 126
     * pixels from studyListY.
     */
    private static final int STUDY_VISIBLE = 7;
    /**
     * Converse modal size; the evolve modal uses the same 332 by 214, which lets the evolve
     * overlay reuse the converse position getters and Cancel button hit test.
     */
    private static final int CONVERSE_MODAL_WIDTH = 332;
    private static final int CONVERSE_MODAL_HEIGHT = 214;
    private static final int EVOLVE_OPTION_WIDTH = 148;
    /**
     * Upper bound on live dots; spawnConversationDot returns without adding once the board holds
     * this many, whether the spawn came from the timer or a click.
     */
    private static final int CONVERSE_MAX_DOTS = 8;
    /**
     * The delay between scheduled spawns is MIN plus a uniform draw from 0 to VARIANCE inclusive,
     * so 320 to 580 ms.
     */
    private static final long CONVERSE_SPAWN_MIN_MILLIS = 320L;
    private static final long CONVERSE_SPAWN_VARIANCE_MILLIS = 260L;
    /**
     * Each dot expires a uniform 1600 to 2900 ms after it spawns; tickConverseMinigame removes it
     * once the wall clock passes that time.
     */
    private static final long CONVERSE_DOT_MIN_LIFETIME = 1600L;
    private static final long CONVERSE_DOT_MAX_LIFETIME = 2900L;
    /**
     * Full-screen mask drawn under every overlay; its zero colour channels and high alpha darken
     * the panels behind the modal.
     */
    private static final int OVERLAY_MASK = 0xEC000000;
    /**
     * Shell and inner colour pairs for the four dot types, wired into ConversationDotType; the
     * inner colour fills a circle 2 pixels smaller than the shell.
     */
    private static final int CONVERSE_BLUE = 0xFF78DAFF;
    private static final int CONVERSE_BLUE_INNER = 0xFFEDF9FF;
    private static final int CONVERSE_RED = 0xFFFF5E72;
    private static final int CONVERSE_RED_INNER = 0xFFFFE0E5;
    private static final int CONVERSE_GOLD = 0xFFFFD86E;
    private static final int CONVERSE_GOLD_INNER = 0xFFFFF5D2;
    private static final int CONVERSE_SILVER = 0xFFDCE5F4;
    private static final int CONVERSE_SILVER_INNER = 0xFFF8FBFF;
    /**
     * A new dot is rare (gold or silver) when nextInt(11) returns 0, a 1 in 11 chance that is
     * rolled before the red roll.
     */
    private static final int CONVERSE_RARE_DOT_ROLLS = 11;

    /**
     * Side of the square chibi sprite in pixels; the sprite's drawing coordinates all fall inside
     * 0 to 127, and the position bounds subtract this size so the sprite stays inside the frame.
     */
    private static final int MANAS_CHIBI_SIZE = 128;
    /**
     * Per-tick physics factors for the chibi: gravity is added to vertical speed, both speeds are
     * scaled by AIR_DAMPING and clamped to plus or minus MAX_SPEED, bounces reflect speed scaled
     * by BOUNCE, and floor contact also scales sideways speed by FLOOR_FRICTION.
     */
    private static final float MANAS_CHIBI_GRAVITY = 0.16F;
    private static final float MANAS_CHIBI_BOUNCE = 0.72F;
    private static final float MANAS_CHIBI_FLOOR_FRICTION = 0.90F;
    private static final float MANAS_CHIBI_AIR_DAMPING = 0.99F;
    private static final float MANAS_CHIBI_MAX_SPEED = 6.5F;
    private static final int MANAS_CHIBI_SCREAM_TICKS = 14;

    /**
     * Placeholder drawn inside the search field only while it is empty and unfocused.
     */
    private static final String SEARCH_HINT = "Search awakened egos";

    /**
     * Default palette, returned when no entry is selected, when no keyword matches, and for 'wise'
     * or 'wisdom'. Each palette lists key, shadow tint, edge, accent, support and three text
     * colours in EgoPalette's constructor order; the key is what resolveAnimatedPalette compares
     * to detect a change.
     */
    private static final EgoPalette WISE_PALETTE = new EgoPalette(
            "wise",
            0xFF0B1220,
            0xFFE7C980,
            0xFF89F1FF,
            0xFF7C91FF,
            0xFFF6FBFF,
            0xFFB9CCDE,
            0xFF7C90A8
    );

    /**
     * Chosen when the lowercase identity string contains 'pride'; resolvePalette tests this
     * keyword first, so it wins over every other keyword found in the same text.
     */
    private static final EgoPalette PRIDE_PALETTE = new EgoPalette(
            "pride",
            0xFF15070B,
            0xFFF2C767,
            0xFFD73A46,
            0xFF7A1823,
            0xFFFFF3EC,
            0xFFE0B89A,
            0xFF9F7A67
    );

    /**
     * Chosen for 'gluttony', the second keyword tested.
     */
    private static final EgoPalette GLUTTONY_PALETTE = new EgoPalette(
            "gluttony",
            0xFF070A15,
            0xFFA98BFF,
            0xFF3F66C9,
            0xFF5D3D97,
            0xFFEFF3FF,
            0xFFC0C9EC,
            0xFF7985AF
    );

    /**
     * Chosen for 'wrath', tested after pride and gluttony.
     */
    private static final EgoPalette WRATH_PALETTE = new EgoPalette(
            "wrath",
            0xFF17070C,
            0xFFFDF2F7,
            0xFFFF4F69,
            0xFFFF8BC6,
            0xFFFFF4F8,
            0xFFFFC0DA,
            0xFFB38498
    );

    /**
     * Chosen for 'sloth'.
     */
    private static final EgoPalette SLOTH_PALETTE = new EgoPalette(
            "sloth",
            0xFF0D0818,
            0xFFCFA0FF,
            0xFF8158D3,
            0xFFA775F2,
            0xFFF8F2FF,
            0xFFD6C1F2,
            0xFF9580BD
    );

    /**
     * Chosen for 'envy'.
     */
    private static final EgoPalette ENVY_PALETTE = new EgoPalette(
            "envy",
            0xFF060D08,
            0xFFF2FFF4,
            0xFF63D68A,
            0xFF214A30,
            0xFFF7FFF9,
            0xFFC7E3CF,
            0xFF88A390
    );

    /**
     * Chosen for 'greed'.
     */
    private static final EgoPalette GREED_PALETTE = new EgoPalette(
            "greed",
            0xFF0B0E07,
            0xFFFFD56D,
            0xFF72BF52,
            0xFFC9D0D7,
            0xFFFFF8EB,
            0xFFDBDDC8,
            0xFFA0A482
    );

    /**
     * Chosen for 'lust'.
     */
    private static final EgoPalette LUST_PALETTE = new EgoPalette(
            "lust",
            0xFF12060C,
            0xFFFF91CB,
            0xFFFF4B5B,
            0xFF4E8DFF,
            0xFFFFF2F8,
            0xFFE7B9D5,
            0xFFA47E92
    );

    /**
     * Chosen whenever the letters 'nun' occur anywhere in the identity, including inside longer
     * words, provided none of the earlier keywords matched.
     */
    private static final EgoPalette NUN_PALETTE = new EgoPalette(
            "nun",
            0xFF091326,
            0xFFE8C56D,
            0xFFE7EDF6,
            0xFF5672A7,
            0xFFFCF8F1,
            0xFFD7DFEB,
            0xFF8F97AA
    );

    /**
     * Chosen for 'paladin'.
     */
    private static final EgoPalette PALADIN_PALETTE = new EgoPalette(
            "paladin",
            0xFF120D09,
            0xFFF3D77B,
            0xFFC68A50,
            0xFFF8F3EA,
            0xFFFFF8ED,
            0xFFE0C7A3,
            0xFFA08769
    );

    /**
     * Chosen for 'joyful'.
     */
    private static final EgoPalette JOYFUL_PALETTE = new EgoPalette(
            "joyful",
            0xFF150807,
            0xFFF6CE62,
            0xFFEF584C,
            0xFFFFF4EA,
            0xFFFFF6ED,
            0xFFFFCBA8,
            0xFFB48B6A
    );

    /**
     * Chosen for 'hopeful'.
     */
    private static final EgoPalette HOPEFUL_PALETTE = new EgoPalette(
            "hopeful",
            0xFF08101B,
            0xFFF2F7FF,
            0xFF6FB2FF,
            0xFFC8D3E8,
            0xFFF7FBFF,
            0xFFD4DFEE,
            0xFF90A6C5
    );

    /**
     * Chosen for 'justice' or 'michael'; this pair is tested after 'patient', so an identity
     * containing both falls to the patient palette.
     */
    private static final EgoPalette JUSTICE_PALETTE = new EgoPalette(
            "justice",
            0xFF13080A,
            0xFFF7CF69,
            0xFFD63C40,
            0xFFFFF4F0,
            0xFFFFF7F0,
            0xFFE0C4A3,
            0xFFA47F73
    );

    /**
     * Chosen for 'patient'.
     */
    private static final EgoPalette PATIENT_PALETTE = new EgoPalette(
            "patient",
            0xFF0A1118,
            0xFFF2FAFF,
            0xFFA7D7FF,
            0xFFD4E2F2,
            0xFFF5FBFF,
            0xFFD5E3F1,
            0xFF9EB4C8
    );

    /**
     * Chosen for 'amnesiac', the last keyword tested before the wise fallback.
     */
    private static final EgoPalette AMNESIAC_PALETTE = new EgoPalette(
            "amnesiac",
            0xFF090B0C,
            0xFFDDB88D,
            0xFF6BEFFF,
            0xFF415556,
            0xFFF3FFFF,
            0xFFD7C9B1,
            0xFF8B8F90
    );

    /**
     * Indexes into menu.getEntries() that pass the search filter, kept in entry order; drawing,
     * scrolling and click handling work on positions in this list, while selectedEntryIndex stores
     * the underlying entry index.
     */
    private final List<Integer> filteredEntryIndexes = new ArrayList<>();

    /**
     * Created in init and re-added every time init runs; its responder keeps searchFilter in sync
     * with the typed text.
     */
    private EditBox searchField;
    /**
     * Kept across init, so the typed filter is restored after a window resize.
     */
    private String searchFilter = "";
    /**
     * Position in filteredEntryIndexes of the top visible row, kept between 0 and the filtered
     * size minus LIST_VISIBLE.
     */
    private int listStartIndex;
    /**
     * Index into menu.getEntries(), or -1 when nothing matches the filter; getSelectedEntry turns
     * any out-of-range value into null.
     */
    private int selectedEntryIndex = -1;
    /**
     * Which modal is open; any value other than NONE diverts mouse, scroll and key input to the
     * overlay handlers.
     */
    private DirectiveOverlay directiveOverlay = DirectiveOverlay.NONE;
    /**
     * Highlighted skill in the study overlay, compared by reference to the menu's list items; null
     * when the overlay is closed or the list is empty.
     */
    private ManasSkill selectedStudySkill;
    private int studyListStartIndex;
    /**
     * Boost counterpart of the study selection and its scroll index.
     */
    private ManasSkill selectedBoostSkill;
    private int boostListStartIndex;
    /**
     * Blacklist overlay selection and scroll index; confirming toggles only this one skill.
     */
    private ManasSkill selectedAwakenSkill;
    private int awakenListStartIndex;
    /**
     * Dots currently on the converse board, in spawn order; later dots are drawn over earlier ones
     * and are checked first on click.
     */
    private final List<ConversationDot> conversationDots = new ArrayList<>();
    /**
     * Source of all randomness in the minigame: dot type, radius, position, lifetime and spawn
     * delay.
     */
    private final Random conversationRandom = new Random();
    /**
     * Wall-clock time in milliseconds at which the next scheduled dot spawns.
     */
    private long nextConversationSpawnAt;
    /**
     * Hit counters for the current talk, sent with the converse action and reset whenever an
     * overlay opens or closes.
     */
    private int blueDotClicks;
    private int goldDotClicks;
    private int silverDotClicks;
    /**
     * Set once an overlay has sent its action; it blocks a second send and freezes the converse
     * board until the overlay is closed or reopened.
     */
    private boolean directiveActionSubmitted;
    /**
     * Chibi top-left corner in screen pixels; NaN means no position has been assigned, which
     * isOverManasChibi and ensureManasChibiState test for.
     */
    private float manasChibiX = Float.NaN;
    private float manasChibiY = Float.NaN;
    /**
     * Chibi speed in pixels per tick; positive Y is downward, matching screen coordinates, so
     * gravity is a positive addition.
     */
    private float manasChibiVelocityX;
    private float manasChibiVelocityY;
    /**
     * Offset from the chibi's corner to the grab point, recorded when a drag starts.
     */
    private float manasChibiDragOffsetX;
    private float manasChibiDragOffsetY;
    /**
     * Drag deltas, zeroed when a drag starts and when the state is reset.
     */
    private float manasChibiLastDragX;
    private float manasChibiLastDragY;
    private boolean manasChibiDragging;
    /**
     * Remaining ticks of the scream expression after a hard impact; counts down once per
     * tickManasChibi.
     */
    private int manasChibiScreamTicks;
    /**
     * Lowercase label|name|persona of the entry the chibi position belongs to; when the selected
     * entry's key differs, the chibi is moved back to its default spot.
     */
    private String manasChibiIdentityKey = "";
    /**
     * Fade endpoints; paletteFrom may itself be a blended palette captured part way through an
     * earlier fade.
     */
    private EgoPalette paletteFrom = WISE_PALETTE;
    private EgoPalette paletteTo = WISE_PALETTE;
    /**
     * System time when the current fade began; 0 means no fade has started, so the target palette
     * is used as is.
     */
    private long paletteTransitionStartedAt;
    /**
     * Only passes through to AbstractContainerScreen; layout, widgets and state are set up in
     * init.
     */
    public EgoManagementScreen(EgoManagementMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        // init runs when the screen opens and again on every resize, so everything below is
        // rebuilt from the current window size.
        super.init();
        // The container image is the whole window anchored at 0,0, so inherited position maths
        // based on leftPos, topPos and the image size works in the same screen coordinates as this
        // screen's own layout getters.
        this.imageWidth = this.width;
        this.imageHeight = this.height;
        this.leftPos = 0;
        this.topPos = 0;
        // Scroll resets to the top; rebuildFilter then moves it if needed to keep the selection
        // visible.
        this.listStartIndex = 0;

        // The field is recreated at the new layout position; searchFilter restores its text and
        // rebuildFilter recomputes the matches for that text.
        this.searchField = createSearchField(this.searchFieldX(), this.searchFieldY());
        this.addRenderableWidget(this.searchField);
        this.searchField.setValue(this.searchFilter);
        this.rebuildFilter();
        // Any open overlay and its minigame state are dropped, so resizing the window cancels an
        // unsent directive.
        this.directiveOverlay = DirectiveOverlay.NONE;
        this.selectedStudySkill = null;
        this.studyListStartIndex = 0;
        this.selectedBoostSkill = null;
        this.boostListStartIndex = 0;
        this.selectedAwakenSkill = null;
        this.awakenListStartIndex = 0;
        this.directiveActionSubmitted = false;
        this.conversationDots.clear();
        this.blueDotClicks = 0;
        this.goldDotClicks = 0;
        this.silverDotClicks = 0;
        // Clears the chibi position so it is placed again inside the new frame bounds.
        this.resetManasChibiState();
        // Starting both fade endpoints on the current palette with start time 0 shows it at once
        // instead of fading in from the default.
        EgoPalette initialPalette = getActivePalette();
        this.paletteFrom = initialPalette;
        this.paletteTo = initialPalette;
        this.paletteTransitionStartedAt = 0L;
    }

    @Override
    protected void containerTick() {
        super.containerTick();

        // The converse minigame advances only on client ticks while its overlay is open; the other
        // overlays and the base screen need no tick work.
        if (this.directiveOverlay == DirectiveOverlay.CONVERSE) {
            tickConverseMinigame();
        }
    }

    private EditBox createSearchField(int x, int y) {
        // Height 12 fits inside the 16-high frame that renderBg draws two pixels outside it; the
        // border is off because that frame replaces it.
        EditBox field = new EditBox(this.font, x, y, this.searchFieldWidth(), 12, Component.empty());
        field.setBordered(false);
        // Starting colours only; renderBg overwrites them every frame with the animated palette's
        // main text colour.
        field.setTextColor(WISE_PALETTE.textMainColor);
        field.setTextColorUneditable(WISE_PALETTE.textMainColor);
        field.setMaxLength(64);
        // Each edit stores the text, scrolls the list to the top and refilters, so typing always
        // shows the first matches.
        field.setResponder(value -> {
            this.searchFilter = value;
            this.listStartIndex = 0;
            this.rebuildFilter();
        });
        return field;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws renderBg and then the widgets, including the search field, before
        // this overlay, so the overlay has to be pushed forward to cover them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        if (this.directiveOverlay != DirectiveOverlay.NONE) {
            guiGraphics.pose().pushPose();
            // Translating to z 400 puts the mask and modal in front of everything super.render
            // drew.
            guiGraphics.pose().translate(0.0F, 0.0F, 400.0F);
            this.renderDirectiveOverlay(guiGraphics, mouseX, mouseY, this.resolveAnimatedPalette(this.getActivePalette()));
            guiGraphics.pose().popPose();
            // Returning here skips the container's hovered-slot tooltip while a modal is up.
            return;
        }

        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Animation time in ticks plus the partial tick, taken from the player's tick count so
        // effects move smoothly between ticks; without a player it is just the partial tick.
        float time = (this.minecraft != null && this.minecraft.player != null ? this.minecraft.player.tickCount : 0) + partialTick;
        EgoPalette basePalette = this.getActivePalette();
        // The animated palette is resolved once here and passed to every draw call, so all parts
        // of the screen show the same fade step.
        EgoPalette palette = this.resolveAnimatedPalette(basePalette);
        // While an overlay is open the panels get Integer.MIN_VALUE as the mouse position, which
        // no hit test can match, so nothing underneath shows hover highlights or queues tooltips.
        int contentMouseX = this.directiveOverlay == DirectiveOverlay.NONE ? mouseX : Integer.MIN_VALUE;
        int contentMouseY = this.directiveOverlay == DirectiveOverlay.NONE ? mouseY : Integer.MIN_VALUE;

        if (this.searchField != null) {
            // The EditBox does not read the palette, so its text colour is pushed in each frame to
            // follow the fade.
            this.searchField.setTextColor(palette.textMainColor);
            this.searchField.setTextColorUneditable(palette.textMainColor);
        }

        // Drawing order is back to front: backdrop, frame, panel shells, sweep and search frame
        // first, then the text and content that must sit on top of them.
        this.renderBackdrop(guiGraphics, time, palette);
        this.drawFrame(guiGraphics, this.frameX(), this.frameY(), FRAME_WIDTH, FRAME_HEIGHT, palette);

        this.drawPanel(guiGraphics, this.listPanelX(), this.panelY(), SIDE_PANEL_WIDTH, PANEL_HEIGHT, palette, palette.edgeColor);
        this.drawPanel(guiGraphics, this.corePanelX(), this.panelY(), CORE_PANEL_WIDTH, PANEL_HEIGHT, palette, palette.accentColor);
        this.drawPanel(guiGraphics, this.detailPanelX(), this.panelY(), SIDE_PANEL_WIDTH, PANEL_HEIGHT, palette, palette.edgeColor);
        this.drawPanel(guiGraphics, this.directivePanelX(), this.directivePanelY(), this.directivePanelWidth(), DIRECTIVE_PANEL_HEIGHT, palette, palette.supportColor);
        // The sweep goes over the panel shells but under the panel text drawn after it.
        this.renderPaletteShiftSweep(guiGraphics, palette, this.getPaletteShiftProgress());
        this.drawSearchFieldFrame(guiGraphics, this.searchFieldX() - 2, this.searchFieldY() - 2, this.searchFieldWidth() + 4, 16, palette);

        this.renderHeader(guiGraphics, palette);
        this.renderSearchFieldHint(guiGraphics, palette);
        this.renderListPanel(guiGraphics, contentMouseX, contentMouseY, palette);
        this.renderCorePanel(guiGraphics, contentMouseX, contentMouseY, time, palette);
        this.renderDetailPanel(guiGraphics, palette);
        this.renderDirectivePanel(guiGraphics, palette);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // With an overlay open every click is consumed: non-left buttons do nothing and left
        // clicks go only to the overlay handler, so the panels beneath cannot be operated through
        // the modal.
        if (this.directiveOverlay != DirectiveOverlay.NONE) {
            if (button != 0) {
                return true;
            }
            return this.handleDirectiveOverlayClick(mouseX, mouseY);
        }

        // Clicking anywhere outside the search field drops its focus, which brings back the hint
        // and lets key presses reach super again.
        if (this.searchField != null && !this.searchField.isMouseOver(mouseX, mouseY)) {
            this.searchField.setFocused(false);
        }
        // Only the left button drives this screen's own controls; other buttons go straight to the
        // container screen.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Handlers run in order list, core buttons, directive buttons; each returns false when the
        // click misses its area so the next one can try.
        if (this.handleListClick(mouseX, mouseY)) {
            return true;
        }
        if (this.handleCoreActionButtonClick(mouseX, mouseY)) {
            return true;
        }
        if (this.handleDirectiveButtonClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Each overlay consumes the scroll even when the pointer is off its list, keeping the
        // hidden entry list from moving.
        if (this.directiveOverlay == DirectiveOverlay.STUDY) {
            if (this.isOverStudyList(mouseX, mouseY) && this.menu.getStudySkills().size() > STUDY_VISIBLE) {
                int maxStart = Math.max(0, this.menu.getStudySkills().size() - STUDY_VISIBLE);
                // The wheel delta is negated and cast to int: +1 (wheel up) moves the top row back
                // by one, and deltas smaller than 1 in size truncate to no movement. With 12 study
                // skills maxStart is 12 - 7 = 5, so the index stays in 0..5.
                this.studyListStartIndex = Mth.clamp(this.studyListStartIndex + (int) -deltaY, 0, maxStart);
                return true;
            }
            return true;
        }

        if (this.directiveOverlay == DirectiveOverlay.BOOST) {
            if (this.isOverStudyList(mouseX, mouseY) && this.menu.getBoostSkills().size() > STUDY_VISIBLE) {
                int maxStart = Math.max(0, this.menu.getBoostSkills().size() - STUDY_VISIBLE);
                this.boostListStartIndex = Mth.clamp(this.boostListStartIndex + (int) -deltaY, 0, maxStart);
                return true;
            }
            return true;
        }

        if (this.directiveOverlay == DirectiveOverlay.AWAKEN_SKILLS) {
            if (this.isOverAwakenList(mouseX, mouseY) && this.menu.getAwakenSkills().size() > AWAKEN_VISIBLE) {
                int maxStart = Math.max(0, this.menu.getAwakenSkills().size() - AWAKEN_VISIBLE);
                this.awakenListStartIndex = Mth.clamp(this.awakenListStartIndex + (int) -deltaY, 0, maxStart);
                return true;
            }
            return true;
        }

        // Converse and evolve have no scrolling lists, but scrolling is still swallowed while they
        // are open.
        if (this.directiveOverlay == DirectiveOverlay.CONVERSE || this.directiveOverlay == DirectiveOverlay.EVOLVE) {
            return true;
        }

        // Base list: with 12 filtered entries and 8 visible, maxStart is 4, so rows 4 to 11 form
        // the last page; with 8 or fewer the scroll falls through to super.
        if (this.isOverList(mouseX, mouseY) && this.filteredEntryIndexes.size() > LIST_VISIBLE) {
            int maxStart = Math.max(0, this.filteredEntryIndexes.size() - LIST_VISIBLE);
            this.listStartIndex = Mth.clamp(this.listStartIndex + (int) -deltaY, 0, maxStart);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Under an overlay, key code 256 closes only the overlay and every other key is consumed,
        // so screen key bindings cannot close the menu behind the modal.
        if (this.directiveOverlay != DirectiveOverlay.NONE) {
            if (keyCode == 256) {
                this.closeDirectiveOverlay();
                return true;
            }
            return true;
        }
        // The search field gets the first chance at every key.
        if (this.searchField != null && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the field has focus, every key except 256 is consumed even if the field ignored
        // it, so letters typed into the search are not treated as super's key bindings; 256 still
        // reaches super.
        if (this.searchField != null && this.searchField.isFocused() && this.searchField.isVisible() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters are dropped under an overlay and otherwise go only to a focused search
        // field.
        if (this.directiveOverlay != DirectiveOverlay.NONE) {
            return true;
        }
        if (this.searchField != null && this.searchField.isFocused() && this.searchField.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    private void renderHeader(GuiGraphics guiGraphics, EgoPalette palette) {
        // Header text sits at fixed offsets from the frame corner; the subtitle reports matches
        // over total, for example '3/7 Egos' when three of seven entries pass the filter.
        guiGraphics.drawString(this.font, "EGO MANAGEMENT", this.frameX() + 18, this.frameY() + 14, palette.textMainColor, false);
        String subtitle = this.filteredEntryIndexes.size() + "/" + this.menu.getEntries().size() + " Egos";
        guiGraphics.drawString(this.font, this.truncateToWidth(subtitle, 248), this.frameX() + 18, this.frameY() + 28, palette.textMutedColor, false);
        // The menu title is right-aligned 18 pixels inside the frame edge and cut to 170 pixels.
        this.drawRightAlignedString(guiGraphics, this.truncateToWidth(this.title.getString(), 170), this.frameX() + FRAME_WIDTH - 18, this.frameY() + 14, palette.edgeColor);
    }

    /**
     * Draws the visible slice of the filtered list: icon, stage badge and truncated name per row,
     * with hover and selection highlights and a tooltip for the hovered row.
     */
    private void renderListPanel(GuiGraphics guiGraphics, int mouseX, int mouseY, EgoPalette palette) {
        int x = this.listPanelX();
        int y = this.panelY();
        this.renderPanelHeader(guiGraphics, x, y, SIDE_PANEL_WIDTH, "Egos", "", palette.edgeColor, palette.accentColor);

        if (this.filteredEntryIndexes.isEmpty()) {
            // A blank filter with no rows means the menu has no entries at all; otherwise the
            // filter excluded every entry.
            String empty = this.searchFilter.isBlank() ? "No awakened egos" : "No matches";
            guiGraphics.drawCenteredString(this.font, Component.literal(empty), x + SIDE_PANEL_WIDTH / 2, y + 108, palette.textMutedColor);
            return;
        }

        // Only rows listStartIndex to listStartIndex + 8 are drawn; i indexes the filtered list
        // and entryIndex the menu's entries.
        int end = Math.min(this.filteredEntryIndexes.size(), this.listStartIndex + LIST_VISIBLE);
        for (int i = this.listStartIndex; i < end; i++) {
            int entryIndex = this.filteredEntryIndexes.get(i);
            EgoManagementMenu.EgoEntry entry = this.menu.getEntries().get(entryIndex);
            int rowY = this.listStartY() + (i - this.listStartIndex) * 18;
            // Hover uses the same half-open row box as handleListClick, so the highlighted row is
            // exactly the one a click would select.
            boolean hover = mouseX >= x + 10 && mouseX < x + SIDE_PANEL_WIDTH - 10 && mouseY >= rowY && mouseY < rowY + 16;
            boolean selected = entryIndex == this.selectedEntryIndex;
            this.drawRow(guiGraphics, x + 10, rowY, SIDE_PANEL_WIDTH - 20, 16, selected, hover, palette);

            // Entries hold a skill id string; a missing or unparsable id, or a skill with no icon,
            // gets a plain 12x12 block instead.
            ManasSkill skill = this.resolveSkill(entry.skillId());
            ResourceLocation icon = skill == null ? null : SkillIconEffective.forSkill(skill);
            if (icon != null) {
                guiGraphics.blit(icon, x + 14, rowY + 2, 0, 0, 12, 12, 12, 12);
            } else {
                guiGraphics.fill(x + 14, rowY + 2, x + 26, rowY + 14, palette.statBarBackColor());
            }

            String stageBadge = this.stageBadge(entry);
            // The badge is at least 18 wide, otherwise the text width plus 6, and is right-aligned
            // 14 pixels in from the panel edge.
            int badgeWidth = Math.max(18, this.font.width(stageBadge) + 6);
            int badgeX = x + SIDE_PANEL_WIDTH - 14 - badgeWidth;
            // Badge colour precedence: external entries first, then Manas-ready, then ready to
            // progress, else the support colour.
            int badgeColor = entry.external() ? palette.accentColor
                    : entry.manasReady() ? palette.manasColor()
                    : entry.readyToProgress() ? palette.readyColor() : palette.supportColor;
            // Tinted body at 22% of the colour's alpha, with solid 1-pixel lines along the top and
            // bottom.
            guiGraphics.fill(badgeX, rowY + 3, badgeX + badgeWidth, rowY + 13, this.withAlpha(badgeColor, 0.22F));
            guiGraphics.fill(badgeX, rowY + 3, badgeX + badgeWidth, rowY + 4, badgeColor);
            guiGraphics.fill(badgeX, rowY + 12, badgeX + badgeWidth, rowY + 13, badgeColor);
            guiGraphics.drawCenteredString(this.font, Component.literal(stageBadge), badgeX + badgeWidth / 2, this.textBaselineY(rowY + 1, 12), palette.textMainColor);

            // The name gets the space between the icon and the badge: with an 18-wide badge,
            // badgeX is x + 118 and the name may use 118 - 32 - 4 = 82 pixels.
            String entryName = this.truncateToWidth(entry.displayName(), badgeX - (x + 32) - 4);
            guiGraphics.drawString(this.font, entryName, x + 32, this.textBaselineY(rowY, 16), selected ? palette.textMainColor : palette.accentColor, false);

            if (hover) {
                // The tooltip shows the full name and persona, which the row itself truncates.
                this.setTooltipForNextRenderPass(Component.literal(entry.displayName() + "\n" + entry.personalityType()));
            }
        }
    }

    /**
     * Draws the central emblem for the selected entry: animated sigil, diamond with skill icon,
     * status pill, name and persona, then the three action buttons and their tooltips.
     */
    private void renderCorePanel(GuiGraphics guiGraphics, int mouseX, int mouseY, float time, EgoPalette palette) {
        int x = this.corePanelX();
        int y = this.panelY();
        int centerX = x + CORE_PANEL_WIDTH / 2;
        // Centre of the emblem; the sigil rings, diamond and icon are all drawn around this point.
        int centerY = y + 96;
        this.renderPanelHeader(guiGraphics, x, y, CORE_PANEL_WIDTH, "Ego Core", "", palette.edgeColor, palette.accentColor);

        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        if (entry == null) {
            guiGraphics.drawCenteredString(this.font, Component.literal("No awakened egos"), centerX, centerY - 4, palette.textMutedColor);
            return;
        }

        boolean ready = entry.readyToProgress();
        // The sigil is drawn first so the diamond and icon cover its centre.
        this.renderCoreSigil(guiGraphics, centerX, centerY, time, ready, palette);

        // withAlpha scales the backdrop's alpha by 1.8, from 36 to 65, for a denser diamond fill.
        this.fillDiamond(guiGraphics, centerX, centerY, 30, this.withAlpha(palette.detailBackdropColor(), 1.8F));
        this.drawDiamondOutline(guiGraphics, centerX, centerY, 30, palette.coreLightColor());
        // Two outlines one pixel apart: an inner light line and an outer line that switches to the
        // ready colour.
        this.drawDiamondOutline(guiGraphics, centerX, centerY, 31, ready ? palette.readyColor() : palette.accentColor);

        ManasSkill skill = this.resolveSkill(entry.skillId());
        ResourceLocation icon = skill == null ? null : SkillIconEffective.forSkill(skill);
        if (icon != null) {
            guiGraphics.blit(icon, centerX - 16, centerY - 16, 0, 0, 32, 32, 32, 32);
        } else {
            guiGraphics.fill(centerX - 16, centerY - 16, centerX + 16, centerY + 16, palette.statBarBackColor());
        }

        // Status is chosen Manas-ready over evolution-ready over stable, then replaced outright
        // for external entries.
        String status = entry.manasReady() ? "MANAS AWAKENED" : ready ? "EVOLUTION READY" : "STABLE";
        if (entry.external()) {
            status = entry.externalOffline() ? "OFFLINE PLAYER MANAS" : "PLAYER MANAS";
        }
        int statusColor = entry.external() ? palette.accentColor
                : entry.manasReady() ? palette.manasColor() : ready ? palette.readyColor() : palette.textMutedColor;
        // The pill is 104 wide, centred on the emblem at y + 150.
        this.drawPill(guiGraphics, centerX - 52, y + 150, 104, 14, this.withAlpha(statusColor, 0.24F), statusColor, status, palette.textMainColor);

        guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(entry.displayName(), CORE_PANEL_WIDTH - 22)), centerX, y + 168, palette.textMainColor);
        guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(entry.personalityType(), CORE_PANEL_WIDTH - 22)), centerX, y + 180, palette.textMutedColor);

        boolean disposeHover = this.isOverCoreDisposeButton(mouseX, mouseY);
        boolean evolveHover = this.isOverCoreEvolveButton(mouseX, mouseY);
        boolean sparHover = this.isOverCoreSparButton(mouseX, mouseY);
        // These enabled flags only change appearance; handleCoreActionButtonClick applies the same
        // external and ready checks itself before acting.
        this.drawDirectiveButton(guiGraphics, this.coreDisposeButtonX(), this.coreActionButtonsY(), CORE_ACTION_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Dispose", !entry.external(), disposeHover, palette);
        this.drawDirectiveButton(guiGraphics, this.coreEvolveButtonX(), this.coreActionButtonsY(), CORE_ACTION_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Evolve", !entry.external() && ready, evolveHover, palette);
        this.drawDirectiveButton(guiGraphics, this.coreSparButtonX(), this.coreActionButtonsY() + DIRECTIVE_BUTTON_HEIGHT + 6, CORE_ACTION_BUTTON_WIDTH * 2 + CORE_ACTION_BUTTON_GAP, DIRECTIVE_BUTTON_HEIGHT, "Spar in Inner World", !entry.external(), sparHover, palette);

        // Hovering the 32x32 icon queues a tooltip with the skill name and id.
        if (mouseX >= centerX - 16 && mouseX < centerX + 16 && mouseY >= centerY - 16 && mouseY < centerY + 16) {
            this.setTooltipForNextRenderPass(this.buildSkillTooltip(entry, skill));
        }

        // Button tooltips are checked after the icon's; the icon and buttons do not overlap, so
        // only one applies. The spar text is filled with the number of spar rewards left.
        if (disposeHover) {
            this.setTooltipForNextRenderPass(entry.external()
                    ? Component.literal("Player Manas entries cannot be disposed here.")
                    : Component.translatable("trnightmare.ego.disposal.confirm"));
        } else if (evolveHover) {
            this.setTooltipForNextRenderPass(entry.external()
                    ? Component.literal("Player Manas entries cannot evolve here.")
                    : Component.translatable(ready ? "trnightmare.ego.evolution.confirm" : "trnightmare.ego.evolution.not_ready", entry.displayName()));
        } else if (sparHover) {
            this.setTooltipForNextRenderPass(entry.external()
                    ? Component.literal("Player Manas entries cannot spar here.")
                    : Component.translatable("trnightmare.ego.spar.confirm_left", entry.sparRewardsLeft()));
        }
    }

    /**
     * Draws the profile fields top to bottom, each placed below the last by the height
     * renderDetailField returns, then the stage pill and three stat bars.
     */
    private void renderDetailPanel(GuiGraphics guiGraphics, EgoPalette palette) {
        int x = this.detailPanelX();
        int y = this.panelY();
        // renderPanelHeader returns the y just below its text; 5 more pixels of space start the
        // fields.
        int contentY = this.renderPanelHeader(guiGraphics, x, y, SIDE_PANEL_WIDTH, "Manifest Profile", "", palette.edgeColor, palette.accentColor) + 5;
        int fieldWidth = SIDE_PANEL_WIDTH - 20;

        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        if (entry == null) {
            guiGraphics.drawCenteredString(this.font, Component.literal("Select an ego"), x + SIDE_PANEL_WIDTH / 2, y + 104, palette.textMutedColor);
            return;
        }

        // The alias is the custom label unless the entry is external or the label is blank, in
        // which case the display name stands in.
        String alias = entry.external() || entry.label().isBlank() ? entry.displayName() : entry.label();
        // Each renderDetailField call returns its height, which advances contentY; small fixed
        // gaps separate the fields.
        contentY += this.renderDetailField(guiGraphics, x + 10, contentY, "Alias", alias, fieldWidth, 2, palette.textDimColor, palette.textMainColor);
        contentY += 2;
        contentY += this.renderDetailField(guiGraphics, x + 10, contentY, "Persona", entry.personalityType(), fieldWidth, 2, palette.textDimColor, palette.textMutedColor);
        contentY += 2;
        // A blank skill id is shown as a placeholder rather than an empty line.
        String skillId = entry.skillId().isBlank() ? "Unknown skill linkage" : entry.skillId();
        contentY += this.renderDetailField(guiGraphics, x + 10, contentY, "Skill Link", skillId, fieldWidth, 2, palette.textDimColor, palette.accentColor);
        contentY += 3;
        // Growth text: external entries describe the link; otherwise availableStage 5 or more
        // reads as Manas and lower values as a stage floored at 1, so stage 0 shows 'Stage 1'.
        String growth = entry.external() ? entry.externalOffline() ? "Linked offline player Manas" : "Linked online player Manas"
                : entry.availableStage() >= 5 ? "Potential: Manas" : "Potential: Stage " + Math.max(1, entry.availableStage());
        contentY += this.renderDetailField(guiGraphics, x + 10, contentY, "Growth", growth, fieldWidth, 1, palette.textDimColor,
                entry.external() ? palette.accentColor : entry.readyToProgress() ? palette.readyColor() : palette.textMutedColor);
        contentY += 3;
        // The stage label pill spans the full 130-pixel field width.
        this.drawPill(guiGraphics, x + 10, contentY, fieldWidth, 14, this.withAlpha(palette.supportSoftColor(), 0.65F), palette.supportColor, entry.stageLabel(), palette.textMainColor);

        // Three stat bars on 13-pixel steps below the pill, each with label, value/max text and a
        // fill bar.
        int statsY = contentY + 20;
        this.drawStatBar(guiGraphics, x + 10, statsY, "Social", entry.socialPoints(), entry.maxSocialPoints(), palette.accentColor, palette);
        this.drawStatBar(guiGraphics, x + 10, statsY + 13, "Admiration", entry.admiration(), entry.maxAdmiration(), palette.readyColor(), palette);
        this.drawStatBar(guiGraphics, x + 10, statsY + 26, "Animosity", entry.animosity(), entry.maxAnimosity(), ANIMOSITY_ACCENT, palette);
    }

    /**
     * Draws the bottom strip: the linked ego and its task status on the left and the four
     * directive buttons on the right.
     */
    private void renderDirectivePanel(GuiGraphics guiGraphics, EgoPalette palette) {
        int x = this.directivePanelX();
        int y = this.directivePanelY();
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        guiGraphics.drawString(this.font, "Ego Request", x + 10, y + 8, palette.edgeColor, false);

        // With nothing selected, all four buttons are drawn disabled and not highlighted.
        if (entry == null) {
            guiGraphics.drawString(this.font, "Linked Ego: Awaiting selection", x + 10, y + 24, palette.textMutedColor, false);
            guiGraphics.drawString(this.font, "Directive: Offline", x + 10, y + 35, palette.textDimColor, false);
            this.drawDirectiveButton(guiGraphics, this.directiveLeftButtonX(), this.directiveButtonsY(), DIRECTIVE_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Study Skill", false, false, palette);
            this.drawDirectiveButton(guiGraphics, this.directiveMidLeftButtonX(), this.directiveButtonsY(), DIRECTIVE_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Boost Skill", false, false, palette);
            this.drawDirectiveButton(guiGraphics, this.directiveMidRightButtonX(), this.directiveButtonsY(), DIRECTIVE_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Ego Skill Blacklisting", false, false, palette);
            this.drawDirectiveButton(guiGraphics, this.directiveRightButtonX(), this.directiveButtonsY(), DIRECTIVE_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Converse", false, false, palette);
            return;
        }

        String linkedEgo = "Linked Ego: " + entry.displayName();
        String orderLine = entry.taskStatusLabel();
        // Status text may use the space left of the first button: 132 - 18 = 114 pixels on the
        // standard layout.
        int textWidth = this.directiveLeftButtonX() - x - 18;
        // The task line colour tells study, boost and other tasks apart.
        int taskColor = entry.isStudyTask() ? palette.readyColor() : entry.isBoostTask() ? palette.accentColor : palette.textMutedColor;
        guiGraphics.drawString(this.font, this.truncateToWidth(linkedEgo, textWidth), x + 10, y + 24, palette.textMainColor, false);
        guiGraphics.drawString(this.font, this.truncateToWidth(orderLine, textWidth), x + 10, y + 35, taskColor, false);

        // Buttons show enabled only for non-external entries whose skill list has items, or with
        // talks left for Converse; the active flag highlights the button whose overlay is open.
        boolean directiveEnabled = !entry.external();
        this.drawDirectiveButton(guiGraphics, this.directiveLeftButtonX(), this.directiveButtonsY(), DIRECTIVE_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Study Skill", directiveEnabled && !this.menu.getStudySkills().isEmpty(), this.directiveOverlay == DirectiveOverlay.STUDY, palette);
        this.drawDirectiveButton(guiGraphics, this.directiveMidLeftButtonX(), this.directiveButtonsY(), DIRECTIVE_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Boost Skill", directiveEnabled && !this.menu.getBoostSkills().isEmpty(), this.directiveOverlay == DirectiveOverlay.BOOST, palette);
        this.drawDirectiveButton(guiGraphics, this.directiveMidRightButtonX(), this.directiveButtonsY(), DIRECTIVE_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Ego Skill Blacklisting", directiveEnabled && !this.menu.getAwakenSkills().isEmpty(), this.directiveOverlay == DirectiveOverlay.AWAKEN_SKILLS, palette);
        this.drawDirectiveButton(guiGraphics, this.directiveRightButtonX(), this.directiveButtonsY(), DIRECTIVE_BUTTON_WIDTH, DIRECTIVE_BUTTON_HEIGHT, "Converse (" + entry.conversesLeft() + ")", directiveEnabled && entry.conversesLeft() > 0, this.directiveOverlay == DirectiveOverlay.CONVERSE, palette);
    }

    /**
     * Opens the overlay for the directive button under the pointer, applying the same conditions
     * the buttons show.
     */
    private boolean handleDirectiveButtonClick(double mouseX, double mouseY) {
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        // No selection or an external entry leaves the click unhandled, so it falls through to
        // super.
        if (entry == null) {
            return false;
        }

        if (entry.external()) {
            return false;
        }

        // Disabled study, boost and blacklist buttons also return false, passing the click on.
        if (this.isOverDirectiveStudyButton(mouseX, mouseY) && !this.menu.getStudySkills().isEmpty()) {
            this.openStudyOverlay(entry);
            return true;
        }

        if (this.isOverDirectiveBoostButton(mouseX, mouseY) && !this.menu.getBoostSkills().isEmpty()) {
            this.openBoostOverlay(entry);
            return true;
        }

        if (this.isOverDirectiveAwakenSkillButton(mouseX, mouseY) && !this.menu.getAwakenSkills().isEmpty()) {
            this.openAwakenSkillOverlay(entry);
            return true;
        }

        if (this.isOverDirectiveConverseButton(mouseX, mouseY)) {
            // A Converse click with no talks left is consumed without effect.
            if (entry.conversesLeft() <= 0) {
                return true;
            }
            // The overlay opens locally first; the start action is then sent with the entry index.
            // Without a client game mode the overlay still opens but nothing is sent.
            this.openConverseOverlay();
            if (this.minecraft != null && this.minecraft.gameMode != null && this.selectedEntryIndex >= 0) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, EgoManagementMenu.encodeConverseStartAction(this.selectedEntryIndex));
            }
            return true;
        }

        return false;
    }

    /**
     * Runs the core panel button under the pointer for the selected entry.
     */
    private boolean handleCoreActionButtonClick(double mouseX, double mouseY) {
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        // Each core button consumes its click even when the action is refused, so a click on a
        // greyed button never reaches another handler.
        if (entry == null) {
            return false;
        }

        if (this.isOverCoreDisposeButton(mouseX, mouseY)) {
            if (entry.external()) {
                return true;
            }
            // Dispose is sent directly with the selected entry index.
            return this.submitCoreAction(EgoManagementMenu.encodeDisposeAction(this.selectedEntryIndex));
        }

        if (this.isOverCoreEvolveButton(mouseX, mouseY)) {
            if (entry.external() || !entry.readyToProgress()) {
                return true;
            }
            // Evolve only opens the choice overlay; the action itself is sent from
            // submitEvolution.
            this.openEvolveOverlay();
            return true;
        }

        if (this.isOverCoreSparButton(mouseX, mouseY)) {
            if (entry.external()) {
                return true;
            }
            return this.submitSparAction();
        }

        return false;
    }

    /**
     * Common send path: plays the click and posts the encoded action as a container button click;
     * returns false without sound when the client has no game mode.
     */
    private boolean submitCoreAction(int action) {
        if (this.minecraft == null || this.minecraft.gameMode == null) {
            return false;
        }
        this.clickSound();
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, action);
        return true;
    }

    /**
     * Routes a left click to the open overlay; every branch returns true except failed
     * submissions, so clicks never reach the hidden panels.
     */
    private boolean handleDirectiveOverlayClick(double mouseX, double mouseY) {
        // Study, boost and blacklist overlays share one layout, so the same close and confirm hit
        // tests serve all three.
        if (this.directiveOverlay == DirectiveOverlay.STUDY) {
            if (this.isOverStudyCloseButton(mouseX, mouseY)) {
                this.closeDirectiveOverlay();
                return true;
            }

            if (this.isOverStudyConfirmButton(mouseX, mouseY)) {
                return this.submitStudyDirective();
            }

            // Row hit testing matches the drawing loop: 136 wide, 16 high, 18-pixel pitch from
            // studyListY, visible rows only.
            int end = Math.min(this.menu.getStudySkills().size(), this.studyListStartIndex + STUDY_VISIBLE);
            for (int i = this.studyListStartIndex; i < end; i++) {
                int rowY = this.studyListY() + (i - this.studyListStartIndex) * 18;
                if (mouseX >= this.studyListX() && mouseX < this.studyListX() + 136 && mouseY >= rowY && mouseY < rowY + 16) {
                    this.selectedStudySkill = this.menu.getStudySkills().get(i);
                    this.clickSound();
                    return true;
                }
            }
            // Clicks elsewhere in the overlay are still consumed.
            return true;
        }

        if (this.directiveOverlay == DirectiveOverlay.BOOST) {
            if (this.isOverStudyCloseButton(mouseX, mouseY)) {
                this.closeDirectiveOverlay();
                return true;
            }

            if (this.isOverStudyConfirmButton(mouseX, mouseY)) {
                return this.submitBoostDirective();
            }

            int end = Math.min(this.menu.getBoostSkills().size(), this.boostListStartIndex + STUDY_VISIBLE);
            for (int i = this.boostListStartIndex; i < end; i++) {
                int rowY = this.studyListY() + (i - this.boostListStartIndex) * 18;
                if (mouseX >= this.studyListX() && mouseX < this.studyListX() + 136 && mouseY >= rowY && mouseY < rowY + 16) {
                    this.selectedBoostSkill = this.menu.getBoostSkills().get(i);
                    this.clickSound();
                    return true;
                }
            }
            return true;
        }

        if (this.directiveOverlay == DirectiveOverlay.AWAKEN_SKILLS) {
            if (this.isOverStudyCloseButton(mouseX, mouseY)) {
                this.closeDirectiveOverlay();
                return true;
            }

            if (this.isOverStudyConfirmButton(mouseX, mouseY)) {
                return this.submitAwakenSkillToggle();
            }

            int end = Math.min(this.menu.getAwakenSkills().size(), this.awakenListStartIndex + AWAKEN_VISIBLE);
            for (int i = this.awakenListStartIndex; i < end; i++) {
                int rowY = this.studyListY() + (i - this.awakenListStartIndex) * 18;
                if (mouseX >= this.studyListX() && mouseX < this.studyListX() + 136 && mouseY >= rowY && mouseY < rowY + 16) {
                    this.selectedAwakenSkill = this.menu.getAwakenSkills().get(i);
                    this.clickSound();
                    return true;
                }
            }
            return true;
        }

        if (this.directiveOverlay == DirectiveOverlay.EVOLVE) {
            // The evolve modal has the converse modal's size and position, so the converse close
            // test finds its Cancel button.
            if (this.isOverConverseCloseButton(mouseX, mouseY)) {
                this.closeDirectiveOverlay();
                return true;
            }
            if (this.isOverEvolveAttuneButton(mouseX, mouseY)) {
                // Attunement sends trial=false and Trial of Ego sends trial=true.
                return this.submitEvolution(false);
            }
            if (this.isOverEvolveTrialButton(mouseX, mouseY)) {
                return this.submitEvolution(true);
            }
            return true;
        }

        if (this.directiveOverlay == DirectiveOverlay.CONVERSE) {
            if (this.isOverConverseCloseButton(mouseX, mouseY)) {
                this.closeDirectiveOverlay();
                return true;
            }

            if (this.isOverConverseRedeemButton(mouseX, mouseY)) {
                return this.submitConverseDirective(false);
            }

            // Dots are tested from the newest down, because newer dots are drawn on top and should
            // take a click where two overlap.
            for (int i = this.conversationDots.size() - 1; i >= 0; i--) {
                ConversationDot dot = this.conversationDots.get(i);
                if (!dot.contains(mouseX, mouseY)) {
                    continue;
                }

                this.clickSound();
                // A red dot ends the talk at once: the tallies so far are sent with the failed
                // flag.
                if (dot.type.hazardous) {
                    return this.submitConverseDirective(true);
                }

                // Safe dots add to their counter, leave the board and are replaced straight away,
                // on top of the timed spawns.
                switch (dot.type) {
                    case BLUE -> ++this.blueDotClicks;
                    case GOLD -> ++this.goldDotClicks;
                    case SILVER -> ++this.silverDotClicks;
                    default -> {
                    }
                }
                this.conversationDots.remove(i);
                this.spawnConversationDot(System.currentTimeMillis());
                return true;
            }
            return true;
        }

        return false;
    }

    /**
     * Opens the study picker for the entry, preselecting its current study skill where possible.
     */
    private void openStudyOverlay(EgoManagementMenu.EgoEntry entry) {
        this.directiveOverlay = DirectiveOverlay.STUDY;
        // Opening any overlay clears the submitted flag and the converse tallies, so counts from
        // an earlier talk cannot carry over.
        this.directiveActionSubmitted = false;
        this.conversationDots.clear();
        this.blueDotClicks = 0;
        this.goldDotClicks = 0;
        this.silverDotClicks = 0;
        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }
        this.selectedBoostSkill = null;
        this.boostListStartIndex = 0;
        // If the entry already studies a skill, that skill is preselected when it is in the study
        // list; tryParse gives null for an unparsable id, and any miss falls back to the first
        // skill.
        ResourceLocation currentStudyId = entry.isStudyTask() ? ResourceLocation.tryParse(entry.taskSkillId()) : null;
        this.selectedStudySkill = currentStudyId == null ? null : this.findSkill(this.menu.getStudySkills(), currentStudyId);
        if (this.selectedStudySkill == null && !this.menu.getStudySkills().isEmpty()) {
            this.selectedStudySkill = this.menu.getStudySkills().get(0);
        }
        int selectedIndex = this.selectedStudySkill == null ? 0 : this.menu.getStudySkills().indexOf(this.selectedStudySkill);
        // Scroll so the selection is the top row where possible: with 10 skills and the selection
        // at index 6, the start is clamped to 10 - 7 = 3, showing rows 3 to 9 with the selection
        // fourth.
        this.studyListStartIndex = Mth.clamp(Math.max(0, selectedIndex), 0, Math.max(0, this.menu.getStudySkills().size() - STUDY_VISIBLE));
        this.clickSound();
    }

    /**
     * Opens the boost picker, mirroring the study opener but with the boost list and the entry's
     * boost task.
     */
    private void openBoostOverlay(EgoManagementMenu.EgoEntry entry) {
        this.directiveOverlay = DirectiveOverlay.BOOST;
        this.directiveActionSubmitted = false;
        this.conversationDots.clear();
        this.blueDotClicks = 0;
        this.goldDotClicks = 0;
        this.silverDotClicks = 0;
        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }
        this.selectedStudySkill = null;
        this.studyListStartIndex = 0;
        // Same preselection as study, using the entry's boost task id.
        ResourceLocation currentBoostId = entry.isBoostTask() ? ResourceLocation.tryParse(entry.taskSkillId()) : null;
        this.selectedBoostSkill = currentBoostId == null ? null : this.findSkill(this.menu.getBoostSkills(), currentBoostId);
        if (this.selectedBoostSkill == null && !this.menu.getBoostSkills().isEmpty()) {
            this.selectedBoostSkill = this.menu.getBoostSkills().get(0);
        }
        int selectedIndex = this.selectedBoostSkill == null ? 0 : this.menu.getBoostSkills().indexOf(this.selectedBoostSkill);
        this.boostListStartIndex = Mth.clamp(Math.max(0, selectedIndex), 0, Math.max(0, this.menu.getBoostSkills().size() - STUDY_VISIBLE));
        this.clickSound();
    }

    /**
     * Opens the blacklist picker for the entry.
     */
    private void openAwakenSkillOverlay(EgoManagementMenu.EgoEntry entry) {
        this.directiveOverlay = DirectiveOverlay.AWAKEN_SKILLS;
        this.directiveActionSubmitted = false;
        this.conversationDots.clear();
        this.blueDotClicks = 0;
        this.goldDotClicks = 0;
        this.silverDotClicks = 0;
        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }
        this.selectedStudySkill = null;
        this.studyListStartIndex = 0;
        this.selectedBoostSkill = null;
        this.boostListStartIndex = 0;
        this.selectedAwakenSkill = null;
        // Preselects the first listed skill the entry already blocks, looked up by registry id,
        // else the first skill.
        if (!this.menu.getAwakenSkills().isEmpty()) {
            for (ManasSkill skill : this.menu.getAwakenSkills()) {
                ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(skill);
                if (skillId != null && entry.isAwakenSkillDisabled(skillId.toString())) {
                    this.selectedAwakenSkill = skill;
                    break;
                }
            }
            if (this.selectedAwakenSkill == null) {
                this.selectedAwakenSkill = this.menu.getAwakenSkills().get(0);
            }
        }
        int selectedIndex = this.selectedAwakenSkill == null ? 0 : this.menu.getAwakenSkills().indexOf(this.selectedAwakenSkill);
        // Scroll is clamped as in the study overlay, with 7 visible rows.
        this.awakenListStartIndex = Mth.clamp(Math.max(0, selectedIndex), 0, Math.max(0, this.menu.getAwakenSkills().size() - AWAKEN_VISIBLE));
        this.clickSound();
    }

    /**
     * Opens the converse board with fresh tallies and a few starting dots; the start action is
     * sent by the caller.
     */
    private void openConverseOverlay() {
        this.directiveOverlay = DirectiveOverlay.CONVERSE;
        this.directiveActionSubmitted = false;
        this.selectedStudySkill = null;
        this.studyListStartIndex = 0;
        this.selectedBoostSkill = null;
        this.boostListStartIndex = 0;
        this.blueDotClicks = 0;
        this.goldDotClicks = 0;
        this.silverDotClicks = 0;
        this.conversationDots.clear();
        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }
        // Three dots are placed immediately, and setting the next spawn to now makes the first
        // tick add another.
        long now = System.currentTimeMillis();
        this.nextConversationSpawnAt = now;
        for (int i = 0; i < 3; i++) {
            this.spawnConversationDot(now);
        }
        this.clickSound();
    }

    /**
     * Returns to the base screen and clears every overlay's selection, scroll and minigame state;
     * nextConversationSpawnAt is left as is because opening converse resets it.
     */
    private void closeDirectiveOverlay() {
        this.directiveOverlay = DirectiveOverlay.NONE;
        this.directiveActionSubmitted = false;
        this.selectedStudySkill = null;
        this.selectedBoostSkill = null;
        this.selectedAwakenSkill = null;
        this.studyListStartIndex = 0;
        this.boostListStartIndex = 0;
        this.awakenListStartIndex = 0;
        this.conversationDots.clear();
        this.blueDotClicks = 0;
        this.goldDotClicks = 0;
        this.silverDotClicks = 0;
    }

    private void renderDirectiveOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, EgoPalette palette) {
        // The mask covers the whole window before the modal for the open overlay is drawn.
        guiGraphics.fill(0, 0, this.width, this.height, OVERLAY_MASK);
        if (this.directiveOverlay == DirectiveOverlay.STUDY) {
            this.renderStudyOverlay(guiGraphics, mouseX, mouseY, palette);
        } else if (this.directiveOverlay == DirectiveOverlay.BOOST) {
            this.renderBoostOverlay(guiGraphics, mouseX, mouseY, palette);
        } else if (this.directiveOverlay == DirectiveOverlay.AWAKEN_SKILLS) {
            this.renderAwakenSkillOverlay(guiGraphics, mouseX, mouseY, palette);
        } else if (this.directiveOverlay == DirectiveOverlay.CONVERSE) {
            this.renderConverseOverlay(guiGraphics, mouseX, mouseY, palette);
        } else if (this.directiveOverlay == DirectiveOverlay.EVOLVE) {
            this.renderEvolveOverlay(guiGraphics, mouseX, mouseY, palette);
        }
    }

    /**
     * Same dimensions as the converse modal, whose position getters this overlay uses.
     */
    private static final int EVOLVE_MODAL_WIDTH = 332;
    private static final int EVOLVE_MODAL_HEIGHT = 214;

    /**
     * Option buttons sit 146 below the modal top; the left one starts at +12 and the right one at
     * 332 - 12 - 148 = +172, leaving a 12-pixel gap between them.
     */
    private int evolveOptionButtonsY() {
        return this.converseOverlayY() + 146;
    }

    private int evolveAttuneButtonX() {
        return this.converseOverlayX() + 12;
    }

    private int evolveTrialButtonX() {
        return this.converseOverlayX() + EVOLVE_MODAL_WIDTH - 12 - EVOLVE_OPTION_WIDTH;
    }

    /**
     * Half-open hit box matching the drawn 148x14 button.
     */
    private boolean isOverEvolveAttuneButton(double mouseX, double mouseY) {
        return mouseX >= this.evolveAttuneButtonX() && mouseX < this.evolveAttuneButtonX() + EVOLVE_OPTION_WIDTH
                && mouseY >= this.evolveOptionButtonsY() && mouseY < this.evolveOptionButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverEvolveTrialButton(double mouseX, double mouseY) {
        return mouseX >= this.evolveTrialButtonX() && mouseX < this.evolveTrialButtonX() + EVOLVE_OPTION_WIDTH
                && mouseY >= this.evolveOptionButtonsY() && mouseY < this.evolveOptionButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private void openEvolveOverlay() {
        // Only the overlay kind, submitted flag, dot list and search focus change here; the other
        // overlays' state is already cleared whenever they close.
        this.directiveOverlay = DirectiveOverlay.EVOLVE;
        this.directiveActionSubmitted = false;
        this.conversationDots.clear();
        if (this.searchField != null) {
            this.searchField.setFocused(false);
        }
        this.clickSound();
    }

    private boolean submitEvolution(boolean trial) {
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        // A refused submission still returns true so the click is consumed; readiness and the
        // entry index are checked again at send time.
        if (this.directiveActionSubmitted || entry == null || !entry.readyToProgress() || this.selectedEntryIndex < 0) {
            return true;
        }
        // The flag is set before sending and the overlay closes whether or not the send went out;
        // the return value only reports whether it did.
        this.directiveActionSubmitted = true;
        boolean sent = this.submitCoreAction(EgoManagementMenu.encodeEvolveAction(this.selectedEntryIndex, trial));
        this.closeDirectiveOverlay();
        return sent;
    }

    private void renderEvolveOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, EgoPalette palette) {
        int x = this.converseOverlayX();
        int y = this.converseOverlayY();
        this.drawModalBackdrop(guiGraphics, x, y, EVOLVE_MODAL_WIDTH, EVOLVE_MODAL_HEIGHT, palette);
        this.drawModalPanel(guiGraphics, x, y, EVOLVE_MODAL_WIDTH, EVOLVE_MODAL_HEIGHT, palette, palette.edgeColor);

        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        // Target text: availableStage 5 or more reads as awakening Manas, otherwise the stage to
        // be reached.
        String target = entry == null ? "Evolution"
                : entry.availableStage() >= 5 ? "Awaken Manas" : "Reach Stage " + entry.availableStage();
        this.renderPanelHeader(guiGraphics, x, y, EVOLVE_MODAL_WIDTH, "Evolution",
                entry == null ? "No ego selected" : target + " for " + entry.displayName(),
                palette.edgeColor, palette.accentColor);

        // The chance shown is the entry's attunement chance as a percentage, 0 when nothing is
        // selected.
        int chance = entry == null ? 0 : entry.attunementChance();
        guiGraphics.drawString(this.font, "Attunement - a calm ritual of resonance.", x + 12, y + 42, palette.textMainColor, false);
        guiGraphics.drawString(this.font, "Success chance: " + chance + "% (mood and past failures raise it).", x + 12, y + 54, palette.readyColor(), false);
        guiGraphics.drawString(this.font, "Failing costs a little Social and starts a cooldown.", x + 12, y + 66, palette.textMutedColor, false);

        guiGraphics.drawString(this.font, "Trial of Ego - face your ego's clone in combat.", x + 12, y + 88, palette.textMainColor, false);
        guiGraphics.drawString(this.font, "Must be started inside your own Inner World.", x + 12, y + 100, ANIMOSITY_ACCENT, false);
        guiGraphics.drawString(this.font, "Victory always evolves it and earns Admiration.", x + 12, y + 112, palette.textMutedColor, false);

        guiGraphics.drawString(this.font, "Defeat costs no Social, only a cooldown.", x + 12, y + 124, palette.textMutedColor, false);

        // Both options draw disabled once an action has been sent or while the entry is not ready.
        boolean ready = entry != null && entry.readyToProgress();
        this.drawDirectiveButton(guiGraphics, this.evolveAttuneButtonX(), this.evolveOptionButtonsY(), EVOLVE_OPTION_WIDTH, DIRECTIVE_BUTTON_HEIGHT,
                "Attunement (" + chance + "%)", ready && !this.directiveActionSubmitted, this.isOverEvolveAttuneButton(mouseX, mouseY), palette);
        this.drawDirectiveButton(guiGraphics, this.evolveTrialButtonX(), this.evolveOptionButtonsY(), EVOLVE_OPTION_WIDTH, DIRECTIVE_BUTTON_HEIGHT,
                "Trial of Ego", ready && !this.directiveActionSubmitted, this.isOverEvolveTrialButton(mouseX, mouseY), palette);
        // Cancel sits where the converse overlay's Cancel is, so isOverConverseCloseButton handles
        // it.
        this.drawDirectiveButton(guiGraphics, this.converseCloseButtonX(), this.converseButtonsY(), 78, DIRECTIVE_BUTTON_HEIGHT, "Cancel", true, false, palette);
    }

    /**
     * Draws the study picker: a scrolling skill list on the left and the selected skill's icon,
     * name, id and description on the right.
     */
    private void renderStudyOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, EgoPalette palette) {
        int x = this.studyOverlayX();
        int y = this.studyOverlayY();
        this.drawModalBackdrop(guiGraphics, x, y, STUDY_MODAL_WIDTH, STUDY_MODAL_HEIGHT, palette);
        this.drawModalPanel(guiGraphics, x, y, STUDY_MODAL_WIDTH, STUDY_MODAL_HEIGHT, palette, palette.edgeColor);
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        String subtitle = entry == null ? "Select a directive target" : "Assign study for " + entry.displayName();
        this.renderPanelHeader(guiGraphics, x, y, STUDY_MODAL_WIDTH, "Study a Skill", subtitle, palette.edgeColor, palette.accentColor);

        // An empty list shows a message; the confirm button is then disabled because nothing can
        // be selected.
        if (this.menu.getStudySkills().isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.literal("No eligible skills available"), x + STUDY_MODAL_WIDTH / 2, y + 96, palette.textMutedColor);
        } else {
            int end = Math.min(this.menu.getStudySkills().size(), this.studyListStartIndex + STUDY_VISIBLE);
            for (int i = this.studyListStartIndex; i < end; i++) {
                ManasSkill skill = this.menu.getStudySkills().get(i);
                int rowY = this.studyListY() + (i - this.studyListStartIndex) * 18;
                boolean hover = mouseX >= this.studyListX() && mouseX < this.studyListX() + 136 && mouseY >= rowY && mouseY < rowY + 16;
                boolean selected = skill == this.selectedStudySkill;
                this.drawRow(guiGraphics, this.studyListX(), rowY, 136, 16, selected, hover, palette);
                ResourceLocation icon = SkillIconEffective.forSkill(skill);
                if (icon != null) {
                    guiGraphics.blit(icon, this.studyListX() + 4, rowY + 2, 0, 0, 12, 12, 12, 12);
                }
                // Names are cut to 112 pixels, the row width less the icon column.
                guiGraphics.drawString(this.font, this.truncateToWidth(skill.getName().getString(), 112), this.studyListX() + 20, this.textBaselineY(rowY, 16), selected ? palette.textMainColor : palette.accentColor, false);
            }
        }

        // Detail box 154x112 beside the list.
        this.drawInsetPanel(guiGraphics, this.studyDetailX(), this.studyDetailY(), 154, 112, palette, palette.supportColor);
        if (this.selectedStudySkill == null) {
            guiGraphics.drawCenteredString(this.font, Component.literal("Select a skill"), this.studyDetailX() + 77, this.studyDetailY() + 48, palette.textMutedColor);
        } else {
            ResourceLocation icon = SkillIconEffective.forSkill(this.selectedStudySkill);
            if (icon != null) {
                guiGraphics.blit(icon, this.studyDetailX() + 61, this.studyDetailY() + 8, 0, 0, 32, 32, 32, 32);
            }
            guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(this.selectedStudySkill.getName().getString(), 146)), this.studyDetailX() + 77, this.studyDetailY() + 46, palette.textMainColor);
            // The id line comes from the skill registry; a skill missing from it shows a
            // placeholder.
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedStudySkill);
            String idLine = skillId == null ? "Unknown skill" : skillId.toString();
            guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(idLine, 146)), this.studyDetailX() + 77, this.studyDetailY() + 58, palette.textMutedColor);
            // The description is wrapped to 146 pixels and cut after four lines, which at 9-pixel
            // steps from +74 stay inside the 112-high box.
            List<FormattedCharSequence> lines = this.font.split(this.selectedStudySkill.getSkillDescription(), 146);
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                guiGraphics.drawString(this.font, lines.get(i), this.studyDetailX() + 4, this.studyDetailY() + 74 + i * 9, palette.textMainColor, false);
            }
        }

        this.drawDirectiveButton(guiGraphics, this.studyCloseButtonX(), this.studyButtonsY(), 78, DIRECTIVE_BUTTON_HEIGHT, "Cancel", true, false, palette);
        // Begin Study looks enabled whenever a skill is selected; submitStudyDirective does its
        // own checks.
        this.drawDirectiveButton(guiGraphics, this.studyConfirmButtonX(), this.studyButtonsY(), 104, DIRECTIVE_BUTTON_HEIGHT, "Begin Study", this.selectedStudySkill != null, false, palette);
    }

    /**
     * Draws the boost picker, laid out like the study picker.
     */
    private void renderBoostOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, EgoPalette palette) {
        int x = this.studyOverlayX();
        int y = this.studyOverlayY();
        this.drawModalBackdrop(guiGraphics, x, y, STUDY_MODAL_WIDTH, STUDY_MODAL_HEIGHT, palette);
        // The boost modal uses the accent colour for its edge and detail box, which sets it apart
        // from study.
        this.drawModalPanel(guiGraphics, x, y, STUDY_MODAL_WIDTH, STUDY_MODAL_HEIGHT, palette, palette.accentColor);
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        String subtitle = entry == null ? "Select a directive target" : "Assign boost for " + entry.displayName();
        this.renderPanelHeader(guiGraphics, x, y, STUDY_MODAL_WIDTH, "Boost Skill", subtitle, palette.edgeColor, palette.accentColor);

        if (this.menu.getBoostSkills().isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.literal("No boostable skills available"), x + STUDY_MODAL_WIDTH / 2, y + 96, palette.textMutedColor);
        } else {
            int end = Math.min(this.menu.getBoostSkills().size(), this.boostListStartIndex + STUDY_VISIBLE);
            for (int i = this.boostListStartIndex; i < end; i++) {
                ManasSkill skill = this.menu.getBoostSkills().get(i);
                int rowY = this.studyListY() + (i - this.boostListStartIndex) * 18;
                boolean hover = mouseX >= this.studyListX() && mouseX < this.studyListX() + 136 && mouseY >= rowY && mouseY < rowY + 16;
                boolean selected = skill == this.selectedBoostSkill;
                this.drawRow(guiGraphics, this.studyListX(), rowY, 136, 16, selected, hover, palette);
                ResourceLocation icon = SkillIconEffective.forSkill(skill);
                if (icon != null) {
                    guiGraphics.blit(icon, this.studyListX() + 4, rowY + 2, 0, 0, 12, 12, 12, 12);
                }
                guiGraphics.drawString(this.font, this.truncateToWidth(skill.getName().getString(), 112), this.studyListX() + 20, this.textBaselineY(rowY, 16), selected ? palette.textMainColor : palette.accentColor, false);
            }
        }

        this.drawInsetPanel(guiGraphics, this.studyDetailX(), this.studyDetailY(), 154, 112, palette, palette.accentColor);
        if (this.selectedBoostSkill == null) {
            guiGraphics.drawCenteredString(this.font, Component.literal("Select a skill"), this.studyDetailX() + 77, this.studyDetailY() + 48, palette.textMutedColor);
        } else {
            ResourceLocation icon = SkillIconEffective.forSkill(this.selectedBoostSkill);
            if (icon != null) {
                guiGraphics.blit(icon, this.studyDetailX() + 61, this.studyDetailY() + 8, 0, 0, 32, 32, 32, 32);
            }
            guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(this.selectedBoostSkill.getName().getString(), 146)), this.studyDetailX() + 77, this.studyDetailY() + 46, palette.textMainColor);
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedBoostSkill);
            String idLine = skillId == null ? "Unknown skill" : skillId.toString();
            guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(idLine, 146)), this.studyDetailX() + 77, this.studyDetailY() + 58, palette.textMutedColor);
            List<FormattedCharSequence> lines = this.font.split(this.selectedBoostSkill.getSkillDescription(), 146);
            // Only three description lines here, leaving row +101 free for the cooldown note.
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                guiGraphics.drawString(this.font, lines.get(i), this.studyDetailX() + 4, this.studyDetailY() + 74 + i * 9, palette.textMainColor, false);
            }
            guiGraphics.drawString(this.font, "Cooldowns recover 1/s", this.studyDetailX() + 4, this.studyDetailY() + 101, palette.accentColor, false);
        }

        this.drawDirectiveButton(guiGraphics, this.studyCloseButtonX(), this.studyButtonsY(), 78, DIRECTIVE_BUTTON_HEIGHT, "Cancel", true, false, palette);
        this.drawDirectiveButton(guiGraphics, this.studyConfirmButtonX(), this.studyButtonsY(), 104, DIRECTIVE_BUTTON_HEIGHT, "Begin Boost", this.selectedBoostSkill != null, false, palette);
    }

    /**
     * Draws the blacklist picker with a marker on skills the entry currently blocks.
     */
    private void renderAwakenSkillOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, EgoPalette palette) {
        int x = this.studyOverlayX();
        int y = this.studyOverlayY();
        this.drawModalBackdrop(guiGraphics, x, y, STUDY_MODAL_WIDTH, STUDY_MODAL_HEIGHT, palette);
        this.drawModalPanel(guiGraphics, x, y, STUDY_MODAL_WIDTH, STUDY_MODAL_HEIGHT, palette, palette.edgeColor);
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        String subtitle = entry == null ? "Select an awakened ego" : "Choose skills to block during awaken mode";
        this.renderPanelHeader(guiGraphics, x, y, STUDY_MODAL_WIDTH, "Ego Skill Blacklisting", subtitle, palette.edgeColor, palette.accentColor);

        if (this.menu.getAwakenSkills().isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.literal("No learned skills available"), x + STUDY_MODAL_WIDTH / 2, y + 96, palette.textMutedColor);
        } else {
            int end = Math.min(this.menu.getAwakenSkills().size(), this.awakenListStartIndex + AWAKEN_VISIBLE);
            for (int i = this.awakenListStartIndex; i < end; i++) {
                ManasSkill skill = this.menu.getAwakenSkills().get(i);
                // The registry id is needed both for the blocked marker and to query the entry's
                // blacklist.
                ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(skill);
                int rowY = this.studyListY() + (i - this.awakenListStartIndex) * 18;
                boolean hover = mouseX >= this.studyListX() && mouseX < this.studyListX() + 136 && mouseY >= rowY && mouseY < rowY + 16;
                boolean selected = skill == this.selectedAwakenSkill;
                this.drawRow(guiGraphics, this.studyListX(), rowY, 136, 16, selected, hover, palette);
                ResourceLocation icon = SkillIconEffective.forSkill(skill);
                if (icon != null) {
                    guiGraphics.blit(icon, this.studyListX() + 4, rowY + 2, 0, 0, 12, 12, 12, 12);
                }
                // Names are cut to 96 pixels, leaving room for the X marker at +124.
                String label = skill.getName() == null ? "Unknown Skill" : skill.getName().getString();
                guiGraphics.drawString(this.font, this.truncateToWidth(label, 96), this.studyListX() + 20, this.textBaselineY(rowY, 16), selected ? palette.textMainColor : palette.accentColor, false);
                if (entry != null && skillId != null && entry.isAwakenSkillDisabled(skillId.toString())) {
                    guiGraphics.drawString(this.font, "X", this.studyListX() + 124, this.textBaselineY(rowY, 16), ANIMOSITY_ACCENT, false);
                }
            }
        }

        this.drawInsetPanel(guiGraphics, this.studyDetailX(), this.studyDetailY(), 154, 112, palette, palette.supportColor);
        if (this.selectedAwakenSkill == null) {
            guiGraphics.drawCenteredString(this.font, Component.literal("Select a skill"), this.studyDetailX() + 77, this.studyDetailY() + 48, palette.textMutedColor);
        } else {
            ResourceLocation icon = SkillIconEffective.forSkill(this.selectedAwakenSkill);
            if (icon != null) {
                guiGraphics.blit(icon, this.studyDetailX() + 61, this.studyDetailY() + 8, 0, 0, 32, 32, 32, 32);
            }
            String skillName = this.selectedAwakenSkill.getName() == null ? "Unknown Skill" : this.selectedAwakenSkill.getName().getString();
            guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(skillName, 146)), this.studyDetailX() + 77, this.studyDetailY() + 46, palette.textMainColor);
            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedAwakenSkill);
            String idLine = skillId == null ? "Unknown skill" : skillId.toString();
            guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(idLine, 146)), this.studyDetailX() + 77, this.studyDetailY() + 58, palette.textMutedColor);
            boolean disabled = entry != null && skillId != null && entry.isAwakenSkillDisabled(skillId.toString());
            guiGraphics.drawString(this.font, disabled ? "Status: blocked in awaken mode" : "Status: allowed in awaken mode", this.studyDetailX() + 4, this.studyDetailY() + 76, disabled ? ANIMOSITY_ACCENT : palette.readyColor(), false);
            guiGraphics.drawString(this.font, "Toggle one skill at a time.", this.studyDetailX() + 4, this.studyDetailY() + 89, palette.textMainColor, false);
        }

        this.drawDirectiveButton(guiGraphics, this.studyCloseButtonX(), this.studyButtonsY(), 78, DIRECTIVE_BUTTON_HEIGHT, "Cancel", true, false, palette);
        // The confirm label shows what the toggle will do: Allow for a blocked skill, Block
        // otherwise.
        this.drawDirectiveButton(guiGraphics, this.studyConfirmButtonX(), this.studyButtonsY(), 104, DIRECTIVE_BUTTON_HEIGHT, this.isSelectedAwakenSkillDisabled() ? "Allow Skill" : "Block Skill", this.selectedAwakenSkill != null, false, palette);
    }

    /**
     * Draws the converse board with its rules, live tallies, multiplier and the reduction each
     * outcome would give.
     */
    private void renderConverseOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY, EgoPalette palette) {
        int x = this.converseOverlayX();
        int y = this.converseOverlayY();
        this.drawModalBackdrop(guiGraphics, x, y, CONVERSE_MODAL_WIDTH, CONVERSE_MODAL_HEIGHT, palette);
        this.drawModalPanel(guiGraphics, x, y, CONVERSE_MODAL_WIDTH, CONVERSE_MODAL_HEIGHT, palette, palette.edgeColor);
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        String subtitle = entry == null ? "No ego selected" : "Temper the animosity of " + entry.displayName();
        this.renderPanelHeader(guiGraphics, x, y, CONVERSE_MODAL_WIDTH, "Converse", subtitle, palette.edgeColor, palette.accentColor);

        guiGraphics.drawString(this.font, "Blue lowers animosity. Avoid red nodes.", x + 12, y + 42, palette.textMainColor, false);
        guiGraphics.drawString(this.font, "Gold grants Social. Silver grants Admiration.", x + 12, y + 54, palette.textMutedColor, false);
        // Talks left shows conversesLeft minus one, floored at 0, or 0 with no entry selected.
        guiGraphics.drawString(this.font, "Rare nodes are capped per talk. Talks left today: " + (entry == null ? 0 : Math.max(0, entry.conversesLeft() - 1)), x + 12, y + 66, palette.textDimColor, false);
        guiGraphics.drawString(this.font, "Blue: " + this.blueDotClicks, x + 12, y + 80, palette.accentColor, false);
        guiGraphics.drawString(this.font, "Gold: +" + this.goldDotClicks, x + 100, y + 80, CONVERSE_GOLD, false);
        guiGraphics.drawString(this.font, "Silver: +" + this.silverDotClicks, x + 186, y + 80, CONVERSE_SILVER, false);
        // Live multiplier from converseMultiplier, doubling every ten blue hits.
        guiGraphics.drawString(this.font, "Mult: x" + this.converseMultiplier(), x + 266, y + 80, palette.readyColor(), false);
        // Reductions for redeeming now and for hitting red are computed by EgoDirectiveHelper from
        // the blue count alone.
        guiGraphics.drawString(this.font, "Redeem now: -" + EgoDirectiveHelper.calculateConverseReduction(this.blueDotClicks), x + 12, y + 92, palette.textMainColor, false);
        guiGraphics.drawString(this.font, "Red hit: -" + EgoDirectiveHelper.calculateFailedConverseReduction(this.blueDotClicks), x + 182, y + 92, ANIMOSITY_ACCENT, false);

        this.drawInsetPanel(guiGraphics, this.converseBoardX(), this.converseBoardY(), this.converseBoardWidth(), this.converseBoardHeight(), palette, palette.edgeColor);
        if (this.conversationDots.isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.literal("Awaiting memory nodes..."), this.converseBoardX() + this.converseBoardWidth() / 2, this.converseBoardY() + 42, palette.textMutedColor);
        }

        // Each dot is a shell circle with an inner circle 2 pixels smaller, never smaller than
        // radius 2.
        for (ConversationDot dot : this.conversationDots) {
            int shell = dot.type.shellColor;
            int inner = dot.type.innerColor;
            this.fillCircle(guiGraphics, dot.x, dot.y, dot.radius, shell);
            this.fillCircle(guiGraphics, dot.x, dot.y, Math.max(2, dot.radius - 2), inner);
        }

        this.drawDirectiveButton(guiGraphics, this.converseCloseButtonX(), this.converseButtonsY(), 78, DIRECTIVE_BUTTON_HEIGHT, "Cancel", true, false, palette);
        // Redeem greys out after a send, matching the guard in submitConverseDirective.
        this.drawDirectiveButton(guiGraphics, this.converseRedeemButtonX(), this.converseButtonsY(), 104, DIRECTIVE_BUTTON_HEIGHT, "Redeem", !this.directiveActionSubmitted, false, palette);
    }

    /**
     * Fill precedence: enabled and active uses the accent at 36% of its alpha, enabled idle the
     * soft support colour, disabled the search frame colour at 70%. enabled is only visual; click
     * handlers keep their own checks.
     */
    private void drawDirectiveButton(GuiGraphics guiGraphics, int x, int y, int width, int height, String label, boolean enabled, boolean active, EgoPalette palette) {
        int fill = enabled
                ? active ? this.withAlpha(palette.accentColor, 0.36F) : this.withAlpha(palette.supportSoftColor(), 0.95F)
                : this.withAlpha(palette.searchFrameColor(), 0.70F);
        int edge = enabled ? (active ? palette.accentColor : palette.supportColor) : palette.textDimColor;
        int textColor = enabled ? palette.textMainColor : palette.textDimColor;
        guiGraphics.fill(x, y, x + width, y + height, fill);
        guiGraphics.fill(x, y, x + width, y + 1, edge);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, edge);
        guiGraphics.fill(x, y, x + 1, y + height, edge);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, edge);
        // The label is cut to 8 pixels under the button width and vertically centred with
        // textBaselineY.
        guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(label, width - 8)), x + width / 2, this.textBaselineY(y, height), textColor);
    }

    private void drawModalBackdrop(GuiGraphics guiGraphics, int x, int y, int width, int height, EgoPalette palette) {
        // A 3-pixel halo around the modal at alpha 150, a fixed dark base pulled 54% toward the
        // palette's shadow tint.
        int glow = withFixedAlpha(mixOpaque(0xFF090F18, palette.shadowTint, 0.54F), 150);
        guiGraphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, glow);
    }

    private void drawModalPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, EgoPalette palette, int edgeColor) {
        // Three nested fills at 2-pixel insets, each a fixed dark base pulled toward the shadow
        // tint, then a 1-pixel edge and a banner strip from +6 to +16.
        int outer = withFixedAlpha(mixOpaque(0xFF05080F, palette.shadowTint, 0.70F), 0xFF);
        int middle = withFixedAlpha(mixOpaque(0xFF0A0F1A, palette.shadowTint, 0.58F), 0xFF);
        int inner = withFixedAlpha(mixOpaque(0xFF090D16, palette.shadowTint, 0.46F), 0xFF);
        guiGraphics.fill(x, y, x + width, y + height, outer);
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, middle);
        guiGraphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, inner);
        guiGraphics.fill(x, y, x + width, y + 1, edgeColor);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, edgeColor);
        guiGraphics.fill(x, y, x + 1, y + height, edgeColor);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, edgeColor);
        guiGraphics.fill(x + 6, y + 6, x + width - 6, y + 16, withFixedAlpha(mixOpaque(palette.shadowTint, edgeColor, 0.18F), 230));
    }

    private void drawInsetPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, EgoPalette palette, int edgeColor) {
        // A single opaque fill with a 1-pixel edge in the given colour.
        int fill = withFixedAlpha(mixOpaque(0xFF0C1220, palette.shadowTint, 0.44F), 0xFF);
        guiGraphics.fill(x, y, x + width, y + height, fill);
        guiGraphics.fill(x, y, x + width, y + 1, edgeColor);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, edgeColor);
        guiGraphics.fill(x, y, x + 1, y + height, edgeColor);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, edgeColor);
    }

    private boolean submitStudyDirective() {
        // Refuses when already sent, when nothing is selected or when the client has no game mode;
        // a false return leaves the overlay open so the player can try again.
        if (this.directiveActionSubmitted || this.selectedStudySkill == null || this.minecraft == null || this.minecraft.gameMode == null) {
            return false;
        }

        // The action carries the skill's position in the menu's study id list, not the id, so the
        // skill is mapped through the registry and then looked up there; a miss at either step
        // sends nothing.
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedStudySkill);
        if (skillId == null) {
            return false;
        }

        int skillIndex = this.menu.getStudySkillIds().indexOf(skillId);
        if (skillIndex < 0 || this.selectedEntryIndex < 0) {
            return false;
        }

        // The flag is set before sending, so a double click cannot send twice.
        this.directiveActionSubmitted = true;
        this.clickSound();
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                EgoManagementMenu.encodeStudyAction(this.selectedEntryIndex, skillIndex));
        return true;
    }

    private boolean submitBoostDirective() {
        // Same flow as study, against the boost id list.
        if (this.directiveActionSubmitted || this.selectedBoostSkill == null || this.minecraft == null || this.minecraft.gameMode == null) {
            return false;
        }

        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedBoostSkill);
        if (skillId == null) {
            return false;
        }

        int skillIndex = this.menu.getBoostSkillIds().indexOf(skillId);
        if (skillIndex < 0 || this.selectedEntryIndex < 0) {
            return false;
        }

        this.directiveActionSubmitted = true;
        this.clickSound();
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                EgoManagementMenu.encodeBoostAction(this.selectedEntryIndex, skillIndex));
        return true;
    }

    private boolean submitAwakenSkillToggle() {
        // Same flow for the blacklist; the action is a toggle carrying entry and skill positions
        // but no block or allow flag.
        if (this.directiveActionSubmitted || this.selectedAwakenSkill == null || this.minecraft == null || this.minecraft.gameMode == null) {
            return false;
        }

        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedAwakenSkill);
        if (skillId == null) {
            return false;
        }

        int skillIndex = this.menu.getAwakenSkillIds().indexOf(skillId);
        if (skillIndex < 0 || this.selectedEntryIndex < 0) {
            return false;
        }

        this.directiveActionSubmitted = true;
        this.clickSound();
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                EgoManagementMenu.encodeToggleAwakenSkillAction(this.selectedEntryIndex, skillIndex));
        return true;
    }

    private boolean submitSparAction() {
        // Spar is sent straight from the core panel and does not use the overlay submitted flag.
        if (this.minecraft == null || this.minecraft.gameMode == null || this.selectedEntryIndex < 0) {
            return false;
        }
        this.clickSound();
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                EgoManagementMenu.encodeSparAction(this.selectedEntryIndex));
        return true;
    }

    /**
     * Drives the confirm button's label; false when nothing is selected or the skill has no
     * registry id.
     */
    private boolean isSelectedAwakenSkillDisabled() {
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        if (entry == null || this.selectedAwakenSkill == null) {
            return false;
        }
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedAwakenSkill);
        return skillId != null && entry.isAwakenSkillDisabled(skillId.toString());
    }

    /**
     * Sends the three tallies and whether the talk ended on a red dot; the flag stops both Redeem
     * and a later red hit from sending again.
     */
    private boolean submitConverseDirective(boolean failed) {
        if (this.directiveActionSubmitted || this.minecraft == null || this.minecraft.gameMode == null || this.selectedEntryIndex < 0) {
            return false;
        }

        this.directiveActionSubmitted = true;
        this.clickSound();
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                EgoManagementMenu.encodeConverseAction(this.selectedEntryIndex, this.blueDotClicks, this.goldDotClicks, this.silverDotClicks, failed));
        return true;
    }

    private void tickConverseMinigame() {
        // After a send the board freezes: no expiry and no spawns.
        if (this.directiveActionSubmitted) {
            return;
        }

        long now = System.currentTimeMillis();
        // Expiry uses the wall clock, so a dot lives its drawn lifetime regardless of tick rate.
        this.conversationDots.removeIf(dot -> dot.expireAt <= now);

        // At most one scheduled spawn per tick, with the next set 320 to 580 ms ahead;
        // nextInt(261) gives 0 to 260.
        if (now >= this.nextConversationSpawnAt) {
            this.spawnConversationDot(now);
            this.nextConversationSpawnAt = now + CONVERSE_SPAWN_MIN_MILLIS + this.conversationRandom.nextInt((int) CONVERSE_SPAWN_VARIANCE_MILLIS + 1);
        }
    }

    private void spawnConversationDot(long now) {
        // At 8 dots nothing is added, whether the spawn came from the timer or a click.
        if (this.conversationDots.size() >= CONVERSE_MAX_DOTS) {
            return;
        }

        // forceSafeDot is true when no non-red dot remains, including on an empty board, which
        // makes the new dot blue.
        boolean forceSafeDot = this.conversationDots.stream().noneMatch(dot -> !dot.type.hazardous);
        ConversationDotType type = this.pickConversationDotType(forceSafeDot);
        // Red dots are radius 5; the others are 6 to 8.
        int radius = type.hazardous ? 5 : 6 + this.conversationRandom.nextInt(3);
        // Allowed centres keep the whole dot plus 6 pixels inside the board: for radius 6 on the
        // 308x80 board, x runs from board + 12 to board + 296 and y from board + 12 to board + 68.
        int minX = this.converseBoardX() + radius + 6;
        int maxX = this.converseBoardX() + this.converseBoardWidth() - radius - 6;
        int minY = this.converseBoardY() + radius + 6;
        int maxY = this.converseBoardY() + this.converseBoardHeight() - radius - 6;

        // Up to 12 random positions are tried; if each is too close to an existing dot, this spawn
        // is skipped.
        for (int attempt = 0; attempt < 12; attempt++) {
            int x = minX + this.conversationRandom.nextInt(Math.max(1, maxX - minX + 1));
            int y = minY + this.conversationRandom.nextInt(Math.max(1, maxY - minY + 1));
            boolean overlaps = false;
            for (ConversationDot dot : this.conversationDots) {
                // Centres must be at least the two radii plus 4 apart, compared squared to avoid a
                // square root: two radius-6 dots need 16 pixels between centres.
                int minDistance = dot.radius + radius + 4;
                int dx = dot.x - x;
                int dy = dot.y - y;
                if (dx * dx + dy * dy < minDistance * minDistance) {
                    overlaps = true;
                    break;
                }
            }

            if (overlaps) {
                continue;
            }

            // Lifetime is 1600 + nextInt(1301), so 1600 to 2900 ms.
            long lifetime = CONVERSE_DOT_MIN_LIFETIME + this.conversationRandom.nextInt((int) (CONVERSE_DOT_MAX_LIFETIME - CONVERSE_DOT_MIN_LIFETIME) + 1);
            this.conversationDots.add(new ConversationDot(x, y, radius, type, now + lifetime));
            return;
        }
    }

    private ConversationDotType pickConversationDotType(boolean forceSafeDot) {
        // Unless forced, a dot is rare with chance 1/11, split evenly between gold and silver,
        // else red with chance 0.28; red comes out near 10/11 x 0.28, about 25%, and blue about
        // 65%.
        if (!forceSafeDot && this.conversationRandom.nextInt(CONVERSE_RARE_DOT_ROLLS) == 0) {
            return this.conversationRandom.nextBoolean() ? ConversationDotType.GOLD : ConversationDotType.SILVER;
        }

        if (!forceSafeDot && this.conversationRandom.nextFloat() < 0.28F) {
            return ConversationDotType.RED;
        }

        return ConversationDotType.BLUE;
    }

    /**
     * Doubles for each full ten blue hits, capped at eight doublings: 9 hits give x1, 25 give x4,
     * 80 or more give x256.
     */
    private int converseMultiplier() {
        return 1 << Math.min(this.blueDotClicks / 10, 8);
    }

    /**
     * Selects the entry under the pointer in the visible rows.
     */
    private boolean handleListClick(double mouseX, double mouseY) {
        // Returns false when no row is hit so the core and directive handlers can try.
        if (this.filteredEntryIndexes.isEmpty()) {
            return false;
        }

        int end = Math.min(this.filteredEntryIndexes.size(), this.listStartIndex + LIST_VISIBLE);
        for (int i = this.listStartIndex; i < end; i++) {
            int rowY = this.listStartY() + (i - this.listStartIndex) * 18;
            if (mouseX >= this.listPanelX() + 10 && mouseX < this.listPanelX() + SIDE_PANEL_WIDTH - 10 && mouseY >= rowY && mouseY < rowY + 16) {
                // Stores the real entry index behind the clicked row; the row is already visible,
                // so ensureSelectionVisible leaves the scroll alone.
                this.selectedEntryIndex = this.filteredEntryIndexes.get(i);
                this.ensureSelectionVisible();
                this.clickSound();
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the filtered list from scratch; the previous selection is kept if it still matches,
     * otherwise the first match is selected, or -1 when nothing matches.
     */
    private void rebuildFilter() {
        int previousSelection = this.selectedEntryIndex;
        this.filteredEntryIndexes.clear();
        for (int i = 0; i < this.menu.getEntries().size(); i++) {
            EgoManagementMenu.EgoEntry entry = this.menu.getEntries().get(i);
            if (this.matchesFilter(entry)) {
                this.filteredEntryIndexes.add(i);
            }
        }

        if (this.filteredEntryIndexes.contains(previousSelection)) {
            this.selectedEntryIndex = previousSelection;
        } else {
            this.selectedEntryIndex = this.filteredEntryIndexes.isEmpty() ? -1 : this.filteredEntryIndexes.get(0);
        }

        // Scroll is clamped to the new list size, for example at most 2 with 10 matches, then
        // moved to show the selection.
        this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, this.filteredEntryIndexes.size() - LIST_VISIBLE));
        this.ensureSelectionVisible();
    }

    private boolean matchesFilter(EgoManagementMenu.EgoEntry entry) {
        // Case-insensitive substring match of the trimmed filter against five entry fields; a
        // blank filter matches every entry. The fields are used directly, so entries are expected
        // to supply non-null strings.
        String filter = this.searchFilter == null ? "" : this.searchFilter.trim().toLowerCase(Locale.ROOT);
        if (filter.isEmpty()) {
            return true;
        }

        return entry.displayName().toLowerCase(Locale.ROOT).contains(filter)
                || entry.personalityType().toLowerCase(Locale.ROOT).contains(filter)
                || entry.label().toLowerCase(Locale.ROOT).contains(filter)
                || entry.skillId().toLowerCase(Locale.ROOT).contains(filter)
                || entry.stageLabel().toLowerCase(Locale.ROOT).contains(filter);
    }

    private void ensureSelectionVisible() {
        // With no selection or no matches the list scrolls to the top.
        if (this.selectedEntryIndex < 0 || this.filteredEntryIndexes.isEmpty()) {
            this.listStartIndex = 0;
            return;
        }

        int selectedFilteredIndex = this.filteredEntryIndexes.indexOf(this.selectedEntryIndex);
        if (selectedFilteredIndex < 0) {
            return;
        }

        // Moves the window by the least amount needed: with 8 visible, a selection at filtered
        // position 10 and start 0 gives start 10 - 8 + 1 = 3, showing rows 3 to 10.
        if (selectedFilteredIndex < this.listStartIndex) {
            this.listStartIndex = selectedFilteredIndex;
        } else if (selectedFilteredIndex >= this.listStartIndex + LIST_VISIBLE) {
            this.listStartIndex = selectedFilteredIndex - LIST_VISIBLE + 1;
        }
        this.listStartIndex = Mth.clamp(this.listStartIndex, 0, Math.max(0, this.filteredEntryIndexes.size() - LIST_VISIBLE));
    }

    private EgoManagementMenu.EgoEntry getSelectedEntry() {
        // Any index outside the menu's current entry list yields null, so callers only have to
        // handle the null case.
        if (this.selectedEntryIndex < 0 || this.selectedEntryIndex >= this.menu.getEntries().size()) {
            return null;
        }
        return this.menu.getEntries().get(this.selectedEntryIndex);
    }

    /**
     * One physics step for the chibi: gravity and air damping, movement, then wall, ceiling and
     * floor bounces. State is reset when the selected entry is not at Manas stage, and the step
     * pauses, dropping any drag, while an overlay is open.
     */
    private void tickManasChibi() {
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        if (!this.shouldRenderManasChibi(entry)) {
            this.resetManasChibiState();
            return;
        }

        this.ensureManasChibiState(entry);
        if (this.directiveOverlay != DirectiveOverlay.NONE) {
            this.manasChibiDragging = false;
            return;
        }

        if (this.manasChibiScreamTicks > 0) {
            --this.manasChibiScreamTicks;
        }

        if (this.manasChibiDragging) {
            return;
        }

        // Gravity is added before damping: from rest the first step gives 0.16 x 0.99 = 0.1584
        // pixels per tick downward, and both speeds are clamped to plus or minus 6.5.
        this.manasChibiVelocityY = Mth.clamp((this.manasChibiVelocityY + MANAS_CHIBI_GRAVITY) * MANAS_CHIBI_AIR_DAMPING, -MANAS_CHIBI_MAX_SPEED, MANAS_CHIBI_MAX_SPEED);
        this.manasChibiVelocityX = Mth.clamp(this.manasChibiVelocityX * MANAS_CHIBI_AIR_DAMPING, -MANAS_CHIBI_MAX_SPEED, MANAS_CHIBI_MAX_SPEED);

        this.manasChibiX += this.manasChibiVelocityX;
        this.manasChibiY += this.manasChibiVelocityY;

        float minX = this.manasChibiMinX();
        float maxX = this.manasChibiMaxX();
        float minY = this.manasChibiMinY();
        float maxY = this.manasChibiMaxY();

        // Side walls clamp the position and reflect speed away from the wall at 72% strength.
        if (this.manasChibiX < minX) {
            this.manasChibiX = minX;
            this.manasChibiVelocityX = Math.abs(this.manasChibiVelocityX) * MANAS_CHIBI_BOUNCE;
        } else if (this.manasChibiX > maxX) {
            this.manasChibiX = maxX;
            this.manasChibiVelocityX = -Math.abs(this.manasChibiVelocityX) * MANAS_CHIBI_BOUNCE;
        }

        // Top and bottom bounces switch to the scream expression for 7 ticks when vertical speed
        // exceeds 1.4.
        if (this.manasChibiY < minY) {
            this.manasChibiY = minY;
            if (Math.abs(this.manasChibiVelocityY) > 1.4F) {
                this.manasChibiScreamTicks = 7;
            }
            this.manasChibiVelocityY = Math.abs(this.manasChibiVelocityY) * MANAS_CHIBI_BOUNCE;
        } else if (this.manasChibiY > maxY) {
            this.manasChibiY = maxY;
            if (Math.abs(this.manasChibiVelocityY) > 1.4F) {
                this.manasChibiScreamTicks = 7;
            }
            this.manasChibiVelocityY = -Math.abs(this.manasChibiVelocityY) * MANAS_CHIBI_BOUNCE;
            this.manasChibiVelocityX *= MANAS_CHIBI_FLOOR_FRICTION;
            if (Math.abs(this.manasChibiVelocityY) < 0.22F) {
                this.manasChibiVelocityY = 0.0F;
            }
        }

        // Sideways drift below 0.02 is cut to zero so the chibi stops sliding.
        if (Math.abs(this.manasChibiVelocityX) < 0.02F) {
            this.manasChibiVelocityX = 0.0F;
        }
    }

    private void renderSearchFieldHint(GuiGraphics guiGraphics, EgoPalette palette) {
        // The hint shows only when the field is empty and unfocused, so it never overlaps typed
        // text.
        if (this.searchField == null || this.searchField.isFocused() || !this.searchField.getValue().isEmpty()) {
            return;
        }

        guiGraphics.drawString(this.font, this.truncateToWidth(SEARCH_HINT, this.searchFieldWidth() - 8), this.searchFieldX() + 4, this.textBaselineY(this.searchFieldY(), 12), palette.textDimColor, false);
    }

    private ManasSkill resolveSkill(String skillId) {
        // Blank ids and ids that ResourceLocation.tryParse rejects give null without touching the
        // registry.
        if (skillId == null || skillId.isBlank()) {
            return null;
        }

        ResourceLocation id = ResourceLocation.tryParse(skillId);
        return id == null ? null : SkillAPI.getSkillRegistry().get(id);
    }

    private MutableComponent buildSkillTooltip(EgoManagementMenu.EgoEntry entry, ManasSkill skill) {
        // The tooltip title is the skill's name, falling back to the entry's display name; the id
        // line comes from the registry name or, failing that, the entry's stored id, and is left
        // out when blank.
        MutableComponent tooltip = skill == null || skill.getName() == null
                ? Component.literal(entry.displayName())
                : skill.getName().copy();

        String skillId = skill != null && skill.getRegistryName() != null
                ? skill.getRegistryName().toString()
                : entry.skillId();
        if (skillId != null && !skillId.isBlank()) {
            tooltip.append("\n").append(Component.literal(skillId));
        }
        return tooltip;
    }

    private String stageBadge(EgoManagementMenu.EgoEntry entry) {
        // Three-letter badge: OFF or PLY for external entries, MAN at Manas, else S plus the stage
        // clamped to 1..4, so stage 0 shows S1.
        if (entry.external()) {
            return entry.externalOffline() ? "OFF" : "PLY";
        }
        if (entry.manasReady() || entry.stage() >= 5) {
            return "MAN";
        }
        return "S" + Math.max(1, Math.min(entry.stage(), 4));
    }

    /**
     * Returns text unchanged when it fits; otherwise keeps as many characters as fit in maxWidth
     * minus the ellipsis width, trims trailing spaces and appends '...'. If nothing fits, the
     * result is empty rather than a lone ellipsis.
     */
    private String truncateToWidth(String text, int maxWidth) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        if (this.font.width(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int allowedWidth = Math.max(0, maxWidth - this.font.width(ellipsis));
        String trimmed = this.font.plainSubstrByWidth(text, allowedWidth).trim();
        return trimmed.isEmpty() ? "" : trimmed + ellipsis;
    }

    private List<FormattedCharSequence> wrapText(String text, int width) {
        // Null text wraps as an empty string.
        return this.font.split(Component.literal(text == null ? "" : text), width);
    }

    /**
     * Three nested fills at 2-pixel insets give the frame depth, then a 1-pixel edge and a 12-high
     * title banner from +6 to +18.
     */
    private void drawFrame(GuiGraphics guiGraphics, int x, int y, int width, int height, EgoPalette palette) {
        guiGraphics.fill(x, y, x + width, y + height, palette.frameOuterColor());
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, palette.frameInnerColor());
        guiGraphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, palette.frameDeepColor());
        guiGraphics.fill(x, y, x + width, y + 1, palette.edgeColor);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, palette.edgeColor);
        guiGraphics.fill(x, y, x + 1, y + height, palette.edgeColor);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, palette.edgeColor);
        guiGraphics.fill(x + 6, y + 6, x + width - 6, y + 18, palette.panelBannerColor());
    }

    /**
     * Same layering as drawFrame, with a caller-chosen edge colour and a 10-high banner.
     */
    private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, EgoPalette palette, int edgeColor) {
        guiGraphics.fill(x, y, x + width, y + height, palette.frameOuterColor());
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, palette.frameInnerColor());
        guiGraphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, palette.frameDeepColor());
        guiGraphics.fill(x, y, x + width, y + 1, edgeColor);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, edgeColor);
        guiGraphics.fill(x, y, x + 1, y + height, edgeColor);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, edgeColor);
        guiGraphics.fill(x + 6, y + 6, x + width - 6, y + 16, palette.panelBannerColor());
    }

    private void drawRow(GuiGraphics guiGraphics, int x, int y, int width, int height, boolean selected, boolean hover, EgoPalette palette) {
        // Selected beats hover beats idle for both the fill and the 2-pixel left bar and bottom
        // line.
        int fill = selected ? palette.rowSelectedColor() : hover ? palette.rowHoverColor() : palette.rowIdleColor();
        int accent = selected ? palette.edgeColor : hover ? palette.accentColor : palette.supportSoftColor();
        guiGraphics.fill(x, y, x + width, y + height, fill);
        guiGraphics.fill(x, y, x + 2, y + height, accent);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, accent);
    }

    /**
     * The box is drawn 2 pixels outside the field: horizontal edges in the edge colour, vertical
     * edges in the accent.
     */
    private void drawSearchFieldFrame(GuiGraphics guiGraphics, int x, int y, int width, int height, EgoPalette palette) {
        guiGraphics.fill(x, y, x + width, y + height, palette.frameInnerColor());
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, palette.searchFrameColor());
        guiGraphics.fill(x, y, x + width, y + 1, palette.edgeColor);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, palette.edgeColor);
        guiGraphics.fill(x, y, x + 1, y + height, palette.accentColor);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, palette.accentColor);
    }

    private void renderBackdrop(GuiGraphics guiGraphics, float time, EgoPalette palette) {
        guiGraphics.fill(0, 0, this.width, this.height, palette.pageBackgroundColor());

        // Scan bands: a 2-pixel strip every 4 rows with alpha 7 to 17 following a sine of row and
        // time, so the bands appear to roll.
        for (int yy = 0; yy < this.height; yy += 4) {
            float wave = (float) Math.sin(yy * 0.13F + time / 16.0F);
            int alpha = 7 + (int) ((wave + 1.0F) * 5.0F);
            guiGraphics.fill(0, yy, this.width, yy + 2, withFixedAlpha(mixOpaque(0xFF08101B, palette.shadowTint, 0.36F), alpha));
        }

        // Glows centre on the core emblem area; two smaller squares are offset up-left and
        // down-right of it.
        int coreX = this.corePanelX() + CORE_PANEL_WIDTH / 2;
        int coreY = this.panelY() + 98;
        this.drawGlowSquare(guiGraphics, coreX, coreY, 116, palette.backdropGlowPrimary());
        this.drawGlowSquare(guiGraphics, coreX - 126, coreY - 44, 62, palette.backdropGlowSecondary());
        this.drawGlowSquare(guiGraphics, coreX + 128, coreY + 42, 66, palette.backdropGlowTertiary());
        this.drawBackdropStars(guiGraphics, time, palette);
        this.drawFloatingShards(guiGraphics, coreX, coreY, 144, time * 0.6F, palette);
    }

    private void drawBackdropStars(GuiGraphics guiGraphics, float time, EgoPalette palette) {
        for (int i = 0; i < 34; i++) {
            // Star positions come from stepping 73 and 47 pixels per star modulo the window size,
            // so they stay put between frames and only their alpha pulses; Math.max guards a
            // zero-size window.
            int px = Math.floorMod(37 + i * 73, Math.max(this.width, 1));
            int py = Math.floorMod(19 + i * 47, Math.max(this.height, 1));
            int size = 1 + (i % 2);
            // Alpha pulses between 90 and 200, each star offset in phase by its index.
            int pulse = 90 + (int) (55.0 * (1.0 + Math.sin(time / 10.0F + i)));
            int tint = switch (i % 3) {
                case 1 -> palette.accentColor;
                case 2 -> palette.supportColor;
                default -> palette.edgeColor;
            };
            // The palette colour's own alpha is replaced by the pulse.
            int color = (Math.min(255, pulse) << 24) | (tint & 0x00FFFFFF);
            guiGraphics.fill(px, py, px + size, py + size, color);
        }
    }

    /**
     * A square of side 2 x radius with a half-size core whose alpha is raised by 35%.
     */
    private void drawGlowSquare(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        guiGraphics.fill(centerX - radius, centerY - radius, centerX + radius, centerY + radius, color);
        guiGraphics.fill(centerX - radius / 2, centerY - radius / 2, centerX + radius / 2, centerY + radius / 2, this.withAlpha(color, 1.35F));
    }

    private void drawFloatingShards(GuiGraphics guiGraphics, int centerX, int centerY, int radius, float time, EgoPalette palette) {
        for (int i = 0; i < 14; i++) {
            // 14 shards evenly spaced on a slowly turning ellipse; the vertical radius is scaled
            // by 0.58 and both radii shrink in steps by index so the shards do not sit on one
            // curve.
            double angle = time * 0.03F + (Math.PI * 2.0 * i / 14.0);
            int px = centerX + (int) Math.round(Math.cos(angle) * (radius - (i % 3) * 14));
            int py = centerY + (int) Math.round(Math.sin(angle) * ((radius - (i % 4) * 12) * 0.58));
            int width = 3 + (i % 3);
            int height = 2 + (i % 2);
            int color = switch (i % 3) {
                case 1 -> palette.accentColor;
                case 2 -> palette.edgeColor;
                default -> palette.coreLightColor();
            };
            // Each shard is drawn at 45% of its colour's alpha.
            guiGraphics.fill(px - width, py - height, px + width, py + height, this.withAlpha(color, 0.45F));
        }
    }

    /**
     * Draws the chibi at its physics position, or nothing when the selection is not at Manas
     * stage.
     */
    private void renderManasChibi(GuiGraphics guiGraphics, float time, EgoPalette palette) {
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        if (!this.shouldRenderManasChibi(entry)) {
            return;
        }

        this.ensureManasChibiState(entry);
        ManasChibiPalette chibiPalette = this.resolveManasChibiPalette(entry, palette);
        ManasChibiExpression expression = this.resolveManasChibiExpression(entry);
        // The animation frame cycles 0 to 3, advancing every 4 ticks.
        int animationFrame = (int) Math.floor(time / 4.0F) & 3;

        int x = Math.round(this.manasChibiX);
        int y = Math.round(this.manasChibiY);
        // No bob while dragged; crying bobs slower and shallower than the default talking bob.
        float bob = this.manasChibiDragging ? 0.0F
                : expression == ManasChibiExpression.CRY ? Mth.sin((time + x) * 0.16F) * 1.2F
                : Mth.sin((time + x) * 0.11F) * 2.1F;
        // Tilt in degrees follows sideways speed, capped at 10 while dragged and 12 otherwise.
        float tilt = this.manasChibiDragging ? Mth.clamp(this.manasChibiVelocityX * 2.2F, -10.0F, 10.0F)
                : Mth.clamp(this.manasChibiVelocityX * 3.0F, -12.0F, 12.0F);

        // Flat shadow near the sprite's feet, drawn before the pose change so it does not tilt.
        guiGraphics.fill(x + 32, y + MANAS_CHIBI_SIZE - 11, x + MANAS_CHIBI_SIZE - 32, y + MANAS_CHIBI_SIZE - 3, withFixedAlpha(0xFF000000, 84));

        guiGraphics.pose().pushPose();
        // Translate to the sprite centre (plus bob) at z 85, rotate around that point, then shift
        // back so the sprite draws in 0 to 127 local coordinates.
        guiGraphics.pose().translate(x + MANAS_CHIBI_SIZE / 2.0F, y + MANAS_CHIBI_SIZE / 2.0F + bob, 85.0F);
        guiGraphics.pose().mulPose(Axis.ZP.rotationDegrees(tilt));
        guiGraphics.pose().translate(-MANAS_CHIBI_SIZE / 2.0F, -MANAS_CHIBI_SIZE / 2.0F, 0.0F);
        this.drawManasChibiSprite(guiGraphics, chibiPalette, expression, animationFrame);
        guiGraphics.pose().popPose();
    }

    /**
     * Paints the sprite back to front in 128x128 local space: hair mass, side locks, face, fringe,
     * robe, arms, legs, then eyes, mouth and tears. The frame's low bit sways the locks and
     * alternates which arm lifts; screaming raises both arms by 12 and crying lowers the body by
     * 2.
     */
    private void drawManasChibiSprite(GuiGraphics guiGraphics, ManasChibiPalette palette, ManasChibiExpression expression, int animationFrame) {
        int sway = animationFrame & 1;
        int bodyDrop = expression == ManasChibiExpression.CRY ? 2 : 0;
        int leftArmLift = expression == ManasChibiExpression.SCREAM ? 12 : sway == 0 ? 3 : 1;
        int rightArmLift = expression == ManasChibiExpression.SCREAM ? 12 : sway == 1 ? 3 : 1;
        // Left and right locks shift 2 pixels in opposite directions each frame step.
        int leftLockShift = sway == 0 ? -2 : 2;
        int rightLockShift = -leftLockShift;

        // Most shapes are an outline pass followed by a slightly smaller fill, which leaves a dark
        // border.
        this.fillSpriteEllipse(guiGraphics, 64, 34, 42, 30, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 64, 35, 38, 27, palette.hairColor);

        this.fillSpriteEllipse(guiGraphics, 29 + leftLockShift, 76, 18, 42, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 29 + leftLockShift, 76, 15, 38, palette.hairColor);
        this.fillSpriteEllipse(guiGraphics, 99 + rightLockShift, 76, 18, 42, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 99 + rightLockShift, 76, 15, 38, palette.hairColor);

        this.fillSpriteEllipse(guiGraphics, 22 + leftLockShift, 107, 10, 12, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 22 + leftLockShift, 107, 8, 10, palette.hairColor);
        this.fillSpriteEllipse(guiGraphics, 106 + rightLockShift, 107, 10, 12, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 106 + rightLockShift, 107, 8, 10, palette.hairColor);

        this.fillSpriteRect(guiGraphics, 18, 87, 11, 25, palette.hairShadowColor);
        this.fillSpriteRect(guiGraphics, 99, 87, 11, 25, palette.hairShadowColor);

        this.fillSpriteEllipse(guiGraphics, 64, 49, 30, 25, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 64, 50, 27, 22, palette.skinColor);
        this.fillSpriteEllipse(guiGraphics, 33, 58, 7, 9, palette.skinColor);
        this.fillSpriteEllipse(guiGraphics, 95, 58, 7, 9, palette.skinColor);
        this.fillSpriteRect(guiGraphics, 49, 66, 30, 4, palette.skinShadowColor);
        this.fillSpriteRect(guiGraphics, 58, 73, 12, 8, palette.skinColor);
        this.fillSpriteRect(guiGraphics, 59, 79, 10, 2, palette.skinShadowColor);

        this.fillSpriteRect(guiGraphics, 31, 18, 66, 14, palette.hairColor);
        this.fillSpriteRect(guiGraphics, 41, 18, 46, 4, palette.hairHighlightColor);

        this.fillSpriteRect(guiGraphics, 48, 24, 14, 30, palette.outlineColor);
        this.fillSpriteRect(guiGraphics, 50, 24, 10, 30, palette.hairColor);
        this.fillSpriteRect(guiGraphics, 66, 24, 14, 30, palette.outlineColor);
        this.fillSpriteRect(guiGraphics, 68, 24, 10, 30, palette.hairColor);

        this.fillSpriteRect(guiGraphics, 57, 20, 16, 24, palette.outlineColor);
        this.fillSpriteRect(guiGraphics, 59, 20, 12, 24, palette.hairColor);
        this.fillSpriteRect(guiGraphics, 62, 20, 4, 18, palette.hairHighlightColor);

        this.fillSpriteRect(guiGraphics, 33, 36, 13, 25, palette.outlineColor);
        this.fillSpriteRect(guiGraphics, 35, 36, 10, 25, palette.hairColor);
        this.fillSpriteRect(guiGraphics, 82, 36, 13, 25, palette.outlineColor);
        this.fillSpriteRect(guiGraphics, 82, 36, 10, 25, palette.hairColor);

        this.fillSpriteRect(guiGraphics, 45, 43, 7, 18, palette.hairShadowColor);
        this.fillSpriteRect(guiGraphics, 76, 43, 7, 18, palette.hairShadowColor);

        this.fillSpriteRect(guiGraphics, 50, 84 + bodyDrop, 28, 28, palette.robeColor);
        this.fillSpriteEllipse(guiGraphics, 64, 98 + bodyDrop, 25, 18, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 64, 99 + bodyDrop, 22, 16, palette.robeColor);
        this.fillSpriteRect(guiGraphics, 42, 86 + bodyDrop, 18, 12, palette.hoodColor);
        this.fillSpriteRect(guiGraphics, 47, 88 + bodyDrop, 28, 5, palette.hoodColor);
        this.fillSpriteRect(guiGraphics, 52, 94 + bodyDrop, 20, 3, palette.hoodShadowColor);
        this.fillSpriteRect(guiGraphics, 53, 86 + bodyDrop, 22, 3, palette.robeHighlightColor);
        this.fillSpriteRect(guiGraphics, 56, 92 + bodyDrop, 3, 22, palette.robeShadowColor);
        this.fillSpriteRect(guiGraphics, 63, 90 + bodyDrop, 3, 24, palette.robeShadowColor);
        this.fillSpriteRect(guiGraphics, 70, 92 + bodyDrop, 3, 22, palette.robeShadowColor);
        this.fillSpriteRect(guiGraphics, 52, 109 + bodyDrop, 24, 3, palette.hoodColor);
        this.fillSpriteRect(guiGraphics, 61, 83 + bodyDrop, 6, 5, palette.eyeColor);

        this.fillSpriteEllipse(guiGraphics, 43, 92 - leftArmLift, 9, 15, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 43, 92 - leftArmLift, 7, 13, palette.robeColor);
        this.fillSpriteRect(guiGraphics, 38, 83 - leftArmLift, 10, 14, palette.hoodColor);
        this.fillSpriteEllipse(guiGraphics, 45, 105 - leftArmLift, 4, 7, palette.skinColor);
        this.fillSpriteRect(guiGraphics, 42, 109 - leftArmLift, 5, 2, palette.skinShadowColor);

        this.fillSpriteEllipse(guiGraphics, 85, 92 - rightArmLift, 9, 15, palette.outlineColor);
        this.fillSpriteEllipse(guiGraphics, 85, 92 - rightArmLift, 7, 13, palette.robeColor);
        this.fillSpriteRect(guiGraphics, 80, 83 - rightArmLift, 10, 14, palette.hoodColor);
        this.fillSpriteEllipse(guiGraphics, 83, 105 - rightArmLift, 4, 7, palette.skinColor);
        this.fillSpriteRect(guiGraphics, 81, 109 - rightArmLift, 5, 2, palette.skinShadowColor);

        this.fillSpriteRect(guiGraphics, 58, 112 + bodyDrop, 6, 13, palette.skinColor);
        this.fillSpriteRect(guiGraphics, 66, 112 + bodyDrop, 6, 13, palette.skinColor);
        this.fillSpriteRect(guiGraphics, 57, 123 + bodyDrop, 8, 3, palette.hoodShadowColor);
        this.fillSpriteRect(guiGraphics, 65, 123 + bodyDrop, 8, 3, palette.hoodShadowColor);

        // Facial parts come last so the fringe and hair do not cover them.
        this.drawManasChibiEyes(guiGraphics, palette, expression, animationFrame);
        this.drawManasChibiMouth(guiGraphics, palette, expression, animationFrame);

        if (expression == ManasChibiExpression.CRY) {
            this.drawManasChibiTears(guiGraphics, palette, animationFrame);
        }
    }

    /**
     * Two fixed palettes are picked by keyword, 'ciel' first and then 'argo', in the lowercase
     * label, name and persona; otherwise the colours are derived from the given ego palette.
     */
    private ManasChibiPalette resolveManasChibiPalette(EgoManagementMenu.EgoEntry entry, EgoPalette palette) {
        String identity = (entry.label() + " " + entry.displayName() + " " + entry.personalityType()).toLowerCase(Locale.ROOT);
        if (containsAny(identity, "ciel")) {
            // Arguments follow the record order: hood, robe, hair, hair shadow, hair highlight,
            // eye, skin, outline, hood shadow, robe highlight, eye glow, robe shadow, face shade,
            // skin shadow, tear.
            return new ManasChibiPalette(
                    0xFFDCE8FF,
                    0xFFF9FCFF,
                    0xFF77D8FF,
                    0xFF4FAED0,
                    0xFFD8F7FF,
                    0xFFFF4F69,
                    0xFFFFDCD5,
                    0xFF20263A,
                    0xFFBED4F2,
                    0xFFFFFFFF,
                    0xFFFFC5CF,
                    0xFFD2DDEA,
                    0xFFECC7BF,
                    0xFFDFA79F,
                    0xFFD8EFFF);
        }

        if (containsAny(identity, "argo")) {
            return new ManasChibiPalette(
                    0xFF1A202A,
                    0xFF121720,
                    0xFF090C12,
                    0xFF1A2230,
                    0xFF3A4656,
                    0xFFFF4E6A,
                    0xFFECD3C8,
                    0xFF454C5A,
                    0xFF2A3240,
                    0xFF1D232E,
                    0xFFFFA8B6,
                    0xFF1D232D,
                    0xFFDABCAF,
                    0xFFC79A8D,
                    0xFF5D6576);
        }

        // Derived colours: each mixOpaque pulls the first colour toward the second by the given
        // share, for example 12% of the edge colour into the main text colour for the hood.
        int outline = mixOpaque(0xFF111723, palette.shadowTint, 0.55F);
        int hood = mixOpaque(palette.textMainColor, palette.edgeColor, 0.12F);
        int robe = mixOpaque(palette.textMainColor, palette.supportColor, 0.18F);
        int hair = mixOpaque(palette.accentColor, palette.supportColor, 0.10F);
        int hairShadow = mixOpaque(hair, outline, 0.30F);
        int hairHighlight = mixOpaque(hair, 0xFFFFFFFF, 0.32F);
        int eye = mixOpaque(palette.edgeColor, palette.accentColor, 0.32F);
        // Skin stays fixed across all derived palettes.
        int skin = 0xFFF0D6CA;
        return new ManasChibiPalette(
                hood,
                robe,
                hair,
                hairShadow,
                hairHighlight,
                eye,
                skin,
                outline,
                mixOpaque(hood, outline, 0.24F),
                mixOpaque(robe, 0xFFFFFFFF, 0.22F),
                mixOpaque(eye, 0xFFFFFFFF, 0.35F),
                mixOpaque(robe, outline, 0.22F),
                mixOpaque(skin, outline, 0.08F),
                mixOpaque(skin, 0xFFDAAB9C, 0.45F),
                mixOpaque(0xFFD4EEFF, eye, 0.12F));
    }

    private ManasChibiExpression resolveManasChibiExpression(EgoManagementMenu.EgoEntry entry) {
        // Scream wins when dragged, during scream ticks, or when the sum of absolute speeds
        // exceeds 4.
        if (this.manasChibiDragging || this.manasChibiScreamTicks > 0 || Math.abs(this.manasChibiVelocityX) + Math.abs(this.manasChibiVelocityY) > 4.0F) {
            return ManasChibiExpression.SCREAM;
        }

        // Cry needs animosity above admiration and at least 45% of max: animosity 50 of 100 with
        // admiration 30 gives 0.5 and cries. A max of 0 skips the check, avoiding a division by
        // zero.
        if (entry != null && entry.maxAnimosity() > 0) {
            float animosityRatio = (float) entry.animosity() / entry.maxAnimosity();
            if (entry.animosity() > entry.admiration() && animosityRatio >= 0.45F) {
                return ManasChibiExpression.CRY;
            }
        }

        return ManasChibiExpression.TALK;
    }

    private void drawManasChibiEyes(GuiGraphics guiGraphics, ManasChibiPalette palette, ManasChibiExpression expression, int animationFrame) {
        switch (expression) {
            case TALK -> {
                // Talking eyes close on frame 3, one frame in four.
                boolean blink = animationFrame == 3;
                if (blink) {
                    this.fillSpriteRect(guiGraphics, 41, 52, 17, 2, palette.outlineColor);
                    this.fillSpriteRect(guiGraphics, 70, 52, 17, 2, palette.outlineColor);
                    return;
                }
                this.fillSpriteRect(guiGraphics, 41, 45, 16, 2, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 49, 54, 10, 13, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 49, 55, 7, 10, palette.eyeColor);
                this.fillSpriteRect(guiGraphics, 46, 46, 3, 4, palette.eyeGlowColor);

                this.fillSpriteRect(guiGraphics, 71, 45, 16, 2, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 79, 54, 10, 13, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 79, 55, 7, 10, palette.eyeColor);
                this.fillSpriteRect(guiGraphics, 76, 46, 3, 4, palette.eyeGlowColor);
            }
            case SCREAM -> {
                this.fillSpriteRect(guiGraphics, 40, 43, 18, 3, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 49, 54, 11, 14, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 49, 55, 8, 11, palette.eyeColor);
                this.fillSpriteRect(guiGraphics, 45, 46, 4, 4, palette.eyeGlowColor);

                this.fillSpriteRect(guiGraphics, 70, 43, 18, 3, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 79, 54, 11, 14, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 79, 55, 8, 11, palette.eyeColor);
                this.fillSpriteRect(guiGraphics, 75, 46, 4, 4, palette.eyeGlowColor);
            }
            case CRY -> {
                this.fillSpriteRect(guiGraphics, 41, 45, 16, 2, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 49, 55, 10, 12, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 49, 56, 7, 9, palette.eyeColor);
                this.fillSpriteRect(guiGraphics, 46, 48, 3, 3, palette.eyeGlowColor);

                this.fillSpriteRect(guiGraphics, 71, 45, 16, 2, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 79, 55, 10, 12, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 79, 56, 7, 9, palette.eyeColor);
                this.fillSpriteRect(guiGraphics, 76, 48, 3, 3, palette.eyeGlowColor);
            }
        }
    }

    private void drawManasChibiMouth(GuiGraphics guiGraphics, ManasChibiPalette palette, ManasChibiExpression expression, int animationFrame) {
        switch (expression) {
            case TALK -> {
                // Mouth shape follows frame mod 3: frames 0 and 3 give the thin line, 1 a thicker
                // line, 2 an open mouth.
                int open = animationFrame % 3;
                if (open == 0) {
                    this.fillSpriteRect(guiGraphics, 59, 72, 10, 2, palette.outlineColor);
                } else if (open == 1) {
                    this.fillSpriteRect(guiGraphics, 59, 72, 10, 3, palette.outlineColor);
                } else {
                    this.fillSpriteEllipse(guiGraphics, 64, 74, 7, 5, palette.outlineColor);
                    this.fillSpriteRect(guiGraphics, 60, 74, 8, 2, withFixedAlpha(0xFF21060E, 255));
                }
            }
            case SCREAM -> {
                this.fillSpriteEllipse(guiGraphics, 64, 74, 11, 9, palette.outlineColor);
                this.fillSpriteEllipse(guiGraphics, 64, 75, 8, 6, withFixedAlpha(0xFF18050D, 255));
            }
            case CRY -> {
                this.fillSpriteRect(guiGraphics, 58, 73, 13, 2, palette.outlineColor);
                this.fillSpriteRect(guiGraphics, 57, 75, 2, 2, palette.outlineColor);
                this.fillSpriteRect(guiGraphics, 70, 75, 2, 2, palette.outlineColor);
            }
        }
    }

    private void drawManasChibiTears(GuiGraphics guiGraphics, ManasChibiPalette palette, int animationFrame) {
        // Left and right tears alternate a 1-pixel drop; (tearOffset + 1) & 1 is the opposite
        // phase, since + binds tighter than &.
        int tearOffset = animationFrame & 1;
        this.fillSpriteRect(guiGraphics, 43, 62 + tearOffset, 3, 14, palette.tearColor);
        this.fillSpriteRect(guiGraphics, 44, 75 + tearOffset, 2, 8, palette.tearColor);
        this.fillSpriteRect(guiGraphics, 82, 62 + (tearOffset + 1 & 1), 3, 14, palette.tearColor);
        this.fillSpriteRect(guiGraphics, 82, 75 + (tearOffset + 1 & 1), 2, 8, palette.tearColor);
    }

    /**
     * Layers beams, orbit dots, glyph marks and nodes around the core, each turning at its own
     * speed and direction; the outer glyph ring and inner nodes switch to the ready colour when
     * the entry can evolve.
     */
    private void renderCoreSigil(GuiGraphics guiGraphics, int centerX, int centerY, float time, boolean ready, EgoPalette palette) {
        int runeColor = ready ? palette.readyColor() : palette.edgeColor;
        this.drawRadiantBeams(guiGraphics, centerX, centerY, time * 1.6F, this.withAlpha(palette.coreLightColor(), 0.24F));
        this.drawRadiantBeams(guiGraphics, centerX, centerY, -time * 1.1F, this.withAlpha(palette.accentColor, 0.15F));
        this.drawOrbitRing(guiGraphics, centerX, centerY, 72, time * 0.018F, palette.edgeSoftColor());
        this.drawOrbitRing(guiGraphics, centerX, centerY, 58, -time * 0.026F, palette.accentSoftColor());
        this.drawGlyphRing(guiGraphics, centerX, centerY, 80, time * 0.012F, runeColor);
        this.drawGlyphRing(guiGraphics, centerX, centerY, 46, -time * 0.018F, this.withAlpha(palette.supportColor, 0.95F));
        this.drawNodeRing(guiGraphics, centerX, centerY, 88, time * 0.010F, palette.coreLightColor());
        this.drawNodeRing(guiGraphics, centerX, centerY, 62, -time * 0.014F, runeColor);
    }

    private void drawRadiantBeams(GuiGraphics guiGraphics, int centerX, int centerY, float rotationSeed, int color) {
        for (int i = 0; i < 14; i++) {
            // 14 beams spaced 360/14 degrees apart start 18 pixels out from the centre, with
            // lengths 62 to 98 by index.
            float angle = rotationSeed + i * (360.0F / 14.0F);
            int length = 62 + (i % 4) * 12;
            int thickness = i % 3 == 0 ? 2 : 1;
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(centerX, centerY, 0.0F);
            guiGraphics.pose().mulPose(Axis.ZP.rotationDegrees(angle));
            // The fill spans -thickness to thickness + 1, so thickness 2 draws 5 pixels tall and 1
            // draws 3.
            guiGraphics.fill(18, -thickness, 18 + length, thickness + 1, color);
            guiGraphics.pose().popPose();
        }
    }

    private void drawOrbitRing(GuiGraphics guiGraphics, int centerX, int centerY, int radius, float rotation, int color) {
        for (int i = 0; i < 72; i++) {
            // 72 single-pixel dots on an ellipse squashed to 56% vertically, the same squash the
            // glyph and node rings use.
            double angle = rotation + (Math.PI * 2.0 * i / 72.0);
            int px = centerX + (int) Math.round(Math.cos(angle) * radius);
            int py = centerY + (int) Math.round(Math.sin(angle) * radius * 0.56);
            guiGraphics.fill(px, py, px + 1, py + 1, color);
        }
    }

    private void drawGlyphRing(GuiGraphics guiGraphics, int centerX, int centerY, int radius, float rotation, int color) {
        for (int i = 0; i < 24; i++) {
            double angle = rotation + (Math.PI * 2.0 * i / 24.0);
            int px = centerX + (int) Math.round(Math.cos(angle) * radius);
            int py = centerY + (int) Math.round(Math.sin(angle) * radius * 0.56);
            int width = i % 3 == 0 ? 6 : 4;
            int height = i % 2 == 0 ? 2 : 3;
            // Odd sizes are split so the full width and height are drawn: width 6 spans -3 to +3,
            // height 3 spans -1 to +2.
            guiGraphics.fill(px - width / 2, py - height / 2, px + (width + 1) / 2, py + (height + 1) / 2, color);
        }
    }

    private void drawNodeRing(GuiGraphics guiGraphics, int centerX, int centerY, int radius, float rotation, int color) {
        for (int i = 0; i < 8; i++) {
            double angle = rotation + (Math.PI * 2.0 * i / 8.0);
            int px = centerX + (int) Math.round(Math.cos(angle) * radius);
            int py = centerY + (int) Math.round(Math.sin(angle) * radius * 0.56);
            // Each node is a 3x3 square centred on its point.
            guiGraphics.fill(px - 1, py - 1, px + 2, py + 2, color);
        }
    }

    private void fillDiamond(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        // Row by row, each row is 2 x (radius - |dy|) + 1 wide: radius 30 gives a 61-pixel middle
        // row and 1-pixel tips.
        for (int dy = -radius; dy <= radius; dy++) {
            int half = radius - Math.abs(dy);
            guiGraphics.fill(centerX - half, centerY + dy, centerX + half + 1, centerY + dy + 1, color);
        }
    }

    private void drawDiamondOutline(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        // Four single pixels per step, one on each diagonal edge, walking from the tips to the
        // sides.
        for (int i = 0; i <= radius; i++) {
            guiGraphics.fill(centerX - i, centerY - radius + i, centerX - i + 1, centerY - radius + i + 1, color);
            guiGraphics.fill(centerX + i, centerY - radius + i, centerX + i + 1, centerY - radius + i + 1, color);
            guiGraphics.fill(centerX - i, centerY + radius - i, centerX - i + 1, centerY + radius - i + 1, color);
            guiGraphics.fill(centerX + i, centerY + radius - i, centerX + i + 1, centerY + radius - i + 1, color);
        }
    }

    /**
     * Box with a 1-pixel edge and a centred, truncated label.
     */
    private void drawPill(GuiGraphics guiGraphics, int x, int y, int width, int height, int fillColor, int edgeColor, String text, int textColor) {
        guiGraphics.fill(x, y, x + width, y + height, fillColor);
        guiGraphics.fill(x, y, x + width, y + 1, edgeColor);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, edgeColor);
        guiGraphics.fill(x, y, x + 1, y + height, edgeColor);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, edgeColor);
        guiGraphics.drawCenteredString(this.font, Component.literal(this.truncateToWidth(text, width - 8)), x + width / 2, this.textBaselineY(y, height), textColor);
    }

    /**
     * Returns the vertical space used: 10 for the label plus 9 per value line, counting at least
     * one line even for empty text, so two lines use 28.
     */
    private int renderDetailField(GuiGraphics guiGraphics, int x, int y, String label, String value, int width, int maxLines, int labelColor, int valueColor) {
        guiGraphics.drawString(this.font, label, x, y, labelColor, false);
        List<FormattedCharSequence> lines = this.wrapText(value, width);
        int end = Math.min(lines.size(), maxLines);
        for (int i = 0; i < end; i++) {
            guiGraphics.drawString(this.font, lines.get(i), x, y + 10 + i * 9, valueColor, false);
        }
        return 10 + Math.max(1, end) * 9;
    }

    /**
     * Fill width is value/max of the 130-pixel bar, rounded, at least 1 pixel when value is
     * positive and never past the end: 37 of 100 fills 48 pixels. There is no fill when max or
     * value is 0 or less.
     */
    private void drawStatBar(GuiGraphics guiGraphics, int x, int y, String label, int value, int max, int barColor, EgoPalette palette) {
        int width = SIDE_PANEL_WIDTH - 20;
        String valueText = value + "/" + max;
        guiGraphics.drawString(this.font, label, x, y, palette.textMutedColor, false);
        guiGraphics.drawString(this.font, valueText, x + width - this.font.width(valueText), y, palette.textMainColor, false);

        int barY = y + 8;
        guiGraphics.fill(x, barY, x + width, barY + 4, palette.statBarBackColor());
        if (max > 0 && value > 0) {
            int filled = Math.max(1, Math.min(width, Math.round(value / (float) max * width)));
            guiGraphics.fill(x, barY, x + filled, barY + 4, barColor);
        }
    }

    /**
     * Plays the standard UI click through the sound manager.
     */
    private void clickSound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Scales the colour's own alpha and clamps to 0..255; a factor above 1 strengthens it, so 51 x
     * 1.8 rounds to 92.
     */
    private int withAlpha(int color, float alphaScale) {
        int alpha = (color >>> 24) & 0xFF;
        int scaledAlpha = Math.max(0, Math.min(255, Math.round(alpha * alphaScale)));
        return (scaledAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Palette the selected entry calls for, before any fade is applied.
     */
    private EgoPalette getActivePalette() {
        return this.resolvePalette(this.getSelectedEntry());
    }

    /**
     * Called each frame; when the target's key differs from the current target, a new fade starts
     * from whatever is on screen now, so switching again mid-fade carries on from the blended
     * colours instead of jumping.
     */
    private EgoPalette resolveAnimatedPalette(EgoPalette targetPalette) {
        long now = System.currentTimeMillis();
        if (!this.paletteTo.key.equals(targetPalette.key)) {
            this.paletteFrom = this.getTransitionPalette(now);
            this.paletteTo = targetPalette;
            this.paletteTransitionStartedAt = now;
        }

        return this.getTransitionPalette(now);
    }

    private EgoPalette getTransitionPalette(long now) {
        // A start time of 0 means no fade has run since init.
        if (this.paletteTransitionStartedAt <= 0L) {
            return this.paletteTo;
        }

        float progress = Mth.clamp((now - this.paletteTransitionStartedAt) / (float) PALETTE_SHIFT_MILLIS, 0.0F, 1.0F);
        if (progress >= 1.0F) {
            return this.paletteTo;
        }

        // Smoothstep easing 3p² - 2p³: at 65 ms p is 0.25 and gives 0.15625; at 130 ms p is 0.5
        // and gives 0.5.
        float eased = progress * progress * (3.0F - 2.0F * progress);
        return EgoPalette.blend(this.paletteFrom, this.paletteTo, eased);
    }

    /**
     * Linear progress for the sweep; 1 when no fade has run, which turns the sweep off.
     */
    private float getPaletteShiftProgress() {
        if (this.paletteTransitionStartedAt <= 0L) {
            return 1.0F;
        }

        return Mth.clamp((System.currentTimeMillis() - this.paletteTransitionStartedAt) / (float) PALETTE_SHIFT_MILLIS, 0.0F, 1.0F);
    }

    private EgoPalette resolvePalette(EgoManagementMenu.EgoEntry entry) {
        if (entry == null) {
            return WISE_PALETTE;
        }

        // The identity joins persona, label, name and skill id in lowercase; keywords are tested
        // in a fixed order and the first hit wins.
        String identity = (entry.personalityType() + " " + entry.label() + " " + entry.displayName() + " " + entry.skillId()).toLowerCase(Locale.ROOT);
        if (containsAny(identity, "pride")) {
            return PRIDE_PALETTE;
        }
        if (containsAny(identity, "gluttony")) {
            return GLUTTONY_PALETTE;
        }
        if (containsAny(identity, "wrath")) {
            return WRATH_PALETTE;
        }
        if (containsAny(identity, "sloth")) {
            return SLOTH_PALETTE;
        }
        if (containsAny(identity, "envy")) {
            return ENVY_PALETTE;
        }
        if (containsAny(identity, "greed")) {
            return GREED_PALETTE;
        }
        if (containsAny(identity, "lust")) {
            return LUST_PALETTE;
        }
        if (containsAny(identity, "nun")) {
            return NUN_PALETTE;
        }
        if (containsAny(identity, "paladin")) {
            return PALADIN_PALETTE;
        }
        if (containsAny(identity, "joyful")) {
            return JOYFUL_PALETTE;
        }
        if (containsAny(identity, "hopeful")) {
            return HOPEFUL_PALETTE;
        }
        if (containsAny(identity, "patient")) {
            return PATIENT_PALETTE;
        }
        if (containsAny(identity, "justice", "michael")) {
            return JUSTICE_PALETTE;
        }
        if (containsAny(identity, "amnesiac")) {
            return AMNESIAC_PALETTE;
        }
        if (containsAny(identity, "wise", "wisdom")) {
            return WISE_PALETTE;
        }

        return WISE_PALETTE;
    }

    /**
     * Returns the y just below the header. Without a subtitle that is y + 8 + lineHeight + 4;
     * otherwise the subtitle wraps to the width minus 20, at most two lines from y + 20, giving y
     * + 20 + lines x lineHeight, or y + 29 for one line at a line height of 9.
     */
    private int renderPanelHeader(GuiGraphics guiGraphics, int x, int y, int width, String title, String subtitle, int titleColor, int subtitleColor) {
        int textX = x + 10;
        guiGraphics.drawString(this.font, title, textX, y + 8, titleColor, false);
        if (subtitle == null || subtitle.isBlank()) {
            return y + 8 + this.font.lineHeight + 4;
        }

        List<FormattedCharSequence> lines = this.wrapText(subtitle, width - 20);
        // Count is 1 or 2; the EMPTY fallback only applies if wrapping returned no lines.
        int count = Math.max(1, Math.min(2, lines.size()));
        for (int i = 0; i < count; i++) {
            FormattedCharSequence line = i < lines.size() ? lines.get(i) : FormattedCharSequence.EMPTY;
            guiGraphics.drawString(this.font, line, textX, y + 20 + i * this.font.lineHeight, subtitleColor, false);
        }
        return y + 20 + (count - 1) * this.font.lineHeight + this.font.lineHeight;
    }

    /**
     * A band of 13 thin stripes sweeps across the frame during a fade, from 28 pixels left of it
     * to 28 past its right edge.
     */
    private void renderPaletteShiftSweep(GuiGraphics guiGraphics, EgoPalette palette, float progress) {
        if (progress >= 1.0F) {
            return;
        }

        // Intensity rises and falls with sin(pi x p), peaking at mid-fade; each stripe's alpha is
        // 42 x intensity x (1 - |i|/7), so the centre stripe peaks at 42 and the outermost at 6.
        float intensity = Mth.sin(progress * (float) Math.PI);
        int sweepX = this.frameX() - 28 + Math.round((FRAME_WIDTH + 56) * progress);
        int top = this.frameY() + 4;
        int bottom = this.frameY() + FRAME_HEIGHT - 4;

        for (int i = -6; i <= 6; i++) {
            float falloff = 1.0F - Math.abs(i) / 7.0F;
            int alpha = Math.max(0, Math.min(255, Math.round(42.0F * intensity * falloff)));
            if (alpha <= 0) {
                continue;
            }

            // Even stripes use the accent colour and odd ones the edge colour, 4 pixels apart and
            // 2 wide.
            int color = withFixedAlpha(i % 2 == 0 ? palette.accentColor : palette.edgeColor, alpha);
            int stripeX = sweepX + i * 4;
            guiGraphics.fill(stripeX, top, stripeX + 2, bottom, color);
        }
    }

    /**
     * Finds the list item whose registry id equals the given id, or null; used to preselect a
     * current task's skill.
     */
    private ManasSkill findSkill(List<ManasSkill> skills, ResourceLocation skillId) {
        if (skillId == null) {
            return null;
        }

        for (ManasSkill skill : skills) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (skillId.equals(id)) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Plain case-sensitive substring test; callers lowercase the value first and pass lowercase
     * needles.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the alpha channel, clamping the new alpha to 0..255.
     */
    private static int withFixedAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Blends RGB channels with secondWeight clamped to 0..1 and always returns full alpha,
     * ignoring both inputs' alpha: red 0 and 200 at 0.25 give 50.
     */
    private static int mixOpaque(int first, int second, float secondWeight) {
        float amount = Mth.clamp(secondWeight, 0.0F, 1.0F);
        float inverse = 1.0F - amount;
        int red = Math.round(((first >> 16) & 0xFF) * inverse + ((second >> 16) & 0xFF) * amount);
        int green = Math.round(((first >> 8) & 0xFF) * inverse + ((second >> 8) & 0xFF) * amount);
        int blue = Math.round((first & 0xFF) * inverse + (second & 0xFF) * amount);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Like mixOpaque but interpolates alpha as well, used for palette fades.
     */
    private static int lerpColor(int from, int to, float progress) {
        float amount = Mth.clamp(progress, 0.0F, 1.0F);
        float inverse = 1.0F - amount;
        int alpha = Math.round(((from >>> 24) & 0xFF) * inverse + ((to >>> 24) & 0xFF) * amount);
        int red = Math.round(((from >> 16) & 0xFF) * inverse + ((to >> 16) & 0xFF) * amount);
        int green = Math.round(((from >> 8) & 0xFF) * inverse + ((to >> 8) & 0xFF) * amount);
        int blue = Math.round((from & 0xFF) * inverse + (to & 0xFF) * amount);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Fills every pixel whose offset is within the radius, one fill call per pixel; radius 6
     * checks a 13x13 box.
     */
    private void fillCircle(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        int squared = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if (dx * dx + dy * dy <= squared) {
                    guiGraphics.fill(centerX + dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, color);
                }
            }
        }
    }

    private void drawRightAlignedString(GuiGraphics guiGraphics, String text, int rightX, int y, int color) {
        guiGraphics.drawString(this.font, text, rightX - this.font.width(text), y, color, false);
    }

    /**
     * Top y for one text line centred vertically in a box, nudged down 1: height 16 with line
     * height 9 gives y + 4.
     */
    private int textBaselineY(int y, int height) {
        return y + (height - this.font.lineHeight) / 2 + 1;
    }

    /**
     * Draws one horizontal run per row from startY, with right ends inclusive; extra entries in
     * the longer array are ignored.
     */
    private void fillSpriteRows(GuiGraphics guiGraphics, int startY, int[] left, int[] right, int color) {
        int rows = Math.min(left.length, right.length);
        for (int i = 0; i < rows; i++) {
            guiGraphics.fill(left[i], startY + i, right[i] + 1, startY + i + 1, color);
        }
    }

    private void fillSpriteRect(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        guiGraphics.fill(x, y, x + width, y + height, color);
    }

    /**
     * Fills the ellipse as horizontal spans: each row's half-width is floor(radiusX x sqrt(1 -
     * (dy/radiusY)²)), giving 2 x span + 1 pixels, so the top and bottom rows are single pixels.
     */
    private void fillSpriteEllipse(GuiGraphics guiGraphics, int centerX, int centerY, int radiusX, int radiusY, int color) {
        for (int dy = -radiusY; dy <= radiusY; dy++) {
            float normalizedY = dy / (float) radiusY;
            int span = (int) Math.floor(radiusX * Math.sqrt(Math.max(0.0D, 1.0D - normalizedY * normalizedY)));
            guiGraphics.fill(centerX - span, centerY + dy, centerX + span + 1, centerY + dy + 1, color);
        }
    }

    /**
     * The chibi applies at Manas readiness or at stage 5 and above.
     */
    private boolean shouldRenderManasChibi(EgoManagementMenu.EgoEntry entry) {
        return entry != null && (entry.manasReady() || entry.stage() >= 5);
    }

    /**
     * Begins a drag when the pointer is over the chibi: stores the grab offset so the sprite keeps
     * its position relative to the cursor, and zeroes speed so it carries no momentum into the
     * drag.
     */
    private boolean tryStartManasChibiDrag(double mouseX, double mouseY) {
        EgoManagementMenu.EgoEntry entry = this.getSelectedEntry();
        if (!this.shouldRenderManasChibi(entry)) {
            return false;
        }

        this.ensureManasChibiState(entry);
        if (!this.isOverManasChibi(mouseX, mouseY)) {
            return false;
        }

        this.manasChibiDragging = true;
        this.manasChibiDragOffsetX = (float) mouseX - this.manasChibiX;
        this.manasChibiDragOffsetY = (float) mouseY - this.manasChibiY;
        this.manasChibiLastDragX = 0.0F;
        this.manasChibiLastDragY = 0.0F;
        this.manasChibiVelocityX = 0.0F;
        this.manasChibiVelocityY = 0.0F;
        this.clickSound();
        return true;
    }

    /**
     * NaN coordinates never match; the hit box is the 128-pixel square from the top-left corner.
     */
    private boolean isOverManasChibi(double mouseX, double mouseY) {
        return !Float.isNaN(this.manasChibiX) && !Float.isNaN(this.manasChibiY)
                && mouseX >= this.manasChibiX
                && mouseX < this.manasChibiX + MANAS_CHIBI_SIZE
                && mouseY >= this.manasChibiY
                && mouseY < this.manasChibiY + MANAS_CHIBI_SIZE;
    }

    /**
     * Keeps the current position for the same identity, clamped into the current frame bounds
     * after a resize; a new identity or missing position moves it to the default spot with no
     * speed, drag or scream.
     */
    private void ensureManasChibiState(EgoManagementMenu.EgoEntry entry) {
        if (!this.shouldRenderManasChibi(entry)) {
            this.resetManasChibiState();
            return;
        }

        String identity = this.resolveManasChibiIdentity(entry);
        if (identity.equals(this.manasChibiIdentityKey) && !Float.isNaN(this.manasChibiX) && !Float.isNaN(this.manasChibiY)) {
            this.manasChibiX = this.clampManasChibiX(this.manasChibiX);
            this.manasChibiY = this.clampManasChibiY(this.manasChibiY);
            return;
        }

        this.manasChibiIdentityKey = identity;
        this.manasChibiX = this.defaultManasChibiX();
        this.manasChibiY = this.defaultManasChibiY();
        this.manasChibiVelocityX = 0.0F;
        this.manasChibiVelocityY = 0.0F;
        this.manasChibiDragging = false;
        this.manasChibiScreamTicks = 0;
    }

    /**
     * Clears every chibi field back to unplaced and at rest; the NaN position makes
     * ensureManasChibiState place it again next time.
     */
    private void resetManasChibiState() {
        this.manasChibiX = Float.NaN;
        this.manasChibiY = Float.NaN;
        this.manasChibiVelocityX = 0.0F;
        this.manasChibiVelocityY = 0.0F;
        this.manasChibiDragOffsetX = 0.0F;
        this.manasChibiDragOffsetY = 0.0F;
        this.manasChibiLastDragX = 0.0F;
        this.manasChibiLastDragY = 0.0F;
        this.manasChibiDragging = false;
        this.manasChibiScreamTicks = 0;
        this.manasChibiIdentityKey = "";
    }

    /**
     * Pipes separate the parts, so different splits of the same characters give different keys.
     */
    private String resolveManasChibiIdentity(EgoManagementMenu.EgoEntry entry) {
        return (entry.label() + "|" + entry.displayName() + "|" + entry.personalityType()).toLowerCase(Locale.ROOT);
    }

    /**
     * Default x is corePanelX + 174 - 128 - 16, which is corePanelX + 30 or frameX + 208, clamped
     * into bounds.
     */
    private float defaultManasChibiX() {
        int chibiX = this.corePanelX() + CORE_PANEL_WIDTH - MANAS_CHIBI_SIZE - 16;
        return this.clampManasChibiX(chibiX);
    }

    /**
     * Default y is 26 below the panel top, which is frameY + 70.
     */
    private float defaultManasChibiY() {
        return this.clampManasChibiY(this.panelY() + 26.0F);
    }

    private float clampManasChibiX(float x) {
        return Mth.clamp(x, this.manasChibiMinX(), this.manasChibiMaxX());
    }

    private float clampManasChibiY(float y) {
        return Mth.clamp(y, this.manasChibiMinY(), this.manasChibiMaxY());
    }

    /**
     * Chibi bounds keep the whole 128-pixel sprite inside the frame: x from frameX + 8 to frameX +
     * 394, y from frameY + 20 to frameY + 188.
     */
    private int manasChibiMinX() {
        return this.frameX() + 8;
    }

    private int manasChibiMaxX() {
        return this.frameX() + FRAME_WIDTH - MANAS_CHIBI_SIZE - 8;
    }

    private int manasChibiMinY() {
        return this.frameY() + 20;
    }

    private int manasChibiMaxY() {
        return this.frameY() + FRAME_HEIGHT - MANAS_CHIBI_SIZE - 8;
    }

    /**
     * Covers all 8 row slots even when fewer rows exist; mouseScrolled separately requires more
     * than 8 matches before scrolling.
     */
    private boolean isOverList(double mouseX, double mouseY) {
        return mouseX >= this.listPanelX() + 10 && mouseX < this.listPanelX() + SIDE_PANEL_WIDTH - 10
                && mouseY >= this.listStartY() && mouseY < this.listStartY() + LIST_VISIBLE * 18;
    }

    /**
     * Directive button hit boxes are half-open and match the drawn 84x14 buttons.
     */
    private boolean isOverDirectiveStudyButton(double mouseX, double mouseY) {
        return mouseX >= this.directiveLeftButtonX() && mouseX < this.directiveLeftButtonX() + DIRECTIVE_BUTTON_WIDTH
                && mouseY >= this.directiveButtonsY() && mouseY < this.directiveButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverDirectiveBoostButton(double mouseX, double mouseY) {
        return mouseX >= this.directiveMidLeftButtonX() && mouseX < this.directiveMidLeftButtonX() + DIRECTIVE_BUTTON_WIDTH
                && mouseY >= this.directiveButtonsY() && mouseY < this.directiveButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverDirectiveAwakenSkillButton(double mouseX, double mouseY) {
        return mouseX >= this.directiveMidRightButtonX() && mouseX < this.directiveMidRightButtonX() + DIRECTIVE_BUTTON_WIDTH
                && mouseY >= this.directiveButtonsY() && mouseY < this.directiveButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverDirectiveConverseButton(double mouseX, double mouseY) {
        return mouseX >= this.directiveRightButtonX() && mouseX < this.directiveRightButtonX() + DIRECTIVE_BUTTON_WIDTH
                && mouseY >= this.directiveButtonsY() && mouseY < this.directiveButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverCoreDisposeButton(double mouseX, double mouseY) {
        return mouseX >= this.coreDisposeButtonX() && mouseX < this.coreDisposeButtonX() + CORE_ACTION_BUTTON_WIDTH
                && mouseY >= this.coreActionButtonsY() && mouseY < this.coreActionButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverCoreEvolveButton(double mouseX, double mouseY) {
        return mouseX >= this.coreEvolveButtonX() && mouseX < this.coreEvolveButtonX() + CORE_ACTION_BUTTON_WIDTH
                && mouseY >= this.coreActionButtonsY() && mouseY < this.coreActionButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    /**
     * Spar spans both core buttons' width, one row 6 pixels below them.
     */
    private boolean isOverCoreSparButton(double mouseX, double mouseY) {
        return mouseX >= this.coreSparButtonX() && mouseX < this.coreSparButtonX() + CORE_ACTION_BUTTON_WIDTH * 2 + CORE_ACTION_BUTTON_GAP
                && mouseY >= this.coreActionButtonsY() + DIRECTIVE_BUTTON_HEIGHT + 6
                && mouseY < this.coreActionButtonsY() + DIRECTIVE_BUTTON_HEIGHT * 2 + 6;
    }

    /**
     * Study and boost lists share this 136-wide, 7-row box.
     */
    private boolean isOverStudyList(double mouseX, double mouseY) {
        return mouseX >= this.studyListX() && mouseX < this.studyListX() + 136
                && mouseY >= this.studyListY() && mouseY < this.studyListY() + STUDY_VISIBLE * 18;
    }

    private boolean isOverAwakenList(double mouseX, double mouseY) {
        return mouseX >= this.studyListX() && mouseX < this.studyListX() + 136
                && mouseY >= this.studyListY() && mouseY < this.studyListY() + AWAKEN_VISIBLE * 18;
    }

    private boolean isOverStudyCloseButton(double mouseX, double mouseY) {
        return mouseX >= this.studyCloseButtonX() && mouseX < this.studyCloseButtonX() + 78
                && mouseY >= this.studyButtonsY() && mouseY < this.studyButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverStudyConfirmButton(double mouseX, double mouseY) {
        return mouseX >= this.studyConfirmButtonX() && mouseX < this.studyConfirmButtonX() + 104
                && mouseY >= this.studyButtonsY() && mouseY < this.studyButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverConverseCloseButton(double mouseX, double mouseY) {
        return mouseX >= this.converseCloseButtonX() && mouseX < this.converseCloseButtonX() + 78
                && mouseY >= this.converseButtonsY() && mouseY < this.converseButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    private boolean isOverConverseRedeemButton(double mouseX, double mouseY) {
        return mouseX >= this.converseRedeemButtonX() && mouseX < this.converseRedeemButtonX() + 104
                && mouseY >= this.converseButtonsY() && mouseY < this.converseButtonsY() + DIRECTIVE_BUTTON_HEIGHT;
    }

    /**
     * Centres the frame with integer division: an 854-wide window gives 427 - 265 = 162.
     */
    private int frameX() {
        return this.width / 2 - FRAME_WIDTH / 2;
    }

    private int frameY() {
        return this.height / 2 - FRAME_HEIGHT / 2;
    }

    /**
     * Top panels start 44 below the frame top, under the header text.
     */
    private int panelY() {
        return this.frameY() + 44;
    }

    private int listPanelX() {
        return this.frameX() + 14;
    }

    private int corePanelX() {
        // frameX + 178: the list panel width plus two 14-pixel margins.
        return this.frameX() + 14 + SIDE_PANEL_WIDTH + 14;
    }

    private int detailPanelX() {
        // Placed from the right edge, at frameX + 366.
        return this.frameX() + FRAME_WIDTH - 14 - SIDE_PANEL_WIDTH;
    }

    private int directivePanelX() {
        return this.frameX() + 14;
    }

    private int directivePanelY() {
        return this.panelY() + PANEL_HEIGHT + 8;
    }

    /**
     * 502: the frame width less 14-pixel margins on both sides.
     */
    private int directivePanelWidth() {
        return FRAME_WIDTH - 28;
    }

    /**
     * Buttons sit 20 below the directive panel top, beside the two status lines.
     */
    private int directiveButtonsY() {
        return this.directivePanelY() + 20;
    }

    /**
     * Buttons chain leftward from the right-hand one, each 84 plus an 8-pixel gap further left.
     */
    private int directiveLeftButtonX() {
        return this.directiveMidLeftButtonX() - DIRECTIVE_BUTTON_WIDTH - 8;
    }

    private int directiveMidLeftButtonX() {
        return this.directiveMidRightButtonX() - DIRECTIVE_BUTTON_WIDTH - 8;
    }

    private int directiveMidRightButtonX() {
        return this.directiveRightButtonX() - DIRECTIVE_BUTTON_WIDTH - 8;
    }

    private int directiveRightButtonX() {
        // 10 pixels in from the panel's right edge.
        return this.directivePanelX() + this.directivePanelWidth() - DIRECTIVE_BUTTON_WIDTH - 10;
    }

    private int coreActionButtonsLeft() {
        return this.corePanelX() + 11;
    }

    private int coreDisposeButtonX() {
        return this.coreActionButtonsLeft();
    }

    private int coreEvolveButtonX() {
        return this.coreActionButtonsLeft() + CORE_ACTION_BUTTON_WIDTH + CORE_ACTION_BUTTON_GAP;
    }

    private int coreSparButtonX() {
        return this.coreActionButtonsLeft();
    }

    /**
     * Core action row 192 below the panel top; the spar row follows 20 further down.
     */
    private int coreActionButtonsY() {
        return this.panelY() + 192;
    }

    private int searchFieldX() {
        return this.listPanelX() + 10;
    }

    /**
     * The search field sits below the list header at panelY + 30; list rows start 28 pixels lower.
     */
    private int searchFieldY() {
        return this.panelY() + 30;
    }

    private int searchFieldWidth() {
        return SIDE_PANEL_WIDTH - 20;
    }

    private int listStartY() {
        return this.panelY() + 58;
    }

    /**
     * Modals centre on the window independently of the frame.
     */
    private int studyOverlayX() {
        return this.width / 2 - STUDY_MODAL_WIDTH / 2;
    }

    private int studyOverlayY() {
        return this.height / 2 - STUDY_MODAL_HEIGHT / 2;
    }

    private int studyListX() {
        return this.studyOverlayX() + 12;
    }

    private int studyListY() {
        // The list and the detail box share a top 50 below the modal top, under the two-line
        // header.
        return this.studyOverlayY() + 50;
    }

    private int studyDetailX() {
        return this.studyOverlayX() + 12 + 136 + 16;
    }

    private int studyDetailY() {
        return this.studyOverlayY() + 50;
    }

    private int studyButtonsY() {
        // Button row 24 above the modal bottom.
        return this.studyOverlayY() + STUDY_MODAL_HEIGHT - 24;
    }

    private int studyCloseButtonX() {
        return this.studyOverlayX() + 12;
    }

    private int studyConfirmButtonX() {
        return this.studyOverlayX() + STUDY_MODAL_WIDTH - 104 - 12;
    }

    private int converseOverlayX() {
        return this.width / 2 - CONVERSE_MODAL_WIDTH / 2;
    }

    private int converseOverlayY() {
        return this.height / 2 - CONVERSE_MODAL_HEIGHT / 2;
    }

    /**
     * The board is 308x80, 12 pixels in and 100 down, below the instruction and score lines.
     */
    private int converseBoardX() {
        return this.converseOverlayX() + 12;
    }

    private int converseBoardY() {
        return this.converseOverlayY() + 100;
    }

    private int converseBoardWidth() {
        return CONVERSE_MODAL_WIDTH - 24;
    }

    private int converseBoardHeight() {
        return 80;
    }

    private int converseButtonsY() {
        return this.converseOverlayY() + CONVERSE_MODAL_HEIGHT - 24;
    }

    private int converseCloseButtonX() {
        return this.converseOverlayX() + 12;
    }

    private int converseRedeemButtonX() {
        return this.converseOverlayX() + CONVERSE_MODAL_WIDTH - 104 - 12;
    }

    /**
     * Which modal owns input; NONE means the base screen is interactive.
     */
    private enum DirectiveOverlay {
        NONE,
        STUDY,
        BOOST,
        AWAKEN_SKILLS,
        CONVERSE,
        EVOLVE
    }

    /**
     * Dot kinds with the hazardous flag that ends a talk when clicked and the shell and inner
     * colours used to draw them; only RED is hazardous.
     */
    private enum ConversationDotType {
        BLUE(false, CONVERSE_BLUE, CONVERSE_BLUE_INNER),
        RED(true, CONVERSE_RED, CONVERSE_RED_INNER),
        GOLD(false, CONVERSE_GOLD, CONVERSE_GOLD_INNER),
        SILVER(false, CONVERSE_SILVER, CONVERSE_SILVER_INNER);

        private final boolean hazardous;
        private final int shellColor;
        private final int innerColor;

        ConversationDotType(boolean hazardous, int shellColor, int innerColor) {
            this.hazardous = hazardous;
            this.shellColor = shellColor;
            this.innerColor = innerColor;
        }
    }

    /**
     * Immutable dot placed by spawnConversationDot, holding its centre, radius, type and expiry
     * time in wall-clock milliseconds.
     */
    private static final class ConversationDot {
        private final int x;
        private final int y;
        private final int radius;
        private final ConversationDotType type;
        private final long expireAt;

        private ConversationDot(int x, int y, int radius, ConversationDotType type, long expireAt) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.type = type;
            this.expireAt = expireAt;
        }

        /**
         * Circle hit test that includes the edge, using squared distance.
         */
        private boolean contains(double mouseX, double mouseY) {
            double dx = mouseX - this.x;
            double dy = mouseY - this.y;
            return dx * dx + dy * dy <= this.radius * this.radius;
        }
    }

    /**
     * Seven base colours and a key; every other screen colour is derived from them by mixing with
     * fixed dark bases at fixed alphas, so a fade only has to interpolate these seven.
     */
    private static final class EgoPalette {
        private final String key;
        private final int shadowTint;
        private final int edgeColor;
        private final int accentColor;
        private final int supportColor;
        private final int textMainColor;
        private final int textMutedColor;
        private final int textDimColor;

        private EgoPalette(String key, int shadowTint, int edgeColor, int accentColor, int supportColor,
                           int textMainColor, int textMutedColor, int textDimColor) {
            this.key = key;
            this.shadowTint = shadowTint;
            this.edgeColor = edgeColor;
            this.accentColor = accentColor;
            this.supportColor = supportColor;
            this.textMainColor = textMainColor;
            this.textMutedColor = textMutedColor;
            this.textDimColor = textDimColor;
        }

        /**
         * Page fill: a fixed dark base pulled 72% toward the shadow tint at alpha 240.
         */
        private int pageBackgroundColor() {
            return withFixedAlpha(mixOpaque(0xFF040912, this.shadowTint, 0.72F), 240);
        }

        private int frameOuterColor() {
            return withFixedAlpha(mixOpaque(0xFF0B1220, this.shadowTint, 0.66F), 211);
        }

        private int frameInnerColor() {
            return withFixedAlpha(mixOpaque(0xFF0F1726, this.shadowTint, 0.56F), 222);
        }

        private int frameDeepColor() {
            return withFixedAlpha(mixOpaque(0xFF060A14, this.shadowTint, 0.82F), 204);
        }

        /**
         * Banner strip: the shadow tint with 18% of the edge colour at a faint alpha of 42.
         */
        private int panelBannerColor() {
            return withFixedAlpha(mixOpaque(this.shadowTint, this.edgeColor, 0.18F), 42);
        }

        private int edgeSoftColor() {
            return withFixedAlpha(this.edgeColor, 85);
        }

        private int accentSoftColor() {
            return withFixedAlpha(this.accentColor, 51);
        }

        private int supportSoftColor() {
            return withFixedAlpha(this.supportColor, 51);
        }

        /**
         * Row fills for idle, hover and selected each mix the shadow tint with another colour at a
         * fixed alpha; selected is the most opaque at 208.
         */
        private int rowIdleColor() {
            return withFixedAlpha(mixOpaque(this.shadowTint, 0xFF101828, 0.35F), 150);
        }

        private int rowHoverColor() {
            return withFixedAlpha(mixOpaque(this.shadowTint, this.accentColor, 0.22F), 200);
        }

        private int rowSelectedColor() {
            return withFixedAlpha(mixOpaque(this.shadowTint, this.supportColor, 0.28F), 208);
        }

        private int searchFrameColor() {
            return withFixedAlpha(mixOpaque(this.shadowTint, 0xFF101828, 0.42F), 224);
        }

        private int detailBackdropColor() {
            return withFixedAlpha(mixOpaque(this.shadowTint, this.accentColor, 0.24F), 36);
        }

        /**
         * Opaque, unlike most derived colours, since mixOpaque's result is returned unchanged.
         */
        private int statBarBackColor() {
            return mixOpaque(0xFF1A2334, this.shadowTint, 0.45F);
        }

        /**
         * The ready state reuses the edge colour.
         */
        private int readyColor() {
            return this.edgeColor;
        }

        /**
         * The Manas colour is the accent pulled 25% toward the core light.
         */
        private int manasColor() {
            return mixOpaque(this.accentColor, coreLightColor(), 0.25F);
        }

        /**
         * Core light: the main text colour with 18% of the edge colour.
         */
        private int coreLightColor() {
            return mixOpaque(this.textMainColor, this.edgeColor, 0.18F);
        }

        private int backdropGlowPrimary() {
            return withFixedAlpha(mixOpaque(this.accentColor, this.supportColor, 0.25F), 24);
        }

        private int backdropGlowSecondary() {
            return withFixedAlpha(mixOpaque(this.supportColor, this.edgeColor, 0.20F), 20);
        }

        private int backdropGlowTertiary() {
            return withFixedAlpha(mixOpaque(this.edgeColor, this.accentColor, 0.28F), 22);
        }

        /**
         * Interpolates every base colour including alpha and keeps the target's key, so
         * resolveAnimatedPalette treats a mid-fade palette as already being the target.
         */
        private static EgoPalette blend(EgoPalette from, EgoPalette to, float progress) {
            return new EgoPalette(
                    to.key,
                    lerpColor(from.shadowTint, to.shadowTint, progress),
                    lerpColor(from.edgeColor, to.edgeColor, progress),
                    lerpColor(from.accentColor, to.accentColor, progress),
                    lerpColor(from.supportColor, to.supportColor, progress),
                    lerpColor(from.textMainColor, to.textMainColor, progress),
                    lerpColor(from.textMutedColor, to.textMutedColor, progress),
                    lerpColor(from.textDimColor, to.textDimColor, progress)
            );
        }
    }

    /**
     * Fifteen sprite colours, either fixed per keyword or derived in resolveManasChibiPalette.
     */
    private record ManasChibiPalette(int hoodColor, int robeColor, int hairColor, int hairShadowColor,
                                     int hairHighlightColor, int eyeColor, int skinColor, int outlineColor,
                                     int hoodShadowColor, int robeHighlightColor, int eyeGlowColor,
                                     int robeShadowColor, int faceShadeColor, int skinShadowColor, int tearColor) {
    }

    /**
     * Chibi face states chosen by resolveManasChibiExpression; each switch in the drawing methods
     * covers all three.
     */
    private enum ManasChibiExpression {
        TALK,
        SCREAM,
        CRY
    }

    /**
     * Reports the fixed frame size through GuiScaleFit.Sized, not the full window size that
     * imageWidth is set to.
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
