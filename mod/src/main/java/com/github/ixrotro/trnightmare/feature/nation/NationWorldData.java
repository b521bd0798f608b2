package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-wide persisted state for the nation system: every {@link Nation} plus the derived indexes
 * that make claim and membership lookups fast.
 *
 * <p>The indexes are mutated only through this class and rebuilt from the nations in {@link #load}.
 * Claims released here are also released in the FTB Chunks mirror through {@link FtbChunksCompat}.
 */
public final class NationWorldData extends SavedData {

    /**
     * Name of the save file in the overworld's data storage; changing it leaves existing saves
     * unread.
     */
    public static final String FILE_ID = "trnightmare_nations";

    private final Map<UUID, Nation> nations = new HashMap<>();
    /** Player → nation, the reverse of {@link Nation#members()}. */
    private final Map<UUID, UUID> memberIndex = new HashMap<>();
    /** Chunk → owning nation, the reverse of {@link Nation#claims()}. At most one owner per chunk. */
    private final Map<ResourceKey<Level>, Map<Long, UUID>> claimIndex = new HashMap<>();

    /**
     * Conflicts between nations: wars and truces. These are shared between two nations, so they live
     * here in the world data rather than on either nation alone.
     */
    private final List<NationWar> wars = new ArrayList<>();
    private final List<NationWar.Truce> truces = new ArrayList<>();

    public NationWorldData() {
    }

    public static NationWorldData get(MinecraftServer server) {
        // Always stored on the overworld, so every dimension shares this one instance; a missing
        // file yields empty data.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NationWorldData::new, NationWorldData::load), FILE_ID);
    }

    public static NationWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        NationWorldData data = new NationWorldData();
        // getList returns an empty list when the key is absent or holds another type, so fresh or
        // older saves load as empty.
        ListTag nationList = tag.getList("nations", Tag.TAG_COMPOUND);
        for (int i = 0; i < nationList.size(); i++) {
            Nation nation = Nation.load(nationList.getCompound(i), registries);
            data.nations.put(nation.id(), nation);
            // Indexes are rebuilt rather than saved; if two saved nations list the same player or
            // chunk, the later one in the list wins.
            data.index(nation);
        }
        ListTag warList = tag.getList("wars", Tag.TAG_COMPOUND);
        for (int i = 0; i < warList.size(); i++) {
            data.wars.add(NationWar.load(warList.getCompound(i)));
        }
        ListTag truceList = tag.getList("truces", Tag.TAG_COMPOUND);
        for (int i = 0; i < truceList.size(); i++) {
            data.truces.add(NationWar.Truce.load(truceList.getCompound(i)));
        }
        return data;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.Provider registries) {
        ListTag nationList = new ListTag();
        // Order follows HashMap iteration and carries no meaning.
        for (Nation nation : nations.values()) {
            nationList.add(nation.save(registries));
        }
        tag.put("nations", nationList);
        ListTag warList = new ListTag();
        for (NationWar war : wars) {
            warList.add(war.save());
        }
        tag.put("wars", warList);
        ListTag truceList = new ListTag();
        for (NationWar.Truce truce : truces) {
            truceList.add(truce.save());
        }
        tag.put("truces", truceList);
        return tag;
    }

    // ---------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------

    public List<NationWar> wars() {
        // Returns the live list; changes made through it are saved only once something marks the
        // data dirty, such as touch().
        return wars;
    }

    public List<NationWar.Truce> truces() {
        return truces;
    }

    public Collection<Nation> all() {
        return nations.values();
    }

    @Nullable
    public Nation byId(UUID id) {
        return nations.get(id);
    }

    /** Case-insensitive lookup. */
    @Nullable
    public Nation byName(String name) {
        // Locale.ROOT keeps case folding independent of the server's default locale. If names
        // differ only by case, the first in map order is returned.
        String needle = name.trim().toLowerCase(Locale.ROOT);
        for (Nation nation : nations.values()) {
            if (nation.name().toLowerCase(Locale.ROOT).equals(needle)) {
                return nation;
            }
        }
        return null;
    }

    @Nullable
    public Nation nationOf(UUID player) {
        UUID nationId = memberIndex.get(player);
        return nationId == null ? null : nations.get(nationId);
    }

    /** The nation owning the given chunk, or {@code null} for unclaimed wilderness. */
    @Nullable
    public Nation nationAt(ResourceKey<Level> dimension, long chunkKey) {
        Map<Long, UUID> byDimension = claimIndex.get(dimension);
        UUID nationId = byDimension == null ? null : byDimension.get(chunkKey);
        return nationId == null ? null : nations.get(nationId);
    }

    // ---------------------------------------------------------------------
    // Mutations — each marks the data dirty so the game saves it.
    // ---------------------------------------------------------------------

    Nation create(String name, UUID ruler, String rulerName, int color, GlobalPos capital, long founded) {
        // Random id; the name is stored as given, with no uniqueness check here.
        Nation nation = new Nation(UUID.randomUUID(), name);
        nation.members().put(ruler, Nation.newMember(NationRole.RULER, rulerName, color));
        nation.setCapital(capital);
        nation.setFounded(founded);
        nations.put(nation.id(), nation);
        // memberIndex holds one nation per player, so the ruler must not already belong to a
        // nation, or the old nation would still list them.
        memberIndex.put(ruler, nation.id());
        setDirty();
        return nation;
    }

    void rename(Nation nation, String name) {
        nation.setName(name);
        setDirty();
    }

    void addMember(Nation nation, UUID player, String name, NationRole role, int color) {
        nation.members().put(player, Nation.newMember(role, name, color));
        nation.invites().remove(player);
        // Same rule as create: the player must not already be in another nation.
        memberIndex.put(player, nation.id());
        // A player can receive invites from several nations at once but join only one, so joining
        // clears every other pending invite for them.
        for (Nation other : nations.values()) {
            other.invites().remove(player);
        }
        setDirty();
    }

    void removeMember(Nation nation, UUID player) {
        nation.members().remove(player);
        // Clears the index whatever nation it held, so callers must pass the player's own nation.
        memberIndex.remove(player);
        setDirty();
    }

    /** Records a claim. */
    void claim(Nation nation, ResourceKey<Level> dimension, long chunkKey) {
        nation.claims().computeIfAbsent(dimension, d -> new HashSet<>()).add(chunkKey);
        // Overwrites any previous owner in the index without removing the chunk from that owner's
        // claims, so the chunk must be unclaimed first.
        claimIndex.computeIfAbsent(dimension, d -> new HashMap<>()).put(chunkKey, nation.id());
        setDirty();
    }

    void unclaim(Nation nation, ResourceKey<Level> dimension, long chunkKey) {
        Set<Long> chunks = nation.claims().get(dimension);
        if (chunks != null) {
            chunks.remove(chunkKey);
            if (chunks.isEmpty()) {
                // Empty dimension sets are dropped so claims() only lists dimensions that still
                // hold chunks.
                nation.claims().remove(dimension);
            }
        }
        Map<Long, UUID> byDimension = claimIndex.get(dimension);
        if (byDimension != null) {
            byDimension.remove(chunkKey);
        }
        releaseMirror(dimension, chunkKey);
        setDirty();
    }

    /** Removes a nation and every index entry that pointed at it. */
    void disband(Nation nation) {
        for (UUID player : nation.members().keySet()) {
            memberIndex.remove(player);
        }
        for (Map.Entry<ResourceKey<Level>, Set<Long>> dimension : nation.claims().entrySet()) {
            Map<Long, UUID> byDimension = claimIndex.get(dimension.getKey());
            if (byDimension != null) {
                dimension.getValue().forEach(byDimension::remove);
            }
            // Every former claim is also released in the FTB Chunks mirror.
            dimension.getValue().forEach(chunkKey -> releaseMirror(dimension.getKey(), chunkKey));
        }
        nations.remove(nation.id());
        // Removes references held by the remaining nations so no relation or proposal points at a
        // disbanded id.
        for (Nation other : nations.values()) {
            other.relations().remove(nation.id());
            other.proposals().remove(nation.id());
        }
        setDirty();
    }

    /** For in-place mutations that need no index fix-up, just a save. */
    void touch() {
        setDirty();
    }

    /**
     * Releases the FTB Chunks mirror for a chunk this nation no longer holds — see
     * {@link FtbChunksCompat#release}. Does nothing while no server is running.
     */
    private static void releaseMirror(ResourceKey<Level> dimension, long chunkKey) {
        // Null before the server starts or after it stops; then only the local indexes change.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            FtbChunksCompat.release(server, dimension, chunkKey);
        }
    }

    /**
     * put overwrites, so a player or chunk listed by several nations ends up pointing at the last
     * one indexed.
     */
    private void index(Nation nation) {
        for (UUID player : nation.members().keySet()) {
            memberIndex.put(player, nation.id());
        }
        for (Map.Entry<ResourceKey<Level>, Set<Long>> dimension : nation.claims().entrySet()) {
            Map<Long, UUID> byDimension = claimIndex.computeIfAbsent(dimension.getKey(), d -> new HashMap<>());
            for (long chunkKey : dimension.getValue()) {
                byDimension.put(chunkKey, nation.id());
            }
        }
    }
}
