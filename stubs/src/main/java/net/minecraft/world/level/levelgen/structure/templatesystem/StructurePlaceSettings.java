// Stand-in for Minecraft's StructurePlaceSettings: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE; private Rotation rotation = Rotation.NONE; private BlockPos rotationPivot = BlockPos.ZERO;
    private boolean ignoreEntities, finalizeEntities = true, knownShape, keepLiquids = true; private BoundingBox boundingBox; private RandomSource random;
    private final List<StructureProcessor> processors = new ArrayList<>();
    public StructurePlaceSettings copy() { StructurePlaceSettings s = new StructurePlaceSettings(); s.mirror = mirror; s.rotation = rotation; s.rotationPivot = rotationPivot; s.ignoreEntities = ignoreEntities; s.boundingBox = boundingBox; s.random = random; s.processors.addAll(processors); s.finalizeEntities = finalizeEntities; s.knownShape = knownShape; s.keepLiquids = keepLiquids; return s; }
    public StructurePlaceSettings setRotation(Rotation r) { rotation = r; return this; }
    public StructurePlaceSettings setRotationPivot(BlockPos p) { rotationPivot = p; return this; }
    public StructurePlaceSettings setIgnoreEntities(boolean v) { ignoreEntities = v; return this; }
    public StructurePlaceSettings setBoundingBox(BoundingBox b) { boundingBox = b; return this; }
    public StructurePlaceSettings addProcessor(StructureProcessor p) { processors.add(p); return this; }
    public Mirror getMirror() { return mirror; }
    public Rotation getRotation() { return rotation; }
    public BlockPos getRotationPivot() { return rotationPivot; }
    /**
     * Without a set random this seeds from pos.asLong(), unlike Minecraft, which uses
     * Mth.getSeed(pos), so results differ from the game's.
     */
    public RandomSource getRandom(BlockPos pos) { return random != null ? random : pos == null ? RandomSource.create() : RandomSource.create(pos.asLong()); }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public List<StructureProcessor> getProcessors() { return processors; }
}
