// Stand-in for the nightmareutils mod's MimicSkinProfileService: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.morph;

public final class MimicSkinProfileService {
}
