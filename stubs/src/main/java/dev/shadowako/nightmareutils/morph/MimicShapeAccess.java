// Stand-in for the nightmareutils mod's MimicShapeAccess: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.morph;

public interface MimicShapeAccess {
}
