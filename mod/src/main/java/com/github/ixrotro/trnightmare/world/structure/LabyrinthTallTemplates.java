package com.github.ixrotro.trnightmare.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/// Taller variants of the labyrinth templates. Each variant is derived on first use from its
/// unchanged source template by remapping the source's block NBT row by row, and is registered
/// under the source's path with [#PREFIX] in front. Rows of a cell are stamped a second time to
/// add headroom; the stairwell additionally gets its staircase rebuilt.
public final class LabyrinthTallTemplates {
    /**
     * Not read anywhere in this class.
     */
    public static final int RISE = 2;

    public static final int SPACING = 12;

    /// Path prefix of the derived templates.
    private static final String PREFIX = "dungeon_";

    /// High bit marking the second stamp of a row.
    private static final int DUP = 1 << 16;

    /// The stairwell's steps as {x, y, z, facing} in template-local blocks of the derived template,
    /// the facing given as a 2D data value.
    private static final int[][] STAIRS = {{3, 1, 4, 0}, {3, 2, 5, 0}, {3, 3, 6, 0}, {3, 4, 7, 3},
            {4, 5, 7, 3}, {5, 6, 7, 3}, {6, 7, 7, 3}, {7, 8, 7, 2}, {7, 9, 6, 2}, {7, 10, 5, 2},
            {7, 11, 4, 2}, {7, 12, 3, 2}};

    private LabyrinthTallTemplates() {}

    /// The templates to raise: the labyrinth's own cells and rooms, and the stairwell.
    public static boolean stretches(final ResourceLocation template) {
        final String path = template.getPath();
        return template.getNamespace().equals("trnightmare")
                && (path.startsWith("labyrinth/cell_") || path.startsWith("labyrinth/room_")
                        || path.equals("labyrinth/stairwell"));
    }

    /// Maps a labyrinth piece to its raised namesake under a positive rise. Otherwise the id is
    /// returned untouched.
    public static ResourceLocation resolve(final StructureTemplateManager manager,
            final ResourceLocation template, final int rise) {
        // A zero or negative rise, or a piece outside the labyrinth set, keeps its own id, and no
        // derived template is built.
        if (rise <= 0 || !stretches(template)) return template;
        final ResourceLocation lifted = ResourceLocation.fromNamespaceAndPath(
                template.getNamespace(), PREFIX + template.getPath());
        // Built before the id is returned, so the derived template already holds blocks when it is
        // placed.
        ensure(manager, lifted);
        return lifted;

    }

    /// Builds a derived labyrinth template as soon as it is named.
    public static StructureTemplateManager prepare(final StructureTemplateManager manager,
            final String template) {
        final ResourceLocation id = ResourceLocation.tryParse(template);
        // This literal must stay equal to PREFIX + "labyrinth/". The manager is returned unchanged
        // so the call can wrap an existing expression.
        if (id != null && id.getPath().startsWith("dungeon_" + "labyrinth/")) ensure(manager, id);
        return manager;
    }

    /// Fills the derived template from its source, unless it already has blocks or the source is
    /// empty.
    private static synchronized void ensure(final StructureTemplateManager manager,
            final ResourceLocation derived) {
        // getOrCreate caches an empty template for an unknown id. A zero size therefore means the
        // derived template has not been filled yet. It is filled in place by load, so anyone
        // holding this object sees the new blocks.
        final StructureTemplate existing = manager.getOrCreate(derived);
        if (!existing.getSize().equals(Vec3i.ZERO)) return;
        final ResourceLocation source = ResourceLocation.fromNamespaceAndPath(derived.getNamespace(),
                derived.getPath().substring(PREFIX.length()));
        final StructureTemplate original = manager.getOrCreate(source);
        // An empty source leaves the derived template empty, so the next call tries again.
        if (original.getSize().equals(Vec3i.ZERO)) return;
        final HolderGetter<Block> blocks = BuiltInRegistries.BLOCK.asLookup();
        existing.load(blocks, stretch(source.getPath(), original.save(new CompoundTag()), blocks));

    }

    /// Plan of one seven-row cell starting at the given source row: the third and fourth rows are
    /// stamped twice, giving nine rows.
    private static int[] cell(final int floor) {
        // Example: cell(0) gives source rows 0,1,2,2',3,3',4,5,6, where ' marks a DUP stamp. Seven
        // rows become nine, lifting the top three by two.
        return new int[] {floor, floor + 1, floor + 2, DUP | floor + 2, floor + 3, DUP | floor + 3,
                floor + 4, floor + 5, floor + 6};

    }

    private static int[] concat(final int[]... parts) {
        int length = 0;
        for (final int[] part : parts) length += part.length;
        final int[] out = new int[length];
        int at = 0;
        for (final int[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;

        }
        return out;

    }

    /// Whether the state's collision shape is a full block.
    private static boolean full(final BlockState state) {
        // Null counts as not full. The shape is taken at the origin of an empty world, so states
        // whose shape depends on neighbours get their standalone shape.
        return state != null && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);

    }

    /// The stairwell template at its stock height of two cells and the rows between them.
    private static boolean stairwell(final String template, final int ly) {
        // 17 = 7 + 3 + 7: two cells with three rows between them.
        return template.equals("labyrinth/stairwell") && ly == 17;

    }

    private static int[] plan(final String template, final int ly) {
        // A 10-row pit has three rows under a cell: 3 + 9 gives 12 rows.
        if (template.equals("labyrinth/cell_pit") && ly == 10) return concat(new int[] {0, 1, 2}, cell(3));
        // 9 + 3 + 9 gives 21 rows. Source rows 7 to 9 are stamped once, so the upper cell starts
        // at built row 12.
        if (stairwell(template, ly)) return concat(cell(0), new int[] {7, 8, 9}, cell(10));
        if (ly == 7) return cell(0);
        // Any other height keeps every row once, in order.
        final int[] same = new int[ly];
        for (int i = 0; i < ly; i++) same[i] = i;
        return same;

    }

    private static CompoundTag stretch(final String template, final CompoundTag source,
            final HolderGetter<Block> blocks) {
        final ListTag size = source.getList("size", Tag.TAG_INT);
        final int sx = size.getInt(0);
        final int sy = size.getInt(1);
        final int sz = size.getInt(2);
        ListTag palette = source.contains("palette", Tag.TAG_LIST)
                ? source.getList("palette", Tag.TAG_COMPOUND)
                : source.getList("palettes", Tag.TAG_LIST).getList(0);
        // Copied so that appended air and stair entries land only in the result.
        palette = palette.copy();
        final BlockState[] states = new BlockState[palette.size()];
        int air = -1;
        for (int i = 0; i < palette.size(); i++) {
            states[i] = NbtUtils.readBlockState(blocks, palette.getCompound(i));
            // Only plain minecraft:air is reused. Other air-like states are not, so cleared spots
            // always hold ordinary air.
            if (air < 0 && states[i].isAir() && palette.getCompound(i).getString("Name").equals("minecraft:air")) {
                air = i;
            }

        }
        // No plain air in the palette, so one is appended for the cleared spots.
        if (air < 0) {
            final CompoundTag entry = new CompoundTag();
            entry.putString("Name", "minecraft:air");
            palette.add(entry);
            air = palette.size() - 1;

        }
        final CompoundTag[][][] grid = new CompoundTag[sx][sy][sz];
        final ListTag list = source.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag block = list.getCompound(i);
            final ListTag pos = block.getList("pos", Tag.TAG_INT);
            final int x = pos.getInt(0);
            final int y = pos.getInt(1);
            final int z = pos.getInt(2);
            // Positions outside the size are dropped. A later entry at the same position
            // overwrites an earlier one.
            if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) continue;
            grid[x][y][z] = block;

        }
        final int[] rows = plan(template, sy);
        final int height = rows.length;
        final CompoundTag[][][] built = new CompoundTag[sx][height][sz];
        for (int x = 0; x < sx; x++)
            for (int z = 0; z < sz; z++)
                for (int y = 0; y < height; y++) {
                    built[x][y][z] = resolve(grid, states, x, z, sy, rows[y], air);

                }
        // Runs after stamping because it overwrites cells in the built grid.
        if (stairwell(template, sy)) restair(built, grid, states, palette, blocks, air, sx, sz);
        final ListTag out = new ListTag();
        for (int x = 0; x < sx; x++)
            for (int z = 0; z < sz; z++)
                for (int y = 0; y < height; y++) {
                    final CompoundTag placed = built[x][y][z];
                    // No source block means nothing is written, so that spot stays unplaced like
                    // structure void.
                    if (placed == null) continue;
                    placed.put("pos", position(x, y, z));
                    out.add(placed);

                }
        final CompoundTag result = new CompoundTag();
        if (source.contains("DataVersion", Tag.TAG_INT)) result.putInt("DataVersion", source.getInt("DataVersion"));
        // The height is kept at least 1 even if the plan is empty.
        result.put("size", position(sx, Math.max(1, height), sz));
        result.put("palette", palette);
        result.put("blocks", out);
        final ListTag entities = new ListTag();
        final ListTag original = source.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < original.size(); i++) {
            final CompoundTag entity = original.getCompound(i).copy();
            final ListTag blockPos = entity.getList("blockPos", Tag.TAG_INT);
            final int bx = blockPos.getInt(0);
            final int by = blockPos.getInt(1);
            final int bz = blockPos.getInt(2);
            if (bx < 0 || bz < 0 || bx >= sx || bz >= sz) continue;
            // Uses the first plan row that stamps the source row. Entities in a doubled row are
            // placed once, on the lower stamp.
            int moved = -1;
            for (int y = 0; y < rows.length; y++) {
                if (rows[y] != by) continue;
                moved = y;
                break;

            }
            // Entities on a row the plan never stamps are dropped.
            if (moved < 0) continue;
            // Example: in a 7-row cell an entity on source row 4 moves to built row 6, so its
            // exact y rises by 2.
            final int shift = moved - by;
            entity.put("blockPos", position(bx, moved, bz));
            final ListTag exact = entity.getList("pos", Tag.TAG_DOUBLE);
            if (exact.size() == 3) {
                final ListTag shifted = new ListTag();
                shifted.add(exact.get(0));
                shifted.add(DoubleTag.valueOf(exact.getDouble(1) + shift));
                shifted.add(exact.get(2));
                entity.put("pos", shifted);

            }
            entities.add(entity);

        }
        result.put("entities", entities);
        return result;

    }

    /// The block for one plan code in a column. A first stamp copies the source block. A second
    /// stamp becomes air for block entities, and for blocks that are neither full nor continued by
    /// the same state above; otherwise it copies the block without its NBT.
    private static CompoundTag resolve(final CompoundTag[][][] grid, final BlockState[] states,
            final int x, final int z, final int sy, final int code, final int air) {
        final boolean dup = (code & DUP) != 0;
        final int row = code & 0xFFFF;
        // Rows past the source height have no block.
        if (row < 0 || row >= sy) return null;
        final CompoundTag block = grid[x][row][z];
        if (block == null) return null;
        if (!dup) return block.copy();
        // A block entity is never stamped twice, so its contents are not duplicated.
        if (block.contains("nbt")) return airAt(air);
        final BlockState state = states[block.getInt("state")];
        // "Continued" means the block above has no NBT and the same palette index. Example: a
        // two-high door or a pillar is repeated, while a torch or slab on the row becomes air.
        final CompoundTag above = row + 1 < sy ? grid[x][row + 1][z] : null;
        final boolean continues = above != null && !above.contains("nbt")
                && above.getInt("state") == block.getInt("state");
        // A partial block that does not continue upward would otherwise appear twice in a row.
        if (!full(state) && !continues) return airAt(air);
        final CompoundTag copy = block.copy();
        copy.remove("nbt");
        return copy;

    }

    /// Clears rows 1 to 12 of every column without a full block at source row 8, then places the
    /// deepslate brick staircase from [#STAIRS].
    private static void restair(final CompoundTag[][][] built, final CompoundTag[][][] grid,
            final BlockState[] states, final ListTag palette, final HolderGetter<Block> blocks, final int air,
            final int sx, final int sz) {
        for (int x = 0; x < sx; x++)
            for (int z = 0; z < sz; z++) {
                // Source row 8 is the floor between the two cells; it lands on built row 10.
                // Columns with a full block there keep their stamped rows 1 to 12; all others are
                // opened for the staircase.
                final CompoundTag ceiling = grid[x][8][z];
                if (ceiling != null && full(states[ceiling.getInt("state")])) continue;
                // Only spots that received a block are cleared. Unplaced spots stay unplaced.
                for (int y = 1; y <= 12; y++)
                    if (built[x][y][z] != null) built[x][y][z] = airAt(air);

            }
        final BlockState base = Blocks.DEEPSLATE_BRICK_STAIRS.defaultBlockState();
        for (final int[] step : STAIRS) {
            final BlockState state = base.setValue(StairBlock.FACING,
                    Direction.from2DDataValue(step[3]));
            final CompoundTag tag = new CompoundTag();
            tag.putInt("state", paletteIndex(palette, blocks, state));
            built[step[0]][step[1]][step[2]] = tag;

        }

    }

    private static int paletteIndex(final ListTag palette, final HolderGetter<Block> blocks, final BlockState state) {
        for (int i = 0; i < palette.size(); i++) {
            // Block states are shared instances, so identity comparison finds an equal state.
            if (NbtUtils.readBlockState(blocks, palette.getCompound(i)) != state) continue;
            return i;

        }
        // Appended to the palette that goes into the result, so the returned index is valid there.
        palette.add(NbtUtils.writeBlockState(state));
        return palette.size() - 1;

    }

    private static CompoundTag airAt(final int air) {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("state", air);
        return tag;

    }

    private static ListTag position(final int x, final int y, final int z) {
        final ListTag list = new ListTag();
        list.add(IntTag.valueOf(x));
        list.add(IntTag.valueOf(y));
        list.add(IntTag.valueOf(z));
        return list;

    }
}
