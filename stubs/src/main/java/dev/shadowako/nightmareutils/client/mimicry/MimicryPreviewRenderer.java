// Stand-in for the nightmareutils mod's MimicryPreviewRenderer: the members this mod calls, plain in-memory state.
package dev.shadowako.nightmareutils.client.mimicry;

public final class MimicryPreviewRenderer {
}
