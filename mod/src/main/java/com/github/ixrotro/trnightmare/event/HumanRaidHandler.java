/*
 * Starts and runs timed raids of hostile human mobs around certain structures. Once every 20
 * ticks, a player with the FALMUTH_OMEN effect who stands inside a structure from the trigger tag,
 * is off cooldown, and is not inside an existing raid's padded area starts a raid. After that,
 * onServerTick advances each raid on its own schedule. It spawns a wave of mobs marked with the
 * raid's id, waits until no marked mob is found, and repeats up to a difficulty-based wave count.
 * When the last wave is cleared it grants stats and rewards to nearby players and drops the raid.
 * The two static maps carry all raid and cooldown state between the player-tick and server-tick
 * handlers, and both are emptied when the server stops.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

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
public final class HumanRaidHandler {
    /**
     * Persistent-data key holding the raid UUID on every spawned mob; belongsToRaid relies only on
     * this tag to decide which mobs still count toward the current wave.
     */
    private static final String RAID_ID_TAG = "TrNightmareHumanRaidId";
    /**
     * Used both as the per-player check period (tickCount modulo 20) and as the delay before a
     * raid is polled again while mobs are alive or the area is not ticking.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Delay after a wave spawns before the raid first checks whether that wave is cleared.
     */
    private static final int BETWEEN_WAVES_TICKS = 60;
    /**
     * Game-time ticks a player must wait after starting a raid before the omen can start another
     * one.
     */
    private static final int TRIGGER_COOLDOWN_TICKS = 600;
    /**
     * Horizontal padding in blocks added to each side of the structure box; it is cast to int, so
     * 64 blocks.
     */
    private static final double RAID_PADDING = 64.0D;
    /**
     * Extra horizontal margin around the raid bounds when looking for players to message, reward
     * or credit.
     */
    private static final double PLAYER_REWARD_PADDING = 16.0D;
    /**
     * Extra horizontal margin around the raid bounds when searching for this raid's mobs, so mobs
     * that stray a little past the bounds still keep a wave alive.
     */
    private static final double RAID_MOB_SEARCH_PADDING = 48.0D;
    /**
     * Structures in this tag are the only places where the omen can start a raid.
     */
    private static final TagKey<Structure> HUMAN_RAID_TRIGGER_STRUCTURES = TagKey.create(
            Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "human_raid_triggers")
    );
    /**
     * Default spawn pool, used whenever the otherworlder roll in pickSpawnEntityId fails.
     */
    private static final List<ResourceLocation> HUMAN_RAID_KNIGHT_IDS = List.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "falmuth_knight")
    );
    private static final List<ResourceLocation> HUMAN_RAID_OTHERWORLDER_IDS = List.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "folgen"),
            ResourceLocation.fromNamespaceAndPath("tensura", "kirara_mizutani"),
            ResourceLocation.fromNamespaceAndPath("tensura", "kyoya_tachibana"),
            ResourceLocation.fromNamespaceAndPath("tensura", "mai_furuki"),
            ResourceLocation.fromNamespaceAndPath("tensura", "mark_lauren"),
            ResourceLocation.fromNamespaceAndPath("tensura", "shinji_tanimura"),
            ResourceLocation.fromNamespaceAndPath("tensura", "shin_ryusei"),
            ResourceLocation.fromNamespaceAndPath("tensura", "shogo_taguchi")
    );
    /**
     * Only reachable on the final wave, after both the otherworlder roll and the special roll
     * succeed.
     */
    private static final List<ResourceLocation> HUMAN_RAID_SPECIAL_OTHERWORLDER_IDS = List.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "shizu"),
            ResourceLocation.fromNamespaceAndPath("tensura", "hinata_sakaguchi")
    );
    /**
     * Active raids keyed by raid id; onServerTick removes entries through its iterator while it
     * loops.
     */
    private static final Map<UUID, ActiveRaid> ACTIVE_RAIDS = new HashMap<>();
    /**
     * Player UUID mapped to the game time at which that player may trigger again; entries are only
     * added in onPlayerTick and only removed by the clear on server stop.
     */
    private static final Map<UUID, Long> PLAYER_TRIGGER_COOLDOWN = new HashMap<>();

    private HumanRaidHandler() {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so clearing them keeps raids and cooldowns from one server from
        // carrying into the next server started in the same process.
        ACTIVE_RAIDS.clear();
        PLAYER_TRIGGER_COOLDOWN.clear();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Each player's own tickCount sets the phase, so checks for different players are spread
        // across ticks rather than all running on one tick.
        if (player.level().isClientSide() || player.tickCount % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        if (!player.hasEffect(NightmareMobEffects.FALMUTH_OMEN)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        long now = level.getGameTime();
        // A player with no entry gets the default of 0 and is never blocked.
        if (now < PLAYER_TRIGGER_COOLDOWN.getOrDefault(player.getUUID(), 0L)) {
            return;
        }

        // Only a position inside one of the tagged structure's pieces counts; otherwise an invalid
        // start comes back and the next check rejects it.
        StructureStart structureStart = getTriggerStructureStart(level, player.blockPosition());
        if (!structureStart.isValid()) {
            return;
        }

        // The candidate box is padded exactly as startRaid pads it, so the overlap test stops a
        // second raid on the same structure or on one whose padded area meets an existing raid.
        BoundingBox raidBounds = createRaidBounds(structureStart.getBoundingBox());
        if (hasNearbyActiveRaid(level, raidBounds)) {
            return;
        }

        startRaid(level, player, structureStart);
        RaidTriggerUtil.consumeTrigger(player);
        // The cooldown is set only after a raid has actually started; any earlier return leaves
        // the player free to try again on the next check.
        PLAYER_TRIGGER_COOLDOWN.put(player.getUUID(), now + TRIGGER_COOLDOWN_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE_RAIDS.isEmpty()) {
            return;
        }

        // An explicit iterator lets finished raids and raids whose dimension is gone be removed
        // during the loop without a concurrent-modification error.
        Iterator<Map.Entry<UUID, ActiveRaid>> iterator = ACTIVE_RAIDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveRaid> entry = iterator.next();
            ActiveRaid raid = entry.getValue();
            ServerLevel level = event.getServer().getLevel(raid.dimension);
            if (level == null) {
                iterator.remove();
                continue;
            }

            // Each raid is timed against the game time of its own dimension.
            long now = level.getGameTime();
            if (now < raid.nextActionTick) {
                continue;
            }

            // While the raid area's entities are not ticking, its mobs cannot be found, so the
            // raid waits instead of treating the wave as cleared.
            if (!isRaidAreaEntityTicking(level, raid)) {
                raid.nextActionTick = now + CHECK_INTERVAL_TICKS;
                continue;
            }

            // A wave counts as cleared only when no mob carrying this raid's id is inside the
            // search box; marked mobs outside it count as gone.
            if (hasWaveMobsAlive(level, raid)) {
                raid.nextActionTick = now + CHECK_INTERVAL_TICKS;
                continue;
            }

            // This check runs only after the alive check, so completion waits until the last wave
            // is cleared; on HARD, wave 10 spawns, and only once it is empty does 10 >= 10 end the
            // raid.
            if (raid.spawnedWaves >= raid.maxWaves) {
                grantRaidWinStat(level, raid);
                grantRaidRewards(level, raid);
                RaidTauntHandler.clearRaidTaunts(level, raid.raidBounds);
                broadcast(level, raid, Component.translatable("trnightmare.human_raid.complete").withStyle(ChatFormatting.GOLD));
                iterator.remove();
                continue;
            }

            // The counter is raised before spawning, so waves are numbered 1 to maxWaves, and
            // spawnWave reads the new value for wave size and for the final-wave test.
            raid.spawnedWaves++;
            spawnWave(level, raid);
            // If every spawn attempt fails, the next check after this delay finds no mobs and
            // moves straight to the next wave.
            raid.nextActionTick = now + BETWEEN_WAVES_TICKS;
            broadcast(
                    level,
                    raid,
                    Component.translatable("trnightmare.human_raid.wave", raid.spawnedWaves, raid.maxWaves).withStyle(ChatFormatting.RED)
            );
        }
    }

    /**
     * The raid begins with nextActionTick equal to the current time, so the first wave spawns on
     * the next server tick once the area is entity-ticking. Only the triggering player receives
     * the trigger stat and the taunt.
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
                0,
                level.getGameTime()
        );
        ACTIVE_RAIDS.put(raid.id, raid);
        triggerPlayer.awardStat(Stats.CUSTOM.get(Stats.RAID_TRIGGER));
        RaidTauntHandler.applyRaidTaunt(triggerPlayer);
        broadcast(level, raid, Component.translatable("trnightmare.human_raid.start").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Only raids in the same dimension are compared, so an overlapping box in another dimension
     * does not block a start.
     */
    private static boolean hasNearbyActiveRaid(ServerLevel level, BoundingBox candidateBounds) {
        for (ActiveRaid raid : ACTIVE_RAIDS.values()) {
            if (!raid.dimension.equals(level.dimension())) {
                continue;
            }
            if (raid.raidBounds.intersects(candidateBounds)) {
                return true;
            }
        }
        return false;
    }

    private static StructureStart getTriggerStructureStart(ServerLevel level, BlockPos pos) {
        return level.structureManager().getStructureWithPieceAt(pos, HUMAN_RAID_TRIGGER_STRUCTURES);
    }

    private static boolean hasWaveMobsAlive(ServerLevel level, ActiveRaid raid) {
        return !getRaidMobs(level, raid).isEmpty();
    }

    /**
     * Checks the surface centre and the four horizontal corners of the raid bounds at the centre's
     * height, and needs all five to be entity-ticking; points between the corners are not sampled.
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

    private static boolean belongsToRaid(Mob mob, UUID raidId) {
        CompoundTag tag = mob.getPersistentData();
        // hasUUID is checked first, so mobs without the tag are rejected before the UUID is read.
        return tag.hasUUID(RAID_ID_TAG) && raidId.equals(tag.getUUID(RAID_ID_TAG));
    }

    private static int maxWaves(Difficulty difficulty) {
        // The default branch covers PEACEFUL, which gets the NORMAL wave count.
        return switch (difficulty) {
            case EASY -> 5;
            case NORMAL -> 7;
            case HARD -> 10;
            default -> 7;
        };
    }

    private static void spawnWave(ServerLevel level, ActiveRaid raid) {
        WaveDefinition wave = WaveDefinition.forDifficulty(level.getDifficulty(), raid.spawnedWaves);
        int count = wave.countRangeSample(level.getRandom());
        for (int i = 0; i < count; i++) {
            // spawnedWaves has already been raised, so this flag is true only for the wave
            // numbered maxWaves.
            spawnSingle(level, raid, wave, raid.spawnedWaves == raid.maxWaves);
        }
    }

    /**
     * Makes up to 10 attempts, each with a fresh entity at a new random position. A colliding
     * attempt is discarded and retried, so after 10 failures that mob is skipped and the wave is
     * smaller. An unknown id, or a type that is not a Mob, spawns nothing.
     */
    private static void spawnSingle(ServerLevel level, ActiveRaid raid, WaveDefinition wave, boolean finalWave) {
        ResourceLocation entityId = pickSpawnEntityId(level.getRandom(), wave, finalWave);
        Optional<EntityType<?>> typeOpt = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId);
        if (typeOpt.isEmpty()) {
            return;
        }

        for (int attempt = 0; attempt < 10; attempt++) {
            Entity entity = typeOpt.get().create(level);
            if (!(entity instanceof Mob mob)) {
                return;
            }

            BlockPos spawnPos = pickSpawnPos(level, raid, level.getRandom());
            mob.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
            if (!level.noCollision(mob, mob.getBoundingBox())) {
                mob.discard();
                continue;
            }

            // Persistence keeps the mob from despawning during the raid. The raid tag is written
            // before addFreshEntity, so the mob is found from the very first alive check.
            mob.setPersistenceRequired();
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
            mob.getPersistentData().putUUID(RAID_ID_TAG, raid.id);
            level.addFreshEntity(mob);
            return;
        }
    }

    /**
     * On NORMAL, a mob is an otherworlder 8% of the time. On the final wave, 2% of those become
     * special, which is 0.16% per mob; every other roll gives a knight.
     */
    private static ResourceLocation pickSpawnEntityId(RandomSource random, WaveDefinition wave, boolean finalWave) {
        if (random.nextFloat() < wave.otherworlderChance) {
            if (finalWave && random.nextFloat() < wave.specialOtherworlderChance) {
                return HUMAN_RAID_SPECIAL_OTHERWORLDER_IDS.get(random.nextInt(HUMAN_RAID_SPECIAL_OTHERWORLDER_IDS.size()));
            }
            return HUMAN_RAID_OTHERWORLDER_IDS.get(random.nextInt(HUMAN_RAID_OTHERWORLDER_IDS.size()));
        }
        return HUMAN_RAID_KNIGHT_IDS.get(random.nextInt(HUMAN_RAID_KNIGHT_IDS.size()));
    }

    private static BlockPos pickSpawnPos(ServerLevel level, ActiveRaid raid, RandomSource random) {
        // nextInt(33) - 16 gives an offset from -16 to +16 around the centre, whatever the
        // structure's size.
        int x = raid.center.getX() + random.nextInt(33) - 16;
        int z = raid.center.getZ() + random.nextInt(33) - 16;
        // MOTION_BLOCKING counts leaves, so mobs can be placed on top of tree canopies, unlike the
        // leaf-free centre anchor. The clamp keeps Y at least one above the minimum build height.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        return new BlockPos(x, Math.max(level.getMinBuildHeight() + 1, y), z);
    }

    /**
     * Example: a structure spanning X 100 to 140 and Y 60 to 80 gives raid bounds X 36 to 204 and
     * Y 44 to 96.
     */
    private static BoundingBox createRaidBounds(BoundingBox structureBounds) {
        return new BoundingBox(
                structureBounds.minX() - (int) RAID_PADDING,
                structureBounds.minY() - 16,
                structureBounds.minZ() - (int) RAID_PADDING,
                structureBounds.maxX() + (int) RAID_PADDING,
                structureBounds.maxY() + 16,
                structureBounds.maxZ() + (int) RAID_PADDING
        );
    }

    private static BlockPos surfaceAnchor(ServerLevel level, BlockPos center) {
        // The NO_LEAVES heightmap places the anchor on the ground under any trees instead of on
        // their canopy.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX(), center.getZ());
        return new BlockPos(center.getX(), Math.max(level.getMinBuildHeight() + 1, y), center.getZ());
    }

    private static List<Mob> getRaidMobs(ServerLevel level, ActiveRaid raid) {
        // The search box covers the full build height, so marked mobs that fly up or fall down are
        // still found if they stay within the horizontal bounds plus 48 blocks.
        return level.getEntitiesOfClass(
                Mob.class,
                toHorizontalSearchBox(level, raid.raidBounds).inflate(RAID_MOB_SEARCH_PADDING),
                mob -> belongsToRaid(mob, raid.id)
        );
    }

    private static void grantRaidWinStat(ServerLevel level, ActiveRaid raid) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            player.awardStat(Stats.CUSTOM.get(Stats.RAID_WIN));
        }
    }

    private static void grantRaidRewards(ServerLevel level, ActiveRaid raid) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            RaidRewardTables.grant(player, RaidRewardTables.HUMAN_RAID, level.getRandom());
        }
    }

    private static void broadcast(ServerLevel level, ActiveRaid raid, Component message) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            player.displayClientMessage(message, false);
        }
    }

    private static List<ServerPlayer> getNearbyPlayers(ServerLevel level, ActiveRaid raid) {
        // Players are searched over the full build height within the raid bounds plus 16 blocks.
        // Stats, rewards and messages each repeat this search, so each one goes to whoever is
        // inside at that moment.
        return level.getEntitiesOfClass(ServerPlayer.class, toHorizontalSearchBox(level, raid.raidBounds).inflate(PLAYER_REWARD_PADDING));
    }

    private static AABB toHorizontalSearchBox(ServerLevel level, BoundingBox bounds) {
        // BoundingBox maxima are inclusive block coordinates; adding 1 makes the AABB cover the
        // whole last block.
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
     * The mob cap grows by one every two waves: on NORMAL, wave 1 gives 6, wave 4 gives 8 and wave
     * 7 gives 9. The default branch gives PEACEFUL the NORMAL values.
     */
    private record WaveDefinition(int count, float otherworlderChance, float specialOtherworlderChance) {
        private static WaveDefinition forDifficulty(Difficulty difficulty, int waveNumber) {
            return switch (difficulty) {
                case EASY -> new WaveDefinition(Math.max(4, 4 + waveNumber / 2), 0.05F, 0.01F);
                case NORMAL -> new WaveDefinition(Math.max(6, 6 + waveNumber / 2), 0.08F, 0.02F);
                case HARD -> new WaveDefinition(Math.max(8, 8 + waveNumber / 2), 0.12F, 0.03F);
                default -> new WaveDefinition(Math.max(6, 6 + waveNumber / 2), 0.08F, 0.02F);
            };
        }

        private int countRangeSample(RandomSource random) {
            // Picks a uniform count from 1 to count, for example 1 to 8 when count is 8; count is
            // at least 4 here, so the nextInt bound is always positive.
            return Math.max(1, random.nextInt(this.count) + 1);
        }
    }

    /**
     * Only spawnedWaves and nextActionTick change after creation; onServerTick advances both while
     * the raid is active.
     */
    private static final class ActiveRaid {
        private final UUID id;
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final BoundingBox structureBounds;
        private final BoundingBox raidBounds;
        private final int maxWaves;
        private int spawnedWaves;
        private long nextActionTick;

        private ActiveRaid(
                UUID id,
                ResourceKey<Level> dimension,
                BlockPos center,
                BoundingBox structureBounds,
                BoundingBox raidBounds,
                int maxWaves,
                int spawnedWaves,
                long nextActionTick
        ) {
            this.id = id;
            this.dimension = dimension;
            this.center = center;
            this.structureBounds = structureBounds;
            this.raidBounds = raidBounds;
            this.maxWaves = maxWaves;
            this.spawnedWaves = spawnedWaves;
            this.nextActionTick = nextActionTick;
        }
    }
}
