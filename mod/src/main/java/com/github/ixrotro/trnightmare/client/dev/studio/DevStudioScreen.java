/*
 * Runs the in-game dev studio screen for three tabs (VFX, UI, item), each with its own scene of
 * elements. init rebuilds every widget from static session state, and render draws the list rails
 * and the inspector labels around those widgets. The item tab also drives the embedded 3D
 * ItemEditor. Each edit calls remember with an optional merge key before it changes anything, so
 * DevHistory holds the prior scene for Ctrl+Z/Ctrl+Y. After an edit, rebuildWidgets reruns init so
 * enabled states, selections and text boxes show the new data.
 */
package com.github.ixrotro.trnightmare.client.dev.studio;

import com.github.ixrotro.trnightmare.client.dev.UIBuilder;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The in-game dev studio: presets from {@link VfxPresets} / {@link UiPresets} / {@link ItemShapes}
 * are added to a scene, and the selected one edited from the inspector - numbers, flags, colours
 * and choices.
 *
 * <p>Every edit snapshots the scene first; {@code Ctrl+Z}/{@code Ctrl+Y} step back and forward.</p>
 */
public class DevStudioScreen extends Screen {
    /**
     * Height of the top bar: panels, the inspector frame and the item toolbar's first row all
     * start here.
     */
    private static final int TOP = 26;
    /**
     * Pixel height of one row in the preset rail and the element list, shared by both ScrollLists.
     */
    private static final int ROW = 12;
    /**
     * Vertical pitch of one inspector field row; widgets are 16 px tall, which leaves a 2 px gap.
     */
    private static final int FIELD_ROW = 18;
    /**
     * Height of an inspector section header, and of the strip under the inspector top where the
     * heading is drawn and no field widgets are placed.
     */
    private static final int HEADER_ROW = 14;

    /**
     * Chooses which studio store (VfxStudio, UiStudio, ItemStudio), history and storage kind every
     * dispatching switch uses.
     */
    private enum Tab { VFX, UI, ITEM }

    /**
     * The widget a field row gets: NAME and VISIBLE are the fixed element rows, NUMBER and INT can
     * be scrubbed or wheeled, COLOR and ARGB add a picker swatch, BOOL and CHOICE are click
     * buttons, and TEXT is a plain box.
     */
    private enum Control { NAME, VISIBLE, NUMBER, INT, TEXT, COLOR, ARGB, BOOL, CHOICE }

    /**
     * One rail row: label is shown, detail is the right-hand hint ("+" or "load"), key is the
     * preset or save name acted on, and header rows can't be clicked.
     */
    private record Row(String label, String detail, String key, boolean header) {
    }

    /**
     * One inspector field: get/set read and write the element's stored string, fallback is the
     * reset value, and step is how much one scrub or wheel step adds. Keys starting with "@" mark
     * built-in rows that get no reset button.
     */
    private record Field(String key, String label, Control control, DevParams.Kind kind,
                 Supplier<String> get, Consumer<String> set, String fallback, double step) {
    }

    /**
     * Exactly one of section and field is set: a section entry draws a header, a field entry draws
     * an editable row.
     */
    private record Entry(String section, Field field) {
    }

    /**
     * One item-toolbar button; on marks the active mode or toggle, and breakBefore forces the
     * button onto a new row.
     */
    private record Tool(String label, String tip, Runnable action, boolean on, boolean breakBefore) {
    }

    /**
     * Display names for index-valued CHOICE parameters, looked up by choiceLabel; an index outside
     * the array shows the raw number.
     */
    private static final String[] ICE_NAMES = {"Icey", "Blue", "White", "Black", "Grey"};
    private static final String[] SPACE_NAMES = {"Black", "Red", "Gold", "White", "Cyan"};
    private static final String[] COAT_NAMES = {"Hope", "Void"};
    private static final String[] DRAGON_NAMES = {"Storm", "Scorch", "Frost"};
    /**
     * Read by choiceLabel for FACTOR values, so "0" shows as Fire and "12" as Vampiric.
     */
    private static final String[] FACTOR_NAMES =
            {"Fire", "Water", "Earth", "Wind", "Space", "Light", "Darkness", "Corrosion",
                    "Ender", "Nether", "Holy", "Daemonic", "Vampiric"};

    // Session state - outlives screen rebuilds.
    private static Tab tab = Tab.VFX;
    /**
     * True when the rail lists saved files (click loads one) instead of presets or shapes (click
     * adds one).
     */
    private static boolean savedMode;
    /**
     * When true, init registers no widgets and render draws only the status lines, plus the
     * viewport on the item tab.
     */
    private static boolean hidden;
    /**
     * Id of the selected element on the current tab; null means no inspector. It is cleared on tab
     * switch, load, clear and remove.
     */
    private static String selectedId;
    private static String fileName = "layout";
    private static String search = "";
    /**
     * Pixel offset of the inspector content. Bounded by the mouse-wheel handler and reset to 0
     * whenever the selection changes.
     */
    private static int inspectorScroll;
    private static Component statusText = Component.empty();
    /**
     * Millisecond clock value until which statusText is drawn; status sets it to three seconds
     * ahead.
     */
    private static long statusUntil;

    /**
     * The two lists scroll on their own; each maps a row index to a y position and back using ROW.
     */
    private final UIBuilder.ScrollList leftList = new UIBuilder.ScrollList(ROW);
    private final UIBuilder.ScrollList elementList = new UIBuilder.ScrollList(ROW);

    /** Rebuilt every {@code init}: the inspector rows. */
    private final List<Entry> entries = new ArrayList<>();
    /** Live text boxes by field key, so arrows/scrubbing/buttons can update them in place. */
    private final Map<String, EditBox> fields = new HashMap<>();
    /**
     * The rename box, or null when no element is selected; Enter in it or the check button calls
     * applyRename.
     */
    private EditBox nameField;
    /** The number being dragged left/right, if any. */
    private Field scrubbing;
    /**
     * Fractional drag distance not yet turned into whole scrub steps, kept across mouseDragged
     * calls.
     */
    private double scrubCarry;
    /**
     * The open colour picker. It is closed by Escape, by a click outside it, by hiding the studio
     * or by a tab switch.
     */
    private UIBuilder.ColorPicker picker;

    // The item editor's viewport (3D), laid out under the mode toolbar.
    private int viewTop = 62;
    /**
     * The host callbacks let the editor read and change the screen's static selection, push undo
     * snapshots, show status text and force a widget rebuild.
     */
    private final ItemEditor editor = new ItemEditor(new ItemEditor.Host() {
        @Override
        public String selectedId() {
            return selectedId;
        }

        @Override
        public void select(String id) {
            selectedId = id;
            // A new selection starts its inspector at the top, since the old offset may be past
            // the new element's shorter content.
            inspectorScroll = 0;
            rebuildWidgets();
        }

        @Override
        public void remember(String mergeKey) {
            DevStudioScreen.this.remember(mergeKey);
        }

        @Override
        public void status(String text) {
            DevStudioScreen.status(text);
        }

        @Override
        public void refresh() {
            rebuildWidgets();
        }
    });

    /**
     * The title is drawn by render through UIBuilder.title.
     */
    public DevStudioScreen() {
        super(Component.literal("Nightmare Dev Studio"));
    }

    // region Tab plumbing

    private boolean vfx() {
        // Tab tests used by the layout helpers; the UI tab is whatever is neither VFX nor item.
        return tab == Tab.VFX;
    }

    private boolean item() {
        return tab == Tab.ITEM;
    }

    private String kind() {
        // The kind string keys both DevHistory and DevStorage, so each tab has its own undo stack
        // and save folder.
        return switch (tab) {
            case VFX -> "vfx";
            case UI -> "ui";
            case ITEM -> "item";
        };
    }

    /** The item tab uses a narrower rail and stacks the element column under the preset list. */
    private int leftX() {
        // The left rail x; the item tab's layout differences come from the helpers below, not from
        // this value.
        return 6;
    }

    private int leftW() {
        return item() ? 130 : 150;
    }

    private int listTop() {
        return item() ? 46 : 66;
    }

    /**
     * On the item tab the preset rail takes two-fifths of the height below listTop, at least 48
     * px. With height 240: (240-46)*2/5 = 77, so the rail ends at y=123. The VFX tab leaves 30 px
     * at the bottom for the playback buttons.
     */
    private int leftBottom() {
        if (item()) {
            return listTop() + Math.max(48, (height - listTop()) * 2 / 5);
        }
        return vfx() ? height - 30 : height - 8;
    }

    private int elementX() {
        return item() ? leftX() : leftX() + leftW() + 8;
    }

    private int elementW() {
        return item() ? leftW() : 150;
    }

    /**
     * On the item tab the element list starts 18 px below the rail, leaving room for its header,
     * so it sits in the same column.
     */
    private int elementTop() {
        return item() ? leftBottom() + 18 : 42;
    }

    /**
     * Space under the list is kept for the action buttons: one row on UI, three rows (actions,
     * placement, axis nudges) on VFX.
     */
    private int elementBottom() {
        if (item()) {
            return height - 48;
        }
        return height - (vfx() ? 74 : 52);
    }

    private int inspectorW() {
        return item() ? 200 : 260;
    }

    private int inspectorX() {
        return width - inspectorW() - 6;
    }

    private int inspectorTop() {
        return 42;
    }

    private int inspectorBottom() {
        return height - 8;
    }

    private int labelW() {
        return item() ? 64 : 90;
    }

    /** The 3D viewport bounds (item tab), between the tool strip and the panels. */
    private int viewLeft() {
        return hidden ? 0 : leftX() + leftW() + 8;
    }

    /**
     * The viewport's right edge stops before the inspector only when something is selected;
     * otherwise it runs to the screen edge.
     */
    private int viewRight() {
        return hidden ? width : (selected() != null ? inspectorX() - 8 : width - 6);
    }

    private int viewTopY() {
        return hidden ? 0 : viewTop;
    }

    private int viewBottom() {
        return hidden ? height : height - 8;
    }

    /**
     * Called before each editor render and mouse pass, because the viewport edges depend on
     * hidden, the selection and the toolbar height.
     */
    private void placeEditor() {
        editor.bounds(viewLeft(), viewTopY(), viewRight(), viewBottom());
    }

    /**
     * Looks the selected id up in the current tab's store, so a stale id from another tab or a
     * removed element gives null.
     */
    private DevElement selected() {
        if (selectedId == null) {
            return null;
        }
        return switch (tab) {
            case VFX -> VfxStudio.get(selectedId);
            case UI -> UiStudio.get(selectedId);
            case ITEM -> ItemStudio.get(selectedId);
        };
    }

    /**
     * The list the current tab's store returns; duplicateSelected appends to it and passes it back
     * through replaceAll.
     */
    private List<DevElement> elements() {
        return switch (tab) {
            case VFX -> VfxStudio.all();
            case UI -> UiStudio.all();
            case ITEM -> ItemStudio.all();
        };
    }

    /**
     * Swaps the whole scene of the current tab; used by undo, redo, load and duplicate.
     */
    private void replaceAll(List<DevElement> elements) {
        switch (tab) {
            case VFX -> VfxStudio.replace(elements);
            case UI -> UiStudio.replace(elements);
            case ITEM -> ItemStudio.replace(elements);
        }
    }

    /** Snapshots the scene for undo; see {@link DevHistory#remember}. */
    private void remember(String mergeKey) {
        // The merge key groups edits: callers pass null for a separate step, or a key such as
        // "nudge:<id>" so repeated edits of the same thing become one undo step.
        DevHistory.of(kind()).remember(elements(), mergeKey);
    }

    // endregion

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // init runs again on every rebuildWidgets, so the inspector rows and box map are rebuilt
        // from scratch and nothing points at widgets from the last pass.
        entries.clear();
        fields.clear();
        nameField = null;
        // The editor still needs its full-screen bounds when hidden, since render and the mouse
        // handlers keep using it.
        if (hidden) {
            placeEditor();
            return; // hidden mode draws none of these, so keep them unregistered
        }

        // Top bar: tabs on the left, file actions on the right.
        addRenderableWidget(UIBuilder.button(6, 4, 34, 16, Component.literal("VFX"), () -> switchTab(Tab.VFX))
                .selected(vfx()));
        addRenderableWidget(UIBuilder.button(42, 4, 30, 16, Component.literal("UI"), () -> switchTab(Tab.UI))
                .selected(tab == Tab.UI));
        addRenderableWidget(UIBuilder.button(74, 4, 34, 16, Component.literal("Item"),
                        Component.literal("Build item models out of vertices"), () -> switchTab(Tab.ITEM))
                .selected(item()));
        addRenderableWidget(UIBuilder.button(112, 4, 44, 16, Component.literal("Undo"),
                        Component.literal("Ctrl+Z"), this::undo)
                .enabled(DevHistory.of(kind()).canUndo()));
        addRenderableWidget(UIBuilder.button(158, 4, 44, 16, Component.literal("Redo"),
                        Component.literal("Ctrl+Y"), this::redo)
                .enabled(DevHistory.of(kind()).canRedo()));
        addRenderableWidget(UIBuilder.button(204, 4, 44, 16, Component.literal("Hide"),
                Component.literal(item()
                        ? "H - hide the panels and give the viewport the whole screen"
                        : "H - hide the studio to see your work"), this::toggleHidden));
        // Right-side buttons are placed leftwards from the screen edge: Close, Clear, Export,
        // Save, Make, then the file-name box at right-380.
        final int right = width - 6;
        addRenderableWidget(UIBuilder.button(right - 44, 4, 44, 16, Component.literal("Close"), this::onClose));
        addRenderableWidget(UIBuilder.button(right - 90, 4, 44, 16, Component.literal("Clear"),
                Component.literal("Remove every element on this tab"), this::clearAll));
        addRenderableWidget(UIBuilder.button(right - 144, 4, 52, 16, Component.literal("Export"),
                Component.literal(item()
                        ? "Ctrl+E - copy the selected part (or every part) as meshPart calls"
                        : "Ctrl+E - copy builder code (the selected element, or everything)"), this::export));
        addRenderableWidget(UIBuilder.button(right - 190, 4, 44, 16, Component.literal("Save"),
                Component.literal("Ctrl+S"), this::save));
        // The Make button label and tooltip follow the tab; the action is create, which also uses
        // the file box name.
        final String make = switch (tab) {
            case VFX -> "Make Preset";
            case UI -> "Make Screen";
            case ITEM -> "Make Item";
        };
        final String makeTip = switch (tab) {
            case VFX ->
                    "Ctrl+P - turn every element into one VFXHelper preset, placed round the selected element (named after the file box)";
            case UI -> "Ctrl+P - turn the layout into a whole Screen class (named after the file box)";
            case ITEM ->
                    "Ctrl+P - bake every part into a VFXHelper item preset, a VFXBuilder call, an item renderer and an item model (named after the file box)";
        };
        addRenderableWidget(UIBuilder.button(right - 268, 4, 76, 16, Component.literal(make),
                Component.literal(makeTip), this::create));
        // The file-name box writes straight into the static fileName, which save, create and
        // export naming read.
        addRenderableWidget(UIBuilder.field(font, right - 380, 4, 110, 16, fileName, value -> fileName = value));

        // The preset / saved list on the left.
        int toggleY = item() ? 26 : 46;
        // The item tab has no search box, so its Shapes/Saved toggle moves up into the search row
        // at y=26.
        if (!item()) {
            EditBox searchBox = UIBuilder.field(font, leftX(), 26, leftW(), 16, search, value -> {
                search = value;
                leftList.reset();
            });
            searchBox.setHint(Component.literal("Search presets..."));
            addRenderableWidget(searchBox);
        }
        // Both toggles reset the rail scroll, since the two lists differ in length.
        addRenderableWidget(UIBuilder.button(leftX(), toggleY, leftW() / 2 - 1, 16,
                        Component.literal(item() ? "Shapes" : "Presets"), () -> {
                    savedMode = false;
                    leftList.reset();
                    rebuildWidgets();
                })
                .selected(!savedMode));
        addRenderableWidget(UIBuilder.button(leftX() + leftW() / 2 + 1, toggleY, leftW() / 2 - 1, 16,
                        Component.literal("Saved"), () -> {
                    savedMode = true;
                    leftList.reset();
                    rebuildWidgets();
                })
                .selected(savedMode));

        // The element list owns everything below it.
        boolean any = selected() != null;
        // The action rows hang under the element list; half is each of two side-by-side buttons,
        // minus a 2 px gap.
        int ey = elementBottom() + 4;
        int half = elementW() / 2 - 1;
        addRenderableWidget(UIBuilder.button(elementX(), ey, half, 16, Component.literal("Remove"),
                        Component.literal("Delete"), this::removeSelected)
                .enabled(any));
        addRenderableWidget(UIBuilder.button(elementX() + half + 2, ey, half, 16, Component.literal("Duplicate"),
                        Component.literal("Ctrl+D"), this::duplicateSelected)
                .enabled(any));

        // VFX only: placement buttons in quarters on the second row, then six axis nudges on the
        // third.
        if (vfx()) {
            int quarter = elementW() / 4 - 1;
            addRenderableWidget(UIBuilder.button(elementX(), ey + 20, quarter, 16, Component.literal("Look"),
                            Component.literal("Move to the block you're looking at"), () -> place(true))
                    .enabled(any));
            addRenderableWidget(UIBuilder.button(elementX() + quarter + 2, ey + 20, quarter, 16,
                            Component.literal("Me"), Component.literal("Move to your feet"), () -> place(false))
                    .enabled(any));
            addRenderableWidget(UIBuilder.button(elementX() + (quarter + 2) * 2, ey + 20, quarter, 16,
                            Component.literal("Aim"), Component.literal("Point along your view"), this::aim)
                    .enabled(any));
            addRenderableWidget(UIBuilder.button(elementX() + (quarter + 2) * 3, ey + 20, quarter, 16,
                            Component.literal("Up"), Component.literal(
                                    "Face straight up: flat shapes lie on the ground, lines stand up"),
                            this::faceUp).enabled(any));
            // Even indices step -0.5 and odd ones +0.5, and i/2 picks the axis, so "X-" is axis 0
            // by -0.5 and "Z+" is axis 2 by +0.5.
            String[] axes = {"X-", "X+", "Y-", "Y+", "Z-", "Z+"};
            int sixth = elementW() / 6 - 1;
            for (int i = 0; i < axes.length; i++) {
                final int axis = i / 2;
                final double step = (i % 2 == 0) ? -0.5 : 0.5;
                addRenderableWidget(UIBuilder.button(elementX() + i * (sixth + 1), ey + 40, sixth, 16,
                                Component.literal(axes[i]), () -> nudge(axis, step))
                        .enabled(any));
            }
            // Playback controls sit in the strip under the rail that leftBottom leaves free on the
            // VFX tab.
            int by = height - 24;
            addRenderableWidget(UIBuilder.button(leftX(), by, 50, 16,
                    Component.literal(VfxStudio.paused() ? "Play" : "Pause"), () -> {
                VfxStudio.paused(!VfxStudio.paused());
                rebuildWidgets();
            }));
            addRenderableWidget(UIBuilder.button(leftX() + 52, by, 46, 16, Component.literal("Restart"),
                    VfxStudio::restart));
            // Speed moves in quarters and is snapped back onto the quarter grid: 1.0 becomes 0.75,
            // and the result is kept between 0 and 10.
            addRenderableWidget(UIBuilder.button(leftX() + 100, by, 24, 16, Component.literal("-"),
                    () -> VfxStudio.speed(Math.max(0f, Math.round((VfxStudio.speed() - 0.25f) * 4) / 4f))));
            addRenderableWidget(UIBuilder.button(leftX() + 126, by, 24, 16, Component.literal("+"),
                    () -> VfxStudio.speed(Math.min(10f, Math.round((VfxStudio.speed() + 0.25f) * 4) / 4f))));
        } else if (item()) {
            // Three equal buttons across the element column, with the 4 px of gaps taken off
            // first.
            int third = (elementW() - 4) / 3;
            addRenderableWidget(UIBuilder.button(elementX(), ey + 20, third, 16, Component.literal("Place"),
                            Component.literal("Show the item in the world, one block wide, where you're looking"),
                            this::placeItem));
            addRenderableWidget(UIBuilder.button(elementX() + third + 2, ey + 20, third, 16,
                            Component.literal("World"), Component.literal("Show or hide the in-world preview"), () -> {
                        ItemStudio.showing(!ItemStudio.showing());
                        rebuildWidgets();
                    })
                    .selected(ItemStudio.showing()));
            addRenderableWidget(UIBuilder.button(elementX() + (third + 2) * 2, ey + 20, third, 16,
                            Component.literal("Spin"), Component.literal("Turn the in-world preview"), () -> {
                        ItemStudio.spin(!ItemStudio.spin());
                        rebuildWidgets();
                    })
                    .selected(ItemStudio.spin()));
            // Built after the other item widgets and before placeEditor so viewTop is set for this
            // layout before the bounds are taken.
            buildToolbar();
        } else {
            // UI tab: the snapshot is taken before the drag editor opens, so its moves can be
            // undone as one step.
            addRenderableWidget(UIBuilder.button(elementX(), ey + 20, half, 16, Component.literal("Edit Layout"),
                    Component.literal("Drag elements around the screen"), () -> {
                remember(null);
                minecraft.setScreen(new DevUiScreen(this));
            }));
            addRenderableWidget(UIBuilder.button(elementX() + half + 2, ey + 20, half,
                            16, Component.literal(UiStudio.showing() ? "HUD: On" : "HUD: Off"),
                            Component.literal("Show the layout on your HUD while playing"), () -> {
                        UiStudio.showing(!UiStudio.showing());
                        rebuildWidgets();
                    })
                    .selected(UiStudio.showing()));
        }

        // Run after the toolbar so the viewport starts below the last tool row.
        placeEditor();
        buildInspector();
    }

    private void buildToolbar() {
        // The active mode, grid, snap and x-ray come from ItemEditor's static getters, so each
        // button shows the live state after the rebuild its action triggers.
        ItemEditor.Mode mode = ItemEditor.mode();
        // Tools that change a label or highlight trigger a rebuild. Frame and the operation tools
        // don't, because they change nothing this bar shows.
        List<Tool> tools = List.of(
                new Tool("Part", "Tab - pick, move, turn and size whole parts",
                        () -> editor.setMode(ItemEditor.Mode.PART), mode == ItemEditor.Mode.PART, false),
                new Tool("Vertex", "Tab - pick and shape single vertices",
                        () -> editor.setMode(ItemEditor.Mode.VERTEX), mode == ItemEditor.Mode.VERTEX, false),
                new Tool("Face", "Tab - pick faces to extrude, subdivide, flip or delete",
                        () -> editor.setMode(ItemEditor.Mode.FACE), mode == ItemEditor.Mode.FACE, false),
                new Tool("View: " + ItemEditor.viewName(), "Numpad 1/3/7/5 - front, side, top and iso views", () -> {
                    editor.cycleView();
                    rebuildWidgets();
                }, false, false),
                new Tool("Frame", "Home - fit every part in the viewport", editor::frame, false, false),
                new Tool("Grid", "Show the 16x16 pixel grid and the item's block bounds", () -> {
                    editor.toggleGrid();
                    rebuildWidgets();
                }, ItemEditor.grid(), false),
                new Tool("Snap " + ItemEditor.snapName(),
                        "Snap moves to pixel steps (rotations to 15\u00b0, scales to 0.1)", () -> {
                    editor.cycleSnap();
                    rebuildWidgets();
                }, !ItemEditor.snapName().equals("Off"), false),
                new Tool("X-ray", "See through every part to reach hidden vertices", () -> {
                    editor.toggleXray();
                    rebuildWidgets();
                }, ItemEditor.xray(), false),
                new Tool("Move", "G - move the selection (X/Y/Z locks an axis)", editor::move, false, true),
                new Tool("Rotate", "R - rotate the selection round its centre", editor::rotate, false, false),
                new Tool("Scale", "S - scale the selection from its centre", editor::scale, false, false),
                new Tool("Extrude", "E - pull the selected faces out along their normal", editor::extrude, false,
                        false),
                new Tool("Subdiv", "W - split the selected faces (or the whole part) into four", editor::subdivide,
                        false, false),
                new Tool("Merge", "M - weld the selected vertices into one", editor::merge, false, false),
                new Tool("Fill", "F - make a face from 3 or 4 selected vertices", editor::fill, false, false),
                new Tool("Flip", "N - turn the selected faces inside out", editor::flip, false, false),
                new Tool("Delete", "Delete - remove the selected vertices or faces", editor::delete, false, false));

        // The toolbar wraps inside the viewport's width, so it never runs under the inspector.
        int x0 = viewLeft();
        int x1 = viewRight();
        int x = x0;
        int y = TOP;
        // Each button is at least 28 px wide, or its label width plus 8.
        for (Tool tool : tools) {
            int w = Math.max(28, font.width(tool.label()) + 8);
            // A wrap happens only after at least one button is on the row, so a button wider than
            // the viewport still gets a row, with its width capped at the row width. Move has
            // breakBefore, so the transform and mesh operations always start a new row.
            if (x > x0 && (tool.breakBefore() || x + w > x1)) {
                x = x0;
                y += 18;
            }
            addRenderableWidget(UIBuilder.button(x, y, Math.min(w, x1 - x0), 16,
                    Component.literal(tool.label()), Component.literal(tool.tip()), tool.action()).selected(tool.on()));
            x += w + 2;
        }
        // Stored in a field because viewTopY, and so placeEditor, reads it outside this method.
        viewTop = y + 20; // below the tool rows, above the viewport
    }

    // region Inspector

    private void buildInspector() {
        // Nothing is listed or placed without a selection, so entries stays empty and the mouse
        // helpers find no field.
        DevElement element = selected();
        if (element == null) {
            return;
        }

        // The lambdas close over this element instance, so they act on it until the next rebuild
        // replaces the rows.
        entries.add(new Entry(item() ? "Part" : "Element", null));
        // The name row's setter does nothing; renaming only happens through applyRename, which can
        // fail on a taken name.
        entries.add(new Entry(null, new Field("@name", "Name", Control.NAME, DevParams.Kind.TEXT,
                () -> element.id, value -> {
                }, element.id, 0)));
        // Booleans travel as "true"/"false" strings, like every other field value.
        entries.add(new Entry(null, new Field("@visible", "Visible", Control.VISIBLE, DevParams.Kind.BOOL,
                () -> String.valueOf(element.visible), value -> element.visible = Boolean.parseBoolean(value),
                "true", 0)));

        if (item()) {
            buildItemFields(element);
        } else {
            // UI elements and unknown presets get no transform rows; their only rows are the
            // preset's parameters.
            VfxPresets.Preset vfxPreset = vfx() ? VfxPresets.get(element.preset) : null;
            // BODY presets get no transform rows; add places them at the origin.
            if (vfxPreset != null && vfxPreset.category() != VfxPresets.Category.BODY) {
                entries.add(new Entry("Transform", null));
                entries.add(new Entry(null, axisField(element, "@x", "X", 0, 0.1)));
                entries.add(new Entry(null, axisField(element, "@y", "Y", 1, 0.1)));
                entries.add(new Entry(null, axisField(element, "@z", "Z", 2, 0.1)));
                // Yaw and pitch are derived from the facing vector on each read and turned back
                // into a vector on each write, keeping the other angle. Pitch is clamped to ±90 so
                // asin stays defined.
                entries.add(new Entry(null, new Field("@yaw", "Yaw", Control.NUMBER, DevParams.Kind.NUMBER,
                        () -> DevParams.trim(yaw(element.facing)), value -> element.facing =
                        Vec3.directionFromRotation((float) pitch(element.facing), (float) parse(value)),
                        "0", 1)));
                entries.add(new Entry(null, new Field("@pitch", "Pitch", Control.NUMBER, DevParams.Kind.NUMBER,
                        () -> DevParams.trim(pitch(element.facing)), value -> element.facing =
                        Vec3.directionFromRotation((float) Mth.clamp(parse(value), -90, 90),
                                (float) yaw(element.facing)), "0", 1)));
            }
            entries.add(new Entry("Parameters", null));
            // Parameter rows come from the preset's own spec list, in its order.
            for (DevParams.Spec spec : specs(element)) {
                entries.add(new Entry(null, specField(element, spec)));
            }
        }

        // Field widgets start after the label column. 22 px on the right is left for the reset
        // button and a margin.
        int x = inspectorX() + labelW() + 2;
        int w = inspectorW() - labelW() - 2 - 22;
        // Starts at inspectorTop+16, the same as inspectorTop+HEADER_ROW+2 in renderInspector and
        // fieldAt, so widgets, labels and hit tests share one row grid.
        int y = inspectorTop() + 16 - inspectorScroll;
        for (Entry entry : entries) {
            int height = entry.section() != null ? HEADER_ROW : FIELD_ROW;
            // Widgets go only on rows wholly inside the visible band; rows scrolled out still take
            // their height but have no widget until a rebuild after scrolling.
            if (entry.field() != null && y >= inspectorTop() + HEADER_ROW && y + 16 <= inspectorBottom()) {
                addFieldWidgets(entry.field(), x, y, w);
            }
            y += height;
        }
    }

    /** Part transform + mesh size + look, plus a typed row for the selection. */
    private void buildItemFields(DevElement element) {
        // Part positions step by 0.5, larger than the VFX tab's 0.1, so one scrub step moves a
        // part half a pixel unit.
        entries.add(new Entry("Transform", null));
        entries.add(new Entry(null, axisField(element, "@x", "X", 0, 0.5)));
        entries.add(new Entry(null, axisField(element, "@y", "Y", 1, 0.5)));
        entries.add(new Entry(null, axisField(element, "@z", "Z", 2, 0.5)));
        entries.add(new Entry(null, valueField(element, "rx", "Pitch", "0", 1)));
        entries.add(new Entry(null, valueField(element, "ry", "Yaw", "0", 1)));
        entries.add(new Entry(null, valueField(element, "rz", "Roll", "0", 1)));
        // Size fallbacks come from the shape's own size, or 4 on each axis when the preset is no
        // known shape, so reset brings a part back to its base size.
        ItemShapes.Shape shape = ItemShapes.get(element.preset);
        Vec3 size = shape != null ? shape.size() : new Vec3(4, 4, 4);
        entries.add(new Entry(null, valueField(element, "sx", "Width", DevParams.trim(size.x), 0.5)));
        entries.add(new Entry(null, valueField(element, "sy", "Height", DevParams.trim(size.y), 0.5)));
        entries.add(new Entry(null, valueField(element, "sz", "Depth", DevParams.trim(size.z), 0.5)));
        // The selection rows exist only while the editor has vertices or faces picked; setting X
        // moves the selection on that axis through the editor.
        if (editor.hasSelection()) {
            entries.add(new Entry("Selection \u00b7 " + editor.selectionInfo(), null));
            String[] names = {"X", "Y", "Z"};
            for (int i = 0; i < 3; i++) {
                final int axis = i;
                entries.add(new Entry(null, new Field("@sel" + i, names[i], Control.NUMBER, DevParams.Kind.NUMBER,
                        () -> DevParams.trim(editor.selectionAxis(axis)),
                        value -> editor.moveSelection(axis, parse(value)), "0", 0.25)));
            }
        }
        // A Shape section shows only when the shape has parameters of its own; every part gets the
        // Look section.
        if (shape != null && !shape.specs().isEmpty()) {
            entries.add(new Entry("Shape", null));
            for (DevParams.Spec spec : shape.specs()) {
                entries.add(new Entry(null, specField(element, spec)));
            }
        }
        entries.add(new Entry("Look", null));
        for (DevParams.Spec spec : ItemShapes.LOOK) {
            entries.add(new Entry(null, specField(element, spec)));
        }
    }

    /**
     * The row reads the element's stored string, or the spec fallback when unset; the control
     * follows the spec kind, and step comes from the fallback's size.
     */
    private Field specField(DevElement element, DevParams.Spec spec) {
        return new Field(spec.name(), spec.name(), control(spec.kind()), spec.kind(),
                () -> element.values.getOrDefault(spec.name(), spec.fallback()),
                value -> element.values.put(spec.name(), value), spec.fallback(), step(spec));
    }

    /**
     * Used for item transform and size values that live in element.values under plain keys, so
     * unlike axis rows they get reset buttons.
     */
    private Field valueField(DevElement element, String key, String label, String fallback, double step) {
        return new Field(key, label, Control.NUMBER, DevParams.Kind.NUMBER,
                () -> element.values.getOrDefault(key, fallback), value -> element.values.put(key, value),
                fallback, step);
    }

    /** Adds one inspector row: the editing widget plus, for parameters, a reset button. */
    private void addFieldWidgets(Field field, int x, int y, int w) {
        // The reset button column, also used for the rename check mark.
        int resetX = inspectorX() + inspectorW() - 20;
        // Read once here, both for the initial widget text and to decide whether reset is enabled.
        String value = field.get().get();
        switch (field.control()) {
            case NAME -> {
                // The box starts with the current id, and typing changes nothing until the rename
                // is applied.
                nameField = UIBuilder.field(font, x, y, w, 16, value, text -> {});
                addRenderableWidget(nameField);
                addRenderableWidget(UIBuilder.button(resetX, y, 16, 16, Component.literal("\u2714"),
                        Component.literal("Rename (Enter)"), this::applyRename));
            }
            // Toggles from the live value, not the captured one, then rebuilds so the button label
            // and highlight show the new state.
            case VISIBLE, BOOL -> addRenderableWidget(UIBuilder.button(x, y, w, 16,
                            Component.literal(value), () -> {
                        remember(null);
                        field.set().accept(String.valueOf(!Boolean.parseBoolean(field.get().get())));
                        rebuildWidgets();
                    })
                    .selected(Boolean.parseBoolean(value)));
            // The label maps the stored value to a readable name through choiceLabel, so "3" for a
            // FACTOR shows as Wind.
            case CHOICE -> addRenderableWidget(UIBuilder.button(x, y, w, 16,
                            Component.literal(choiceLabel(field.kind(), value)), Component.literal("Click to cycle"),
                            () -> {
                        remember(null);
                        List<String> options = DevParams.suggestions(field.kind());
                        // A value missing from the suggestion list gives index -1, so the cycle
                        // lands on the first option.
                        int index = options.indexOf(field.get().get());
                        field.set().accept(options.get((index + 1) % options.size()));
                        rebuildWidgets();
                    }));
            default -> {
                // Colour rows put a 16 px picker button before the text box, and the box shrinks
                // by 18 px to fit.
                boolean colour = field.control() == Control.COLOR || field.control() == Control.ARGB;
                if (colour) {
                    addRenderableWidget(UIBuilder.button(x, y, 16, 16, Component.empty(),
                            Component.literal("Open the colour picker"), () -> openPicker(field, y)));
                }
                EditBox box = UIBuilder.field(font, colour ? x + 18 : x, y, colour ? w - 18 : w, 16, value, null);
                // Each keystroke checks the trimmed text. Text equal to the stored value does
                // nothing, which also lets adjust and the picker call setValue without recording a
                // second snapshot.
                box.setResponder(text -> {
                    String trimmed = text.trim();
                    if (trimmed.equals(field.get().get())) {
                        box.setTextColor(0xFFE8F2FF);
                        return;
                    }
                    // Only text DevParams accepts for the kind is written, under a "type:" merge
                    // key so typing in one box is a single undo step.
                    if (DevParams.valid(field.kind(), trimmed)) {
                        remember("type:" + selectedId + ":" + field.key());
                        field.set().accept(trimmed);
                        box.setTextColor(0xFFE8F2FF);
                    } else {
                        box.setTextColor(0xFFFF6A5A); // invalid: don't write a broken value back
                    }
                });
                // Registered by key so adjust and the colour picker can put new text in the box
                // without a rebuild.
                fields.put(field.key(), box);
                addRenderableWidget(box);
            }
        }
        // Built-in "@" rows have no fallback to go back to. Reset is disabled when the value
        // already equals the fallback.
        if (!field.key().startsWith("@")) {
            addRenderableWidget(UIBuilder.button(resetX, y, 16, 16, Component.literal("\u21ba"),
                            Component.literal("Reset to " + field.fallback()), () -> {
                        remember(null);
                        field.set().accept(field.fallback());
                        rebuildWidgets();
                    })
                    .enabled(!field.fallback().equals(value)));
        }
    }

    /**
     * Axis rows read and write one component of element.anchor; Vec3 is immutable, so a new vector
     * is built with the other two components kept.
     */
    private Field axisField(DevElement element, String key, String label, int axis, double step) {
        return new Field(key, label, Control.NUMBER, DevParams.Kind.NUMBER,
                () -> DevParams.trim(axis == 0 ? element.anchor.x : axis == 1 ? element.anchor.y : element.anchor.z),
                value -> {
                    double v = parse(value);
                    element.anchor = new Vec3(axis == 0 ? v : element.anchor.x, axis == 1 ? v : element.anchor.y,
                            axis == 2 ? v : element.anchor.z);
                }, "0", step);
    }

    /**
     * Unparsable text reads as 0, so scrubbing a blank or broken number starts from 0.
     */
    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Yaw of the facing vector, in degrees. */
    private static double yaw(Vec3 facing) {
        // Facing (0,0,1) gives 0° and (-1,0,0) gives 90°, the angles Vec3.directionFromRotation
        // takes back.
        return Math.toDegrees(Math.atan2(-facing.x, facing.z));
    }

    /**
     * Straight up (y=1) gives -90°, which is why faceUp's vector shows as pitch -90. y is clamped
     * first so a slightly long vector can't make asin give NaN.
     */
    private static double pitch(Vec3 facing) {
        return Math.toDegrees(-Math.asin(Mth.clamp(facing.y, -1, 1)));
    }

    /**
     * Every kind without a dedicated control falls through to CHOICE, cycled through
     * DevParams.suggestions.
     */
    private static Control control(DevParams.Kind kind) {
        return switch (kind) {
            case NUMBER -> Control.NUMBER;
            case INT -> Control.INT;
            case COLOR -> Control.COLOR;
            case ARGB -> Control.ARGB;
            case BOOL -> Control.BOOL;
            case TEXT -> Control.TEXT;
            default -> Control.CHOICE;
        };
    }

    /**
     * Non-integer step follows the fallback's size: "25" gives 1, "2" or "0" gives 0.1, and "0.5"
     * gives 0.01.
     */
    private static double step(DevParams.Spec spec) {
        if (spec.kind() == DevParams.Kind.INT) {
            return 1;
        }
        double base = Math.abs(parse(spec.fallback()));
        return base >= 10 ? 1 : (base >= 1 || base == 0) ? 0.1 : 0.01;
    }

    /**
     * Material and mirror values are names: "none" shows as None, a one-letter value such as "x"
     * as "Mirror X", anything else prettified.
     */
    private static String choiceLabel(DevParams.Kind kind, String value) {
        if (kind == DevParams.Kind.MATERIAL || kind == DevParams.Kind.MIRROR) {
            return value.equals("none") ? "None"
                    : value.length() == 1 ? "Mirror " + value.toUpperCase(Locale.ROOT)
                            : UIBuilder.prettyId(value);
        }
        // Other kinds store an index; text that isn't an integer is shown unchanged.
        int index;
        try {
            index = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return value;
        }
        String[] names = switch (kind) {
            case ICE, VALKYRIE -> ICE_NAMES;
            case SPACE_BODY -> SPACE_NAMES;
            case COAT -> COAT_NAMES;
            case DRAGON -> DRAGON_NAMES;
            case FACTOR -> FACTOR_NAMES;
            default -> null;
        };
        // Kinds with no name table, or out-of-range indices, show the raw number.
        return names != null && index >= 0 && index < names.length ? names[index] : value;
    }

    /**
     * UI presets are checked for any tab that isn't VFX; the item tab never reaches here, since
     * buildItemFields uses ItemShapes.
     */
    private List<DevParams.Spec> specs(DevElement element) {
        if (vfx()) {
            VfxPresets.Preset preset = VfxPresets.get(element.preset);
            return preset == null ? List.of() : preset.specs();
        }
        UiPresets.Preset preset = UiPresets.get(element.preset);
        return preset == null ? List.of() : preset.specs();
    }

    // endregion

    // region Rendering

    /** The rail rows for the current tab/mode, group headers included as non-addable rows. */
    private List<Row> leftRows() {
        // Rebuilt on every call, in render and in the click and scroll handlers, so the rows
        // always match the live search text and saved files.
        List<Row> rows = new ArrayList<>();
        // The filter is lower-cased once; matches compares it against the raw name and the
        // lower-cased pretty name.
        String filter = search.trim().toLowerCase(Locale.ROOT);
        // Saved names are filtered only off the item tab, because the item tab has no search box.
        if (savedMode) {
            for (String name : DevStorage.saved(kind())) {
                if (item() || filter.isEmpty() || name.toLowerCase(Locale.ROOT).contains(filter)) {
                    rows.add(new Row(name, "load", name, false));
                }
            }
            return rows;
        }
        if (item()) {
            for (ItemShapes.Shape shape : ItemShapes.addable()) {
                rows.add(new Row(UIBuilder.prettyId(shape.name()), "+", shape.name(), false));
            }
            return rows;
        }
        // Presets are grouped by category, and a group shows only if a preset matches, so empty
        // categories get no header. A header label is the enum name in title case, such as BODY to
        // "Body".
        if (vfx()) {
            for (VfxPresets.Category category : VfxPresets.Category.values()) {
                List<Row> group = new ArrayList<>();
                for (VfxPresets.Preset preset : VfxPresets.all()) {
                    if (preset.category() == category && matches(preset.name(), filter)) {
                        group.add(new Row(UIBuilder.prettyId(preset.name()), "+", preset.name(), false));
                    }
                }
                if (!group.isEmpty()) {
                    rows.add(new Row(category.name().charAt(0) + category.name().substring(1).toLowerCase(Locale.ROOT),
                            "", "", true));
                    rows.addAll(group);
                }
            }
        } else {
            // The UI tab groups by UiPresets.GROUPS in their order, with the group string as the
            // header.
            for (String group : UiPresets.GROUPS) {
                List<Row> found = new ArrayList<>();
                for (UiPresets.Preset preset : UiPresets.all()) {
                    if (preset.group().equals(group) && matches(preset.name(), filter)) {
                        found.add(new Row(UIBuilder.prettyId(preset.name()), "+", preset.name(), false));
                    }
                }
                if (!found.isEmpty()) {
                    rows.add(new Row(group, "", "", true));
                    rows.addAll(found);
                }
            }
        }
        return rows;
    }

    /**
     * Matches either form, so "fire bolt" finds a name shown as "Fire Bolt".
     */
    private static boolean matches(String name, String filter) {
        return filter.isEmpty() || name.contains(filter)
                || UIBuilder.prettyId(name).toLowerCase(Locale.ROOT).contains(filter);
    }

    // The vanilla dimmer is suppressed: the world stays visible behind the studio, and the UI tab
    // draws the layout itself.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The UI layout is drawn even when hidden, so hiding shows the layout alone. The -1
        // arguments go to renderAll as they stand.
        if (tab == Tab.UI) {
            UiStudio.renderAll(graphics, font, width, height, -1, -1);
        }
        // Hidden mode draws no panels; the world, or the item viewport drawn in render, fills the
        // screen.
        if (hidden) {
            return;
        }
        // Panels are drawn here, under the widgets super.render adds on top. The inspector panel
        // appears only with a selection, which matches buildInspector.
        graphics.fill(0, 0, width, TOP - 2, 0xD00B0F18);
        UIBuilder.panel(graphics, leftX(), listTop() - 2, leftX() + leftW(), leftBottom(), 0xFF2A3550, 0xD00F1524);
        UIBuilder.panel(graphics, elementX(), elementTop() - 16, elementX() + elementW(), elementBottom(), 0xFF2A3550,
                0xD00F1524);
        if (selected() != null) {
            UIBuilder.panel(graphics, inspectorX(), TOP, inspectorX() + inspectorW(), inspectorBottom(), 0xFF2A3550,
                    0xD00F1524);
        }
        if (item()) {
            UIBuilder.panel(graphics, viewLeft(), viewTopY(), viewRight(), viewBottom(), 0xFF2A3550, 0xFF05070C);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render is skipped here, so the background is drawn directly, then the viewport and
        // the hint. The status line moves up to stay clear of the hint.
        if (hidden) {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            if (item()) {
                placeEditor();
                editor.render(graphics, font, mouseX, mouseY);
            }
            UIBuilder.status(graphics, font, Component.literal("Studio hidden - press H to bring it back"),
                    width / 2, height - (item() ? 30 : 16), 0xFF9FB4CC);
            if (Util.getMillis() < statusUntil) {
                UIBuilder.status(graphics, font, statusText, width / 2, height - 44, 0xFFFFE45A);
            }
            return;
        }

        // Draws the background, then every registered widget.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Centred between x=250 and x=width-384.
        UIBuilder.title(graphics, font, title, (200 + 50 + width - 384) / 2, 8);

        renderPresets(graphics, mouseX, mouseY);
        renderElements(graphics, mouseX, mouseY);
        if (item()) {
            // The viewport renders after the lists and before the inspector labels and picker, so
            // those overlays stay on top of it.
            placeEditor();
            editor.render(graphics, font, mouseX, mouseY);
        }
        renderInspector(graphics, mouseX, mouseY);

        if (vfx()) {
            UIBuilder.label(graphics, font,
                    Component.literal("Speed " + VfxStudio.speed() + "x" + (VfxStudio.paused() ? "  (paused)" : "")),
                    leftX() + 4, height - 36, 0xFF9FB4CC);
        }
        // The picker is drawn last so it covers the inspector and viewport under it.
        if (picker != null) {
            picker.render(graphics, font);
        }
        // The status line shows until statusUntil, three seconds after status was last called.
        if (Util.getMillis() < statusUntil) {
            UIBuilder.status(graphics, font, statusText, width / 2, height - (item() ? 30 : 16), 0xFFFFE45A);
        }
    }

    /**
     * The scissor clips rows that the scroll offset pushes above or below the rail.
     */
    private void renderPresets(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.enableScissor(leftX(), listTop(), leftX() + leftW(), leftBottom());
        List<Row> rows = leftRows();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // leftList maps the row index to y with its scroll offset; mouseClicked reverses this
            // with indexAt.
            int y = leftList.rowY(i, listTop());
            if (row.header()) {
                UIBuilder.section(graphics, font, Component.literal(row.label()), leftX() + 4, leftX() + leftW() - 4,
                        y + 2);
            } else {
                UIBuilder.row(graphics, font, leftX(), y, leftX() + leftW(), ROW, row.label(), row.detail(), false,
                        mouseX, mouseY, listTop());
            }
        }
        // With no rows, an empty-state line is shown: "Nothing saved yet" in saved mode, "No
        // matches" otherwise.
        if (rows.isEmpty()) {
            UIBuilder.label(graphics, font, Component.literal(savedMode ? "Nothing saved yet" : "No matches"),
                    leftX() + 4, listTop() + 2, 0xFF9FB4CC);
        }
        graphics.disableScissor();
    }

    /**
     * Each element row leaves its last 14 px for the visibility eye, which mouseClicked treats as
     * a separate button.
     */
    private void renderElements(GuiGraphics graphics, int mouseX, int mouseY) {
        List<DevElement> elements = elements();
        UIBuilder.section(graphics, font, Component.literal((item() ? "Parts (" : "Elements (") + elements.size() + ")"),
                elementX() + 4, elementX() + elementW() - 4, elementTop() - 12);
        graphics.enableScissor(elementX(), elementTop(), elementX() + elementW(), elementBottom());
        int right = elementX() + elementW();
        for (int i = 0; i < elements.size(); i++) {
            DevElement element = elements.get(i);
            int y = elementList.rowY(i, elementTop());
            UIBuilder.row(graphics, font, elementX(), y, right - 14, ROW, element.id, element.preset,
                    element.id.equals(selectedId), mouseX, mouseY, elementTop());
            // The eye is highlighted when hovered, showing that a click there toggles visibility
            // instead of selecting.
            boolean hot = mouseX >= right - 14 && mouseX < right && mouseY >= y && mouseY < y + ROW;
            graphics.drawCenteredString(font, element.visible ? "\u25c9" : "\u25cb", right - 7, y + 2,
                    hot ? 0xFFFFE45A : (element.visible ? 0xFFE8F2FF : 0xFF9FB4CC));
        }
        if (elements.isEmpty()) {
            UIBuilder.label(graphics, font, Component.literal(item() ? "Pick a shape above" : "Pick a preset on the left"),
                    elementX() + 4, elementTop() + 2, 0xFF9FB4CC);
        }
        graphics.disableScissor();
    }

    /**
     * Only the labels and colour swatches are drawn here; the boxes and buttons come from the
     * widgets buildInspector registered.
     */
    private void renderInspector(GuiGraphics graphics, int mouseX, int mouseY) {
        DevElement element = selected();
        if (element == null) {
            return;
        }
        String heading;
        if (item()) {
            // Item parts show vertex and face counts of their mesh; other tabs show the preset's
            // category, or "ui".
            ItemMesh mesh = ItemStudio.mesh(element);
            heading = UIBuilder.prettyId(element.preset) + "  \u00b7  " + mesh.verts.size() + " verts  \u00b7  "
                    + mesh.faces.size() + " faces";
        } else {
            String category = vfx() && VfxPresets.get(element.preset) != null
                    ? VfxPresets.get(element.preset).category().name().toLowerCase(Locale.ROOT) : "ui";
            heading = UIBuilder.prettyId(element.preset) + "  \u00b7  " + category;
        }
        UIBuilder.label(graphics, font, Component.literal(font.plainSubstrByWidth(heading, inspectorW() - 8)),
                inspectorX() + 4, TOP + 4, 0xFFE8F2FF);
        // Clipped below the heading strip so rows scrolled up don't cover it.
        graphics.enableScissor(inspectorX(), inspectorTop() + HEADER_ROW, inspectorX() + inspectorW(), inspectorBottom());
        // Same grid as buildInspector (inspectorTop+16), so each label lines up with its widget.
        int y = inspectorTop() + HEADER_ROW + 2 - inspectorScroll;
        for (Entry entry : entries) {
            if (entry.section() != null) {
                UIBuilder.section(graphics, font, Component.literal(entry.section()), inspectorX() + 4,
                        inspectorX() + inspectorW() - 4, y + 3);
                y += HEADER_ROW;
                continue;
            }
            Field field = entry.field();
            // Number labels get a ↔ mark and turn yellow when hovered or while dragged, since a
            // drag on the label column scrubs the value.
            boolean scrubbable = field.control() == Control.NUMBER || field.control() == Control.INT;
            boolean hot = scrubbable && mouseX >= inspectorX() && mouseX < inspectorX() + labelW()
                    && mouseY >= y && mouseY < y + 16;
            int color = (field == scrubbing || hot) ? 0xFFFFE45A : 0xFF9FB4CC;
            String text = (scrubbable ? "\u2194 " : "") + field.label();
            UIBuilder.label(graphics, font, Component.literal(font.plainSubstrByWidth(text, labelW() - 4)),
                    inspectorX() + 4, y + 4, color);
            // Colour rows draw their swatch inside the picker button's area, showing the current
            // parsed colour.
            if (field.control() == Control.COLOR || field.control() == Control.ARGB) {
                UIBuilder.swatch(graphics, inspectorX() + labelW() + 4, y + 2, 12,
                        DevParams.parseColor(field.get().get()));
            }
            y += FIELD_ROW;
        }
        graphics.disableScissor();
    }

    /**
     * The 16 px start offset plus each row's height; mouseScrolled uses it to bound the scroll.
     */
    private int contentHeight() {
        int total = 16;
        for (Entry entry : entries) {
            total += entry.section() != null ? HEADER_ROW : FIELD_ROW;
        }
        return total;
    }

    /**
     * labelOnly limits hits to the label column, for scrub starts; otherwise the whole row except
     * the reset column counts, for wheel steps.
     */
    private Field fieldAt(double mouseX, double mouseY, boolean labelOnly) {
        // Clicks above the heading strip or outside the panel are not on a field.
        if (selected() == null || mouseX < inspectorX()
                || mouseX >= inspectorX() + (labelOnly ? labelW() : inspectorW() - 22)
                || mouseY < inspectorTop() + HEADER_ROW || mouseY >= inspectorBottom()) {
            return null;
        }
        // Walks the same grid as buildInspector so a hit matches the drawn row; headers take space
        // but are never returned.
        int y = inspectorTop() + HEADER_ROW + 2 - inspectorScroll;
        for (Entry entry : entries) {
            int height = entry.section() != null ? HEADER_ROW : FIELD_ROW;
            if (entry.field() != null && mouseY >= y && mouseY < y + 16) {
                return entry.field();
            }
            y += height;
        }
        return null;
    }

    // endregion

    // region Input

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A live editor tool takes every click, even outside the viewport, until it ends.
        if (item() && editor.busy()) {
            return editor.mouseClicked(mouseX, mouseY, button);
        }
        if (hidden) {
            if (item()) {
                placeEditor();
                return editor.mouseClicked(mouseX, mouseY, button);
            }
            return false;
        }
        // A click inside the picker is handled there; a click outside closes it and then goes on
        // as a normal click.
        if (picker != null) {
            if (picker.mouseClicked(mouseX, mouseY)) {
                return true;
            }
            picker = null;
        }

        // A left press on a number label starts a scrub. This runs before the widgets are asked,
        // so the label column never reaches them.
        if (button == 0) {
            Field field = fieldAt(mouseX, mouseY, true);
            if (field != null && (field.control() == Control.NUMBER || field.control() == Control.INT)) {
                scrubbing = field;
                scrubCarry = 0;
                return true;
            }
        }

        // Widgets are asked before the viewport and lists, so buttons over those areas win.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // The viewport comes after the widgets, so toolbar buttons lying over it still take their
        // clicks.
        if (item() && editor.contains(mouseX, mouseY)) {
            setFocused(null); // clicking the viewport drops text focus so editor keys reach it
            return editor.mouseClicked(mouseX, mouseY, button);
        }
        if (button != 0) {
            return false;
        }

        // Only the left button reaches the lists. A header row or a click past the last row is
        // ignored.
        if (mouseX >= leftX() && mouseX < leftX() + leftW() && mouseY >= listTop() && mouseY < leftBottom()) {
            int index = leftList.indexAt(mouseY, listTop());
            List<Row> rows = leftRows();
            if (index >= 0 && index < rows.size() && !rows.get(index).header()) {
                if (savedMode) {
                    load(rows.get(index).key());
                } else {
                    add(rows.get(index).key());
                }
                return true;
            }
        }

        int right = elementX() + elementW();
        if (mouseX >= elementX() && mouseX < right && mouseY >= elementTop() && mouseY < elementBottom()) {
            int index = elementList.indexAt(mouseY, elementTop());
            List<DevElement> elements = elements();
            if (index >= 0 && index < elements.size()) {
                DevElement element = elements.get(index);
                // The eye column toggles visibility and records a snapshot. A click on the row
                // body selects it, and clicking the selected row keeps its scroll.
                if (mouseX >= right - 14) {
                    remember(null);
                    element.visible = !element.visible;
                } else if (!element.id.equals(selectedId)) {
                    selectedId = element.id;
                    inspectorScroll = 0;
                }
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }

    /**
     * An editor drag comes first, then the picker's sliders, then a scrub.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (item() && editor.dragging()) {
            return editor.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        if (picker != null && picker.mouseDragged(mouseX, mouseY)) {
            return true;
        }

        if (scrubbing != null && button == 0) {
            // Shift multiplies each step by 10 and Ctrl by 0.1.
            double multiplier = hasShiftDown() ? 10 : hasControlDown() ? 0.1 : 1;
            // Two pixels of horizontal drag make one step. Casting to int truncates towards zero:
            // a drag of 3 px gives carry 1.5, one step, and 0.5 left over; a leftward drag works
            // the same with negatives.
            scrubCarry += dragX * 0.5;
            int steps = (int) scrubCarry;
            if (steps != 0) {
                scrubCarry -= steps;
                // The "scrub" merge key makes one drag a single undo step.
                adjust(scrubbing, steps * multiplier, "scrub");
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The picker always gets the release so a slider drag ends even when the mouse is let go
        // outside it.
        if (picker != null) {
            picker.mouseReleased();
        }
        // Ending a scrub rebuilds the widgets so the box text and the reset button match the
        // stored value.
        if (scrubbing != null && button == 0) {
            scrubbing = null;
            rebuildWidgets(); // retext the box from exact values
            return true;
        }
        if (item() && editor.dragging()) {
            return editor.mouseReleased(mouseX, mouseY, button);
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * The editor sees every move on the item tab, for hover highlights, before the widgets do.
     */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (item()) {
            editor.mouseMoved(mouseX, mouseY);
        }
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over the viewport, or anywhere when hidden, the wheel goes to the editor, whatever its
        // own handling returns.
        if (item() && (hidden || editor.contains(mouseX, mouseY))) {
            return editor.scroll(mouseX, mouseY, scrollY);
        }
        if (hidden) {
            return false;
        }
        // Wheel over a number row steps it by one step per notch, in the wheel's direction, with
        // the same Shift/Ctrl multipliers as scrubbing.
        Field field = fieldAt(mouseX, mouseY, false);
        if (field != null && (field.control() == Control.NUMBER || field.control() == Control.INT)) {
            double multiplier = hasShiftDown() ? 10 : hasControlDown() ? 0.1 : 1;
            adjust(field, Math.signum(scrollY) * multiplier, "wheel");
            return true;
        }
        // Anywhere else right of the inspector's left edge, the wheel scrolls the inspector by 36
        // px per notch.
        if (mouseX >= inspectorX() && selected() != null) {
            // The bound keeps the last row in view: scrolling stops once content minus the visible
            // height is reached, and short content can't scroll.
            int max = Math.max(0, contentHeight() - (inspectorBottom() - inspectorTop() - 16));
            inspectorScroll = Mth.clamp(inspectorScroll - (int) (scrollY * FIELD_ROW * 2), 0, max);
            rebuildWidgets();
            return true;
        }
        if (mouseX >= leftX() && mouseX < leftX() + leftW() && mouseY >= listTop() && mouseY < leftBottom()) {
            leftList.scroll(scrollY, leftRows().size(), leftBottom() - listTop());
            return true; // consumed even at the end, so the viewport doesn't zoom under the scroll
        }
        // The element area includes its 16 px header strip above elementTop.
        if (mouseX >= elementX() && mouseX < elementX() + elementW() && mouseY >= elementTop() - 16) {
            elementList.scroll(scrollY, elements().size(), elementBottom() - elementTop());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Steps a number field by a (scaled, rounded) number of its step size. */
    private void adjust(Field field, double steps, String source) {
        // The merge key joins back-to-back steps on the same field from the same source into one
        // undo step.
        remember(source + ":" + selectedId + ":" + field.key());
        // A Ctrl-wheel step of 0.1 on an INT field becomes ±1, since Math.round would otherwise
        // send the value back where it was.
        if (field.control() == Control.INT && Math.abs(steps) < 1) {
            steps = Math.signum(steps); // a fraction of a whole step would round straight back
        }
        // Steps are measured from the current stored value.
        double value = parse(field.get().get()) + steps * field.step();
        // INT values round to whole numbers. Other values round to a tenth of the step: step 0.1
        // from 1.23 gives 1.33, which lands on the 0.01 grid.
        String text = field.control() == Control.INT
                ? String.valueOf(Math.round(value))
                : DevParams.trim(Math.round(value / (field.step() * 0.1)) * field.step() * 0.1);
        field.set().accept(text);
        // The box is given the new text directly; no rebuild happens during a scrub.
        EditBox box = fields.get(field.key());
        if (box != null) {
            box.setValue(text);
        }
    }

    /**
     * The picker opens left of the inspector, near its row, and is clamped so it fits on screen.
     */
    private void openPicker(Field field, int rowY) {
        boolean alpha = field.control() == Control.ARGB;
        int x = inspectorX() - UIBuilder.ColorPicker.width(alpha) - 4;
        int y = Mth.clamp(rowY - 20, TOP, height - UIBuilder.ColorPicker.height() - 6);
        int argb = DevParams.parseColor(field.get().get());
        // RGB fields ignore alpha, so full opacity is set before opening and the alpha is dropped
        // again when written back as #RRGGBB.
        if (!alpha) {
            argb |= 0xFF000000;
        }
        // Each picker change writes through the field and the matching box, under a "picker:"
        // merge key so one picker session is one undo step.
        picker = new UIBuilder.ColorPicker(x, y, argb, alpha, colour -> {
            remember("picker:" + selectedId + ":" + field.key());
            String text = alpha
                    ? String.format(Locale.ROOT, "#%08X", colour)
                    : String.format(Locale.ROOT, "#%06X", colour & 0xFFFFFF);
            field.set().accept(text);
            EditBox box = fields.get(field.key());
            if (box != null) {
                box.setValue(text);
            }
        });
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Read before any handling: shortcuts still work while typing, but the plain keys H,
        // Delete and the editor keys don't.
        boolean typing = getFocused() instanceof EditBox;

        // A live editor tool gets keys even before Escape closes the picker.
        if (item() && editor.busy()) {
            return editor.keyPressed(keyCode); // a tool is live: it takes every key
        }
        // Escape with the picker open closes only the picker, not the screen.
        if (keyCode == InputConstants.KEY_ESCAPE && picker != null) {
            picker = null;
            return true;
        }
        // Enter in the rename box applies the name; in other boxes it goes on to the widgets.
        if (typing && getFocused() == nameField
                && (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER)) {
            applyRename();
            return true;
        }
        // Ctrl shortcuts work even with a text box focused. Ctrl+Shift+Z is a second redo key.
        if (hasControlDown()) {
            switch (keyCode) {
                case InputConstants.KEY_Z -> {
                    if (hasShiftDown()) {
                        redo();
                    } else {
                        undo();
                    }
                    return true;
                }
                case InputConstants.KEY_Y -> {
                    redo();
                    return true;
                }
                case InputConstants.KEY_S -> {
                    save();
                    return true;
                }
                case InputConstants.KEY_E -> {
                    export();
                    return true;
                }
                case InputConstants.KEY_P -> {
                    create();
                    return true;
                }
                case InputConstants.KEY_D -> {
                    duplicateSelected();
                    return true;
                }
            }
        }

        // Plain keys go to the item editor when no box is focused. H is held back so it always
        // toggles hiding, and the editor gets first refusal before Delete.
        if (!typing && item() && !hasControlDown() && keyCode != InputConstants.KEY_H
                && editor.keyPressed(keyCode)) {
            return true;
        }

        if (!typing) {
            if (keyCode == InputConstants.KEY_H) {
                toggleHidden();
                return true;
            }
            // Delete removes the selected element only while the panels are shown; on the item tab
            // the editor may already have taken it for its own selection.
            if (keyCode == InputConstants.KEY_DELETE && !hidden) {
                removeSelected();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Hides the panels so the world (or the item viewport) shows alone; {@code H} brings them back. */
    private void toggleHidden() {
        hidden = !hidden;
        // The picker is dropped because hidden mode draws it nowhere and its inspector row
        // disappears.
        picker = null;
        rebuildWidgets();
    }

    // endregion

    // region Actions

    private void switchTab(Tab next) {
        // A new tab drops the selection, rail mode, scrolls, picker and editor state, since they
        // belong to the old tab's scene.
        tab = next;
        selectedId = null;
        inspectorScroll = 0;
        savedMode = false;
        picker = null;
        leftList.reset();
        elementList.reset();
        editor.reset();
        rebuildWidgets();
    }

    private void undo() {
        // Each tab keeps its own history. A null result means there is no step in that direction,
        // and the scene is left alone.
        List<DevElement> previous = DevHistory.of(kind()).undo(elements());
        if (previous == null) {
            status("Nothing to undo");
            return;
        }
        replaceAll(previous);
        editor.reset();
        status("Undone");
        rebuildWidgets();
    }

    /**
     * Same flow as undo, in the other direction on the same history.
     */
    private void redo() {
        List<DevElement> next = DevHistory.of(kind()).redo(elements());
        if (next == null) {
            status("Nothing to redo");
            return;
        }
        replaceAll(next);
        editor.reset();
        status("Redone");
        rebuildWidgets();
    }

    private void add(String presetName) {
        // Nothing is added without a player; VFX placement needs one, and the check is shared by
        // all tabs.
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        if (item()) {
            // Unknown preset names are ignored, and no snapshot is taken for them.
            ItemShapes.Shape shape = ItemShapes.get(presetName);
            if (shape == null) {
                return;
            }
            remember(null); // the new part is new geometry, not a nudge on an old one
            // New parts start at (8,8,8) and become the selection.
            selectedId = ItemStudio.add(ItemStudio.nextId(presetName), shape, new Vec3(8, 8, 8)).id;
            editor.reset();
        } else if (vfx()) {
            VfxPresets.Preset preset = VfxPresets.get(presetName);
            if (preset == null) {
                return;
            }
            remember(null);
            // Body presets sit at the origin; the rest go where the player is looking.
            Vec3 anchor = preset.category() == VfxPresets.Category.BODY ? Vec3.ZERO : lookPoint(player);
            // The id from nextId becomes the selection; the facing starts along the player's view.
            selectedId = VfxStudio.add(VfxStudio.nextId(presetName), preset, anchor, player.getLookAngle()).id;
        } else {
            UiPresets.Preset preset = UiPresets.get(presetName);
            if (preset == null) {
                return;
            }
            remember(null);
            selectedId = UiStudio.add(UiStudio.nextId(presetName), preset).id;
        }
        // The new element is selected with its inspector at the top, and the status line names it.
        inspectorScroll = 0;
        status("Added " + selectedId);
        rebuildWidgets();
    }

    private void applyRename() {
        DevElement element = selected();
        if (element == null || nameField == null) {
            return;
        }
        // Spaces become underscores, so "my fx" becomes "my_fx". Unchanged text returns before any
        // snapshot is taken.
        String next = nameField.getValue().trim().replace(' ', '_');
        if (next.equals(element.id)) {
            return;
        }
        remember(null); // a rename is its own edit, not a nudge on the last one
        // The store decides whether the name is allowed; on failure the selection keeps the old
        // id.
        boolean renamed = switch (tab) {
            case VFX -> VfxStudio.rename(element.id, next);
            case UI -> UiStudio.rename(element.id, next);
            case ITEM -> ItemStudio.rename(element.id, next);
        };
        if (renamed) {
            selectedId = next;
            status("Renamed to " + next);
        } else {
            status("That name is taken or empty");
        }
        rebuildWidgets();
    }

    private void removeSelected() {
        if (selectedId == null) {
            return;
        }
        // The snapshot is taken before the store is asked. The selection clears only when removal
        // succeeds.
        remember(null);
        boolean removed = switch (tab) {
            case VFX -> VfxStudio.remove(selectedId);
            case UI -> UiStudio.remove(selectedId);
            case ITEM -> ItemStudio.remove(selectedId);
        };
        if (removed) {
            status("Removed " + selectedId);
            selectedId = null;
            rebuildWidgets();
        }
    }

    private void duplicateSelected() {
        DevElement element = selected();
        if (element == null) {
            return;
        }
        remember(null);
        // The copy gets the next free id for its preset.
        String id = switch (tab) {
            case VFX -> VfxStudio.nextId(element.preset);
            case UI -> UiStudio.nextId(element.preset);
            case ITEM -> ItemStudio.nextId(element.preset);
        };
        // One nudge apart, so the copy never hides directly on the original.
        DevElement copy = element.copy(id);
        // One nudge apart, so the clone is never invisibly on top of the original.
        switch (tab) {
            case VFX -> copy.anchor = copy.anchor.add(1, 0, 0);
            case UI -> {
                // UI elements are shifted 8 pixels right and down through their "x" and "y"
                // values, read as integers.
                copy.values.put("x", String.valueOf(copy.params().i("x") + 8));
                copy.values.put("y", String.valueOf(copy.params().i("y") + 8));
            }
            case ITEM -> copy.anchor = copy.anchor.add(1, 0, 0);
        }
        // The copy is appended to the list the store returned and the list is written back, so it
        // lands last and then becomes the selection.
        List<DevElement> all = elements();
        all.add(copy);
        replaceAll(all);
        selectedId = id;
        status("Duplicated as " + id);
        rebuildWidgets();
    }

    /**
     * look=true moves to the looked-at point and false moves to the player's feet; either way the
     * facing becomes the player's view direction.
     */
    private void place(boolean look) {
        DevElement element = selected();
        Player player = Minecraft.getInstance().player;
        if (element == null || player == null) {
            return;
        }
        remember(null);
        element.anchor = look ? lookPoint(player) : player.position();
        element.facing = player.getLookAngle();
        status("Moved " + element.id);
        rebuildWidgets();
    }

    /** Drops the item in the world where the player is looking, one block wide. */
    private void placeItem() {
        // No snapshot: the preview position is not scene data.
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Raised half a block from the looked-at point.
        ItemStudio.place(lookPoint(player).add(0, 0.5, 0));
        status("Item preview placed where you're looking");
        rebuildWidgets();
    }

    /**
     * Only the facing changes; the anchor stays.
     */
    private void aim() {
        DevElement element = selected();
        Player player = Minecraft.getInstance().player;
        if (element == null || player == null) {
            return;
        }
        remember(null);
        element.facing = player.getLookAngle();
        status("Aimed " + element.id + " along your view");
        rebuildWidgets();
    }

    /**
     * Moves the anchor along one world axis; the nudge buttons pass ±0.5.
     */
    private void nudge(int axis, double step) {
        DevElement element = selected();
        if (element == null) {
            return;
        }
        remember("nudge:" + element.id); // back-to-back nudges merge into one edit
        // Only the chosen component gets the step; the other two add 0.
        element.anchor = element.anchor.add(axis == 0 ? step : 0, axis == 1 ? step : 0, axis == 2 ? step : 0);
        rebuildWidgets();
    }

    /**
     * The snapshot comes first, so Ctrl+Z brings back the whole scene.
     */
    private void clearAll() {
        remember(null);
        switch (tab) {
            case VFX -> VfxStudio.clear();
            case UI -> UiStudio.clear();
            case ITEM -> ItemStudio.clear();
        }
        selectedId = null;
        editor.reset();
        status("Cleared every " + kind().toUpperCase(Locale.ROOT) + " element (Ctrl+Z to undo)");
        rebuildWidgets();
    }

    /**
     * On failure the IOException message goes to the status line. Either way the rebuild picks up
     * the saved list.
     */
    private void save() {
        try {
            DevStorage.save(kind(), fileName, elements());
            status("Saved '" + fileName + "'");
        } catch (IOException e) {
            status("Couldn't save: " + e.getMessage());
        }
        rebuildWidgets(); // the saved list grew
    }

    /**
     * The snapshot and scene change happen only after the load returns, so a failed load leaves
     * the scene and history as they were.
     */
    private void load(String name) {
        try {
            List<DevElement> loaded = DevStorage.load(kind(), name);
            // Any RuntimeException from loading is caught too and shown only as a status line.
            remember(null);
            replaceAll(loaded);
            fileName = name;
            selectedId = null;
            editor.reset();
            status("Loaded '" + name + "' (" + loaded.size() + " elements)");
        } catch (IOException | RuntimeException e) {
            status("Couldn't load '" + name + "'");
        }
        rebuildWidgets();
    }

    /**
     * Copies builder code for the selected element (or every element) to the clipboard; items
     * export as {@code meshPart} calls.
     */
    private void export() {
        // Exports just the selected element when there is one, otherwise every element on the tab.
        DevElement element = selected();
        List<DevElement> targets = element != null ? List.of(element) : elements();
        if (targets.isEmpty()) {
            status("Nothing to export");
            return;
        }
        String code = switch (tab) {
            case VFX -> DevStorage.exportVfx(targets);
            case UI -> DevStorage.exportUi(targets);
            case ITEM -> DevStorage.exportItemParts(targets);
        };
        // Copies the code to the system clipboard; nothing is written to disk, unlike create.
        Minecraft.getInstance().keyboardHandler.setClipboard(code);
        status("Copied " + targets.size() + (item() ? " part(s) as meshPart calls" : " element(s) as builder code"));
    }

    /** Turns the selected VFX element to point straight up - flat shapes lie on the ground. */
    private void faceUp() {
        // The up vector shows in the inspector as pitch -90.
        DevElement element = selected();
        if (element == null) {
            return;
        }
        remember(null);
        element.facing = new Vec3(0, 1, 0);
        status("Turned " + element.id + " to face up");
        rebuildWidgets();
    }

    /** Turns the whole layout into real builder code, on the clipboard and on disk. */
    private void create() {
        // Make always uses every element; only the VFX preset also takes a centre element, the
        // selection or else the first element.
        List<DevElement> all = elements();
        if (all.isEmpty()) {
            status(item() ? "Add some parts first" : "Add some elements first");
            return;
        }
        String code = switch (tab) {
            // The file-box name is passed to every export and to saveExport.
            case VFX -> DevStorage.exportVfxPreset(fileName, all, selected() != null ? selected() : all.get(0));
            case UI -> DevStorage.exportUiScreen(fileName, all);
            case ITEM -> DevStorage.exportItem(fileName, all);
        };
        String what = switch (tab) {
            case VFX -> "Preset";
            case UI -> "Screen";
            case ITEM -> "Item";
        };
        // The clipboard copy happens before the file save, so a failed save still leaves the code
        // on the clipboard.
        Minecraft.getInstance().keyboardHandler.setClipboard(code);
        try {
            DevStorage.saveExport(fileName, code);
            status(what + " '" + fileName + "' copied and saved to trnightmare_dev/exports");
        } catch (IOException e) {
            status(what + " copied (couldn't save: " + e.getMessage() + ")");
        }
    }

    /**
     * Picks up to 64 blocks ahead. On a miss it uses a point 8 blocks out along the view from the
     * eyes, so a result always exists.
     */
    private static Vec3 lookPoint(Player player) {
        HitResult hit = player.pick(64, 1, false);
        return hit.getType() != HitResult.Type.MISS
                ? hit.getLocation()
                : player.getEyePosition().add(player.getLookAngle().scale(8));
    }

    /**
     * Static so the editor host and instance code share one status line; a new message replaces
     * the old one and restarts its three seconds.
     */
    private static void status(String text) {
        statusText = Component.literal(text);
        statusUntil = Util.getMillis() + 3000;
    }

    // endregion
}
