// Stand-in for Minecraft's Button: runs its OnPress when clicked.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    public static final int DEFAULT_WIDTH = 150, DEFAULT_HEIGHT = 20;
    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress; this.createNarration = narration;
    }
    /**
     * The narration factory is only stored and never used, while Minecraft builds the button's
     * narration with it.
     */
    protected Button(Builder b) { this(b.x, b.y, b.width, b.height, b.message, b.onPress, b.narration); setTooltip(b.tooltip); }
    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public void onPress() { onPress.onPress(this); }

    @FunctionalInterface public interface OnPress { void onPress(Button button); }
    @FunctionalInterface public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> def); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT;
        private CreateNarration narration = DEFAULT_NARRATION;
        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder width(int w) { width = w; return this; }
        public Builder size(int w, int h) { width = w; height = h; return this; }
        public Builder bounds(int x, int y, int w, int h) { return pos(x, y).size(w, h); }
        public Builder tooltip(Tooltip t) { tooltip = t; return this; }
        public Builder createNarration(CreateNarration n) { narration = n; return this; }
        public Button build() { return new Button(this); }
    }
}
