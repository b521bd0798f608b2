// Stand-in for NeoForge's ScreenEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ScreenEvent extends Event {
    private final Screen screen;
    public ScreenEvent(Screen screen) { this.screen = screen; }
    public Screen getScreen() { return screen; }

    public static class Init extends ScreenEvent {
        private final List<net.minecraft.client.gui.components.events.GuiEventListener> listenersList;
        public Init(Screen screen, List<net.minecraft.client.gui.components.events.GuiEventListener> listenersList) { super(screen); this.listenersList = listenersList; }
        /**
         * Only adding is possible here, while NeoForge's Init also has removeListener and
         * getListenersList.
         */
        public void addListener(net.minecraft.client.gui.components.events.GuiEventListener l) { listenersList.add(l); }

        public static class Pre extends Init implements ICancellableEvent {
            public Pre(Screen screen, List<net.minecraft.client.gui.components.events.GuiEventListener> listenersList) { super(screen, listenersList); }
        }

        public static class Post extends Init {
            public Post(Screen screen, List<net.minecraft.client.gui.components.events.GuiEventListener> listenersList) { super(screen, listenersList); }
        }
    }

    public static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final int mouseX;
        private final int mouseY;
        private final float partialTick;
        public Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen); this.guiGraphics = guiGraphics; this.mouseX = mouseX; this.mouseY = mouseY; this.partialTick = partialTick; }
        public GuiGraphics getGuiGraphics() { return guiGraphics; }
        public int getMouseX() { return mouseX; }
        public int getMouseY() { return mouseY; }
        public float getPartialTick() { return partialTick; }

        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics, mouseX, mouseY, partialTick); }
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics, mouseX, mouseY, partialTick); }
        }
    }

    public static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;
        public MouseInput(Screen screen, double mouseX, double mouseY) { super(screen); this.mouseX = mouseX; this.mouseY = mouseY; }
        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    public static class MouseButtonPressed extends MouseInput {
        private final int button;
        public MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY); this.button = button; }
        public int getButton() { return button; }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }

        public static class Post extends MouseButtonPressed {
            public Post(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }
    }

    public static class MouseButtonReleased extends MouseInput {
        private final int button;
        public MouseButtonReleased(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY); this.button = button; }
        public int getButton() { return button; }

        public static class Pre extends MouseButtonReleased implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }

        public static class Post extends MouseButtonReleased {
            public Post(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }
    }

    public static class MouseDragged extends MouseInput {
        private final int mouseButton;
        private final double dragX;
        private final double dragY;
        public MouseDragged(Screen screen, double mouseX, double mouseY, int mouseButton, double dragX, double dragY) { super(screen, mouseX, mouseY); this.mouseButton = mouseButton; this.dragX = dragX; this.dragY = dragY; }
        public int getMouseButton() { return mouseButton; }
        public double getDragX() { return dragX; }
        public double getDragY() { return dragY; }

        public static class Pre extends MouseDragged implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int mouseButton, double dragX, double dragY) { super(screen, mouseX, mouseY, mouseButton, dragX, dragY); }
        }

        public static class Post extends MouseDragged {
            public Post(Screen screen, double mouseX, double mouseY, int mouseButton, double dragX, double dragY) { super(screen, mouseX, mouseY, mouseButton, dragX, dragY); }
        }
    }

    public static class MouseScrolled extends MouseInput {
        private final double scrollDeltaX;
        private final double scrollDeltaY;
        public MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) { super(screen, mouseX, mouseY); this.scrollDeltaX = scrollDeltaX; this.scrollDeltaY = scrollDeltaY; }
        public double getScrollDeltaX() { return scrollDeltaX; }
        public double getScrollDeltaY() { return scrollDeltaY; }

        public static class Pre extends MouseScrolled implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) { super(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY); }
        }

        public static class Post extends MouseScrolled {
            public Post(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) { super(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY); }
        }
    }
}
