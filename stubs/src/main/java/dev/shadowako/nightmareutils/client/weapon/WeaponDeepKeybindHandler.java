// Stand-in for nightmareutils' WeaponDeepKeybindHandler: the weapon skill key press and release (targets of this mod's mixin).
package dev.shadowako.nightmareutils.client.weapon;

public final class WeaponDeepKeybindHandler {
    private static boolean held;

    private WeaponDeepKeybindHandler() {}

    public static void onPressed(int slot) { held = true; }
    public static void onReleased(int slot, long durationMs) { held = false; }
    public static boolean isHeld() { return held; }
}
