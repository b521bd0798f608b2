package com.github.ixrotro.trnightmare.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Makes this mod's screens fit the window.
 *
 * <p>When a screen's footprint (plus margins) does not fit the window at the user's GUI scale, the
 * screen is laid out and rendered at a lower <em>virtual</em> GUI scale at which it does fit. The
 * pattern is {@code setGuiScale(virtual)} → render → {@code setGuiScale(real)}, with the pose scaled
 * by the virtual/real ratio and mouse coordinates rescaled to match the virtual space.
 */
public final class GuiScaleFit {

    /**
     * The trailing dot keeps classes in packages that merely share this prefix from matching.
     */
    private static final String MOD_PACKAGE = "com.github.ixrotro.trnightmare.";
    /** Breathing room so screen chrome never touches the window edge. */
    private static final int MARGIN = 8;
    /** Lowest virtual scale ever chosen. */
    private static final double MIN_SCALE = 0.5;

    /** Declares a screen's minimum footprint, for screens that do not extend AbstractContainerScreen. */
    public interface Sized {
        /**
         * Return the bare footprint in GUI units; MARGIN is added on each side by the caller.
         */
        int fitWidth();
        int fitHeight();
    }

    /** Design sizes read from {@code AbstractContainerScreen}'s x/y size. */
    private static final Map<Screen, int[]> DESIGN_SIZES = new WeakHashMap<>();
    /** Screens currently rendered in a virtual GUI scale, with that scale. */
    private static final Map<Screen, Double> VIRTUAL_SCALES = new WeakHashMap<>();

    private GuiScaleFit() {
    }

    /**
     * HIGHEST priority so the cancel and rescaled re-dispatch happen before lower-priority
     * listeners see real-scale coordinates.
     */
    public static void register(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, GuiScaleFit::onInitPre);
        bus.addListener(EventPriority.HIGHEST, GuiScaleFit::onRenderPre);
        bus.addListener(EventPriority.HIGHEST, GuiScaleFit::onMousePressed);
        bus.addListener(EventPriority.HIGHEST, GuiScaleFit::onMouseReleased);
        bus.addListener(EventPriority.HIGHEST, GuiScaleFit::onMouseDragged);
        bus.addListener(EventPriority.HIGHEST, GuiScaleFit::onMouseScrolled);
    }

    // ---- core ----

    /**
     * Runs before {@code Screen.init}: picks a GUI scale at which screen + margins fit the window
     * (never above the user's scale) and hands the screen the matching dimensions, so the screen lays
     * itself out within that size.
     */
    private static void onInitPre(ScreenEvent.Init.Pre event) {
        Screen screen = event.getScreen();
        // Only this mod's own screens are adjusted.
        if (!screen.getClass().getName().startsWith(MOD_PACKAGE)) {
            return;
        }
        int[] size = requiredSize(screen);
        Window window = Minecraft.getInstance().getWindow();
        double realScale = window.getGuiScale();

        // With no known size the scale stays real, which takes the early-return branch below.
        double virtualScale = size == null
                ? realScale
                : chooseScale(window, realScale, size[0] + 2 * MARGIN, size[1] + 2 * MARGIN);

        // A re-init (for example after a resize) may now fit, so any stale virtual scale must be
        // dropped and the real scaled size restored.
        if (virtualScale >= realScale) {
            VIRTUAL_SCALES.remove(screen);
            screen.width = window.getGuiScaledWidth();
            screen.height = window.getGuiScaledHeight();
            return;
        }
        // This entry is what makes the render and input handlers redirect the screen.
        VIRTUAL_SCALES.put(screen, virtualScale);
        // Example: a 1366 px wide window at virtual scale 1.5 gives 910.67, so the screen gets
        // width 911.
        screen.width = scaledDimension(window.getWidth(), virtualScale);
        screen.height = scaledDimension(window.getHeight(), virtualScale);
    }

    /** The screen's minimum footprint: from the interface, the container's x/y size, or {@code null} (leave as-is). */
    private static int[] requiredSize(Screen screen) {
        if (screen instanceof Sized sized) {
            return new int[] { sized.fitWidth(), sized.fitHeight() };
        }
        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            // The size is read once per screen and cached.
            return DESIGN_SIZES.computeIfAbsent(screen,
                    s -> new int[] { containerScreen.getXSize(), containerScreen.getYSize() });
        }
        return null;
    }

    /** Largest scale <= real at which screen + margins fit, preferring whole-number scales. */
    private static double chooseScale(Window window, double realScale, int needWidth, int needHeight) {
        int fbWidth = window.getWidth();
        int fbHeight = window.getHeight();
        // Framebuffer pixels divided by a scale give GUI units at that scale.
        if (fbWidth / realScale >= needWidth && fbHeight / realScale >= needHeight) {
            return realScale; // already fits at the user's chosen scale
        }
        // Search downward over whole-number scales below the real one.
        for (int integerScale = (int) Math.ceil(realScale) - 1; integerScale >= 1; integerScale--) {
            if (fbWidth / (double) integerScale >= needWidth && fbHeight / (double) integerScale >= needHeight) {
                return integerScale;
            }
        }
        // Nothing fits even at scale 1: take the largest fractional scale both axes allow, but
        // never go below MIN_SCALE.
        double fitScale = Math.min(fbWidth / (double) needWidth, fbHeight / (double) needHeight);
        // Never above real, and never below MIN_SCALE, so a very small window can still overflow.
        return Math.max(MIN_SCALE, Math.min(realScale, fitScale));
    }

    /** Window dimension expressed in virtual GUI units, rounded up to reach the far edge. */
    private static int scaledDimension(int framebufferSize, double scale) {
        // Example: 1000 / 3 = 333.33 becomes 334, covering the partial unit at the far edge.
        int floor = (int) (framebufferSize / scale);
        return framebufferSize / scale > floor ? floor + 1 : floor;
    }

    /**
     * Exactly 1.0 means "not virtually scaled"; a stored scale is always below real, so it never
     * yields 1.0.
     */
    private static double ratio(Screen screen) {
        Double virtualScale = VIRTUAL_SCALES.get(screen);
        if (virtualScale == null) {
            return 1.0;
        }
        return virtualScale / Minecraft.getInstance().getWindow().getGuiScale();
    }

    // ---- rendering ----
    //
    // The normal render is cancelled and replaced by one done at the virtual GUI scale; the real
    // scale is restored afterwards.

    private static void onRenderPre(ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        Double virtualScale = VIRTUAL_SCALES.get(screen);
        if (virtualScale == null) {
            return;
        }
        Window window = Minecraft.getInstance().getWindow();
        double realScale = window.getGuiScale();
        // Example: virtual 2, real 3 gives 0.667; a mouse at 100 real units becomes 150 virtual
        // units.
        float ratio = (float) (virtualScale / realScale);

        // Without the cancel the normal real-scale render would draw the screen a second time.
        event.setCanceled(true);
        GuiGraphics graphics = event.getGuiGraphics();
        // Anything reading the window's GUI scale during this render sees the virtual one.
        window.setGuiScale(virtualScale);
        graphics.pose().pushPose();
        graphics.pose().scale(ratio, ratio, 1);
        try {
            screen.renderWithTooltip(graphics,
                    (int) (event.getMouseX() / ratio), (int) (event.getMouseY() / ratio),
                    event.getPartialTick());
        } finally {
            // Runs even if rendering throws, so the pose stack stays balanced and the game never
            // stays at the virtual scale.
            graphics.pose().popPose();
            window.setGuiScale(realScale);
        }
    }

    // ---- input ----
    //
    // For virtually scaled screens the event is cancelled and re-sent to the screen with
    // coordinates converted into the virtual space.

    private static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        double ratio = ratio(event.getScreen());
        if (ratio == 1.0) {
            return;
        }
        // Cancelled so the screen does not also receive the click in real-scale coordinates.
        event.setCanceled(true);
        event.getScreen().mouseClicked(event.getMouseX() / ratio, event.getMouseY() / ratio, event.getButton());
    }

    private static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        double ratio = ratio(event.getScreen());
        if (ratio == 1.0) {
            return;
        }
        event.setCanceled(true);
        event.getScreen().mouseReleased(event.getMouseX() / ratio, event.getMouseY() / ratio, event.getButton());
    }

    private static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        double ratio = ratio(event.getScreen());
        if (ratio == 1.0) {
            return;
        }
        event.setCanceled(true);
        // Drag deltas are distances in the same space, so they are divided too.
        event.getScreen().mouseDragged(event.getMouseX() / ratio, event.getMouseY() / ratio,
                event.getMouseButton(), event.getDragX() / ratio, event.getDragY() / ratio);
    }

    private static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        double ratio = ratio(event.getScreen());
        if (ratio == 1.0) {
            return;
        }
        event.setCanceled(true);
        // Scroll deltas are wheel amounts, not positions, so they stay unscaled.
        event.getScreen().mouseScrolled(event.getMouseX() / ratio, event.getMouseY() / ratio,
                event.getScrollDeltaX(), event.getScrollDeltaY());
    }
}
