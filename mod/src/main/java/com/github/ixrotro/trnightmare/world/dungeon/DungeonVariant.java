/*
 * Defines three dungeon variants. Each one ties a source dimension to its own dungeon dimension
 * and carries a text color, a ground kind, an ordered per-floor list of labyrinth themes and a
 * nine-block tower palette indexed by the role constants. Enabled flags, spacing, separation, mob
 * pools, final bosses and theme guardians are read from DungeonConfig.get() on every call instead
 * of being stored, so each call sees the current config. The static lookups map a theme, a dungeon
 * level key or a string id back to a variant and return null when nothing matches.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.config.world.DungeonConfig;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthTheme;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public enum DungeonVariant implements StringRepresentable {
    /**
     * HELL takes its source from the "tensura" namespace, while the other two use vanilla
     * dimensions. Every constant passes an empty final-boss array, so bosses come only from
     * config. The tower arrays follow the role order below, so HELL's BODY is polished blackstone
     * bricks and its FOUNDATION is blackstone.
     */
    HELL("hell", ResourceLocation.fromNamespaceAndPath("tensura", "hell"), ChatFormatting.DARK_RED, Ground.SURFACE,
            new LabyrinthTheme[]{
                    LabyrinthTheme.UNDERWORLD_BARRENS,
                    LabyrinthTheme.UNDERWORLD_SAND_SEA,
                    LabyrinthTheme.UNDERWORLD_SPIKES
            },
            new String[0],
            new Block[]{
                    Blocks.POLISHED_BLACKSTONE_BRICKS,
                    Blocks.BASALT,
                    Blocks.CHISELED_POLISHED_BLACKSTONE,
                    Blocks.MAGMA_BLOCK,
                    Blocks.BLACKSTONE,
                    Blocks.RED_NETHER_BRICKS,
                    Blocks.CRYING_OBSIDIAN,
                    Blocks.SHROOMLIGHT,
                    Blocks.BLACKSTONE
            }),
    /**
     * NETHER uses shroomlight for both its WINDOW and LIGHT roles.
     */
    NETHER("nether", ResourceLocation.withDefaultNamespace("the_nether"), ChatFormatting.GOLD, Ground.CAVERN,
            new LabyrinthTheme[]{
                    LabyrinthTheme.SOUL_CATACOMBS,
                    LabyrinthTheme.ROTBLOOM_WARRENS,
                    LabyrinthTheme.SUNKEN_HALLS
            },
            new String[0],
            new Block[]{
                    Blocks.RED_NETHER_BRICKS,
                    Blocks.POLISHED_BASALT,
                    Blocks.GILDED_BLACKSTONE,
                    Blocks.WARPED_WART_BLOCK,
                    Blocks.NETHERRACK,
                    Blocks.NETHER_BRICKS,
                    Blocks.SHROOMLIGHT,
                    Blocks.SHROOMLIGHT,
                    Blocks.BLACKSTONE
            }),
    END("end", ResourceLocation.withDefaultNamespace("the_end"), ChatFormatting.LIGHT_PURPLE, Ground.ISLAND,
            new LabyrinthTheme[]{
                    LabyrinthTheme.CHORUS_GARDENS,
                    LabyrinthTheme.PURPUR_VAULTS,
                    LabyrinthTheme.VOID_OBSERVATORY
            },
            new String[0],
            new Block[]{
                    Blocks.PURPUR_BLOCK,
                    Blocks.PURPUR_PILLAR,
                    Blocks.END_STONE_BRICKS,
                    Blocks.OBSIDIAN,
                    Blocks.END_STONE,
                    Blocks.PURPUR_BLOCK,
                    Blocks.CRYING_OBSIDIAN,
                    Blocks.PEARLESCENT_FROGLIGHT,
                    Blocks.END_STONE
            });

    public enum Ground {SURFACE, CAVERN, ISLAND}

    /**
     * The codec writes and reads each variant by getSerializedName, so renaming a name string
     * would stop stored values from decoding.
     */
    public static final Codec<DungeonVariant> CODEC = StringRepresentable.fromEnum(DungeonVariant::values);

    // building roles for the tower blocks, indexes into `tower`
    public static final int BODY = 0;
    public static final int CORNER = 1;
    public static final int TRIM = 2;
    public static final int BAND = 3;
    public static final int FILL = 4;
    public static final int ROOF = 5;
    public static final int WINDOW = 6;
    public static final int LIGHT = 7;
    public static final int FOUNDATION = 8;

    private final String name;
    private final ResourceKey<Level> source;
    /**
     * Derived from name rather than passed in, so byDungeonLevel can match it.
     */
    private final ResourceKey<Level> dungeon;
    private final ChatFormatting color;
    private final Ground ground;
    private final LabyrinthTheme[] themes;
    private final String[] finalBosses;
    private final Block[] tower;

    DungeonVariant(String name, ResourceLocation source, ChatFormatting color, Ground ground,
                   LabyrinthTheme[] themes, String[] finalBosses, Block[] tower) {
        this.name = name;
        this.source = ResourceKey.create(Registries.DIMENSION, source);
        // For example, "end" becomes trnightmare:dungeon_end.
        this.dungeon = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "dungeon_" + name));
        this.color = color;
        this.ground = ground;
        this.themes = themes;
        this.finalBosses = finalBosses;
        this.tower = tower;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /**
     * Returns the same string as getSerializedName, so byId accepts exactly what the codec writes.
     */
    public String id() {
        return name;
    }

    public ResourceKey<Level> source() {
        return source;
    }

    public ResourceKey<Level> dungeonLevel() {
        return dungeon;
    }

    public ChatFormatting color() {
        return color;
    }

    public Ground ground() {
        return ground;
    }

    public LabyrinthTheme theme(int floor) {
        // Clamps the floor into range rather than failing. With three themes, floor -2 gives the
        // first theme and floor 7 gives the third.
        return themes[Math.max(0, Math.min(themes.length - 1, floor))];
    }

    /**
     * Identity comparison is enough for enum constants. A result of -1 means the theme belongs to
     * another variant, which is how of() finds the owner.
     */
    public int indexOf(LabyrinthTheme theme) {
        for (int i = 0; i < themes.length; i++) {
            if (themes[i] == theme) return i;
        }
        return -1;
    }

    public String[] finalBosses() {
        DungeonConfig config = DungeonConfig.get();
        // The switch covers all three constants without a default, so a new constant must be added
        // here and in the other per-variant switches.
        List<String> override = switch (this) {
            case HELL -> config.hellFinalBosses;
            case NETHER -> config.netherFinalBosses;
            case END -> config.endFinalBosses;
        };
        // Only a null config list falls back to the built-in array. An empty configured list
        // yields an empty array.
        return override == null ? finalBosses : override.toArray(new String[0]);
    }

    // the configured guardians for a theme; null when none are configured
    public static String[] guardians(LabyrinthTheme theme) {
        DungeonConfig config = DungeonConfig.get();
        // Any theme not listed here, such as one outside these three variants, gets null.
        List<String> override = switch (theme) {
            case UNDERWORLD_BARRENS -> config.underworldBarrensGuardians;
            case UNDERWORLD_SAND_SEA -> config.underworldSandSeaGuardians;
            case UNDERWORLD_SPIKES -> config.underworldSpikesGuardians;
            case SOUL_CATACOMBS -> config.soulCatacombsGuardians;
            case ROTBLOOM_WARRENS -> config.rotbloomWarrensGuardians;
            case SUNKEN_HALLS -> config.sunkenHallsGuardians;
            case CHORUS_GARDENS -> config.chorusGardensGuardians;
            case PURPUR_VAULTS -> config.purpurVaultsGuardians;
            case VOID_OBSERVATORY -> config.voidObservatoryGuardians;
            default -> null;
        };
        // Unlike finalBosses, there is no built-in fallback, so callers must handle null.
        return override == null ? null : override.toArray(new String[0]);
    }

    /**
     * The role must be one of the constants 0 to 8. Anything else throws
     * ArrayIndexOutOfBoundsException because there is no bounds check.
     */
    public Block tower(int role) {
        return tower[role];
    }

    public Component title() {
        // The translation key comes from the id, so NETHER reads
        // trnightmare.dungeon.variant.nether, styled gold.
        return Component.translatable("trnightmare.dungeon.variant." + name).withStyle(color);
    }

    // read per variant from the config
    public boolean enabled() {
        DungeonConfig config = DungeonConfig.get();
        return switch (this) {
            case HELL -> config.hellEnabled;
            case NETHER -> config.netherEnabled;
            case END -> config.endEnabled;
        };
    }

    /**
     * Like the methods around it, this reads the config again on every call.
     */
    public int spacing() {
        DungeonConfig config = DungeonConfig.get();
        return switch (this) {
            case HELL -> config.hellSpacing;
            case NETHER -> config.netherSpacing;
            case END -> config.endSpacing;
        };
    }

    public int separation() {
        DungeonConfig config = DungeonConfig.get();
        return switch (this) {
            case HELL -> config.hellSeparation;
            case NETHER -> config.netherSeparation;
            case END -> config.endSeparation;
        };
    }

    /**
     * Returns the config's own list object, so anything done to the result affects that list.
     */
    public List<String> mobPool() {
        DungeonConfig config = DungeonConfig.get();
        return switch (this) {
            case HELL -> config.hellMobs;
            case NETHER -> config.netherMobs;
            case END -> config.endMobs;
        };
    }

    // the variant whose themes include the given theme, or null
    public static DungeonVariant of(LabyrinthTheme theme) {
        // The first match in declaration order wins. The three theme arrays share no entries, so
        // each listed theme maps to exactly one variant.
        for (DungeonVariant variant : values()) {
            if (variant.indexOf(theme) >= 0) return variant;
        }
        return null;
    }

    public static DungeonVariant byDungeonLevel(ResourceKey<Level> level) {
        for (DungeonVariant variant : values()) {
            // Compares against the key built in the constructor. A null or unrelated level key
            // yields null.
            if (variant.dungeon.equals(level)) return variant;
        }
        return null;
    }

    public static DungeonVariant byId(String id) {
        for (DungeonVariant variant : values()) {
            // The match is exact and case-sensitive: "nether" gives NETHER, while "Nether" or a
            // null id give null.
            if (variant.name.equals(id)) return variant;
        }
        return null;
    }
}
