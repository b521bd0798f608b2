// Stand-in for the nightmareutils mod's MimicryEntry: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.mimicry;

public class MimicryEntry {
}
