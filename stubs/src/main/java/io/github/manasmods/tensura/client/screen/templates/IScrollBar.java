// Stand-in for Tensura's IScrollBar: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.screen.templates;

import net.minecraft.client.gui.GuiGraphics;

/** A list scroll bar: the screen holds the state (offset in rows, start index, dragging). */
public interface IScrollBar {
    int getScrollBarX();
    int getScrollBarY();
    int getScrollBarTotalSpace();
    int getScrollBarListSize();
    int getScrollBarRenderCount();
    float getScrollOffset();
    void setScrollOffset(float scrollOffset);
    boolean isScrolling();
    void setScrolling(boolean scrolling);
    void setListStartIndex(int listStartIndex);

    default int getListStartIndex() { return (int) getScrollOffset(); }

    default boolean isScrollBarActive() { return getScrollBarListSize() > getScrollBarRenderCount(); }

    private int maxStartIndex() { return Math.max(0, getScrollBarListSize() - getScrollBarRenderCount()); }

    /** Wheel: a positive delta moves toward the first row; 0 only clamps the current position. */
    default boolean scrolledScrollBar(double delta) {
        int index = Math.max(0, Math.min(maxStartIndex(), (int) (getScrollOffset() - delta)));
        setListStartIndex(index);
        setScrollOffset(index);
        return true;
    }

    default boolean clickedScrollBar(double mouseX, double mouseY) {
        int x = getScrollBarX(), y = getScrollBarY();
        if (!isScrollBarActive() || mouseX < x || mouseX >= x + 12 || mouseY < y || mouseY >= y + getScrollBarTotalSpace()) return false;
        setScrolling(true);
        return draggedScrollBar(mouseY);
    }

    default boolean draggedScrollBar(double mouseY) {
        if (!isScrolling()) return false;
        float share = (float) ((mouseY - getScrollBarY()) / Math.max(1, getScrollBarTotalSpace()));
        int index = Math.round(Math.max(0F, Math.min(1F, share)) * maxStartIndex());
        setScrollOffset(index);
        setListStartIndex(index);
        return true;
    }

    default void renderScrollBar(GuiGraphics graphics, int mouseX, int mouseY) {}
}
