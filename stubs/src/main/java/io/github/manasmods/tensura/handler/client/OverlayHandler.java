// Stand-in for Tensura's OverlayHandler: the HUD layers and which side each element sits on.
package io.github.manasmods.tensura.handler.client;

import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;
import java.util.HashSet;
import java.util.Set;

public final class OverlayHandler {
    public static OverlayElement ABILITIES_LAYER = new OverlayElement();
    public static OverlayElement BARRIER_DECORATION = new OverlayElement();
    private static final Set<Integer> LEFT = new HashSet<>(), PREVIEW = new HashSet<>();

    private OverlayHandler() {}

    public static boolean isLeftSide(int element) { return LEFT.contains(element); }
    public static boolean shouldPreview(int element) { return PREVIEW.contains(element); }
}
