/*
 * Keeps one server-wide record of families, their members and pending invites as saved data. Three
 * maps share the state: families by normalized key, a reverse index from player UUID to family
 * key, and pending invites from player UUID to family key. Each mutator updates the member lists
 * and the reverse index together and calls setDirty so the change is written back on save. The
 * reverse index is never saved; load rebuilds it from each family's member list. Names are matched
 * through normalizeKey, while the typed spelling is kept for display and pushed to players through
 * FamilyHelper.applyFamilyName.
 */
package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.feature.family.FamilyHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class FamilyWorldData extends SavedData {
    public static final String FILE_ID = "trnightmare_families";

    /**
     * Keys are normalizeKey output, and insertion order is kept, so families are saved in the
     * order they were created.
     */
    private final Map<String, FamilyRecord> families = new LinkedHashMap<>();
    /**
     * Derived index allowing at most one family per player; it must list exactly the UUIDs held in
     * the families' member maps.
     */
    private final Map<UUID, String> memberFamilies = new LinkedHashMap<>();
    /**
     * At most one pending invite per player, so a newer invite replaces an older one.
     */
    private final Map<UUID, String> pendingInvites = new LinkedHashMap<>();

    /**
     * Always reads the overworld's storage, so a level from any dimension gets the same instance;
     * computeIfAbsent loads the file if it exists and otherwise starts empty.
     */
    public static FamilyWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(FamilyWorldData::new, FamilyWorldData::load),
                FILE_ID
        );
    }

    public static FamilyWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        FamilyWorldData data = new FamilyWorldData();
        // getList returns an empty list when the key is absent, so a fresh tag loads with no
        // families.
        ListTag familiesTag = tag.getList("families", Tag.TAG_COMPOUND);
        for (int i = 0; i < familiesTag.size(); i++) {
            FamilyRecord record = FamilyRecord.fromTag(familiesTag.getCompound(i));
            data.families.put(record.key(), record);
            // If a UUID appears in two saved families, the index keeps the one that comes later in
            // the list.
            for (UUID memberId : record.members().keySet()) {
                data.memberFamilies.put(memberId, record.key());
            }
        }

        CompoundTag invitesTag = tag.getCompound("pendingInvites");
        for (String uuidStr : invitesTag.getAllKeys()) {
            // UUID.fromString throws on a malformed key, which aborts the whole load.
            data.pendingInvites.put(UUID.fromString(uuidStr), invitesTag.getString(uuidStr));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag familiesTag = new ListTag();
        for (FamilyRecord record : families.values()) {
            familiesTag.add(record.toTag());
        }
        tag.put("families", familiesTag);

        CompoundTag invitesTag = new CompoundTag();
        for (Map.Entry<UUID, String> entry : pendingInvites.entrySet()) {
            invitesTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("pendingInvites", invitesTag);
        return tag;
    }

    public boolean familyExists(String familyName) {
        // Lookup goes through normalizeKey, so " Smith " and "SMITH" both find the family stored
        // under "smith".
        return families.containsKey(normalizeKey(familyName));
    }

    public boolean hasFamily(UUID playerId) {
        return memberFamilies.containsKey(playerId);
    }

    public @Nullable FamilyRecord getFamily(UUID playerId) {
        String key = memberFamilies.get(playerId);
        return key == null ? null : families.get(key);
    }

    public @Nullable String getPendingInviteFamilyName(UUID playerId) {
        FamilyRecord family = getPendingInviteFamily(playerId);
        return family == null ? null : family.name();
    }

    public @Nullable FamilyRecord getPendingInviteFamily(UUID playerId) {
        String key = pendingInvites.get(playerId);
        return key == null ? null : families.get(key);
    }

    public boolean createFamily(ServerPlayer owner, String familyName) {
        String key = normalizeKey(familyName);
        // Fails without any change if the normalized name is taken or the owner already belongs to
        // a family.
        if (families.containsKey(key) || hasFamily(owner.getUUID())) {
            return false;
        }

        LinkedHashMap<UUID, String> members = new LinkedHashMap<>();
        members.put(owner.getUUID(), owner.getGameProfile().getName());
        FamilyRecord record = new FamilyRecord(key, familyName, owner.getUUID(), members);
        families.put(key, record);
        memberFamilies.put(owner.getUUID(), key);
        // Drops any pending invite, because the owner now belongs to a family.
        pendingInvites.remove(owner.getUUID());
        FamilyHelper.applyFamilyName(owner, familyName);
        setDirty();
        return true;
    }

    /**
     * Returns every player whose membership ended. A player with no family only loses their
     * pending invite and gets an empty list. If the owner or the last member leaves, the family is
     * dissolved; otherwise only the leaver is removed.
     */
    public List<UUID> leaveFamily(UUID playerId) {
        String familyKey = memberFamilies.remove(playerId);
        if (familyKey == null) {
            pendingInvites.remove(playerId);
            setDirty();
            return List.of();
        }

        FamilyRecord family = families.get(familyKey);
        List<UUID> affected = new ArrayList<>();
        affected.add(playerId);
        if (family != null) {
            family.members().remove(playerId);
            // Example: owner A has members B and C. If A leaves, the result is [A, B, C] and the
            // family is removed. If B leaves, the result is [B] and the family stays.
            if (family.owner().equals(playerId) || family.members().isEmpty()) {
                affected.addAll(family.members().keySet());
                for (UUID memberId : family.members().keySet()) {
                    memberFamilies.remove(memberId);
                }
                // By this point affected holds the leaver and every remaining member, so invites
                // held by any of them are dropped.
                pendingInvites.entrySet().removeIf(entry -> affected.contains(entry.getKey()));
                // Also drops invites to this family held by outsiders, so none can point at the
                // removed key.
                pendingInvites.values().removeIf(familyKey::equals);
                families.remove(familyKey);
            } else {
                pendingInvites.remove(playerId);
            }
        } else {
            pendingInvites.remove(playerId);
        }
        setDirty();
        return List.copyOf(affected);
    }

    /**
     * Removes a family by name rather than by member. It returns the members plus the owner, each
     * listed once, or an empty list if no family has that name.
     */
    public List<UUID> deleteFamily(String familyName) {
        String key = normalizeKey(familyName);
        FamilyRecord family = families.remove(key);
        if (family == null) {
            return List.of();
        }

        LinkedHashSet<UUID> affected = new LinkedHashSet<>(family.members().keySet());
        // The owner is added even if it is no longer in the member map; the set keeps it from
        // appearing twice.
        affected.add(family.owner());
        for (UUID memberId : affected) {
            memberFamilies.remove(memberId);
        }
        pendingInvites.entrySet().removeIf(entry -> affected.contains(entry.getKey()));
        pendingInvites.values().removeIf(key::equals);
        setDirty();
        return List.copyOf(affected);
    }

    public boolean invite(ServerPlayer owner, ServerPlayer target) {
        FamilyRecord family = getFamily(owner.getUUID());
        // Only the family's owner can invite, and only a target who has no family; an existing
        // invite for the target is overwritten.
        if (family == null || !family.owner().equals(owner.getUUID()) || hasFamily(target.getUUID())) {
            return false;
        }
        pendingInvites.put(target.getUUID(), family.key());
        setDirty();
        return true;
    }

    public boolean acceptInvite(ServerPlayer player) {
        // A player who already has a family cannot accept, and their leftover invite is discarded.
        if (hasFamily(player.getUUID())) {
            pendingInvites.remove(player.getUUID());
            setDirty();
            return false;
        }

        FamilyRecord family = getPendingInviteFamily(player.getUUID());
        if (family == null) {
            return false;
        }

        pendingInvites.remove(player.getUUID());
        // Stores the player's current profile name for display in member lists.
        family.members().put(player.getUUID(), player.getGameProfile().getName());
        memberFamilies.put(player.getUUID(), family.key());
        FamilyHelper.applyFamilyName(player, family.name());
        setDirty();
        return true;
    }

    public boolean isOwner(ServerPlayer player) {
        FamilyRecord family = getFamily(player.getUUID());
        return family != null && family.owner().equals(player.getUUID());
    }

    /**
     * Returns an immutable list in join order, with the owner flagged; it is empty for a player
     * who has no family.
     */
    public List<MemberEntry> getMembers(UUID playerId) {
        FamilyRecord family = getFamily(playerId);
        if (family == null) {
            return List.of();
        }

        List<MemberEntry> members = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : family.members().entrySet()) {
            members.add(new MemberEntry(entry.getKey(), entry.getValue(), family.owner().equals(entry.getKey())));
        }
        return List.copyOf(members);
    }

    public @Nullable String getFamilyName(UUID playerId) {
        FamilyRecord family = getFamily(playerId);
        return family == null ? null : family.name();
    }

    /**
     * Refreshes the stored profile name and reapplies the family name. It does nothing for players
     * without a family and marks the data dirty even when nothing changed.
     */
    public void syncPlayer(ServerPlayer player) {
        FamilyRecord family = getFamily(player.getUUID());
        if (family == null) {
            return;
        }

        family.members().put(player.getUUID(), player.getGameProfile().getName());
        FamilyHelper.applyFamilyName(player, family.name());
        setDirty();
    }

    private static String normalizeKey(String familyName) {
        // Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
        return familyName.trim().toLowerCase(Locale.ROOT);
    }

    public record MemberEntry(UUID uuid, String name, boolean owner) {}

    /**
     * Key, name and owner are fixed, but members() returns the live map, which the outer class
     * changes in place.
     */
    public static final class FamilyRecord {
        private final String key;
        private final String name;
        private final UUID owner;
        private final LinkedHashMap<UUID, String> members;

        private FamilyRecord(String key, String name, UUID owner, LinkedHashMap<UUID, String> members) {
            this.key = key;
            this.name = name;
            this.owner = owner;
            this.members = members;
        }

        public String key() {
            return key;
        }

        public String name() {
            return name;
        }

        public UUID owner() {
            return owner;
        }

        public LinkedHashMap<UUID, String> members() {
            return members;
        }

        /**
         * Members are stored as a compound keyed by UUID strings, the same shape fromTag reads
         * back.
         */
        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("key", key);
            tag.putString("name", name);
            tag.putUUID("owner", owner);
            CompoundTag membersTag = new CompoundTag();
            for (Map.Entry<UUID, String> entry : members.entrySet()) {
                membersTag.putString(entry.getKey().toString(), entry.getValue());
            }
            tag.put("members", membersTag);
            return tag;
        }

        /**
         * The key is read as saved, not recomputed from the name.
         */
        private static FamilyRecord fromTag(CompoundTag tag) {
            LinkedHashMap<UUID, String> members = new LinkedHashMap<>();
            CompoundTag membersTag = tag.getCompound("members");
            for (String uuidStr : membersTag.getAllKeys()) {
                members.put(UUID.fromString(uuidStr), membersTag.getString(uuidStr));
            }
            return new FamilyRecord(tag.getString("key"), tag.getString("name"), tag.getUUID("owner"), members);
        }
    }
}
