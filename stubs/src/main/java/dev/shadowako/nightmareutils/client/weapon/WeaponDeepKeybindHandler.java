// Stand-in for the nightmareutils mod's WeaponDeepKeybindHandler: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.client.weapon;

public final class WeaponDeepKeybindHandler {
}
