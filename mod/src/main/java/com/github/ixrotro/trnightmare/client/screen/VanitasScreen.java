/*
 * Runs a Minecraft screen that does not pause the game: the server-sent snapshot goes into one
 * shared VanitasState, which every panel is built around, and the panels float between a top bar
 * and a bottom dock. Each frame, render advances the fade and collapse animations and draws panels
 * from back to front. It also records the hit and drag regions that VanitasUi reports for each
 * panel and for the dock. The mouse handlers then test those recorded regions, so input always
 * acts on what the previous frame drew. Panel position, open state, collapse state and stacking
 * order are saved to VanitasLayout as screen fractions, with a separate record for each column
 * count.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.client.screen.vanitas.VanitasDesignerPanel;
import com.github.ixrotro.trnightmare.client.screen.vanitas.VanitasLayout;
import com.github.ixrotro.trnightmare.client.screen.vanitas.VanitasPanel;
import com.github.ixrotro.trnightmare.client.screen.vanitas.VanitasPanels;
import com.github.ixrotro.trnightmare.client.screen.vanitas.VanitasPreviewPanel;
import com.github.ixrotro.trnightmare.client.screen.vanitas.VanitasState;
import com.github.ixrotro.trnightmare.client.screen.vanitas.VanitasTheme;
import com.github.ixrotro.trnightmare.client.screen.vanitas.VanitasUi;
import com.github.ixrotro.trnightmare.network.play2client.VanitySnapshotPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * 준비실 — 모드리스 데이터 실험대.
 * 게임은 일시정지되지 않으며, 패널은 자유롭게 열고 닫고 끌어다 놓을 수 있다.
 */
public class VanitasScreen extends Screen {

    /**
     * Heights of the top bar and the bottom dock; panels are clamped, and topAt only finds panels,
     * inside the band between them.
     */
    private static final int TOP = 17;
    private static final int BOTTOM = 16;
    /** 3열로 펼칠 폭. */
    private static final int WIDE_W = 460;
    /** 2열로 펼칠 폭. */
    private static final int SINGLE_W = 280;
    /** 결과 통보 표시 시간(ms). */
    private static final long NOTICE_MS = 4000;

    /**
     * Single state object passed to every panel constructor, so panels see each other's changes
     * through it.
     */
    private final VanitasState state = new VanitasState();
    /**
     * Kept in construction order; stacking is held separately in each panel's order field, and the
     * list index is only the default order.
     */
    private final List<VanitasPanel> panels = new ArrayList<>();
    /**
     * Rebuilt on every renderPanel call and read by handleClick, so a click can only reach regions
     * that were drawn in the last frame.
     */
    private final Map<VanitasPanel, List<VanitasUi.Hit>> panelHits = new HashMap<>();
    private final Map<VanitasPanel, List<VanitasUi.Drag>> panelDrags = new HashMap<>();
    /**
     * Regions of the top bar and dock, collected by renderDock and tested before any panel.
     */
    private final List<VanitasUi.Hit> dockHits = new ArrayList<>();

    private VanitasUi ui;
    private EditBox nameBox;
    /**
     * Drives animation time and the 40-tick send cadence in tick.
     */
    private int ticks;
    /** 프레임 시간 측정. */
    private long lastNanos;
    /** 화면 개방 페이드. */
    private float openAnim;

    /**
     * Panel being moved by its title bar; dragOffX/Y keep the grab point under the cursor.
     * activeDrag is a slider region captured on press, and handleClick sets at most one of the
     * two.
     */
    private @Nullable VanitasPanel dragging;
    private int dragOffX, dragOffY;
    private @Nullable VanitasUi.Drag activeDrag;
    /**
     * Filled during render by whichever element is hovered, and drawn last, above everything.
     */
    private final List<Component> tooltip = new ArrayList<>();
    /** 마지막 레이아웃 기준 열 개수. 가용 폭에 따라 1/2/3열. */
    private int layoutCols = 3;

    /**
     * Fills the state from the snapshot before choosing the first buildable picks, since that
     * choice reads the accepted data.
     */
    public VanitasScreen(CompoundTag snapshot) {
        super(Component.translatable("trnightmare.vanity.vanitas.title"));
        state.accept(snapshot);
        // 첫 진입 시 만들 수 있는 첫 선택을 고른다.
        state.picks = state.firstBuildable();
    }

    /** 상태 갱신 패킷 수신. 화면이 열려 있으면 반영하고, 아니면 요청 시 새로 연다. */
    public static void receive(VanitySnapshotPacket packet) {
        // An already open screen keeps its panels and layout and only takes the new data; a closed
        // screen is opened only when the packet asks for it.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof VanitasScreen screen) {
            screen.state.accept(packet.data());
        } else if (packet.open()) {
            mc.setScreen(new VanitasScreen(packet.data()));
        }
    }

    @Override
    protected void init() {
        // init runs on first open and again on every resize, so everything built here must survive
        // being rebuilt.
        ui = new VanitasUi(font);
        // Carries typed text across a resize; the first init falls back to the name held in state.
        String previous = nameBox != null ? nameBox.getValue() : state.name;
        nameBox = new EditBox(font, 0, 0, 100, 9, Component.translatable("trnightmare.vanity.builder.name"));
        nameBox.setMaxLength(32);
        nameBox.setBordered(false);
        nameBox.setTextColor(0xFFF4E6E7);
        nameBox.setValue(previous);

        // The list is empty only on the first init; later calls keep the same panel objects.
        if (panels.isEmpty()) {
            // 최초 생성: 패널은 투명하게 시작해 서서히 나타난다.
            panels.add(new VanitasPanels.Sources(state));
            panels.add(new VanitasPanels.Components(state));
            panels.add(new VanitasPanels.Builder(state, nameBox));
            panels.add(new VanitasDesignerPanel(state));
            panels.add(new VanitasPreviewPanel(state));
            panels.add(new VanitasPanels.Analysis(state));
            panels.add(new VanitasPanels.Creations(state));
            panels.add(new VanitasPanels.Templates(state));
            panels.add(new VanitasPanels.Forge(state));
            panels.add(new VanitasPanels.Spells(state));
            panels.add(new VanitasPanels.Skill(state));
            // Every panel starts fully transparent and fades in through render.
            for (VanitasPanel p : panels) p.anim = 0f;
        } else {
            // 재초기화: 이름 상자가 새로 만들어졌으므로 배합 패널을 다시 묶는다.
            VanitasPanels.Builder builder = (VanitasPanels.Builder) find("builder");
            panels.set(panels.indexOf(builder), rebuildBuilder(builder)); // 이름 상자를 새것으로
        }
        // Positions come back from saved entries or defaults, recomputed for the current size;
        // in-memory positions from before a resize are not kept.
        applyLayout(false);
    }

    /** 배합 패널의 이름 입력란만 새 EditBox에 다시 묶는다. 위치·상태는 그대로 이어받는다. */
    private VanitasPanel rebuildBuilder(VanitasPanel old) {
        // Copies geometry, visibility, collapse and animation values so the swap is invisible on
        // screen.
        VanitasPanels.Builder fresh = new VanitasPanels.Builder(state, nameBox);
        fresh.x = old.x;
        fresh.y = old.y;
        fresh.w = old.w;
        fresh.h = old.h;
        fresh.open = old.open;
        fresh.collapsed = old.collapsed;
        fresh.collapseAnim = old.collapseAnim;
        fresh.order = old.order;
        fresh.anim = old.anim;
        return fresh;
    }

    private @Nullable VanitasPanel find(String id) {
        // Linear search by id; returns null when no panel has that id.
        for (VanitasPanel p : panels) if (p.id.equals(id)) return p;
        return null;
    }

    /** 패널의 기본(초기) 배치. */
    private record Rect(int x, int y, int w, int h, boolean open) {}

    /** 가용 폭에 따른 열 개수: 3열/2열/1열. */
    private int columns() {
        // For example, width 500 gives 3 columns, 300 gives 2, and 250 gives 1.
        return width >= WIDE_W ? 3 : (width >= SINGLE_W ? 2 : 1);
    }

    /** 레이아웃 저장 키. 열 개수마다 따로 저장된다. */
    private String layoutKey(VanitasPanel p) {
        // The three-column layout uses the bare id and the others are prefixed, for example
        // "c2:builder", so each column count keeps its own saved layout.
        return layoutCols == 3 ? p.id : ("c" + layoutCols + ":" + p.id);
    }

    /** 좁은 화면용 1/2열 기본 배치. */
    private Map<String, Rect> compactDefaults(int top, int areaH) {
        // With width 300: two is true, colW = (300-12)/2 = 144 and rx = 4+144+4 = 152. Below 280,
        // rx equals lx, everything stacks in one column, and sources and creations start closed.
        boolean two = width >= SINGLE_W;
        int colW = two ? (width - 12) / 2 : width - 8;
        int lx = 4;
        int rx = two ? lx + colW + 4 : lx;
        int buildH = areaH * 58 / 100;
        int half = areaH / 2;
        Map<String, Rect> out = new HashMap<>();
        // 좌열: 설계 조립.
        out.put("builder", new Rect(lx, top, colW, buildH, true));
        out.put("designer", new Rect(lx, top + buildH + 4, colW, areaH - buildH - 4, true));
        // 우열: 재료·제작 기록 + 숨김 패널.
        out.put("sources", new Rect(rx, top, colW, half, two));
        out.put("creations", new Rect(rx, top + half + 4, colW, areaH - half - 4, two));
        // Panels that start closed are offset by 8, 16 or 24 pixels so they do not open exactly on
        // top of each other.
        out.put("preview", new Rect(rx, top, colW, areaH * 62 / 100, false));
        out.put("analysis", new Rect(rx, top + 8, colW, areaH - 8, false));
        out.put("components", new Rect(rx, top + 16, colW, areaH - 16, false));
        out.put("templates", new Rect(rx, top + 24, colW, areaH * 60 / 100, false));
        out.put("forge", new Rect(rx, top + 8, colW, areaH * 70 / 100, false));
        out.put("spells", new Rect(rx, top + 16, colW, areaH * 60 / 100, false));
        out.put("skill", new Rect(rx, top + 24, colW, areaH * 60 / 100, false));
        return out;
    }

    private Map<String, Rect> defaults() {
        // Usable band starts 3 pixels below the top bar and ends 3 pixels above the dock; areaH
        // never drops below 80.
        int top = TOP + 3;
        int bottom = height - BOTTOM - 3;
        int areaH = Math.max(80, bottom - top);
        // 화면 폭에 따라 3/2/1열 기본 배치를 고른다.
        if (columns() < 3) return compactDefaults(top, areaH);
        // With width 640: colA = 166, colC = 192, colB = 640-166-192-16 = 266, bx = 174 and cx =
        // min(444, 444) = 444, so the three columns fill the width exactly.
        int colA = Mth.clamp(width * 26 / 100, 130, 210); // 재료 + 제작 기록
        int colC = Mth.clamp(width * 30 / 100, 150, 260);  // 미리보기 + 분석
        int colB = Mth.clamp(width - colA - colC - 16, 160, 280); // 조립
        int ax = 4;
        int bx = ax + colA + 4;
        // The min keeps column C inside the right edge when colB is pushed up to its 160 floor.
        int cx = Math.min(bx + colB + 4, width - colC - 4);

        int srcH = areaH * 55 / 100;
        // The builder takes 46% of the height but is capped at 190 pixels; the designer gets the
        // rest of the column.
        int buildH = Math.min(areaH * 46 / 100, 190);
        int prevH = areaH * 48 / 100;

        Map<String, Rect> out = new HashMap<>();
        out.put("sources", new Rect(ax, top, colA, srcH, true));
        out.put("creations", new Rect(ax, top + srcH + 4, colA, areaH - srcH - 4, true));
        out.put("builder", new Rect(bx, top, colB, buildH, true));
        out.put("designer", new Rect(bx, top + buildH + 4, colB, areaH - buildH - 4, true));
        out.put("preview", new Rect(cx, top, colC, prevH, true));
        out.put("analysis", new Rect(cx, top + prevH + 4, colC, areaH - prevH - 4, true));
        // 숨김 패널들은 사선으로 어긋나게 놓는다.
        out.put("components", new Rect(ax + 20, top + 16, colA + 20, areaH * 62 / 100, false));
        out.put("templates", new Rect(ax + 34, top + 30, colA + 10, areaH * 50 / 100, false));
        out.put("forge", new Rect(cx - 40, top + 20, colC, areaH * 60 / 100, false));
        out.put("spells", new Rect(cx - 60, top + 40, colC, areaH * 46 / 100, false));
        out.put("skill", new Rect(cx - 80, top + 60, colC, areaH * 46 / 100, false));
        return out;
    }

    /**
     * layoutCols must be set first, because layoutKey and the saved entries depend on it.
     */
    private void applyLayout(boolean reset) {
        layoutCols = columns();
        Map<String, Rect> defaults = defaults();
        int order = 0;
        for (VanitasPanel p : panels) {
            // Any id without a default gets a closed 200x160 panel at 40,40.
            Rect r = defaults.getOrDefault(p.id, new Rect(40, 40, 200, 160, false));
            // Size always comes from the defaults, clamped to the screen; saved entries restore
            // only position, open and collapse state, and order.
            p.w = Mth.clamp(r.w, 110, Math.max(110, width - 8));
            p.h = Mth.clamp(r.h, 50, Math.max(50, height - TOP - BOTTOM - 6));
            // 초기화하거나 저장된 배치가 없으면 기본 배치를 쓴다.
            if (reset || !VanitasLayout.has(layoutKey(p))) {
                p.x = r.x;
                p.y = r.y;
                p.open = r.open;
                p.collapsed = false;
                // Default stacking follows list index.
                p.order = order;
            } else {
                // 저장 위치는 화면 비율로 저장되어 해상도가 바뀌어도 화면 안에 머문다.
                VanitasLayout.Entry e = VanitasLayout.get(layoutKey(p));
                // A negative fraction marks no saved coordinate. For example, fx 0.5 with width
                // 640 and w 200 gives x = round(0.5*440) = 220.
                p.x = e.fx < 0 ? r.x : Math.round(e.fx * Math.max(1, width - p.w));
                p.y = e.fy < 0 ? r.y : Math.round(e.fy * Math.max(1, height - p.h));
                p.open = e.open;
                p.collapsed = e.collapsed;
                p.order = e.order;
            }
            // Collapse animation snaps to its end state so a relayout does not animate.
            p.collapseAnim = p.collapsed ? 1f : 0f;
            order++;
            clamp(p);
        }
        // Saved orders from older sessions may collide or leave gaps, so they are compacted to
        // 0..n-1.
        normalizeOrder();
    }

    private void clamp(VanitasPanel p) {
        // y may go no lower than height-BOTTOM-16, so the 13-pixel title bar always stays above
        // the dock and can still be grabbed.
        p.w = Math.min(p.w, Math.max(110, width - 4));
        p.h = Math.min(p.h, Math.max(50, height - TOP - BOTTOM - 4));
        p.x = Mth.clamp(p.x, 2, Math.max(2, width - p.w - 2));
        p.y = Mth.clamp(p.y, TOP + 2, Math.max(TOP + 2, height - BOTTOM - 2 - 13 - 1));
    }

    /**
     * List.sort is stable, so panels with equal order keep their list order and receive
     * consecutive ranks.
     */
    private void normalizeOrder() {
        List<VanitasPanel> sorted = new ArrayList<>(panels);
        sorted.sort((a, b) -> Integer.compare(a.order, b.order));
        for (int i = 0; i < sorted.size(); i++) sorted.get(i).order = i;
    }

    private void bringToFront(VanitasPanel p) {
        // Lifting to max+1 and compacting moves the panel to n-1. With orders 0..10 and the panel
        // at 3, it ends at 10 and 4..10 each shift down one.
        int max = 0;
        for (VanitasPanel o : panels) max = Math.max(max, o.order);
        if (p.order != max) {
            p.order = max + 1;
            normalizeOrder();
        }
    }

    /**
     * Inverse of applyLayout. x 220 on width 640 with w 200 is stored as 220/440 = 0.5; a panel as
     * wide as the screen stores 0.
     */
    private void saveLayout() {
        for (VanitasPanel p : panels) {
            VanitasLayout.Entry e = VanitasLayout.get(layoutKey(p));
            e.fx = width - p.w > 0 ? (float) p.x / (width - p.w) : 0f;
            e.fy = height - p.h > 0 ? (float) p.y / (height - p.h) : 0f;
            e.open = p.open;
            e.collapsed = p.collapsed;
            e.order = p.order;
        }
        // Writes every entry in one pass, so it is called after each user change and on close.
        VanitasLayout.save();
    }

    private void resetLayout() {
        // Clears stored entries first, so applyLayout(true) and the following saveLayout write the
        // defaults back as the new saved layout.
        VanitasLayout.reset();
        applyLayout(true);
        for (VanitasPanel p : panels) {
            p.scroll = 0;
            p.anim = 0f; // 투명하게 시작 — 재배치 후 다시 부드럽게 나타나도록
        }
        saveLayout();
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void tick() {
        ticks++;
        // Every 40 ticks, calls state.send with code 0 and an empty tag.
        if ((ticks % 40) == 0) state.send(0, new CompoundTag());
        for (VanitasPanel p : panels) p.tick();
    }

    @Override public void removed() {
        // Saves positions changed by a drag that never got a release event.
        saveLayout();
        super.removed();
    }

    /**
     * Empty on purpose, so the base Screen draws no background over the custom vignette.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // 배경은 render에서 직접 그린다.
    }

    private List<VanitasPanel> sorted() {
        // Ascending order, so the result runs from the back to the front.
        List<VanitasPanel> sorted = new ArrayList<>(panels);
        sorted.sort((a, b) -> Integer.compare(a.order, b.order));
        return sorted;
    }

    private @Nullable VanitasPanel topAt(double mx, double my) {
        // Bars block panel hits even where a panel extends beneath the dock.
        if (my < TOP || my >= height - BOTTOM) return null;
        // 보이는 패널만 상호작용 대상이다. 아직 반쯤 투명한 패널은 건너뛴다.
        List<VanitasPanel> sorted = sorted();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            VanitasPanel p = sorted.get(i);
            if (p.visible() && p.open && p.anim > 0.5f && p.contains(mx, my)) return p;
        }
        return null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        long now = System.nanoTime();
        // Frame time in units of one game tick (50 ms), capped at 4; a 16.7 ms frame gives about
        // 0.33, and the first frame counts as 1.
        float delta = lastNanos == 0 ? 1f : Math.min(4f, (now - lastNanos) / 50_000_000f);
        lastNanos = now;
        float time = ticks + partial;
        // A name set through state is pushed into the box once; otherwise the box is the source
        // and its text is copied to state every frame.
        if (state.nameDirty) {
            nameBox.setValue(state.name);
            state.nameDirty = false;
        } else {
            state.name = nameBox.getValue();
        }
        openAnim = VanitasTheme.approach(openAnim, 1f, 0.18f * delta);

        // Theme alpha is global, so it is reset to 1 after the backdrop layers.
        VanitasTheme.alpha(openAnim);
        VanitasTheme.vignette(g, width, height, time);
        VanitasTheme.dataRain(g, font, width, height, time);
        VanitasTheme.alpha(1f);

        // 패널 표시·접힘 애니메이션 진행.
        for (VanitasPanel p : panels) {
            // A panel that is open but no longer available still fades out, and it fades back in
            // when it becomes available again.
            boolean show = p.open && p.available();
            p.anim = VanitasTheme.approach(p.anim, show ? 1f : 0f, 0.22f * delta);
            p.collapseAnim = VanitasTheme.approach(p.collapseAnim, p.collapsed ? 1f : 0f, 0.30f * delta);
        }

        // No hover highlight while a panel or slider is being dragged.
        VanitasPanel hovered = dragging == null && activeDrag == null ? topAt(mouseX, mouseY) : null;
        ui.frame(g, mouseX, mouseY, time, delta);
        tooltip.clear();
        panelHits.clear();
        panelDrags.clear();
        // 포커스 = 보이면서 열린 최상단 패널.
        List<VanitasPanel> sorted = sorted();
        // Focus ignores fade and hover: it goes to the frontmost panel that is visible and open.
        VanitasPanel focused = null;
        for (int i = sorted.size() - 1; i >= 0; i--) if (sorted.get(i).visible() && sorted.get(i).open) { focused = sorted.get(i); break; }
        boolean nameShown = false;
        for (VanitasPanel p : sorted) {
            // Panels below 2% opacity are skipped, so they record no hits that frame.
            if (!p.visible() || p.anim < 0.02f) continue;
            renderPanel(g, p, p == hovered, p == focused, time);
            // If the builder is closed or mostly collapsed, the name box loses focus so that keys
            // are not sent to a hidden field.
            if (p.id.equals("builder") && p.open && p.collapseAnim < 0.5f) nameShown = true;
        }
        if (!nameShown && nameBox.isFocused()) nameBox.setFocused(false);

        VanitasTheme.alpha(1f);
        // Dock and notice are drawn after the panels so they cover them; the tooltip goes at z
        // 500, above the notice at 400.
        VanitasTheme.glitchSlices(g, width, height, time);
        renderDock(g, mouseX, mouseY, time);
        renderNotice(g, time);
        if (!tooltip.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 500);
            g.renderComponentTooltip(font, tooltip, mouseX, mouseY);
            g.pose().popPose();
        }
    }

    private void renderPanel(GuiGraphics g, VanitasPanel p, boolean active, boolean focused, float time) {
        float a = Mth.clamp(p.anim, 0f, 1f);
        // a 0.5 stays 0.5, while a 0.25 becomes 0.15625, which eases the start and end of the
        // fade.
        VanitasTheme.alpha(a * a * (3 - 2 * a)); // smoothstep
        int x = p.x;
        int y = p.y + p.slide();
        int w = p.w;
        int h = p.shownH();
        VanitasTheme.panel(g, x, y, w, h, 13, time, focused, p.id.hashCode());

        // Cleared for each panel, so each panel's stored list holds only its own regions.
        ui.hits.clear();
        ui.drags.clear();
        ui.active = active;
        // Title-bar buttons only react inside the 13-pixel bar.
        ui.clip(x, y, x + w, y + 13);
        String title = p.title().getString().toUpperCase(Locale.ROOT);
        // 34 pixels are reserved for the collapse and close buttons.
        VanitasTheme.glitchText(g, font, VanitasTheme.trim(font, title, w - 34), x + 6, y + 3,
                focused ? 0xFFF4E6E7 : 0xFFC79A9F, time, focused ? 0.06f : 0f);
        // Both header buttons persist the layout right away.
        ui.button(p.id + ":collapse", x + w - 24, y + 2, 10, 9, p.collapsed ? "+" : "-", true, false, () -> { p.collapsed = !p.collapsed; saveLayout(); });
        ui.button(p.id + ":close", x + w - 12, y + 2, 10, 9, "x", true, true, () -> { p.open = false; saveLayout(); });

        // Content is not drawn once the panel is almost fully collapsed.
        if (p.collapseAnim < 0.98f) {
            int cx = x + 5;
            int cy = y + 13 + 4;
            int cw = w - 10 - 3; // 스크롤바 여유(2)+여백(1)
            int ch = h - 13 - 7;
            if (ch > 4) {
                // 내용은 패널 안쪽으로 잘라 그린다.
                int sx0 = x + 1, sy0 = y + 13 + 1, sx1 = x + w - 1, sy1 = y + h - 1;
                g.enableScissor(sx0, sy0, sx1, sy1);
                // 입력 영역도 같은 경계로 자른다.
                ui.clip(sx0, sy0, sx1, sy1);
                // Scroll is clamped to the visible height before content is drawn at the offset cy
                // - scroll.
                p.clampScroll(ch);
                // The returned height drives the scrollbar and is stored in contentH.
                int used = p.content(ui, cx, cy - p.scroll, cw, ch);
                p.contentH = used;
                p.afterContent(ui, cx, cy - p.scroll, cw, ch);
                g.disableScissor();
                // 스크롤바 — 내용이 넘칠 때만.
                if (used > ch) {
                    int trackX = x + w - 4;
                    VanitasTheme.fill(g, trackX, cy, trackX + 2, cy + ch, 0x60200508);
                    // With ch 100 and used 400: knob = 25; scroll 150 out of 300 gives knobY = cy
                    // + round(75*0.5) = cy + 38.
                    int knob = Math.max(10, ch * ch / Math.max(1, used));
                    int knobY = cy + Math.round((ch - knob) * ((float) p.scroll / Math.max(1, used - ch)));
                    VanitasTheme.fill(g, trackX, knobY, trackX + 2, knobY + knob, 0xFFC8102E);
                }
            }
        }
        // Copied because ui.hits and ui.drags are reused for the next panel.
        panelHits.put(p, new ArrayList<>(ui.hits));
        panelDrags.put(p, new ArrayList<>(ui.drags));
        // Only the hovered panel can supply the tooltip.
        if (active && !ui.tooltip.isEmpty()) {
            tooltip.clear();
            tooltip.addAll(ui.tooltip);
        }
        ui.tooltip.clear();
        VanitasTheme.alpha(1f);
    }

    /**
     * Dock regions go to dockHits instead of panelHits, which is why handleClick tests them first.
     */
    private void renderDock(GuiGraphics g, int mouseX, int mouseY, float time) {
        dockHits.clear();
        ui.hits.clear();
        // Dock buttons are inert while something is being dragged.
        ui.active = dragging == null && activeDrag == null;
        ui.clip(0, 0, width, height);
        VanitasTheme.gradient(g, 0, 0, width, TOP, 0xF0120305, 0xF0060102);
        VanitasTheme.fill(g, 0, TOP - 1, width, TOP, 0xFF5A0A12);
        VanitasTheme.hgradient(g, 0, TOP - 1, width / 2, TOP, VanitasTheme.withAlpha(0xFFFF2A40, Math.round(120 * VanitasTheme.pulse(time, 0.07f))), 0);
        Component title = state.vainglory() ? Component.translatable("trnightmare.vanity.vanitas.title.vainglory") : this.title;
        String t = title.getString().toUpperCase(Locale.ROOT);
        VanitasTheme.glitchText(g, font, t, 6, 5, 0xFFFFB3BC, time, 0.12f);
        // Pills start right after the title text.
        int px = 10 + font.width(t);
        List<String> pills = new ArrayList<>();
        pills.add(Component.translatable("trnightmare.vanity.pill.surplus",
                Math.round(state.data.surplus())).getString());
        pills.add(Component.translatable("trnightmare.vanity.pill.components",
                state.snapshot.getInt("unlocked"), state.snapshot.getInt("threshold")).getString());
        if (!state.vainglory()) {
            pills.add(Component.translatable("trnightmare.vanity.pill.evolution",
                    state.snapshot.getInt("complete"), state.snapshot.getInt("evolveNeed")).getString());
        } else {
            pills.add(Component.translatable("trnightmare.vanity.pill.complete",
                    state.snapshot.getInt("complete")).getString());
        }
        // Space for the reset button is reserved; pills stop at the first one that does not fit,
        // and all later ones are dropped even if they are shorter.
        int resetW = font.width(Component.translatable("trnightmare.vanity.layout.reset").getString()) + 12;
        int limit = width - resetW - 8;
        for (String pill : pills) {
            int w = font.width(pill) + 10;
            if (px + w > limit) break;
            VanitasTheme.fill(g, px, 3, px + w, 13, 0xC0240609);
            VanitasTheme.outline(g, px, 3, w, 10, 0xFF5A0A12);
            g.drawString(font, pill, px + 5, 5, 0xFFC79A9F, false);
            px += w + 4;
        }
        ui.button("dock:reset", width - resetW - 4, 2, resetW, 12,
                Component.translatable("trnightmare.vanity.layout.reset"), true, this::resetLayout);
        // The reset button's explanatory tooltip replaces any earlier one.
        if (ui.over(width - resetW - 4, 2, resetW, 12)) {
            tooltip.clear();
            tooltip.add(Component.translatable("trnightmare.vanity.layout.reset.tip"));
        }

        int by = height - BOTTOM;
        VanitasTheme.gradient(g, 0, by, width, height, 0xF0060102, 0xF0120305);
        VanitasTheme.fill(g, 0, by, width, by + 1, 0xFF5A0A12);
        List<VanitasPanel> dockable = new ArrayList<>();
        // Only available panels get a dock button.
        for (VanitasPanel p : panels) if (p.available()) dockable.add(p);
        // The floor of 1 keeps the width division from dividing by zero.
        int n = Math.max(1, dockable.size());
        // With width 640 and 11 buttons: (640-8-20)/11 = 55, the row spans 625 pixels, and it
        // starts at x = 7.
        int bw = Math.min(70, (width - 8 - (n - 1) * 2) / n);
        int x = (width - (bw * n + (n - 1) * 2)) / 2;
        for (VanitasPanel p : dockable) {
            boolean open = p.open;
            // The whole button toggles its panel; over reports the hover state for this frame.
            boolean over = ui.hit(x, by + 2, bw, 13, () -> togglePanel(p), true);
            float hv = ui.hover("dock:" + p.id, over);
            int base = open ? VanitasTheme.mix(0xF0380810, 0xF0560A16, hv) : VanitasTheme.mix(0xC0140405, 0xE0260609, hv);
            VanitasTheme.fill(g, x, by + 2, x + bw, height - 1, base);
            VanitasTheme.outline(g, x, by + 2, bw, 13,
                    open ? VanitasTheme.mix(0xFFC8102E, 0xFFFF2A40, VanitasTheme.pulse(time, 0.10f)) : 0xFF2A0508);
            // Underline marking an open panel.
            if (open) VanitasTheme.fill(g, x + 2, height - 3, x + bw - 2, height - 2, 0xFFFF2A40);
            String label = VanitasTheme.trim(font, p.shortLabel(), bw - 4);
            g.drawString(font, label, x + (bw - font.width(label)) / 2, by + 5, open ? 0xFFF4E6E7 : 0xFF7C565B, false);
            if (over) {
                tooltip.clear();
                tooltip.add(p.title());
                tooltip.add(Component.translatable(open ? "trnightmare.vanity.dock.hide" : "trnightmare.vanity.dock.show"));
            }
            x += bw + 2;
        }
        dockHits.addAll(ui.hits);
        ui.hits.clear();
    }

    /** 결과 통보 — 3초간 표시한 뒤 마지막 1초에 페이드아웃. */
    private void renderNotice(GuiGraphics g, float time) {
        // A stamp of 0 means no notice. A negative age, from a clock that moved back, is ignored.
        if (state.noticeStamp == 0) return;
        long age = System.currentTimeMillis() - state.noticeStamp;
        if (age < 0 || age >= NOTICE_MS) return;
        String text = state.notice.getString();
        if (text.isEmpty()) return;
        // At age 3500 the fade is 0.5. The notice also fades in over 150 ms and flashes during its
        // first 600 ms.
        float fade = age < NOTICE_MS - 1000 ? 1f : (NOTICE_MS - age) / 1000f;
        float in = Math.min(1f, age / 150f);
        int color = state.noticeBad ? 0xFFFF2A40 : 0xFFFF77FF;
        String shown = VanitasTheme.trim(font, text, width - 24);
        int w = font.width(shown) + 14;
        int x = (width - w) / 2;
        float flash = age < 600 ? 1f - age / 600f : 0f;
        g.pose().pushPose();
        // z 400 keeps the notice above the panels and below the tooltip.
        g.pose().translate(0, 0, 400);
        VanitasTheme.alpha(fade * in);
        VanitasTheme.glowBox(g, x, 1, w, 14, color, 0.4f + 0.6f * flash);
        VanitasTheme.fill(g, x, 1, x + w, 1 + 14, 0xF60C0206);
        VanitasTheme.outline(g, x, 1, w, 14, VanitasTheme.mix(color, 0xFFFFFFFF, flash * 0.6f));
        VanitasTheme.glitchText(g, font, shown, x + 7, 5, color, time, state.noticeBad ? 0.20f : 0.04f);
        VanitasTheme.alpha(1f);
        g.pose().popPose();
    }

    /**
     * Opening always uncollapses the panel, pulls it back onto the current screen and raises it to
     * the front.
     */
    private void togglePanel(VanitasPanel p) {
        p.open = !p.open;
        if (p.open) {
            p.collapsed = false;
            clamp(p);
            bringToFront(p);
        }
        saveLayout();
    }

    private void click() {
        // Pitch varies randomly between 0.9 and 1.1, at volume 0.6.
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(),
                    0.9f + 0.2f * (float) Math.random(), 0.6f));
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds, so adjacent regions never both claim the same pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks go through the panel and dock logic.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // 클릭 처리 구간의 시작과 끝을 상태에 알린다.
        state.beginClick();
        // endClick runs after handleClick returns, whichever branch it took.
        boolean handled = handleClick(mouseX, mouseY, button);
        state.endClick();
        return handled;
    }

    private boolean handleClick(double mouseX, double mouseY, int button) {
        // Every click unfocuses the name box; a hit action may focus it again, and the earlier
        // state is kept for the disabled case.
        boolean nameWasFocused = nameBox.isFocused();
        nameBox.setFocused(false);

        // 상·하단 바: 항상 먼저 입력을 받는다.
        for (VanitasUi.Hit hit : dockHits) {
            if (inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                // A disabled dock region still takes the click, so it does not reach a panel below
                // it.
                if (hit.enabled()) { hit.action().run(); click(); }
                return true;
            }
        }
        VanitasPanel p = topAt(mouseX, mouseY);
        if (p == null) return super.mouseClicked(mouseX, mouseY, button);
        // The panel is raised before its action runs.
        bringToFront(p);
        List<VanitasUi.Hit> hits = panelHits.getOrDefault(p, List.of());
        // 그려진 역순 = 위에 보이는 순. 겹친 팝업이면 맨 위를 먼저 고른다.
        for (int i = hits.size() - 1; i >= 0; i--) {
            VanitasUi.Hit hit = hits.get(i);
            if (!inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) continue;
            // A drag region inside the hit wins: the press starts the slider and sets its value at
            // once. With d.x 100, w 50 and the mouse at 125, the value is 0.5.
            for (VanitasUi.Drag d : panelDrags.getOrDefault(p, List.of())) {
                if (inside(mouseX, mouseY, d.x(), d.y(), d.w(), d.h())) {
                    activeDrag = d;
                    d.onFraction().accept((float) Mth.clamp((mouseX - d.x()) / Math.max(1, d.w()), 0, 1));
                    return true;
                }
            }
            if (hit.enabled()) {
                hit.action().run();
                // No click sound when the builder's action has just focused the name box.
                if (!p.id.equals("builder") || !nameBox.isFocused()) click();
            } else if (nameWasFocused) {
                // 비활성 요소를 눌러도 이름 입력은 끝낸다.
                nameBox.setFocused(false);
            }
            // 동작이 이름 상자에 포커스를 주었으면 클릭을 넘겨 커서를 옮긴다.
            if (nameBox.isFocused()) nameBox.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // 타이틀: 더블클릭 = 접기, 단일 = 끌기 시작.
        if (p.onTitle(mouseX, mouseY)) {
            long now = System.currentTimeMillis();
            // Two title clicks within 300 ms toggle collapse. Resetting the stamp means a third
            // click starts a drag rather than toggling again.
            if (now - p.lastTitleClick < 300) {
                p.collapsed = !p.collapsed;
                p.lastTitleClick = 0;
                saveLayout();
                return true;
            }
            p.lastTitleClick = now;
            // Any single title click starts a move; the layout is saved on release.
            dragging = p;
            dragOffX = (int) mouseX - p.x;
            dragOffY = (int) mouseY - p.y;
        }
        // A click anywhere on a panel is consumed, even outside its hits and title bar.
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging != null) {
            // Clamped on every move, so a panel cannot be dragged off screen or under the bars.
            dragging.x = (int) mouseX - dragOffX;
            dragging.y = (int) mouseY - dragOffY;
            clamp(dragging);
            return true;
        }
        if (activeDrag != null) {
            // Same mapping as on press, clamped to 0..1, so dragging past either end holds the
            // slider at its limit.
            activeDrag.onFraction().accept((float) Mth.clamp((mouseX - activeDrag.x()) / Math.max(1, activeDrag.w()), 0, 1));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release ends whichever drag is active; only panel moves are saved.
        if (dragging != null) {
            dragging = null;
            saveLayout();
            return true;
        }
        if (activeDrag != null) {
            activeDrag = null;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        VanitasPanel p = topAt(mouseX, mouseY);
        if (p != null && !p.collapsed) {
            // Each notch moves 14 pixels, and scrolling up lowers the offset. Only 0 is enforced
            // here; the upper limit comes from clampScroll on the next frame.
            p.scroll = Math.max(0, p.scroll - (int) Math.signum(scrollY) * 14);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 이름 입력 중에는 ESC가 화면을 닫지 않고 입력만 끝낸다.
        if (nameBox.isFocused()) {
            if (keyCode == 256 || keyCode == 257 || keyCode == 335) { // esc, enter, numpad enter
                nameBox.setFocused(false);
                return true;
            }
            // All other keys go to the box and are consumed, so screen shortcuts do not fire while
            // the player is typing.
            nameBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters reach the box only while it is focused.
        if (nameBox.isFocused()) return nameBox.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }
}
