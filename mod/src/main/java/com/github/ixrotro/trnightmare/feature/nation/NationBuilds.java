/*
 * Drives nation blueprint construction on the server. Selecting a blueprint only sends the player
 * a thinned outline preview. Placing or upgrading checks the player's role, the worksite limit,
 * the unlock state, distance, build height and chunk ownership before it adds a BuildSite to the
 * nation. Completing a site moves it into the building ledger. Each site's build order is computed
 * lazily by plan and cached in a static map keyed by site id; cancel and complete evict their
 * entry and clearPlans drops them all. Every change to nation state calls touch so the world data
 * is saved.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.feature.nation.blueprint.Blueprint;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.BlueprintLibrary;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.StandardBlueprints;
import com.github.ixrotro.trnightmare.network.play2client.BlueprintPreviewPayload;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Nation blueprint construction: blueprint selection and placement, worksite build
 * plans, completion, upgrades and progress reporting.
 */
public final class NationBuilds {

    /**
     * Pass numbers in build order. progress treats any pass at or beyond PASS_CLEANUP as finished,
     * and remaining never starts below PASS_SOLID.
     */
    public static final int PASS_CLEAR = 0;
    public static final int PASS_SOLID = 1;
    public static final int PASS_DETAIL = 2;
    public static final int PASS_CLEANUP = 3;

    /** Max concurrent worksites per nation. */
    public static final int MAX_SITES = 6;
    /** Max blueprint-built structures kept in a nation's building ledger. */
    public static final int MAX_BUILDINGS = 512;
    /** Cap on packed cells sent per preview (stride above this). */
    private static final int PREVIEW_CELL_LIMIT = 6000;
    /** Cap on world blocks checked when counting remaining materials. */
    private static final int REMAINING_SCAN_LIMIT = 50000;

    private NationBuilds() {
    }

    /** Whether blueprint construction costs no resources. */
    public static boolean freeBuilding(MinecraftServer server) {
        return server.getGameRules().getBoolean(TRNightmareGamerules.FREE_BLUEPRINT_BUILDING);
    }

    /** A precomputed, deterministic build order for one worksite. */
    public record Plan(Blueprint blueprint, int[] solid, int[] detail) {

        /** Number of cells in a pass. */
        public int passLength(int pass) {
            // The clear pass spans every cell, air included, while the solid and detail passes
            // list only non-air cells. Any other pass, cleanup included, has length 0, so a loop
            // over it does nothing.
            return switch (pass) {
                case PASS_CLEAR -> blueprint.volume();
                case PASS_SOLID -> solid.length;
                case PASS_DETAIL -> detail.length;
                default -> 0;
            };
        }

        /** Cell index at a position within a pass. */
        public int indexAt(int pass, int n) {
            return switch (pass) {
                // Walks cell indexes in reverse. With a volume of 100, n=0 gives 99 and n=99 gives
                // 0.
                case PASS_CLEAR -> blueprint.volume() - 1 - n;
                // Here n indexes the precomputed arrays, so it must stay below passLength for this
                // pass or the array access throws.
                case PASS_SOLID -> solid[n];
                default -> detail[n];
            };
        }
    }

    /**
     * A shared, unsaved cache keyed by site id. An entry lives until cancel, complete or
     * clearPlans removes it, even if the blueprint behind it changes.
     */
    private static final Map<UUID, Plan> PLANS = new HashMap<>();

    /**
     * On a cache miss this loads the blueprint and sorts each non-air cell into solid or detail.
     * The test is whether the cell's collision shape is a full block, checked against an empty
     * block getter at the origin, so the split never depends on the world. A missing blueprint
     * returns null and caches nothing, so the next call tries again.
     */
    public static @Nullable Plan plan(MinecraftServer server, Nation nation, Nation.BuildSite site) {
        Plan cached = PLANS.get(site.id);
        if (cached != null) return cached;

        Blueprint bp = BlueprintLibrary.get(server, nation.id(), site.blueprintId);
        if (bp == null) return null;

        List<Integer> sol = new ArrayList<>();
        List<Integer> det = new ArrayList<>();
        // Cells are visited in ascending index order, so both arrays come out sorted and the plan
        // is the same every time.
        for (int i = 0; i < bp.volume(); i++) {
            BlockState st = bp.stateAt(i);
            if (st.isAir()) continue;
            (st.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) ? sol : det).add(i);
        }
        Plan plan = new Plan(bp, sol.stream().mapToInt(Integer::intValue).toArray(), det.stream().mapToInt(Integer::intValue).toArray());
        PLANS.put(site.id, plan);
        return plan;
    }

    /** Drops all cached plans. */
    public static void clearPlans() {
        // Plans are rebuilt on the next call to plan.
        PLANS.clear();
    }

    /** Marks the nation data dirty. */
    public static void markDirty(MinecraftServer server) {
        NationService.data(server).touch();
    }

    // ── Preparation / placement ──────────────────────────────────────────

    /**
     * Selects a blueprint for preparation: sends its preview to the player.
     * Nothing enters the world yet.
     */
    public static void select(ServerPlayer player, String blueprintId) {
        // nationOf may give null; canManage reports that case to the player and refuses.
        Nation nation = NationService.nationOf(player);
        if (!canManage(player, nation)) return;
        // A locked standard blueprint is usable only after unlock has added its id to the nation's
        // unlocked set.
        if (StandardBlueprints.locked(blueprintId) && !nation.unlockedBlueprints().contains(blueprintId)) {
            fail(player, "blueprint_locked");
            return;
        }

        Blueprint bp = BlueprintLibrary.get(player.getServer(), nation.id(), blueprintId);
        if (bp == null) {
            fail(player, "blueprint_missing");
            return;
        }

        // Parallel lists: colors.get(i) is the map colour of the cell packed in cells.get(i).
        List<Integer> cells = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        int sx = bp.sizeX();
        int sy = bp.sizeY();
        int sz = bp.sizeZ();
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    BlockState st = bp.stateAt(x, y, z);
                    // Air cells and cells fully enclosed by other blocks are left out, so only the
                    // visible shell is sent.
                    if (st.isAir() || !exposed(bp, x, y, z)) continue;
                    // Packs each coordinate into 10 bits, which holds only while every size is
                    // below 1024. For x=3, y=2, z=1 the result is 3 + 2048 + 1048576 = 1050627.
                    cells.add(x | (y << 10) | (z << 20));
                    colors.add(st.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col);
                }
            }
        }

        // Ceiling division gives the smallest stride that keeps the sent cells at or under the
        // limit. With 15000 cells the stride is (15000+5999)/6000 = 3 and count is 5000. With 6000
        // or fewer cells the stride is 1 and every cell is sent.
        int stride = Math.max(1, (cells.size() + PREVIEW_CELL_LIMIT - 1) / PREVIEW_CELL_LIMIT);
        int count = (cells.size() + stride - 1) / stride;
        int[] packed = new int[count];
        int[] packedColors = new int[count];
        // Takes every stride-th cell, so the colours stay aligned with their cells.
        for (int i = 0, n = 0; i < cells.size() && n < count; i += stride, n++) {
            packed[n] = cells.get(i);
            packedColors[n] = colors.get(i);
        }
        PacketDistributor.sendToPlayer(player, new BlueprintPreviewPayload(
                blueprintId, bp.name(), sx, sy, sz, bp.yOffset(), packed, packedColors));
        player.displayClientMessage(Component.translatable("trnightmare.nation.build.selected", bp.name())
                .withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Creates a worksite for a blueprint at the supplied world position, shifted by
     * the blueprint's y offset. The site must be in nation territory.
     */
    public static boolean place(ServerPlayer player, String blueprintId, BlockPos pos, Rotation rotation) {
        Nation nation = NationService.nationOf(player);
        if (!canManage(player, nation)) return false;
        if (nation.sites().size() >= MAX_SITES) return fail(player, "too_many_sites", MAX_SITES);
        if (StandardBlueprints.locked(blueprintId) && !nation.unlockedBlueprints().contains(blueprintId)) {
            return fail(player, "blueprint_locked");
        }
        Blueprint bp = BlueprintLibrary.get(player.getServer(), nation.id(), blueprintId);
        if (bp == null) return fail(player, "blueprint_missing");

        ServerLevel level = player.serverLevel();
        // The y offset is applied first, so the distance, height and territory checks all use the
        // shifted origin.
        pos = pos.offset(0, bp.yOffset(), 0);
        // Horizontal and vertical offsets add up. A target 200 blocks east and 60 up is 260 away
        // and is refused.
        if (player.blockPosition().distManhattan(pos) > 256) return fail(player, "too_far");
        // Rotation can swap the footprint's X and Z extents, but the height never changes.
        int maxX = pos.getX() + bp.rotatedSizeX(rotation) - 1;
        int maxZ = pos.getZ() + bp.rotatedSizeZ(rotation) - 1;
        int maxY = pos.getY() + bp.sizeY() - 1;
        // The minimum build height is allowed and the maximum is not, so the top layer must sit at
        // most one below it.
        if (pos.getY() < level.getMinBuildHeight() || maxY >= level.getMaxBuildHeight()) {
            return fail(player, "out_of_height");
        }
        NationWorldData data = NationService.data(player.getServer());
        // Shifting right by 4 turns block coordinates into chunk coordinates. A footprint from
        // x=10 to x=40 covers chunks 0 to 2, and every covered chunk must belong to this exact
        // nation object.
        for (int cx = pos.getX() >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = pos.getZ() >> 4; cz <= maxZ >> 4; cz++) {
                if (data.nationAt(level.dimension(), ChunkPos.asLong(cx, cz)) != nation) {
                    return fail(player, "outside_territory");
                }
            }
        }
        // The random id also keys this site's entry in PLANS.
        Nation.BuildSite site = new Nation.BuildSite(UUID.randomUUID(), blueprintId, bp.name(),
                level.dimension(), pos, rotation);
        nation.sites().add(site);
        data.touch();
        NationService.broadcast(player.getServer(), nation,
                Component.translatable("trnightmare.nation.build.placed",
                        player.getDisplayName(), bp.name(), pos.getX(), pos.getY(), pos.getZ())
                        .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /** Cancels a worksite: scaffolding is cleared, partial construction stays. */
    public static boolean cancel(ServerPlayer player, UUID siteId) {
        Nation nation = NationService.nationOf(player);
        if (!canManage(player, nation)) return false;
        Nation.BuildSite site = nation.site(siteId);
        if (site == null) return fail(player, "site_missing");
        // The cached plan is dropped together with the site. Blocks placed so far stay in the
        // world.
        nation.sites().remove(site);
        PLANS.remove(site.id);
        removeScaffolds(player.getServer(), site);
        NationService.data(player.getServer()).touch();
        NationService.broadcast(player.getServer(), nation,
                Component.translatable("trnightmare.nation.build.cancelled", site.name)
                        .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /**
     * Removes a worksite's scaffolding, top blocks first, and drops the removed
     * scaffolding as items at the lowest removed position (unless free building is
     * on). Safe to call again (the site's scaffold list is consumed).
     */
    public static void removeScaffolds(MinecraftServer server, Nation.BuildSite site) {
        // With the dimension unavailable, the scaffold list is just forgotten and no items are
        // dropped.
        ServerLevel level = server.getLevel(site.dimension);
        if (level == null) {
            site.scaffolds.clear();
            return;
        }
        List<Long> sorted = new ArrayList<>(site.scaffolds);
        // Sorting by Y, highest first, removes upper scaffolding before the blocks that hold it
        // up.
        sorted.sort((a, b) -> Integer.compare(BlockPos.of(b).getY(), BlockPos.of(a).getY()));
        int removed = 0;
        BlockPos anchor = null;
        for (long packed : sorted) {
            BlockPos pos = BlockPos.of(packed);
            // Unloaded positions, and positions that no longer hold scaffolding, are skipped and
            // not counted toward the refund.
            if (!level.isLoaded(pos) || !level.getBlockState(pos).is(Blocks.SCAFFOLDING)) continue;
            // UPDATE_CLIENTS sends the change to clients without notifying neighbouring blocks.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            removed++;
            if (anchor == null || pos.getY() < anchor.getY()) anchor = pos;
        }
        // The list is cleared in every case, so a repeat call finds nothing to remove.
        site.scaffolds.clear();
        if (removed > 0 && anchor != null && !freeBuilding(server)) {
            // A single stack refunds exactly the blocks removed here, for example 12 removed
            // scaffolds give one stack of 12.
            Block.popResource(level, anchor, new ItemStack(Items.SCAFFOLDING, removed));
        }
    }

    /** Deletes a blueprint, refusing while any worksite still uses it. */
    public static boolean deleteBlueprint(ServerPlayer player, String blueprintId) {
        Nation nation = NationService.nationOf(player);
        if (!canManage(player, nation)) return false;
        for (Nation.BuildSite site : nation.sites()) {
            // Only active worksites are checked; entries in the building ledger do not block
            // deletion.
            if (site.blueprintId.equals(blueprintId)) return fail(player, "blueprint_in_use", site.name);
        }
        BlueprintLibrary.Info info = BlueprintLibrary.info(player.getServer(), nation.id(), blueprintId);
        // The info is read before deleting so its name can go into the confirmation. A missing
        // blueprint and a failed delete give the same message.
        if (info == null || !BlueprintLibrary.delete(player.getServer(), nation.id(), blueprintId)) {
            return fail(player, "blueprint_missing");
        }
        // Passing true shows the confirmation in the action bar instead of in chat.
        player.displayClientMessage(
                Component.translatable("trnightmare.nation.build.deleted", info.name()),
                true);
        return true;
    }

    /** Records a finished structure in the nation's building ledger. */
    public static void complete(MinecraftServer server, Nation nation, Nation.BuildSite site) {
        nation.sites().remove(site);
        // A rebuilt-in-place site replaces its older entry — one building per spot.
        nation.buildings().removeIf(b -> b.dimension.equals(site.dimension) && b.origin.equals(site.origin));
        nation.buildings().add(site);
        while (nation.buildings().size() > MAX_BUILDINGS) nation.buildings().remove(0);
        PLANS.remove(site.id);
        NationService.data(server).touch();
        NationService.broadcast(server, nation,
                Component.translatable("trnightmare.nation.build.complete", site.name)
                        .withStyle(ChatFormatting.GOLD));
    }

    /** The worksite in {@code level} closest to {@code origin} whose origin lies within
     *  {@code radius} blocks horizontally, or null if there is none. */
    public static @Nullable Nation.BuildSite siteNear(Nation nation, ServerLevel level, BlockPos origin, int radius) {
        Nation.BuildSite best = null;
        double bestDist = Double.MAX_VALUE;
        for (Nation.BuildSite site : nation.sites()) {
            if (!site.dimension.equals(level.dimension())) continue;
            // The window test covers X and Z only, while the closest site is chosen by full 3D
            // squared distance.
            double dist = site.origin.distSqr(origin);
            if (Math.abs(site.origin.getX() - origin.getX()) <= radius
                    && Math.abs(site.origin.getZ() - origin.getZ()) <= radius && dist < bestDist) {
                bestDist = dist;
                best = site;
            }
        }
        return best;
    }

    /** Build progress of a worksite in percent. */
    public static int progress(MinecraftServer server, Nation nation, Nation.BuildSite site) {
        Plan plan = plan(server, nation, site);
        if (plan == null) return 0;
        // A finished pass state wins over the plan's contents.
        if (site.pass >= PASS_CLEANUP) return 100;
        int total = plan.solid().length + plan.detail().length;
        if (total == 0) return 100;
        // The clear pass counts as no progress, and the detail pass counts all solid cells as
        // done. With 300 solid and 100 detail cells at detail cursor 50: (300+50)*100/400 = 87.
        int done = switch (site.pass) {
            case PASS_CLEAR -> 0;
            case PASS_SOLID -> site.cursor;
            default -> plan.solid().length + site.cursor;
        };
        return Math.min(100, done * 100 / total);
    }

    /**
     * Materials still needed to finish a worksite. Blocks already in place are skipped,
     * but only the first {@link #REMAINING_SCAN_LIMIT} candidates are checked in the world.
     */
    public static Map<Item, Integer> remaining(MinecraftServer server, Nation nation, Nation.BuildSite site) {
        Map<Item, Integer> remaining = new LinkedHashMap<>();
        Plan plan = plan(server, nation, site);
        ServerLevel level = server.getLevel(site.dimension);
        if (plan == null || level == null) return remaining;
        int scanned = 0;
        // The clear pass needs no materials, so counting starts at the solid pass. Only the site's
        // current pass resumes from its cursor; later passes start from 0.
        for (int pass = Math.max(PASS_SOLID, site.pass); pass <= PASS_DETAIL; pass++) {
            int start = pass == site.pass ? site.cursor : 0;
            for (int n = start; n < plan.passLength(pass); n++) {
                int index = plan.indexAt(pass, n);
                BlockState target = plan.blueprint().stateAt(index).rotate(site.rotation);
                // A state with no material item costs nothing and is not counted.
                Item item = Blueprint.materialFor(target);
                if (item == null) continue;
                // Only cells that cost an item count toward the limit. Beyond it, cells are
                // counted as needed without a world lookup, and an unloaded position is likewise
                // counted as needed.
                if (scanned++ < REMAINING_SCAN_LIMIT) {
                    BlockPos pos = plan.blueprint().worldPos(site.origin, site.rotation, index);
                    // Only the block type is compared, not its full state, so a matching block in
                    // another orientation counts as placed.
                    if (level.isLoaded(pos) && level.getBlockState(pos).is(target.getBlock())) continue;
                }
                remaining.merge(item, 1, Integer::sum);
            }
        }
        return remaining;
    }

    // ── Upgrades ─────────────────────────────────────────────────────────

    /** The first building of the nation in {@code level} whose bounds, widened by one
     *  block above and below, contain {@code pos}. */
    public static @Nullable Nation.BuildSite buildingAt(MinecraftServer server, Nation nation,
                                                        ServerLevel level, BlockPos pos) {
        // The ledger is scanned oldest first and the first match is returned. An entry whose
        // blueprint can't be loaded is skipped.
        for (Nation.BuildSite b : nation.buildings()) {
            if (!b.dimension.equals(level.dimension())) continue;
            Blueprint bp = BlueprintLibrary.get(server, nation.id(), b.blueprintId);
            if (bp == null) continue;
            int maxX = b.origin.getX() + bp.rotatedSizeX(b.rotation) - 1;
            int maxZ = b.origin.getZ() + bp.rotatedSizeZ(b.rotation) - 1;
            int maxY = b.origin.getY() + bp.sizeY() - 1;
            // X and Z must lie inside the rotated footprint, while Y may also be one block below
            // the origin or one above the top.
            if (pos.getX() < b.origin.getX() || pos.getX() > maxX
                    || pos.getZ() < b.origin.getZ() || pos.getZ() > maxZ
                    || pos.getY() < b.origin.getY() - 1 || pos.getY() > maxY + 1) continue;
            return b;
        }
        return null;
    }

    /** Upgrades the building at {@code pos} to its next stage as a normal worksite.
     *  Fails — and says why — when there is no upgrade, the stage is locked, the
     *  nation is at its worksite limit, or the upgrade leaves nation territory. */
    public static boolean upgrade(ServerPlayer player, BlockPos pos) {
        Nation nation = NationService.nationOf(player);
        if (!canManage(player, nation)) return false;
        Nation.BuildSite building = buildingAt(player.getServer(), nation, player.serverLevel(), pos);
        // When no building is found, this fails without telling the player.
        if (building == null) return false;

        String next = StandardBlueprints.upgradeOf(building.blueprintId);
        if (next == null) return fail(player, "no_upgrade", building.name);
        if (StandardBlueprints.locked(next) && !nation.unlockedBlueprints().contains(next)) {
            return fail(player, "upgrade_locked", building.name);
        }
        if (nation.sites().size() >= MAX_SITES) return fail(player, "too_many_sites", MAX_SITES);

        Blueprint bp = BlueprintLibrary.get(player.getServer(), nation.id(), next);
        if (bp == null) return fail(player, "blueprint_missing");

        // Already upgrading this spot — only one worksite per footprint.
        for (Nation.BuildSite s : nation.sites()) {
            if (s.dimension.equals(building.dimension) && s.origin.equals(building.origin)) {
                return fail(player, "already_upgrading");
            }
        }

        NationWorldData data = NationService.data(player.getServer());
        int maxX = building.origin.getX() + bp.rotatedSizeX(building.rotation) - 1;
        int maxZ = building.origin.getZ() + bp.rotatedSizeZ(building.rotation) - 1;
        // Territory is checked against the upgraded blueprint's footprint, which may be larger
        // than the current building's.
        for (int cx = building.origin.getX() >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = building.origin.getZ() >> 4; cz <= maxZ >> 4; cz++) {
                if (data.nationAt(building.dimension, ChunkPos.asLong(cx, cz)) != nation) {
                    return fail(player, "outside_territory");
                }
            }
        }

        // The upgrade keeps the building's origin and rotation, so on completion it replaces the
        // old ledger entry at that spot.
        Nation.BuildSite site = new Nation.BuildSite(UUID.randomUUID(), next, bp.name(),
                building.dimension, building.origin, building.rotation);
        nation.sites().add(site);
        data.touch();
        NationService.broadcast(player.getServer(), nation,
                Component.translatable("trnightmare.nation.build.upgrading",
                        player.getDisplayName(), building.name, bp.name())
                        .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /** Unlocks a locked blueprint for the nation, announcing it. */
    public static boolean unlock(ServerPlayer player, String blueprintId) {
        Nation nation = NationService.nationOf(player);
        // Unlocking needs only membership, not a role that can manage construction.
        if (nation == null) return fail(player, "unlock_no_nation");
        // If add reports that the collection was unchanged, the blueprint was already unlocked,
        // and the data is not touched.
        if (!nation.unlockedBlueprints().add(blueprintId)) return fail(player, "already_unlocked");
        NationService.data(player.getServer()).touch();
        NationService.broadcast(player.getServer(), nation,
                Component.translatable("trnightmare.nation.build.unlocked",
                        player.getDisplayName(),
                        Component.translatable("trnightmare.nation.standard." + blueprintId.substring("std:".length())))
                        .withStyle(ChatFormatting.GOLD));
        return true;
    }

    // ── Internals ────────────────────────────────────────────────────────

    /** Whether a cell touches air on any face — only the shell is rendered. */
    private static boolean exposed(Blueprint bp, int x, int y, int z) {
        // Six face neighbours are checked; diagonal neighbours are not.
        return isAirAt(bp, x + 1, y, z) || isAirAt(bp, x - 1, y, z)
                || isAirAt(bp, x, y + 1, z) || isAirAt(bp, x, y - 1, z)
                || isAirAt(bp, x, y, z + 1) || isAirAt(bp, x, y, z - 1);
    }

    private static boolean isAirAt(Blueprint bp, int x, int y, int z) {
        // Any position outside the blueprint counts as air, so every cell on the outer boundary is
        // exposed.
        if (x < 0 || y < 0 || z < 0 || x >= bp.sizeX() || y >= bp.sizeY() || z >= bp.sizeZ()) return true;
        return bp.stateAt(x, y, z).isAir();
    }

    /** Only nation members whose role can manage command construction. */
    private static boolean canManage(ServerPlayer player, @Nullable Nation nation) {
        // Both refusals tell the player why, then return false.
        if (nation == null) return fail(player, "no_nation_msg");
        if (!nation.roleOf(player.getUUID()).canManage()) return fail(player, "no_permission_msg");
        return true;
    }

    /**
     * Returns false so callers can write return fail(...) and leave with a reason shown in red in
     * chat.
     */
    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation.build." + key, args)
                .withStyle(ChatFormatting.RED), false);
        return false;
    }
}
