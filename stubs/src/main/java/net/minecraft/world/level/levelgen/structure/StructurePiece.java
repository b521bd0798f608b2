// Stand-in for Minecraft's StructurePiece: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    private Direction orientation; private Mirror mirror = Mirror.NONE; private Rotation rotation = Rotation.NONE;
    protected int genDepth; private final StructurePieceType type;
    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) { this.type = type; this.genDepth = genDepth; this.boundingBox = box; }
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        // Reads the box from six separate BB-prefixed ints, unlike Minecraft, which stores it as
        // one int array under "BB"; GD and O are read as in Minecraft.
        this(type, tag.getInt("GD"), new BoundingBox(tag.getInt("BBminX"), tag.getInt("BBminY"), tag.getInt("BBminZ"), tag.getInt("BBmaxX"), tag.getInt("BBmaxY"), tag.getInt("BBmaxZ")));
        int o = tag.getInt("O"); setOrientation(o == -1 ? null : Direction.from2DDataValue(o));
    }
    /**
     * Writes no "id" entry and splits the box into six ints, unlike Minecraft, whose tag names the
     * piece type under "id" and keeps the box in one "BB" array.
     */
    public final CompoundTag createTag(StructurePieceSerializationContext ctx) {
        CompoundTag t = new CompoundTag();
        t.putInt("GD", genDepth); t.putInt("BBminX", boundingBox.minX()); t.putInt("BBminY", boundingBox.minY()); t.putInt("BBminZ", boundingBox.minZ());
        t.putInt("BBmaxX", boundingBox.maxX()); t.putInt("BBmaxY", boundingBox.maxY()); t.putInt("BBmaxZ", boundingBox.maxZ());
        t.putInt("O", orientation == null ? -1 : orientation.get2DDataValue());
        addAdditionalSaveData(ctx, t); return t;
    }
    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag);
    public abstract void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot);
    public BoundingBox getBoundingBox() { return boundingBox; }
    public int getGenDepth() { return genDepth; }
    public StructurePieceType getType() { return type; }
    public Rotation getRotation() { return rotation; }
    public Mirror getMirror() { return mirror; }
    public void move(int dx, int dy, int dz) { boundingBox.move(dx, dy, dz); }
    public void setOrientation(Direction d) {
        orientation = d;
        if (d == null) { rotation = Rotation.NONE; mirror = Mirror.NONE; return; }
        switch (d) { case SOUTH -> { mirror = Mirror.LEFT_RIGHT; rotation = Rotation.NONE; } case WEST -> { mirror = Mirror.LEFT_RIGHT; rotation = Rotation.CLOCKWISE_90; }
            case EAST -> { mirror = Mirror.NONE; rotation = Rotation.CLOCKWISE_90; } default -> { mirror = Mirror.NONE; rotation = Rotation.NONE; } }
    }
    protected int getWorldX(int x, int z) { Direction d = orientation; if (d == null) return x; return switch (d) { case NORTH, SOUTH -> boundingBox.minX() + x; case WEST -> boundingBox.maxX() - z; case EAST -> boundingBox.minX() + z; default -> x; }; }
    protected int getWorldY(int y) { return orientation == null ? y : y + boundingBox.minY(); }
    protected int getWorldZ(int x, int z) { Direction d = orientation; if (d == null) return z; return switch (d) { case NORTH -> boundingBox.maxZ() - z; case SOUTH -> boundingBox.minZ() + z; case WEST, EAST -> boundingBox.minZ() + x; default -> z; }; }
    protected BlockPos.MutableBlockPos getWorldPos(int x, int y, int z) { return new BlockPos.MutableBlockPos(getWorldX(x, z), getWorldY(y), getWorldZ(x, z)); }
    protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
        BlockPos p = getWorldPos(x, y, z);
        // Stops after setBlock, unlike Minecraft, which also schedules a tick for any fluid at
        // that spot and marks certain connecting blocks for shape post-processing.
        if (box.isInside(p)) { if (mirror != Mirror.NONE) state = state.mirror(mirror); if (rotation != Rotation.NONE) state = state.rotate(rotation); level.setBlock(p, state, 2); }
    }
    protected BlockState getBlock(net.minecraft.world.level.BlockGetter level, int x, int y, int z, BoundingBox box) { BlockPos p = getWorldPos(x, y, z); return box.isInside(p) ? level.getBlockState(p) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
    protected void generateBox(WorldGenLevel level, BoundingBox box, int x0, int y0, int z0, int x1, int y1, int z1, BlockState edge, BlockState inside, boolean keepAir) {
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (keepAir && getBlock(level, x, y, z, box).isAir()) continue;
            placeBlock(level, y == y0 || y == y1 || x == x0 || x == x1 || z == z0 || z == z1 ? edge : inside, x, y, z, box);
        }
    }
    public static BoundingBox makeBoundingBox(int x, int y, int z, Direction d, int w, int h, int depth) {
        return d.getAxis() == Direction.Axis.Z ? new BoundingBox(x, y, z, x + w - 1, y + h - 1, z + depth - 1) : new BoundingBox(x, y, z, x + depth - 1, y + h - 1, z + w - 1);
    }
}
