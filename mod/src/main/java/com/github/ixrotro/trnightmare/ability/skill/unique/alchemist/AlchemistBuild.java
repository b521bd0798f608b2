package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Shaped construction for the build methods: plans the shape, filters out cells that
 * are occupied, claimed or protected, checks the cost up front, places the blocks and
 * ladders taken from the player's supply, and charges per block actually placed.
 */
public final class AlchemistBuild {

    /**
     * For stairs and bridges, origin equals feet. Facing is the player's horizontal direction.
     */
    public record Anchor(BlockPos origin, Direction facing, BlockPos feet) {}

    /** One planned block: where it goes and, for a ladder, which way it faces. */
    public record Piece(BlockPos pos, @Nullable Direction ladder) {}

    private AlchemistBuild() {}

    /**
     * Where the shape starts and which way it faces: stairs and bridges start at the
     * player's feet; every other method starts at the aimed block (or the cell in front
     * of the aimed face), and yields null when nothing is hit within range.
     */
    public static @Nullable Anchor anchor(Level level, Player player, AlchemyMethod method, double range) {
        Direction facing = player.getDirection();
        BlockPos feet = player.blockPosition();
        if (method == AlchemyMethod.BUILD_STAIRS || method == AlchemyMethod.BUILD_BRIDGE) {
            return new Anchor(feet, facing, feet);
        }
        Vec3 eye = player.getEyePosition();
        // At least 2 blocks of reach even when the configured range is smaller.
        Vec3 end = eye.add(player.getViewVector(1f).scale(Math.max(2, range)));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.MISS) return null;
        BlockPos at = hit.getBlockPos();
        // A replaceable target such as grass is built into; otherwise the build starts in the
        // neighbouring cell on the hit face.
        BlockPos origin = level.getBlockState(at).canBeReplaced() ? at
                : at.relative(hit.getDirection());
        return new Anchor(origin, facing, feet);
    }

    /**
     * The plan for one cast at the given size. Blocks are capped at the configured
     * maximum in generation order, then sorted bottom-up; tower ladders are appended
     * last so they are placed after the walls they rest on.
     */
    public static List<Piece> shape(AlchemyMethod method, int size, Anchor a) {
        final int s = Mth.clamp(size, 1, 9);
        // Even sizes round down, so size 4 gives h = 2 and a wall 5 wide but only 4 high.
        final int h = s / 2;                       // half-width: 1x1 .. 9x9
        final int width = s >= 5 ? 1 : 0;          // 3-wide at level >= 5
        final Direction f = a.facing();
        final Direction right = f.getClockWise();
        final BlockPos o = a.origin();
        // A LinkedHashSet drops cells that two loops produce twice and keeps generation order,
        // which decides which cells survive the cap below.
        final Set<BlockPos> blocks = new LinkedHashSet<>();
        final List<Piece> ladders = new ArrayList<>();
        switch (method) {
            case BUILD_WALL -> {
                for (int y = 0; y < s; y++)
                    for (int i = -h; i <= h; i++)
                        blocks.add(o.relative(right, i).above(y));
            }
            case BUILD_FLOOR -> {
                for (int a2 = -h; a2 <= h; a2++)
                    for (int b = -h; b <= h; b++)
                        blocks.add(o.relative(f, a2).relative(right, b));
            }
            case BUILD_PILLAR -> {
                for (int y = 0; y < s * 2; y++) blocks.add(o.above(y));
            }
            case BUILD_STAIRS -> {
                BlockPos start = a.feet().relative(f); // clear of the climber's own lane
                for (int i = 0; i < s * 2; i++)
                    for (int w = -width; w <= width; w++)
                        blocks.add(start.relative(f, i).relative(right, w).above(i));
            }
            case BUILD_BRIDGE -> {
                // One block below the feet and one step ahead, so the deck is level with the
                // walking surface. Size 9 gives 27 long and 3 wide.
                BlockPos start = a.feet().below().relative(f);
                for (int i = 0; i < s * 3; i++)
                    for (int w = -width; w <= width; w++)
                        blocks.add(start.relative(f, i).relative(right, w));
            }
            case BUILD_DOME -> {
                // Hollow half-sphere shell of radius 1..5 with a two-high doorway at the back.
                int r = h + 1;
                for (int dy = 0; dy <= r; dy++)
                    for (int a2 = -r; a2 <= r; a2++)
                        for (int b = -r; b <= r; b++) {
                            double d = Math.sqrt(a2 * a2 + b * b + dy * dy);
                            // Keeps cells whose distance lies in (r - 0.5, r + 0.5], giving a
                            // one-block shell. The doorway drops b == 0, dy 0..1 at the two
                            // rearmost rows, a2 = -r and -r + 1.
                            if (!(d > r + 0.5) && !(d <= r - 0.5)
                                    && (a2 > -r + 1 || b != 0 || dy > 1))
                                blocks.add(o.relative(f, a2).relative(right, b).above(dy));
                        }
            }
            case BUILD_TOWER -> {
                // A hollow square keep with a doorway at its base and a ladder along
                // the inner face of the far wall, one rung per level.
                int ring = Math.max(1, h);
                int height = s * 2;
                for (int y = 0; y < height; y++) {
                    for (int a2 = -ring; a2 <= ring; a2++)
                        for (int b = -ring; b <= ring; b++)
                            if ((Math.abs(a2) == ring || Math.abs(b) == ring)
                                    && !(a2 == -ring && b == 0 && y <= 1)) // doorway at base
                                blocks.add(o.relative(f, a2).relative(right, b).above(y));
                    // The rung sits just inside the wall at a2 = ring, so it faces back into the
                    // keep. With ring 1 that is the single hollow centre cell.
                    ladders.add(new Piece(o.relative(f, ring - 1).above(y), f.getOpposite()));
                }
            }
            default -> {}
        }
        // A zero or negative config value still allows one block. The cap applies in generation
        // order before sorting, and ladders are never capped, so a capped tower may plan rungs
        // above its last wall.
        int max = Math.max(1, AlchemistConfig.get().buildMaxBlocks);
        List<Piece> out = new ArrayList<>();
        for (BlockPos p : blocks) {
            if (out.size() >= max) break;
            out.add(new Piece(p, null));
        }
        // List.sort is stable, so cells at the same height keep their generation order.
        out.sort(Comparator.comparingInt((Piece p) -> p.pos().getY()));
        out.addAll(ladders);
        return out;
    }

    /** A cell a block may occupy: air, a replaceable block, plain fluid when allowed. */
    public static boolean free(Level level, BlockPos pos, boolean fluids) {
        // Unloaded or out-of-world cells are refused, so a build never loads chunks.
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) return false;
        BlockState s = level.getBlockState(pos);
        if (s.hasBlockEntity()) return false; // never paved over a chest or a spawner
        // Cells holding fluid, including waterlogged blocks, pass only when fluids are allowed,
        // and then only as liquid or replaceable blocks.
        if (!s.getFluidState().isEmpty())
            return fluids && (s.getBlock() instanceof LiquidBlock || s.canBeReplaced());
        return s.canBeReplaced();
    }

    /** Whether a living, non-spectator entity occupies the cell. */
    public static boolean blocked(Level level, BlockPos pos) {
        // Only the unit cube of the cell is tested. Dead entities and spectators do not block.
        return !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos),
                e -> e.isAlive() && !e.isSpectator()).isEmpty();
    }

    /**
     * Chunks claimed by a nation are allowed only for players friendly to it; otherwise
     * FTB Chunks decides.
     */
    private static boolean chunkAllowed(ServerLevel level, BlockPos pos, ServerPlayer player) {
        Nation n = NationService.data(level.getServer())
                .nationAt(level.dimension(), ChunkPos.asLong(pos));
        // A friendly nation only lifts the nation check; FTB Chunks still applies.
        if (n != null && !NationSiege.friendly(n, player)) return false;
        return FtbChunksCompat.mayEdit(level, pos, player.getUUID());
    }

    /** The full protection check: chunk claims (cached per chunk), interaction and game-mode restrictions. */
    private static boolean mayPlace(ServerLevel level, BlockPos pos, ServerPlayer player,
                                    Map<Long, Boolean> chunks) {
        // The first cell seen in a chunk decides for the whole chunk. The map lives for one build
        // call only.
        boolean ok = chunks.computeIfAbsent(ChunkPos.asLong(pos),
                k -> chunkAllowed(level, pos, player));
        return ok && player.mayInteract(level, pos)
                && !player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer());
    }

    /** Places the block, then fires the placement event and rolls back if it is cancelled. */
    private static boolean placeOne(ServerLevel level, ServerPlayer player, BlockPos pos,
                                    BlockState state) {
        // The snapshot must be taken before setBlock so a cancelled event can restore the prior
        // state.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // Flag 3 notifies neighbours and sends the change to clients. A false return, such as an
        // unchanged state, counts as not placed.
        if (!level.setBlock(pos, state, 3)) return false;
        if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
            snapshot.restore();
            return false;
        }
        return true;
    }

    /**
     * Resolves the anchor, filters the planned cells, checks the cost, then places the
     * blocks and ladders taken from the player (nothing is taken when building is free).
     * Items taken but not placed are returned, and only placed blocks are charged.
     * A shortfall still succeeds with a partial or missing-ladders message.
     */
    public static boolean build(AlchemistCasting.Ctx ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        AlchemistConfig cfg = ctx.cfg();
        if (!player.mayBuild()) {
            AlchemistCasting.fail(player, 6,
                    Component.translatable("trnightmare.alchemist.protected").withStyle(ChatFormatting.RED));
            return false;
        }

        Anchor anchor = anchor(level, player, ctx.method(),
                AlchemistCasting.range(ctx.method(), player));
        if (anchor == null) {
            AlchemistCasting.fail(player, 3,
                    Component.translatable("trnightmare.alchemist.build.no_target").withStyle(ChatFormatting.RED));
            return false;
        }

        ItemStack template = AlchemistSupply.pick(player);
        if (template.isEmpty()) {
            AlchemistCasting.fail(player, 7,
                    Component.translatable("trnightmare.alchemist.build.no_blocks").withStyle(ChatFormatting.RED));
            return false;
        }
        boolean free = EquivalentExchange.free(player);
        BlockState state = AlchemistSupply.stateOf(template);

        Map<Long, Boolean> chunks = new HashMap<>();
        List<BlockPos> blocks = new ArrayList<>();
        List<Piece> ladders = new ArrayList<>();
        TransmutationData data = TransmutationData.get(level);
        // Counts every planned block, including filtered ones, so the partial message compares
        // against the whole plan.
        int wanted = 0;
        for (Piece piece : shape(ctx.method(), AlchemistSupply.size(ctx.instance()), anchor)) {
            BlockPos pos = piece.pos();
            if (piece.ladder() == null) wanted++;
            if (!free(level, pos, cfg.buildReplaceFluids)) continue;
            if (data.claimed(pos) || blocked(level, pos)) continue;
            if (!mayPlace(level, pos, player, chunks)) continue;
            if (piece.ladder() == null) {
                blocks.add(pos);
            } else ladders.add(piece);
        }
        if (blocks.isEmpty() && ladders.isEmpty()) {
            AlchemistCasting.fail(player, 5,
                    Component.translatable("trnightmare.alchemist.no_room").withStyle(ChatFormatting.RED));
            return false;
        }
        // Unless building is free, blocks and ladders are each limited by how many the player
        // holds.
        int n = Math.min(blocks.size(), free ? blocks.size() : AlchemistSupply.count(player, template));
        ItemStack ladder = new ItemStack(Items.LADDER);
        int ln = Math.min(ladders.size(), free ? ladders.size() : AlchemistSupply.count(player, ladder));
        if (n + ln <= 0) {
            AlchemistCasting.fail(player, 7,
                    Component.translatable("trnightmare.alchemist.build.no_blocks").withStyle(ChatFormatting.RED));
            return false;
        }
        double perBlock = Math.max(0, cfg.buildMagiculesPerBlock);
        // Checks the worst-case cost up front. The actual charge below covers only what was
        // placed, so it never exceeds this amount.
        if (!EquivalentExchange.afford(player, EquivalentExchange.mp(player, ctx.instance(), perBlock * (n + ln))))
            return false;

        // take may return fewer than n, so the loop stops at the amount actually taken.
        int took = free ? n : AlchemistSupply.take(player, template, n);
        int placed = 0;
        for (BlockPos pos : blocks) {
            if (placed >= took) break;
            // Re-check at the moment of placing — earlier placements may have changed the cell.
            if (!free(level, pos, cfg.buildReplaceFluids)) continue;
            if (placeOne(level, player, pos, state)) placed++;
        }
        if (!free && took > placed)
            AlchemistReturns.give(level.getServer(), player.getUUID(),
                    template.copyWithCount(took - placed));
        // Ladders are placed in plan order, bottom-first, and only where they can survive.
        int tookLadders = free ? ln : AlchemistSupply.take(player, ladder, ln);
        int placedLadders = 0;
        for (Piece piece : ladders) {
            if (placedLadders >= tookLadders) break;
            BlockState rung = Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, piece.ladder());
            // canSurvive needs the wall behind the rung. Walls are placed first so blocks set by
            // this cast count.
            if (!free(level, piece.pos(), cfg.buildReplaceFluids)
                    || !rung.canSurvive(level, piece.pos())) continue;
            if (placeOne(level, player, piece.pos(), rung)) placedLadders++;
        }
        if (!free && tookLadders > placedLadders)
            AlchemistReturns.give(level.getServer(), player.getUUID(),
                    ladder.copyWithCount(tookLadders - placedLadders));

        int total = placed + placedLadders;
        // Every cell was rejected or rolled back at placement time, so the protected message is
        // used.
        if (total <= 0) {
            AlchemistCasting.fail(player, 6,
                    Component.translatable("trnightmare.alchemist.protected").withStyle(ChatFormatting.RED));
            return false;
        }
        // Charged per placed piece. For example, 2.0 per block with 10 blocks and 3 rungs passes
        // 26.0 to mp.
        EquivalentExchange.spend(player, EquivalentExchange.mp(player, ctx.instance(), perBlock * total));
        // Only one notice is shown, and a block shortfall takes precedence over missing ladders.
        if (placed < wanted) AlchemistCasting.message(player,
                Component.translatable("trnightmare.alchemist.build.partial", placed, wanted)
                        .withStyle(ChatFormatting.GOLD));
        else if (!ladders.isEmpty() && placedLadders < ladders.size())
            AlchemistCasting.message(player,
                    Component.translatable("trnightmare.alchemist.build.no_ladders")
                            .withStyle(ChatFormatting.GOLD));

        Vec3 c = Vec3.atBottomCenterOf(anchor.origin());
        AlchemistFxPacket.send(level, player.getId(), 8, c.add(0, 0.05, 0),
                new Vec3(0, 1, 0), 1.4f, 24, 1);
        // A null player sends the sound to everyone nearby, the caster included.
        level.playSound(null, c.x, c.y, c.z, state.getSoundType(level, anchor.origin(), player).getPlaceSound(),
                SoundSource.BLOCKS, 1.2f, 0.8f);
        return true;
    }
}
