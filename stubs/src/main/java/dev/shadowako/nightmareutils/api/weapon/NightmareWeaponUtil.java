// Stand-in for the nightmareutils mod's NightmareWeaponUtil: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.api.weapon;

public final class NightmareWeaponUtil {
}
