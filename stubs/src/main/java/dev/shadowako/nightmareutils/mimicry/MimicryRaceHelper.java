// Stand-in for the nightmareutils mod's MimicryRaceHelper: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.mimicry;

public final class MimicryRaceHelper {
}
