/*
 * Runs village-defense raids of direwolves: a server player under the DIRE_OMEN effect, standing
 * in a structure from the direwolf_raid_triggers tag that has a living tensura goblin, starts a
 * raid that spawns waves around that structure. onPlayerTick checks these conditions and registers
 * an ActiveRaid in ACTIVE_RAIDS; onServerTick then drives every raid as a timer-based state
 * machine: wait while the area is not entity-ticking, steer surviving wave mobs, spawn the next
 * wave once none are left, and pay out stats, rewards and a title after the last wave is cleared.
 * Raid mobs are recognised only by a raid UUID written into their persistent data. Both static
 * maps are emptied in onServerStopped.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.entity.variant.DirewolfVariant;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class DirewolfRaidHandler {
    /**
     * Keys written into each spawned wolf's persistent data; only the raid id key is read back, by
     * belongsToRaid, to decide which mobs count toward a raid.
     */
    private static final String RAID_ID_TAG = "TrNightmareDirewolfRaidId";
    private static final String RAID_WAVE_TAG = "TrNightmareDirewolfRaidWave";
    private static final String RAID_ALPHA_TAG = "TrNightmareDirewolfRaidAlpha";

    /**
     * Timings in game ticks: conditions and living wave mobs are rechecked every 20 ticks, a new
     * wave gets 60 ticks before it is checked, and a player who started a raid cannot start
     * another for 600 ticks.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    private static final int BETWEEN_WAVES_TICKS = 60;
    private static final int TRIGGER_COOLDOWN_TICKS = 600;

    private static final float EXTRA_ALPHA_CHANCE = 0.2F;
    private static final double RAID_APPROACH_SPEED = 1.15D;
    /**
     * Horizontal margins: players within 16 blocks of the raid bounds receive messages and
     * rewards, and wave mobs up to 48 blocks outside still count as alive.
     */
    private static final double PLAYER_REWARD_PADDING = 16.0D;
    private static final double RAID_MOB_SEARCH_PADDING = 48.0D;

    private static final ResourceLocation GOBLIN_ENTITY_ID = ResourceLocation.fromNamespaceAndPath("tensura", "goblin");
    private static final TagKey<Structure> DIREWOLF_RAID_TRIGGER_STRUCTURES = TagKey.create(
            Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "direwolf_raid_triggers")
    );

    /**
     * Raids keyed by their random UUID; entries are removed when their dimension is gone or the
     * final wave is cleared.
     */
    private static final Map<UUID, ActiveRaid> ACTIVE_RAIDS = new HashMap<>();
    /**
     * Player UUID to the game time before which that player cannot trigger another raid.
     */
    private static final Map<UUID, Long> PLAYER_TRIGGER_COOLDOWN = new HashMap<>();

    private DirewolfRaidHandler() {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_RAIDS.clear();
        PLAYER_TRIGGER_COOLDOWN.clear();
    }

    /**
     * Trigger checks run in this order, cheapest first, and any failed check ends the tick for
     * this player.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        // Runs on one tick in 20 of the player's own tick counter, so each player is checked about
        // once a second at different moments.
        if (player.tickCount % CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        if (!player.hasEffect(NightmareMobEffects.DIRE_OMEN)) {
            return;
        }

        if (player.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            // Players without an entry default to 0, so their first check is never blocked by the
            // cooldown.
            if (now < PLAYER_TRIGGER_COOLDOWN.getOrDefault(player.getUUID(), 0L)) {
                return;
            }

            // Only the structure piece containing the player's block position counts, so standing
            // in the outer padding of a structure does not trigger.
            StructureStart structureStart = getTriggerStructureStart(level, player.blockPosition());
            if (!structureStart.isValid()) {
                return;
            }

            // The goblin search uses the unpadded structure footprint over the full build height;
            // if the goblin id is not registered no raid can start.
            if (!hasVillageResident(level, structureStart.getBoundingBox(), GOBLIN_ENTITY_ID)) {
                return;
            }

            // Two raids whose padded bounds would overlap in one dimension are never both active.
            BoundingBox raidBounds = createRaidBounds(structureStart.getBoundingBox());
            if (hasNearbyActiveRaid(level, raidBounds)) {
                return;
            }

            // The cooldown is stored only after the raid is registered, so a failed check above
            // leaves the player free to retry on the next check.
            startRaid(level, player, structureStart);
            RaidTriggerUtil.consumeTrigger(player);
            PLAYER_TRIGGER_COOLDOWN.put(player.getUUID(), now + TRIGGER_COOLDOWN_TICKS);
            return;
        }

        return;
    }

    /**
     * Each raid is handled independently in one pass; raids whose dimension is no longer loaded by
     * the server are dropped without rewards or messages.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE_RAIDS.isEmpty()) {
            return;
        }

        Iterator<java.util.Map.Entry<UUID, ActiveRaid>> iterator = ACTIVE_RAIDS.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveRaid raid = iterator.next().getValue();
            ServerLevel level = event.getServer().getLevel(raid.dimension);
            if (level == null) {
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            // A fresh raid has nextActionTick equal to its start tick, so its first wave spawns on
            // the first server tick that reaches this point.
            if (now < raid.nextActionTick) {
                continue;
            }

            // While the raid area's entities are not ticking, its mobs cannot be found, so the
            // raid waits instead of treating the wave as cleared.
            if (!isRaidAreaEntityTicking(level, raid)) {
                raid.nextActionTick = now + CHECK_INTERVAL_TICKS;
                continue;
            }

            // Wave mobs still alive keep the raid on this wave, so the next wave or completion
            // only happens after the previous one is fully killed or moved beyond the search box.
            if (hasWaveMobsAlive(level, raid)) {
                steerRaidMobs(level, raid);
                raid.nextActionTick = now + CHECK_INTERVAL_TICKS;
                continue;
            }

            // Completion is reached only after the last wave is spawned and then cleared; stat,
            // rewards, taunt clearing, title and message all run before the raid is removed, each
            // looking up nearby players afresh.
            if (raid.spawnedWaves >= raid.maxWaves) {
                grantRaidWinStat(level, raid);
                grantRaidRewards(level, raid);
                RaidTauntHandler.clearRaidTaunts(level, raid.raidBounds);
                grantCompletionTitle(level, raid, TitleAPI.GOBLIN_CHAMPION);
                broadcast(level, raid, Component.translatable("trnightmare.direwolf_raid.complete").withStyle(ChatFormatting.GOLD));
                iterator.remove();
                continue;
            }

            // The counter is raised before spawning so the wave table lookup and the mob wave tag
            // both use the 1-based wave number, and the message below reads, for example, 1 of 7.
            raid.spawnedWaves++;
            spawnWave(level, raid);
            raid.nextActionTick = now + BETWEEN_WAVES_TICKS;

            broadcast(
                    level,
                    raid,
                    Component.translatable("trnightmare.direwolf_raid.wave", raid.spawnedWaves, raid.maxWaves)
                            .withStyle(ChatFormatting.RED)
            );
        }
    }

    /**
     * The raid centre is the structure bounds' centre dropped to the surface heightmap, and the
     * wave count is fixed here from the difficulty at start.
     */
    private static void startRaid(ServerLevel level, ServerPlayer triggerPlayer, StructureStart structureStart) {
        BoundingBox structureBounds = structureStart.getBoundingBox();
        BoundingBox raidBounds = createRaidBounds(structureBounds);
        BlockPos center = surfaceAnchor(level, structureBounds.getCenter());
        ActiveRaid raid = new ActiveRaid(
                UUID.randomUUID(),
                level.dimension(),
                center.immutable(),
                structureBounds,
                raidBounds,
                maxWaves(level.getDifficulty()),
                level.getGameTime()
        );

        ACTIVE_RAIDS.put(raid.id, raid);
        triggerPlayer.awardStat(Stats.CUSTOM.get(Stats.RAID_TRIGGER));
        RaidTauntHandler.applyRaidTaunt(triggerPlayer);

        broadcast(level, raid, Component.translatable("trnightmare.direwolf_raid.start").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Returns true on the first raid in the same dimension whose padded bounds intersect the
     * candidate's.
     */
    private static boolean hasNearbyActiveRaid(ServerLevel level, BoundingBox candidateBounds) {
        for (ActiveRaid raid : ACTIVE_RAIDS.values()) {
            if (!raid.dimension.equals(level.dimension())) {
                continue;
            }

            if (!raid.raidBounds.intersects(candidateBounds)) {
                continue;
            }

            return true;
        }

        return false;
    }

    private static StructureStart getTriggerStructureStart(ServerLevel level, BlockPos pos) {
        return level.structureManager().getStructureWithPieceAt(pos, DIREWOLF_RAID_TRIGGER_STRUCTURES);
    }

    private static boolean hasVillageResident(ServerLevel level, BoundingBox villageBounds, ResourceLocation entityId) {
        Optional<EntityType<?>> typeOpt = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId);
        if (typeOpt.isEmpty()) {
            return false;
        }

        // The entity type doubles as the type test; only living residents inside the horizontal
        // search box count.
        return !level.getEntities(
                (EntityTypeTest<Entity, ?>) typeOpt.get(),
                toHorizontalSearchBox(level, villageBounds),
                Entity::isAlive
        ).isEmpty();
    }

    private static boolean hasWaveMobsAlive(ServerLevel level, ActiveRaid raid) {
        return !getRaidMobs(level, raid).isEmpty();
    }

    /**
     * Samples the centre and the four corners of the raid bounds at the centre's height; all five
     * must be entity-ticking, otherwise the caller waits 20 ticks.
     */
    private static boolean isRaidAreaEntityTicking(ServerLevel level, ActiveRaid raid) {
        BoundingBox b = raid.raidBounds;
        int y = raid.center.getY();
        return level.isPositionEntityTicking(raid.center)
                && level.isPositionEntityTicking(new BlockPos(b.minX(), y, b.minZ()))
                && level.isPositionEntityTicking(new BlockPos(b.minX(), y, b.maxZ()))
                && level.isPositionEntityTicking(new BlockPos(b.maxX(), y, b.minZ()))
                && level.isPositionEntityTicking(new BlockPos(b.maxX(), y, b.maxZ()));
    }

    /**
     * Both the key must exist and the UUID must match; mobs from other raids or untagged mobs are
     * ignored.
     */
    private static boolean belongsToRaid(Mob mob, UUID raidId) {
        CompoundTag tag = mob.getPersistentData();
        return tag.hasUUID(RAID_ID_TAG) && raidId.equals(tag.getUUID(RAID_ID_TAG));
    }

    /**
     * Wave counts are EASY 5, NORMAL 7, HARD 10; any other difficulty, such as PEACEFUL, gets 7,
     * matching the NORMAL table that forDifficulty falls back to.
     */
    private static int maxWaves(Difficulty difficulty) {
        return switch (difficulty) {
            case EASY -> 5;
            case NORMAL -> 7;
            case HARD -> 10;
            default -> 7;
        };
    }

    /**
     * Picks a wolf count from the wave's range, at most one star slot and one or two alpha slots,
     * then spawns each slot in turn.
     */
    private static void spawnWave(ServerLevel level, ActiveRaid raid) {
        WaveDefinition wave = WaveDefinition.forDifficulty(level.getDifficulty(), raid.spawnedWaves);

        RandomSource random = level.getRandom();
        int totalDirewolves = wave.direwolves.sample(random);

        // A star chance of 0 skips the random draw entirely; the count is at least 1 in every
        // table, so nextInt never receives zero.
        boolean spawnStar = wave.starChance > 0.0F && random.nextFloat() < wave.starChance;
        int starIndex = spawnStar ? random.nextInt(totalDirewolves) : -1;

        boolean[] alphaSlots = new boolean[totalDirewolves];
        // The guaranteed alpha avoids the star slot when there are at least two wolves; with a
        // single wolf both fall on index 0, and applyRoleVariant then makes it a star, while
        // spawnDirewolf still writes the alpha key for it.
        int guaranteedAlpha = pickRandomIndexExcluding(random, totalDirewolves, starIndex);
        alphaSlots[guaranteedAlpha] = true;
        // A second alpha has a 20 percent chance and is chosen to differ from the first, though it
        // may land on the star slot.
        if (totalDirewolves > 1 && random.nextFloat() < EXTRA_ALPHA_CHANCE) {
            int secondAlpha = pickRandomIndexExcluding(random, totalDirewolves, guaranteedAlpha);
            alphaSlots[secondAlpha] = true;
        }

        for (int i = 0; i < totalDirewolves; i++) {
            spawnDirewolf(level, raid, i == starIndex, alphaSlots[i]);
        }
    }

    /**
     * With count 5 and excluded 2, a first draw of 2 and an offset draw of 3 give (2 + 1 + 3) % 5
     * = 1; offsets range from 1 to count - 1, so the result can never be the excluded slot.
     */
    private static int pickRandomIndexExcluding(RandomSource random, int count, int excluded) {
        if (count <= 1) {
            return 0;
        }

        int candidate = random.nextInt(count);
        if (candidate == excluded) {
            // Shift by a random non-zero offset so the excluded slot is skipped.
            candidate = (candidate + 1 + random.nextInt(count - 1)) % count;
        }

        return candidate;
    }

    /**
     * Tries up to ten random positions; if all of them collide, no wolf is spawned for this slot
     * and the wave is simply smaller.
     */
    private static void spawnDirewolf(ServerLevel level, ActiveRaid raid, boolean starWolf, boolean alphaWolf) {
        for (int attempt = 0; attempt < 10; attempt++) {
            DirewolfEntity wolf = new DirewolfEntity(MonsterEntityTypes.DIREWOLF.get(), level);
            BlockPos spawnPos = pickSpawnPos(level, raid, level.getRandom());
            wolf.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);

            // Collision is tested at the block-centred position before finalizeSpawn so a rejected
            // wolf is discarded without ever being added to the level.
            if (!level.noCollision(wolf, wolf.getBoundingBox())) {
                wolf.discard();
                continue;
            }

            // The role variant is applied after finalizeSpawn, so it takes effect over whatever
            // finalizeSpawn set.
            wolf.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
            applyRoleVariant(wolf, starWolf, alphaWolf);

            CompoundTag tag = wolf.getPersistentData();
            tag.putUUID(RAID_ID_TAG, raid.id);
            tag.putInt(RAID_WAVE_TAG, raid.spawnedWaves);
            if (alphaWolf) {
                tag.putBoolean(RAID_ALPHA_TAG, true);
            }

            // Persistence keeps the wolf from despawning, which would otherwise let a wave be
            // cleared without being fought.
            wolf.setPersistenceRequired();
            level.addFreshEntity(wolf);
            moveMobTowardRaid(wolf, raid);
            return;
        }
    }

    /**
     * Both flags are reset first so a plain slot ends with neither set; the star role wins over
     * alpha and returns early.
     */
    private static void applyRoleVariant(DirewolfEntity wolf, boolean starWolf, boolean alphaWolf) {
        wolf.setStar(false);
        wolf.setAlpha(false);

        if (starWolf) {
            wolf.setVariant(DirewolfVariant.TEMPEST_STAR_WOLF);
            wolf.setStar(true);
            wolf.evolve();
            return;
        }

        if (alphaWolf) {
            wolf.setVariant(DirewolfVariant.TEMPEST_WOLF);
            wolf.setStar(false);
            wolf.setAlpha(true);
            wolf.evolve();
        }
    }

    /**
     * Draws up to 16 surface positions inside the raid bounds and accepts the first at least 6
     * blocks from the centre (squared distance 36, height included): an offset of 4 east and 4
     * south on equal height gives 32 and is rejected, 5 and 4 gives 41 and is accepted. If every
     * draw is too close it falls back to the centre.
     */
    private static BlockPos pickSpawnPos(ServerLevel level, ActiveRaid raid, RandomSource random) {
        int minDistanceSqr = 36;
        for (int attempt = 0; attempt < 16; attempt++) {
            int x = randomBetween(random, raid.raidBounds.minX(), raid.raidBounds.maxX());
            int z = randomBetween(random, raid.raidBounds.minZ(), raid.raidBounds.maxZ());
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos spawnPos = new BlockPos(x, y, z);
            if (spawnPos.distSqr(raid.center) >= minDistanceSqr) {
                return spawnPos;
            }
        }

        return raid.center;
    }

    private static void broadcast(ServerLevel level, ActiveRaid raid, Component message) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            player.displayClientMessage(message, false);
        }
    }

    private static void grantCompletionTitle(ServerLevel level, ActiveRaid raid, ResourceLocation titleId) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            TitleAPI.grant(player, titleId);
        }
    }

    private static void grantRaidWinStat(ServerLevel level, ActiveRaid raid) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            player.awardStat(Stats.CUSTOM.get(Stats.RAID_WIN));
        }
    }

    private static void grantRaidRewards(ServerLevel level, ActiveRaid raid) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            RaidRewardTables.grant(player, RaidRewardTables.DIREWOLF_RAID, level.getRandom());
        }
    }

    /**
     * Players inside the horizontal search box grown by 16 blocks; the set is taken when called,
     * so players who left the area miss later messages and rewards.
     */
    private static List<ServerPlayer> getNearbyPlayers(ServerLevel level, ActiveRaid raid) {
        return level.getEntitiesOfClass(
                ServerPlayer.class,
                toHorizontalSearchBox(level, raid.raidBounds).inflate(PLAYER_REWARD_PADDING)
        );
    }

    /**
     * Collects every mob tagged with this raid's id in the horizontal raid box grown by 48 blocks;
     * it serves both the alive check and steering.
     */
    private static List<Mob> getRaidMobs(ServerLevel level, ActiveRaid raid) {
        return level.getEntitiesOfClass(
                Mob.class,
                toHorizontalSearchBox(level, raid.raidBounds).inflate(RAID_MOB_SEARCH_PADDING),
                mob -> belongsToRaid(mob, raid.id)
        );
    }

    /**
     * Mobs whose x or z lies outside the raid bounds are first teleported back to the centre, then
     * every raid mob is sent pathing toward the centre again.
     */
    private static void steerRaidMobs(ServerLevel level, ActiveRaid raid) {
        for (Mob mob : getRaidMobs(level, raid)) {
            if (!isWithinRaidBounds(raid.raidBounds, mob.blockPosition())) {
                teleportRaidMob(level, mob, raid);
            }

            moveMobTowardRaid(mob, raid);
        }
    }

    /**
     * The surface height is read again at teleport time, and the old path is stopped so the new
     * navigation call starts from the new position.
     */
    private static void teleportRaidMob(ServerLevel level, Mob mob, ActiveRaid raid) {
        BlockPos returnPos = surfaceAnchor(level, raid.center);
        mob.teleportTo(returnPos.getX() + 0.5D, returnPos.getY(), returnPos.getZ() + 0.5D);
        mob.getNavigation().stop();
    }

    private static void moveMobTowardRaid(Mob mob, ActiveRaid raid) {
        mob.getNavigation().moveTo(
                raid.center.getX() + 0.5D,
                raid.center.getY(),
                raid.center.getZ() + 0.5D,
                RAID_APPROACH_SPEED
        );
    }

    /**
     * Keeps x and z and takes y from the MOTION_BLOCKING_NO_LEAVES heightmap, so the result sits
     * on top of solid ground or fluid, ignoring leaves.
     */
    private static BlockPos surfaceAnchor(ServerLevel level, BlockPos anchor) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, anchor.getX(), anchor.getZ());
        return new BlockPos(anchor.getX(), y, anchor.getZ());
    }

    /**
     * Pads each side by 10 percent of the structure's size, rounded up, with at least 2 blocks
     * horizontally and 1 vertically: a 37-block-wide structure gets 3.7, so 4 blocks per side,
     * while an 8-block width gets 0.8, raised to 2.
     */
    private static BoundingBox createRaidBounds(BoundingBox structureBounds) {
        int xPadding = Math.max(2, (int) Math.ceil((structureBounds.maxX() - structureBounds.minX() + 1) * 0.10D));
        int yPadding = Math.max(1, (int) Math.ceil((structureBounds.maxY() - structureBounds.minY() + 1) * 0.10D));
        int zPadding = Math.max(2, (int) Math.ceil((structureBounds.maxZ() - structureBounds.minZ() + 1) * 0.10D));

        return new BoundingBox(
                structureBounds.minX() - xPadding,
                structureBounds.minY() - yPadding,
                structureBounds.minZ() - zPadding,
                structureBounds.maxX() + xPadding,
                structureBounds.maxY() + yPadding,
                structureBounds.maxZ() + zPadding
        );
    }

    /**
     * Checks only x and z, both ends inclusive, so mobs above or below the bounds are not
     * teleported.
     */
    private static boolean isWithinRaidBounds(BoundingBox bounds, BlockPos pos) {
        return pos.getX() >= bounds.minX()
                && pos.getX() <= bounds.maxX()
                && pos.getZ() >= bounds.minZ()
                && pos.getZ() <= bounds.maxZ();
    }

    /**
     * Spans the whole build height, and adds 1 to the maximum corners because BoundingBox maxima
     * are inclusive block coordinates while AABB maxima are outer edges: x from 0 to 36 becomes 0
     * to 37.
     */
    private static AABB toHorizontalSearchBox(ServerLevel level, BoundingBox bounds) {
        return new AABB(
                bounds.minX(),
                level.getMinBuildHeight(),
                bounds.minZ(),
                bounds.maxX() + 1.0D,
                level.getMaxBuildHeight(),
                bounds.maxZ() + 1.0D
        );
    }

    /**
     * Inclusive on both ends: min 10 and max 12 give 10 + nextInt(3), that is 10, 11 or 12; a
     * reversed or empty range returns min.
     */
    private static int randomBetween(RandomSource random, int min, int max) {
        if (max <= min) {
            return min;
        }

        return min + random.nextInt(max - min + 1);
    }

    /**
     * Mutable per-raid state; only spawnedWaves and nextActionTick change after creation, both on
     * the server tick.
     */
    private static final class ActiveRaid {
        private final UUID id;
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final BoundingBox structureBounds;
        private final BoundingBox raidBounds;
        private final int maxWaves;
        private int spawnedWaves;
        /**
         * Game time in the raid's own dimension at which onServerTick next acts on this raid.
         */
        private long nextActionTick;

        private ActiveRaid(
                UUID id,
                ResourceKey<Level> dimension,
                BlockPos center,
                BoundingBox structureBounds,
                BoundingBox raidBounds,
                int maxWaves,
                long startTick
        ) {
            this.id = id;
            this.dimension = dimension;
            this.center = center;
            this.structureBounds = structureBounds;
            this.raidBounds = raidBounds;
            this.maxWaves = maxWaves;
            this.spawnedWaves = 0;
            this.nextActionTick = startTick;
        }
    }

    private static final class WaveDefinition {
        private final CountRange direwolves;
        private final float starChance;

        private WaveDefinition(CountRange direwolves, float starChance) {
            this.direwolves = direwolves;
            this.starChance = starChance;
        }

        /**
         * The wave number is clamped into the table, so wave 1 reads index 0 and any wave past the
         * end reuses the last entry; PEACEFUL uses the NORMAL table.
         */
        private static WaveDefinition forDifficulty(Difficulty difficulty, int wave) {
            WaveDefinition[] table = switch (difficulty) {
                case EASY -> EASY_WAVES;
                case HARD -> HARD_WAVES;
                default -> NORMAL_WAVES;
            };

            int index = Math.max(0, Math.min(table.length - 1, wave - 1));
            return table[index];
        }
    }

    private static final class CountRange {
        private final int min;
        private final int max;

        private CountRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Inclusive like randomBetween: the range 1 to 8 yields any count from 1 to 8 with equal
         * chance.
         */
        private int sample(RandomSource random) {
            if (max <= min) {
                return min;
            }
            return min + random.nextInt(max - min + 1);
        }

        private static CountRange of(int min, int max) {
            return new CountRange(min, max);
        }
    }

    /**
     * Tables indexed by wave number minus one; each entry gives the wolf count range and the
     * chance that one wolf becomes a star. Their lengths match maxWaves for the same difficulty.
     */
    private static final WaveDefinition[] EASY_WAVES = new WaveDefinition[]{
            new WaveDefinition(CountRange.of(1, 8), 0.000F),
            new WaveDefinition(CountRange.of(1, 8), 0.001F),
            new WaveDefinition(CountRange.of(1, 8), 0.002F),
            new WaveDefinition(CountRange.of(1, 8), 0.004F),
            new WaveDefinition(CountRange.of(1, 8), 0.008F)
    };

    private static final WaveDefinition[] NORMAL_WAVES = new WaveDefinition[]{
            new WaveDefinition(CountRange.of(1, 8), 0.000F),
            new WaveDefinition(CountRange.of(1, 10), 0.001F),
            new WaveDefinition(CountRange.of(1, 10), 0.002F),
            new WaveDefinition(CountRange.of(1, 10), 0.004F),
            new WaveDefinition(CountRange.of(1, 10), 0.008F),
            new WaveDefinition(CountRange.of(1, 10), 0.016F),
            new WaveDefinition(CountRange.of(1, 10), 0.032F)
    };

    /**
     * The tenth hard wave raises the count range to 1 to 12 and the star chance to 5 percent.
     */
    private static final WaveDefinition[] HARD_WAVES = new WaveDefinition[]{
            new WaveDefinition(CountRange.of(1, 8), 0.000F),
            new WaveDefinition(CountRange.of(1, 10), 0.001F),
            new WaveDefinition(CountRange.of(1, 10), 0.002F),
            new WaveDefinition(CountRange.of(1, 10), 0.004F),
            new WaveDefinition(CountRange.of(1, 10), 0.008F),
            new WaveDefinition(CountRange.of(1, 10), 0.016F),
            new WaveDefinition(CountRange.of(1, 10), 0.032F),
            new WaveDefinition(CountRange.of(1, 10), 0.032F),
            new WaveDefinition(CountRange.of(1, 10), 0.032F),
            new WaveDefinition(CountRange.of(1, 12), 0.050F)
    };
}
