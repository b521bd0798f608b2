/*
 * Holds one world raid: identity fixed in the constructor, mutable progress (phase, wave counters,
 * boss and march targets, game-time clocks), the tracked raiders and each player's contribution.
 * save() writes the persistent fields into a CompoundTag and load() rebuilds an event from one,
 * returning null when the dimension or id is absent or an enum name no longer resolves. The
 * Runtime holder is built lazily by runtime() and is never written by save(), so a loaded event
 * starts with an empty one. WorldRaidDestruction keeps its block-crack damage and its labyrinth
 * chunk cache in that holder.
 */
package com.github.ixrotro.trnightmare.feature.worldraid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One world-raid instance (countdown → waves → boss → march).
 *
 * <p>The boss bar and tracking caches are runtime-only ({@link Runtime}) and not saved; everything
 * else is persisted through {@link #save()} and {@link #load(CompoundTag)}.
 */
public final class WorldRaidEvent {

    public enum Phase { COUNTDOWN, WAVES, BOSS, MARCH }

    public enum Kind { CALAMITY, NIGHT }

    /** A tracked raider record. */
    public static final class Raider {

        public final WorldRaidFaction.Role role;
        /** The wave this raider belongs to. */
        public final int wave;
        /** Player this raider is bound to, if any. */
        @Nullable
        public final UUID anchor;
        /**
         * Not written by save(), so after a load it reads 0 until set again.
         */
        long missingSince;

        public Raider(WorldRaidFaction.Role role, int wave, @Nullable UUID anchor) {
            this.role = role;
            this.wave = wave;
            this.anchor = anchor;
        }
    }

    /** One player's standing in the event. */
    public static final class Contribution {

        /** Cached player name. */
        public String name;
        public double score;
        public int kills;

        Contribution(String name) {
            this.name = name;
        }
    }

    /** Transient state, created on demand and never saved. */
    static final class Runtime {

        /**
         * Created with an empty title, the faction's colour and a ten-notch overlay.
         */
        final ServerBossEvent bar;
        /** Chunk ticket currently held, if any. */
        @Nullable
        ChunkPos ticket;
        int ticketRadius;
        final Map<UUID, Vec3> lastPos = new HashMap<>();
        final Map<UUID, BlockPos> stuck = new LinkedHashMap<>();
        /** Per-raider fire cadence clock. */
        final Map<UUID, Long> lastFire = new HashMap<>();
        /** Per-raider detonation cadence clock. */
        final Map<UUID, Long> lastBlast = new HashMap<>();
        /** Block crack progress: packed pos → damage dealt; packed pos → last-hit clock. */
        final Map<Long, Float> blockDamage = new HashMap<>();
        /**
         * Keys match blockDamage: WorldRaidDestruction.hit writes both maps together, and decay
         * walks this map and removes the entry from both once 600 ticks pass without a hit, or
         * when the stored time is ahead of the current game time.
         */
        final Map<Long, Long> blockDamageAt = new HashMap<>();
        /** Labyrinth-interior cache, packed chunk → inside. */
        final Map<Long, Boolean> labyrinthChunks = new HashMap<>();

        /**
         * The faction only sets the bar colour; every map starts empty, and no chunk ticket is
         * held.
         */
        Runtime(WorldRaidFaction faction) {
            this.bar = new ServerBossEvent(Component.empty(), faction.color(), BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    public final UUID id;
    public final Kind kind;
    public final WorldRaidFaction faction;
    public final int tier;
    public final ResourceKey<Level> dimension;
    /** Raider-count multiplier fixed at creation. */
    public final double countMultiplier;

    public final Map<UUID, Raider> raiders = new LinkedHashMap<>();
    /** Everyone who has contributed to this event. */
    public final Map<UUID, Contribution> contributions = new HashMap<>();
    /** Beasts slain. */
    public int slain;

    public BlockPos center = BlockPos.ZERO;
    public Phase phase = Phase.COUNTDOWN;
    public long createdAt;
    public long landedAt;
    /** When the current phase began. */
    public long phaseAt;
    public int wave;
    public int waves;
    public int waveSize;
    public long waveAt;
    public String beast = "";
    @Nullable
    public UUID bossId;
    public boolean bossKilled;
    public long bossMissingSince;

    public boolean reminded;
    public long marchAt;
    @Nullable
    public BlockPos marchGoal;
    public String marchLabel = "";
    @Nullable
    public UUID marchPlayer;
    public long marchRetargetAt;
    public boolean captainsSent;
    public final Map<UUID, String> participants = new HashMap<>();
    public long startDayTime;
    public long endDayTime;
    public long lastWaveAt;

    @Nullable
    private Runtime runtime;

    public WorldRaidEvent(UUID id, Kind kind, WorldRaidFaction faction, int tier,
                          ResourceKey<Level> dimension, double countMultiplier) {
        this.id = id;
        this.kind = kind;
        this.faction = faction;
        this.tier = tier;
        this.dimension = dimension;
        this.countMultiplier = countMultiplier;
    }

    /**
     * Lazy, so a freshly loaded event gets a new bar and empty caches the first time anything asks
     * for them.
     */
    Runtime runtime() {
        if (runtime == null) runtime = new Runtime(faction);
        return runtime;
    }

    /**
     * Lets callers check for transient state without creating the boss bar as a side effect.
     */
    boolean hasRuntime() {
        return runtime != null;
    }

    /** Find-or-create, refreshing the cached name. */
    public Contribution contribution(UUID player, String name) {
        // The name is overwritten even when the entry already existed, so a renamed player keeps
        // their score and kills under the same UUID.
        Contribution contribution = contributions.computeIfAbsent(player, uuid -> new Contribution(name));
        contribution.name = name;
        return contribution;
    }

    /**
     * Plain sum of every contribution's score; 0 when nobody has contributed.
     */
    public double totalScore() {
        double total = 0;
        for (Contribution contribution : contributions.values()) total += contribution.score;
        return total;
    }

    /** Ranks descending by score. */
    public List<Map.Entry<UUID, Contribution>> ranking() {
        // Sorts a copy, so the contributions map itself is never reordered; entries with equal
        // scores keep HashMap iteration order, which is unspecified.
        List<Map.Entry<UUID, Contribution>> entries = new ArrayList<>(contributions.entrySet());
        entries.sort(Comparator.<Map.Entry<UUID, Contribution>>comparingDouble(entry -> entry.getValue().score).reversed());
        return entries;
    }

    /** Tracked raiders of the given wave, excluding bosses and extras. */
    public int aliveInWave(int wave) {
        // Example: if wave 2 holds a BOSS, an EXTRA and two raiders with other roles, this returns
        // 2; raiders of other waves never count.
        int alive = 0;
        for (Raider raider : raiders.values()) {
            if (raider.wave == wave && raider.role != WorldRaidFaction.Role.EXTRA
                    && raider.role != WorldRaidFaction.Role.BOSS) alive++;
        }
        return alive;
    }

    /** Raiders carrying the given anchor. */
    public int anchoredTo(UUID anchor) {
        // Calls equals on the argument, so anchor must be non-null; raiders with no anchor never
        // match.
        int count = 0;
        for (Raider raider : raiders.values()) {
            if (anchor.equals(raider.anchor)) count++;
        }
        return count;
    }

    /**
     * Optional fields (raider anchor, bossId, marchGoal, marchPlayer) are written only when
     * non-null, and load tests for their presence. bossMissingSince and marchRetargetAt are not
     * written, so they read 0 after a load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("kind", kind.name());
        tag.putString("faction", faction.name());
        tag.putInt("tier", tier);
        tag.putString("dimension", dimension.location().toString());
        tag.putDouble("countMultiplier", countMultiplier);
        tag.putInt("slain", slain);
        ListTag raiderList = new ListTag();
        for (var entry : raiders.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", entry.getKey());
            t.putString("role", entry.getValue().role.name());
            t.putInt("wave", entry.getValue().wave);
            if (entry.getValue().anchor != null) t.putUUID("anchor", entry.getValue().anchor);
            raiderList.add(t);
        }
        tag.put("raiders", raiderList);
        ListTag contributionList = new ListTag();
        for (var entry : contributions.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", entry.getKey());
            t.putString("name", entry.getValue().name);
            t.putDouble("score", entry.getValue().score);
            t.putInt("kills", entry.getValue().kills);
            contributionList.add(t);
        }
        tag.put("contributions", contributionList);
        ListTag participantList = new ListTag();
        for (var entry : participants.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", entry.getKey());
            t.putString("name", entry.getValue());
            participantList.add(t);
        }
        tag.put("participants", participantList);
        // Packed with asLong and restored with BlockPos.of in load.
        tag.putLong("center", center.asLong());
        tag.putString("phase", phase.name());
        tag.putLong("createdAt", createdAt);
        tag.putLong("landedAt", landedAt);
        tag.putLong("phaseAt", phaseAt);
        tag.putInt("wave", wave);
        tag.putInt("waves", waves);
        tag.putInt("waveSize", waveSize);
        tag.putLong("waveAt", waveAt);
        tag.putString("beast", beast);
        if (bossId != null) tag.putUUID("bossId", bossId);
        tag.putBoolean("bossKilled", bossKilled);
        tag.putBoolean("reminded", reminded);
        tag.putLong("marchAt", marchAt);
        if (marchGoal != null) tag.putLong("marchGoal", marchGoal.asLong());
        tag.putString("marchLabel", marchLabel);
        if (marchPlayer != null) tag.putUUID("marchPlayer", marchPlayer);
        tag.putLong("startDayTime", startDayTime);
        tag.putLong("endDayTime", endDayTime);
        tag.putLong("lastWaveAt", lastWaveAt);
        tag.putBoolean("captainsSent", captainsSent);
        return tag;
    }

    @Nullable
    public static WorldRaidEvent load(CompoundTag tag) {
        try {
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("dimension"));
            // A missing id or an unparsable dimension name drops the record before anything is
            // built.
            if (dim == null || !tag.hasUUID("id")) return null;
            // The enum lookups throw IllegalArgumentException for an unknown or empty name, which
            // the catch below turns into null.
            WorldRaidEvent event = new WorldRaidEvent(
                    tag.getUUID("id"),
                    Kind.valueOf(tag.getString("kind")),
                    WorldRaidFaction.valueOf(tag.getString("faction")),
                    tag.getInt("tier"),
                    ResourceKey.create(Registries.DIMENSION, dim),
                    tag.getDouble("countMultiplier"));
            event.slain = tag.getInt("slain");
            ListTag raiderList = tag.getList("raiders", Tag.TAG_COMPOUND);
            for (int i = 0; i < raiderList.size(); i++) {
                CompoundTag t = raiderList.getCompound(i);
                // Raiders are re-added in list order, and that list was written from the
                // LinkedHashMap, so their iteration order survives a reload.
                event.raiders.put(t.getUUID("id"), new Raider(
                        WorldRaidFaction.Role.valueOf(t.getString("role")),
                        t.getInt("wave"),
                        t.hasUUID("anchor") ? t.getUUID("anchor") : null));
            }
            ListTag contributionList = tag.getList("contributions", Tag.TAG_COMPOUND);
            for (int i = 0; i < contributionList.size(); i++) {
                CompoundTag t = contributionList.getCompound(i);
                Contribution contribution = new Contribution(t.getString("name"));
                contribution.score = t.getDouble("score");
                contribution.kills = t.getInt("kills");
                event.contributions.put(t.getUUID("id"), contribution);
            }
            ListTag participantList = tag.getList("participants", Tag.TAG_COMPOUND);
            for (int i = 0; i < participantList.size(); i++) {
                CompoundTag t = participantList.getCompound(i);
                event.participants.put(t.getUUID("id"), t.getString("name"));
            }
            event.center = BlockPos.of(tag.getLong("center"));
            // A missing phase reads as an empty string, which valueOf rejects, so such a record is
            // dropped as well.
            event.phase = Phase.valueOf(tag.getString("phase"));
            event.createdAt = tag.getLong("createdAt");
            event.landedAt = tag.getLong("landedAt");
            event.phaseAt = tag.getLong("phaseAt");
            event.wave = tag.getInt("wave");
            event.waves = tag.getInt("waves");
            event.waveSize = tag.getInt("waveSize");
            event.waveAt = tag.getLong("waveAt");
            event.beast = tag.getString("beast");
            event.bossId = tag.hasUUID("bossId") ? tag.getUUID("bossId") : null;
            event.bossKilled = tag.getBoolean("bossKilled");
            event.reminded = tag.getBoolean("reminded");
            event.marchAt = tag.getLong("marchAt");
            // contains is used because a packed position can be any long, so 0 cannot signal an
            // absent goal.
            event.marchGoal = tag.contains("marchGoal") ? BlockPos.of(tag.getLong("marchGoal")) : null;
            event.marchLabel = tag.getString("marchLabel");
            event.marchPlayer = tag.hasUUID("marchPlayer") ? tag.getUUID("marchPlayer") : null;
            event.startDayTime = tag.getLong("startDayTime");
            event.endDayTime = tag.getLong("endDayTime");
            event.lastWaveAt = tag.getLong("lastWaveAt");
            event.captainsSent = tag.getBoolean("captainsSent");
            return event;
        } catch (IllegalArgumentException e) {
            return null; // unknown enum name — drop the record
        }
    }
}
