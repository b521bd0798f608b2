package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The settlement's money — its storehouse containers and what is in them.
 *
 * <p>A Nation has no purse and no item ledger. It has <em>storehouses</em>: any
 * chest or barrel a manager marks inside a chunk the nation owns. The nation's treasury
 * is simply the physical contents of those containers, counted whenever needed.
 *
 * <p>The same containers are where workers dump their haul, where jobs fetch their
 * materials, and where everyone eats.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationEconomy {
    /** Most chests a nation may mark. */
    public static final int MAX_STOREHOUSES = 24;

    /** Nutrition points one citizen needs a day. */
    public static final int FOOD_PER_CITIZEN = 2;

    /** How often every nation's storehouses and workforce are recounted. */
    private static final int SCAN_TICKS = 400;

    /** How often whether a nation has eaten today is decided. */
    private static final int UPKEEP_CHECK_TICKS = 200;

    /** How far the look-tool reaches. */
    private static final double MARK_REACH = 6.0;

    /** What a nation owns, counted from its storehouses rather than stored as a number. */
    public record Treasury(
            int food, int wood, int stone, int metal, int gems, int tools,
            int usedSlots, int totalSlots, int loaded) {
        public static final Treasury EMPTY = new Treasury(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private NationEconomy() {}

    public static boolean upkeepEnabled(MinecraftServer server) {
        return server.getGameRules().getBoolean(TRNightmareGamerules.NATION_UPKEEP);
    }

    /** What {@code nation} must eat today. A Settlement needs none. */
    public static int dailyNeed(Nation nation) {
        // For example, six citizens need 12 nutrition a day.
        return nation.tier() == NationTier.SETTLEMENT ? 0 : nation.population() * FOOD_PER_CITIZEN;
    }

    /**
     * Mark — or unmark — the chest the player is looking at, as a storehouse of their
     * nation.
     */
    public static boolean markLookedAt(ServerPlayer player) {
        // false leaves fluids out of the pick, so looking through water still reaches the chest.
        HitResult hit = player.pick(MARK_REACH, 1.0F, false);
        // A miss still arrives as a BlockHitResult, so the type must be checked as well.
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) {
            return fail(player, "storehouse_look");
        }
        return toggleStorehouse(player, block.getBlockPos());
    }

    /**
     * Mark {@code pos} if unmarked, unmark it if marked. Only managers may do so, and only
     * for storage inside the nation's land.
     */
    public static boolean toggleStorehouse(ServerPlayer player, BlockPos pos) {
        Nation nation = NationService.nationOf(player);
        if (nation == null) {
            return fail(player, "no_nation");
        }
        if (!nation.roleOf(player.getUUID()).canManage()) {
            return fail(player, "no_permission");
        }

        ServerLevel level = player.serverLevel();
        if (!isStorage(level, pos)) {
            return fail(player, "storehouse_not_storage");
        }
        // ChunkPos.asLong turns the block position into the chunk key that land ownership is
        // stored under.
        if (!nation.owns(level.dimension(), ChunkPos.asLong(pos))) {
            return fail(player, "storehouse_outside");
        }

        // A double chest is one storehouse, not two: marking either half marks both.
        BlockPos partner = chestPartner(level, pos);
        GlobalPos here = GlobalPos.of(level.dimension(), pos.immutable());
        GlobalPos other = partner == null ? null : GlobalPos.of(level.dimension(), partner.immutable());

        // Toggling is one act, so it may never leave half a double chest marked.
        boolean removed = nation.storehouses().remove(here) | (other != null && nation.storehouses().remove(other));
        // The single | above runs both removes even when the first succeeds, so a half left marked
        // alone is cleared along with its partner and the whole toggle counts as an unmark.
        if (removed) {
            NationService.data(player.getServer()).touch();
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.storehouse_removed",
                    nation.storehouses().size(), MAX_STOREHOUSES).withStyle(ChatFormatting.YELLOW), true);
            return true;
        }

        // The limit is checked only when adding. Unmarking is always allowed, even above the
        // limit.
        if (nation.storehouses().size() >= MAX_STOREHOUSES) {
            return fail(player, "storehouse_limit", MAX_STOREHOUSES);
        }
        // Only the clicked half is stored. The other half is still found through chestPartner in
        // isStorehouse and loadedStorehouses, so one mark covers the pair.
        nation.storehouses().add(here);
        NationService.data(player.getServer()).touch();
        refresh(player.getServer(), nation);
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.storehouse_added",
                nation.storehouses().size(), MAX_STOREHOUSES).withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    public static boolean isStorehouse(Nation nation, ServerLevel level, BlockPos pos) {
        if (nation.storehouses().contains(GlobalPos.of(level.dimension(), pos))) {
            return true;
        }
        BlockPos partner = chestPartner(level, pos);
        return partner != null && nation.storehouses().contains(GlobalPos.of(level.dimension(), partner));
    }

    /**
     * The storehouse containers whose chunks are currently loaded, each double chest once.
     * An unloaded storehouse is invisible until its chunk loads again.
     */
    public static List<Container> loadedStorehouses(MinecraftServer server, Nation nation, @Nullable ServerLevel only) {
        List<Container> containers = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (GlobalPos position : nation.storehouses()) {
            ServerLevel level = server.getLevel(position.dimension());
            if (level == null || (only != null && level != only) || !level.isLoaded(position.pos())) {
                continue;
            }
            BlockPos partner = chestPartner(level, position.pos());
            // The seen set keys on both halves, so a double chest whose halves were both marked is
            // counted once. Whichever mark comes first claims the pair and the second is skipped.
            if (!isStorage(level, position.pos()) || !seen.add(position.pos().asLong())
                    || (partner != null && !seen.add(partner.asLong()))) {
                continue;
            }
            // For a chest this is the combined inventory of both halves, so a double chest shows
            // as one container, for example 54 slots rather than 27.
            Container container = container(level, position.pos());
            if (container != null) {
                containers.add(container);
            }
        }
        return containers;
    }

    /**
     * Where a worker may put or fetch: every marked storehouse of its owner's nation that
     * lies loaded in the worker's own level.
     */
    public static List<BlockPos> storehousePositions(LivingEntity worker) {
        // On a client level there are no nations, so nothing is reachable.
        if (!(worker.level() instanceof ServerLevel level)) {
            return List.of();
        }
        UUID ownerId = LeaderJobAssignmentHelper.getOwnerUuid(worker);
        Nation nation = ownerId == null ? null : NationService.data(level.getServer()).nationOf(ownerId);
        if (nation == null || nation.storehouses().isEmpty()) {
            return List.of();
        }
        List<BlockPos> reachable = new ArrayList<>();
        for (GlobalPos position : nation.storehouses()) {
            // Unlike loadedStorehouses, these positions are neither checked for storage nor
            // paired. Each mark yields its own position.
            if (position.dimension().equals(level.dimension()) && level.isLoaded(position.pos())) {
                reachable.add(position.pos());
            }
        }
        return reachable;
    }

    /**
     * Put {@code stack} into a nation's storehouses. Returns what did not fit.
     */
    public static ItemStack deposit(MinecraftServer server, Nation nation, ItemStack stack) {
        ItemStack left = stack;
        for (Container container : loadedStorehouses(server, nation, null)) {
            if (left.isEmpty()) {
                break;
            }
            for (int slot = 0; slot < container.getContainerSize() && !left.isEmpty(); slot++) {
                ItemStack existing = container.getItem(slot);
                if (existing.isEmpty()) {
                    // split shrinks the caller's stack in place, so the returned stack is the same
                    // object with what is left.
                    container.setItem(slot, left.split(Math.min(left.getCount(), container.getMaxStackSize(left))));
                } else if (ItemStack.isSameItemSameComponents(existing, left)) {
                    // room can be zero or negative when an existing stack already sits at or above
                    // the limit, and then that slot is skipped.
                    int room = Math.min(left.getCount(), container.getMaxStackSize(existing) - existing.getCount());
                    if (room > 0) {
                        existing.grow(room);
                        left.shrink(room);
                    }
                }
            }
            container.setChanged();
        }
        return left;
    }

    /**
     * Take roughly {@code stacks} stacks' worth of goods out of a nation's storehouses,
     * emptying random slots. Returns how many stacks were taken.
     */
    public static int plunder(MinecraftServer server, Nation nation, int stacks, RandomSource random) {
        List<Container> containers = loadedStorehouses(server, nation, null);
        int taken = 0;
        // Rolls are capped at eight per wanted stack, so mostly empty storehouses end the loop
        // early with fewer taken. If stacks is zero or less, nothing is taken.
        for (int roll = 0; roll < stacks * 8 && taken < stacks && !containers.isEmpty(); roll++) {
            Container container = containers.get(random.nextInt(containers.size()));
            // Math.max keeps nextInt from failing on a zero-size container. The bounds check below
            // then skips that roll.
            int slot = random.nextInt(Math.max(1, container.getContainerSize()));
            if (slot >= container.getContainerSize() || container.getItem(slot).isEmpty()) {
                continue;
            }
            // A whole slot goes at once, whatever its count, and counts as one stack.
            container.setItem(slot, ItemStack.EMPTY);
            container.setChanged();
            taken++;
        }
        if (taken > 0) {
            refresh(server, nation);
        }
        return taken;
    }

    // -------------------------------------------------------------------
    // The town, & its day
    // -------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // 400 is a multiple of 200, so on every scan tick the scan runs first and upkeep follows
        // in the same tick.
        if (tick % SCAN_TICKS == 0) {
            scanAll(server);
        }
        if (tick % UPKEEP_CHECK_TICKS == 0) {
            upkeep(server);
        }
    }

    /** Re-read one nation's treasury. */
    public static void refresh(MinecraftServer server, Nation nation) {
        nation.setTreasury(count(server, nation));
    }

    /** One pass over the world for every nation: its storehouses, its treasury, its workers. */
    private static void scanAll(MinecraftServer server) {
        NationWorldData data = NationService.data(server);

        // One walk over the towns counts every nation's working citizens at once.
        Map<UUID, int[]> workers = new HashMap<>();
        for (UUID workerId : LeaderJobAssignmentHelper.getActiveJobIds()) {
            // Workers in unloaded chunks are not found and so are not counted this pass.
            LivingEntity worker = find(server, workerId);
            UUID ownerId = worker == null ? null : LeaderJobAssignmentHelper.getOwnerUuid(worker);
            Nation owner = ownerId == null ? null : data.nationOf(ownerId);
            if (owner == null) {
                continue;
            }
            // Index 0 counts every working citizen and index 1 counts those housed.
            int[] count = workers.computeIfAbsent(owner.id(), id -> new int[2]);
            count[0]++;
            if (NationHousing.isHoused(worker)) {
                count[1]++;
            }
        }

        boolean changed = false;
        for (Nation nation : data.all()) {
            changed |= pruneStorehouses(server, nation);
            // A nation with no found workers gets zeros, so its workforce resets rather than
            // keeping the last count.
            int[] count = workers.getOrDefault(nation.id(), new int[2]);
            nation.setWorkforce(count[0], count[1]);
            refresh(server, nation);
        }
        if (changed) {
            data.touch();
        }
    }

    /** Drop loaded marks whose blocks are no longer storage or no longer on the nation's land. */
    private static boolean pruneStorehouses(MinecraftServer server, Nation nation) {
        boolean changed = false;
        // Removing through the iterator keeps the loop valid while marks are dropped.
        for (Iterator<GlobalPos> it = nation.storehouses().iterator(); it.hasNext(); ) {
            GlobalPos position = it.next();
            ServerLevel level = server.getLevel(position.dimension());
            if (level == null) {
                continue; // its dimension is not loaded this session; not ours to judge
            }
            if (!level.isLoaded(position.pos())) {
                continue; // out of sight is not gone
            }
            if (!isStorage(level, position.pos())
                    || !nation.owns(position.dimension(), ChunkPos.asLong(position.pos()))) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Tally what a nation owns by walking its storehouse containers. A stack counts by
     * what it <em>is</em>.
     */
    private static Treasury count(MinecraftServer server, Nation nation) {
        int food = 0;
        int wood = 0;
        int stone = 0;
        int metal = 0;
        int gems = 0;
        int tools = 0;
        int used = 0;
        int total = 0;

        List<Container> containers = loadedStorehouses(server, nation, null);
        for (Container container : containers) {
            // Total counts every slot, empty or not, and a double chest counts once through its
            // combined container.
            total += container.getContainerSize();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty()) {
                    continue;
                }
                used++;
                int count = stack.getCount();
                FoodProperties edible = stack.get(DataComponents.FOOD);
                // The categories are exclusive and tested in order, so edible food is never also
                // counted as wood or anything else. Food counts as nutrition times count, so 10
                // items of nutrition 5 add 50.
                if (edible != null && edible(edible)) {
                    food += edible.nutrition() * count;
                } else if (stack.is(ItemTags.LOGS) || stack.is(ItemTags.PLANKS)) {
                    wood += count;
                } else if (stack.is(Tags.Items.COBBLESTONES) || stack.is(Tags.Items.STONES)) {
                    stone += count;
                } else if (stack.is(Tags.Items.INGOTS)) {
                    metal += count;
                } else if (stack.is(Tags.Items.GEMS)) {
                    gems += count;
                } else if (isTool(stack)) {
                    tools += count;
                }
            }
        }
        // loaded is the number of distinct containers seen, with a double chest counting as one.
        return new Treasury(food, wood, stone, metal, gems, tools, used, total, containers.size());
    }

    /**
     * Eat (or don't), once a day, per nation. Read off the overworld's day clock.
     */
    private static void upkeep(MinecraftServer server) {
        // A day is 24000 ticks of day time. For example, 50000 gives day 2.
        long day = server.overworld().getDayTime() / 24000L;
        NationWorldData data = NationService.data(server);
        boolean upkeep = upkeepEnabled(server);

        for (Nation nation : data.all()) {
            // The test is equality, not <=. If the day clock is set back, the lower day differs
            // from the stamp and is settled again.
            if (nation.upkeepDay() == day) {
                continue; // today is already settled
            }

            boolean fed;
            // A negative upkeepDay marks a nation never seen before, so its first day is always
            // free.
            if (nation.upkeepDay() < 0 || !upkeep || dailyNeed(nation) <= 0) {
                // First sight, starvation switched off, or a Settlement: nothing to measure.
                // Stamp the day either way, so turning the rule on tomorrow is what bites.
                nation.setUpkeepDay(day);
                setFed(server, nation, true);
                data.touch();
                continue;
            }
            // A day only counts if a member was here to live it. Without this the city of
            // someone who has not logged in for a week comes out hungry.
            if (!anyMemberOnline(server, nation)) {
                continue;
            }

            int need = dailyNeed(nation);
            // Nations with no marks at all are judged hungry and stamped at once, without waiting
            // for loaded chunks.
            if (nation.storehouses().isEmpty()) {
                // No storehouse at all means no food.
                nation.setUpkeepDay(day);
                setFed(server, nation, false);
                data.touch();
                continue;
            }
            List<Container> containers = loadedStorehouses(server, nation, null);
            if (containers.isEmpty()) {
                // No storehouse chunk is loaded this tick: neither judge nor stamp the day.
                continue;
            }

            int fell = consumeFood(containers, need);
            nation.setUpkeepDay(day);
            fed = fell <= 0;
            setFed(server, nation, fed);

            refresh(server, nation);
            // This warns when less than two days of food is left after eating. For example, need
            // 20 with 30 remaining triggers the warning.
            if (fed && nation.treasury().food() < need * 2) {
                NationService.broadcast(server, nation,
                        Component.translatable("trnightmare.nation.msg.food_low",
                                nation.treasury().food(), need).withStyle(ChatFormatting.YELLOW));
            }
            data.touch();
        }
    }

    /** Change a nation's meal-state, telling its members — but only on the <em>change</em>, never daily. */
    private static void setFed(MinecraftServer server, Nation nation, boolean fed) {
        // With no change there is no message, so members hear only when hunger starts or ends.
        if (nation.fed() == fed) {
            return;
        }
        nation.setFed(fed);
        NationService.broadcast(server, nation,
                Component.translatable(fed ? "trnightmare.nation.msg.fed_again" : "trnightmare.nation.msg.hungry",
                        dailyNeed(nation))
                        .withStyle(fed ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /**
     * Take {@code need} nutrition worth of food out of {@code containers}. Returns what went
     * UNEATEN — zero or less when the nation was fed, the shortfall when it was not.
     */
    static int consumeFood(List<Container> containers, int need) {
        int unfed = need;
        for (Container container : containers) {
            for (int slot = 0; slot < container.getContainerSize() && unfed > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                FoodProperties edible = stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
                if (edible == null || !edible(edible)) {
                    continue;
                }
                // edible() has already ensured nutrition > 0, so the division below cannot divide
                // by zero.
                int nutrition = edible.nutrition();
                // Eat no more of the stack than this one day still needs.
                int servings = Math.min(stack.getCount(), (unfed + nutrition - 1) / nutrition);
                // Servings round up, so the last one may overshoot. With need 10 and nutrition 3,
                // (10+2)/3 = 4 servings are eaten, giving 12 and leaving unfed at -2.
                stack.shrink(servings);
                unfed -= servings * nutrition;
                container.setChanged();
            }
            if (unfed <= 0) {
                break;
            }
        }
        // The result can be negative when the last serving overshoots. Callers treat anything at
        // or below zero as fed.
        return unfed;
    }

    /** Plain nourishment, not a potion wearing food's clothes. */
    private static boolean edible(FoodProperties food) {
        // Food with any effect is left out both from the tally and from eating.
        return food.nutrition() > 0 && food.effects().isEmpty();
    }

    private static boolean isTool(ItemStack stack) {
        return stack.is(ItemTags.PICKAXES) || stack.is(ItemTags.AXES) || stack.is(ItemTags.SHOVELS)
                || stack.is(ItemTags.HOES) || stack.is(ItemTags.SWORDS) || stack.getItem() instanceof FishingRodItem;
    }

    private static boolean anyMemberOnline(MinecraftServer server, Nation nation) {
        for (UUID member : nation.members().keySet()) {
            if (server.getPlayerList().getPlayer(member) != null) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static LivingEntity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    // -------------------------------------------------------------------
    // Containers
    // -------------------------------------------------------------------

    /** Only real storage counts: a chest or barrel whose block entity is a container. */
    public static boolean isStorage(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Tags alone are not enough: the block entity must also be a Container, or there is
        // nothing to read.
        return (state.is(Tags.Blocks.CHESTS) || state.is(Tags.Blocks.BARRELS))
                && level.getBlockEntity(pos) instanceof Container;
    }

    /**
     * The inventory a chest exposes as <em>one</em> — both halves of a pair, not just the
     * half you stood on.
     */
    @Nullable
    static Container container(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chest) {
            Container combined = ChestBlock.getContainer(chest, state, level, pos, true);
            if (combined != null) {
                return combined;
            }
        }
        // Barrels, and any chest without a combined inventory, fall back to their own block
        // entity.
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }

    /** The other half of a double chest, or {@code null} for a single chest or a barrel. */
    @Nullable
    private static BlockPos chestPartner(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || !state.hasProperty(ChestBlock.TYPE)
                || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return null;
        }
        // getConnectedDirection points from this half toward its partner.
        return pos.relative(ChestBlock.getConnectedDirection(state));
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args)
                .withStyle(ChatFormatting.RED), true);
        return false;
    }
}
