/*
 * Draws the castle's buildings as sequences of block writes through a CastleBrush, in coordinates
 * relative to each building's centre, with y 0 as ground level. build maps a kind code and an int
 * parameter array onto one routine per building, and every routine picks its blocks from the brush
 * palette b.pal. The keep routine lays the shell first, then furnishes each floor, and cuts the
 * stairwell last so the shaft passes through floors and furniture. The manor buildings share hall
 * for their frame before adding their interiors. Shared constants keep the parts aligned: grounds
 * uses KEEP_HALF_Z for the road and plaza, and keep uses KEEP_TOP.
 */
package com.github.ixrotro.trnightmare.world.structure.castle;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Пошаговые сценарии построек замка. Каждый сценарий рисует через
 * {@link CastleBrush} в координатах относительно центра постройки.
 */
public final class CastleBuilds {
    /**
     * Kind codes that build switches on; any other value draws nothing.
     */
    public static final int GROUNDS = 0, MOAT = 1, WALL = 2, TOWER = 3, GATEHOUSE = 4,
            KEEP = 5, BARRACKS = 6, FORGE = 7, CHAPEL = 8, STABLES = 9, WELL = 10;

    /**
     * Top y of the wall body; merlons and slabs go at WALL_HEIGHT+1 and +2, rails and lights on
     * the inner edge at +1 and +2.
     */
    public static final int WALL_HEIGHT = 14;
    /** Полу-габариты главной башни и высота её крыши. */
    public static final int KEEP_HALF_X = 20, KEEP_HALF_Z = 16, KEEP_TOP = 32;
    /**
     * The water band covers square rings half+1 to half+MOAT_WIDTH, and two more rings of bank
     * follow; with half 40 that is rings 41–47 of water and 48–49 of bank.
     */
    public static final int MOAT_WIDTH = 7;

    /**
     * Only static drawing routines, so no instances.
     */
    private CastleBuilds() {}

    /** p — параметры постройки; для башни: радиус, высота, крыша (0/1),
     *  маска проёмов, сундук (0/1), спавнер (0 нет / 1 скелет / иначе разбойник),
     *  глубина фундамента, нижний уровень. */
    static void build(CastleBrush b, int kind, int[] p) {
        // Parameters are read by position, so the array must be long enough for the kind: TOWER
        // reads p[0] to p[7], and anything shorter throws ArrayIndexOutOfBoundsException. KEEP and
        // the manor buildings ignore p. Flags count as set only when the value is exactly 1.
        switch (kind) {
            case GROUNDS -> grounds(b, p[0], p[1]);
            case MOAT -> moat(b, p[0]);
            case WALL -> wall(b, p[0], p[1] == 1);
            case TOWER -> tower(b, p[0], p[1], p[2] == 1, p[3], p[4], p[5], p[6], p[7]);
            case GATEHOUSE -> gatehouse(b, p[0]);
            case KEEP -> keep(b);
            case BARRACKS -> barracks(b);
            case FORGE -> forge(b);
            case CHAPEL -> chapel(b);
            case STABLES -> stables(b);
            case WELL -> well(b);
            default -> {}
        }
    }

    /**
     * Sets facing and half on the given state; the base must carry the stair properties, or
     * setValue throws IllegalArgumentException.
     */
    static BlockState stair(BlockState base, Direction facing, boolean top) {
        return base.setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    /**
     * Same rule as stair: base must be a slab state, and only TOP or BOTTOM is produced.
     */
    static BlockState slab(BlockState base, boolean top) {
        return base.setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    /**
     * Lantern in its hanging form; callers usually put a chain one block above it.
     */
    static BlockState hanging() {
        return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    // --- плац замка -------------------------------------------------------

    static void grounds(CastleBrush b, int half, int keepZ) {
        BlockState air = Blocks.AIR.defaultBlockState();
        // Clears the whole square from y 1 to 40 before any ground is laid.
        b.air(-half, 1, -half, half, 40, half); // замок встаёт поверх любой поросли
        for (int x = -half; x <= half; x++)
            for (int z = -half; z <= half; z++) {
                // Columns that columnInside rejects are skipped entirely, with no surface, soil or
                // foundation.
                if (!b.columnInside(x, z)) continue;
                // The gate road is five blocks wide (|x| ≤ 2) and runs south of the keep's front,
                // z > keepZ+16. The cross road is three wide, centred on z 22, and stops four
                // short of the edge: with half 40 it covers |x| < 36.
                boolean road = (Math.abs(x) <= 2 && z > keepZ + KEEP_HALF_Z)           // дорога ворот
                        || (Math.abs(z - 22) <= 1 && Math.abs(x) < half - 4); // перекрёсток
                // Plaza rectangle around the keep: |x| ≤ 24 and z from keepZ−20 to keepZ+20; with
                // keepZ 0 that is z −20 to 20.
                boolean plaza = Math.abs(x) <= KEEP_HALF_Z + 8 && z >= keepZ - KEEP_HALF_Z - 4 && z <= keepZ + KEEP_HALF_Z + 4;
                // Surface at y 0, soil under it, then foundation from y −1 with depth argument 20.
                b.set(x, 0, z, (road || plaza) ? b.pal.path : b.pal.ground);
                b.set(x, -1, z, b.pal.soil);
                b.foundation(x, z, -1, 20);
            }
    }

    /** Кольцо рва: вода (или сухое дно), внешний берег и мост у ворот. */
    static void moat(CastleBrush b, int half) {
        // outer is the last ring drawn, half+MOAT_WIDTH+2; with half 40 it is 49.
        int outer = half + MOAT_WIDTH + 2;
        // The lambda returns air for positions whose square ring is beyond half and null for
        // positions in the castle square itself.
        b.fill(-outer, 1, -outer, outer, 30, outer, (x, y, z) -> {
            return Math.max(Math.abs(x), Math.abs(z)) > half ? Blocks.AIR.defaultBlockState() : null;
        });
        // A palette moat block that is air gives a dry trench: the y −3..−1 cells are cleared
        // instead of filled with water.
        boolean wet = !b.pal.moat.isAir();
        for (int x = -outer; x <= outer; x++)
            for (int z = -outer; z <= outer; z++) {
                // ring is the Chebyshev distance, so the moat follows square rings around the
                // castle square.
                int ring = Math.max(Math.abs(x), Math.abs(z));
                if (ring <= half || !b.columnInside(x, z)) continue;
                // Bridge cells lie on the southern side of each ring, where z itself is the ring
                // (z ≥ |x|) and |x| ≤ 3; for example x 3, z 45 has ring 45 == z.
                boolean bridge = z > 0 && Math.abs(x) <= 3 && ring == z; // мосток у главных ворот
                // Moat band: bed at y −4, water or air from −3 to −1, and y 0 cleared, so the
                // water surface sits one block below ground.
                if (ring <= half + MOAT_WIDTH) {
                    b.set(x, -4, z, b.pal.moatBed);
                    for (int y = -3; y <= -1; y++) {
                        if (wet) b.water(x, y, z); else b.clear(x, y, z);
                    }
                    b.clear(x, 0, z);
                    b.foundation(x, z, -4, 16);
                    // Plank deck at y 0 across the trench, with fences on the two edge columns |x|
                    // == 3.
                    if (bridge) {
                        b.set(x, 0, z, b.pal.plank);
                        if (Math.abs(x) == 3) b.set(x, 1, z, b.pal.fence);
                    }
                } else {
                    // Bank rings repeat the grounds' surface and soil; the bridge line continues
                    // across them as path.
                    b.set(x, 0, z, b.pal.ground);
                    b.set(x, -1, z, b.pal.soil);
                    b.foundation(x, z, -1, 16);
                    if (bridge) b.set(x, 0, z, b.pal.path);
                }
            }
    }

    /** Стена одной грани: фундамент, бойницы, зубцы, обход с перилами и огнями,
     *  при gate — проезд ворот. */
    static void wall(CastleBrush b, int half, boolean gate) {
        // Draws the face at positive z as a strip four blocks deep, from z half−3 to half.
        int h = WALL_HEIGHT;
        // inner is the wall's inner edge, where rails and lights are placed instead of merlons.
        int inner = half - 3;
        for (int x = -half; x <= half; x++)
            for (int z = inner; z <= half; z++) {
                if (!b.columnInside(x, z)) continue;
                b.foundation(x, z, 0, 24);
                for (int y = 0; y <= h; y++) {
                    // The gate opening is seven wide (|x| ≤ 3) and eight high (y 1..8) through the
                    // full thickness; continue skips the decay check and slits there.
                    if (gate && Math.abs(x) <= 3 && y >= 1 && y <= 8) {
                        b.clear(x, y, z); // проём ворот
                        continue;
                    }
                    // Cells for which decayed reports true, with threshold h−4, are cleared
                    // instead of built.
                    if (b.decayed(x, y, z, h - 4)) { b.clear(x, y, z); continue; }
                    // Arrow slits sit only on the outer face, at x ≡ 3 mod 6 and y 6..8; floorMod
                    // keeps the spacing even for negative x, so x −3 also gets one.
                    boolean slit = z == half && Math.floorMod(x, 6) == 3 && y >= 6 && y <= 8;
                    boolean band = z == half && y == h - 1;
                    b.set(x, y, z, slit ? Blocks.AIR.defaultBlockState() : band ? b.pal.trim : b.wall(x, y, z));
                }
                // The loop left y 0 as wall (the gate test needs y ≥ 1), so the passage floor is
                // replaced with path afterwards.
                if (gate && Math.abs(x) <= 3) b.set(x, 0, z, b.pal.path); // проезд

                // Outer-face merlons follow two-on, two-off (x mod 4 in 0..1), each topped by a
                // slab. Decayed merlon positions fall through to the inner-edge test, which is
                // false on the outer face, so they stay empty.
                if (z == half && Math.floorMod(x, 4) < 2 && !b.decayed(x, h + 1, z, h - 4)) {
                    b.set(x, h + 1, z, b.wall(x, h + 1, z)); // зубец
                    b.set(x, h + 2, z, b.pal.slab);
                } else if (z == inner) {
                    b.set(x, h + 1, z, b.pal.rail);
                    if (Math.floorMod(x, 12) == 6) b.set(x, h + 2, z, b.pal.light);
                }
            }
    }

    /** Круглая башня: оболочка с проёмами по маске doors и окнами, перекрытия
     *  через каждые 7 блоков, лестница, конусная крыша или зубцы. */
    static void tower(CastleBrush b, int radius, int height, boolean roof,
                      int doors, int loot, int mob, int depth, int base) {
        // Block columns are chosen by their distance d from the axis, compared with r as a double.
        double r = radius;
        // Fixed y of the upper door band, one above WALL_HEIGHT; openings there span y 15..17.
        int wallWalk = 15; // пояс обхода стены
        for (int dx = -radius - 2; dx <= radius + 2; dx++)
            for (int dz = -radius - 2; dz <= radius + 2; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r + 0.45 || !b.columnInside(dx, dz)) continue;
                // The shell is the outer band, about 1.6 blocks thick; with radius 5 it holds
                // columns with d in (3.4, 5.45].
                boolean shell = d > r - 1.6;
                // The ladder column sits inside the shell near the north side; radius 5 gives dz
                // −3, where d 3 is below the shell's 3.4.
                boolean ladder = dx == 0 && dz == -(radius - 2);
                // Only towers standing at base 0 get a foundation.
                if (base == 0) b.foundation(dx, dz, 0, depth);
                for (int y = base; y <= height; y++) {
                    if (shell) {
                        // Decayed shell cells are cleared, threshold height−6.
                        if (b.decayed(dx, y, dz, height - 6)) { b.clear(dx, y, dz); continue; }
                        boolean door = openingAt(dx, dz, d, y, doors, wallWalk, height);
                        boolean windowSlot = windowAt(dx, dz, d, y);
                        // Priority: opening air, then window glass, then a trim ring at height−1,
                        // then wall.
                        b.set(dx, y, dz, door ? Blocks.AIR.defaultBlockState()
                                : windowSlot ? b.pal.glass
                                : (y == height - 1) ? b.pal.trim : b.wall(dx, y, dz));
                    } else if (y == base || y == height || y % 7 == 0 && !ladder) {
                        // Interior floors: solid floor blocks at base and height, planks at every
                        // multiple of 7. The ladder column skips the plank floors, so the shaft
                        // stays open, but it still gets the base and top floors.
                        b.set(dx, y, dz, (y == base || y == height) ? b.pal.floor : b.pal.plank);
                    } else if (ladder && y < height) {
                        // Ladders fill the shaft below height, facing south toward the tower
                        // interior from the north wall.
                        b.set(dx, y, dz, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
                    } else {
                        b.clear(dx, y, dz);
                    }
                }
                // Replaces the top floor block in the ladder column, opening the shaft onto the
                // roof.
                if (ladder) b.set(dx, height, dz, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));

                if (roof) {
                    roofColumn(b, dx, dz, d, r, height);
                } else if (shell) {
                    // Without a roof, the parapet ring at height+1 is cut into radius*4 angular
                    // segments, and every other one gets a slab; radius 5 gives 20 segments, 10 of
                    // them slabbed.
                    b.set(dx, height + 1, dz, b.wall(dx, height + 1, dz));
                    double a = Math.atan2(dz, dx);
                    if (Math.floorMod((int) Math.floor((a + Math.PI) / (float) (2 * Math.PI) * radius * 4), 2) == 0)
                        b.set(dx, height + 2, dz, b.pal.slab);
                }
            }
        if (roof) {
            // top equals height+1+round(2r), the last ring roofColumn draws, so the fence sits one
            // above the peak and the light above that.
            int top = height + 1 + radius * 2;
            b.set(0, top + 1, 0, b.pal.fence); // шпиль на один блок выше пика
            b.set(0, top + 2, 0, b.pal.light);
        } else {
            // Flat-topped towers get a light on the roof, three blocks in from the shell on +x.
            b.set(radius - 3, height + 1, 0, b.pal.light);
        }
        // floor is the highest multiple of 7 below height: height 24 gives 23/7 = 3, so 21. The
        // chest goes one above it, and only if that floor is above base.
        int floor = (height - 1) / 7 * 7;
        if (floor <= 0) floor = 0;
        if (loot == 1 && floor > base) b.chest(1, floor + 1, 1, Direction.NORTH, "castle_tower");
        // The spawner sits at y 8 at the axis, only for towers at base 0; mob 1 gives a skeleton,
        // any other positive value a pillager.
        if (mob > 0 && base == 0) b.spawner(0, 8, 0, mob == 1 ? "minecraft:skeleton" : "minecraft:pillager", 3);
        b.set(-1, base + 1, 1, b.pal.light);
    }

    /** Проём на уровне земли (старшие биты маски) или на поясе обхода стены (младшие). */
    private static boolean openingAt(int dx, int dz, double d, int y, int doors, int wallWalk, int height) {
        // Two bands can hold openings: y 1..3 at ground, and y 15..17 only when that band fits
        // below height−1.
        boolean ground = y >= 1 && y <= 3;
        boolean walk = y >= wallWalk && y <= wallWalk + 2 && wallWalk < height - 1;
        if (!ground && !walk) return false;
        // Bits 4–7 of doors select ground openings and bits 0–3 the upper band; doors 0x21 opens
        // −x at ground and +x above.
        int mask = ground ? (doors >> 4) & 0xF : doors & 0xF;
        // Unit direction from the axis; the 0.01 floor avoids dividing by zero on the axis column.
        double ux = dx / Math.max(0.01, d), uz = dz / Math.max(0.01, d);
        for (int bit = 0; bit < 4; bit++) {
            if ((mask & (1 << bit)) == 0) continue;
            // Bit 0 is +x, 1 is −x, 2 is +z, 3 is −z. A dot product above 0.93 accepts shell cells
            // within about 22 degrees of that axis.
            double cx = bit == 0 ? 1 : bit == 1 ? -1 : 0, cz = bit == 2 ? 1 : bit == 3 ? -1 : 0;
            if (ux * cx + uz * cz > 0.93) return true;
        }
        return false;
    }

    /** Окна через каждые 7 блоков высоты, только по четырём сторонам света. */
    private static boolean windowAt(int dx, int dz, double d, int y) {
        // Windows sit at y 4, 11, 18 and so on, four above each 7-block floor.
        if (Math.floorMod(y - 4, 7) != 0 || y < 4) return false;
        double ux = Math.abs(dx / Math.max(0.01, d)), uz = Math.abs(dz / Math.max(0.01, d));
        // Threshold 0.985 keeps only cells within about 10 degrees of an axis, so each window is
        // one or two blocks wide.
        return ux > 0.985 || uz > 0.985; // почти по оси X или Z
    }

    /** Столбец конусной крыши: нижнее кольцо и сужающиеся к оси кольца. */
    private static void roofColumn(CastleBrush b, int dx, int dz, double d, double r, int height) {
        // Eave ring at height+1 for d in (r−0.6, r+1.4]; tower only passes columns up to r+0.45.
        int base = height + 1;
        // span layers follow the eave. Ring k has radius (r+0.6)(1−k/(span+1)) and band (rr−0.9,
        // rr+0.5]. With r 5, span is 10; ring 1 is about 5.09 and ring 10 about 0.51, which covers
        // the axis and its four neighbours.
        int span = (int) Math.round(r * 2);
        if (d <= r + 1.4 && d > r - 0.6) b.set(dx, base, dz, b.pal.roofBlock);
        for (int k = 1; k <= span; k++) {
            double rr = (r + 0.6) * (1 - (double) k / (span + 1));
            if (d <= rr + 0.5 && d > rr - 0.9) b.set(dx, base + k, dz, b.pal.roofBlock);
        }
    }

    // --- ворота -----------------------------------------------------------

    /** Надвратная башня: сквозной проезд с решёткой, караульня наверху
     *  со спавнером и сундуком, лестница на крышу. */
    static void gatehouse(CastleBrush b, int half) {
        // The box runs from z half−7 to half+1, across the four-deep wall strip and beyond it on
        // both sides. The portcullis bars below sit at z half−1 and follow the arch, y 5..7, with
        // y 7 only at |x| ≤ 1, leaving y 1..4 open.
        int z0 = half - 7, z1 = half + 1, top = 18;
        for (int x = -6; x <= 6; x++)
            for (int z = z0; z <= z1; z++) {
                if (!b.columnInside(x, z)) continue;
                b.foundation(x, z, 0, 24);
                // Only the outer faces rise above y 8; the inside between floors 8 and top is left
                // as the guardroom.
                boolean shell = Math.abs(x) == 6 || z == z0 || z == z1;
                for (int y = 0; y <= top; y++) {
                    boolean passage = Math.abs(x) <= 2 && y >= 1 && (y <= 6 || (y == 7 && Math.abs(x) <= 1));
                    // The passage is five wide up to y 6, with a three-wide row at y 7 that steps
                    // the arch, cut through the whole depth.
                    if (passage) b.clear(x, y, z);
                    else if (y == 0 || y == 8 || y == top) b.set(x, y, z, (Math.abs(x) <= 2 && y == 0) ? b.pal.path : b.pal.floor);
                    else if (shell || y <= 8) b.set(x, y, z, b.wall(x, y, z));
                    else b.clear(x, y, z);
                }
                // Checkerboard of merlons on the shell at top+1.
                if (shell && Math.floorMod(x + z, 2) == 0) b.set(x, top + 1, z, b.wall(x, top + 1, z));
            }
        // опускная решётка в проёме
        for (int x = -2; x <= 2; x++)
            for (int y = 5; y <= 7; y++)
                if (y <= 6 || Math.abs(x) <= 1)
                    b.set(x, y, half - 1, Blocks.IRON_BARS.defaultBlockState());
        // свет у проезда, караульня со спавнером и сундуком, лестница на крышу
        b.set(-3, 4, z0 + 1, b.pal.light); b.set(3, 4, z0 + 1, b.pal.light);
        // Lights on both sides of the passage, at the inner end z0+1 and the outer end half.
        b.set(-3, 4, half,   b.pal.light); b.set(3, 4, half,   b.pal.light);
        // Chest and spawner stand at y 9, on the y 8 slab inside the guardroom.
        b.chest(-4, 9, z0 + 2, Direction.EAST, "castle_tower");
        b.spawner(3, 9, z0 + 3, "minecraft:pillager", 3);
        // Ladder from the guardroom floor up to top−1, with the roof block above it cleared as a
        // hatch.
        for (int y = 9; y <= top - 1; y++)
            b.set(5, y, z0 + 1, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST));
        b.clear(5, top, z0 + 1);
    }

    // --- главная башня ----------------------------------------------------

    private static final int[] KEEP_FLOORS = {0, 8, 16, 24};

    /** Главная башня: подвал, четыре этажа (зал, библиотека, покои, тронный зал),
     *  зубцы по краю крыши и винтовая лестница. */
    static void keep(CastleBrush b) {
        // bottom −12 is the basement floor, so the basement spans y −11 to −1 below ground floor
        // 0.
        int hx = KEEP_HALF_X, hz = KEEP_HALF_Z, bottom = -12;
        for (int x = -hx; x <= hx; x++)
            for (int z = -hz; z <= hz; z++) {
                if (!b.columnInside(x, z)) continue;
                // The shell is two blocks thick on every side.
                boolean shell = Math.abs(x) >= hx - 1 || Math.abs(z) >= hz - 1;
                b.foundation(x, z, bottom, 24);
                for (int y = bottom; y <= KEEP_TOP; y++) {
                    // Floor layers span the whole footprint, shell included, and are written
                    // before any shell check; y 8, 16 and 24 are planks, while bottom, 0 and
                    // KEEP_TOP use the floor block.
                    boolean floorSlab = y == bottom || y == KEEP_TOP || isKeepFloor(y);
                    if (floorSlab) { b.set(x, y, z, y >= 8 && y < KEEP_TOP ? b.pal.plank : b.pal.floor); continue; }
                    if (!shell) { b.clear(x, y, z); continue; }
                    // Decayed shell cells are cleared, threshold 20.
                    if (b.decayed(x, y, z, 20)) { b.clear(x, y, z); continue; }
                    boolean win = keepWindow(x, y, z, hx, hz);
                    // Each corner gets a 2x2 pillar column.
                    boolean corner = Math.abs(x) >= hx - 1 && Math.abs(z) >= hz - 1;
                    b.set(x, y, z, win ? b.pal.glass : corner ? b.pal.pillar : b.wall(x, y, z));
                }
                // Parapet on the outermost ring only, with slabs where (x+z) mod 3 is 0.
                if (Math.abs(x) == hx || Math.abs(z) == hz) {
                    b.set(x, KEEP_TOP + 1, z, b.wall(x, KEEP_TOP + 1, z));
                    if (Math.floorMod(x + z, 3) == 0) b.set(x, KEEP_TOP + 2, z, b.pal.slab);
                }
            }
        // вход с юга: проём в три блока, ступени и фонари
        for (int x = -1; x <= 1; x++) {
            // Three-wide, four-high doorway through both shell layers on the south face.
            for (int y = 1; y <= 4; y++) { b.clear(x, y, hz); b.clear(x, y, hz - 1); }
            // Stairs outside the door at y 0 face north, into the keep.
            b.set(x, 0, hz + 1, stair(b.pal.stairs, Direction.NORTH, false));
        }
        // Lights flank the entrance at y 3, one block outside the wall.
        b.set(-2, 3, hz + 1, b.pal.light); b.set(2, 3, hz + 1, b.pal.light);

        // Rooms go in after the shell and floors. The stairwell is cut afterwards at x −18..−15, z
        // 11..14, y −11..31, so its clearing opens every floor in that footprint.
        dungeon(b, hx, hz, bottom);
        greatHall(b, hx, hz);
        library(b, hx, hz);
        quarters(b, hx, hz);
        throneRoom(b, hx, hz);
        // шахта лестницы от подвала до крыши
        stairwell(b, -hx + 2, hz - 5, bottom + 1, KEEP_TOP - 1);
        // выход на крышу над лестницей
        b.air(-hx + 2, KEEP_TOP, hz - 5, -hx + 5, KEEP_TOP, hz - 2);
        // The 4x4 above the shaft is opened at KEEP_TOP, then the middle 2x2 is refilled to cap
        // the central pillar, leaving the ring of steps open to the roof.
        b.box(-hx + 3, KEEP_TOP, hz - 4, -hx + 4, KEEP_TOP, hz - 3, b.pal.pillar);
    }

    /**
     * Linear scan of KEEP_FLOORS; only 0, 8, 16 and 24 count, and the bottom and top layers are
     * tested separately.
     */
    private static boolean isKeepFloor(int y) {
        for (int f : KEEP_FLOORS) if (y == f) return true;
        return false;
    }

    private static boolean keepWindow(int x, int y, int z, int hx, int hz) {
        // Windows fall at y 3–5, 11–13, 19–21 and 27–29, between floor layers, and never in the
        // basement.
        int local = Math.floorMod(y, 8);
        if (y < 1 || local < 3 || local > 5) return false; // окна строго между этажами
        // East and west faces: z ≡ 3 mod 6 within |z| < 13, which is z −9, −3, 3 and 9.
        if (Math.abs(x) == hx && Math.abs(z) < hz - 3) return Math.floorMod(z, 6) == 3;
        // North and south faces: x ≡ 3 mod 6 within 2 < |x| < 17, which is x ±3, ±9 and ±15.
        if (Math.abs(z) == hz && Math.abs(x) < hx - 3 && Math.abs(x) > 2) return Math.floorMod(x, 6) == 3;
        return false;
    }

    /** Подвал: камеры, спавнеры, сокровищница. */
    private static void dungeon(CastleBrush b, int hx, int hz, int bottom) {
        // y0 −11 is the first level above the basement floor.
        int y0 = bottom + 1;
        // камеры за решётками по обе стороны
        for (int side = -1; side <= 1; side += 2) {
            // A line of bars runs at x ±6, with cells behind it out to x ±18.
            int bars = side * 6;
            // The cell rows span z −14 to 4, leaving z 7 and beyond to the vault.
            for (int z = -hz + 2; z <= 4; z++) {
                for (int y = y0; y <= y0 + 3; y++) {
                    // Dividers fall where z+16 is a multiple of 5, at z −11, −6, −1 and 4; there a
                    // solid wall runs from the bars line to x ±18, and the bars position itself
                    // becomes wall.
                    boolean divider = Math.floorMod(z + hz, 5) == 0;
                    if (divider) for (int x = Math.min(bars, side * (hx - 2)); x <= Math.max(bars, side * (hx - 2)); x++)
                        b.set(x, y, z, b.wall(x, y, z));
                    b.set(bars, y, z, divider ? b.wall(bars, y, z) : Blocks.IRON_BARS.defaultBlockState());
                }
                // Cobwebs at x ±12 where (7z+side) mod 5 is 1, so the two sides get different z
                // patterns.
                if (Math.floorMod(z * 7 + side, 5) == 1) b.set(side * 12, y0, z, Blocks.COBWEB.defaultBlockState());
            }
            // One chain on the floor in each side's first cell.
            b.set(side * 9, y0, -hz + 4, Blocks.CHAIN.defaultBlockState()); // в камере цепь
        }
        // Both spawners stand in the central corridor between the bar lines.
        b.spawner(0, y0, -6, "minecraft:zombie", 6);
        b.spawner(0, y0, 2, "minecraft:skeleton", 6);
        // сокровищница в углу подвала, вход — проём в стене
        int vx0 = 6, vx1 = hx - 2, vz0 = 7, vz1 = hz - 2;
        // Only the x vx0 and z vz0 faces are written; the rest of the box is left as the keep
        // already drew it.
        for (int x = vx0; x <= vx1; x++)
            for (int z = vz0; z <= vz1; z++)
                for (int y = y0; y <= y0 + 4; y++)
                    if (x == vx0 || z == vz0)
                        b.set(x, y, z, b.pal.trim);
        // A two-high doorway in the x 6 wall at z 10.
        b.clear(vx0, y0, vz0 + 3); b.clear(vx0, y0 + 1, vz0 + 3); b.set(vx0, y0 + 2, vz0 + 3, b.pal.trim);
        // Two loot chests along the back, x 17, facing west toward the doorway side.
        b.chest(vx1 - 1, y0, vz0 + 2, Direction.WEST, "castle_vault");
        b.chest(vx1 - 1, y0, vz1 - 1, Direction.WEST, "castle_vault");
        // Gold block between the two chests.
        b.set(vx1 - 1, y0, vz0 + 4, Blocks.GOLD_BLOCK.defaultBlockState());
        // фонари на цепях по оси
        for (int z = -hz + 3; z <= hz - 3; z += 6) { b.set(0, y0 + 9, z, hanging()); b.set(0, y0 + 10, z, Blocks.CHAIN.defaultBlockState()); }
    }

    /** Зал 1-го этажа: колонны, стол, ковёр, камин, свет. */
    private static void greatHall(CastleBrush b, int hx, int hz) {
        // y0 1 stands on ground floor 0.
        int y0 = 1;
        // Eight pillars at x ±4 and ±12, z ±8, each seven high up to the floor at y 8.
        for (int px : new int[]{-12, -4, 4, 12}) for (int pz : new int[]{-8, 8})
            b.box(px, y0, pz, px, y0 + 6, pz, b.pal.pillar);
        // длинный стол со стульями
        for (int x = -12; x <= 12; x++) {
            // The table skips |x| ≤ 1, where the carpet runs through it.
            if (Math.abs(x) <= 1) continue;
            // The top-half slabs form a table three deep along z −1..1.
            for (int z = -1; z <= 1; z++) b.set(x, y0, z, slab(b.pal.woodSlab, true));
            // Chairs at even x on both long sides, facing outward: south at z 2, north at z −2.
            if (Math.floorMod(x, 2) == 0) {
                b.set(x, y0, 2, stair(b.pal.woodStairs, Direction.SOUTH, false));
                b.set(x, y0, -2, stair(b.pal.woodStairs, Direction.NORTH, false));
            }
        }
        // ковровая дорожка от входа
        for (int z = -hz + 3; z <= hz - 2; z++) b.set(0, y0, z, b.pal.carpet);
        // камин у северной стены
        for (int x = -3; x <= 3; x++)
            for (int y = y0; y <= y0 + 4; y++)
                if (Math.abs(x) == 3 || y == y0 + 4) b.set(x, y, -hz + 2, b.pal.trim);
        // The fireplace frame at z −14 has trim sides at x ±3 and a lintel at y 5, with a campfire
        // in the middle.
        b.set(0, y0, -hz + 2, Blocks.CAMPFIRE.defaultBlockState());
        // фонари на цепях
        for (int px : new int[]{-8, 8}) for (int pz : new int[]{-8, 8}) {
            // Each chain sits directly above its lantern, at y 7 and 6, just under the floor at 8.
            b.set(px, y0 + 6, pz, Blocks.CHAIN.defaultBlockState());
            b.set(px, y0 + 5, pz, hanging());
        }
        // Two barrels near the north corners, both with castle_quarters loot.
        b.barrel(hx - 3, y0, -hz + 3, "castle_quarters");
        b.barrel(-hx + 6, y0, -hz + 3, "castle_quarters");
    }

    /** 2-й этаж: читальня. */
    private static void library(CastleBrush b, int hx, int hz) {
        // y0 9 stands on the plank floor at 8.
        int y0 = 9;
        // Shelf rows at z −12, −8, −4, 0, 4 and 8, three high and running x ±4..±15.
        for (int z = -12; z <= 10; z += 4)
            for (int x = -15; x <= 15; x++) {
                // Keeps a seven-wide aisle at the centre.
                if (Math.abs(x) <= 3) continue; // проход посередине
                for (int y = y0; y <= y0 + 2; y++) b.set(x, y, z, Blocks.BOOKSHELF.defaultBlockState());
            }
        // The enchanting table sits in the aisle at z 0, with lecterns at z ±5 facing it.
        b.set(0, y0, 0, Blocks.ENCHANTING_TABLE.defaultBlockState());
        b.set(0, y0, -5, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.SOUTH));
        b.set(0, y0, 5, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.NORTH));
        // Three of the four corners get chests; the south-west one is left empty, near the
        // stairwell.
        b.chest(-hx + 2, y0, -hz + 2, Direction.EAST, "castle_library");
        b.chest(hx - 2, y0, -hz + 2, Direction.WEST, "castle_library");
        b.chest(hx - 2, y0, hz - 2, Direction.WEST, "castle_library");
        // Lanterns at y 14 with chains at 15, under the floor at 16, at z −12, −4, 4 and 12.
        for (int z = -hz + 4; z <= hz - 4; z += 8) { b.set(0, y0 + 6, z, Blocks.CHAIN.defaultBlockState()); b.set(0, y0 + 5, z, hanging()); }
    }

    /** 3-й этаж: четыре спальных покоя за перегородками. */
    private static void quarters(CastleBrush b, int hx, int hz) {
        // y0 17 stands on the floor at 16.
        int y0 = 17;
        // перегородки с проходами делят этаж на 4 отсека
        for (int y = y0; y <= y0 + 6; y++) {
            // The partition on x 0 leaves three-wide doorways at z ±6 in its two lowest levels; &&
            // binds before ||, so every level above y0+1 is built solid.
            for (int z = -hz + 2; z <= hz - 2; z++) if (Math.abs(z - 6) > 1 && Math.abs(z + 6) > 1 || y > y0 + 1)
                b.set(0, y, z, b.pal.plank);
            // Likewise on z 0, with doorways at x ±10.
            for (int x = -hx + 2; x <= hx - 2; x++) if (Math.abs(x - 10) > 1 && Math.abs(x + 10) > 1 || y > y0 + 1)
                b.set(x, y, 0, b.pal.plank);
        }
        // room counts 0..3 in the order (−,−), (−,+), (+,−), (+,+), so red and blue beds
        // alternate.
        int room = 0;
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            // Beds sit at x ±12, z ±13, each head next to the outer wall.
            int x = sx * (hx - 8), z = sz * (hz - 3);
            // Bed facing points from foot to head, so rooms on −z face north and rooms on +z face
            // south.
            Direction head = sz < 0 ? Direction.NORTH : Direction.SOUTH;
            BlockState bed = (room % 2 == 0 ? Blocks.RED_BED : Blocks.BLUE_BED).defaultBlockState()
                    .setValue(BedBlock.FACING, head);
            b.set(x, y0, z, bed.setValue(BedBlock.PART, BedPart.HEAD));
            // The foot is one block toward the floor's centre from the head.
            b.set(x, y0, z - sz, bed.setValue(BedBlock.PART, BedPart.FOOT));
            // Chest two blocks toward x 0, facing into the room; bookshelf at four and flower pot
            // at five.
            b.chest(x - sx * 2, y0, z, sz < 0 ? Direction.SOUTH : Direction.NORTH, "castle_quarters");
            b.set(x - sx * 4, y0, z, Blocks.BOOKSHELF.defaultBlockState());
            b.set(x - sx * 5, y0, z, Blocks.FLOWER_POT.defaultBlockState());
            // Lantern at (±6, 22, ±6) with its chain one above, under the floor at 24.
            b.set(sx * 6, y0 + 5, sz * 6, hanging());
            b.set(sx * 6, y0 + 6, sz * 6, Blocks.CHAIN.defaultBlockState());
            room++;
        }
    }

    /** 4-й этаж: тронный зал с золотым троном, колоннадой и скалк-алтарём. */
    private static void throneRoom(CastleBrush b, int hx, int hz) {
        // y0 25 stands on the plank floor at 24.
        int y0 = 25;
        // ковёр и трон на золотом возвышении у северной стены
        for (int z = -hz + 5; z <= hz - 3; z++)
            for (int x = -1; x <= 1; x++) b.set(x, y0, z, b.pal.carpet);
        // The dais replaces the floor itself at y 24, x −3..3, z −14..−12.
        for (int x = -3; x <= 3; x++)
            for (int z = -hz + 2; z <= -hz + 4; z++) b.set(x, y0 - 1, z, Blocks.GOLD_BLOCK.defaultBlockState());
        // The quartz stair seat faces north, with the gold back at z −14 behind it.
        b.set(0, y0, -hz + 3, stair(Blocks.QUARTZ_STAIRS.defaultBlockState(), Direction.NORTH, false));
        // The back is three wide and three high, plus one block on top in the middle at y 28.
        b.box(-1, y0, -hz + 2, 1, y0 + 2, -hz + 2, Blocks.GOLD_BLOCK.defaultBlockState()); // спинка
        b.set(0, y0 + 3, -hz + 2, Blocks.GOLD_BLOCK.defaultBlockState());
        b.set(-1, y0, -hz + 3, Blocks.GOLD_BLOCK.defaultBlockState()); // подлокотники
        b.set(1, y0, -hz + 3, Blocks.GOLD_BLOCK.defaultBlockState());
        // колоннада
        for (int px : new int[]{-10, -4, 4, 10}) for (int pz : new int[]{-9, 0, 9}) {
            // Twelve pillars at x ±4 and ±10, z −9, 0 and 9, each reaching y 31.
            b.box(px, y0, pz, px, y0 + 6, pz, b.pal.pillar);
            // Each light sits on the side away from z 0; pillars at z 0 take +1.
            b.set(px, y0 + 3, pz + (pz >= 0 ? 1 : -1), b.pal.light);
        }
        // скалк с крикуном и фонарями душ
        int ax = 13, az = -8;
        // The 5x5 sculk patch replaces the floor at y 24, x 11..15, z −10..−6.
        for (int x = ax - 2; x <= ax + 2; x++)
            for (int z = az - 2; z <= az + 2; z++) b.set(x, y0 - 1, z, Blocks.SCULK.defaultBlockState());
        // Shrieker at the centre, with soul lanterns on the four corners of the patch.
        b.set(ax, y0, az, Blocks.SCULK_SHRIEKER.defaultBlockState());
        for (int sx = -2; sx <= 2; sx += 4) for (int sz = -2; sz <= 2; sz += 4)
            b.set(ax + sx, y0, az + sz, Blocks.SOUL_LANTERN.defaultBlockState());
        // Chests at x 16 and −16, both at z −11, so the second copies only x.
        b.chest(ax + 3, y0, az - 3, Direction.WEST, "castle_throne");
        b.chest(-ax - 3, y0, az - 3, Direction.EAST, "castle_throne");
    }

    /** Винтовая лестница в шахте 4x4 вокруг центрального столба 2x2. */
    private static void stairwell(CastleBrush b, int x0, int z0, int y0, int y1) {
        // контур ступеней по кольцу 4x4 (путь по часовой)
        int[][] ring = {{0,0},{1,0},{2,0},{3,0},{3,1},{3,2},{3,3},{2,3},{1,3},{0,3},{0,2},{0,1}};
        // Each layer clears the twelve ring cells and refills the central 2x2 pillar, so floors
        // inside the shaft are removed.
        for (int y = y0; y <= y1; y++) {
            // Clearing runs first, so the single stair laid below is the only block in the ring on
            // its level.
            for (int[] c : ring) b.clear(x0 + c[0], y, z0 + c[1]);
            for (int cx = 1; cx <= 2; cx++) for (int cz = 1; cz <= 2; cz++)
                b.set(x0 + cx, y, z0 + cz, b.pal.pillar);
        }
        // One stair per level, moving one ring cell per step; twelve levels make a full turn.
        for (int i = 0; y0 + i <= y1; i++) {
            int[] c = ring[i % ring.length], n = ring[(i + 1) % ring.length];
            // Each stair faces the next cell: ring cell (0,0) before (1,0) faces east, and (3,0)
            // before (3,1) faces south.
            Direction dir = n[0] > c[0] ? Direction.EAST : n[0] < c[0] ? Direction.WEST
                    : n[1] > c[1] ? Direction.SOUTH : Direction.NORTH;
            b.set(x0 + c[0], y0 + i, z0 + c[1], stair(b.pal.stairs, dir, false));
        }
    }

    // --- усадебные строения ----------------------------------------------

    /** Общий каркас: пол, угловые брёвна, стены с окнами и дверью, двускатная
     *  крыша с фронтонами. Материал стен — параметр. */
    private static void hall(CastleBrush b, int hx, int hz, int height, boolean ridgeX, BlockState walls) {
        // Walls fill y 0 to height−1, and the roof starts at y height.
        for (int x = -hx; x <= hx; x++)
            for (int z = -hz; z <= hz; z++) {
                if (!b.columnInside(x, z)) continue;
                b.foundation(x, z, 0, 16);
                // Shell columns are the outer ring of the rectangle; corner columns get logs at
                // every level above the floor.
                boolean shell = Math.abs(x) == hx || Math.abs(z) == hz;
                boolean corner = Math.abs(x) == hx && Math.abs(z) == hz;
                // y 0 is always the floor, even under the doorway.
                for (int y = 0; y < height; y++) {
                    if (y == 0) b.set(x, y, z, b.pal.floor);
                    else if (corner) b.set(x, y, z, b.pal.log);
                    else if (shell) {
                        // Windows at y 2..3 every fourth block, at coordinate ≡ 2 mod 4 along each
                        // face.
                        boolean window = y >= 2 && y <= 3 && (Math.abs(z) == hz ? Math.floorMod(x, 4) == 2 : Math.floorMod(z, 4) == 2);
                        // The door is three wide and three high on the south face, z hz.
                        boolean door = z == hz && Math.abs(x) <= 1 && y <= 3;
                        b.set(x, y, z, door ? Blocks.AIR.defaultBlockState()
                                : window ? b.pal.glass : (y <= 1 ? b.wall(x, y, z) : walls));
                    } else b.clear(x, y, z);
                }
            }
        // двускатная крыша
        int across = ridgeX ? hz : hx;
        // across is the half-width across the ridge. Layer k puts stairs at lo −(across+1)+k and
        // hi across+1−k over the full ridge length plus one block of overhang at each end. When lo
        // meets hi, a ridge block goes in; barracks with hz 6 reaches it at k 7.
        for (int k = 0; k <= across + 1; k++) {
            int y = height + k;
            // When lo > hi nothing is placed, and the last layer k across+1 always has lo == hi.
            int lo = -across - 1 + k, hi = across + 1 - k;
            for (int t = -(ridgeX ? hx : hz) - 1; t <= (ridgeX ? hx : hz) + 1; t++) {
                // The outer pairs overhang the walls by one block at k 0: lo −7 against a wall at
                // −6.
                if (lo < hi) {
                    if (ridgeX) { b.set(t, y, lo, stair(b.pal.roofStairs, Direction.SOUTH, false)); b.set(t, y, hi, stair(b.pal.roofStairs, Direction.NORTH, false)); }
                    else { b.set(lo, y, t, stair(b.pal.roofStairs, Direction.EAST, false)); b.set(hi, y, t, stair(b.pal.roofStairs, Direction.WEST, false)); }
                } else if (lo == hi) {
                    if (ridgeX) b.set(t, y, lo, b.pal.roofBlock); else b.set(lo, y, t, b.pal.roofBlock);
                }
            }
            // торцевые стены треугольником
            for (int s = lo + 1; s < hi; s++) {
                // Gable ends fill the cells strictly between lo and hi on each end wall, so they
                // narrow by two per layer.
                if (ridgeX) { b.set(-hx, y, s, walls); b.set(hx, y, s, walls); }
                else { b.set(s, y, -hz, walls); b.set(s, y, hz, walls); }
            }
        }
    }

    /**
     * Barracks frame: 27 by 13, height 7, ridge along x, plank upper walls.
     */
    static void barracks(CastleBrush b) {
        hall(b, 13, 6, 7, true, b.pal.plank);
        // Beds along the north wall at x −11, −8, −5, −2, 4, 7 and 10.
        for (int x = -11; x <= 11; x += 3) {
            // Of the x values the step yields, only 1 has |x| ≤ 1.
            if (Math.abs(x) <= 1) continue;
            BlockState bed = Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH);
            // Head at z −5 next to the north wall, foot at −4, facing north.
            b.set(x, 1, -5, bed.setValue(BedBlock.PART, BedPart.HEAD));
            b.set(x, 1, -4, bed.setValue(BedBlock.PART, BedPart.FOOT));
        }
        b.chest(-12, 1, 3, Direction.EAST, "castle_barracks");
        b.chest(12, 1, 3, Direction.WEST, "castle_barracks");
        // Two spawners on the south half of the room, at x ±6.
        b.spawner(-6, 1, 2, "minecraft:vindicator", 3);
        b.spawner(6, 1, 2, "minecraft:pillager", 3);
        // Three lanterns at y 6, the top wall level.
        b.set(0, 6, 0, hanging()); b.set(-8, 6, 0, hanging()); b.set(8, 6, 0, hanging());
    }

    /**
     * Forge frame: 15 by 13, height 6, with the palette wall block as upper walls.
     */
    static void forge(CastleBrush b) {
        // The workstations all stand along the north side at z −4, except the smoker at the
        // south-east.
        hall(b, 7, 6, 6, true, b.pal.wall);
        b.set(-5, 1, -4, Blocks.ANVIL.defaultBlockState());
        b.set(-3, 1, -4, Blocks.ANVIL.defaultBlockState());
        b.set(5, 1, -4, Blocks.BLAST_FURNACE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
        b.set(4, 1, -4, Blocks.SMITHING_TABLE.defaultBlockState());
        b.set(3, 1, -4, Blocks.GRINDSTONE.defaultBlockState());
        // The lava cauldron is at the centre of that row.
        b.set(0, 1, -4, Blocks.LAVA_CAULDRON.defaultBlockState());
        b.set(5, 1, 3, Blocks.SMOKER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        b.chest(-6, 1, 3, Direction.EAST, "castle_forge");
        b.set(0, 5, 0, hanging());
    }

    /**
     * Chapel frame with its ridge along z: 13 wide, 23 long, height 10.
     */
    static void chapel(CastleBrush b) {
        // The upper walls use a single block state, taken once from b.wall at (0, 5, 0).
        hall(b, 6, 11, 10, false, b.wall(0, 5, 0));
        // скамьи
        for (int z = -6; z <= 8; z += 2)
            for (int x = -4; x <= 4; x++)
                if (Math.abs(x) > 1) b.set(x, 1, z, stair(b.pal.woodStairs, Direction.SOUTH, false));
        // ковровая дорожка и возвышение с алтарём у северной стены
        for (int z = -9; z <= 10; z++) { b.set(0, 1, z, b.pal.carpet); b.set(1, 1, z, b.pal.carpet); b.set(-1, 1, z, b.pal.carpet); }
        // The trim altar row at z −9 overwrites the carpet there; the candle goes on top of it.
        b.box(-2, 1, -9, 2, 1, -9, b.pal.trim);
        b.set(0, 2, -9, Blocks.CANDLE.defaultBlockState().setValue(BlockStateProperties.LIT, true));
        // Bell behind the altar at z −10, next to the north wall.
        b.set(0, 1, -10, Blocks.BELL.defaultBlockState());
        b.set(0, 1, -7, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.SOUTH));
        b.chest(4, 1, -10, Direction.WEST, "castle_chapel");
        // витражи в боковых стенах
        for (int z = -9; z <= 9; z += 3)
            for (int y = 3; y <= 7; y++) { b.set(-6, y, z, b.pal.glass); b.set(6, y, z, b.pal.glass); }
        // Glass columns at x ±6 every three z from −9, y 3..7, overwrite parts of the side walls.
        // Two lanterns hang at y 9 below the roof.
        b.set(0, 9, -5, hanging()); b.set(0, 9, 5, hanging());
    }

    /**
     * Stables frame: 17 by 11, height 5, ridge along x.
     */
    static void stables(CastleBrush b) {
        // The south side is opened afterwards: y 1..3 for x −7..7, which keeps the corner logs at
        // x ±8.
        hall(b, 8, 5, 5, true, b.pal.plank);
        // открытая южная стена и перегородки денников
        for (int x = -7; x <= 7; x++) {
            // Clearing also removes the frame's door and windows on that face.
            for (int y = 1; y <= 3; y++) b.clear(x, y, 5);
            // Stall fences at x −4, 0 and 4 from z −4 to 2.
            if (Math.floorMod(x + 8, 4) == 0)
                for (int z = -4; z <= 2; z++) b.set(x, 1, z, b.pal.fence);
        }
        // Hay at x −6, −2, 2 and 6 along the back wall, each with a full water cauldron (level 3)
        // one block east.
        for (int x = -6; x <= 6; x += 4) { b.set(x, 1, -4, Blocks.HAY_BLOCK.defaultBlockState()); b.set(x + 1, 1, -4, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 3)); }
        // The barrel uses the castle_barracks loot table.
        b.barrel(-7, 1, 3, "castle_barracks");
    }

    /**
     * The well spans 5 by 5 from y −4 up to a slab roof at y 4.
     */
    static void well(CastleBrush b) {
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) {
                // The outer ring forms the shaft walls; the inner 3x3 holds the water.
                boolean ring = Math.abs(x) == 2 || Math.abs(z) == 2;
                // Foundation from y −4 with depth 12, then a foundation-palette block at −4 under
                // every column.
                b.foundation(x, z, -4, 12);
                b.set(x, -4, z, b.pal.foundation);
                // Ring walls run from y −3 to 1, one state per column from b.wall at y 0. Inside,
                // water fills −3..−1 with air at y 0.
                if (ring) b.box(x, -3, z, x, 1, z, b.wall(x, 0, z));
                else { for (int y = -3; y <= -1; y++) b.water(x, y, z); b.clear(x, 0, z); }
                // Corner posts are fences at y 2..3, holding up the slab roof.
                if (Math.abs(x) == 2 && Math.abs(z) == 2) b.box(x, 2, z, x, 3, z, b.pal.fence);
                // The slab roof covers all 25 columns.
                b.set(x, 4, z, b.pal.slab);
            }
        // The lantern hangs at y 3 directly under the roof slab.
        b.set(0, 3, 0, hanging());
    }
}
