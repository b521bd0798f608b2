// Stand-in for NeoForge's InputEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class InputEvent extends Event {

    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;
        /**
         * The scan code is stored with no getter; NeoForge's event has getScanCode.
         */
        public Key(int key, int scanCode, int action, int modifiers) { this.key = key; this.scanCode = scanCode; this.action = action; this.modifiers = modifiers; }
        public int getKey() { return key; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }

    public static class MouseButton extends InputEvent {
        private final int button;
        private final int action;
        private final int modifiers;
        public MouseButton(int button, int action, int modifiers) { this.button = button; this.action = action; this.modifiers = modifiers; }
        public int getButton() { return button; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }

        public static class Post extends MouseButton {
            public Post(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaX;
        private final double scrollDeltaY;
        private final boolean leftDown;
        private final boolean middleDown;
        private final boolean rightDown;
        private final double mouseX;
        private final double mouseY;
        /**
         * The three button flags are stored with no getters; NeoForge offers isLeftDown,
         * isMiddleDown and isRightDown.
         */
        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, boolean leftDown, boolean middleDown, boolean rightDown, double mouseX, double mouseY) { this.scrollDeltaX = scrollDeltaX; this.scrollDeltaY = scrollDeltaY; this.leftDown = leftDown; this.middleDown = middleDown; this.rightDown = rightDown; this.mouseX = mouseX; this.mouseY = mouseY; }
        public double getScrollDeltaX() { return scrollDeltaX; }
        public double getScrollDeltaY() { return scrollDeltaY; }
        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean swingHand;
        /**
         * NeoForge also offers getKeyMapping, isUseItem and isPickBlock; here only isAttack reads
         * the button, with 0 meaning attack.
         */
        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) { this.button = button; this.keyMapping = keyMapping; this.hand = hand; this.swingHand = true; }
        public int getButton() { return button; }
        public InteractionHand getHand() { return hand; }
        public boolean shouldSwingHand() { return swingHand; }
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
        public boolean isAttack() { return button == 0; }
    }
}
