/*
 * Runs wave-based monster raids around structures in a trigger tag. Every 20 ticks, each server
 * player standing inside such a structure is checked. A player holding the raid trigger starts an
 * ActiveRaid, which is stored in a static map; the trigger is then spent and the player gets a
 * cooldown. On each server tick the map is walked: a raid waits while its area is not
 * entity-ticking or while mobs carrying its UUID in persistent data are still alive, otherwise it
 * spawns the next wave or, after the last, pays out nearby players and is removed. Both static
 * maps are emptied when the server stops.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
public final class MonsterRaidHandler {
    /**
     * Persistent-data key holding the owning raid's UUID on each spawned mob; the wave-clear check
     * finds raid mobs only through this tag.
     */
    private static final String RAID_ID_TAG = "TrNightmareMonsterRaidId";
    /**
     * Serves both as the player check period and as the recheck delay while a raid is waiting.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Pause after a wave spawns before the raid checks again for surviving mobs.
     */
    private static final int BETWEEN_WAVES_TICKS = 60;

    /**
     * 12000 ticks is ten minutes at 20 ticks per second.
     */
    private static final int CUSTOM_OMEN_DURATION_TICKS = 12000;
    /**
     * After a raid starts, the player who triggered it cannot start another for 600 ticks of game
     * time.
     */
    private static final int TRIGGER_COOLDOWN_TICKS = 600;
    /**
     * Blocks added on X and Z around the structure when building raid bounds; it is cast to int
     * where it is used.
     */
    private static final double RAID_PADDING = 64.0;
    /**
     * Extra horizontal reach beyond the raid bounds for the players who get messages, stats and
     * rewards.
     */
    private static final double PLAYER_REWARD_PADDING = 16.0;
    /**
     * Extra reach beyond the raid bounds when counting survivors, so tagged mobs that wander up to
     * 48 blocks out still hold the wave open.
     */
    private static final double RAID_MOB_SEARCH_PADDING = 48.0;

    /**
     * Structure tag whose pieces start a raid when a player with the trigger stands inside one.
     */
    private static final TagKey<Structure> MONSTER_RAID_TRIGGER_STRUCTURES = TagKey.create(
            Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("trnightmare", "monster_raid_triggers")
    );
    /**
     * Pool drawn uniformly for ordinary spawns; an id that is not in the entity registry yields no
     * mob in spawnSingle.
     */
    private static final List<ResourceLocation> MONSTER_RAID_BASE_ENTITY_IDS = List.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "black_spider"),
            ResourceLocation.fromNamespaceAndPath("tensura", "evil_centipede"),
            ResourceLocation.fromNamespaceAndPath("tensura", "hell_moth"),
            ResourceLocation.fromNamespaceAndPath("tensura", "megalodon"),
            ResourceLocation.fromNamespaceAndPath("tensura", "slime"),
            ResourceLocation.fromNamespaceAndPath("tensura", "orc")
    );
    private static final ResourceLocation MONSTER_RAID_METAL_SLIME_ID = ResourceLocation.fromNamespaceAndPath("tensura", "metal_slime");
    private static final ResourceLocation MONSTER_RAID_ORC_LORD_ID = ResourceLocation.fromNamespaceAndPath("tensura", "orc_lord");
    private static final ResourceLocation MONSTER_RAID_ORC_DISASTER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "orc_disaster");
    private static final ResourceLocation MONSTER_RAID_SUPERMASSIVE_SLIME_ID = ResourceLocation.fromNamespaceAndPath("tensura", "supermassive_slime");

    /**
     * An entry is removed when its dimension can no longer be resolved, when its last wave is
     * cleared, or when the server stops.
     */
    private static final Map<UUID, ActiveRaid> ACTIVE_RAIDS = new HashMap<>();
    /**
     * Maps player UUID to the game time from which that player may trigger again; in this class
     * entries are removed only on server stop.
     */
    private static final Map<UUID, Long> PLAYER_TRIGGER_COOLDOWN = new HashMap<>();

    private MonsterRaidHandler() {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Raid state lives only in memory, so raids and cooldowns do not survive a restart;
        // surviving raid mobs keep their tag, but new raids get fresh UUIDs and never count them.
        ACTIVE_RAIDS.clear();
        PLAYER_TRIGGER_COOLDOWN.clear();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }

        // Uses the player's own tick count, so checks for different players can fall on different
        // server ticks.
        if (player.tickCount % CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        long now = level.getGameTime();
        // A player with no entry has no cooldown.
        if (now < PLAYER_TRIGGER_COOLDOWN.getOrDefault(player.getUUID(), 0L)) {
            return;
        }

        // An invalid start means the position is not inside any piece of a tagged structure.
        StructureStart structureStart = getTriggerStructureStart(level, player.blockPosition());
        if (!structureStart.isValid()) {
            return;
        }

        BoundingBox raidBounds = createRaidBounds(structureStart.getBoundingBox());
        // Refuses a second raid whose padded bounds overlap an existing raid in this dimension.
        if (hasNearbyActiveRaid(level, raidBounds)) {
            return;
        }

        // Without a trigger no raid starts; the omen is re-added on every check while the player
        // stays inside with Bad Omen, keeping its amplifier.
        if (!RaidTriggerUtil.hasRaidTrigger(player)) {
            // Bad Omen inside a trigger structure is mirrored as the custom monster omen
            if (player.hasEffect(MobEffects.BAD_OMEN)) {
                int amplifier = player.getEffect(MobEffects.BAD_OMEN).getAmplifier();
                player.addEffect(new MobEffectInstance(NightmareMobEffects.MONSTER_OMEN, CUSTOM_OMEN_DURATION_TICKS, amplifier));
            }
            return;
        }

        // The cooldown is measured in this level's game time.
        startRaid(level, player, structureStart);
        RaidTriggerUtil.consumeTrigger(player);
        PLAYER_TRIGGER_COOLDOWN.put(player.getUUID(), now + TRIGGER_COOLDOWN_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE_RAIDS.isEmpty()) {
            return;
        }

        // An explicit iterator lets finished or orphaned raids be removed during the loop without
        // a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, ActiveRaid>> iterator = ACTIVE_RAIDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveRaid> entry = iterator.next();
            ActiveRaid raid = entry.getValue();
            ServerLevel level = event.getServer().getLevel(raid.dimension);
            // A raid whose dimension is not loaded on the server is dropped for good.
            if (level == null) {
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            // nextActionTick starts at the creation time, so a new raid spawns its first wave on
            // the first server tick that finds its area ticking.
            if (now < raid.nextActionTick) {
                continue;
            }

            // While the raid area's entities are not ticking, its mobs cannot be found, so the
            // raid waits instead of treating the wave as cleared.
            if (!isRaidAreaEntityTicking(level, raid)) {
                raid.nextActionTick = now + CHECK_INTERVAL_TICKS;
                continue;
            }

            // Any tagged mob still inside the search box holds the raid; mobs that leave the box
            // no longer count.
            if (hasWaveMobsAlive(level, raid)) {
                raid.nextActionTick = now + CHECK_INTERVAL_TICKS;
                continue;
            }

            // After the final wave is cleared, stats, rewards, taunt clearing and the message all
            // go to the players near the bounds at this moment; then the raid is dropped.
            if (raid.spawnedWaves >= raid.maxWaves) {
                grantRaidWinStat(level, raid);
                grantRaidRewards(level, raid);
                RaidTauntHandler.clearRaidTaunts(level, raid.raidBounds);
                broadcast(level, raid, Component.translatable("trnightmare.monster_raid.complete").withStyle(ChatFormatting.GOLD));
                iterator.remove();
                continue;
            }

            // The counter is incremented before spawning, so the wave number passed on is 1-based;
            // on Easy, for example, the waves run from 1 to 5.
            raid.spawnedWaves++;
            spawnWave(level, raid);
            raid.nextActionTick = now + BETWEEN_WAVES_TICKS;
            broadcast(level, raid, Component.translatable("trnightmare.monster_raid.wave", raid.spawnedWaves, raid.maxWaves).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Difficulty fixes the wave total once here; wave sizes and mob picks read the current
     * difficulty, so a later change affects those but not the total.
     */
    private static void startRaid(ServerLevel level, ServerPlayer triggerPlayer, StructureStart structureStart) {
        BoundingBox structureBounds = structureStart.getBoundingBox();
        BoundingBox raidBounds = createRaidBounds(structureBounds);
        // The raid centre is the surface column above the middle of the structure's bounding box.
        BlockPos center = surfaceAnchor(level, structureBounds.getCenter());
        ActiveRaid raid = new ActiveRaid(UUID.randomUUID(), level.dimension(), center.immutable(), structureBounds, raidBounds, maxWaves(level.getDifficulty()), 0, level.getGameTime());
        ACTIVE_RAIDS.put(raid.id, raid);
        triggerPlayer.awardStat(Stats.CUSTOM.get(Stats.RAID_TRIGGER));
        RaidTauntHandler.applyRaidTaunt(triggerPlayer);
        broadcast(level, raid, Component.translatable("trnightmare.monster_raid.start").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Two raids conflict only when they are in the same dimension and their padded bounds
     * intersect; since both boxes carry 64 blocks of padding, structures up to about 128 blocks
     * apart horizontally can collide.
     */
    public static boolean hasNearbyActiveRaid(ServerLevel level, BoundingBox candidateBounds) {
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

    /**
     * The result is always a start object; callers use isValid to tell whether a tagged structure
     * piece contains pos.
     */
    public static StructureStart getTriggerStructureStart(ServerLevel level, BlockPos pos) {
        return level.structureManager().getStructureWithPieceAt(pos, MONSTER_RAID_TRIGGER_STRUCTURES);
    }

    private static boolean hasWaveMobsAlive(ServerLevel level, ActiveRaid raid) {
        return !getRaidMobs(level, raid).isEmpty();
    }

    /**
     * Samples the centre and the four corners of the raid bounds at the centre's height; all five
     * must be entity-ticking.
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
     * The tag must both exist and match, so mobs from other raids, or untagged mobs, are ignored.
     */
    private static boolean belongsToRaid(Mob mob, UUID raidId) {
        CompoundTag tag = mob.getPersistentData();
        return tag.hasUUID(RAID_ID_TAG) && raidId.equals(tag.getUUID(RAID_ID_TAG));
    }

    /**
     * Peaceful, or any other value, falls back to 7 waves.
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
     * Size comes from the current difficulty and the 1-based wave number; for example, Hard wave
     * 10 gives 8 + 10/2 = 13 spawn attempts, and any attempt may produce no mob.
     */
    private static void spawnWave(ServerLevel level, ActiveRaid raid) {
        WaveDefinition wave = WaveDefinition.forDifficulty(level.getDifficulty(), raid.spawnedWaves);
        int count = Math.max(1, wave.count);
        for (int i = 0; i < count; i++) {
            spawnSingle(level, raid, wave);
        }
    }

    /**
     * Tries up to 10 random positions for one mob and returns without spawning if the id is
     * unregistered, the type is not a Mob, or every position collides.
     */
    private static void spawnSingle(ServerLevel level, ActiveRaid raid, WaveDefinition wave) {
        ResourceLocation entityId = pickSpawnEntityId(level, raid, wave);
        Optional<EntityType<?>> typeOpt = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId);
        if (typeOpt.isEmpty()) {
            return;
        }
        for (int attempt = 0; attempt < 10; attempt++) {
            Entity candidate = typeOpt.get().create(level);
            if (!(candidate instanceof Mob mob)) {
                return;
            }

            BlockPos spawnPos = pickSpawnPos(level, raid, level.getRandom());
            mob.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
            // A colliding candidate is thrown away and a fresh one is created at a new position.
            if (!level.noCollision(mob, mob.getBoundingBox())) {
                mob.discard();
                continue;
            }

            // Persistence keeps raid mobs from despawning, which would otherwise make a wave read
            // as cleared.
            mob.setPersistenceRequired();
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
            mob.getPersistentData().putUUID(RAID_ID_TAG, raid.id);
            level.addFreshEntity(mob);
            return;
        }
    }

    /**
     * Rare boss swaps depend on the 1-based wave and are rolled per mob: wave 5 gives a 2% orc
     * lord on any difficulty, wave 7 gives a 1% orc disaster on Normal, and wave 10, reached only
     * on Hard, gives a 1% orc disaster.
     */
    private static ResourceLocation pickSpawnEntityId(ServerLevel level, ActiveRaid raid, WaveDefinition wave) {
        Difficulty difficulty = level.getDifficulty();
        var random = level.getRandom();

        if (raid.spawnedWaves == 5 && random.nextFloat() < 0.02F) {
            return MONSTER_RAID_ORC_LORD_ID;
        }
        if (raid.spawnedWaves == 7 && difficulty == Difficulty.NORMAL && random.nextFloat() < 0.01F) {
            return MONSTER_RAID_ORC_DISASTER_ID;
        }
        if (raid.spawnedWaves == 10 && random.nextFloat() < 0.01F) {
            return MONSTER_RAID_ORC_DISASTER_ID;
        }

        // On Hard, a slime or metal slime from the base pick turns supermassive with a 2% chance.
        ResourceLocation entityId = pickBaseSpawnEntityId(random);
        if (difficulty == Difficulty.HARD
                && isSlimeEntity(entityId)
                && random.nextFloat() < 0.02F) {
            return MONSTER_RAID_SUPERMASSIVE_SLIME_ID;
        }
        return entityId;
    }

    private static ResourceLocation pickBaseSpawnEntityId(RandomSource random) {
        if (random.nextFloat() < 0.03F) {
            return MONSTER_RAID_METAL_SLIME_ID;
        }
        // After the 3% metal slime roll, each of the six base ids has about 0.97 / 6, roughly
        // 16.2%.
        return MONSTER_RAID_BASE_ENTITY_IDS.get(random.nextInt(MONSTER_RAID_BASE_ENTITY_IDS.size()));
    }

    private static boolean isSlimeEntity(ResourceLocation entityId) {
        return MONSTER_RAID_METAL_SLIME_ID.equals(entityId)
                || ResourceLocation.fromNamespaceAndPath("tensura", "slime").equals(entityId);
    }

    /**
     * nextInt(33) returns 0..32, so the offsets span -16..16, a 33 by 33 square around the centre;
     * Y is the motion-blocking surface, at least one above the minimum build height.
     */
    private static BlockPos pickSpawnPos(ServerLevel level, ActiveRaid raid, RandomSource random) {
        int x = raid.center.getX() + random.nextInt(33) - 16;
        int z = raid.center.getZ() + random.nextInt(33) - 16;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        return new BlockPos(x, Math.max(level.getMinBuildHeight() + 1, y), z);
    }

    /**
     * Pads 64 blocks on X and Z and 16 blocks on Y; for example, a structure spanning X 100..140
     * becomes 36..204.
     */
    public static BoundingBox createRaidBounds(BoundingBox structureBounds) {
        return new BoundingBox(
                structureBounds.minX() - (int) RAID_PADDING,
                structureBounds.minY() - 16,
                structureBounds.minZ() - (int) RAID_PADDING,
                structureBounds.maxX() + (int) RAID_PADDING,
                structureBounds.maxY() + 16,
                structureBounds.maxZ() + (int) RAID_PADDING
        );
    }

    /**
     * Ignoring leaves keeps the anchor on the ground under tree canopies rather than on top of
     * them.
     */
    private static BlockPos surfaceAnchor(ServerLevel level, BlockPos center) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX(), center.getZ());
        return new BlockPos(center.getX(), Math.max(level.getMinBuildHeight() + 1, y), center.getZ());
    }

    /**
     * The full-height box means vertical distance never excludes a tagged mob.
     */
    private static List<Mob> getRaidMobs(ServerLevel level, ActiveRaid raid) {
        return level.getEntitiesOfClass(Mob.class,
                toHorizontalSearchBox(level, raid.raidBounds).inflate(RAID_MOB_SEARCH_PADDING),
                mob -> belongsToRaid(mob, raid.id));
    }

    private static void grantRaidWinStat(ServerLevel level, ActiveRaid raid) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            player.awardStat(Stats.CUSTOM.get(Stats.RAID_WIN));
        }
    }

    /**
     * Each nearby player gets a separate roll from the level's random source.
     */
    private static void grantRaidRewards(ServerLevel level, ActiveRaid raid) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            RaidRewardTables.grant(player, RaidRewardTables.MONSTER_RAID, level.getRandom());
        }
    }

    private static void broadcast(ServerLevel level, ActiveRaid raid, Component message) {
        for (ServerPlayer player : getNearbyPlayers(level, raid)) {
            player.displayClientMessage(message, false);
        }
    }

    /**
     * Recomputed on every call, so each broadcast or payout covers whoever is in the full-height
     * column of the bounds plus 16 blocks at that moment.
     */
    private static List<ServerPlayer> getNearbyPlayers(ServerLevel level, ActiveRaid raid) {
        return level.getEntitiesOfClass(ServerPlayer.class, toHorizontalSearchBox(level, raid.raidBounds).inflate(PLAYER_REWARD_PADDING));
    }

    // Spans the full build height so the vertical extent of the raid bounds is ignored
    private static AABB toHorizontalSearchBox(ServerLevel level, BoundingBox bounds) {
        // BoundingBox maximums are inclusive block coordinates, so 1.0 is added to reach the far
        // face of the last block.
        return new AABB(
                bounds.minX(),
                level.getMinBuildHeight(),
                bounds.minZ(),
                bounds.maxX() + 1.0,
                level.getMaxBuildHeight(),
                bounds.maxZ() + 1.0
        );
    }

    /**
     * Wave size is a base of 4, 6 or 8 for Easy, Normal or Hard plus waveNumber / 2 with integer
     * division; for example, Normal wave 3 gives 6 + 1 = 7.
     */
    private record WaveDefinition(int count) {
        private static WaveDefinition forDifficulty(Difficulty difficulty, int waveNumber) {
            return switch (difficulty) {
                case EASY -> new WaveDefinition(Math.max(1, 4 + (waveNumber / 2)));
                case NORMAL -> new WaveDefinition(Math.max(1, 6 + (waveNumber / 2)));
                case HARD -> new WaveDefinition(Math.max(1, 8 + (waveNumber / 2)));
                default -> new WaveDefinition(Math.max(1, 6 + waveNumber / 2));
            };
        }
    }

    /**
     * Per-raid state owned by ACTIVE_RAIDS; only the tick handlers in this class read or change
     * it.
     */
    private static final class ActiveRaid {
        private final UUID id;
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final BoundingBox structureBounds;
        private final BoundingBox raidBounds;
        private final int maxWaves;
        /**
         * Counts the waves spawned so far, starting at 0, and also serves as the 1-based number of
         * the wave currently alive.
         */
        private int spawnedWaves;
        /**
         * The game time at which the server tick next acts on this raid.
         */
        private long nextActionTick;

        private ActiveRaid(UUID id, ResourceKey<Level> dimension, BlockPos center, BoundingBox structureBounds, BoundingBox raidBounds, int maxWaves, int spawnedWaves, long nextActionTick) {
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
