/*
 * Generates a stacked maze structure in which each floor is a grid of 11-block cells carved as a
 * maze, turned into template pieces, and joined to the floor below by a stairwell. Natural
 * generation goes through findGenerationPoint and forced placement through buildAt. Both work out
 * a top floor height and call the same build routine with the overworld layout, while the public
 * build also accepts other layouts for dungeons. For each floor, build reserves arena, drop and
 * sanctum cells, carves a maze with carve, picks a template per open cell with choose, assigns
 * secrets, runes and special halls, and then adds pieces to the builder. Three values pass from
 * one floor to the next: the arrival cell, the cells under drop halls, and any arena block
 * reserved a floor early.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.config.world.DungeonConfig;
import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonArenaPiece;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonEntrancePiece;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonSignaturePiece;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A multi-floor maze built from cell templates, one maze per floor, connected
 * by stairwells. The same generator also lays out dungeons through
 * {@link LabyrinthLayout}.
 */
public class LabyrinthStructure extends Structure implements ForcedStructure {
    /**
     * The codec is built from the base StructureSettings only, since the structure keeps no fields
     * of its own.
     */
    public static final MapCodec<LabyrinthStructure> CODEC = simpleCodec(LabyrinthStructure::new);

    /** Maze size (cells per side) of the overworld labyrinth. */
    public static final int GRID = 6;
    /** Block size of one maze cell; also the template size. */
    public static final int CELL = 11;
    /** Floor count of the overworld labyrinth. */
    public static final int FLOORS = 10;
    /** Floor-to-floor distance of the overworld labyrinth. */
    public static final int SPACING = 10;
    /** Blocks between the surface and the entrance (shaft above it). */
    public static final int ENTRANCE_SHAFT = 12;

    /**
     * These are bit flags for the openings of a cell mask, which is the OR of the sides that have
     * a door. So 5 is a north–south straight and 10 an east–west one.
     */
    public static final int N = 1, E = 2, S = 4, W = 8;
    /**
     * The sides are indexed clockwise, so index + 1 turns a side a quarter clockwise and index + 2
     * gives the opposite side. rotate and link rely on this order, and DX and DZ share the same
     * indices.
     */
    private static final int[] DIRS = {N, E, S, W};
    /**
     * These are grid steps per direction index, with north as negative z, matching Minecraft's
     * north towards −Z.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};
    /** Chance per cell of knocking an extra door through after carving. */
    private static final double LOOP_CHANCE = 0.12;
    /**
     * Hall templates that may receive a rune wall pointing towards a secret.
     */
    private static final List<String> RUNE_HALLS = List.of("cell_straight", "cell_corner", "cell_t");
    /**
     * Two-opening straight templates from which parkour, drop and signature halls are drawn.
     */
    private static final List<String> STRAIGHT_HALLS = List.of("cell_straight", "cell_crumbled", "cell_pit");

    public LabyrinthStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        // Returns the structure type registered for the labyrinth.
        return LabyrinthStructures.LABYRINTH.get();
    }

    /**
     * Centres the structure on the chunk middle and puts the top floor 6 + ENTRANCE_SHAFT = 18
     * blocks below the world-gen surface, with the lowest floor 90 blocks lower still. For
     * example, surface 64 gives a top of 46 and a bottom of −44, which passes against a minimum
     * height of −64 because −46 is not below it. The stub sits at the surface, while the pieces
     * are laid out from topY when the builder runs.
     */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        int surface = context.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
        int topY = surface - 6 - ENTRANCE_SHAFT;
        int bottomY = topY - (FLOORS - 1) * SPACING;
        // Only fail where the lowest floor would end up past the bottom of the world.
        if (bottomY - 2 < context.heightAccessor().getMinBuildHeight()) {
            return Optional.empty();
        }
        return Optional.of(new GenerationStub(new BlockPos(x, surface, z), builder ->
                build(builder, context.structureTemplateManager(), context.random(), x, z, topY)));
    }

    /**
     * For example, id("stairwell") gives trnightmare:labyrinth/stairwell, and every template the
     * generator loads is named through this.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth/" + path);
    }

    // --- Forced placement (see ForcedStructure) ---

    @Override
    public void buildAt(StructurePiecesBuilder builder, ServerLevel level, BlockPos origin, RandomSource random) {
        // Forced placement never fails: topY is raised so the lowest floor stays at least two
        // blocks above the world bottom, the same margin the natural check uses. With a minimum
        // height of −64, lowest is −64 + 2 + 90 = 28. An origin at y 30 would give a top of 12, so
        // the top floor is placed at 28 instead.
        int lowest = level.getMinBuildHeight() + 2 + (FLOORS - 1) * SPACING;
        int topY = Math.max(origin.getY() - 6 - ENTRANCE_SHAFT, lowest);
        build(builder, level.getStructureManager(), random, origin.getX(), origin.getZ(), topY);
    }

    // --- Generation ---

    private static void build(StructurePiecesBuilder builder, StructureTemplateManager templates,
                              RandomSource random, int centerX, int centerZ, int topY) {
        // Natural and forced generation both use the overworld layout with instance 0.
        build(builder, templates, random, centerX, centerZ, topY, LabyrinthLayout.OVERWORLD, 0);
    }

    /**
     * Generates one labyrinth or one dungeon: a maze per floor with rooms,
     * vaults, secret caches, rune halls, parkour and drop halls and
     * stairwells. Non-dungeon layouts get an entrance and a sanctum on the
     * last floor; dungeons get an entrance piece, signature halls and arenas.
     */
    public static void build(StructurePiecesBuilder builder, StructureTemplateManager templates,
                             RandomSource random, int centerX, int centerZ, int topY,
                             LabyrinthLayout layout, int instance) {
        int grid = layout.grid();
        // Cells are indexed row-major as z * grid + x everywhere, and every per-cell array has
        // gridCells entries.
        int gridCells = grid * grid;
        int floors = layout.floors();
        int rise = layout.rise();
        int spacing = layout.spacing();
        // entryX and entryZ fall in 1..grid−2, so the entrance never lies on the border (on a grid
        // of 6 that is 1..4). nextInt needs a grid of at least 3.
        int entryX = 1 + random.nextInt(grid - 2);
        int entryZ = 1 + random.nextInt(grid - 2);
        // This places the grid so the middle of the entry cell lies on the centre coordinates,
        // because the entry cell starts at centerX − 5 and spans 11 blocks. For example, with
        // centre 100 and entryX 2, originX = 100 − 5 − 22 = 73, and the entry cell covers 95..105.
        int originX = centerX - CELL / 2 - entryX * CELL;
        int originZ = centerZ - CELL / 2 - entryZ * CELL;
        int arrival = entryZ * grid + entryX; // cell where the player enters this floor
        boolean[] arenas = new boolean[gridCells]; // cells under a drop hall of the floor above
        LabyrinthConfig config = LabyrinthConfig.get();

        DungeonEntrancePiece entrancePiece = null; // mask set after carving, floor 0 only
        int[] arenaCarry = null; // arena block {x, z, size} carried from the floor above
        // Dungeons get a dedicated entrance piece built from the layout; other layouts place the
        // entrance template over the entry cell at topY.
        if (layout.dungeon()) {
            entrancePiece = new DungeonEntrancePiece(layout, instance, originX, originZ,
                    originX + entryX * CELL, originZ + entryZ * CELL, topY);
            builder.addPiece(entrancePiece);
        } else {
            builder.addPiece(new LabyrinthPiece(templates, id("entrance"),
                    new BlockPos(originX + entryX * CELL, topY, originZ + entryZ * CELL),
                    Rotation.NONE, 1, topY));
        }

        // Each pass builds one floor. At the end, arrival, arenas and arenaCarry are updated to
        // hand their state to the next floor down.
        for (int level = 0; level < floors; level++) {
            int levelY = topY - level * spacing;
            int tier = layout.tierOf(level + 1);
            int theme = layout.themeOrdinal(level + 1);
            boolean bossFloor = level == floors - 1;
            // The array is cloned so this floor's own reservations (arena, sanctum) never leak
            // into arenas, which carries only the cells under drop halls.
            boolean[] arenaReserve = arenas.clone();
            boolean[] nextArenas = new boolean[gridCells];
            int sanctumX = 0, sanctumZ = 0;
            // A dungeon floor holds an arena when it is the last floor or its stair is a guardian
            // stair. The floor just above such a floor, if it is not an arena floor itself,
            // reserves a block early through arenaBelow, so the arena below can rise through it.
            boolean bossArena = layout.dungeon() && (bossFloor || layout.guardianStair(level));
            boolean arenaBelow = layout.dungeon() && !bossArena && level + 1 < floors
                    && (level + 1 == floors - 1 || layout.guardianStair(level + 1));
            // A carried arena block makes this arena two floors tall.
            boolean tall = false;
            // If the floor above reserved a block, the arena reuses it, so both floors leave the
            // same cells empty. Otherwise a fresh corner block is chosen away from this floor's
            // arrival.
            if (bossArena) {
                tall = arenaCarry != null;
                if (arenaCarry == null) {
                    arenaCarry = cornerBlock(arrival, grid);
                }
                reserve(arenaReserve, arenaCarry, grid);
            }
            // The block reserved here becomes arenaCarry for the next floor.
            int[] upper = arenaBelow ? cornerBlock(arrival, grid) : null;
            if (upper != null) {
                reserve(arenaReserve, upper, grid);
            }
            if (bossFloor && !layout.dungeon()) {
                // Sanctum in the corner away from the arrival cell.
                int arrivalX = arrival % grid, arrivalZ = arrival / grid;
                // The sanctum goes to the opposite half on each axis. On a grid of 6 with the
                // arrival at (1, 4), it lands at (3, 0) and covers columns 3..5 and rows 0..2.
                sanctumX = arrivalX < grid / 2 ? grid / 2 : 0;
                sanctumZ = arrivalZ < grid / 2 ? grid / 2 : 0;
                for (int dz = 0; dz < 3; dz++) {
                    for (int dx = 0; dx < 3; dx++) {
                        arenaReserve[(sanctumZ + dz) * grid + sanctumX + dx] = true;
                    }
                }
            }

            // The maze is carved from the arrival around the reserved cells. Reserved cells keep
            // mask 0 and are skipped when pieces are placed.
            int[] masks = carve(random, arrival, arenaReserve, grid);

            if (level == 0 && entrancePiece != null) entrancePiece.setMask(masks[arrival]);
            Rotation sanctumRotation = Rotation.NONE;
            if (bossArena) {
                // Open a door into the arena from the cell beside its middle.
                int size = arenaCarry[2];
                // The door cell is in the middle column of the block, in the row just south of a
                // block on the top row, or else the row just north of it. For example, on a grid
                // of 6 the block {3, 0, 3} gives row 3 and column 4, which is cell 22, and that
                // cell gains N. Only the outside cell's mask changes; the block stays reserved.
                int doorCell = (arenaCarry[1] == 0 ? size : arenaCarry[1] - 1) * grid + arenaCarry[0] + size / 2;
                masks[doorCell] |= arenaCarry[1] == 0 ? N : S;
            }
            // The mask is set again after the arena door bit, so the entrance piece receives the
            // arrival mask as it stands now.
            if (level == 0 && entrancePiece != null) entrancePiece.setMask(masks[arrival]);
            if (bossFloor && !layout.dungeon()) {
                // Exactly one passage into the sanctum.
                int doorCellX = sanctumX + 1;
                // The row is fixed at 3, the row below a sanctum on the top row (which spans rows
                // 0..2); otherwise it is the row above the sanctum. For example, a sanctum at (3,
                // 0) on a grid of 6 gives cell 3 * 6 + 4 = 22, which gains N, and the sanctum is
                // turned 180° to face that side.
                int doorCellZ = sanctumZ == 0 ? 3 : sanctumZ - 1;
                int doorCell = doorCellZ * grid + doorCellX;
                masks[doorCell] |= sanctumZ == 0 ? N : S;
                sanctumRotation = sanctumZ == 0 ? Rotation.CLOCKWISE_180 : Rotation.NONE;
            }

            // Stairwell: none on the last floor, the arena centre on arena
            // floors, else the cell farthest from the arrival.
            int stair = bossFloor ? -1
                    : bossArena
                    ? (arenaCarry[1] + arenaCarry[2] / 2) * grid + arenaCarry[0] + arenaCarry[2] / 2
                    : farthest(masks, arrival, arenaReserve, grid);

            // Templates are chosen for every unreserved cell except the arrival and the stair. The
            // arrival is covered by the entrance or by the stairwell from above. choices stays
            // null for skipped cells, and the straight scan below relies on that.
            Choice[] choices = new Choice[gridCells];
            int[] roles = new int[gridCells];      // 0 plain, 1 secret, 2 sealed
            int[] caches = new int[gridCells];     // secret-bearing walls
            int[] runes = new int[gridCells];      // rune wall direction, -1 none
            Arrays.fill(runes, -1);
            boolean anySecret = false;
            List<Integer> edgeCells = new ArrayList<>();
            List<Integer> runeHalls = new ArrayList<>();
            for (int cell = 0; cell < gridCells; cell++) {
                if (arenaReserve[cell] || cell == arrival || cell == stair) continue;
                Choice choice = choose(masks[cell], tier, random);
                choices[cell] = choice;
                // Only vault rooms with exactly one door get a role, and startsWith also matches
                // room_vault_trapped. A single roll decides the role: below secretVaultChance it
                // is secret, below the sum of both chances it is sealed, and otherwise plain. With
                // chances of 0.1 and 0.05, a roll of 0.12 gives sealed.
                if (choice.template.startsWith("room_vault") && doorOf(masks[cell]) >= 0) {
                    double roll = random.nextDouble();
                    double secret = LabyrinthConfig.get().secretVaultChance;
                    roles[cell] = roll < secret ? 1
                            : roll < secret + LabyrinthConfig.get().sealedVaultChance ? 2 : 0;
                    anySecret |= roles[cell] == 1;
                }
                // Edge candidates for secret tunnels are hall templates on the border at floor
                // height, so pits, with an offset of −3, are left out.
                if (outward(cell, grid) != 0 && choice.yOffset == 0 && choice.template.startsWith("cell_")) {
                    edgeCells.add(cell);
                }
                if (RUNE_HALLS.contains(choice.template) && Integer.bitCount(masks[cell]) < 4) {
                    runeHalls.add(cell);
                }
            }

            List<Integer> straightCells = new ArrayList<>();
            for (int cell = 0; cell < gridCells; cell++) {
                if (choices[cell] != null && STRAIGHT_HALLS.contains(choices[cell].template)) {
                    straightCells.add(cell);
                }
            }
            // Parkour is drawn before the drop hall, and each pick is removed from straightCells,
            // so the two never share a cell. The drop hall is also skipped whenever arenaBelow is
            // set.
            int parkour = -1, drop = -1;
            if (!straightCells.isEmpty() && random.nextDouble() < config.parkourChance) {
                parkour = straightCells.remove(random.nextInt(straightCells.size()));
            }
            if (layout.dropAllowed(level) && !arenaBelow && !straightCells.isEmpty()
                    && random.nextDouble() < config.dropArenaChance) {
                drop = straightCells.remove(random.nextInt(straightCells.size()));
            }
            // The special halls are removed from the tunnel and rune lists so they receive no
            // cache or rune.
            for (int special : new int[]{parkour, drop}) {
                if (special >= 0) {
                    edgeCells.remove(Integer.valueOf(special));
                    runeHalls.remove(Integer.valueOf(special));
                }
            }

            // Signature halls for dungeon themes, placed on fitting straights.
            int[] signature = new int[gridCells];
            Arrays.fill(signature, -1);
            if (layout.dungeon()) {
                int kind = DungeonSignaturePiece.kindFor(layout.themeOf(level + 1));
                // The budget is clamped to 0..6 whatever the config holds. fitting is built only
                // from the straights left after parkour and drop, so the three kinds never
                // overlap.
                int signatureBudget = Math.max(0, Math.min(6, DungeonConfig.get().signatureHallsPerFloor));
                List<Integer> fitting = new ArrayList<>();
                for (int cell : straightCells) {
                    if (DungeonSignaturePiece.fits(kind, masks[cell], outward(cell, grid))) {
                        fitting.add(cell);
                    }
                }
                // Each pick is removed from every candidate list, and the loop stops early when
                // fitting runs out.
                for (int budget = 0; budget < signatureBudget && !fitting.isEmpty(); budget++) {
                    int pick = fitting.remove(random.nextInt(fitting.size()));
                    straightCells.remove(Integer.valueOf(pick));
                    edgeCells.remove(Integer.valueOf(pick));
                    runeHalls.remove(Integer.valueOf(pick));
                    signature[pick] = kind;
                }
            }

            // Secret tunnels: 1–2 edge halls get a hidden cache behind one outer wall.
            int tunnelCount = Math.min(edgeCells.size(), 1 + (random.nextDouble() < 0.25 * tier ? 1 : 0));
            for (int count = 0; count < tunnelCount; count++) {
                int cell = edgeCells.remove(random.nextInt(edgeCells.size()));
                // The cache wall is chosen among the cell's border sides. Because neighbour
                // returns −1 off the grid, carve never opens those sides, so the cache sits behind
                // a closed wall. A corner cell has two such sides to choose from.
                int out = outward(cell, grid);
                List<Integer> sides = new ArrayList<>();
                for (int dir = 0; dir < 4; dir++) if ((out & DIRS[dir]) != 0) sides.add(dir);
                caches[cell] |= DIRS[sides.get(random.nextInt(sides.size()))];
                anySecret = true;
            }

            // Rune halls point the way to secrets; without any rune the
            // secrets of this floor are dropped again.
            if (anySecret) {
                // Up to 2 + tier / 2 halls are drawn, for example 3 at tier 2. Each gets a rune on
                // a random side that is neither open nor a cache wall, and a hall with no such
                // side gets no rune.
                int planted = Math.min(runeHalls.size(), 2 + tier / 2);
                for (int attempt = 0; attempt < planted; attempt++) {
                    int cell = runeHalls.remove(random.nextInt(runeHalls.size()));
                    List<Integer> closed = new ArrayList<>();
                    for (int dir = 0; dir < 4; dir++) {
                        if ((masks[cell] & DIRS[dir]) == 0 && (caches[cell] & DIRS[dir]) == 0) {
                            closed.add(dir);
                        }
                    }
                    if (!closed.isEmpty()) {
                        runes[cell] = closed.get(random.nextInt(closed.size()));
                    }
                }
                // If no rune was placed, the caches are cleared and secret vaults become plain,
                // while sealed vaults (role 2) stay. Because caches are cleared before placement,
                // no cache piece is added.
                if (Arrays.stream(runes).allMatch(dir -> dir < 0)) {
                    Arrays.fill(caches, 0);
                    for (int cell = 0; cell < gridCells; cell++) if (roles[cell] == 1) roles[cell] = 0;
                }
            }

            // The arrival is skipped here as well. Reserved cells are filled later by arena or
            // sanctum pieces, or are left open under a drop hall above.
            for (int cell = 0; cell < gridCells; cell++) {
                if (arenaReserve[cell] || cell == arrival) continue;
                int cellX = originX + cell % grid * CELL;
                int cellZ = originZ + cell / grid * CELL;

                if (cell == stair) {
                    // The stairwell sits one spacing lower, at the next floor's level, in the cell
                    // that becomes that floor's arrival.
                    builder.addPiece(new LabyrinthPiece(templates, id("stairwell"),
                            new BlockPos(cellX, levelY - spacing, cellZ),
                            Rotation.NONE, tier, topY, layout.guardianStair(level), 0, -1, 0, 0, -1,
                            theme, floors, rise));
                } else if (cell == parkour) {
                    // masks[cell] == 5 tells a north–south straight apart from an east–west one
                    // (10).
                    builder.addPiece(new LabyrinthParkourPiece(
                            cellX, cellZ, levelY, tier, level + 1, masks[cell] == 5, theme, rise));
                } else if (cell == drop) {
                    builder.addPiece(new LabyrinthDropPiece(
                            cellX, cellZ, levelY, tier, level + 1, masks[cell] == 5, theme, rise));
                    // The cell below this drop hall is reserved on the next floor through
                    // arenaReserve there.
                    nextArenas[cell] = true;
                } else if (signature[cell] >= 0) {
                    builder.addPiece(new DungeonSignaturePiece(signature[cell], cellX, cellZ, levelY,
                            tier, level + 1, masks[cell] == 5, theme,
                            DungeonSignaturePiece.sideOf(masks[cell], outward(cell, grid)), rise));
                } else {
                    Choice choice = choices[cell];
                    builder.addPiece(new LabyrinthPiece(templates, id(choice.template),
                            new BlockPos(cellX, levelY + choice.yOffset, cellZ),
                            choice.rotation, tier, topY, false, roles[cell], doorOf(masks[cell]), masks[cell],
                            caches[cell], runes[cell], theme, floors, rise));
                    // One cache piece is added for each marked wall.
                    for (int dir = 0; dir < 4; dir++) {
                        if ((caches[cell] & DIRS[dir]) != 0) {
                            builder.addPiece(new LabyrinthCachePiece(dir, tier, cellX, cellZ, levelY, theme, rise));
                        }
                    }
                }
            }

            // The arena's stair cell lies inside reserved cells, so the main loop never reached
            // it, and its stairwell is added here with the guardian flag set. For example, the
            // block {3, 0, 3} on a grid of 6 gives stair = (0 + 1) * 6 + 3 + 1 = 10.
            if (bossArena) {
                if (!bossFloor) {
                    // Reinforced stairwell out of the arena.
                    builder.addPiece(new LabyrinthPiece(templates, id("stairwell"),
                            new BlockPos(originX + stair % grid * CELL, levelY - spacing,
                                    originZ + stair / grid * CELL),
                            Rotation.NONE, tier, topY, true, 0, -1, 0, 0, -1, theme, floors, rise));
                }
                // The arena kind is 1 on the last floor and 0 otherwise. Its height is 6 + rise,
                // or spacing + 6 + rise when tall, which reaches into the block reserved on the
                // floor above; spacing 10 and rise 0 give 16. The 2 or 0 is the S or N direction
                // index, chosen the same way as the side the door cell was opened on.
                builder.addPiece(new DungeonArenaPiece(bossFloor ? 1 : 0,
                        originX + arenaCarry[0] * CELL, originZ + arenaCarry[1] * CELL, arenaCarry[2],
                        levelY, tier, level + 1, theme,
                        arenaCarry[1] == 0 ? 2 : 0, (tall ? spacing + 6 : 6) + rise, rise));
            }
            // upper is null unless arenaBelow is set, so a carried block lasts exactly one floor.
            arenaCarry = upper;
            if (bossFloor && !layout.dungeon()) {
                builder.addPiece(new LabyrinthPiece(templates, id("sanctum"),
                        new BlockPos(originX + sanctumX * CELL, levelY, originZ + sanctumZ * CELL),
                        sanctumRotation, tier, topY, false, 0, -1, 0, 0, -1, theme, floors));
            }
            // The next floor starts where this stairwell leads down, and arenas now holds only
            // this floor's drop halls.
            arrival = stair;
            arenas = nextArenas;
        }
    }

    /**
     * Picks the corner block of the given size that does not contain the
     * arrival cell and whose centre is farthest from it; {@code null} if none.
     * Returns {x, z, size}.
     */
    private static int[] cornerBlock(int arrival, int grid, int size) {
        // Only the four corner positions are tried, in the order (0, 0), (grid−size, 0), (0,
        // grid−size), (grid−size, grid−size), and the strict > keeps the first of equal
        // candidates. For example, on a grid of 6 with size 3 and the arrival at (1, 1): the first
        // corner holds the arrival, the next two score 9, and the last scores 18 and wins as {3,
        // 3, 3}. bestDistance starts at −1, so any corner without the arrival replaces null.
        int arrivalX = arrival % grid;
        int arrivalZ = arrival / grid;
        int[] best = null;
        long bestDistance = -1L;
        for (int bz : new int[]{0, grid - size}) {
            for (int bx : new int[]{0, grid - size}) {
                if (arrivalX < bx || arrivalX >= bx + size || arrivalZ < bz || arrivalZ >= bz + size) {
                    long dx = bx + size / 2 - arrivalX;
                    long dz = bz + size / 2 - arrivalZ;
                    if (dx * dx + dz * dz > bestDistance) {
                        bestDistance = dx * dx + dz * dz;
                        best = new int[]{bx, bz, size};
                    }
                }
            }
        }
        return best;
    }

    /** A 5×5 corner block on grids of at least 8, else a 3×3 one. */
    private static int[] cornerBlock(int arrival, int grid) {
        // This falls back to 3×3 when the grid is below 8 or when no 5×5 corner avoids the
        // arrival.
        int[] block = grid >= 8 ? cornerBlock(arrival, grid, 5) : null;
        return block != null ? block : cornerBlock(arrival, grid, 3);
    }

    private static void reserve(boolean[] reserved, int[] block, int grid) {
        // Marks block[2] × block[2] cells starting at (block[0], block[1]); corner positions keep
        // the block inside the grid.
        for (int dz = 0; dz < block[2]; dz++) {
            for (int dx = 0; dx < block[2]; dx++) {
                reserved[(block[1] + dz) * grid + block[0] + dx] = true;
            }
        }
    }

    // --- Layout generation ---

    /** Recursive-backtracker maze from {@code start}, then random extra doors. */
    private static int[] carve(RandomSource random, int start, boolean[] reserved, int grid) {
        // The depth-first pass visits every cell reachable from start without crossing reserved
        // cells, and link leaves a tree of doors with both sides set. Afterwards, each unreserved
        // cell gets a LOOP_CHANCE try at one random direction. That try may repeat an existing
        // door, since bits are ORed, or join two branches into a loop. Reserved cells never get a
        // bit.
        int[] masks = new int[grid * grid];
        boolean[] seen = new boolean[grid * grid];
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        stack.push(start);
        seen[start] = true;
        while (!stack.isEmpty()) {
            // peek keeps a cell on the stack until all its unvisited neighbours are used, and it
            // is popped only when no option remains.
            int cell = stack.peek();
            List<Integer> options = new ArrayList<>();
            for (int dir = 0; dir < 4; dir++) {
                int next = neighbour(cell, dir, grid);
                if (next >= 0 && !reserved[next] && !seen[next]) {
                    options.add(dir);
                }
            }
            if (options.isEmpty()) {
                stack.pop();
                continue;
            }
            int dir = options.get(random.nextInt(options.size()));
            int next = neighbour(cell, dir, grid);
            link(masks, cell, next, dir);
            seen[next] = true;
            stack.push(next);
        }
        for (int cell = 0; cell < grid * grid; cell++) {
            if (!reserved[cell] && random.nextDouble() < LOOP_CHANCE) {
                int dir = random.nextInt(4);
                int next = neighbour(cell, dir, grid);
                if (next >= 0 && !reserved[next]) {
                    link(masks, cell, next, dir);
                }
            }
        }
        return masks;
    }

    /** Direction index of the single opening, or -1 if the cell has not exactly one. */
    private static int doorOf(int mask) {
        // For example, mask 4 gives 2 (south), while mask 5 gives −1.
        if (Integer.bitCount(mask) != 1) {
            return -1;
        }
        for (int dir = 0; dir < 4; dir++) {
            if (mask == DIRS[dir]) {
                return dir;
            }
        }
        return -1;
    }

    /** Mask of the grid borders the cell lies on. */
    private static int outward(int cell, int grid) {
        // For example, on a grid of 6, cell 5 at (5, 0) gives N | E = 3. Corner cells get two bits
        // and interior cells get 0.
        int x = cell % grid;
        int z = cell / grid;
        int out = 0;
        if (z == 0) out |= N;
        if (x == grid - 1) out |= E;
        if (z == grid - 1) out |= S;
        if (x == 0) out |= W;
        return out;
    }

    private static int neighbour(int cell, int dir, int grid) {
        int x = cell % grid + DX[dir];
        int z = cell / grid + DZ[dir];
        // Returns −1 off the grid, which callers use to skip border directions.
        return x >= 0 && z >= 0 && x < grid && z < grid ? z * grid + x : -1;
    }

    private static void link(int[] masks, int from, int to, int dir) {
        // For example, linking east (dir 1) sets E on from and W (DIRS[3]) on to, which keeps both
        // masks consistent.
        masks[from] |= DIRS[dir];
        masks[to] |= DIRS[(dir + 2) % 4];
    }

    /** Breadth-first search; the reachable cell farthest from {@code start}. */
    private static int farthest(int[] masks, int start, boolean[] reserved, int grid) {
        // The search follows only open sides, so distance counts doors passed. Cells leave the
        // queue in order of distance, and the strict > keeps the first cell found at the largest
        // distance. If start has no usable door, start itself is returned.
        int[] dist = new int[grid * grid];
        Arrays.fill(dist, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        dist[start] = 0;
        int best = start;
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            if (dist[cell] > dist[best]) {
                best = cell;
            }
            for (int dir = 0; dir < 4; dir++) {
                if ((masks[cell] & DIRS[dir]) != 0) {
                    int next = neighbour(cell, dir, grid);
                    if (next >= 0 && !reserved[next] && dist[next] < 0) {
                        dist[next] = dist[cell] + 1;
                        queue.add(next);
                    }
                }
            }
        }
        return best;
    }

    /**
     * yOffset shifts the piece vertically, and it is −3 for pits.
     */
    private record Choice(String template, Rotation rotation, int yOffset) {
    }

    /**
     * The order matches the step counts 0..3 in rotate; COUNTERCLOCKWISE_90 counts as three
     * clockwise quarter turns.
     */
    private static final Rotation[] ROTATIONS = {Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180,
            Rotation.COUNTERCLOCKWISE_90};

    private static int rotate(int mask, Rotation rotation) {
        // Each clockwise step moves a bit one index along DIRS. For example, mask 3 (N | E) turned
        // CLOCKWISE_90 gives E | S = 6.
        int steps = switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
        int out = 0;
        for (int dir = 0; dir < 4; dir++) {
            if ((mask & DIRS[dir]) != 0) {
                out |= DIRS[(dir + steps) % 4];
            }
        }
        return out;
    }

    /** Rotation turning the template's base mask into the wanted one. */
    private static Rotation rotationFor(int base, int wanted) {
        // For example, the T base 11 (N | E | W) turned CLOCKWISE_90 gives E | S | N = 7, so a
        // cell with mask 7 gets that rotation. If no turn matches, it falls back to NONE.
        for (Rotation rotation : ROTATIONS) {
            if (rotate(base, rotation) == wanted) {
                return rotation;
            }
        }
        return Rotation.NONE;
    }

    /** Template for a cell by its openings: rooms for dead ends, halls otherwise. */
    private static Choice choose(int mask, int tier, RandomSource random) {
        // The base masks are 1 (north) for dead ends, 5 for straights, 3 (N | E) for corners and
        // 11 (N | E | W) for T halls, and the cross needs no turn. Mask 0 is treated as a dead end
        // facing north. For example, at tier 2 the dead-end weights are 20, 5, 15, 15, 10 and 25,
        // out of a total of 90.
        int openings = Integer.bitCount(mask);
        if (openings <= 1) {
            String room = weighted(random,
                    new String[]{"room_vault", "room_vault_trapped", "room_spawner", "room_library", "room_fountain",
                            "cell_dead_end"}, new int[]{10 + 5 * tier, 3 + tier, 15, 15, 10, 25});
            return new Choice(room, rotationFor(1, mask == 0 ? 1 : mask), 0);
        }
        if (openings == 2 && (mask == 5 || mask == 10)) {
            String hall = weighted(random, new String[]{"cell_straight", "cell_crumbled", "cell_pit"},
                    new int[]{6, 3, 2});
            return new Choice(hall, rotationFor(5, mask), hall.equals("cell_pit") ? -3 : 0);
        }
        if (openings == 2) {
            return new Choice("cell_corner", rotationFor(3, mask), 0);
        }
        if (openings == 3) {
            return new Choice("cell_t", rotationFor(11, mask), 0);
        }
        // Picks the plain cross at 3 in 5 odds and the pillared cross otherwise.
        return new Choice(random.nextInt(5) < 3 ? "cell_cross" : "cell_cross_pillar", Rotation.NONE, 0);
    }

    /**
     * Subtracts each weight from a roll in [0, total) until the roll goes negative, so total must
     * be positive for nextInt. For example, with weights 6, 3, 2 (total 11) and a roll of 7: 7 − 6
     * = 1, then 1 − 3 = −2, so the second name is returned.
     */
    private static String weighted(RandomSource random, String[] names, int[] weights) {
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }
        int roll = random.nextInt(total);
        for (int i = 0; i < names.length; i++) {
            roll -= weights[i];
            if (roll < 0) {
                return names[i];
            }
        }
        return names[0];
    }
}
