/*
 * Runs two kinds of world events from the server tick: calamity raids, which move one army through
 * countdown, waves, boss and march phases around a single site, and calamity nights, which ring
 * each fighter in one dimension with raiders until the day rolls over. Every 100 ticks the
 * scheduler may roll new runs. Every 20 ticks each run's update advances its phase and its
 * bossbar, and every 5 ticks one of eight UUID buckets of raiders is steered and stuck raiders
 * dig. A raider carries its event's UUID in persistent data, and the event's raiders map must list
 * it too; the join, death, damage, targeting and explosion handlers keep the two in step. The
 * static adopting field links spawnRaider to onJoin while a raider is being prepared.
 */
package com.github.ixrotro.trnightmare.feature.worldraid;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.world.WorldRaidConfig;
import com.github.ixrotro.trnightmare.feature.content.ContentGroups;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The two world-wide threats, end to end.
 *
 * <p>Calamity raids announce a landing site and count down, then land, run their waves, raise a
 * boss with an escort and, when not beaten within the time limit, march on the nearest nation
 * claim or fighter until they are beaten or withdraw.  Damage and kills on raiders are tracked as
 * contributions; the rewards follow each player's share, the top contributor being the champion.
 *
 * <p>Calamity nights last one night in a dimension: hostile mobs there are buffed, waves spawn
 * around each fighter, captains come after midnight from the configured tier, and sleeping can be
 * blocked.  Participants are rewarded at dawn.
 *
 * <p>Event records live in {@link WorldRaidData}; transient state hangs off the event
 * ({@link WorldRaidEvent.Runtime}).  At most one calamity runs at a time; nights run per dimension.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class WorldRaids {
    /** Persistent-data tag on raider mobs: the UUID of their {@link WorldRaidEvent}. */
    public static final String TAG = "trnightmare_world_raid";

    /** Ticket type for the loaded region around each active raid. */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("trnightmare_world_raid",
            Comparator.comparingLong(ChunkPos::toLong));

    /**
     * Ids of the attribute modifiers this class owns. The two RAID ids are permanent modifiers
     * that empower adds or replaces by id, so enlisting a mob twice does not stack them. The four
     * NIGHT ids are transient modifiers that applyNightBuff adds only when absent and that
     * removeNightBuff strips by id when a night ends.
     */
    private static final ResourceLocation RAID_HEALTH = id("world_raid_health");
    private static final ResourceLocation RAID_DAMAGE = id("world_raid_damage");
    private static final ResourceLocation NIGHT_HEALTH = id("calamity_night_health");
    private static final ResourceLocation NIGHT_DAMAGE = id("calamity_night_damage");
    private static final ResourceLocation NIGHT_ARMOR = id("calamity_night_armor");
    private static final ResourceLocation NIGHT_SPEED = id("calamity_night_speed");

    /** Steering cadence: one UUID bucket is steered every slice. */
    private static final int STEER_SLICE_TICKS = 5;
    /**
     * Bucket count for steering: with a 5-tick slice, a given bucket comes round every 40 ticks,
     * so each raider is steered about every two seconds. A raider's bucket is the floor modulus of
     * its UUID hash, so it stays in the same bucket for its whole life.
     */
    private static final int STEER_BUCKETS = 8;
    /** Raider count above which roster mobs no longer join a raid on their own. */
    private static final int MAX_RAIDERS = 160;
    /** Distance at which a raider may pick a new target (anchored players: 96). */
    private static final double AGGRO_RANGE = 40.0;
    /** Target search range for the boss. */
    private static final double BOSS_AGGRO_RANGE = 64.0;
    /** A missing raider reference (beyond simulation range) survives this long before pruning. */
    private static final long LOST_TICKS = 1200L;
    /** A vanished boss is only reported dead after this long without being heard from. */
    private static final long BOSS_MISSING_TICKS = 1200L;
    /**
     * Delay before pickMarchGoal runs a full goal search again: 600 ticks, or 30 seconds at the
     * standard 20 ticks per second.
     */
    private static final long MARCH_RETARGET_TICKS = 600L;
    /**
     * Blocks covered by one teleport in step(), used for marching raiders that are far from the
     * goal with no fighter near.
     */
    private static final double MARCH_STEP = 8.0;

    /** Set while a raider is being spawned: mobs joining during that spawn adopt the event. */
    @Nullable
    private static WorldRaidEvent adopting;

    /** Outcome of a start attempt: the event on success, a localised reason on failure. */
    public record Result(@Nullable WorldRaidEvent event, @Nullable Component error) {
        /**
         * Success carries the event and a null error; callers such as rollCalamity test the error
         * to tell the two outcomes apart.
         */
        static Result ok(WorldRaidEvent event) { return new Result(event, null); }

        /**
         * Failure turns a translation key into the message and leaves the event null.
         */
        static Result fail(String key) {
            return new Result(null, Component.translatable(key));
        }
    }

    /** Where a calamity lands and the player it was picked around. */
    private record Site(BlockPos pos, @Nullable ServerPlayer anchor) {}

    /**
     * VICTORY announces the winners, rewards and starts the cooldown; WITHDRAW only announces and
     * starts the cooldown; CANCELLED only announces. finishCalamity runs cleanup after every one
     * of them.
     */
    private enum End { VICTORY, WITHDRAW, CANCELLED }

    /**
     * Static members only; never instantiated.
     */
    private WorldRaids() {
    }

    /**
     * Every id made here lives in the trnightmare namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    static WorldRaidConfig cfg() {
        return WorldRaidConfig.get();
    }

    public static WorldRaidData data(MinecraftServer server) {
        return WorldRaidData.get(server);
    }

    /**
     * Checks only that the tag is present, not that its event still exists; eventOf and onJoin
     * check the tag against the stored records.
     */
    public static boolean isRaider(Entity entity) {
        return entity.getPersistentData().hasUUID(TAG);
    }

    /**
     * Both entities must carry the tag and the two UUIDs must match; an untagged entity is never
     * in the same event, so onChangeTarget and onDetonate spare only fellow members of one run.
     */
    static boolean sameEvent(Entity a, Entity b) {
        CompoundTag ta = a.getPersistentData();
        CompoundTag tb = b.getPersistentData();
        return ta.hasUUID(TAG) && tb.hasUUID(TAG) && ta.getUUID(TAG).equals(tb.getUUID(TAG));
    }

    /**
     * Null both for untagged entities and for tagged ones whose event record is gone, for example
     * after the run finished.
     */
    @Nullable
    static WorldRaidEvent eventOf(MinecraftServer server, Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return !tag.hasUUID(TAG) ? null : data(server).event(tag.getUUID(TAG));
    }

    /** Rosters and boss pools only hold ids the feature gate lets through. */
    @Nullable
    static EntityType<?> resolve(String id) {
        // tryParse yields null for a malformed id. The containsKey check comes first so that an
        // unknown id is not resolved to the entity registry's default entry.
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
        // Types turned off by the content groups are treated exactly like unknown ids, so rosters
        // and boss pools silently skip them.
        return ContentGroups.entityDisabled(type) ? null : type;
    }

    /**
     * Fighters are living players who are neither spectators nor in creative mode. Night waves,
     * tier and headcount for nights, and the minimum-player gates of both rolls use this list.
     */
    static List<ServerPlayer> fighters(ServerLevel level) {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && !player.isCreative()) list.add(player);
        }
        return list;
    }

    /**
     * Distance is horizontal only: the centre is compared at the player's own Y, so height never
     * excludes anyone. Creative players count here, unlike in fighters().
     */
    static List<ServerPlayer> playersNear(ServerLevel level, BlockPos pos, double radius) {
        List<ServerPlayer> list = new ArrayList<>();
        Vec3 center = Vec3.atCenterOf(pos);
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()
                    && player.position().distanceToSqr(center.x, player.getY(), center.z) <= radius * radius) {
                list.add(player);
            }
        }
        return list;
    }

    /** Tier tied to players' EP strength: the strongest member sets the bar. */
    public static int tierFor(List<ServerPlayer> players) {
        // The highest max EP among the players picks the tier: each of the first five thresholds
        // it meets raises the tier to that index plus one, so with thresholds 1000 and 5000 a best
        // of 6000 gives tier 2. With playersPerTierBonus 2, five players add (5 - 1) / 2 = 2,
        // giving tier 4. The result is clamped to 1..5. An empty list leaves best at 0 and the
        // tier at 1 unless a threshold is 0 or lower.
        WorldRaidConfig cfg = cfg();
        double best = 0.0;
        for (ServerPlayer player : players) best = Math.max(best, EnergyHelper.getMaxEP(player));
        int tier = 1;
        List<? extends Number> thresholds = cfg.tierEpThresholds;
        // The thresholds need not be sorted: the last index that passes sets the tier, and only
        // the first five are read.
        for (int i = 0; i < Math.min(5, thresholds.size()); i++) {
            if (best >= thresholds.get(i).doubleValue()) tier = i + 1;
        }
        if (cfg.playersPerTierBonus > 0 && players.size() > 1) {
            tier += (players.size() - 1) / cfg.playersPerTierBonus;
        }
        return Mth.clamp(tier, 1, 5);
    }

    /** Headcount multiplier applied to the size of a raid: 1.0 for a solo player. */
    static double countMultiplier(int players) {
        // With countPerExtraPlayer 0.25, four players give 1 + 0.25 × 3 = 1.75, which is then
        // capped by maxCountMultiplier (never below 1). A headcount of 0 or 1 gives 1.0.
        WorldRaidConfig cfg = cfg();
        return Mth.clamp(1.0 + cfg.countPerExtraPlayer * Math.max(0, players - 1),
                1.0, Math.max(1.0, cfg.maxCountMultiplier));
    }

    /**
     * Weighted roll over the enabled factions (disabled, weight <= 0: excluded).  The calamity
     * faction joins scheduled raids only from the configured tier; nights and manual starts
     * always allow it.
     */
    @Nullable
    static WorldRaidFaction rollFaction(RandomSource random, int tier, boolean scheduled, boolean night) {
        // Two passes over the factions in declaration order: the first stores each faction's
        // weight, the second walks the roll down through them. With weights 3, 1, 0, 2 the total
        // is 6; a roll of 4 goes to 1, then 0, stays 0 on the zero weight and then drops to -2, so
        // the fourth faction wins. A faction with weight 0 can never be picked, because only a
        // positive subtraction can push the roll below zero.
        WorldRaidConfig cfg = cfg();
        int[] weights = new int[WorldRaidFaction.values().length];
        int total = 0;
        for (WorldRaidFaction faction : WorldRaidFaction.values()) {
            boolean enabled;
            int weight;
            // Every faction other than the three named ones takes the default branch, which holds
            // the calamity faction's tier gate.
            switch (faction) {
                case ORC -> { enabled = cfg.orcEnabled; weight = cfg.orcWeight; }
                case DAEMON -> { enabled = cfg.daemonEnabled; weight = cfg.daemonWeight; }
                case HOLY -> { enabled = cfg.holyEnabled; weight = cfg.holyWeight; }
                default -> {
                    enabled = cfg.calamityEnabled
                            && (night || !scheduled || tier >= cfg.calamityBeastMinTier);
                    weight = cfg.calamityWeight;
                }
            }
            // A disabled faction or a negative weight counts as 0.
            int w = enabled ? Math.max(0, weight) : 0;
            weights[faction.ordinal()] = w;
            total += w;
        }
        // With nothing enabled there is no faction; the callers report no_faction.
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        for (WorldRaidFaction faction : WorldRaidFaction.values()) {
            roll -= weights[faction.ordinal()];
            if (roll < 0) return faction;
        }
        // Reached only if the loop ends without a pick. Because roll is below total, the running
        // value always drops below zero by the last positive weight.
        return null;
    }

    public static Component factionName(WorldRaidFaction faction) {
        return Component.translatable(faction.langKey());
    }

    public static Component tierName(int tier) {
        String[] roman = {"I", "II", "III", "IV", "V"};
        return Component.translatable("trnightmare.worldraid.tier", roman[Mth.clamp(tier, 1, 5) - 1]);
    }

    /**
     * Only the three vanilla dimensions have translations; any other dimension shows its raw id.
     */
    public static Component dimensionName(ResourceKey<Level> key) {
        if (key.equals(Level.OVERWORLD)) return Component.translatable("trnightmare.worldraid.dimension.overworld");
        if (key.equals(Level.NETHER)) return Component.translatable("trnightmare.worldraid.dimension.nether");
        if (key.equals(Level.END)) return Component.translatable("trnightmare.worldraid.dimension.end");
        return Component.literal(key.location().toString());
    }

    /** Remaining-time clock (m:ss) for the bossbar and status lines. */
    static String clock(long ticks) {
        // Whole seconds by integer division, with negatives shown as 0:00. For example, 1250 ticks
        // is 62 seconds, which prints as 1:02.
        long seconds = Math.max(0L, ticks / 20L);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    static void broadcast(MinecraftServer server, Component message) {
        server.getPlayerList().broadcastSystemMessage(message, false);
    }

    /**
     * Sets the title timing (fade in 10, stay 70 and fade out 20 ticks) before the texts, so the
     * title uses this timing.
     */
    static void title(ServerPlayer player, Component title, Component subtitle) {
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
        player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
    }

    /**
     * Builds the key without checking that the dimension exists; callers resolve it with
     * server.getLevel and handle null.
     */
    @Nullable
    static ResourceKey<Level> dimensionKey(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null ? null : ResourceKey.create(Registries.DIMENSION, key);
    }

    // ======================================================================================
    // Calamity sites
    // ======================================================================================

    /** A random player and a random angle/distance from them; ocean, river and spawn-protected spots rejected. */
    @Nullable
    private static Site pickSite(ServerLevel level, RandomSource random) {
        // Spectators cannot anchor a site, but creative players can.
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) if (!player.isSpectator()) players.add(player);
        if (players.isEmpty()) return null;
        WorldRaidConfig cfg = cfg();
        // The minimum distance is at least 16 and the maximum at least min + 1, so the nextInt
        // bound below is always positive.
        int min = Math.max(16, cfg.minDistance);
        int max = Math.max(min + 1, cfg.maxDistance);
        Site fallback = null;
        // Up to 24 tries, each with a freshly chosen anchor player, angle and distance.
        for (int attempt = 0; attempt < 24; attempt++) {
            ServerPlayer anchor = players.get(random.nextInt(players.size()));
            double angle = random.nextDouble() * Math.PI * 2;
            int distance = min + random.nextInt(max - min + 1);
            int x = Mth.floor(anchor.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(anchor.getZ() + Math.sin(angle) * distance);
            // The probe sits at sea level; land() later replaces it with a real standing spot.
            BlockPos probe = new BlockPos(x, level.getSeaLevel(), z);
            // Probes outside the world border are neither accepted nor kept as the fallback.
            if (!level.getWorldBorder().isWithinBounds(probe)) continue;
            // The fallback is the first probe inside the border, whatever its biome or protection,
            // so a site is found whenever any probe is in bounds.
            if (fallback == null) fallback = new Site(probe, anchor);
            Holder<Biome> biome = level.getBiome(probe);
            if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN)
                    || biome.is(BiomeTags.IS_RIVER)
                    || WorldRaidDestruction.spawnProtected(level, probe)) {
                continue;
            }
            return new Site(probe, anchor);
        }
        return fallback;   // an ocean drop beats no raid at all
    }

    /** A two-block-high floor standing on something sturdy. */
    static boolean standable(ServerLevel level, BlockPos pos) {
        // All three checks must pass: a sturdy top face below, no collision in the feet and head
        // blocks, and no fluid at the feet.
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getFluidState(pos).isEmpty();
    }

    /** Surface standing spot near a hint height; the hint itself when nothing standable is found. */
    static BlockPos surface(ServerLevel level, int x, int z, int hintY) {
        // Open-sky dimensions take the heightmap top and ignore the hint. Dimensions with a
        // ceiling would get the roof that way, so they search alternately 1, 2 … 24 blocks below
        // and above the hint, checking below first at each step.
        if (!level.dimensionType().hasCeiling()) {
            return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        }
        for (int dy = 0; dy <= 24; dy++) {
            BlockPos down = new BlockPos(x, hintY - dy, z);
            if (standable(level, down)) return down;
            BlockPos up = new BlockPos(x, hintY + dy, z);
            if (standable(level, up)) return up;
        }
        // With nothing standable within 24 blocks, the hint height is returned unchanged.
        return new BlockPos(x, hintY, z);
    }

    /**
     * Dry means no fluid at the spot and none in the block beneath it.
     */
    private static boolean dry(ServerLevel level, BlockPos pos) {
        return level.getFluidState(pos).isEmpty() && level.getFluidState(pos.below()).isEmpty();
    }

    /** Landing spot: the site's column if dry, otherwise rings every 8 blocks out to 48. */
    private static BlockPos landingSpot(ServerLevel level, BlockPos hint) {
        // Tries the site column first, then six rings at radius 8, 16 … 48 with eight points each,
        // 45 degrees apart. At radius 8 the points are (8,0), (6,6), (0,8) and so on after
        // rounding. Columns in unloaded chunks are skipped, so only loaded terrain is considered.
        BlockPos best = surface(level, hint.getX(), hint.getZ(), hint.getY());
        if (dry(level, best)) return best;
        for (int r = 8; r <= 48; r += 8) {
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                int x = hint.getX() + (int) Math.round(Math.cos(angle) * r);
                int z = hint.getZ() + (int) Math.round(Math.sin(angle) * r);
                if (!level.isLoaded(new BlockPos(x, hint.getY(), z))) continue;
                BlockPos spot = surface(level, x, z, hint.getY());
                if (dry(level, spot)) return spot;
            }
        }
        return best;   // accepted: a waterlogged landing beats no raid
    }

    // ======================================================================================
    // Start
    // ======================================================================================

    /**
     * Start a calamity raid.  Faction and tier may be fixed; 0/null means the tier follows the
     * strength of nearby players and the faction is rolled.  The site is random when not given.
     */
    public static Result startCalamity(MinecraftServer server, @Nullable WorldRaidFaction faction,
            int tier, ServerLevel level, @Nullable BlockPos pos, boolean scheduled) {
        // At most one calamity may exist at a time; the check is against the stored records, so a
        // run in any phase blocks a new start.
        WorldRaidData data = data(server);
        if (data.calamity() != null) return Result.fail("trnightmare.worldraid.cmd.busy");
        RandomSource random = level.getRandom();
        WorldRaidConfig cfg = cfg();
        ServerPlayer anchor = null;
        BlockPos sitePos;
        // A given position is used as is and has no anchor player, so the strength search below
        // depends only on that position.
        if (pos != null) {
            sitePos = pos;
        } else {
            Site site = pickSite(level, random);
            if (site == null) return Result.fail("trnightmare.worldraid.cmd.no_site");
            sitePos = site.pos;
            anchor = site.anchor;
        }
        // Strength and headcount are measured around the site, falling back to the anchor
        // player and then to everyone in the level.
        List<ServerPlayer> strength = playersNear(level, sitePos, cfg.strengthRadius);
        if (strength.isEmpty() && anchor != null) {
            strength = playersNear(level, anchor.blockPosition(), cfg.strengthRadius);
        }
        // As a last resort every player in the level counts, spectators and creative players
        // included.
        if (strength.isEmpty()) strength = level.players();
        // A positive tier is forced and clamped; zero or below derives the tier from the strength
        // list.
        int resolved = tier > 0 ? Mth.clamp(tier, 1, 5) : tierFor(strength);
        if (faction == null) {
            faction = rollFaction(random, resolved, scheduled, false);
            if (faction == null) return Result.fail("trnightmare.worldraid.cmd.no_faction");
        }
        String boss = null;
        // The first candidate that resolves to an enabled entity type becomes the boss. The order
        // comes from bossCandidates, and spawnBoss tries the rest if this one fails to spawn
        // later.
        for (String candidate : faction.bossCandidates(resolved, random)) {
            if (resolve(candidate) != null) { boss = candidate; break; }
        }
        if (boss == null) return Result.fail("trnightmare.worldraid.cmd.no_boss");

        WorldRaidEvent event = new WorldRaidEvent(UUID.randomUUID(), WorldRaidEvent.Kind.CALAMITY, faction,
                resolved, level.dimension(), countMultiplier(strength.size()));
        long now = level.getGameTime();
        // A given position keeps its Y; a picked site is placed at sea level, as pickSite probed
        // it. land() replaces the centre with the real landing spot either way.
        event.center = new BlockPos(sitePos.getX(),
                pos != null ? sitePos.getY() : level.getSeaLevel(), sitePos.getZ());
        event.createdAt = now;
        event.phaseAt = now;
        event.phase = WorldRaidEvent.Phase.COUNTDOWN;
        event.waves = WorldRaidFaction.waves(resolved);
        event.beast = boss;
        data.add(event);
        // The chunk ticket is taken at once so that the site's chunks load during the countdown;
        // land() waits until the centre is entity-ticking.
        ensureTicket(level, event, event.center);
        announceCalamity(server, event);
        return Result.ok(event);
    }

    /**
     * The chat line gives the site coordinates and the full configured countdown; the title and
     * horn go to every connected player, in any dimension.
     */
    private static void announceCalamity(MinecraftServer server, WorldRaidEvent event) {
        Component name = factionName(event.faction);
        Component message = Component.translatable("trnightmare.worldraid.announce.calamity",
                name, tierName(event.tier), event.center.getX(), event.center.getZ(),
                dimensionName(event.dimension), clock(cfg().countdownSeconds * 20L))
                .withStyle(event.faction.style(), ChatFormatting.BOLD);
        broadcast(server, message);
        // High visibility: horn + title on all connected players, at warning volume.
        Component head = Component.translatable("trnightmare.worldraid.announce.calamity.title")
                .withStyle(event.faction.style(), ChatFormatting.BOLD);
        Component sub = Component.translatable("trnightmare.worldraid.announce.calamity.subtitle",
                name, tierName(event.tier)).withStyle(ChatFormatting.GRAY);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            title(player, head, sub);
            // playNotifySound is heard only by that player; a volume of 4 carries the horn at a
            // warning level whatever the player's position.
            player.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 4.0f, 0.8f);
        }
    }

    /**
     * Start a calamity night in a dimension.  Tier and faction are resolved and rolled when not
     * given.
     */
    public static Result startNight(MinecraftServer server, @Nullable WorldRaidFaction faction,
            int tier, ServerLevel level, boolean scheduled) {
        // Nights are kept one per dimension, so another dimension may run its own night at the
        // same time.
        WorldRaidData data = data(server);
        if (data.night(level.dimension()) != null) {
            return Result.fail("trnightmare.worldraid.cmd.night_busy");
        }
        RandomSource random = level.getRandom();
        List<ServerPlayer> fighters = fighters(level);
        // Tier strength comes from fighters, or from everyone in the level when nobody is
        // fighting.
        int resolved = tier > 0 ? Mth.clamp(tier, 1, 5) : tierFor(fighters.isEmpty() ? level.players() : fighters);
        if (faction == null) {
            // The night flag lifts the calamity faction's tier gate in rollFaction.
            faction = rollFaction(random, resolved, scheduled, true);
            if (faction == null) return Result.fail("trnightmare.worldraid.cmd.no_faction");
        }
        WorldRaidEvent event = new WorldRaidEvent(UUID.randomUUID(), WorldRaidEvent.Kind.NIGHT, faction,
                resolved, level.dimension(), countMultiplier(fighters.size()));
        long now = level.getGameTime();
        event.createdAt = now;
        event.startDayTime = level.getDayTime();
        // The night ends at the next multiple of 24000 day ticks: a start at 13500 ends at 24000,
        // and a start at 85000 ends at 96000. updateNight treats reaching it as dawn.
        event.endDayTime = (event.startDayTime / 24000L + 1) * 24000L;
        // The first wave comes shortly after the start.
        event.lastWaveAt = now - Math.max(1, cfg().nightWaveIntervalSeconds) * 20L + 200L;
        data.add(event);

        // Buff the dimension's hostiles already out, then announce loudly.
        for (Entity entity : level.getAllEntities()) {
            if (nightBuffTarget(entity)) applyNightBuff((Mob) entity, event, true);
        }
        Component name = factionName(event.faction);
        broadcast(server,
                Component.translatable("trnightmare.worldraid.night.announce", name,
                        dimensionName(event.dimension), tierName(event.tier))
                        .withStyle(event.faction.style(), ChatFormatting.BOLD));
        Component head = Component.translatable("trnightmare.worldraid.night.title")
                .withStyle(event.faction.style(), ChatFormatting.BOLD);
        Component sub = Component.translatable("trnightmare.worldraid.night.subtitle", name,
                tierName(event.tier)).withStyle(ChatFormatting.GRAY);
        // The title and horn reach only players in this dimension, unlike a calamity announcement.
        for (ServerPlayer player : level.players()) {
            title(player, head, sub);
            player.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 4.0f, 0.6f);
        }
        return Result.ok(event);
    }

    /** Cancel every active run; returns how many were stopped. */
    public static int stopAll(MinecraftServer server) {
        // Calamities end as CANCELLED and nights end without dawn, so neither gives rewards or
        // starts a cooldown. A missing level is passed on as null, and the finish methods handle
        // that.
        WorldRaidData data = data(server);
        int stopped = 0;
        for (WorldRaidEvent event : data.events()) {
            ServerLevel level = server.getLevel(event.dimension);
            if (event.kind == WorldRaidEvent.Kind.CALAMITY) {
                finishCalamity(server, level, data, event, End.CANCELLED);
            } else {
                finishNight(server, level, data, event, false);
            }
            stopped++;
        }
        return stopped;
    }

    /**
     * Testing escape hatch: everything due now.  Countdowns end, the next wave comes, the boss
     * starts the march, the march times out, and nights send their next wave.
     */
    public static boolean skip(MinecraftServer server) {
        // Makes the next per-second update act at once instead of acting here. Levels that are not
        // loaded are skipped, and any is true only when some loaded run was touched.
        WorldRaidData data = data(server);
        boolean any = false;
        for (WorldRaidEvent event : data.events()) {
            ServerLevel level = server.getLevel(event.dimension);
            if (level == null) continue;
            long now = level.getGameTime();
            any = true;
            if (event.kind == WorldRaidEvent.Kind.NIGHT) {
                // A quarter of Long.MIN_VALUE keeps now - lastWaveAt a large positive number;
                // Long.MIN_VALUE itself would overflow that subtraction and wrap to a negative
                // value.
                event.lastWaveAt = Long.MIN_VALUE / 4;   // far in the past: due at once
                continue;
            }
            switch (event.phase) {
                case COUNTDOWN -> {
                    // The countdown is backdated so that no time is left, and the reminder is
                    // marked as sent so it is skipped. Landing still waits until the site chunk is
                    // entity-ticking.
                    event.createdAt = now - cfg().countdownSeconds * 20L;
                    event.reminded = true;
                }
                case WAVES -> event.waveAt = Long.MIN_VALUE / 4;
                // A run in the boss phase starts marching right away, instead of waiting for the
                // time limit.
                case BOSS -> startMarch(server, level, event);
                case MARCH -> event.marchAt = Long.MIN_VALUE / 4;
            }
        }
        // Marks the data as changed so that the moved timestamps are saved.
        data.setDirty();
        return any;
    }

    // ======================================================================================
    // Tick
    // ======================================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The scheduler runs every 100 ticks even when no event exists; the per-event work below
        // needs a record to act on.
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        if (tick % 100 == 0) schedule(server);
        WorldRaidData data = data(server);
        if (data.isEmpty()) return;
        boolean second = tick % 20 == 0;
        boolean steer = tick % STEER_SLICE_TICKS == 0;
        // The bucket moves forward one step per 5-tick slice: at tick 45 it is (45 / 5) mod 8 = 1.
        int bucket = (tick / STEER_SLICE_TICKS) % STEER_BUCKETS;
        // Digging runs twice per second; digTick spends half the configured per-second budget on
        // each pass, which gives the full budget over one second.
        boolean dig = tick % 10 == 0;
        for (WorldRaidEvent raid : data.events()) {
            ServerLevel level = server.getLevel(raid.dimension);
            if (level == null) {
                // A raid whose level is missing still unwinds cleanly.
                if (raid.kind == WorldRaidEvent.Kind.CALAMITY) finishCalamity(server, null, data, raid, End.CANCELLED);
                else finishNight(server, null, data, raid, false);
                continue;
            }
            // The per-second update may finish the event; skip the rest of its work if it did.
            if (second) {
                if (raid.kind == WorldRaidEvent.Kind.CALAMITY) updateCalamity(server, level, data, raid);
                else updateNight(server, level, data, raid);
                // A finished run has already been removed from the data, so steering and digging
                // would act on discarded raiders.
                if (data.event(raid.id) == null) continue;
            }
            if (steer) steer(level, raid, bucket);
            if (dig) digTick(level, raid);
            // Every 400 ticks each run's destruction state decays.
            if (tick % 400 == 0) WorldRaidDestruction.decay(level, raid);
        }
        // Contributions from onDamage and the per-second changes are saved in one setDirty call.
        if (second) data.setDirty();
    }

    // ======================================================================================
    // Tickets and centroid
    // ======================================================================================

    private static void ensureTicket(ServerLevel level, WorldRaidEvent event, BlockPos pos) {
        // The ticket radius is the configured load radius clamped to 1..8, plus 2. The ticket is
        // kept while the radius is the same and the anchor's chunk is within one chunk of the
        // ticket chunk on both axes: a move from chunk (10,4) to (11,5) keeps it, a move to (12,4)
        // replaces it. The new ticket is added before the old one is removed, so chunks shared by
        // both stay loaded during the swap.
        WorldRaidEvent.Runtime rt = event.runtime();
        ChunkPos chunk = new ChunkPos(pos);
        int radius = Mth.clamp(cfg().loadRadiusChunks, 1, 8) + 2;
        if (rt.ticket != null && rt.ticketRadius == radius
                && Math.abs(rt.ticket.x - chunk.x) <= 1 && Math.abs(rt.ticket.z - chunk.z) <= 1) {
            return;
        }
        level.getChunkSource().addRegionTicket(TICKET, chunk, radius, chunk);
        if (rt.ticket != null) {
            level.getChunkSource().removeRegionTicket(TICKET, rt.ticket, rt.ticketRadius, rt.ticket);
        }
        rt.ticket = chunk;
        rt.ticketRadius = radius;
    }

    /**
     * A run without runtime state never took a ticket. With a null level the removal cannot be
     * done, but the field is still cleared so that no later call retries it.
     */
    private static void releaseTicket(@Nullable ServerLevel level, WorldRaidEvent event) {
        if (!event.hasRuntime()) return;
        WorldRaidEvent.Runtime rt = event.runtime();
        if (level != null && rt.ticket != null) {
            level.getChunkSource().removeRegionTicket(TICKET, rt.ticket, rt.ticketRadius, rt.ticket);
        }
        rt.ticket = null;
    }

    /**
     * The army's position: the site during the countdown, the living boss, else the centroid of
     * up to 32 living raiders, else the site.
     */
    private static BlockPos anchorPos(ServerLevel level, WorldRaidEvent event) {
        // During the countdown the site is the position, even if raiders exist. After that the
        // living boss wins. Failing both, at most 32 loaded living raiders are averaged, taken in
        // the map's iteration order to keep the cost bounded.
        if (event.kind == WorldRaidEvent.Kind.CALAMITY && event.phase == WorldRaidEvent.Phase.COUNTDOWN) {
            return event.center;
        }
        if (event.bossId != null) {
            Entity boss = level.getEntity(event.bossId);
            if (boss != null && boss.isAlive()) return boss.blockPosition();
        }
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (UUID id : event.raiders.keySet()) {
            Entity entity = level.getEntity(id);
            if (entity == null || !entity.isAlive()) continue;
            x += entity.getX();
            y += entity.getY();
            z += entity.getZ();
            if (++n >= 32) break;
        }
        // containing floors the average to block coordinates; with no live raider loaded, the
        // stored centre stands in.
        return n == 0 ? event.center : BlockPos.containing(x / n, y / n, z / n);
    }

    // ======================================================================================
    // Calamity update
    // ======================================================================================

    private static void updateCalamity(MinecraftServer server, ServerLevel level,
            WorldRaidData data, WorldRaidEvent event) {
        // Each call first re-centres the chunk ticket on the army and then advances the current
        // phase. The time limit is counted in minutes from landing: 20 minutes gives 24000 ticks.
        WorldRaidConfig cfg = cfg();
        long now = level.getGameTime();
        BlockPos anchor = anchorPos(level, event);
        ensureTicket(level, event, anchor);
        long timeLimit = Math.max(1, cfg.timeLimitMinutes) * 1200L;

        switch (event.phase) {
            case COUNTDOWN -> {
                long total = Math.max(0, cfg.countdownSeconds) * 20L;
                long left = total - (now - event.createdAt);
                // The reminder is sent once, and only for countdowns longer than a minute. With a
                // 300-second countdown (6000 ticks) it goes out when 1200 ticks or fewer are left.
                if (!event.reminded && total > 1200L && left <= 1200L) {
                    event.reminded = true;
                    broadcast(server, Component.translatable("trnightmare.worldraid.announce.reminder",
                            factionName(event.faction), event.center.getX(), event.center.getZ(),
                            clock(left)).withStyle(event.faction.style()));
                }
                // If the site is not entity-ticking, the countdown sits at zero and landing is
                // retried every second.
                if (left <= 0 && level.isPositionEntityTicking(event.center)) land(server, level, event);
            }
            case WAVES -> {
                int alive = event.aliveInWave(event.wave);
                // With 20 spawned and a fraction of 0.25, the threshold is floor(5.0) = 5, so the
                // next wave comes once 5 or fewer are alive, or after the timeout (at least 10
                // seconds). A wave where nothing spawned has threshold 0 and advances on the next
                // update.
                int threshold = (int) Math.floor(event.waveSize * Mth.clamp(cfg.waveAdvanceFraction, 0, 1));
                if (alive <= threshold
                        || now - event.waveAt >= Math.max(10, cfg.waveTimeoutSeconds) * 20L) {
                    // After the last wave, spawnBoss switches the phase to BOSS.
                    if (event.wave < event.waves) spawnWave(level, event, event.wave + 1);
                    else spawnBoss(level, event);
                }
                // The time limit also applies during the waves: startMarch spawns the boss if it
                // is missing and sets out at once.
                if (now - event.landedAt >= timeLimit) startMarch(server, level, event);
            }
            case BOSS -> {
                if (bossDown(level, event, now)) {
                    finishCalamity(server, level, data, event, End.VICTORY);
                    return;
                }
                if (now - event.landedAt >= timeLimit) startMarch(server, level, event);
            }
            case MARCH -> {
                // A march is also won when every raider is gone, whether or not a boss ever
                // existed.
                if (bossDown(level, event, now) || event.raiders.isEmpty()) {
                    finishCalamity(server, level, data, event, End.VICTORY);
                    return;
                }
                // The march clock starts at marchAt, not at landing; when it runs out, the army
                // withdraws without rewards.
                if (now - event.marchAt >= Math.max(1, cfg.marchMaxMinutes) * 1200L) {
                    finishCalamity(server, level, data, event, End.WITHDRAW);
                    return;
                }
                // A full goal search runs every 600 ticks. In between, a chased player's position
                // is followed each second, and once a claim goal is reached the army moves on to a
                // nearby claim of the same nation.
                if (now >= event.marchRetargetAt) pickMarchGoal(server, level, event, true);
                else if (event.marchPlayer != null) {
                    ServerPlayer player = server.getPlayerList().getPlayer(event.marchPlayer);
                    if (player != null && player.level() == level) event.marchGoal = player.blockPosition();
                } else if (event.marchGoal != null && reached(anchor, event.marchGoal)) {
                    wanderClaims(server, level, event);
                }
            }
        }
        // Finished runs returned above, so only live runs update their bar.
        updateBar(server, level, event, anchor);
    }

    /**
     * Horizontal check only, within 12 blocks; long arithmetic keeps the squared distances from
     * overflowing int.
     */
    private static boolean reached(BlockPos anchor, BlockPos goal) {
        long dx = anchor.getX() - goal.getX(), dz = anchor.getZ() - goal.getZ();
        return dx * dx + dz * dz < 12L * 12L;
    }

    /** The boss's fate, persistently: a vanished boss is declared dead only after a while. */
    private static boolean bossDown(ServerLevel level, WorldRaidEvent event, long now) {
        // The checks run in order. A recorded kill wins first. With no boss spawned, the run
        // counts as down only outside the waves phase and once every raider is gone. A missing
        // raiders entry (removed in onDeath) means down. Otherwise an unloaded boss counts as down
        // only after BOSS_MISSING_TICKS without a sighting. steer never prunes the boss, so its
        // missingSince stays at the first tick it went missing.
        if (event.bossKilled) return true;
        if (event.bossId == null) return event.phase != WorldRaidEvent.Phase.WAVES && event.raiders.isEmpty();
        WorldRaidEvent.Raider raider = event.raiders.get(event.bossId);
        if (raider == null) return true;
        Entity boss = level.getEntity(event.bossId);
        return boss == null && raider.missingSince != 0L && now - raider.missingSince > BOSS_MISSING_TICKS;
    }

    /**
     * The centre moves to a dry surface spot before the first wave so that waves and the boss
     * gather there. The wave index is reset to 0 and then set to 1 by spawnWave.
     */
    private static void land(MinecraftServer server, ServerLevel level, WorldRaidEvent event) {
        long now = level.getGameTime();
        event.center = landingSpot(level, event.center);
        event.phase = WorldRaidEvent.Phase.WAVES;
        event.landedAt = now;
        event.phaseAt = now;
        event.wave = 0;
        broadcast(server, Component.translatable("trnightmare.worldraid.announce.landed",
                factionName(event.faction), event.center.getX(), event.center.getZ())
                .withStyle(event.faction.style(), ChatFormatting.BOLD));
        spawnWave(level, event, 1);
    }

    /**
     * Each unit is spawned in a ring 6 to 22 blocks around the centre. waveSize counts only
     * successful spawns, so the advance threshold and bar progress in updateCalamity follow what
     * actually appeared.
     */
    private static void spawnWave(ServerLevel level, WorldRaidEvent event, int index) {
        event.wave = index;
        event.waveAt = level.getGameTime();
        int spawned = 0;
        for (WorldRaidFaction.Unit unit : event.faction.wave(event.tier, index, event.waves,
                event.beast, event.countMultiplier)) {
            for (int i = 0; i < unit.count(); i++) {
                if (spawnAround(level, event, unit.id(), unit.role(), index,
                        event.center, 6, 22, null) != null) spawned++;
            }
        }
        event.waveSize = spawned;
        Component message = Component.translatable("trnightmare.worldraid.wave", index, event.waves)
                .withStyle(event.faction.style());
        // The horn and action-bar message reach only players within bar range of the site.
        for (ServerPlayer player : playersNear(level, event.center, cfg().barRange)) {
            player.displayClientMessage(message, true);
            player.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2.0f, 1.0f);
        }
    }

    /** After the last wave: the boss and its escort appear at the site. */
    private static void spawnBoss(ServerLevel level, WorldRaidEvent event) {
        // The phase and phase time are set before the early return, so a repeated call still marks
        // the boss phase without spawning a second boss.
        long now = level.getGameTime();
        event.phase = WorldRaidEvent.Phase.BOSS;
        event.phaseAt = now;
        if (event.bossId != null) return;   // a boss already spawned is not introduced twice
        // The boss stands on the surface at the centre; its wave index is one past the last
        // regular wave, and the escort below uses the same index.
        BlockPos at = surface(level, event.center.getX(), event.center.getZ(), event.center.getY());
        Mob boss = spawnRaider(level, event, event.beast, WorldRaidFaction.Role.BOSS, event.waves + 1, at, null, true);
        if (boss == null) {
            // The chosen boss failed to spawn: try the other candidates.
            for (String candidate : event.faction.bossCandidates(event.tier, level.getRandom())) {
                if (candidate.equals(event.beast)) continue;
                boss = spawnRaider(level, event, candidate, WorldRaidFaction.Role.BOSS, event.waves + 1, at, null,
                        true);
                if (boss != null) {
                    event.beast = candidate;
                    break;
                }
            }
        }
        // If no candidate spawns there is no boss id and no announcement, but the escort still
        // comes; bossDown then waits for the raiders to be gone.
        if (boss != null) {
            event.bossId = boss.getUUID();
            Component head = boss.getDisplayName().copy()
                    .withStyle(event.faction.style(), ChatFormatting.BOLD);
            Component sub = Component.translatable("trnightmare.worldraid.boss.subtitle",
                    factionName(event.faction)).withStyle(ChatFormatting.GRAY);
            for (ServerPlayer player : playersNear(level, event.center, cfg().barRange)) {
                title(player, head, sub);
                player.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.0f, 0.8f);
            }
            broadcast(level.getServer(), Component.translatable("trnightmare.worldraid.boss",
                    boss.getDisplayName(), factionName(event.faction))
                    .withStyle(event.faction.style()));
        }
        // The escort spawns in a tighter ring, 4 to 14 blocks around the centre.
        for (WorldRaidFaction.Unit unit : event.faction.bossEscort(event.tier, event.beast,
                event.countMultiplier)) {
            for (int i = 0; i < unit.count(); i++) {
                spawnAround(level, event, unit.id(), unit.role(), event.waves + 1, event.center, 4, 14, null);
            }
        }
    }

    /**
     * Calling it again during a march does nothing, which is why skip() and updateCalamity may
     * both call it.
     */
    private static void startMarch(MinecraftServer server, ServerLevel level, WorldRaidEvent event) {
        if (event.phase == WorldRaidEvent.Phase.MARCH) return;
        // spawnBoss sets the phase to BOSS; the next line overwrites that with MARCH.
        if (event.bossId == null) spawnBoss(level, event);   // the march is led by a boss
        event.phase = WorldRaidEvent.Phase.MARCH;
        event.marchAt = level.getGameTime();
        event.phaseAt = event.marchAt;
        // No retarget announcement here, since the march message below already names the goal.
        pickMarchGoal(server, level, event, false);
        Component message = event.marchLabel.isEmpty()
                ? Component.translatable("trnightmare.worldraid.march.nowhere", factionName(event.faction))
                : Component.translatable("trnightmare.worldraid.march",
                        factionName(event.faction), event.marchLabel);
        broadcast(server, message.copy().withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 4.0f, 0.5f);
        }
    }

    /**
     * Nearest nation claim within the search radius, else the nearest fighter, else no goal.
     */
    private static void pickMarchGoal(MinecraftServer server, ServerLevel level,
            WorldRaidEvent event, boolean announce) {
        // Claim centres are chunk × 16 + 8 on each axis; chunk (3,-2) gives (56,-24). The search
        // starts with best set to the squared radius (at least 16), so a radius of 200 only
        // accepts claims closer than 40000 squared blocks. The goal keeps the army's current Y.
        BlockPos from = anchorPos(level, event);
        event.marchRetargetAt = level.getGameTime() + MARCH_RETARGET_TICKS;
        String previous = event.marchLabel;
        double radius = Math.max(16, cfg().marchSearchRadius);
        double best = radius * radius;
        Nation bestNation = null;
        BlockPos bestPos = null;
        for (Nation nation : NationService.data(server).all()) {
            Set<Long> claims = nation.claims().get(level.dimension());
            if (claims == null) continue;
            for (long packed : claims) {
                int x = (ChunkPos.getX(packed) << 4) + 8;
                int z = (ChunkPos.getZ(packed) << 4) + 8;
                double dx = x - from.getX(), dz = z - from.getZ();
                double distance = dx * dx + dz * dz;
                if (distance < best) {
                    best = distance;
                    bestNation = nation;
                    bestPos = new BlockPos(x, from.getY(), z);
                }
            }
        }
        if (bestNation != null) {
            event.marchGoal = bestPos;
            event.marchLabel = bestNation.name();
            event.marchPlayer = null;
        } else {
            // Without a claim in range, the nearest fighter at any distance becomes the goal and
            // is followed each second between searches.
            ServerPlayer player = WorldRaidAi.nearestFighter(level, Vec3.atCenterOf(from), Double.MAX_VALUE / 4);
            if (player != null) {
                event.marchGoal = player.blockPosition();
                event.marchLabel = player.getGameProfile().getName();
                event.marchPlayer = player.getUUID();
            } else {
                // With no claim and no fighter, goalFor returns null and idle marchers stop moving
                // until the next search.
                event.marchGoal = null;
                event.marchLabel = "";
                event.marchPlayer = null;
            }
        }
        // The retarget line is sent only when a named goal differs from the previous one, so
        // repeated searches that find the same goal stay silent.
        if (announce && !event.marchLabel.isEmpty() && !event.marchLabel.equals(previous)) {
            broadcast(server, Component.translatable("trnightmare.worldraid.march.retarget",
                    factionName(event.faction), event.marchLabel).withStyle(ChatFormatting.RED));
        }
    }

    /** Once a nation's claim is reached, move on to a random claim of it within 96 blocks. */
    private static void wanderClaims(MinecraftServer server, ServerLevel level, WorldRaidEvent event) {
        // The nation is looked up from the chunk holding the current goal. Because the goal is a
        // claim centre, only the goal's own claim has both offsets at zero, so it is left out, and
        // the next goal is a random other claim of that nation within 96 blocks. The height is
        // kept.
        BlockPos goal = event.marchGoal;
        if (goal == null) return;
        Nation nation = NationService.data(server).nationAt(level.dimension(), ChunkPos.asLong(goal));
        if (nation == null) return;
        Set<Long> claims = nation.claims().get(level.dimension());
        if (claims == null || claims.isEmpty()) return;
        List<Long> near = new ArrayList<>();
        for (long packed : claims) {
            int x = (ChunkPos.getX(packed) << 4) + 8;
            int z = (ChunkPos.getZ(packed) << 4) + 8;
            long dx = x - goal.getX(), dz = z - goal.getZ();
            if (dx * dx + dz * dz <= 96L * 96L && (dx != 0 || dz != 0)) near.add(packed);
        }
        if (near.isEmpty()) return;
        long pick = near.get(level.getRandom().nextInt(near.size()));
        event.marchGoal = new BlockPos((ChunkPos.getX(pick) << 4) + 8, goal.getY(),
                (ChunkPos.getZ(pick) << 4) + 8);
    }

    // ======================================================================================
    // Bossbar
    // ======================================================================================

    private static void updateBar(MinecraftServer server, ServerLevel level,
            WorldRaidEvent event, BlockPos anchor) {
        // Progress is the share of time left during the countdown and the march, the share of the
        // wave still alive during the waves, and the boss's health ratio during the boss phase.
        // For example, 600 of 6000 countdown ticks left gives 0.1.
        WorldRaidConfig cfg = cfg();
        WorldRaidEvent.Runtime rt = event.runtime();
        long now = level.getGameTime();
        Component name = factionName(event.faction);
        Component label;
        float progress;
        switch (event.phase) {
            case COUNTDOWN -> {
                long total = Math.max(1, cfg.countdownSeconds) * 20L;
                long left = Math.max(0, total - (now - event.createdAt));
                label = Component.translatable("trnightmare.worldraid.bar.countdown", name, clock(left));
                progress = (float) left / total;
            }
            case WAVES -> {
                label = Component.translatable("trnightmare.worldraid.bar.wave", name,
                        event.wave, event.waves);
                // A wave where nothing spawned shows an empty bar instead of dividing by zero.
                progress = event.waveSize <= 0 ? 0f
                        : (float) event.aliveInWave(event.wave) / event.waveSize;
            }
            case BOSS -> {
                Entity boss = event.bossId == null ? null : level.getEntity(event.bossId);
                if (boss instanceof LivingEntity living) {
                    label = Component.translatable("trnightmare.worldraid.bar.boss", name,
                            living.getDisplayName());
                    // The health ratio is guarded by a 1.0 floor on max health; an unloaded boss
                    // shows "?" with a full bar.
                    progress = living.getHealth() / Math.max(1f, living.getMaxHealth());
                } else {
                    label = Component.translatable("trnightmare.worldraid.bar.boss", name,
                            Component.literal("?"));
                    progress = 1f;
                }
            }
            // Only MARCH reaches the default branch.
            default -> {
                long total = Math.max(1, cfg.marchMaxMinutes) * 1200L;
                long left = Math.max(0, total - (now - event.marchAt));
                label = Component.translatable("trnightmare.worldraid.bar.march", name,
                        event.marchLabel.isEmpty() ? "-" : event.marchLabel, clock(left));
                progress = (float) left / total;
            }
        }
        rt.bar.setName(label.copy().withStyle(event.faction.style()));
        rt.bar.setProgress(Mth.clamp(progress, 0f, 1f));
        // Visibility is horizontal distance from the army's anchor, at least 16 blocks, in the
        // same level. Each update also removes the players who left the range.
        double range = Math.max(16, cfg.barRange);
        Vec3 center = Vec3.atCenterOf(anchor);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean show = player.level() == level && player.position()
                    .distanceToSqr(center.x, player.getY(), center.z) <= range * range;
            if (show) rt.bar.addPlayer(player);
            else rt.bar.removePlayer(player);
        }
    }

    // ======================================================================================
    // Spawning
    // ======================================================================================

    @Nullable
    private static Mob spawnAround(ServerLevel level, WorldRaidEvent event, String id, WorldRaidFaction.Role role,
            int wave, BlockPos center, int minRadius, int maxRadius, @Nullable UUID anchor) {
        // Up to 8 random columns in the ring; 6..22 gives 6 + nextInt(17). The first column that
        // is loaded and entity-ticking is used even if no standable spot is found there, and its
        // spawn result is returned, null included, without trying again.
        RandomSource random = level.getRandom();
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int r = minRadius + random.nextInt(Math.max(1, maxRadius - minRadius + 1));
            int x = center.getX() + (int) Math.round(Math.cos(angle) * r);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * r);
            BlockPos column = new BlockPos(x, center.getY(), z);
            if (!level.isLoaded(column) || !level.isPositionEntityTicking(column)) continue;
            BlockPos at = surface(level, x, z, center.getY());
            return spawnRaider(level, event, id, role, wave, at, anchor, true);
        }
        // No ticking column found around the centre: spawn at the centre only if it ticks.
        return level.isPositionEntityTicking(center)
                ? spawnRaider(level, event, id, role, wave, center, anchor, true) : null;
    }

    /**
     * Spawn, tag, track and arm one raider.  With {@code lift}, flyers start 8 to 13 blocks
     * above the spot.
     */
    @Nullable
    static Mob spawnRaider(ServerLevel level, WorldRaidEvent event, String id, WorldRaidFaction.Role role,
            int wave, BlockPos at, @Nullable UUID anchor, boolean lift) {
        // The feature gate in resolve applies here too. A created entity that is not a Mob is
        // discarded at once.
        EntityType<?> type = resolve(id);
        if (type == null) return null;
        Entity entity = type.create(level);
        if (!(entity instanceof Mob mob)) {
            if (entity != null) entity.discard();
            return null;
        }
        RandomSource random = level.getRandom();
        boolean flyer = WorldRaidFaction.FLYERS.contains(id);
        // Only listed flyers are lifted: a spot at Y 64 gives 72 to 77.
        double y = at.getY() + (flyer && lift ? 8 + random.nextInt(6) : 0);
        mob.moveTo(at.getX() + 0.5, y, at.getZ() + 0.5, random.nextFloat() * 360f, 0f);
        // The previous value is restored in finally, so a raider prepared while another is being
        // prepared gives the outer event back, even when finalizeSpawn throws.
        WorldRaidEvent previous = adopting;
        adopting = event;   // mobs joining during finalizeSpawn are enlisted into this event
        try {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        } catch (RuntimeException exception) {
            TRNightmare.LOGGER.warn("World raid could not prepare {}", id, exception);
            mob.discard();
            return null;
        } finally {
            adopting = previous;
        }
        // finalizeSpawn may have removed the mob; such a mob is not enlisted.
        if (mob.isRemoved()) return null;   // discarded while preparing
        // The mob is enlisted before it joins the world, so onJoin finds both the tag and the
        // raiders entry and lets it in. If the join still fails, the entry is taken back.
        enlist(event, mob, role, wave, anchor);
        if (!level.addFreshEntity(mob)) {
            event.raiders.remove(mob.getUUID());
            return null;
        }
        return mob;
    }

    /**
     * Four steps that must agree: the persistent tag that onJoin and onDeath read, the raiders
     * entry, the tier modifiers and the AI setup.
     */
    private static void enlist(WorldRaidEvent event, Mob mob, WorldRaidFaction.Role role, int wave,
            @Nullable UUID anchor) {
        mob.getPersistentData().putUUID(TAG, event.id);
        mob.setPersistenceRequired();   // raiders never despawn
        event.raiders.put(mob.getUUID(), new WorldRaidEvent.Raider(role, wave, anchor));
        empower(mob, event, role);
        WorldRaidAi.ready(mob);
    }

    /**
     * Tier scaling through one health modifier and one damage modifier: regular raiders gain per
     * tier above 1, bosses scale around tier 3.
     */
    private static void empower(Mob mob, WorldRaidEvent event, WorldRaidFaction.Role role) {
        // Regular raiders gain healthPerTier and damagePerTier per tier above 1, so tier 1 gets no
        // modifiers. Bosses scale around tier 3: with bossHealthPerTier 0.25, tier 5 gives 1.5 - 1
        // = +0.5 and tier 1 gives 0.5 - 1 = -0.5. The 0.4 floor keeps a boss at no less than 40%
        // of its health (-0.6), and boss damage is never below -0.5.
        WorldRaidConfig cfg = cfg();
        int tier = event.tier;
        double health, damage;
        if (role == WorldRaidFaction.Role.BOSS) {
            health = Math.max(0.4, 1 + cfg.bossHealthPerTier * (tier - 3)) - 1;
            damage = Math.max(-0.5, cfg.damagePerTier * (tier - 3));
        } else {
            health = cfg.healthPerTier * (tier - 1);
            damage = cfg.damagePerTier * (tier - 1);
        }
        AttributeInstance maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null && Math.abs(health) > 1e-4) {
            // Health uses ADD_MULTIPLIED_TOTAL, which multiplies after the other modifiers; damage
            // uses ADD_MULTIPLIED_BASE on the base value. Values within 1e-4 of zero add nothing.
            maxHealth.addOrReplacePermanentModifier(new AttributeModifier(RAID_HEALTH, health,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && Math.abs(damage) > 1e-4) {
            attack.addOrReplacePermanentModifier(new AttributeModifier(RAID_DAMAGE, damage,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // Healed to the new maximum so that raiders enter at full health after the boost.
        mob.setHealth(mob.getMaxHealth());
    }

    // ======================================================================================
    // Steering
    // ======================================================================================

    /**
     * One steering pass over this tick's bucket of raiders: prune lost, dead or player-owned
     * raiders, retarget, move toward the goal, track stuck raiders, and set fires and blasts.
     */
    private static void steer(ServerLevel level, WorldRaidEvent event, int bucket) {
        // Every slice walks the whole map but handles only entries in this bucket. Removals go
        // through the iterator, so the map can be pruned during the walk.
        if (event.kind == WorldRaidEvent.Kind.CALAMITY && event.phase == WorldRaidEvent.Phase.COUNTDOWN) {
            return;   // not landed yet
        }
        WorldRaidConfig cfg = cfg();
        WorldRaidEvent.Runtime rt = event.runtime();
        long now = level.getGameTime();
        MinecraftServer server = level.getServer();
        Iterator<Map.Entry<UUID, WorldRaidEvent.Raider>> iterator = event.raiders.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, WorldRaidEvent.Raider> entry = iterator.next();
            UUID id = entry.getKey();
            if (Math.floorMod(id.hashCode(), STEER_BUCKETS) != bucket) continue;
            WorldRaidEvent.Raider raider = entry.getValue();
            Entity entity = level.getEntity(id);
            // An unloaded raider is first given a missing timestamp. After LOST_TICKS it is
            // pruned, except for the boss, whose fate is left to bossDown's own timer.
            if (entity == null) {
                if (raider.missingSince == 0L) {
                    raider.missingSince = now;
                } else if (now - raider.missingSince > LOST_TICKS && !id.equals(event.bossId)) {
                    iterator.remove();
                    forget(rt, id);
                }
                continue;
            }
            // Seen again, so the missing timer starts over.
            raider.missingSince = 0L;
            // Dead entities are removed; a living entity that is not a Mob stays listed but is
            // never steered.
            if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                if (!entity.isAlive()) {
                    iterator.remove();
                    forget(rt, id);
                }
                continue;
            }
            // A mob owned by a player mid-raid stops being a raider.
            if (WorldRaidAi.isPlayerId(server, WorldRaidAi.ownerOf(mob))) {
                mob.getPersistentData().remove(TAG);
                iterator.remove();
                forget(rt, id);
                continue;
            }
            String typeId = EntityType.getKey(mob.getType()).toString();
            boolean flyer = WorldRaidFaction.FLYERS.contains(typeId);
            double range = raider.role == WorldRaidFaction.Role.BOSS ? BOSS_AGGRO_RANGE : AGGRO_RANGE;
            LivingEntity target = mob.getTarget();
            // keeps decides whether the current target is worth chasing within range; otherwise a
            // new one is searched for and, if found, forced through aggro.
            boolean steered = !WorldRaidAi.keeps(level, mob, target, range);
            if (steered) {
                target = findTarget(level, event, mob, raider, range);
                if (target != null) WorldRaidAi.aggro(mob, target);
            }
            // Engaged raiders fight on their own; the rest head for the event's goal.
            BlockPos goal;
            // An engaged raider gets no movement order here; its target's position still serves as
            // the goal for the stuck check and for blasts.
            if (target != null) {
                goal = target.blockPosition();
            } else {
                goal = goalFor(level, event, raider, mob);
                if (goal != null) moveOrStep(level, event, mob, goal, flyer);
            }
            // put returns the position from this raider's previous pass, 40 ticks earlier. A
            // raider counts as stuck when it moved less than one block since then while still
            // horizontally farther from the goal than the settle distance: 10 blocks for idle
            // calamity raiders before the march, 3 blocks otherwise. Flyers are never stuck.
            Vec3 last = rt.lastPos.put(id, mob.position());
            double settle = target == null && event.kind == WorldRaidEvent.Kind.CALAMITY
                    && event.phase != WorldRaidEvent.Phase.MARCH ? 100.0 : 9.0;
            boolean stuck = goal != null && !flyer && last != null
                    && last.distanceToSqr(mob.position()) < 1.0
                    && WorldRaidAi.horizontalSqr(mob, goal) > settle;
            // The goal that the raider got stuck on is stored for digTick.
            if (stuck) rt.stuck.put(id, goal);
            else rt.stuck.remove(id);
            // Fires and blasts both need the destruction gate; the stuck tracking above has
            // already run.
            if (!WorldRaidDestruction.allowed(level, mob)) continue;
            // Burning factions set fires near their target or inside nations.
            if (event.faction.burns() && cfg.fires) {
                // Each raider may try once per fire interval, with a 50% chance, and only when it
                // is fighting a target within 24 blocks or is standing in a nation's claimed
                // chunk.
                long lastFire = rt.lastFire.getOrDefault(id, 0L);
                if (now - lastFire >= Math.max(1, cfg.fireIntervalSeconds) * 20L) {
                    rt.lastFire.put(id, now);
                    boolean engaged = target != null && target.distanceToSqr(mob) < 24.0 * 24.0;
                    boolean inNation = !engaged && NationService.data(server)
                            .nationAt(level.dimension(), ChunkPos.asLong(mob.blockPosition())) != null;
                    if ((engaged || inNation) && mob.getRandom().nextBoolean()) {
                        WorldRaidDestruction.ignite(level, event, mob);
                    }
                }
            }
            // Demolition: bosses and siege captains, when stuck or flying within 32 blocks of the goal.
            boolean siege = raider.role == WorldRaidFaction.Role.BOSS
                    || (raider.role == WorldRaidFaction.Role.CAPTAIN && event.faction.siegeCaptains());
            // Siege raiders blast only within 32 blocks horizontally of the goal, when stuck or
            // flying. Flyers hold back while they can see their target, and each raider waits out
            // the explosion interval between blasts.
            if (cfg.explosions && siege && goal != null && (stuck || flyer)
                    && WorldRaidAi.horizontalSqr(mob, goal) < 32.0 * 32.0) {
                long lastBlast = rt.lastBlast.getOrDefault(id, 0L);
                if (now - lastBlast >= Math.max(1, cfg.explosionIntervalSeconds) * 20L
                        && (!flyer || target == null || !mob.hasLineOfSight(target))) {
                    rt.lastBlast.put(id, now);
                    WorldRaidDestruction.blast(level, event, mob, goal);
                }
            }
        }
    }

    /**
     * Clears only the runtime maps; callers remove the raiders entry themselves.
     */
    private static void forget(WorldRaidEvent.Runtime rt, UUID id) {
        rt.lastPos.remove(id);
        rt.stuck.remove(id);
        rt.lastFire.remove(id);
        rt.lastBlast.remove(id);
    }

    /** The raider's own player within 96 blocks, else the nearest foe in range (players count as closer). */
    @Nullable
    private static LivingEntity findTarget(ServerLevel level, WorldRaidEvent event, Mob mob,
            WorldRaidEvent.Raider raider, double range) {
        // A living, non-creative, non-spectator anchored player in the same level within 96 blocks
        // always wins, even beyond the normal range. Otherwise the nearest foe in a cube of the
        // given range is taken, with player distances halved: a player 16 blocks away (256 → 128)
        // beats a mob 12 blocks away (144).
        if (raider.anchor != null) {
            ServerPlayer anchored = level.getServer().getPlayerList().getPlayer(raider.anchor);
            if (anchored != null && anchored.level() == level && anchored.isAlive()
                    && !anchored.isCreative() && !anchored.isSpectator()
                    && anchored.distanceToSqr(mob) <= 96.0 * 96.0) {
                return anchored;
            }
        }
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(range), living -> living != mob && WorldRaidAi.isFoe(level, living))) {
            double distance = candidate.distanceToSqr(mob);
            if (candidate instanceof Player) distance *= 0.5;   // players are preferred
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /** Where this raider is headed when it has nobody engaged. */
    @Nullable
    private static BlockPos goalFor(ServerLevel level, WorldRaidEvent event, WorldRaidEvent.Raider raider, Mob mob) {
        // At night the anchored player is the goal if they are present and not a spectator, else
        // the nearest fighter within 256 blocks, else nothing. Calamity raiders head for the march
        // goal, which may be null, or for the site.
        if (event.kind == WorldRaidEvent.Kind.NIGHT) {
            ServerPlayer player = raider.anchor == null ? null
                    : level.getServer().getPlayerList().getPlayer(raider.anchor);
            if (player == null || player.level() != level || player.isSpectator()) {
                player = WorldRaidAi.nearestFighter(level, mob.position(), 256.0);
            }
            return player == null ? null : player.blockPosition();
        }
        return event.phase == WorldRaidEvent.Phase.MARCH ? event.marchGoal : event.center;
    }

    /**
     * Marching raiders more than 96 blocks from the goal with no fighter within 64 are moved in
     * steps; before the march, raiders close to the site stay put; everyone else paths there.
     */
    private static void moveOrStep(ServerLevel level, WorldRaidEvent event, Mob mob,
            BlockPos goal, boolean flyer) {
        // Far marchers are teleported in steps instead of pathing, so the army can close distances
        // in chunks where nobody is around.
        double distanceSqr = WorldRaidAi.horizontalSqr(mob, goal);
        if (event.kind == WorldRaidEvent.Kind.CALAMITY && event.phase == WorldRaidEvent.Phase.MARCH
                && distanceSqr > 96.0 * 96.0
                && WorldRaidAi.nearestFighter(level, mob.position(), 64.0) == null) {
            step(level, mob, goal, flyer);
            return;
        }
        // Before the march, raiders within 8 blocks of the site are left idle, which keeps them
        // from crowding its centre block.
        if (event.kind == WorldRaidEvent.Kind.CALAMITY && event.phase != WorldRaidEvent.Phase.MARCH
                && distanceSqr < 8.0 * 8.0) {
            return;   // close enough to the site
        }
        WorldRaidAi.moveToward(level, mob, goal, flyer);
    }

    /**
     * Moves the mob 8 blocks straight toward the goal: from x 0.5 to a goal at x 100, dx is 100
     * and the new x is 8.5. An unloaded target column cancels the step. Ground mobs land on the
     * surface; flyers keep their current height above the ground, but at least 6 blocks. The path
     * is stopped first so that old navigation does not pull the mob back.
     */
    private static void step(ServerLevel level, Mob mob, BlockPos goal, boolean flyer) {
        double dx = goal.getX() + 0.5 - mob.getX();
        double dz = goal.getZ() + 0.5 - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1e-3) return;
        double nx = mob.getX() + dx / h * MARCH_STEP;
        double nz = mob.getZ() + dz / h * MARCH_STEP;
        BlockPos column = BlockPos.containing(nx, mob.getY(), nz);
        if (!level.isLoaded(column)) return;
        BlockPos ground = surface(level, column.getX(), column.getZ(), mob.getBlockY());
        double ny = ground.getY();
        if (flyer) {
            BlockPos below = surface(level, mob.getBlockX(), mob.getBlockZ(), mob.getBlockY());
            ny += Math.max(6.0, mob.getY() - below.getY());
        }
        mob.getNavigation().stop();
        mob.teleportTo(nx, ny, nz);
    }

    // ======================================================================================
    // Assisted destruction
    // ======================================================================================

    /**
     * Block breaking for stuck raiders in random order, up to half the configured block hits per
     * second per pass, toward their target or the goal they got stuck on.
     */
    private static void digTick(ServerLevel level, WorldRaidEvent event) {
        // With 8 block hits per second the budget is 4 per pass, and passes come every 10 ticks.
        // The order is shuffled with a java Random seeded from the level's random, so no raider is
        // always served first. Only successful digs use up the budget.
        WorldRaidEvent.Runtime rt = event.runtime();
        if (rt.stuck.isEmpty()) return;
        WorldRaidConfig cfg = cfg();
        int budget = Math.max(1, cfg.blockHitsPerSecond / 2);
        List<UUID> ids = new ArrayList<>(rt.stuck.keySet());
        Collections.shuffle(ids, new Random(level.getRandom().nextLong()));
        for (UUID id : ids) {
            if (budget <= 0) break;
            Entity entity = level.getEntity(id);
            WorldRaidEvent.Raider raider = event.raiders.get(id);
            if (!(entity instanceof Mob mob) || !mob.isAlive() || raider == null) {
                rt.stuck.remove(id);   // gone, dead or no longer a raider
                continue;
            }
            if (!WorldRaidDestruction.allowed(level, mob)) continue;
            LivingEntity target = mob.getTarget();
            BlockPos goal = target != null && target.isAlive()
                    ? target.blockPosition() : rt.stuck.get(id);
            if (goal == null) continue;
            // With digPowerPerTier 0.5 at tier 3 the power is 2; a boss triples it to 6, and a mob
            // at least 1.5 blocks wide multiplies that by 1.5, giving 9.
            float power = (float) (1 + cfg.digPowerPerTier * (event.tier - 1));
            if (raider.role == WorldRaidFaction.Role.BOSS) power *= 3;
            else if (raider.role == WorldRaidFaction.Role.CAPTAIN) power *= 1.5f;
            if (mob.getBbWidth() >= 1.5f) power *= 1.5f;   // wide mobs dig harder
            if (WorldRaidDestruction.dig(level, event, mob, goal, power)) {
                budget--;
                mob.swing(InteractionHand.MAIN_HAND);
            }
        }
    }

    // ======================================================================================
    // Calamity finish and contributions
    // ======================================================================================

    private static void finishCalamity(MinecraftServer server, @Nullable ServerLevel level,
            WorldRaidData data, WorldRaidEvent event, End end) {
        // The cooldown day is always counted on the overworld clock, whatever dimension the raid
        // ran in.
        Component name = factionName(event.faction);
        long day = server.overworld().getDayTime() / 24000L;
        switch (end) {
            case VICTORY -> {
                // The ranking is computed once and used for both the announcement and the rewards;
                // rewardCalamity treats its first entry as the champion.
                List<Map.Entry<UUID, WorldRaidEvent.Contribution>> ranking = event.ranking();
                broadcast(server, Component.translatable("trnightmare.worldraid.victory",
                        name, topList(ranking, false))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                if (level != null) {
                    Component head = Component.translatable("trnightmare.worldraid.victory.title")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
                    Component sub = name.copy().withStyle(ChatFormatting.GRAY);
                    // Titles go to players near the army's last position, computed before cleanup
                    // discards the raiders.
                    for (ServerPlayer player : playersNear(level, anchorPos(level, event), cfg().barRange)) {
                        title(player, head, sub);
                        player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                                SoundSource.PLAYERS, 1.0f, 1.0f);
                        player.displayClientMessage(Component.translatable("trnightmare.worldraid.rout")
                                .withStyle(ChatFormatting.GRAY), true);
                    }
                }
                rewardCalamity(server, event, ranking);
                data.lastCalamityDay = day;
            }
            case WITHDRAW -> {
                broadcast(server, Component.translatable("trnightmare.worldraid.withdraw", name)
                        .withStyle(ChatFormatting.DARK_RED));
                data.lastCalamityDay = day;   // a withdrawal also starts the cooldown
            }
            case CANCELLED -> broadcast(server, Component.translatable("trnightmare.worldraid.cancelled", name)
                    .withStyle(ChatFormatting.GRAY));
        }
        // Every ending, cancellation included, runs the same cleanup.
        cleanup(server, level, data, event);
    }

    /** Rolls per online participant by contribution share; below the share floor only a notice. */
    private static void rewardCalamity(MinecraftServer server, WorldRaidEvent event,
            List<Map.Entry<UUID, WorldRaidEvent.Contribution>> ranking) {
        // The pool is (2 + 2 × tier) × rewardMultiplier; at tier 3 with multiplier 1 it is 8. A
        // player with a 0.5 share gets floor(1 + 0.5 × 8) = 5 rolls, bounded between 1 and 2 + 3 ×
        // tier (11 here). Nothing is given when the total score is zero.
        WorldRaidConfig cfg = cfg();
        double total = event.totalScore();
        if (total <= 0 || ranking.isEmpty()) return;
        UUID champion = ranking.get(0).getKey();
        RandomSource random = server.overworld().getRandom();
        double pool = (2 + 2 * event.tier) * Math.max(0.0, cfg.rewardMultiplier);
        for (Map.Entry<UUID, WorldRaidEvent.Contribution> entry : ranking) {
            // The champion flag stays tied to the top entry, so if that player is offline nobody
            // is rewarded as champion.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) continue;   // offline players get nothing
            double share = entry.getValue().score / total;
            if (share < cfg.minContributionShare) {
                player.sendSystemMessage(Component.translatable("trnightmare.worldraid.reward.none")
                        .withStyle(ChatFormatting.GRAY));
                continue;
            }
            int rolls = (int) Math.max(1, Math.min(2 + 3 * event.tier,
                    Math.floor(1.0 + share * pool)));
            WorldRaidRewards.grant(player, event.faction, event.tier, rolls,
                    entry.getKey().equals(champion), random);
            player.sendSystemMessage(Component.translatable("trnightmare.worldraid.reward",
                    Math.round(share * 100), Math.round(entry.getValue().score),
                    entry.getValue().kills).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * At most the top three entries, comma-separated, showing kills or rounded score; an empty
     * ranking yields the "nobody" text.
     */
    private static Component topList(List<Map.Entry<UUID, WorldRaidEvent.Contribution>> ranking,
            boolean kills) {
        MutableComponent list = Component.empty();
        int shown = 0;
        for (Map.Entry<UUID, WorldRaidEvent.Contribution> entry : ranking) {
            if (shown >= 3) break;
            if (shown++ > 0) list.append(", ");
            long value = kills ? entry.getValue().kills : Math.round(entry.getValue().score);
            list.append(Component.translatable("trnightmare.worldraid.top_entry",
                    entry.getValue().name, value));
        }
        return shown == 0 ? Component.translatable("trnightmare.worldraid.nobody") : list;
    }

    /** End the run: raiders out, ticket and bossbar down, record forgotten. */
    private static void cleanup(MinecraftServer server, @Nullable ServerLevel level,
            WorldRaidData data, WorldRaidEvent event) {
        // Only loaded raiders can be discarded. Unloaded ones keep their tag, and onJoin cancels
        // them when they load because the record is gone by then.
        if (level != null) {
            for (UUID id : new ArrayList<>(event.raiders.keySet())) {
                Entity entity = level.getEntity(id);
                if (entity != null) entity.discard();
            }
            // Destruction state exists only with runtime state, so runs without it skip the clear.
            if (event.hasRuntime()) WorldRaidDestruction.clear(level, event);
        }
        event.raiders.clear();
        releaseTicket(level, event);
        if (event.hasRuntime()) event.runtime().bar.removeAllPlayers();
        // The record goes last, after everything that still reads from it.
        data.remove(event);
    }

    // ======================================================================================
    // Calamity night
    // ======================================================================================

    private static void updateNight(MinecraftServer server, ServerLevel level,
            WorldRaidData data, WorldRaidEvent event) {
        // Dawn is also assumed when the day time moves back below the start, so a night ends with
        // rewards even if the clock is set back.
        WorldRaidConfig cfg = cfg();
        long dayTime = level.getDayTime();
        if (dayTime >= event.endDayTime || dayTime < event.startDayTime) {
            finishNight(server, level, data, event, true);   // dawn: rewards and cleanup
            return;
        }
        long now = level.getGameTime();
        List<ServerPlayer> fighters = fighters(level);
        // Fighters present at any update become participants, which is who rewardNight later pays.
        for (ServerPlayer player : fighters) {
            event.participants.put(player.getUUID(), player.getGameProfile().getName());
        }
        // Every fighter gets a wave when one is due; the interval is never shorter than 10
        // seconds.
        if (now - event.lastWaveAt >= Math.max(10, cfg.nightWaveIntervalSeconds) * 20L) {
            event.lastWaveAt = now;
            for (ServerPlayer player : fighters) nightWave(level, event, player);
        }
        // Captains come once, after midnight, from the configured tier.
        long timeOfDay = dayTime % 24000L;
        // Captains come once per night, between day times 18000 and 23000, to fighters present at
        // that update. Each captain is anchored to its player and lifted only when surface
        // spawning applies.
        if (!event.captainsSent && timeOfDay >= 18000 && timeOfDay < 23000
                && event.tier >= cfg.nightCaptainsFromTier) {
            event.captainsSent = true;
            String captain = event.faction.nightCaptain(event.tier);
            for (ServerPlayer player : fighters) {
                BlockPos at = nightSpot(level, player);
                if (at == null) continue;
                Mob mob = spawnRaider(level, event, captain, WorldRaidFaction.Role.CAPTAIN, 0, at,
                        player.getUUID(), surfaceSpawn(level, player));
                if (mob != null) {
                    player.displayClientMessage(Component.translatable("trnightmare.worldraid.night.captain",
                            factionName(event.faction)).withStyle(event.faction.style()), true);
                    player.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
                }
            }
        }
        WorldRaidEvent.Runtime rt = event.runtime();
        rt.bar.setName(Component.translatable("trnightmare.worldraid.bar.night",
                factionName(event.faction), event.slain).withStyle(event.faction.style()));
        // With a start at 13000, an end at 24000 and the time at 18500, the bar shows 5500 / 11000
        // = 0.5.
        float span = Math.max(1L, event.endDayTime - event.startDayTime);
        rt.bar.setProgress(Mth.clamp((event.endDayTime - dayTime) / span, 0f, 1f));
        // The night bar covers the whole dimension, not a radius.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == level) rt.bar.addPlayer(player);
            else rt.bar.removePlayer(player);
        }
    }

    /** Surface spawning: open-sky dimensions, with the player no more than 6 blocks below the surface. */
    private static boolean surfaceSpawn(ServerLevel level, ServerPlayer player) {
        // With the heightmap top at 70, a player at Y 64 spawns raiders on the surface, and a
        // player at Y 63 gets spots near their own height.
        return !level.dimensionType().hasCeiling()
                && player.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        player.getBlockX(), player.getBlockZ()) - 6;
    }

    /** One wave's worth of raiders rings one fighter, under the anchored cap. */
    private static void nightWave(ServerLevel level, WorldRaidEvent event, ServerPlayer player) {
        // With a cap of 6 and 4 already anchored to the player, base 3 plus 1 per tier at tier 3
        // gives 5, cut to the 2 free places. At least one raider is asked for whenever the cap
        // leaves room.
        WorldRaidConfig cfg = cfg();
        int cap = Math.max(1, cfg.nightMaxAlivePerPlayer);
        int alive = event.anchoredTo(player.getUUID());
        if (alive >= cap) return;
        int count = Math.min(cap - alive,
                Math.max(1, cfg.nightBaseRaidersPerPlayer + cfg.nightRaidersPerTier * (event.tier - 1)));
        boolean surface = surfaceSpawn(level, player);
        int spawned = 0;
        for (WorldRaidFaction.Unit unit : event.faction.nightWave(event.tier, count)) {
            for (int i = 0; i < unit.count(); i++) {
                BlockPos at = nightSpot(level, player);
                if (at == null) continue;
                if (spawnRaider(level, event, unit.id(), unit.role(), 0, at,
                        player.getUUID(), surface) != null) spawned++;
            }
        }
        // The action-bar notice is sent only if something actually spawned.
        if (spawned > 0) {
            player.displayClientMessage(Component.translatable("trnightmare.worldraid.night.wave")
                    .withStyle(event.faction.style()), true);
        }
    }

    /** A random spot in the spawn ring around the player: on the surface, or near the player's height. */
    @Nullable
    private static BlockPos nightSpot(ServerLevel level, ServerPlayer player) {
        // Up to 12 random columns at 4 or more blocks from the player, which must be loaded and
        // entity-ticking. On the surface a dry spot outside spawn protection is taken. Otherwise
        // standable spots are tried alternately above and below, up to 6 blocks from the player's
        // height. The heightmap fallback exists only in dimensions without a ceiling, so a
        // dimension with a ceiling may yield null.
        WorldRaidConfig cfg = cfg();
        RandomSource random = level.getRandom();
        int min = Math.max(4, cfg.nightSpawnMinDistance);
        int max = Math.max(min + 1, cfg.nightSpawnMaxDistance);
        boolean surface = surfaceSpawn(level, player);
        BlockPos fallback = null;
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int distance = min + random.nextInt(max - min + 1);
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            BlockPos column = new BlockPos(x, player.getBlockY(), z);
            if (!level.isLoaded(column) || !level.isPositionEntityTicking(column)) continue;
            if (surface) {
                // Surface spot over dry ground, outside spawn protection.
                BlockPos at = surface(level, x, z, player.getBlockY());
                if (level.getFluidState(at.below()).isEmpty()
                        && !WorldRaidDestruction.spawnProtected(level, at)) return at;
                continue;
            }
            for (int dy = 0; dy <= 6; dy++) {   // nearest standable spot within 6 blocks of the player's height
                BlockPos up = column.above(dy);
                if (standable(level, up)) return up;
                BlockPos down = column.below(dy);
                if (standable(level, down)) return down;
            }
            if (fallback == null && !level.dimensionType().hasCeiling()) {
                fallback = surface(level, x, z, player.getBlockY());
            }
        }
        return fallback;
    }

    /**
     * Buffs are stripped from every living entity in the level, whether buffed or not;
     * removeModifier checks first. Only dawn rewards players and starts the night cooldown; a
     * cancelled night does neither.
     */
    private static void finishNight(MinecraftServer server, @Nullable ServerLevel level,
            WorldRaidData data, WorldRaidEvent event, boolean dawn) {
        if (level != null) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living) removeNightBuff(living);
            }
        }
        Component name = factionName(event.faction);
        if (dawn) {
            List<Map.Entry<UUID, WorldRaidEvent.Contribution>> ranking = event.ranking();
            broadcast(server, Component.translatable("trnightmare.worldraid.night.end",
                    dimensionName(event.dimension), event.slain, topList(ranking, true))
                    .withStyle(ChatFormatting.GOLD));
            rewardNight(server, event);
            data.lastNightDay = server.overworld().getDayTime() / 24000L;
        } else {
            broadcast(server, Component.translatable("trnightmare.worldraid.night.cancelled",
                    dimensionName(event.dimension), name).withStyle(ChatFormatting.GRAY));
        }
        cleanup(server, level, data, event);
    }

    /** Every online participant gets 1 to 3 rolls, more with kills and the reward multipliers. */
    private static void rewardNight(MinecraftServer server, WorldRaidEvent event) {
        // The roll count is (1 + kills / 10) times both multipliers, rounded: 15 kills with
        // multipliers of 1 gives 2.5, which rounds to 3, and 5 kills gives 1.5, which rounds to 2.
        // The clamp to 1..3 means zero multipliers still grant one roll. Night rewards name no
        // champion.
        WorldRaidConfig cfg = cfg();
        RandomSource random = server.overworld().getRandom();
        for (Map.Entry<UUID, String> entry : event.participants.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) continue;
            WorldRaidEvent.Contribution contribution = event.contributions.get(entry.getKey());
            int kills = contribution == null ? 0 : contribution.kills;
            int rolls = (int) Math.round((1.0 + kills / 10.0)
                    * Math.max(0.0, cfg.nightRewardMultiplier) * Math.max(0.0, cfg.rewardMultiplier));
            rolls = Mth.clamp(rolls, 1, 3);
            WorldRaidRewards.grant(player, event.faction, event.tier, rolls, false, random);
            player.sendSystemMessage(Component.translatable("trnightmare.worldraid.night.reward", kills)
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    // ----- night buffs ----------------------------------------------------------------------

    /** Hostiles that get the night buff: alive, not raiders, not owned, not subordinates. */
    static boolean nightBuffTarget(Entity entity) {
        // Enemy marks the hostiles; raiders, mobs with an owner and subordinates are excluded, so
        // only wild hostiles get buffed.
        if (!(entity instanceof Mob mob) || !(entity instanceof Enemy) || !mob.isAlive()
                || isRaider(mob)) return false;
        if (mob instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return false;
        return SubordinateHelper.getSubordinateOwnerUUID(mob) == null;
    }

    /**
     * The scale grows by nightBonusPerTier each tier above 1: 0.25 at tier 3 gives 1.5, so a 0.5
     * health bonus adds 75% to base health. Whether the mob was at full health is read before the
     * maximum is raised, so only mobs that were already full are topped up.
     */
    private static void applyNightBuff(Mob mob, WorldRaidEvent event, boolean heal) {
        WorldRaidConfig cfg = cfg();
        double scale = 1.0 + cfg.nightBonusPerTier * (event.tier - 1);
        boolean full = mob.getHealth() >= mob.getMaxHealth();
        addTransient(mob, Attributes.MAX_HEALTH, NIGHT_HEALTH, cfg.nightMobHealthBonus * scale,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransient(mob, Attributes.ATTACK_DAMAGE, NIGHT_DAMAGE, cfg.nightMobDamageBonus * scale,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addTransient(mob, Attributes.ARMOR, NIGHT_ARMOR, cfg.nightMobArmorBonus * scale,
                AttributeModifier.Operation.ADD_VALUE);
        addTransient(mob, Attributes.MOVEMENT_SPEED, NIGHT_SPEED, cfg.nightMobSpeedBonus * scale,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        if (heal && full) mob.setHealth(mob.getMaxHealth());   // only mobs at full health are topped up
    }

    /**
     * Transient modifiers are not saved with the entity, so mobs loaded from disk lose them and
     * onJoin applies them again. An existing modifier is left as it is, so nothing stacks, and
     * amounts below 1e-6 add nothing.
     */
    private static void addTransient(Mob mob, Holder<Attribute> attribute, ResourceLocation id,
            double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null || Math.abs(amount) < 1e-6 || instance.hasModifier(id)) return;
        instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    /** Strips the night modifiers when a night ends. */
    private static void removeNightBuff(LivingEntity entity) {
        removeModifier(entity, Attributes.MAX_HEALTH, NIGHT_HEALTH);
        removeModifier(entity, Attributes.ATTACK_DAMAGE, NIGHT_DAMAGE);
        removeModifier(entity, Attributes.ARMOR, NIGHT_ARMOR);
        removeModifier(entity, Attributes.MOVEMENT_SPEED, NIGHT_SPEED);
    }

    /**
     * After a maximum-health modifier goes, health above the new maximum is cut down to it.
     */
    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null && instance.hasModifier(id)) {
            instance.removeModifier(id);
            if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
        }
    }

    // ======================================================================================
    // Scheduler
    // ======================================================================================

    /** Once per 5 s: roll fresh days, start what the gates allow. */
    private static void schedule(MinecraftServer server) {
        // Runs only with the feature on, enough players online and the overworld not on peaceful.
        // The calamity roll day is stored before rolling, so a failed roll is not repeated that
        // day. Nights roll per listed dimension only in the first 1800 day ticks after 12000, once
        // per that level's day, keyed by the configured id string.
        WorldRaidConfig cfg = cfg();
        if (!cfg.enabled || server.getPlayerList().getPlayerCount() < Math.max(1, cfg.minOnlinePlayers)) return;
        ServerLevel overworld = server.overworld();
        if (overworld.getDifficulty() == Difficulty.PEACEFUL) return;
        WorldRaidData data = data(server);
        long day = overworld.getDayTime() / 24000L;

        if (cfg.calamityRaidsEnabled && data.calamityRollDay != day) {
            data.calamityRollDay = day;
            data.setDirty();
            rollCalamity(server, false);
        }
        if (cfg.calamityNightsEnabled) {
            for (String id : cfg.nightDimensions) {
                ResourceKey<Level> key = dimensionKey(id);
                ServerLevel level = key == null ? null : server.getLevel(key);
                if (level == null) continue;
                long levelDay = level.getDayTime() / 24000L;
                long timeOfDay = level.getDayTime() % 24000L;
                // Day time 13000 is inside the window; 11999 and 13800 are outside it.
                if (timeOfDay < 12000 || timeOfDay >= 12000 + 1800) continue;   // first night minutes only
                Long rolled = data.nightRollDays.get(id);
                if (rolled != null && rolled == levelDay) continue;
                data.nightRollDays.put(id, levelDay);
                data.setDirty();
                rollNight(server, level, false);
            }
        }
    }

    /** One calamity-raid roll with the global gates (chance, cooldown, no calamity running). */
    public static Component rollCalamity(MinecraftServer server, boolean forced) {
        // Forcing skips only the cooldown; the busy check, level, fighter count and chance roll
        // still apply.
        WorldRaidConfig cfg = cfg();
        WorldRaidData data = data(server);
        if (data.calamity() != null) return Component.translatable("trnightmare.worldraid.cmd.busy");
        long day = server.overworld().getDayTime() / 24000L;
        if (!forced && day - data.lastCalamityDay < Math.max(0, cfg.calamityCooldownDays)) {
            return Component.translatable("trnightmare.worldraid.cmd.cooldown");
        }
        ResourceKey<Level> key = dimensionKey(cfg.raidDimension);
        ServerLevel level = key == null ? null : server.getLevel(key);
        if (level == null) {
            return Component.translatable("trnightmare.worldraid.cmd.no_level", cfg.raidDimension);
        }
        if (fighters(level).size() < Math.max(1, cfg.minOnlinePlayers)) {
            return Component.translatable("trnightmare.worldraid.cmd.too_few");
        }
        float roll = level.getRandom().nextFloat();
        // The roll is in [0, 1), so a chance of 0.1 starts a raid on rolls below 0.1, and a chance
        // of 1 always starts one.
        if (roll >= cfg.calamityDailyChance) {
            return Component.translatable("trnightmare.worldraid.cmd.roll_failed",
                    String.format("%.3f", roll), String.format("%.3f", cfg.calamityDailyChance));
        }
        // Rolled raids always pass scheduled = true, so the calamity faction's tier gate applies
        // even to forced rolls.
        Result result = startCalamity(server, null, 0, level, null, true);
        return result.error != null ? result.error
                : Component.translatable("trnightmare.worldraid.cmd.roll_started");
    }

    /** One calamity-night roll for a dimension. */
    public static Component rollNight(MinecraftServer server, ServerLevel level, boolean forced) {
        // The cooldown counts overworld days, while the scheduler's once-a-day check uses the
        // night dimension's own day.
        WorldRaidConfig cfg = cfg();
        WorldRaidData data = data(server);
        if (data.night(level.dimension()) != null) {
            return Component.translatable("trnightmare.worldraid.cmd.night_busy");
        }
        long day = server.overworld().getDayTime() / 24000L;
        if (!forced && day - data.lastNightDay < Math.max(0, cfg.nightCooldownDays)) {
            return Component.translatable("trnightmare.worldraid.cmd.cooldown");
        }
        if (fighters(level).size() < Math.max(1, cfg.minOnlinePlayers)) {
            return Component.translatable("trnightmare.worldraid.cmd.too_few");
        }
        float roll = level.getRandom().nextFloat();
        if (roll >= cfg.nightDailyChance) {
            return Component.translatable("trnightmare.worldraid.cmd.roll_failed",
                    String.format("%.3f", roll), String.format("%.3f", cfg.nightDailyChance));
        }
        Result result = startNight(server, null, 0, level, true);
        return result.error != null ? result.error
                : Component.translatable("trnightmare.worldraid.cmd.roll_started");
    }

    /** One status line per run: faction, tier, phase, position, raiders, time. */
    public static List<Component> status(MinecraftServer server) {
        // Without a loaded level, now is 0, so elapsed or remaining times print as 0:00.
        // Calamities show the time elapsed since creation; nights show the day ticks left until
        // dawn.
        List<Component> lines = new ArrayList<>();
        for (WorldRaidEvent event : data(server).events()) {
            ServerLevel level = server.getLevel(event.dimension);
            long now = level == null ? 0L : level.getGameTime();
            if (event.kind == WorldRaidEvent.Kind.CALAMITY) {
                BlockPos at = level == null ? event.center : anchorPos(level, event);
                lines.add(Component.translatable("trnightmare.worldraid.cmd.status.calamity",
                        factionName(event.faction), tierName(event.tier),
                        event.phase.name().toLowerCase(Locale.ROOT),
                        event.wave, event.waves, event.raiders.size(),
                        at.getX(), at.getY(), at.getZ(), dimensionName(event.dimension),
                        clock(now - event.createdAt)));
            } else {
                lines.add(Component.translatable("trnightmare.worldraid.cmd.status.night",
                        factionName(event.faction), tierName(event.tier),
                        dimensionName(event.dimension), event.raiders.size(), event.slain,
                        clock(level == null ? 0 : Math.max(0, event.endDayTime - level.getDayTime()))));
            }
        }
        return lines;
    }

    /** Scheduler state at a glance: gates, cooldowns, the next rolls. */
    public static List<Component> scheduleInfo(MinecraftServer server) {
        // Remaining cooldowns are shown in days, never below 0. The calamity line shows the time
        // until the next overworld day once today's roll is used. Time until dusk is 6000 ticks
        // (5:00) at day time 6000, and 23000 ticks (19:10) at 13000.
        WorldRaidConfig cfg = cfg();
        WorldRaidData data = data(server);
        long dayTime = server.overworld().getDayTime();
        long day = dayTime / 24000L;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("trnightmare.worldraid.cmd.schedule.state",
                cfg.enabled ? "on" : "off", day, server.getPlayerList().getPlayerCount(),
                Math.max(1, cfg.minOnlinePlayers)));
        long calamityCooldown = Math.max(0, cfg.calamityCooldownDays - (day - data.lastCalamityDay));
        boolean calamityRolledToday = data.calamityRollDay == day;
        lines.add(Component.translatable("trnightmare.worldraid.cmd.schedule.calamity",
                cfg.calamityRaidsEnabled ? "on" : "off",
                String.format("%.1f%%", cfg.calamityDailyChance * 100.0),
                calamityCooldown, calamityRolledToday ? clock(24000 - (dayTime % 24000)) : "0:00"));
        long nightCooldown = Math.max(0, cfg.nightCooldownDays - (day - data.lastNightDay));
        long timeOfDay = dayTime % 24000L;
        long untilDusk = timeOfDay < 12000 ? 12000 - timeOfDay : 24000 + 12000 - timeOfDay;
        lines.add(Component.translatable("trnightmare.worldraid.cmd.schedule.night",
                cfg.calamityNightsEnabled ? "on" : "off",
                String.format("%.1f%%", cfg.nightDailyChance * 100.0), nightCooldown,
                clock(untilDusk), String.join(", ", cfg.nightDimensions)));
        return lines;
    }

    // ======================================================================================
    // Event glue
    // ======================================================================================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Taking the raiders entry out first means a second death event for the same mob finds
        // nothing and counts nothing. slain grows even without a player killer. A kill scores the
        // victim's maximum health, halved for non-bosses: a 200-health boss gives 200 and a
        // 40-health raider 20.
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level) || !isRaider(entity)) return;
        WorldRaidData data = data(level.getServer());
        WorldRaidEvent raid = eventOf(level.getServer(), entity);
        if (raid == null) return;   // record already gone: nothing to attribute against
        WorldRaidEvent.Raider raider = raid.raiders.remove(entity.getUUID());
        if (raider == null) return;
        raid.slain++;
        if (raid.hasRuntime()) forget(raid.runtime(), entity.getUUID());
        ServerPlayer killer = creditor(level.getServer(), event.getSource());
        if (killer != null) {
            WorldRaidEvent.Contribution contribution =
                    raid.contribution(killer.getUUID(), killer.getGameProfile().getName());
            contribution.kills++;
            contribution.score += entity.getMaxHealth() * (raider.role == WorldRaidFaction.Role.BOSS ? 1.0 : 0.5);
        }
        // The kill is recorded on the event, so bossDown reports victory at the next update.
        if (entity.getUUID().equals(raid.bossId)) raid.bossKilled = true;
        data.setDirty();
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Damage is counted after reductions and capped at the victim's maximum health, so
        // overkill on a 20-health mob adds at most 20. Only raiders still listed by a live event
        // count, and the per-second save in onServerTick picks up the change.
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level) || !isRaider(victim)) return;
        WorldRaidEvent raid = eventOf(level.getServer(), victim);
        if (raid == null || !raid.raiders.containsKey(victim.getUUID())) return;
        ServerPlayer player = creditor(level.getServer(), event.getSource());
        if (player == null) return;
        float amount = Math.min(event.getNewDamage(), victim.getMaxHealth());   // capped at the victim's max health
        if (amount <= 0) return;
        raid.contribution(player.getUUID(), player.getGameProfile().getName()).score += amount;
    }

    /** A player directly or through their own summon — or nobody. */
    @Nullable
    private static ServerPlayer creditor(MinecraftServer server, DamageSource source) {
        // Credit goes to the attacker entity of the source, or to the player who owns it; an
        // offline owner yields nobody.
        Entity attacker = source.getEntity();
        if (attacker instanceof ServerPlayer player) return player;
        if (attacker instanceof LivingEntity living) {
            UUID owner = WorldRaidAi.ownerOf(living);
            if (owner != null) return server.getPlayerList().getPlayer(owner);
        }
        return null;
    }

    /** Join duties: drop stale raiders, adopt mobs spawned with a raider, buff night joiners, recruit roster mobs. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Tagged mobs are let in only if a live event still lists them; cancelling the join keeps
        // remnants of finished runs, or untracked raiders, out of the world. During a raider's
        // preparation, joining mobs in the same dimension are enlisted as extras of that wave.
        // Joins in other dimensions are ignored until the adoption ends.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        CompoundTag tag = mob.getPersistentData();
        if (tag.hasUUID(TAG)) {
            // Tracked by a live event: keep.  Relic of a finished run or untracked: drop.
            WorldRaidEvent raid = data(level.getServer()).event(tag.getUUID(TAG));
            if (raid == null || !raid.raiders.containsKey(mob.getUUID())) event.setCanceled(true);
            return;
        }
        if (adopting != null) {
            // Mobs joining while a raider is being prepared belong to its event.
            if (adopting.dimension.equals(level.dimension())) {
                enlist(adopting, mob, WorldRaidFaction.Role.EXTRA, adopting.wave, null);
            }
            return;
        }
        WorldRaidData data = data(level.getServer());
        if (data.isEmpty()) return;
        String typeId = EntityType.getKey(mob.getType()).toString();
        for (WorldRaidEvent raid : data.events()) {
            if (!raid.dimension.equals(level.dimension())) continue;
            // New hostiles in a night dimension are buffed and healed, so they join at the boosted
            // full health.
            if (raid.kind == WorldRaidEvent.Kind.NIGHT && nightBuffTarget(mob)) applyNightBuff(mob, raid, true);
            // Roster mobs spawning next to a raider join its event, up to the raider cap.
            if (raid.raiders.size() >= MAX_RAIDERS
                    || !raid.faction.roster().contains(typeId)
                    || WorldRaidAi.isPlayerId(level.getServer(), WorldRaidAi.ownerOf(mob))) continue;
            Mob near = nearestRaider(level, raid, mob, 24.0);
            if (near != null) {
                WorldRaidEvent.Raider leader = raid.raiders.get(near.getUUID());
                enlist(raid, mob, WorldRaidFaction.Role.EXTRA, leader == null ? raid.wave : leader.wave,
                        leader == null ? null : leader.anchor);
                return;
            }
        }
    }

    @Nullable
    private static Mob nearestRaider(ServerLevel level, WorldRaidEvent raid, Mob mob, double range) {
        // The search uses a cube inflated around the mob, so raiders in the corners slightly
        // beyond 24 blocks can still be picked; the closest by straight-line distance wins.
        Mob best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Mob other : level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(range),
                candidate -> candidate != mob && raid.raiders.containsKey(candidate.getUUID()))) {
            double distance = other.distanceToSqr(mob);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = other;
            }
        }
        return best;
    }

    /** Raiders never target members of their own event. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Server side only: a raider's switch to a member of its own event is cancelled; other
        // targets are not affected.
        LivingEntity target = event.getNewAboutToBeSetTarget();
        LivingEntity entity = event.getEntity();
        if (target == null || entity.level().isClientSide() || !isRaider(entity)) return;
        if (sameEvent(entity, target)) event.setCanceled(true);
    }

    /**
     * Raider explosions break only blocks the destruction rules allow (none where the raider may
     * not destroy) and spare the raid's own members.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Explosions count as a raid's when their direct source or, failing that, their indirect
        // source is a raider of a live event. Where the raider may not destroy anything, no blocks
        // break; otherwise each block is filtered by the raid's rules.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity source = event.getExplosion().getDirectSourceEntity();
        if (source == null) source = event.getExplosion().getIndirectSourceEntity();
        if (source == null || !isRaider(source)) return;
        WorldRaidEvent raid = eventOf(level.getServer(), source);
        if (raid == null) return;
        if (!WorldRaidDestruction.allowed(level, source)) {
            event.getAffectedBlocks().clear();
        } else {
            event.getAffectedBlocks().removeIf(pos -> !WorldRaidDestruction.explosionMayBreak(level, pos, raid));
        }
        // The source variable is reassigned above, so the lambda needs this effectively final
        // copy. The source itself stays among the affected entities; only its fellow members are
        // spared.
        Entity origin = source;
        event.getAffectedEntities().removeIf(entity -> entity != origin && sameEvent(entity, origin));
    }

    /** Sleeping is blocked during a calamity night when configured. */
    @SubscribeEvent
    public static void onCanSleep(CanPlayerSleepEvent event) {
        // A problem already set by something else is left alone; the block applies only in a
        // dimension with an active night.
        if (!cfg().nightBlocksSleep || event.getProblem() != null) return;
        ServerPlayer player = event.getEntity();
        if (data(player.server).night(player.level().dimension()) == null) return;
        event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
        player.displayClientMessage(Component.translatable("trnightmare.worldraid.night.sleep")
                .withStyle(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the player from every live bar, so a bar does not keep listing a player who has
        // left.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (WorldRaidEvent raid : data(player.server).events()) {
            if (raid.hasRuntime()) raid.runtime().bar.removePlayer(player);
        }
    }

    /** Clears the spawn adoption and the bossbars when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The static field would outlive the server in the same JVM, so a stale event reference is
        // cleared, together with the bar viewers.
        adopting = null;
        for (WorldRaidEvent raid : data(event.getServer()).events()) {
            if (raid.hasRuntime()) raid.runtime().bar.removeAllPlayers();
        }
    }
}
