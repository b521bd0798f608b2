/*
 * Turns uploaded blueprint file bytes into a Blueprint. read first decodes the bytes as NBT,
 * gzipped first and raw second, then the lowercased file name's extension picks one of three
 * format readers. Each reader works out the grid size, resolves the file's own palette to block
 * states and writes non-air states into a shared Builder, whose constructor enforces the size
 * limits before the grid is allocated. The Builder assigns its own palette ids, with air
 * registered first as id 0, and produces the Blueprint with a name from metadata or the file's
 * base name.
 */
package com.github.ixrotro.trnightmare.feature.nation.blueprint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Reads uploaded Litematica ({@code .litematic}), Sponge Schematic ({@code .schem}) and vanilla structure
 *  ({@code .nbt}) files into a {@link Blueprint}.
 *
 *  <p>Files that exceed the size limits are rejected rather than truncated. */
public final class BlueprintReader {

    /** Upper bound on the bytes the NBT reader may account for. */
    private static final long NBT_QUOTA = 1 << 28;

    /** A read refusal, carrying the language key of its reason. */
    public static final class BlueprintException extends Exception {
        /**
         * The same string is passed as the exception message, so the language key also shows in
         * stack traces and logs.
         */
        private final String key;
        BlueprintException(String key) { super(key); this.key = key; }
        public String key() { return key; }
    }

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private BlueprintReader() {}

    /** Reads {@code bytes} in the format picked by {@code fileName}'s extension; the file's base name is the
     *  fallback blueprint name.
     *  @throws BlueprintException when the file is unreadable, unsupported, empty or over the limits */
    public static Blueprint read(String fileName, byte[] bytes) throws BlueprintException {
        // NBT is decoded before the extension is checked, so an undecodable file with an unknown
        // extension is refused as "unreadable" rather than "unsupported_format".
        CompoundTag root = readNbt(bytes);
        // Locale.ROOT keeps the match independent of the default locale, so "House.LITEMATIC"
        // still matches ".litematic".
        String lower = fileName.toLowerCase(Locale.ROOT);
        String fallback = stripExtension(fileName);
        if (lower.endsWith(".litematic")) return readLitematic(root, fallback);
        if (lower.endsWith(".schem")) return readSponge(root, fallback);
        if (lower.endsWith(".nbt")) return readStructure(root, fallback);
        throw new BlueprintException("unsupported_format");
    }

    /** Reads gzipped NBT, with raw NBT as the fallback. */
    private static CompoundTag readNbt(byte[] bytes) throws BlueprintException {
        try {
            // Each attempt gets its own accounter and its own stream, because the first attempt
            // may have consumed bytes and counted them against the quota.
            return NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(NBT_QUOTA));
        } catch (IOException | RuntimeException ignored) {
            // Fall through to the uncompressed read.
        }
        try {
            return NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes)), NbtAccounter.create(NBT_QUOTA));
        } catch (IOException | RuntimeException e) {
            throw new BlueprintException("unreadable");
        }
    }

    /**
     * Merges every region into one grid whose origin is the smallest corner over all regions.
     */
    private static Blueprint readLitematic(CompoundTag root, String fallback) throws BlueprintException {
        CompoundTag regions = root.getCompound("Regions");
        if (regions.isEmpty()) throw new BlueprintException("empty");

        // Regions are absolute coordinates; the origin is their combined minimum.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // Max values are exclusive (start plus size). Example: regions at x=-2 size 3 and x=5 size
        // -2 normalise to x ranges [-2,1) and [4,6), giving minX -2, maxX 6 and width 8.
        for (String key : regions.getAllKeys()) {
            int[] box = regionBox(regions.getCompound(key));
            minX = Math.min(minX, box[0]); minY = Math.min(minY, box[1]); minZ = Math.min(minZ, box[2]);
            maxX = Math.max(maxX, box[0] + box[3]); maxY = Math.max(maxY, box[1] + box[4]);
            maxZ = Math.max(maxZ, box[2] + box[5]);
        }
        // The Builder throws "empty" or "too_large" here, before any block data is decoded.
        Builder builder = new Builder(maxX - minX, maxY - minY, maxZ - minZ);
        for (String key : regions.getAllKeys()) {
            CompoundTag region = regions.getCompound(key);
            int[] box = regionBox(region);
            ListTag paletteTag = region.getList("BlockStatePalette", Tag.TAG_COMPOUND);
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i));
            }
            // A region with no palette is skipped, which also keeps palette.length - 1 from going
            // negative in the bit-width calculation.
            if (palette.length == 0) continue;
            long[] states = region.getLongArray("BlockStates");
            // Packed indices are bits-per-entry wide and may straddle two longs.
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
            long mask = (1L << bits) - 1;
            int sx = box[3], sy = box[4], sz = box[5];
            long volume = (long) sx * sy * sz;
            // Guarantees getPacked never reads past the array. Example: a 4x4x4 region at 3 bits
            // needs 192 bits, so at least 3 longs.
            if (states.length * 64L < volume * bits) throw new BlueprintException("corrupt");
            for (int index = 0; index < volume; index++) {
                int paletteIndex = (int) getPacked(states, index, bits, mask);
                // Palette entry 0 is treated as empty and left as the Builder's default air;
                // out-of-range indices are dropped.
                if (paletteIndex <= 0 || paletteIndex >= palette.length) continue;
                // Cells are ordered with x fastest, then z, then y.
                int x = index % sx;
                int z = (index / sx) % sz;
                int y = index / (sx * sz);
                // Shifts region-local coordinates to the merged origin so all regions land in one
                // grid.
                builder.set(box[0] - minX + x, box[1] - minY + y, box[2] - minZ + z, palette[paletteIndex]);
            }
        }

        CompoundTag meta = root.getCompound("Metadata");
        String name = meta.getString("Name");
        return builder.build(name.isBlank() ? fallback : name, meta.getString("Author"));
    }

    /** Start coordinate and size of a region, normalised so the size is positive on every axis. */
    private static int[] regionBox(CompoundTag region) {
        CompoundTag position = region.getCompound("Position");
        CompoundTag size = region.getCompound("Size");
        int[] start = {position.getInt("x"), position.getInt("y"), position.getInt("z")};
        int[] extent = {size.getInt("x"), size.getInt("y"), size.getInt("z")};
        int[] out = new int[6];
        for (int axis = 0; axis < 3; axis++) {
            int length = extent[axis];
            // A negative size means the region extends backwards from its position, so the start
            // moves to the lowest cell. Example: position 5, size -2 gives start 4, size 2,
            // covering 4 and 5.
            out[axis] = length < 0 ? start[axis] + length + 1 : start[axis];
            out[axis + 3] = Math.abs(length);
        }
        return out;
    }

    /** One bit-packed palette index, reading two longs when it straddles them. */
    private static long getPacked(long[] states, long index, int bits, long mask) {
        long bitIndex = index * bits;
        int longIndex = (int) (bitIndex >> 6);
        // The end long is found from the entry's last bit, so a differing index means the entry
        // crosses a long boundary.
        int endLongIndex = (int) (((index + 1) * bits - 1) >> 6);
        int startOffset = (int) (bitIndex & 63);
        if (longIndex == endLongIndex) return (states[longIndex] >>> startOffset) & mask;
        // Example: bits 3, index 21 gives bitIndex 63; bit 63 of long 0 supplies the low bit and
        // long 1 shifted left by 1 supplies the upper two, then the mask trims the rest.
        return (states[longIndex] >>> startOffset | states[endLongIndex] << (64 - startOffset)) & mask;
    }

    private static Blueprint readStructure(CompoundTag root, String fallback) throws BlueprintException {
        ListTag size = root.getList("size", Tag.TAG_INT);
        if (size.size() != 3) throw new BlueprintException("corrupt");
        Builder builder = new Builder(size.getInt(0), size.getInt(1), size.getInt(2));
        // A single "palette" is used when present; otherwise the first of "palettes" is taken.
        // With neither, the palette is empty and every block entry is skipped.
        ListTag paletteTag = root.contains("palette", Tag.TAG_LIST)
            ? root.getList("palette", Tag.TAG_COMPOUND)
            : root.getList("palettes", Tag.TAG_LIST).getList(0);
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i));
        }
        ListTag blocks = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            int state = block.getInt("state");
            // Entries with a malformed position or out-of-range state are ignored; Builder.set
            // also drops positions outside the declared size.
            if (pos.size() == 3 && state >= 0 && state < palette.length) {
                builder.set(pos.getInt(0), pos.getInt(1), pos.getInt(2), palette[state]);
            }
        }
        // The name is always the file's base name, as no name field is read from structure files.
        return builder.build(fallback, root.getString("author"));
    }

    private static Blueprint readSponge(CompoundTag root, String fallback) throws BlueprintException {
        // v3 nests the schematic in a "Schematic" compound; v2 puts the root fields directly on the file.
        CompoundTag schematic = root.contains("Schematic", Tag.TAG_COMPOUND) ? root.getCompound("Schematic") : root;
        // Masking reads the shorts as unsigned, so 40000 stays positive instead of wrapping; the
        // Builder still rejects anything over 256.
        int width = schematic.getShort("Width") & 0xFFFF;
        int height = schematic.getShort("Height") & 0xFFFF;
        int length = schematic.getShort("Length") & 0xFFFF;
        Builder builder = new Builder(width, height, length);

        // v3 nests the block fields in "Blocks" with "Data"; v2 keeps them at schematic level as
        // "BlockData".
        CompoundTag blocks = schematic.contains("Blocks", Tag.TAG_COMPOUND) ? schematic.getCompound("Blocks") : schematic;
        CompoundTag paletteTag = blocks.getCompound("Palette");
        byte[] data = blocks.contains("Data") ? blocks.getByteArray("Data") : blocks.getByteArray("BlockData");

        Map<Integer, BlockState> palette = new HashMap<>();
        for (String key : paletteTag.getAllKeys()) {
            // Sponge palettes map state strings to ids, so the map is inverted here to look states
            // up by id.
            palette.put(paletteTag.getInt(key), parseState(key));
        }

        // Varint palette indices, ordered index = x + z*Width + y*Width*Length.
        int index = 0, cursor = 0, volume = width * height * length;
        // Data that ends before the volume is filled leaves the remaining cells as air; extra data
        // past the volume is ignored.
        while (cursor < data.length && index < volume) {
            int value = 0, shift = 0;
            boolean more;
            do {
                // Five 7-bit groups cover a 32-bit int; a longer or truncated varint is refused.
                // Example: bytes 0xAC 0x02 decode to 44 + 2<<7 = 300.
                if (cursor >= data.length || shift > 28) throw new BlueprintException("corrupt");
                int next = data[cursor++];
                value |= (next & 0x7F) << shift;
                shift += 7;
                more = (next & 0x80) != 0;
            } while (more);
            // An id missing from the palette yields null and is skipped, but the index still
            // advances so later cells stay aligned.
            BlockState state = palette.get(value);
            if (state != null) {
                int x = index % width, z = (index / width) % length, y = index / (width * length);
                builder.set(x, y, z, state);
            }
            index++;
        }

        CompoundTag meta = schematic.getCompound("Metadata");
        String name = meta.getString("Name");
        return builder.build(name.isBlank() ? fallback : name, meta.getString("Author"));
    }

    /** Parses a Sponge palette key ({@code minecraft:oak_stairs[facing=north]}). Any state that fails to
     *  parse degrades to air so the rest of the build survives. */
    private static BlockState parseState(String key) {
        try {
            // The false argument refuses block-entity NBT inside the key.
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), key, false).blockState();
        } catch (Exception e) {
            return Blocks.AIR.defaultBlockState();
        }
    }

    private static String stripExtension(String fileName) {
        // Both separator styles are normalised, so "C:\builds\tower.schem" yields "tower"; a
        // leading dot such as ".nbt" keeps the whole name.
        String base = fileName.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        return dot > 0 ? base.substring(0, dot) : base;
    }

    /** Accumulates a dense grid, enforcing the size limits before any array is allocated. */
    static final class Builder {
        final int sizeX, sizeY, sizeZ;
        /**
         * One palette id per cell; zero-initialised cells mean air.
         */
        final int[] blocks;
        final List<BlockState> palette = new ArrayList<>();
        final Map<BlockState, Integer> ids = new HashMap<>();

        Builder(int sizeX, int sizeY, int sizeZ) throws BlueprintException {
            if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) throw new BlueprintException("empty");
            // Limits are 256 per axis and 1,048,576 cells in total (e.g. 256x16x256); the product
            // is computed in long so it cannot overflow before the check.
            if (sizeX > 256 || sizeY > 256 || sizeZ > 256
                    || (long) sizeX * sizeY * sizeZ > 1048576L) {
                throw new BlueprintException("too_large");
            }
            this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
            this.blocks = new int[sizeX * sizeY * sizeZ];
            // Registering air first gives it id 0, matching the zeroed array.
            id(Blocks.AIR.defaultBlockState());
        }

        /**
         * Equal states share one id, so the palette holds each distinct state once in first-seen
         * order.
         */
        int id(BlockState state) {
            Integer existing = ids.get(state);
            if (existing != null) return existing;
            palette.add(state);
            ids.put(state, palette.size() - 1);
            return palette.size() - 1;
        }

        void set(int x, int y, int z, BlockState state) {
            // Air is skipped since cells already default to it, keeping air out of the palette
            // beyond id 0.
            if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ || state.isAir()) return;
            // Y is outermost and x innermost. Example: sizeX 4, sizeZ 3, cell (1,2,1) goes to
            // (2*3+1)*4+1 = 29.
            blocks[(y * sizeZ + z) * sizeX + x] = id(state);
        }

        Blueprint build(String name, String author) {
            // The Builder's palette list and block array are handed over as they are rather than
            // copied here.
            return new Blueprint(name, author, sizeX, sizeY, sizeZ, palette, blocks);
        }

        /** Builds with an explicit vertical offset. */
        Blueprint build(String name, String author, int dimensionMinY) {
            return new Blueprint(name, author, sizeX, sizeY, sizeZ, palette, blocks, dimensionMinY);
        }
    }
}
