package com.github.ixrotro.trnightmare.world.structure.castle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Builders for the Void Citadel pieces, keyed by {@link CastlePiece} kind.
 * Coordinates are the piece's local frame (origin = ground centre). Columns outside the
 * piece are skipped through the brush.
 **/
public final class CitadelBuilds {
  /**
   * Equal to ISLAND, the lowest kind id declared here.
   */
  public static final int FIRST = 20;

  /**
   * Kind ids dispatched by build(). Each one must match a case there and the kind given when a
   * piece is created.
   */
  public static final int ISLAND = 20, RING_WALL = 21, SANCTUM = 22, BRIDGE = 23,
          SPIRE = 24, HALL = 25, GARDEN = 26;

  /** Main platform radius. */
  public static final int MAIN_RADIUS = 46;

  /**
   * The ring wall piece is given 34 directly, so changing this constant alone does not move the
   * wall. The garden ring (38 to 44) starts just past the buttresses, which reach radius + 3.5 =
   * 37.5.
   */
  public static final int WALL_RADIUS = 34;
  /**
   * The sanctum piece's extent of ±14 covers the shell out to r + 1.
   */
  public static final int SANCTUM_RADIUS = 13;
  /**
   * Three floor steps of 16 give floors at 16 and 32 and a roof floor at 48. The cone then climbs
   * 22 layers to SPIRE_TOP.
   */
  public static final int SANCTUM_HEIGHT = 48;

  /** Where the central spire's cone converges. */
  public static final int SPIRE_TOP = 70;

  /**
   * The satellite island pieces are given 15 directly rather than reading this.
   */
  public static final int ISLET_RADIUS = 15;

  /** Centre-to-centre distance to each floating islet. */
  public static final int ISLET_DISTANCE = 80;

  /** Floor spacing between sanctum levels. */
  public static final int SANCTUM_FLOOR_STEP = 16;

  private CitadelBuilds() {

  }

  /**
   * How many params are read depends on kind. ISLAND and BRIDGE read three, GARDEN two, RING_WALL
   * and HALL one, SANCTUM and SPIRE none. A flag counts as set only when it equals 1, and an
   * unknown kind places nothing.
   */
  static void build(CastleBrush brush, int kind, int[] params) {
    switch (kind) {
      case ISLAND -> island(brush, params[0], params[1], params[2] == 1);
      case RING_WALL -> ringWall(brush, params[0]);
      case SANCTUM -> sanctum(brush);
      case BRIDGE -> bridge(brush, params[0], params[1], params[2] == 1);
      case SPIRE -> spire(brush);
      case HALL -> hall(brush, params[0]);
      case GARDEN -> garden(brush, params[0], params[1]);
      default -> {
      }
    }
  }

  // ---- Islands -------------------------------------------------------------------

  /** Jittered floating disc of end stone with a tapering underside, plus a paved plaza
   *  ring when {@code plaza} is set. */
  static void island(CastleBrush brush, int radius, int depth, boolean plaza) {
    // The 3-block margin leaves room for the jittered rim. The sine term adds up to 1.5 and the
    // roll term up to 1.25 while roll stays within 0..1.
    for (int x = -radius - 3; x <= radius + 3; x++) {
      for (int z = -radius - 3; z <= radius + 3; z++) {
        if (!brush.columnInside(x, z)) {
          continue;
        }
        double dist = Math.sqrt(x * x + z * z);
        // sin(5θ) gives the rim five lobes, and the roll adds per-column noise.
        double edge = radius + 2.5 * (brush.roll(x, 0, z, 3) - 0.5)
                + 1.5 * Math.sin(Math.atan2(z, x) * 5);
        if (dist > edge) {
          continue;
        }
        double k = Mth.clamp(dist / edge, 0, 1);
        // With depth 30, the centre gets 31 to 34 blocks below the surface. At k = 0.5, 30 × (1 −
        // 0.354) ≈ 19.4 gives about 20 to 23. At the rim only the roll term and the +1 remain.
        int under = (int) Math.round(depth * (1 - Math.pow(k, 1.5)) + 3 * brush.roll(x, 1, z, 5))
                + 1;
        // Underside taper: deepest at the centre, thinning toward the edge.
        for (int y = -under; y <= -1; y++) {
          brush.set(x, y, z, Blocks.END_STONE.defaultBlockState());
        }
        // Plaza paving is a solid ring 14 to 18 out, then a 9-block grid out to 33. Everything
        // else stays end stone.
        boolean brick = plaza && dist < 33 && dist > 14
                && (Math.floorMod(x, 9) == 0 || Math.floorMod(z, 9) == 0 || dist < 18);
        brush.set(x, 0, z, brick ? brush.pal.path : Blocks.END_STONE.defaultBlockState());
      }
    }
  }

  // ---- Ring wall ----------------------------------------------------------------

  /** Circular wall with merlons on the outer edge, an inner rail, four open gates and
   *  obsidian buttresses. */
  static void ringWall(CastleBrush brush, int radius) {
    // The wall body spans y 0 to 12 with trim at 11. Merlons and rails sit at 13 and 14.
    int height = 12;
    for (int x = -radius - 4; x <= radius + 4; x++) {
      for (int z = -radius - 4; z <= radius + 4; z++) {
        if (!brush.columnInside(x, z)) {
          continue;
        }
        double dist = Math.sqrt(x * x + z * z);
        double angle = Math.atan2(z, x);
        // Columns within 2 of either axis form four 5-wide gates, open from y 1 to 7 and paved at
        // y 0.
        boolean gate = Math.abs(x) <= 2 || Math.abs(z) <= 2;
        if (dist >= radius - 1.5 && dist <= radius + 1.5) {
          for (int y = 0; y <= height; y++) {
            boolean opening = gate && y >= 1 && y <= 7;
            brush.set(x, y, z, opening ? Blocks.AIR.defaultBlockState()
                    : y == height - 1 ? brush.pal.trim : brush.wall(x, y, z));
          }
          // This splits the circle into radius × 3 angular slots and fills every other one. For
          // radius 34 that is 102 slots of about 2.1 blocks of arc, giving 51 merlons. Only the
          // outer part of the band (past radius + 0.4) gets merlons, the inner part (under radius
          // − 0.6) gets the rail, and the middle gets neither.
          if (dist > radius + 0.4
                  && Math.floorMod((int) Math.floor((angle + Math.PI) / Mth.TWO_PI * radius * 3),
                  2) == 0) {
            // Merlon (solid block + top slab crown).
            brush.set(x, height + 1, z, brush.wall(x, height + 1, z));
            brush.set(x, height + 2, z, brush.pal.slab);
          } else if (dist < radius - 0.6) {
            brush.set(x, height + 1, z, brush.pal.rail);
          }
          if (gate) {
            brush.set(x, 0, z, brush.pal.path);
          }
        }
        // Obsidian buttresses at eight angles outside the wall, each capped with a light.
        double sector = (angle + Math.PI) / (Math.PI / 4);
        // off is the distance from the middle of a 45° sector. Those middles lie 22.5° off the
        // axes, so the eight buttresses fall between the gates. The 0.06 limit is about 2.7°
        // either side, roughly 3 blocks wide at radius 36.
        double off = Math.abs(sector - Math.floor(sector) - 0.5);
        if (off < 0.06 && dist > radius + 1.5 && dist <= radius + 3.5) {
          // Obsidian stops at 10 so the light at 11 sits level with the trim course.
          for (int y = 0; y <= height - 2; y++) {
            brush.set(x, y, z, Blocks.OBSIDIAN.defaultBlockState());
          }
          brush.set(x, height - 1, z, brush.pal.light);
        }
      }
    }
  }

  // ---- Sanctum ------------------------------------------------------------------

  /** Hollow core tower: spiral ramp along the inner wall, altar on the ground floor,
   *  vault floor with chests/ender chest/mobs/spawner, observatory floor with lectern
   *  core and chests, conical roof with an apex crystal. */
  static void sanctum(CastleBrush brush) {
    int r = CitadelBuilds.SANCTUM_RADIUS;
    int h = CitadelBuilds.SANCTUM_HEIGHT;
    // Shell segments.
    for (int x = -r - 1; x <= r + 1; x++) {
      for (int z = -r - 1; z <= r + 1; z++) {
        if (!brush.columnInside(x, z)) {
          continue;
        }
        double dist = Math.sqrt(x * x + z * z);
        if (dist > r + 0.45) {
          continue;
        }
        // The shell is about two blocks thick. The two-block lane inside it carries the ramp, and
        // floors at 16 and 32 are left out there so the ramp can pass.
        boolean shell = dist > r - 1.6;
        boolean ramp = dist > r - 3.6 && dist <= r - 1.6;
        for (int y = 0; y <= h; y++) {
          if (shell) {
            // Doors are 3 wide on all four axes, y 1 to 5. A door takes precedence over a window,
            // a window over trim, and trim over wall.
            boolean door = y >= 1 && y <= 5 && (Math.abs(x) <= 1 || Math.abs(z) <= 1);
            // Windows sit at y 5 to 9 of each 16-block level (5–9, 21–25, 37–41), on the axes and
            // the diagonals.
            boolean window = Math.floorMod(y, SANCTUM_FLOOR_STEP) >= 5
                    && Math.floorMod(y, SANCTUM_FLOOR_STEP) <= 9 && y > 4
                    && (Math.abs(x) <= 1 || Math.abs(z) <= 1
                    || Math.abs(Math.abs(x) - Math.abs(z)) <= 1);
            brush.set(x, y, z, door ? Blocks.AIR.defaultBlockState()
                    : window ? brush.pal.glass
                    : y % SANCTUM_FLOOR_STEP == 0 ? brush.pal.trim : brush.wall(x, y, z));
          } else if (y == 0 || y == h || (y % SANCTUM_FLOOR_STEP == 0 && !ramp)) {
            brush.set(x, y, z, y == 0 ? Blocks.OBSIDIAN.defaultBlockState() : brush.pal.floor);
          } else {
            brush.clear(x, y, z);
          }
        }
        // Conical roof converging to the apex crystal.
        spireColumn(brush, x, z, dist, r, h);
      }
    }
    // The ramp, altar and contents go in after the shell loop, because that loop clears the
    // interior and would erase them.
    ramp(brush, r, h);
    // Ground floor: lodestone altar.
    altar(brush);
    // Floor 1: vault — chests, ender chest, shulkers, spawner.
    int vault = SANCTUM_FLOOR_STEP;
    brush.chest(-5, vault + 1, -5, Direction.SOUTH, "citadel_vault");
    brush.chest(5, vault + 1, 5, Direction.NORTH, "citadel_vault");
    brush.set(0, vault + 1, 0, Blocks.ENDER_CHEST.defaultBlockState());
    brush.mob(3, vault + 1, -3, EntityType.SHULKER, 6);
    brush.mob(-3, vault + 1, 3, EntityType.SHULKER, 6);
    brush.spawner(0, vault + 1, 6, "minecraft:enderman", 6);
    // Floor 2: observatory at y=32 — lectern core, book ring, chests, shulker.
    int floor2 = 32;
    // 32 is 2 × SANCTUM_FLOOR_STEP but does not follow the constant, so change both together.
    brush.set(0, floor2 + 1, 0, Blocks.LECTERN.defaultBlockState()
            .setValue(LecternBlock.FACING, Direction.SOUTH));
    brush.chest(-6, floor2 + 1, 0, Direction.EAST, "citadel_observatory");
    brush.chest(6, floor2 + 1, 0, Direction.WEST, "citadel_observatory");
    brush.set(0, floor2 + 1, -6, Blocks.ENCHANTING_TABLE.defaultBlockState());
    // Eight bookshelves on a radius-4 ring, e.g. (3, 3), since 4 × cos 45° ≈ 2.83 rounds to 3.
    for (int i = 0; i < 8; i++) {
      double angle = i * (Mth.TWO_PI / 8);
      brush.set((int) Math.round(Math.cos(angle) * 4), floor2 + 1,
              (int) Math.round(Math.sin(angle) * 4), Blocks.BOOKSHELF.defaultBlockState());
    }
    brush.mob(0, floor2 + 1, 5, EntityType.SHULKER, 7);
    // A light at the centre just under each floor, facing down.
    for (int y = SANCTUM_FLOOR_STEP - 1; y < h; y += SANCTUM_FLOOR_STEP) {
      brush.set(0, y, 0, brush.pal.light.setValue(BlockStateProperties.FACING, Direction.DOWN));
    }
    // Block on top of the roof floor at the centre.
    brush.set(0, h + 1, 0, brush.pal.floor);
  }

  private static void spireColumn(CastleBrush brush, int x, int z, double dist, double r, int h) {
    int span = CitadelBuilds.SPIRE_TOP - h;
    for (int k = 1; k <= span; k++) {
      // Ring radius shrinks from 14 × 22/23 ≈ 13.4 at k = 1 to about 0.6 at k = 22. Each layer
      // keeps a band from rr − 1.2 to rr + 0.5, and layers at y 54, 60 and 66 are trim.
      double rr = (r + 1) * (1 - (double) k / (span + 1));
      if (dist <= rr + 0.5 && dist > rr - 1.2) {
        brush.set(x, h + k, z, Math.floorMod(k, 6) == 0 ? brush.pal.trim : brush.pal.roofBlock);
      }
    }
    // Apex crystal.
    if (dist <= 1.6) {
      // The dist check admits the corners (1.41), and the abs checks trim the result to a 3×3
      // block spanning y 68 to 72.
      for (int y = SPIRE_TOP - 2; y <= CitadelBuilds.SPIRE_TOP + 2; y++) {
        if (Math.abs(x) <= 1 && Math.abs(z) <= 1) {
          brush.set(x, y, z, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        }
      }
    }
    if (x == 0 && z == 0) {
      // Rods at 73 and 74 stay inside the sanctum extent, which ends at 75.
      brush.set(0, CitadelBuilds.SPIRE_TOP + 3, 0, Blocks.END_ROD.defaultBlockState());
      brush.set(0, CitadelBuilds.SPIRE_TOP + 4, 0, Blocks.END_ROD.defaultBlockState());
    }
  }

  private static void ramp(CastleBrush brush, int r, int h) {
    // A spiral of doubled blocks hugging the inner wall, circling twice while rising from
    // just above the ground to just below the roof.
    double rr = r - 2.6;
    // rr = 10.4 lies mid-lane (9.4 to 11.4). steps = round(2π × 10.4 × 2) = 131, about one step
    // per block of path over two turns.
    int steps = (int) Math.round(Mth.TWO_PI * rr * 2.0);
    for (int i = 0; i < steps; i++) {
      double angle = Mth.TWO_PI * i / (steps / 2.0);
      // y climbs from 1 to 46, since floor(130 × 46 / 131) = 45, which stays under the roof floor
      // at 48.
      int y = 1 + (int) Math.floor(i * (h - 2) / (double) steps);
      int x = (int) Math.round(Math.cos(angle) * rr);
      int z = (int) Math.round(Math.sin(angle) * rr);
      brush.set(x, y, z, brush.pal.wall);
      // Second block just outward at the same height, widening the step.
      int x2 = (int) Math.round(Math.cos(angle) * (rr + 0.8));
      // rr + 0.8 = 11.2 still lies inside the lane, short of the shell.
      int z2 = (int) Math.round(Math.sin(angle) * (rr + 0.8));
      brush.set(x2, y, z2, brush.pal.wall);
    }
  }

  private static void altar(CastleBrush brush) {
    brush.set(0, 1, 0, Blocks.LODESTONE.defaultBlockState());
    for (int i = 0; i < 4; i++) {
      Direction dir = Direction.from2DDataValue(i);
      int px = dir.getStepX() * 3, pz = dir.getStepZ() * 3;
      brush.set(px, 1, pz, Blocks.BEDROCK.defaultBlockState());
      brush.set(px, 0, pz, Blocks.CRYING_OBSIDIAN.defaultBlockState());
    }
    for (int i = 0; i < 16; i++) {
      double angle = i * (Mth.TWO_PI / 16);
      int x = (int) Math.round(Math.cos(angle) * 6), z = (int) Math.round(Math.sin(angle) * 6);
      brush.set(x, 0, z, Blocks.CRYING_OBSIDIAN.defaultBlockState());
      // i = 2, 6, 10 and 14 are the diagonals, which land at (±4, ±4) on radius 6.
      if (i % 4 == 2) {
        brush.set(x, 1, z, Blocks.END_ROD.defaultBlockState());
      }
    }
  }

  // ---- Bridges --------------------------------------------------------------------

  /** Walkway growing along local +z from {@code from} to {@code to}; when broken, a span
   *  around the middle is missing. */
  static void bridge(CastleBrush brush, int from, int to, boolean broken) {
    // For from 43 and to 68, mid = 55. A broken bridge loses the span where |z − 55| ≤ 4 plus a
    // per-column roll term, so the gap edges are ragged.
    int mid = (from + to) / 2;
    for (int z = from; z <= to; z++) {
      int gap = Math.abs(z - mid);
      for (int x = -3; x <= 3; x++) {
        if (!brush.columnInside(x, z)) {
          continue;
        }
        // Skipping here also drops the rails and pylons inside the gap.
        if (broken && gap <= 4 + (int) Math.round(brush.roll(x, 0, z, 11) * 2)) {
          continue; // missing deck span
        }
        if (Math.abs(x) <= 2) {
          brush.set(x, 0, z, brush.pal.path);
          brush.set(x, -1, z, brush.pal.wall);
        } else {
          // Rail: trim posts with a light every 5, rail blocks between.
          brush.set(x, 0, z, brush.pal.wall);
          brush.set(x, 1, z, Math.floorMod(z, 5) == 0 ? brush.pal.trim : brush.pal.rail);
          if (Math.floorMod(z, 5) == 0) {
            brush.set(x, 2, z, brush.pal.trim);
            brush.set(x, 3, z, brush.pal.light);
          }
        }
        // Pylons under the deck, every 10.
        if (Math.floorMod(z, 10) == 0 && Math.abs(x) <= 1) {
          for (int y = -5; y <= -2; y++) {
            // Pylons taper from three wide at y −2 and −3 to one wide at −4 and −5.
            if (Math.abs(x) <= (y > -4 ? 1 : 0)) {
              brush.set(x, y, z, brush.pal.wall);
            }
          }
        }
      }
    }
  }

  // ---- Spires ----------------------------------------------------------------------

  /** Round spire with floors every 7 blocks, an inner ladder column, a crenellated top
   *  and a crying-obsidian cap carrying end rods. */
  static void spire(CastleBrush brush) {
    // Floors sit at 7, 14 and 21 with the roof floor at 28. The cap reaches 33, inside the piece's
    // 36-high extent.
    int r = 5, h = 28;
    for (int x = -r; x <= r; x++) {
      for (int z = -r; z <= r; z++) {
        double dist = Math.sqrt(x * x + z * z);
        if (dist > r + 0.45 || !brush.columnInside(x, z)) {
          continue;
        }
        boolean shell = dist > r - 1.6;
        // Vertical ladder column at (0, r-2).
        boolean ladder = x == 0 && z == r - 2;
        for (int y = 0; y <= h; y++) {
          if (shell) {
            boolean door = y >= 1 && y <= 3 && Math.abs(x) <= 1 && z < 0;
            boolean window = y % 7 == 4 && (Math.abs(x) <= 0 || Math.abs(z) <= 0);
            brush.set(x, y, z, door ? Blocks.AIR.defaultBlockState()
                    : window ? brush.pal.glass : brush.wall(x, y, z));
          } else if (y == 0 || y == h || (y % 7 == 0 && !ladder)) {
            brush.set(x, y, z, brush.pal.floor);
          } else if (ladder) {
            // A north-facing ladder hangs on the block south of it, (0, 4), which is shell.
            // Interior floors skip this column so the shaft stays open.
            brush.set(x, y, z, Blocks.LADDER.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
          } else {
            brush.clear(x, y, z);
          }
        }
        if (ladder) {
          // This replaces the roof floor so the ladder leads out onto the roof.
          brush.set(x, h, z, Blocks.LADDER.defaultBlockState()
                  .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        }
        if (shell) {
          brush.set(x, h + 1, z, brush.wall(x, h + 1, z));
          if (Math.floorMod(x + z, 2) == 0) {
            brush.set(x, h + 2, z, brush.pal.slab);
          }
        }
      }
    }
    // Cap: pillar + end rods fanning.
    for (int y = h + 1; y <= h + 4; y++) {
      // The pillar runs from y 29 to 32 with a rod at 33. The four side rods at 31 point outward.
      brush.set(0, y, 0, y == h + 1 ? Blocks.OBSIDIAN.defaultBlockState()
              : Blocks.CRYING_OBSIDIAN.defaultBlockState());
    }
    brush.set(0, h + 5, 0, Blocks.END_ROD.defaultBlockState());
    for (int i = 0; i < 4; i++) {
      Direction dir = Direction.from2DDataValue(i);
      brush.set(dir.getStepX(), h + 3, dir.getStepZ(),
              Blocks.END_ROD.defaultBlockState().setValue(BlockStateProperties.FACING, dir));
    }
    // Chest on the ground floor, spawner above it, two shulkers on the roof.
    brush.chest(1, 1, 1, Direction.NORTH, "citadel_spire");
    brush.spawner(0, 8, 0, "minecraft:enderman", 5);
    brush.mob(2, h + 1, -2, EntityType.SHULKER, 5);
    brush.mob(-2, h + 1, 2, EntityType.SHULKER, 5);
  }

  // ---- Town houses -----------------------------------------------------------------

  /**
   * Hall with interior by {@code kind}: 0 vault (chest, gold block, shulker),
   * 1 library (bookshelf wall, chest, lectern), 2 guard room (spawner, chest, shulker),
   * otherwise brewery (chest, brewing stand, cauldron, ender chest).
   **/
  static void hall(CastleBrush brush, int kind) {
    int w = 7, d = 5, h = 7;
    for (int x = -w; x <= w; x++) {
      for (int z = -d; z <= d; z++) {
        if (!brush.columnInside(x, z)) {
          continue;
        }
        boolean wall = Math.abs(x) == w || Math.abs(z) == d;
        boolean corner = Math.abs(x) == w && Math.abs(z) == d;
        for (int y = 0; y <= h; y++) {
          if (y == 0 || y == h) {
            brush.set(x, y, z, y == 0 ? brush.pal.floor : brush.pal.roofBlock);
          } else if (corner) {
            brush.set(x, y, z, brush.pal.pillar);
          } else if (wall) {
            boolean door = z == d && Math.abs(x) <= 1 && y <= 3;
            // On the ±z faces, windows fall every 3 blocks of x clear of the door. On the ±x faces
            // they fall at z = −3, 0 and 3.
            boolean window = y >= 2 && y <= 4 && (Math.abs(z) == d
                    ? Math.floorMod(x, 3) == 0 && Math.abs(x) > 1
                    : Math.floorMod(z, 3) == 0);
            brush.set(x, y, z, door ? Blocks.AIR.defaultBlockState()
                    : window ? brush.pal.glass : brush.wall(x, y, z));
          } else {
            brush.clear(x, y, z);
          }
        }
        if (wall && Math.floorMod(x + z, 2) == 0) {
          brush.set(x, h + 1, z, brush.pal.slab);
        }
      }
    }
    brush.set(0, h - 1, 0,
            brush.pal.light.setValue(BlockStateProperties.FACING, Direction.DOWN));
    switch (kind) {
      case 0 -> {
        brush.chest(-5, 1, -3, Direction.SOUTH, "citadel_vault");
        brush.set(5, 1, -3, Blocks.GOLD_BLOCK.defaultBlockState());
        brush.mob(0, 1, -2, EntityType.SHULKER, 6);
      }
      case 1 -> {
        for (int x = -5; x <= 5; x++) {
          brush.set(x, 1, -4, Blocks.BOOKSHELF.defaultBlockState());
          brush.set(x, 2, -4, Blocks.BOOKSHELF.defaultBlockState());
        }
        brush.chest(5, 1, 2, Direction.WEST, "citadel_observatory");
        brush.set(0, 1, 0, Blocks.LECTERN.defaultBlockState()
                .setValue(LecternBlock.FACING, Direction.SOUTH));
      }
      case 2 -> {
        brush.spawner(0, 1, -2, "minecraft:enderman", 6);
        brush.chest(-5, 1, 3, Direction.EAST, "citadel_hall");
        brush.mob(4, 1, -3, EntityType.SHULKER, 6);
      }
      default -> {
        brush.chest(5, 1, -3, Direction.WEST, "citadel_hall");
        brush.set(-5, 1, -3, Blocks.BREWING_STAND.defaultBlockState());
        brush.set(-4, 1, -3, Blocks.CAULDRON.defaultBlockState());
        brush.set(0, 1, -3, Blocks.ENDER_CHEST.defaultBlockState());
      }
    }
  }

  // ---- Gardens ------------------------------------------------------------------------

  /** Sparse chorus plants on end stone in the ring between {@code inner} and
   *  {@code outer}, away from the axes. */
  static void garden(CastleBrush brush, int inner, int outer) {
    for (int x = -outer; x <= outer; x++) {
      for (int z = -outer; z <= outer; z++) {
        if (!brush.columnInside(x, z)) {
          continue;
        }
        double dist = Math.sqrt(x * x + z * z);
        if (dist < inner || dist > outer) {
          continue; // outside the garden ring
        }
        if (Math.abs(x) > 3 && Math.abs(z) > 3) {
          BlockPos at = brush.world(x, 1, z);
          // & 15 gives the chunk-local coordinate, negative coordinates included. Only a 6 × 6
          // window of each chunk's 16 × 16 columns qualifies.
          int lx = at.getX() & 15, lz = at.getZ() & 15;
          if (lx < 5 || lx > 10 || lz < 5 || lz > 10) {
            continue; // only plant near the middle of each chunk
          }
          if (brush.roll(x, 0, z, 17) > 0.035) {
            continue;
          }
          // This reads the live level, so it relies on the island surface at y 0 already being end
          // stone. The plaza paving, which ends at 33, lies inside the inner bound of 38.
          if (brush.level().getBlockState(at.below()).is(Blocks.END_STONE)
                  && brush.level().isEmptyBlock(at)) {
            ChorusFlowerBlock.generatePlant(brush.level(), at, brush.random(), 4);
          }
        }
      }
    }
  }
}
