/*
 * Decorates labyrinth structure pieces while chunks generate, and runs trap, key and vault-door
 * behaviour during play. decorate is called with a piece and the chunk box being generated; it
 * hands off to door closing, secret walls, rune placement, pit ladders and hall traps, which all
 * locate wall blocks through onSide and edgeOf and skip positions outside that chunk. At play
 * time, spring fires a trap kind: volleys are scheduled through LabyrinthArenas, warps move only
 * the trigger to another hall on the same floor, and every other kind hits nearby players through
 * hit. A game-time stamp in each player's persistent data is written by spring and read by
 * onCooldown to limit re-triggering. Two event handlers cover keys: onDrops adds stacks built by
 * key() to labyrinth mob drops, and onUseKey spends one to remove a connected vault seal.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.block.LabyrinthRuneBlock;
import com.github.ixrotro.trnightmare.block.LabyrinthSecretWallBlock;
import com.github.ixrotro.trnightmare.block.LabyrinthTrapBlock;
import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Labyrinth traps, secret walls, rune alcoves, sealed vault doors, and the keys that open them.
 * <p>
 * Decoration runs at generation time. Hall traps are rolled from a random seeded by the hall's
 * position, so the same hall always gets the same traps. Keys drop from labyrinth mobs by chance,
 * and guardians always drop one.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthTraps {
    /**
     * Holds only static members and event handlers, so no instance is ever made.
     */
    private LabyrinthTraps() {
    }

    /**
     * Values compared against piece.role(); decorate closes the door side of SECRET and SEALED
     * rooms, and NONE leaves it open.
     */
    public static final int ROLE_NONE = 0;
    public static final int ROLE_SECRET = 1;
    public static final int ROLE_SEALED = 2;

    /**
     * Count of the trap kind ids below, 0 through 11; a kind id is stored in the trap block's KIND
     * property, passed to spring, and sent as the x component of the VoidFxEntity vector.
     */
    public static final int KINDS = 12;
    public static final int EARTH_SPIKE = 0;
    public static final int GRAVITY_PRESS = 1;
    public static final int MAGIC_JAMMING = 2;
    public static final int SPATIAL_WARP = 3;
    public static final int PARALYSIS_MIST = 4;
    public static final int SPIDER_THREAD = 5;
    public static final int CURSE_SEAL = 6;
    public static final int HELLFIRE = 7;
    public static final int FROST_LANCE = 8;
    public static final int PETRIFY_GAZE = 9;
    public static final int ARROW_VOLLEY = 10;
    /**
     * DROP appears in no theme pool, so traps never places it; if sprung it reaches the default
     * branches of hit and of spring's sound switch, as PETRIFY_GAZE does.
     */
    public static final int DROP = 11;

    /** Trap kinds a hall can roll, indexed by theme ordinal. */
    private static final int[][] THEME_TRAPS = {
            {EARTH_SPIKE, GRAVITY_PRESS, MAGIC_JAMMING, SPATIAL_WARP, ARROW_VOLLEY},
            {PARALYSIS_MIST, SPIDER_THREAD, MAGIC_JAMMING, SPATIAL_WARP, ARROW_VOLLEY},
            {CURSE_SEAL, GRAVITY_PRESS, MAGIC_JAMMING, SPATIAL_WARP, ARROW_VOLLEY},
            {HELLFIRE, EARTH_SPIKE, MAGIC_JAMMING, SPATIAL_WARP, ARROW_VOLLEY},
            {FROST_LANCE, PETRIFY_GAZE, GRAVITY_PRESS, MAGIC_JAMMING, SPATIAL_WARP, ARROW_VOLLEY}
    };

    /**
     * Boolean flag that key() writes into the stack's custom data and isKey requires, so a plain
     * trial key does not open a seal.
     */
    private static final String KEY_TAG = "trnightmare_labyrinth_key";
    /**
     * Horizontal half-width of the victim box around the tile centre; its vertical half-height is
     * 2, so the box is 5 by 4 by 5 blocks.
     */
    private static final double TRAP_RADIUS = 2.5;

    /** Last time (game ticks) this player was hit by a labyrinth trap; gates re-triggering. */
    private static final String TRAP_COOLDOWN_TAG = "trnightmare_labyrinth_trap_hit";

    // World generation. Every write is clipped to the chunk being generated.

    static void decorate(WorldGenLevel level, LabyrinthPiece piece, BoundingBox chunk) {
        // The theme follows the piece tier and picks the block variants and, for halls, the trap
        // pool.
        LabyrinthTheme theme = LabyrinthTheme.forTier(piece.tier());

        if (piece.role() == ROLE_SECRET || piece.role() == ROLE_SEALED) {
            closeDoor(level, piece, chunk, theme);
        }
        // piece.secret() is a bitmask over the four sides in edgeOf order; for example 5 sets bits
        // 0 and 2, giving secret walls on -Z and +Z.
        for (int side = 0; side < 4; side++) {
            if ((piece.secret() & (1 << side)) != 0) {
                secretWall(level, piece, chunk, theme, side);
            }
        }
        // rune() holds the side of the rune alcove; a negative value means the piece has none.
        if (piece.rune() >= 0) {
            rune(level, piece, chunk, theme);
        }
        if (piece.templateId().endsWith("labyrinth/cell_pit")) {
            pitLadders(level, piece, chunk);
        }
        // Traps go only in a hall whose template Y equals the plane for its floor: topPlane minus
        // 10 blocks for each floor after the first. With topPlane 100 and floorAt returning 3 the
        // plane is 80, so a hall at Y 80 is trapped and one at any other Y is not.
        if (piece.isHall() && piece.templatePos().getY() == piece.topPlane() - (piece.floorAt(piece.templatePos().getY() + 1) - 1) * 10) {
            traps(level, piece, chunk, theme);
        }
    }

    /** World coordinate of the wall on the given horizontal side. -Z, +X, +Z, -X. */
    private static int edgeOf(BoundingBox box, int side) {
        // Side 3 and any value outside 0 to 2 fall to the default branch.
        return switch (side) {
            case 0 -> box.minZ();
            case 1 -> box.maxX();
            case 2 -> box.maxZ();
            default -> box.minX();
        };
    }

    /**
     * Sides 0 and 2 run along X from minX, sides 1 and 3 along Z from minZ, with the wall
     * coordinate from edgeOf; side 1 with along 5 gives (maxX, y, minZ + 5).
     */
    private static BlockPos onSide(BoundingBox box, int side, int along, int y) {
        int edge = edgeOf(box, side);
        return side == 0 || side == 2
                ? new BlockPos(box.minX() + along, y, edge)
                : new BlockPos(edge, y, box.minZ() + along);
    }

    /**
     * Shared by secretWall and by closeDoor for secret rooms, so both show the same themed wall.
     */
    private static BlockState secretState(LabyrinthTheme theme) {
        return NightmareBlocks.LABYRINTH_SECRET_WALL.get().defaultBlockState()
                .setValue(LabyrinthSecretWallBlock.THEME, theme.ordinal());
    }

    /**
     * Writes a 3-wide, 4-tall patch centred at offset 5 along the wall (along 4 to 6, Y floor + 1
     * to floor + 4), overwriting whatever the template placed there.
     */
    private static void secretWall(WorldGenLevel level, LabyrinthPiece piece, BoundingBox chunk, LabyrinthTheme theme, int side) {
        BoundingBox box = piece.getBoundingBox();
        int floor = piece.templatePos().getY();
        BlockState wall = secretState(theme);
        int middle = 5;
        for (int along = middle - 1; along <= middle + 1; along++) {
            for (int y = floor + 1; y <= floor + 4; y++) {
                BlockPos pos = onSide(box, side, along, y);
                if (chunk.isInside(pos)) {
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(pos, wall, 2);
                }
            }
        }
    }

    private static void rune(WorldGenLevel level, LabyrinthPiece piece, BoundingBox chunk, LabyrinthTheme theme) {
        BoundingBox box = piece.getBoundingBox();
        // Off-centre, alternating by the parity of the cell's position.
        int offset = ((piece.templatePos().getX() + piece.templatePos().getZ()) & 1) == 0 ? 3 : 7;
        // piece.rune() is the side index, and the block sits two above the floor.
        BlockPos pos = onSide(box, piece.rune(), offset, piece.templatePos().getY() + 2);
        if (chunk.isInside(pos)) {
            level.setBlock(pos, NightmareBlocks.LABYRINTH_RUNE.get().defaultBlockState().setValue(LabyrinthRuneBlock.THEME, theme.ordinal()), 2);
        }
    }

    /**
     * Two ladder columns on the pit's near and far walls, facing along the piece's rotated south
     * and its opposite.
     */
    private static void pitLadders(WorldGenLevel level, LabyrinthPiece piece, BoundingBox chunk) {
        Direction south = piece.rotation().rotate(Direction.SOUTH);
        // Columns at local x 3 and 7, each four blocks tall, on both z 3 and z 7: sixteen ladder
        // blocks before clipping to the chunk.
        for (int x : new int[]{3, 7}) {
            for (int y = 0; y <= 3; y++) {
                BlockPos near = piece.local(x, y, 3);
                BlockPos far = piece.local(x, y, 7);
                if (chunk.isInside(near)) {
                    level.setBlock(near, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, south), 2);
                }
                if (chunk.isInside(far)) {
                    level.setBlock(far, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, south.getOpposite()), 2);
                }
            }
        }
    }

    private static void traps(WorldGenLevel level, LabyrinthPiece piece, BoundingBox chunk, LabyrinthTheme theme) {
        // The seed depends only on the template position, so every chunk the hall overlaps draws
        // the same first value and passes or fails the chance roll alike.
        RandomSource random = RandomSource.create(piece.templatePos().asLong() * 6151L + 977);
        // The chance grows linearly with tier; with trapChance 0.3 and trapChancePerTier 0.1, a
        // tier 2 hall is trapped when the draw is below 0.5.
        if (random.nextDouble() >= com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().trapChance + com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().trapChancePerTier * piece.tier()) {
            return;
        }
        BoundingBox box = piece.getBoundingBox();
        int floor = piece.templatePos().getY();

        // Traps go on solid floor in the hall's inner squares, with two blocks of air above.
        int[] pool = THEME_TRAPS[theme.ordinal()];
        BlockState tiles = theme.apply(Blocks.DEEPSLATE_TILES.defaultBlockState());
        com.github.ixrotro.trnightmare.config.world.LabyrinthConfig trapCfg = com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get();
        // At least one trap plus a bonus of 0 to trapsPerHallBonus; with 2 and 1 a hall gets 2 or
        // 3, and negative settings clamp to one trap and no bonus.
        int count = Math.max(1, trapCfg.trapsPerHall) + random.nextInt(Math.max(0, trapCfg.trapsPerHallBonus) + 1);
        for (int i = 0; i < count; i++) {
            // The kind is drawn before any position, so a trap whose tiles all fail still consumes
            // its kind draw.
            int kind = pool[random.nextInt(pool.length)];
            // Each trap gets up to six position tries and is skipped if none fits.
            for (int attempt = 0; attempt < 6; attempt++) {
                // nextInt(7) gives 0 to 6, so tiles fall between minX + 2 and minX + 8 (likewise
                // on Z), away from the hall's outer two rings.
                BlockPos tile = new BlockPos(box.minX() + 2 + random.nextInt(7), floor, box.minZ() + 2 + random.nextInt(7));
                // A tile outside the chunk ends this trap's tries here rather than drawing a new
                // spot.
                if (!chunk.isInside(tile)) {
                    break;
                }
                BlockState under = level.getBlockState(tile);
                if (!under.isSolidRender(level, tile) || !level.getBlockState(tile.above()).isAir() || !level.getBlockState(tile.above(2)).isAir()) {
                    continue;
                }
                // TILE records whether the replaced floor was the theme's tile block; the replaced
                // block itself is gone afterwards.
                level.setBlock(tile, NightmareBlocks.LABYRINTH_TRAP.get().defaultBlockState()
                        .setValue(LabyrinthTrapBlock.THEME, theme.ordinal())
                        .setValue(LabyrinthTrapBlock.TILE, under.is(tiles.getBlock()))
                        .setValue(LabyrinthTrapBlock.KIND, kind), 2);
                // At most one tile is placed per trap roll.
                break;
            }
        }
    }

    // Triggering.

    /** True while {@code player} is still inside an earlier hit's grace window and can't trip again. */
    public static boolean onCooldown(ServerLevel level, Player player) {
        // getLong yields 0 for a player never hit, and the last > 0 test treats that as off
        // cooldown. With a 100-tick window, a stamp at 1000 still blocks at 1050 and not at 1100.
        long last = player.getPersistentData().getLong(TRAP_COOLDOWN_TAG);
        return last > 0 && level.getGameTime() - last < cooldownTicks();
    }

    /** The trap grace window, widened to outlast a control effect on the target. */
    private static long cooldownTicks() {
        com.github.ixrotro.trnightmare.config.world.LabyrinthConfig config = com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get();
        // With trapCooldownTicks 60 and trapControlTicks 40 the window is max(60, 80) = 80 ticks,
        // so the control effect ends well before a player can be caught again.
        return Math.max(config.trapCooldownTicks, Math.max(10, config.trapControlTicks) + 40);
    }

    /** Clamps a control effect's duration to the configured cap, and to at least 10 ticks. */
    private static int controlTicks(int wanted) {
        // Wanted 50 with a cap of 40 gives 40; a cap of 5 still gives 10.
        return Math.max(10, Math.min(wanted, com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().trapControlTicks));
    }

    public static void spring(ServerLevel level, BlockPos pos, int kind, Player trigger) {
        // Clamped to at least 1 so damage scaling and effect strength never drop below first-floor
        // values.
        int floor = Math.max(1, LabyrinthEvents.floorAt(level, pos.above()));
        // Damage is linear in floor: trapDamage plus trapDamagePerFloor for each floor.
        float damage = (float) (com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().trapDamage + com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().trapDamagePerFloor * floor);
        // Amplifier steps up every three floors and stops at 4: floors 1 and 2 give 0, 3 to 5 give
        // 1, 12 and deeper give 4.
        int amp = Math.min(4, floor / 3);
        Vec3 center = Vec3.atBottomCenterOf(pos.above());

        // The kind goes in the x component so the effect entity can draw kind-specific visuals;
        // volley and warp spawn the same effect at their own points.
        VoidFxEntity.spawn(level, 15, center, new Vec3(kind, 0, 0), 1.8f, 26);
        level.playSound(null, pos, SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.BLOCKS, 1.2f, 0.7f);

        // A volley fires after a delay and needs no victims in the radius.
        if (kind == ARROW_VOLLEY) {
            // Only the trigger is stamped here, since the volley has no victim list.
            trigger.getPersistentData().putLong(TRAP_COOLDOWN_TAG, level.getGameTime());
            level.playSound(null, pos, SoundEvents.DISPENSER_FAIL, SoundSource.BLOCKS, 1.4f, 0.6f);
            level.playSound(null, pos, SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), SoundSource.BLOCKS, 1.2f, 0.8f);
            int delay = Math.max(1, com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().arrowVolleyDelayTicks);
            // pos and floor are captured for the delayed run; nothing is checked again before the
            // arrows fire.
            LabyrinthArenas.schedule(level, delay, () -> volley(level, pos, floor));
            return;
        }
        // A warp needs no radius either; it moves only the trigger.
        if (kind == SPATIAL_WARP) {
            trigger.getPersistentData().putLong(TRAP_COOLDOWN_TAG, level.getGameTime());
            if (trigger.isPassenger()) {
                trigger.stopRiding();
            }
            warp(level, trigger, floor);
            return;
        }

        // Creative and spectator players are excluded, and a cooldown protects bystanders but
        // never the trigger.
        List<Player> victims = level.getEntitiesOfClass(Player.class, new AABB(center, center).inflate(TRAP_RADIUS, 2, TRAP_RADIUS),
                player -> player.isAlive() && !player.isCreative() && !player.isSpectator()
                        // The trigger is always hit; others only when off cooldown.
                        && (player == trigger || !onCooldown(level, player)));
        for (Player player : victims) {
            // Stamp every victim so none can trip a trap again straight away.
            player.getPersistentData().putLong(TRAP_COOLDOWN_TAG, level.getGameTime());
            if (player.isPassenger()) {
                player.stopRiding();
            }
            hit(level, player, kind, damage, amp, floor);
        }

        // ARROW_VOLLEY and SPATIAL_WARP returned earlier and never reach this switch; PETRIFY_GAZE
        // and DROP share the default sound.
        switch (kind) {
            case EARTH_SPIKE -> level.playSound(null, pos, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.BLOCKS, 1.6f, 0.6f);
            case GRAVITY_PRESS -> level.playSound(null, pos, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.BLOCKS, 0.6f, 0.5f);
            case MAGIC_JAMMING -> level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.4f, 1.6f);
            case PARALYSIS_MIST -> level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 1.4f, 0.6f);
            case SPIDER_THREAD -> level.playSound(null, pos, SoundEvents.SPIDER_AMBIENT, SoundSource.BLOCKS, 1.4f, 0.5f);
            case CURSE_SEAL -> level.playSound(null, pos, SoundEvents.WITHER_AMBIENT, SoundSource.BLOCKS, 0.8f, 1.4f);
            case HELLFIRE -> level.playSound(null, pos, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 1.4f, 0.6f);
            case FROST_LANCE -> level.playSound(null, pos, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.4f, 0.7f);
            default -> level.playSound(null, pos, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.BLOCKS, 0.7f, 1.2f);
        }
    }

    /**
     * Applies one trap kind's damage and effects. {@code floor} lengthens some durations; control
     * effects are capped by {@link #controlTicks}. Any kind not listed petrifies.
     */
    private static void hit(ServerLevel level, Player player, int kind, float damage, int amp, int floor) {
        // Damage is scaled per kind (full, 0.6, 0.5, 0.4 or 0.3 of the base), and PARALYSIS_MIST
        // deals none directly.
        switch (kind) {
            case EARTH_SPIKE -> {
                player.hurt(level.damageSources().stalagmite(), damage);
                // Keeps horizontal motion and sets a fixed upward speed, launching the player.
                player.setDeltaMovement(player.getDeltaMovement().x, 0.9, player.getDeltaMovement().z);
                // hurtMarked makes the server push the new velocity to the client.
                player.hurtMarked = true;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, amp));
            }
            case GRAVITY_PRESS -> {
                player.hurt(level.damageSources().magic(), damage * 0.6f);
                player.addEffect(new MobEffectInstance(NightmareMobEffects.HEAVY_GRAVITY, 80, amp));
            }
            case MAGIC_JAMMING -> {
                player.hurt(level.damageSources().magic(), damage * 0.4f);
                // Jamming lasts 10 ticks longer per floor and is not capped by controlTicks.
                player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 160 + floor * 10, amp));
            }
            case PARALYSIS_MIST -> {
                player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), controlTicks(30 + floor * 2), amp));
                // Poison runs one amplifier level above the others.
                player.addEffect(new MobEffectInstance(MobEffects.POISON, 80, amp + 1));
            }
            case SPIDER_THREAD -> {
                player.hurt(level.damageSources().magic(), damage * 0.3f);
                player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.WEBBED), controlTicks(40 + floor * 2), amp));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, amp + 1));
            }
            case CURSE_SEAL -> {
                player.hurt(level.damageSources().magic(), damage * 0.5f);
                player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CURSE), 200, amp));
                // Fear stays a light flinch even on deep floors.
                player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), controlTicks(40), 0));
            }
            case HELLFIRE -> {
                player.hurt(level.damageSources().magic(), damage * 0.5f);
                // Clearing the hurt cooldown lets the fire half land instead of being absorbed by
                // the magic hit just before it.
                player.invulnerableTime = 0;
                player.hurt(level.damageSources().inFire(), damage * 0.5f);
                player.igniteForSeconds(5);
            }
            case FROST_LANCE -> {
                player.hurt(level.damageSources().freeze(), damage);
                // Push past the freeze threshold so freezing takes hold at once.
                player.setTicksFrozen(Math.max(player.getTicksFrozen(), player.getTicksRequiredToFreeze() + 60));
                player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FROST), 60, amp));
            }
            // Reached by PETRIFY_GAZE, DROP and any unknown kind; petrification always uses
            // amplifier 0.
            default -> {
                player.hurt(level.damageSources().magic(), damage * 0.3f);
                player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION), controlTicks(20 + floor * 3), 0));
            }
        }
    }

    /**
     * Fires two arrows from each end of the shorter enclosed line through the tile (north-south
     * or east-west, up to 7 blocks each way), aimed back at the tile.
     */
    private static void volley(ServerLevel level, BlockPos tile, int floor) {
        com.github.ixrotro.trnightmare.config.world.LabyrinthConfig cfg = com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get();
        // Measure clear space at head height above the tile.
        BlockPos head = tile.above(2);
        // Indexed by the 2D data value, one entry per horizontal direction.
        int[] reach = new int[4];
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Counts from 1 up to the first block with a collision shape; 8 means the line stays
            // open beyond 7 blocks. A wall three blocks north gives north 3.
            int distance = 1;
            while (distance <= 7 && level.getBlockState(head.relative(direction, distance)).getCollisionShape(level, head.relative(direction, distance)).isEmpty()) {
                distance++;
            }
            reach[direction.get2DDataValue()] = distance;
        }
        // Pick the enclosed axis with the shortest span; north-south wins ties.
        Direction best = null;
        int bestSpan = Integer.MAX_VALUE;
        for (Direction direction : new Direction[]{Direction.SOUTH, Direction.EAST}) {
            int forward = reach[direction.get2DDataValue()];
            int backward = reach[direction.getOpposite().get2DDataValue()];
            // An axis counts only if closed within 7 both ways; north 3 and south 5 give span 8,
            // while east 2 and west 8 disqualify east-west.
            if (forward <= 7 && backward <= 7 && forward + backward < bestSpan) {
                bestSpan = forward + backward;
                best = direction;
            }
        }
        if (best == null) {
            // Open on both axes: fall back to east-west at a fixed distance.
            best = Direction.EAST;
            // Both ends set to 4, so the arrows spawn 3 blocks out on each side.
            reach[Direction.EAST.get2DDataValue()] = 4;
            reach[Direction.WEST.get2DDataValue()] = 4;
        }
        Vec3 target = Vec3.atBottomCenterOf(tile.above());
        // Arrow damage has its own base and per-floor settings, separate from trap damage.
        double damage = cfg.arrowVolleyDamage + cfg.arrowVolleyDamagePerFloor * floor;
        VoidFxEntity.spawn(level, 15, target, new Vec3(LabyrinthTraps.ARROW_VOLLEY, 0, 0), 1.8f, 26);

        for (Direction side : new Direction[]{best, best.getOpposite()}) {
            // One block short of the obstacle keeps the spawn in clear air; reach 3 puts the
            // arrows 2 blocks (plus 0.3) from the tile, and never closer than 1.
            int d = Math.max(1, reach[side.get2DDataValue()] - 1);
            // The two arrows of a side are offset sideways from each other.
            Direction lateral = side.getClockWise();
            // i is -1 then 1, giving two arrows per side, four in all; the i = 1 arrow also starts
            // 0.5 higher.
            for (int i = -1; i <= 1; i += 2) {
                Vec3 from = target.add(side.getStepX() * (d + 0.3), 1.1 + (i > 0 ? 0.5 : 0.0), side.getStepZ() * (d + 0.3))
                        .add(lateral.getStepX() * 0.35 * i, 0, lateral.getStepZ() * 0.35 * i);
                // The arrow has no owner.
                Arrow arrow = new Arrow(level, from.x, from.y, from.z, new ItemStack(Items.ARROW), null);
                // Arrows can't be picked up and deal the configured base damage.
                arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                arrow.setBaseDamage(damage);
                // Aim at chest height over the tile, slightly upward.
                Vec3 aim = target.add(0, 1.0, 0).subtract(from);
                // Speed 1.9 with 2.0 inaccuracy, so arrows spread a little around the aim point.
                arrow.shoot(aim.x, aim.y + 0.05, aim.z, 1.9f, 2.0f);
                level.addFreshEntity(arrow);
            }
            level.playSound(null, BlockPos.containing(target.add(side.getStepX() * d, 1.0, side.getStepZ() * d)), SoundEvents.ARROW_SHOOT, SoundSource.BLOCKS, 1.2f, 0.8f);
        }
    }

    /** Moves the player to a random other hall on the same floor; does nothing if no spot is found. */
    private static void warp(ServerLevel level, Player player, int floor) {
        // Finds a labyrinth structure start containing the player; outside one the start is
        // invalid and the warp does nothing.
        StructureStart start = level.structureManager().getStructureWithPieceAt(player.blockPosition(), holder -> holder.value() instanceof LabyrinthStructure);
        if (!start.isValid()) {
            return;
        }

        List<LabyrinthPiece> halls = new ArrayList<>();
        // Candidates are halls on the player's floor, excluding any hall whose box holds the
        // player.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof LabyrinthPiece hall && hall.isHall() && hall.floorAt(hall.templatePos().getY() + 1) == floor
                    && !hall.getBoundingBox().isInside(player.blockPosition())) {
                halls.add(hall);
            }
        }
        RandomSource random = player.getRandom();
        // Up to 12 picks, drawn with replacement, so one hall can be tried more than once.
        for (int attempt = 0; attempt < 12 && !halls.isEmpty(); attempt++) {
            LabyrinthPiece hall = halls.get(random.nextInt(halls.size()));
            BlockPos centre = hall.getBoundingBox().getCenter();
            // Needs two blocks of air over solid floor near the hall's centre.
            BlockPos feet = new BlockPos(centre.getX() + random.nextInt(3) - 1, hall.templatePos().getY() + 1, centre.getZ() + random.nextInt(3) - 1);
            // Unloaded targets are rejected before any block state is read there.
            if (level.isLoaded(feet) && level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir()
                    && level.getBlockState(feet.below()).isSolidRender(level, feet.below())) {
                Vec3 to = Vec3.atBottomCenterOf(feet);
                VoidFxEntity.spawn(level, 15, to, new Vec3(LabyrinthTraps.SPATIAL_WARP, 0, 0), 1.8f, 26);
                com.github.ixrotro.trnightmare.world.structure.LabyrinthRules.permit(() -> player.teleportTo(to.x, to.y, to.z));
                // Clear fall distance built up before the warp.
                player.resetFallDistance();
                level.playSound(null, feet, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.2f, 0.6f);
                player.displayClientMessage(Component.translatable("trnightmare.labyrinth.trap.warp").withStyle(ChatFormatting.LIGHT_PURPLE), true);
                return;
            }
        }
    }

    // Doors.

    /** Fills the door side of a secret room with secret wall, or of a sealed room with the vault seal. */
    private static void closeDoor(WorldGenLevel level, LabyrinthPiece piece, BoundingBox chunk, LabyrinthTheme theme) {
        // door() is the side index of the room's entrance; a negative value leaves the room open.
        int door = piece.door();
        if (door < 0) {
            return;
        }
        BoundingBox box = piece.getBoundingBox();
        int floor = piece.templatePos().getY();
        // decorate calls this only for SECRET and SEALED rooms, so any other role here gets the
        // vault seal.
        BlockState fill = piece.role() == ROLE_SECRET ? secretState(theme) : NightmareBlocks.LABYRINTH_VAULT_SEAL.get().defaultBlockState();
        // Along 1 to 9 and Y floor + 1 to floor + 5, a 9 by 5 patch that leaves the wall corners
        // at along 0 and 10 alone.
        for (int along = 1; along < 10; along++) {
            for (int y = floor + 1; y <= floor + 5; y++) {
                BlockPos pos = onSide(box, door, along, y);
                if (chunk.isInside(pos)) {
                    BlockState state = level.getBlockState(pos);
                    // Only air or replaceable blocks are filled.
                    if (state.isAir() || state.canBeReplaced()) {
                        level.setBlock(pos, fill, 2);
                    }
                }
            }
        }
    }

    // Keys, and the door they open.

    public static ItemStack key() {
        // A vanilla trial key made distinct by a gold custom name and the KEY_TAG flag in custom
        // data.
        ItemStack stack = new ItemStack(Items.TRIAL_KEY);
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("item.trnightmare.labyrinth_key").withStyle(ChatFormatting.GOLD));
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(KEY_TAG, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static boolean isKey(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Both the item type and the flag must match; a stack without custom data or without the
        // flag fails.
        return stack.is(Items.TRIAL_KEY) && data != null && data.copyTag().getBoolean(KEY_TAG);
    }

    @SubscribeEvent
    public static void onUseKey(PlayerInteractEvent.RightClickBlock event) {
        // Client-side clicks and clicks on other blocks return untouched, leaving the event to its
        // normal handling.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.getBlockState(event.getPos()).is(NightmareBlocks.LABYRINTH_VAULT_SEAL.get())) {
            return;
        }
        ItemStack held = event.getItemStack();
        // A wrong item shows the locked message and does not cancel the event.
        if (!isKey(held)) {
            event.getEntity().displayClientMessage(Component.translatable("trnightmare.labyrinth.vault_locked").withStyle(ChatFormatting.GOLD), true);
            return;
        }

        // Remove the connected seal blocks, up to a fixed cap.
        Block seal = NightmareBlocks.LABYRINTH_VAULT_SEAL.get();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(event.getPos());
        seen.add(event.getPos());
        // Breadth-first over the six face neighbours; the loop stops once 96 positions have been
        // found, so a larger seal keeps its blocks beyond that point.
        while (!queue.isEmpty() && seen.size() < 96) {
            BlockPos pos = queue.poll();
            BlockState state = level.getBlockState(pos);
            // 2001 is the block-break level event: break particles and sound.
            level.levelEvent(2001, pos, Block.getId(state));
            // Flag 3 updates neighbours as well as clients, unlike the generation writes.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                if (!seen.contains(next) && level.getBlockState(next).is(seal)) {
                    seen.add(next);
                    queue.add(next);
                }
            }
        }

        // Creative players keep the key; everyone else spends one per opening.
        if (!event.getEntity().isCreative()) {
            held.shrink(1);
        }
        level.playSound(null, event.getPos(), SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.BLOCKS, 1.5f, 1.0f);
        level.playSound(null, event.getPos(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 1.5f, 1.2f);
        // Cancelling stops the held key's own use and the block's normal interaction from also
        // running.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        // A floor of 0 or less marks a mob that does not belong to the labyrinth, which gets no
        // key roll.
        int floor = com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs.floorOf(mob);
        if (floor <= 0) {
            return;
        }
        boolean guardian = mob.getTags().contains("trnightmare_labyrinth_guardian");
        // Respawned guardians drop keys only when the config allows it.
        if (guardian && mob.getTags().contains("trnightmare_labyrinth_respawned")
                && !com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().respawnedGuardiansDropKeys) {
            return;
        }
        // Guardians always drop a key; other mobs roll a chance that grows with the floor.
        if (guardian || mob.getRandom().nextDouble() < com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().keyDropChance + com.github.ixrotro.trnightmare.config.world.LabyrinthConfig.get().keyDropChancePerFloor * floor) {
            // The key spawns half a block above the mob's position, added alongside its normal
            // drops.
            event.getDrops().add(new ItemEntity(level, mob.getX(), mob.getY() + 0.5, mob.getZ(), key()));
        }
    }
}
