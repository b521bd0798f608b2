// Stand-in for Minecraft's InputConstants: key codes (GLFW's) and key identities; key state is what the host sets.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_A = GLFW.GLFW_KEY_A, KEY_D = GLFW.GLFW_KEY_D, KEY_E = GLFW.GLFW_KEY_E, KEY_F = GLFW.GLFW_KEY_F,
            KEY_H = GLFW.GLFW_KEY_H, KEY_K = GLFW.GLFW_KEY_K, KEY_P = GLFW.GLFW_KEY_P, KEY_Q = GLFW.GLFW_KEY_Q, KEY_S = GLFW.GLFW_KEY_S,
            KEY_W = GLFW.GLFW_KEY_W, KEY_Y = GLFW.GLFW_KEY_Y, KEY_Z = GLFW.GLFW_KEY_Z, KEY_1 = GLFW.GLFW_KEY_1,
            KEY_SPACE = GLFW.GLFW_KEY_SPACE, KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT, KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL,
            KEY_SEMICOLON = GLFW.GLFW_KEY_SEMICOLON, KEY_APOSTROPHE = GLFW.GLFW_KEY_APOSTROPHE, KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE,
            KEY_RETURN = GLFW.GLFW_KEY_ENTER, KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER, KEY_DELETE = GLFW.GLFW_KEY_DELETE,
            KEY_LEFT = GLFW.GLFW_KEY_LEFT, KEY_RIGHT = GLFW.GLFW_KEY_RIGHT, KEY_PAGEUP = GLFW.GLFW_KEY_PAGE_UP,
            KEY_PAGEDOWN = GLFW.GLFW_KEY_PAGE_DOWN;
    /** Keys the host holds down. */
    public static final Set<Integer> DOWN = new HashSet<>();

    /**
     * Ignores the window handle and reads the host-filled DOWN set, where Minecraft asks GLFW for
     * the key state.
     */
    public static boolean isKeyDown(long window, int key) { return DOWN.contains(key); }
    /**
     * The scan code is ignored and the key is always a KEYSYM one, even for an unknown key code.
     */
    public static Key getKey(int keyCode, int scanCode) { return Type.KEYSYM.getOrCreate(keyCode); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();
        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        Key(Type type, int value) { this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return type.name().toLowerCase() + "." + value; }
        public String toString() { return getName(); }
    }
}
