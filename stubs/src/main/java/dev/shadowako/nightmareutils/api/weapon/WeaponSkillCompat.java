// Stand-in for the nightmareutils mod's WeaponSkillCompat: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.api.weapon;

public final class WeaponSkillCompat {
}
