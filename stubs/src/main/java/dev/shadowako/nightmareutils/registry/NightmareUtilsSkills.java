// Stand-in for the nightmareutils mod's NightmareUtilsSkills: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.registry;

public final class NightmareUtilsSkills {
}
