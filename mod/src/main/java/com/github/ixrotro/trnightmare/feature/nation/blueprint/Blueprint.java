package com.github.ixrotro.trnightmare.feature.nation.blueprint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * Een blueprint van een natie: afmetingen, een palette van blokstaten en per blok een palette-index.
 */
public final class Blueprint {

    /**
     * Harde grens per as.
     */
    public static final int MAX_SIDE = 256;
    /**
     * Harde grens op het totaal aantal blokken (2^20).
     */
    public static final int MAX_VOLUME = 1 << 20;

    private final String name;
    private final String author;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final List<BlockState> palette;
    private final int[] blocks;
    /**
     * Verticale verschuiving van het blueprint; 0 = geen verschuiving.
     */
    private final int yOffset;

    /**
     * Een blueprint zonder verticale verschuiving.
     */
    Blueprint(String name, String author, int sizeX, int sizeY, int sizeZ, List<BlockState> palette, int[] blocks) {
        this(name, author, sizeX, sizeY, sizeZ, palette, blocks, 0);
    }

    /**
     * Nothing is validated or copied. blocks.length must equal sizeX*sizeY*sizeZ, and every entry
     * must be a valid palette index, or stateAt throws.
     */
    Blueprint(String name, String author, int sizeX, int sizeY, int sizeZ, List<BlockState> palette, int[] blocks, int yOffset) {
        this.name = name;
        this.author = author;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.palette = palette;
        this.blocks = blocks;
        this.yOffset = yOffset;
    }

    public int yOffset() {
        return yOffset;
    }

    public String name() {
        return name;
    }

    public String author() {
        return author;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int volume() {
        return blocks.length;
    }

    /**
     * Index van blok (x, y, z) — volgorde y, dan z, dan x.
     */
    public int index(int x, int y, int z) {
        // x varies fastest, then z, then y. With sizeX=4 and sizeZ=3, block (1,2,0) gets index
        // (2*3+0)*4+1 = 25. Coordinates are not range-checked here.
        return (y * sizeZ + z) * sizeX + x;
    }

    public BlockState stateAt(int index) {
        return palette.get(blocks[index]);
    }

    public BlockState stateAt(int x, int y, int z) {
        return stateAt(index(x, y, z));
    }

    /**
     * Aantal niet-lucht-blokken.
     */
    public int nonAirCount() {
        // This walks every block through the palette, so the cost grows with volume, up to
        // MAX_VOLUME.
        int count = 0;
        for (int value : blocks) {
            if (!palette.get(value).isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Breedte (X) na rotatie: bij 90°/270° wisselen X en Z.
     */
    public int rotatedSizeX(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? sizeZ : sizeX;
    }

    public int rotatedSizeZ(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? sizeX : sizeZ;
    }

    /**
     * De wereldpositie van blok {@code index} bij rotatie {@code rotation}, geplaatst vanaf {@code origin}.
     */
    public BlockPos worldPos(BlockPos origin, Rotation rotation, int index) {
        // This is the inverse of index(). With sizeX=4 and sizeZ=3, index 25 gives x=25%4=1,
        // z=(25/4)%3=0 and y=25/12=2.
        int x = index % sizeX;
        int z = (index / sizeX) % sizeZ;
        int y = index / (sizeX * sizeZ);
        // Only x and z are rotated; y is kept. All offsets fall in [0, rotatedSize), so origin is
        // the minimum corner of the rotated footprint.
        return origin.offset(rotateX(rotation, x, z), y, rotateZ(rotation, x, z));
    }

    /**
     * De omgekeerde afbeelding van {@link #worldPos}: het lokale blokindex onder wereldpositie
     * {@code world}, of -1 als die buiten het (geroteerde) omhulsel ligt.
     */
    public int localIndex(BlockPos origin, Rotation rotation, BlockPos world) {
        int rx = world.getX() - origin.getX();
        int y = world.getY() - origin.getY();
        int rz = world.getZ() - origin.getZ();
        // x and z bounds use the rotated sizes, because rx and rz are already in rotated space.
        if (y < 0 || y >= sizeY || rx < 0 || rz < 0
                || rx >= rotatedSizeX(rotation) || rz >= rotatedSizeZ(rotation)) {
            return -1;
        }
        int x;
        int z;
        // Each case undoes rotateX/rotateZ. With sizeX=4, sizeZ=3 and CLOCKWISE_90, local (1,0)
        // goes to (2,1), and (2,1) comes back to x=1, z=3-1-2=0.
        switch (rotation) {
            case CLOCKWISE_90 -> { x = rz; z = sizeZ - 1 - rx; }
            case CLOCKWISE_180 -> { x = sizeX - 1 - rx; z = sizeZ - 1 - rz; }
            case COUNTERCLOCKWISE_90 -> { x = sizeX - 1 - rz; z = rx; }
            default -> { x = rx; z = rz; }
        }
        return index(x, y, z);
    }

    /**
     * X-offset van blok (lx, lz) na rotatie.
     */
    public int rotateX(Rotation rotation, int lx, int lz) {
        // Under CLOCKWISE_90 the x offset is taken from z, so it ranges over sizeZ. With sizeX=4
        // and sizeZ=3, local (0,0) lands at x=2 and local (3,2) at x=0. NONE falls into default.
        return switch (rotation) {
            case CLOCKWISE_90 -> sizeZ - 1 - lz;
            case CLOCKWISE_180 -> sizeX - 1 - lx;
            case COUNTERCLOCKWISE_90 -> lz;
            default -> lx;
        };
    }

    public int rotateZ(Rotation rotation, int lx, int lz) {
        return switch (rotation) {
            case CLOCKWISE_90 -> lx;
            case CLOCKWISE_180 -> sizeZ - 1 - lz;
            case COUNTERCLOCKWISE_90 -> sizeX - 1 - lx;
            default -> lz;
        };
    }

    /**
     * Het benodigde item voor een schematic-blok, of {@code null} als er geen item nodig is:
     * lucht, stromende vloeistof, onbekende vloeistoffen, de bovenste helft van tweedelige blokken,
     * het hoofdeinde van bedden en blokken zonder item. Water en lava worden een emmer; akkerland,
     * grasblok en padblok worden aarde.
     */
    @Nullable
    public static Item materialFor(BlockState state) {
        if (state.isAir()) {
            return null;
        }
        if (state.getBlock() instanceof LiquidBlock) {
            // A flowing liquid needs no item.
            if (!state.getFluidState().isSource()) {
                return null; // stromend: geen materiaal
            }
            if (state.is(Blocks.WATER)) {
                return Items.WATER_BUCKET;
            }
            // A LiquidBlock other than water or lava yields no item.
            return state.is(Blocks.LAVA) ? Items.LAVA_BUCKET : null; // exotisch: overslaan
        }
        // These three are billed as dirt, not as their own block item.
        if (state.is(Blocks.FARMLAND) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT_PATH)) {
            return Items.DIRT;
        }
        // Tweedelige blokken worden maar één keer gevraagd: bij de onderste helft en het voeteneinde.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return null;
        }
        // Only the foot end of a bed is billed, so each bed counts once.
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD) {
            return null;
        }
        Item item = state.getBlock().asItem();
        // Blocks that have no item form come back as AIR.
        return item == Items.AIR ? null : item;
    }

    /**
     * De materiaallijst van dit blueprint: per item het benodigde aantal.
     */
    public Map<Item, Integer> billOfMaterials() {
        Map<Item, Integer> bill = new java.util.LinkedHashMap<>();
        // Counting per palette index first means materialFor runs once per palette entry. For
        // example, 2^20 blocks over 5 states give only 5 calls.
        int[] counts = new int[palette.size()]; // aantal per palette-index
        for (int value : blocks) {
            counts[value]++;
        }
        // The map follows palette order, so the bill lists items in the order their states first
        // appear in the palette.
        for (int i = 0; i < palette.size(); i++) {
            Item item = materialFor(palette.get(i));
            if (item != null && counts[i] > 0) {
                // Meerdere palette-staten kunnen hetzelfde item opleveren: optellen.
                bill.merge(item, counts[i], Integer::sum);
            }
        }
        return bill;
    }

    /**
     * Schrijft als NBT (palette-gebaseerd).
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putString("Author", author);
        tag.putIntArray("Size", new int[]{sizeX, sizeY, sizeZ});
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            paletteTag.add(NbtUtils.writeBlockState(state));
        }
        tag.put("Palette", paletteTag);
        // Block values are palette positions, so the Palette list must be written in its exact
        // order.
        tag.putIntArray("Blocks", blocks);
        return tag;
    }

    /**
     * @return het blueprint, of {@code null} als de vorm onleesbaar is (onjuist volume).
     */
    @Nullable
    public static Blueprint load(CompoundTag tag) {
        int[] size = tag.getIntArray("Size");
        int[] blocks = tag.getIntArray("Blocks");
        // A missing Size reads as an empty array and is rejected. A 2x3x4 shape needs exactly 24
        // block entries.
        if (size.length != 3 || blocks.length != size[0] * size[1] * size[2]) {
            return null;
        }
        List<BlockState> palette = new ArrayList<>();
        ListTag paletteTag = tag.getList("Palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < paletteTag.size(); i++) {
            // Read order must match the written order, because block values index into this list.
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i)));
        }
        // An empty palette gets air, so that index 0, used below as the replacement, always
        // exists.
        if (palette.isEmpty()) {
            palette.add(Blocks.AIR.defaultBlockState());
        }
        // Out-of-range entries are set to 0 in place, so stateAt cannot throw on a loaded
        // blueprint.
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] < 0 || blocks[i] >= palette.size()) {
                blocks[i] = 0;
            }
        }
        // Goes through the constructor without yOffset, so a loaded blueprint has yOffset 0.
        return new Blueprint(tag.getString("Name"), tag.getString("Author"),
                size[0], size[1], size[2], palette, blocks);
    }
}
