/*
 * Drives owned subordinate mobs through an assigned work task on the server. A task stays set only
 * while its owner can be found, is alive and still counts the entity as a subordinate; otherwise
 * it is cleared. Every 20 ticks the task runs once. Each pass finds the nearest target with a
 * bounded block or entity scan, walks toward it through moveOrReach, and acts only once in reach,
 * so one job can take several passes. Every 100 ticks a matching villager profession is applied by
 * reflection where the entity supports it.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.util.LeadershipTaskHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class LeadershipTaskHandler {
    /**
     * Ticks between task passes; 20 ticks is one second at the normal tick rate.
     */
    private static final int TASK_INTERVAL = 20;
    /**
     * Ticks between profession syncs; being a multiple of 20, ticks 100, 200 and so on also run a
     * task pass right after the sync.
     */
    private static final int PROFESSION_SYNC_INTERVAL = 100;
    /**
     * Block tag minecraft:ores, combined with the base stone tags for the stone and ore task.
     */
    private static final net.minecraft.tags.TagKey<Block> ORES = net.minecraft.tags.TagKey.create(
            Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", "ores")
    );

    private LeadershipTaskHandler() {}

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity rawEntity = event.getEntity();
        // Fires for every entity each tick, so non-living entities and the client side leave
        // before any task lookup.
        if (!(rawEntity instanceof LivingEntity entity) || entity.level().isClientSide()) {
            return;
        }
        LeadershipTaskHelper.LeadershipTask task = LeadershipTaskHelper.getTask(entity);
        if (task == null) {
            return;
        }
        UUID ownerUuid = LeadershipTaskHelper.getOwnerUuid(entity);
        // A missing owner UUID clears the task for good instead of skipping one tick.
        if (ownerUuid == null || !(entity.level() instanceof ServerLevel serverLevel)) {
            LeadershipTaskHelper.clearTask(entity);
            return;
        }
        LivingEntity owner = OwnershipCompatHelper.resolveLiving(serverLevel, ownerUuid);
        if (owner == null || !owner.isAlive() || !OwnershipCompatHelper.isSubordinate(owner, entity)) {
            LeadershipTaskHelper.clearTask(entity);
            return;
        }
        if (entity.tickCount % PROFESSION_SYNC_INTERVAL == 0) {
            applyProfessionHint(entity, task);
        }
        if (entity.tickCount % TASK_INTERVAL != 0) {
            return;
        }
        switch (task) {
            case FARMING -> doFarming(serverLevel, entity);
            case ORGANIZE_ITEMS -> doOrganizeItems(serverLevel, entity);
            // Logs are searched within 12 blocks, and stone, ores and nether base stone within 10;
            // findNearestBlock fixes the vertical reach.
            case WOOD_MINING -> doMining(serverLevel, entity, state -> state.is(BlockTags.LOGS), 12);
            case STONE_ORE_MINING -> doMining(serverLevel, entity,
                    state -> state.is(ORES) || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER), 10);
            case FISHING -> doFishing(serverLevel, entity);
            case ANIMAL_CARE -> doAnimalCare(serverLevel, entity);
        }
    }

    private static void doFarming(ServerLevel level, LivingEntity worker) {
        // Only fully grown crops within 8 blocks are chosen; younger ones are left to grow.
        BlockPos crop = findNearestBlock(level, worker.blockPosition(), 8, state -> {
            var block = state.getBlock();
            return block instanceof CropBlock cropBlock && cropBlock.isMaxAge(state);
        });
        if (crop == null) {
            return;
        }
        if (!moveOrReach(worker, crop)) {
            return;
        }
        BlockState state = level.getBlockState(crop);
        if (state.getBlock() instanceof CropBlock cropBlock && cropBlock.isMaxAge(state)) {
            // Drops are spawned with the worker as breaker, and the cell becomes air, which the
            // replant below fills.
            level.destroyBlock(crop, true, worker);
            // Replant if possible.
            if (cropBlock.defaultBlockState().canSurvive(level, crop)) {
                // Age 0 of the same crop is placed only if its default state can survive there.
                level.setBlockAndUpdate(crop, cropBlock.getStateForAge(0));
            }
        }
    }

    private static void doOrganizeItems(ServerLevel level, LivingEntity worker) {
        // Any item within 10 blocks of the worker's box is a candidate; the closest by squared
        // distance is handled this pass.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, worker.getBoundingBox().inflate(10.0), Entity::isAlive);
        if (items.isEmpty()) {
            return;
        }
        ItemEntity nearest = items.stream()
                .min(java.util.Comparator.comparingDouble(i -> i.distanceToSqr(worker)))
                .orElse(null);
        if (nearest == null) {
            return;
        }

        // The container is searched around the item, not the worker: 12 blocks each way
        // horizontally and 2 up or down.
        BlockPos containerPos = findNearestContainer(level, nearest.blockPosition(), 12);
        if (containerPos == null) {
            // With no container in range, the worker only walks toward the item; nothing is picked
            // up.
            if (worker instanceof Mob mob) {
                mob.getNavigation().moveTo(nearest, 1.05);
            }
            return;
        }

        // Only the container must be in reach; the item's stack then moves into it from wherever
        // the item lies.
        if (!moveOrReach(worker, containerPos)) {
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(containerPos);
        if (blockEntity instanceof Container container) {
            // A copy is inserted so the ItemEntity keeps its stack until it is discarded or given
            // the leftover.
            ItemStack remaining = insertStack(container, nearest.getItem().copy());
            if (remaining.isEmpty()) {
                nearest.discard();
            } else {
                nearest.setItem(remaining);
            }
            blockEntity.setChanged();
        }
    }

    /**
     * The nearest match is broken with drops as soon as it is in reach; the only pacing is the
     * task interval.
     */
    private static void doMining(ServerLevel level, LivingEntity worker, java.util.function.Predicate<BlockState> predicate, int radius) {
        BlockPos target = findNearestBlock(level, worker.blockPosition(), radius, predicate);
        if (target == null) {
            return;
        }
        if (!moveOrReach(worker, target)) {
            return;
        }
        level.destroyBlock(target, true, worker);
    }

    private static void doFishing(ServerLevel level, LivingEntity worker) {
        BlockPos water = findNearestBlock(level, worker.blockPosition(), 10,
                state -> !state.getFluidState().isEmpty() && state.getFluidState().isSource());
        if (water == null) {
            return;
        }
        if (!moveOrReach(worker, water)) {
            return;
        }
        RandomSource random = worker.getRandom();
        // 35% chance per pass; nextInt(2) adds 0 or 1, so 1 or 2 cod spawn at the worker's
        // position.
        if (random.nextFloat() < 0.35F) {
            ItemEntity fish = new ItemEntity(level, worker.getX(), worker.getY(), worker.getZ(), new ItemStack(Items.COD, 1 + random.nextInt(2)));
            level.addFreshEntity(fish);
        }
    }

    private static void doAnimalCare(ServerLevel level, LivingEntity worker) {
        // Animals within 12 blocks of the worker's box are gathered, but only the nearest is cared
        // for this pass.
        List<Animal> animals = level.getEntitiesOfClass(Animal.class, worker.getBoundingBox().inflate(12.0), LivingEntity::isAlive);
        if (animals.isEmpty()) {
            return;
        }
        Animal target = animals.stream().min(java.util.Comparator.comparingDouble(a -> a.distanceToSqr(worker))).orElse(null);
        if (target == null) {
            return;
        }
        if (!moveOrReach(worker, target.blockPosition())) {
            return;
        }
        // Basic care: heal and mark as breeding candidate.
        if (target.getHealth() < target.getMaxHealth()) {
            // 2 health per pass, so a cow at 6 of 10 needs two passes to be full.
            target.heal(2.0F);
        }
        // Adults that can breed get a 25% chance per pass to enter love mode, with no player
        // recorded as the cause.
        if (target.canFallInLove() && !target.isBaby() && worker.getRandom().nextFloat() < 0.25F) {
            target.setInLove(null);
        }
    }

    /**
     * Reached means the feet or the eyes are within sqrt(5), about 2.24 blocks, of the block
     * centre. Otherwise a path is started and false tells the caller to wait for a later run. A
     * worker that is not a Mob never moves.
     */
    private static boolean moveOrReach(LivingEntity worker, BlockPos pos) {
        Vec3 centre = Vec3.atCenterOf(pos);
        double distSq = Math.min(worker.distanceToSqr(centre),
                worker.getEyePosition().distanceToSqr(centre));
        if (distSq <= 5.0) {
            return true;
        }
        if (worker instanceof Mob mob) {
            // Paths to the block's horizontal centre at its base height at speed 1.0; a new path
            // is asked for on every pass until in reach.
            mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 1.0);
        }
        return false;
    }

    @Nullable
    private static BlockPos findNearestBlock(ServerLevel level, BlockPos center, int radius, java.util.function.Predicate<BlockState> predicate) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans (2r+1) by 6 by (2r+1) positions, y from -2 to +3; r = 8 means 17*17*6 = 1734 block
        // reads per pass.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -2; y <= 3; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!predicate.test(state)) {
                        continue;
                    }
                    // Squared distance from the scan centre includes height; strict < keeps the
                    // first hit in x, y, z order when two are equally near.
                    double d = center.distSqr(pos);
                    if (d < bestDist) {
                        bestDist = d;
                        best = pos.immutable();
                    }
                }
            }
        }
        return best;
    }

    @Nullable
    private static BlockPos findNearestContainer(ServerLevel level, BlockPos center, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            // Only y from -2 to +2 here, so radius 12 means 25*25*5 = 3125 block-entity lookups.
            for (int y = -2; y <= 2; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockEntity be = level.getBlockEntity(pos);
                    if (!(be instanceof Container)) {
                        continue;
                    }
                    double d = center.distSqr(pos);
                    if (d < bestDist) {
                        bestDist = d;
                        best = pos.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Slots are taken in index order, skipping slots that reject the item. An empty slot takes as
     * much of the remainder as the container allows; matching stacks are topped up to the
     * container's limit. Returns the leftover, or EMPTY when everything fit.
     */
    private static ItemStack insertStack(Container container, ItemStack stack) {
        ItemStack remaining = stack;
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.canPlaceItem(i, remaining)) {
                continue;
            }
            ItemStack slotStack = container.getItem(i);
            if (slotStack.isEmpty()) {
                // split removes up to the slot limit from remaining in place: 70 items with limit
                // 64 put 64 in the slot and leave 6.
                container.setItem(i, remaining.split(container.getMaxStackSize(remaining)));
                if (remaining.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                continue;
            }
            int limit = container.getMaxStackSize(slotStack);
            // Only the same item with the same components merges: a slot of 60 with limit 64 takes
            // 4 of a 10 stack and leaves 6 for later slots.
            if (ItemStack.isSameItemSameComponents(slotStack, remaining) && slotStack.getCount() < limit) {
                int move = Math.min(remaining.getCount(), limit - slotStack.getCount());
                if (move > 0) {
                    slotStack.grow(move);
                    remaining.shrink(move);
                    if (remaining.isEmpty()) {
                        return ItemStack.EMPTY;
                    }
                }
            }
        }
        // Slots are changed directly or through setItem; the caller marks the block entity
        // changed.
        return remaining;
    }

    /**
     * Soft integration: tries to set Tensura villager profession via reflection if the API exists.
     * This stays non-fatal if compatibility is absent or API differs.
     */
    private static void applyProfessionHint(LivingEntity entity, LeadershipTaskHelper.LeadershipTask task) {
        VillagerProfession profession = switch (task) {
            case FARMING -> VillagerProfession.FARMER;
            case ORGANIZE_ITEMS -> resolveTensuraProfession("MERCHANT", VillagerProfession.NONE);
            case WOOD_MINING -> resolveTensuraProfession("LUMBERJACK", VillagerProfession.NONE);
            case STONE_ORE_MINING -> resolveTensuraProfession("MINER", VillagerProfession.MASON);
            case FISHING -> VillagerProfession.FISHERMAN;
            case ANIMAL_CARE -> VillagerProfession.SHEPHERD;
        };
        // NONE means nothing to set, so the organize and wood tasks skip the sync when Tensura's
        // field can't be resolved.
        if (profession == VillagerProfession.NONE) {
            return;
        }
        try {
            // Looks up a public setProfession(VillagerProfession) on the runtime class, inherited
            // ones included; if it is missing, the exception is swallowed.
            Method m = entity.getClass().getMethod("setProfession", VillagerProfession.class);
            m.invoke(entity, profession);
            if (entity instanceof PathfinderMob mob) {
                // This stops any path started by moveOrReach every 100 ticks; the task pass on the
                // same tick asks for a new one.
                mob.getNavigation().stop();
            }
        } catch (Throwable ignored) {
            // Entity has no compatible setProfession method.
        }
    }

    private static VillagerProfession resolveTensuraProfession(String field, VillagerProfession fallback) {
        try {
            Class<?> professions = Class.forName("io.github.manasmods.tensura.registry.entity.ai.TensuraVillagerProfessions");
            Field f = professions.getField(field);
            // The field is static, hence get(null); its value may be the profession itself or a
            // holder that exposes get().
            Object holderOrProfession = f.get(null);
            if (holderOrProfession == null) {
                return fallback;
            }
            if (holderOrProfession instanceof VillagerProfession direct) {
                return direct;
            }
            Method get = holderOrProfession.getClass().getMethod("get");
            Object resolved = get.invoke(holderOrProfession);
            return resolved instanceof VillagerProfession vp ? vp : fallback;
        } catch (Throwable ignored) {
            // A missing class, field or method, or any other reflective failure, returns the
            // fallback.
            return fallback;
        }
    }
}
