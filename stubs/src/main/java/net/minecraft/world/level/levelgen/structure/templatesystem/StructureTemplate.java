// Stand-in for Minecraft's StructureTemplate: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO; private String author = "?";
    public Vec3i getSize() { return size; }
    public Vec3i getSize(Rotation r) { return r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90 ? new Vec3i(size.getZ(), size.getY(), size.getX()) : size; }
    public void setSize(Vec3i s) { size = s; }
    public List<StructureBlockInfo> blocks() { return blocks; }
    public static BlockPos calculateRelativePosition(StructurePlaceSettings s, BlockPos pos) { return transform(pos, s.getMirror(), s.getRotation(), s.getRotationPivot()); }
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z; else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> new BlockPos(x, y, z);
        };
    }
    public BoundingBox getBoundingBox(StructurePlaceSettings s, BlockPos pos) {
        Vec3i sz = getSize(s.getRotation());
        BlockPos a = calculateRelativePosition(s, BlockPos.ZERO).offset(pos), b = calculateRelativePosition(s, new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1)).offset(pos);
        // A zero X size gives a one-block box here; Minecraft has no such case and always builds
        // the box from the two transformed corners.
        return sz.getX() == 0 ? new BoundingBox(pos) : BoundingBox.fromCorners(a, b);
    }
    public List<StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings s, Block block) {
        List<StructureBlockInfo> l = new ArrayList<>();
        for (StructureBlockInfo b : blocks) if (b.state().is(block)) l.add(new StructureBlockInfo(calculateRelativePosition(s, b.pos()).offset(pos), b.state().rotate(s.getRotation()), b.nbt()));
        return l;
    }
    /**
     * Places blocks only, unlike Minecraft: there is no palette choice, fluid handling, container
     * clearing or neighbour update, and no entities are spawned even when entities are not
     * ignored.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings s, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox box = s.getBoundingBox();
        for (StructureBlockInfo raw : blocks) {
            StructureBlockInfo placed = new StructureBlockInfo(calculateRelativePosition(s, raw.pos()).offset(offset), raw.state(), raw.nbt());
            for (StructureProcessor p : s.getProcessors()) { if (placed == null) break; placed = p.processBlock(level, offset, pivot, raw, placed, s); }
            if (placed == null || box != null && !box.isInside(placed.pos())) continue;
            BlockState st = placed.state().mirror(s.getMirror()).rotate(s.getRotation());
            level.setBlock(placed.pos(), st, flags);
            if (placed.nbt() != null) { var be = level.getBlockEntity(placed.pos()); if (be != null) be.loadWithComponents(placed.nbt(), level.registryAccess()); }
        }
        return true;
    }
    public CompoundTag save(CompoundTag tag) {
        java.util.List<BlockState> palette = new ArrayList<>(); net.minecraft.nbt.ListTag blockList = new net.minecraft.nbt.ListTag(), paletteList = new net.minecraft.nbt.ListTag();
        for (StructureBlockInfo b : blocks) {
            int idx = palette.indexOf(b.state());
            if (idx < 0) { idx = palette.size(); palette.add(b.state()); paletteList.add(writeState(b.state())); }
            CompoundTag e = new CompoundTag(); e.put("pos", intList(b.pos().getX(), b.pos().getY(), b.pos().getZ())); e.putInt("state", idx);
            if (b.nbt() != null) e.put("nbt", b.nbt().copy());
            blockList.add(e);
        }
        // Unlike Minecraft, entities are always written as an empty list and the data version is a
        // fixed number rather than the running game's.
        tag.put("blocks", blockList); tag.put("palette", paletteList); tag.put("entities", new net.minecraft.nbt.ListTag());
        tag.put("size", intList(size.getX(), size.getY(), size.getZ())); tag.putInt("DataVersion", 3955);
        return tag;
    }
    public void load(net.minecraft.core.HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        net.minecraft.nbt.ListTag s = tag.getList("size", 3); size = s.size() == 3 ? new Vec3i(s.getInt(0), s.getInt(1), s.getInt(2)) : Vec3i.ZERO;
        net.minecraft.nbt.ListTag pal = tag.getList("palette", 10);
        // Falls back to only the first of "palettes" when "palette" is empty, and entities are not
        // read; Minecraft loads every palette when "palettes" is present and also loads entities.
        if (pal.isEmpty() && tag.contains("palettes")) pal = tag.getList("palettes", 9).getList(0);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < pal.size(); i++) palette.add(readState(blockGetter, pal.getCompound(i)));
        net.minecraft.nbt.ListTag bl = tag.getList("blocks", 10);
        for (int i = 0; i < bl.size(); i++) {
            CompoundTag e = bl.getCompound(i); net.minecraft.nbt.ListTag p = e.getList("pos", 3); int st = e.getInt("state");
            if (st < 0 || st >= palette.size()) continue;
            blocks.add(new StructureBlockInfo(new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)), palette.get(st), e.contains("nbt") ? e.getCompound("nbt") : null));
        }
    }
    private static net.minecraft.nbt.ListTag intList(int... v) { net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag(); for (int i : v) l.add(net.minecraft.nbt.IntTag.valueOf(i)); return l; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CompoundTag writeState(BlockState state) {
        CompoundTag t = new CompoundTag(); t.putString("Name", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) { CompoundTag p = new CompoundTag(); state.getValues().forEach((k, v) -> p.putString(k.getName(), ((net.minecraft.world.level.block.state.properties.Property) k).getName((Comparable) v))); t.put("Properties", p); }
        return t;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(net.minecraft.core.HolderGetter<Block> getter, CompoundTag t) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(t.getString("Name"));
        if (id == null) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        BlockState s = getter.get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BLOCK, id)).map(h -> h.value().defaultBlockState()).orElse(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        CompoundTag props = t.getCompound("Properties");
        for (String k : props.getAllKeys()) {
            net.minecraft.world.level.block.state.properties.Property p = s.getBlock().getStateDefinition().getProperty(k);
            if (p != null) { java.util.Optional v = p.getValue(props.getString(k)); if (v.isPresent()) s = s.setValue(p, (Comparable) v.get()); }
        }
        return s;
    }
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
