// Stand-in for Minecraft's PiecesContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    public PiecesContainer(List<StructurePiece> pieces) { this.pieces = List.copyOf(pieces); }
    public boolean isEmpty() { return pieces.isEmpty(); }
    /**
     * With no pieces this gives a one-block box at the origin, where Minecraft throws.
     */
    public BoundingBox calculateBoundingBox() { return BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox)::iterator).orElse(new BoundingBox(0, 0, 0, 0, 0, 0)); }
    public ListTag save(StructurePieceSerializationContext ctx) { ListTag l = new ListTag(); for (StructurePiece p : pieces) l.add(p.createTag(ctx)); return l; }
}
