// Stand-in for Minecraft's TemplateStructurePiece: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName; protected StructureTemplate template; protected StructurePlaceSettings placeSettings; protected BlockPos templatePosition;
    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, ResourceLocation location, String name, StructurePlaceSettings settings, BlockPos pos) {
        // Leaves orientation null, unlike Minecraft, which sets it to NORTH here.
        super(type, genDepth, manager.getOrCreate(location).getBoundingBox(settings, pos));
        this.templateName = name; this.templatePosition = pos; this.template = manager.getOrCreate(location); this.placeSettings = settings;
    }
    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager, java.util.function.Function<ResourceLocation, StructurePlaceSettings> settings) {
        super(type, tag);
        this.templateName = tag.getString("Template"); this.templatePosition = new BlockPos(tag.getInt("TPX"), tag.getInt("TPY"), tag.getInt("TPZ"));
        ResourceLocation id = ResourceLocation.parse(templateName); this.template = manager.getOrCreate(id); this.placeSettings = settings.apply(id);
    }
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX()); tag.putInt("TPY", templatePosition.getY()); tag.putInt("TPZ", templatePosition.getZ()); tag.putString("Template", templateName);
    }
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        placeSettings.setBoundingBox(box);
        // The result is ignored and the box is not recomputed, unlike Minecraft, which skips
        // markers when nothing was placed; every structure block with NBT is passed on, where
        // Minecraft passes only DATA-mode ones and also resolves jigsaw blocks.
        template.placeInWorld(level, templatePosition, pivot, placeSettings, random, 2);
        for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(templatePosition, placeSettings, net.minecraft.world.level.block.Blocks.STRUCTURE_BLOCK))
            if (info.nbt() != null) handleDataMarker(info.nbt().getString("metadata"), info.pos(), level, random, box);
    }
    protected abstract void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box);
    public StructureTemplate template() { return template; }
    public BlockPos templatePosition() { return templatePosition; }
    public StructurePlaceSettings placeSettings() { return placeSettings; }
}
