// Stand-in for Minecraft's StructurePiecesBuilder: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Unlike Minecraft's builder, there is no collision lookup and no moveBelowSeaLevel or
 * moveInsideHeights shifting.
 */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();
    public void addPiece(StructurePiece p) { pieces.add(p); }
    public boolean isEmpty() { return pieces.isEmpty(); }
    public void clear() { pieces.clear(); }
    public BoundingBox getBoundingBox() { return BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox)::iterator).orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces")); }
    public PiecesContainer build() { return new PiecesContainer(pieces); }
}
