/*
 * Keeps the server-wide registry of faiths and their members, stored once in the overworld's data
 * storage. faiths holds each FaithRecord under its normalized name. Three UUID-keyed maps hold
 * every member's faith name, display name and rank. Membership is defined by playerFaiths, and the
 * name and rank maps are filled and cleared alongside it. Capacity checks read limits from
 * NightmareFaithGraceConfig, where a limit of zero or less means unlimited.
 */
package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareFaithGraceConfig;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class FaithWorldData extends SavedData {
    public static final String FILE_ID = "trnightmare_faith";
    public static final String RANK_GOD = "God";
    public static final String RANK_WORSHIPER = "Worshiper";
    public static final String RANK_PRIEST = "Priest";

    /**
     * Keys are normalize(name). Values in playerFaiths keep the faith name as it was passed in, so
     * every comparison against them goes through normalize on both sides.
     */
    private final Map<String, FaithRecord> faiths = new HashMap<>();
    private final Map<UUID, String> playerFaiths = new HashMap<>();
    private final Map<UUID, String> playerNames = new HashMap<>();
    private final Map<UUID, String> playerRanks = new HashMap<>();

    public static FaithWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FaithWorldData::new, FaithWorldData::load),
                FILE_ID
        );
    }

    /**
     * Rebuilds membership rows with fallbacks. If a row's name is blank and the player leads the
     * faith, the leader name is used, and otherwise the UUID string. The leader's rank is always
     * forced to God. Any other blank rank becomes Worshiper.
     */
    public static FaithWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        FaithWorldData data = new FaithWorldData();

        ListTag faithList = tag.getList("faiths", Tag.TAG_COMPOUND);
        for (int i = 0; i < faithList.size(); i++) {
            CompoundTag faithTag = faithList.getCompound(i);
            FaithRecord faith = FaithRecord.load(faithTag);
            data.faiths.put(normalize(faith.name()), faith);
        }

        ListTag memberships = tag.getList("memberships", Tag.TAG_COMPOUND);
        for (int i = 0; i < memberships.size(); i++) {
            CompoundTag membership = memberships.getCompound(i);
            UUID player = membership.getUUID("player");
            String faithName = membership.getString("faith");
            data.playerFaiths.put(player, faithName);
            FaithRecord faith = data.faith(faithName).orElse(null);
            String name = membership.getString("name");
            if (name.isBlank() && faith != null && faith.leader().equals(player)) {
                name = faith.leaderName();
            }
            data.playerNames.put(player, name.isBlank() ? player.toString() : name);
            String rank = membership.getString("rank");
            data.playerRanks.put(player, faith != null && faith.leader().equals(player)
                    ? RANK_GOD
                    : (rank.isBlank() ? RANK_WORSHIPER : rank));
        }

        return data;
    }

    /**
     * Writes one membership row per playerFaiths entry, filling a missing name or rank with the
     * same defaults the getters use.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag faithList = new ListTag();
        for (FaithRecord faith : faiths.values()) {
            faithList.add(faith.save());
        }
        tag.put("faiths", faithList);

        ListTag memberships = new ListTag();
        playerFaiths.forEach((player, faithName) -> {
            CompoundTag membership = new CompoundTag();
            membership.putUUID("player", player);
            membership.putString("faith", faithName);
            membership.putString("name", playerNames.getOrDefault(player, player.toString()));
            membership.putString("rank", playerRanks.getOrDefault(player, RANK_WORSHIPER));
            memberships.add(membership);
        });
        tag.put("memberships", memberships);

        return tag;
    }

    public boolean hasFaith(String name) {
        return faiths.containsKey(normalize(name));
    }

    /**
     * Returns null when the faith limit is reached. Otherwise the leader joins immediately with
     * rank God, and the faithful title starts as "Faithful".
     */
    public FaithRecord createFaith(String name, UUID leader, String leaderName, String faithType) {
        if (!canCreateFaith()) {
            return null;
        }
        FaithRecord faith = new FaithRecord(name, leader, leaderName, "Faithful", faithType);
        faiths.put(normalize(name), faith);
        playerFaiths.put(leader, faith.name());
        playerNames.put(leader, leaderName);
        playerRanks.put(leader, RANK_GOD);
        setDirty();
        return faith;
    }

    public Optional<FaithRecord> faith(String name) {
        return Optional.ofNullable(faiths.get(normalize(name)));
    }

    public Optional<FaithRecord> faithOf(UUID player) {
        String name = playerFaiths.get(player);
        return name == null ? Optional.empty() : faith(name);
    }

    public Optional<String> rankOf(UUID player) {
        return playerFaiths.containsKey(player)
                ? Optional.of(playerRanks.getOrDefault(player, RANK_WORSHIPER))
                : Optional.empty();
    }

    public Collection<FaithRecord> faiths() {
        return faiths.values();
    }

    /**
     * With maxGods 3 and three faiths registered, 3 < 3 fails and this returns false. With maxGods
     * 0, it always returns true.
     */
    public boolean canCreateFaith() {
        int max = NightmareFaithGraceConfig.maxGods.get();
        return max <= 0 || faiths.size() < max;
    }

    /**
     * Counts every member of the faith except rank God, so priests count as followers against the
     * follower limit.
     */
    public int followerCount(String faithName) {
        String normalized = normalize(faithName);
        return (int) playerFaiths.entrySet().stream()
                .filter(entry -> normalize(entry.getValue()).equals(normalized))
                .filter(entry -> !RANK_GOD.equals(playerRanks.getOrDefault(entry.getKey(), RANK_WORSHIPER)))
                .count();
    }

    public int priestCount(String faithName) {
        String normalized = normalize(faithName);
        return (int) playerFaiths.entrySet().stream()
                .filter(entry -> normalize(entry.getValue()).equals(normalized))
                .filter(entry -> RANK_PRIEST.equals(playerRanks.getOrDefault(entry.getKey(), RANK_WORSHIPER)))
                .count();
    }

    public boolean canJoinFaith(String faithName) {
        int max = NightmareFaithGraceConfig.maxFollowersPerFaith.get();
        return max <= 0 || followerCount(faithName) < max;
    }

    public boolean canPromotePriest(String faithName) {
        int max = NightmareFaithGraceConfig.maxPriestsPerFaith.get();
        return max <= 0 || priestCount(faithName) < max;
    }

    /**
     * Fails if the player already belongs to any faith, or if the target faith is full. A new
     * member starts as Worshiper.
     */
    public boolean join(UUID player, String playerName, String faith) {
        if (playerFaiths.containsKey(player)) {
            return false;
        }
        if (!canJoinFaith(faith)) {
            return false;
        }
        playerFaiths.put(player, faith);
        playerNames.put(player, playerName);
        playerRanks.put(player, RANK_WORSHIPER);
        setDirty();
        return true;
    }

    /**
     * A non-member still has any leftover name and rank entries cleared, but the method returns
     * false. When the leader leaves, the whole faith is dissolved: every member is removed and the
     * record is deleted.
     */
    public boolean leaveFaith(UUID player) {
        String faithName = playerFaiths.remove(player);
        if (faithName == null) {
            playerNames.remove(player);
            playerRanks.remove(player);
            setDirty();
            return false;
        }

        FaithRecord faith = faiths.get(normalize(faithName));
        if (faith != null && faith.leader().equals(player)) {
            // Members are collected into a list first, because removing entries from playerFaiths
            // while streaming over it would throw ConcurrentModificationException.
            List<UUID> members = playerFaiths.entrySet().stream()
                    .filter(entry -> normalize(entry.getValue()).equals(normalize(faithName)))
                    .map(Map.Entry::getKey)
                    .toList();
            for (UUID member : members) {
                playerFaiths.remove(member);
                playerNames.remove(member);
                playerRanks.remove(member);
            }
            faiths.remove(normalize(faithName));
        } else {
            playerNames.remove(player);
            playerRanks.remove(player);
        }
        setDirty();
        return true;
    }

    public boolean deleteFaith(String faithName) {
        String normalized = normalize(faithName);
        if (!faiths.containsKey(normalized)) {
            return false;
        }

        List<UUID> members = playerFaiths.entrySet().stream()
                .filter(entry -> normalize(entry.getValue()).equals(normalized))
                .map(Map.Entry::getKey)
                .toList();
        for (UUID member : members) {
            playerFaiths.remove(member);
            playerNames.remove(member);
            playerRanks.remove(member);
        }
        faiths.remove(normalized);
        setDirty();
        return true;
    }

    /**
     * Builds snapshot rows sorted by display name, ignoring case.
     */
    public List<FaithMember> members(String faithName) {
        String normalized = normalize(faithName);
        return playerFaiths.entrySet().stream()
                .filter(entry -> normalize(entry.getValue()).equals(normalized))
                .map(entry -> new FaithMember(
                        entry.getKey(),
                        playerNames.getOrDefault(entry.getKey(), entry.getKey().toString()),
                        playerRanks.getOrDefault(entry.getKey(), RANK_WORSHIPER)
                ))
                .sorted(Comparator.comparing(FaithMember::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Writes only when the player is a member and the new non-blank name differs from the stored
     * one, so the data is not marked dirty needlessly.
     */
    public void refreshMemberName(UUID player, String playerName) {
        if (playerFaiths.containsKey(player) && playerName != null && !playerName.isBlank() && !playerName.equals(playerNames.get(player))) {
            playerNames.put(player, playerName);
            setDirty();
            return;
        }
    }

    /**
     * Succeeds only when the caller leads the faith, the target is not the leader, the priest
     * limit has room, and the target is a current Worshiper of that faith. A player with no faith
     * normalizes to "" and fails the faith check. An existing Priest fails the rank check.
     */
    public boolean promoteToPriest(UUID leader, String faithName, UUID member) {
        FaithRecord faith = faith(faithName).orElse(null);
        if (faith == null || !faith.leader().equals(leader) || faith.leader().equals(member)) {
            return false;
        }
        if (!canPromotePriest(faith.name())) {
            return false;
        }
        if (!normalize(playerFaiths.get(member)).equals(normalize(faith.name())) || !RANK_WORSHIPER.equals(playerRanks.getOrDefault(member, RANK_WORSHIPER))) {
            return false;
        }
        playerRanks.put(member, RANK_PRIEST);
        setDirty();
        return true;
    }

    /**
     * Unlike the constructor, this stores the value as given and does not replace a blank title
     * with "Faithful".
     */
    public void renameFaithful(String faithName, String faithfulName) {
        FaithRecord faith = faiths.get(normalize(faithName));
        if (faith != null) {
            faith.faithfulName = faithfulName;
            setDirty();
        }
    }

    /**
     * Any value other than "Holy", in any case, resolves to "Majin". The data is marked dirty only
     * when the type actually changes.
     */
    public void updateFaithType(String faithName, String faithType) {
        FaithRecord faith = faiths.get(normalize(faithName));
        if (faith != null) {
            String resolved = "Holy".equalsIgnoreCase(faithType) ? "Holy" : "Majin";
            if (!faith.faithType.equals(resolved)) {
                faith.faithType = resolved;
                setDirty();
            }
        }
    }

    /**
     * Maps null to "" and trims and lowercases with ROOT, so "  Sun " becomes "sun".
     */
    public static String normalize(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Name, leader and leaderName are fixed at creation. faithfulName and faithType change only
     * through the outer class's rename and update methods. Because loading goes through the
     * constructor, a missing title becomes "Faithful" and an unknown type becomes "Majin".
     */
    public static final class FaithRecord {
        private final String name;
        private final UUID leader;
        private final String leaderName;
        private String faithfulName;
        private String faithType;

        public FaithRecord(String name, UUID leader, String leaderName, String faithfulName, String faithType) {
            this.name = name;
            this.leader = leader;
            this.leaderName = leaderName;
            this.faithfulName = faithfulName == null || faithfulName.isBlank() ? "Faithful" : faithfulName;
            this.faithType = "Holy".equalsIgnoreCase(faithType) ? "Holy" : "Majin";
        }

        public static FaithRecord load(CompoundTag tag) {
            return new FaithRecord(
                    tag.getString("name"),
                    tag.getUUID("leader"),
                    tag.getString("leaderName"),
                    tag.getString("faithfulName"),
                    tag.getString("faithType")
            );
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("name", name);
            tag.putUUID("leader", leader);
            tag.putString("leaderName", leaderName);
            tag.putString("faithfulName", faithfulName);
            tag.putString("faithType", faithType);
            return tag;
        }

        public String name() {
            return name;
        }

        public UUID leader() {
            return leader;
        }

        public String leaderName() {
            return leaderName;
        }

        public String faithfulName() {
            return faithfulName;
        }

        public String faithType() {
            return faithType;
        }
    }

    public record FaithMember(UUID uuid, String name, String rank) {
    }
}
