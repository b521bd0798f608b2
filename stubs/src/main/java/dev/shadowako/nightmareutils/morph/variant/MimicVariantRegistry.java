// Stand-in for the nightmareutils mod's MimicVariantRegistry: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.morph.variant;

public final class MimicVariantRegistry {
}
