// Stand-in for Minecraft's StructurePieceType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * No built-in piece type constants or registration helper, unlike Minecraft's interface.
 */
public interface StructurePieceType {
    StructurePiece load(StructurePieceSerializationContext ctx, CompoundTag tag);
    interface ContextlessType extends StructurePieceType {
        StructurePiece load(CompoundTag tag);
        default StructurePiece load(StructurePieceSerializationContext ctx, CompoundTag tag) { return load(tag); }
    }
    interface StructureTemplateType extends StructurePieceType {
        StructurePiece load(StructureTemplateManager manager, CompoundTag tag);
        default StructurePiece load(StructurePieceSerializationContext ctx, CompoundTag tag) { return load(ctx.structureTemplateManager(), tag); }
    }
}
