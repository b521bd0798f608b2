/*
 * Keeps world save data on the overworld that records which players own each skill in a fixed
 * managed set. Per-skill owner caps and a per-player skill cap come from config, and the whole
 * mechanism works only while a gamerule is on. Claims and sync add players to per-skill owner
 * lists, while releasePlayer and queueRevocation add skill/player pairs to a pending list.
 * revokeIfNotOwner works in three steps: it applies pending revocations by forgetting those
 * skills, adopts held skills that fit the limits, then strips any managed skill held without an
 * owner entry. enforce runs that for every online player, and mutations call setDirty so save
 * persists them and load restores them.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

public class TrulyGodClassOwnership extends SavedData {
    /**
     * Key under which computeIfAbsent finds this data in the overworld's data storage; with a
     * different id, data saved under the old one is not read.
     */
    public static final String DATA_ID = "trnightmare_truly_godclass_owner";
    /**
     * Only these ids are walked by sync, pending application, stripping and snapshots, and
     * isManagedSkill gates setOwner and queueRevocation; skillOwners can still gain other ids
     * through claimOwner, removeOwner targets or load.
     */
    private static final List<ResourceLocation> MANAGED_SKILL_IDS = List.of(
            UltimateSkills.AKASHIC_RECORDS.getId(),
            UltimateSkills.AZATHOTH.getId(),
            UltimateSkills.NODENS.getId(),
            UltimateSkills.TENEBROSUM.getId(),
            UltimateSkills.YOG_SOTOHORT.getId(),
            UltimateSkills.ZEHIRETE.getId()
    );
    /**
     * New worlds use the private constructor; existing saves go through load. The data fixer type
     * is null.
     */
    public static final SavedData.Factory<TrulyGodClassOwnership> FACTORY = new SavedData.Factory<>(
            TrulyGodClassOwnership::new,
            TrulyGodClassOwnership::load,
            null
    );

    /**
     * Single player id, set by the first registration while it is null and cleared once that
     * player has no per-skill entries; getOwnerUUID prefers it, and countSkillsOwnedBy counts it
     * as one skill.
     */
    private @Nullable UUID owner;
    /**
     * Skill to owner list, in insertion order; registerOwner checks contains, so a list holds no
     * duplicates, but claimOwner's computeIfAbsent can leave an empty list when it refuses a
     * claim.
     */
    private final Map<ResourceLocation, List<UUID>> skillOwners = new LinkedHashMap<>();
    /**
     * Skill to players whose copy must be forgotten the next time revokeIfNotOwner runs for them;
     * while listed, syncOwnedSkills will not adopt that skill for them.
     */
    private final Map<ResourceLocation, List<UUID>> pendingRevocations = new LinkedHashMap<>();

    private TrulyGodClassOwnership() { }

    /**
     * Always read from the overworld, so every dimension shares one instance; computeIfAbsent
     * loads the saved copy or builds an empty one.
     */
    public static TrulyGodClassOwnership get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server cannot be null or dogshit");
        }

        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    public static List<ResourceLocation> managedSkillIds() {
        return MANAGED_SKILL_IDS;
    }

    private boolean isUniqueEnabled(ServerLevel level) {
        return level.getGameRules().getBoolean(TRNightmareGamerules.TRULY_GOD_CLASS);
    }

    public boolean isManagedSkill(@Nullable ResourceLocation skillId) {
        return skillId != null && MANAGED_SKILL_IDS.contains(skillId);
    }

    /**
     * Null while the gamerule is off; otherwise the legacy owner, else the first UUID of the first
     * non-empty owner list in insertion order, else null.
     */
    public @Nullable UUID getOwnerUUID(ServerLevel level) {
        if (!isUniqueEnabled(level)) {
            return null;
        }

        if (owner != null) {
            return owner;
        }

        return skillOwners.values().stream()
                .flatMap(Collection::stream)
                .findFirst()
                .orElse(null);
    }

    public boolean canAcquire(ServerLevel level, UUID playerId, boolean creative) {
        return canAcquire(level, playerId, creative, null);
    }

    /**
     * Checks in order: gamerule off or creative allows; a non-positive cap refuses; an existing
     * owner of skillId is allowed even at the cap; a full skill refuses; then the per-player cap
     * decides. Example with owner cap 1 and skill cap 2: a player owning only A asks for B, which
     * has no owners; B's size 0 < 1 and their count 1 < 2, so true.
     */
    public boolean canAcquire(ServerLevel level, UUID playerId, boolean creative, @Nullable ResourceLocation skillId) {
        if (!isUniqueEnabled(level)) {
            return true;
        }

        if (creative) {
            return true;
        }

        int maxOwnerSlots = getMaxOwnerSlots();
        int maxSkillsPerPlayer = getMaxSkillsPerPlayer();
        if (maxOwnerSlots <= 0 || maxSkillsPerPlayer <= 0) {
            return false;
        }

        if (skillId != null) {
            List<UUID> owners = skillOwners.getOrDefault(skillId, List.of());
            if (owners.contains(playerId)) {
                return true;
            }
            if (owners.size() >= maxOwnerSlots) {
                return false;
            }
        }

        return !playerOwnsTooManySkills(playerId, maxSkillsPerPlayer);
    }

    public boolean claimOwner(ServerLevel level, UUID playerId, boolean creative) {
        return claimOwner(level, playerId, creative, null);
    }

    /**
     * Makes the same checks as canAcquire but records the claim; every successful path ends with
     * enforce, so online players lose managed skills that no longer have an owner entry for them.
     */
    public boolean claimOwner(ServerLevel level, UUID playerId, boolean creative, @Nullable ResourceLocation skillId) {
        if (!isUniqueEnabled(level)) {
            return true;
        }

        // Creative claims skip every cap and record ownership anyway, so they count against other
        // players' later claims.
        if (creative) {
            if (skillId != null) {
                registerOwner(skillId, playerId);
            } else if (owner == null) {
                owner = playerId;
            }
            setDirty();
            enforce(level.getServer());
            return true;
        }

        int maxOwnerSlots = getMaxOwnerSlots();
        int maxSkillsPerPlayer = getMaxSkillsPerPlayer();
        if (maxOwnerSlots <= 0 || maxSkillsPerPlayer <= 0) {
            return false;
        }

        if (skillId != null) {
            // computeIfAbsent runs before the refusals, so a refused claim can leave an empty list
            // for skillId.
            List<UUID> owners = skillOwners.computeIfAbsent(skillId, key -> new ArrayList<>());
            if (owners.contains(playerId)) {
                return true;
            }
            if (owners.size() >= maxOwnerSlots) {
                return false;
            }
            if (playerOwnsTooManySkills(playerId, maxSkillsPerPlayer)) {
                return false;
            }

            registerOwner(skillId, playerId);
            registerLegacyOwner(playerId);
            setDirty();
            enforce(level.getServer());
            return true;
        }

        // Without a skill id only the legacy owner slot is claimed: it fails if another player
        // holds it, and success adds no per-skill entry.
        if (owner != null && !Objects.equals(owner, playerId)) {
            return false;
        }
        if (playerOwnsTooManySkills(playerId, maxSkillsPerPlayer)) {
            return false;
        }

        registerLegacyOwner(playerId);
        setDirty();
        enforce(level.getServer());
        return true;
    }

    /**
     * Removes the player from every owner and pending list and drops lists left empty. It also
     * clears the legacy owner, then queues revocations for each skill just released and enforces.
     */
    public void releasePlayer(MinecraftServer server, UUID playerId) {
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        if (!isUniqueEnabled(overworld)) return;

        boolean changed = false;
        List<ResourceLocation> released = new ArrayList<>();
        Iterator<Map.Entry<ResourceLocation, List<UUID>>> iterator = skillOwners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ResourceLocation, List<UUID>> entry = iterator.next();
            List<UUID> owners = entry.getValue();
            if (owners.remove(playerId)) {
                changed = true;
                released.add(entry.getKey());
            }
            if (owners.isEmpty()) {
                iterator.remove();
            }
        }

        Iterator<Map.Entry<ResourceLocation, List<UUID>>> pendingIterator = pendingRevocations.entrySet().iterator();
        while (pendingIterator.hasNext()) {
            Map.Entry<ResourceLocation, List<UUID>> entry = pendingIterator.next();
            List<UUID> pendingPlayers = entry.getValue();
            if (pendingPlayers.remove(playerId)) {
                changed = true;
            }
            if (pendingPlayers.isEmpty()) {
                pendingIterator.remove();
            }
        }

        if (owner != null && Objects.equals(owner, playerId)) {
            owner = null;
            changed = true;
        }

        // Queueing runs after the pending loop above; done earlier, that loop would remove the
        // entries just added.
        if (changed) {
            // Released skills are queued, so the sync in revokeIfNotOwner strips them instead of
            // adopting them again.
            released.forEach(skillId -> queueRevocation(skillId, playerId));
            clearLegacyOwnerIfUnused(playerId);
            setDirty();
            // enforce strips the queued skills from the player right away when online; if offline,
            // the entries wait in pendingRevocations until revokeIfNotOwner next runs for them.
            enforce(server);
        }
    }

    /**
     * Grants ownership with no gamerule or cap check. It also clears any pending revocation for
     * the pair so the granted skill is not stripped. It returns true only for a new entry, yet
     * still marks dirty when only a pending entry was cleared.
     */
    public boolean setOwner(ResourceLocation skillId, UUID playerId) {
        if (!isManagedSkill(skillId)) {
            return false;
        }
        boolean changed = registerOwner(skillId, playerId);
        boolean clearedPendingRevocation = clearPendingRevocation(skillId, playerId);
        if (changed) {
            registerLegacyOwner(playerId);
        }
        if (changed || clearedPendingRevocation) {
            setDirty();
        }
        return changed;
    }

    /**
     * Does not queue a revocation, so a player still holding the skill can be adopted again by
     * syncOwnedSkills if within limits; queueRevocation is what prevents that.
     */
    public boolean removeOwner(ResourceLocation skillId, UUID playerId) {
        if (skillId == null) {
            return false;
        }

        List<UUID> owners = skillOwners.get(skillId);
        if (owners != null && owners.remove(playerId)) {
            if (owners.isEmpty()) {
                skillOwners.remove(skillId);
            }
            clearLegacyOwnerIfUnused(playerId);
            setDirty();
            return true;
        }

        return false;
    }

    /**
     * Returns false for unmanaged skills or a pair already queued. The entry lasts until
     * applyPendingRevocations runs for that player, or until releasePlayer or setOwner clears it.
     */
    public boolean queueRevocation(ResourceLocation skillId, UUID playerId) {
        if (!isManagedSkill(skillId)) {
            return false;
        }
        List<UUID> pendingPlayers = pendingRevocations.computeIfAbsent(skillId, key -> new ArrayList<>());
        if (pendingPlayers.contains(playerId)) {
            return false;
        }
        pendingPlayers.add(playerId);
        setDirty();
        return true;
    }

    /**
     * Returns an immutable copy, so callers cannot change the stored list; a missing or empty list
     * gives an empty list.
     */
    public List<UUID> getSkillOwners(ResourceLocation skillId) {
        List<UUID> owners = skillOwners.get(skillId);
        if (owners == null || owners.isEmpty()) {
            return List.of();
        }
        return List.copyOf(owners);
    }

    /**
     * Sorted by the id's string form so the order does not depend on map insertion order.
     */
    public List<ResourceLocation> getPendingRevocations(UUID playerId) {
        List<ResourceLocation> pendingSkills = new ArrayList<>();
        for (Map.Entry<ResourceLocation, List<UUID>> entry : pendingRevocations.entrySet()) {
            if (entry.getValue().contains(playerId)) {
                pendingSkills.add(entry.getKey());
            }
        }
        pendingSkills.sort(Comparator.comparing(ResourceLocation::toString));
        return pendingSkills;
    }

    /**
     * Every managed id appears, even with no owners; unmanaged ids found in skillOwners come after
     * them, and putIfAbsent keeps the managed entries already added.
     */
    public Map<ResourceLocation, List<UUID>> snapshotSkillOwners() {
        Map<ResourceLocation, List<UUID>> snapshot = new LinkedHashMap<>();
        for (ResourceLocation skillId : MANAGED_SKILL_IDS) {
            snapshot.put(skillId, getSkillOwners(skillId));
        }
        for (Map.Entry<ResourceLocation, List<UUID>> entry : skillOwners.entrySet()) {
            snapshot.putIfAbsent(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return snapshot;
    }

    /**
     * Reads only per-skill entries and ignores the legacy owner; clearLegacyOwnerIfUnused relies
     * on this to tell when that owner holds nothing.
     */
    public List<ResourceLocation> getOwnedSkills(UUID playerId) {
        List<ResourceLocation> ownedSkills = new ArrayList<>();
        for (Map.Entry<ResourceLocation, List<UUID>> entry : skillOwners.entrySet()) {
            if (entry.getValue().contains(playerId)) {
                ownedSkills.add(entry.getKey());
            }
        }
        ownedSkills.sort(Comparator.comparing(ResourceLocation::toString));
        return ownedSkills;
    }

    /**
     * Adopts managed skills the player already holds as owned, within the acquire limits, unless a
     * revocation for that skill is pending.
     */
    public boolean syncOwnedSkills(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return false;
        }

        boolean changed = false;
        UUID playerId = player.getUUID();
        for (ResourceLocation skillId : MANAGED_SKILL_IDS) {
            // Only skills the player actually holds are adopted.
            if (SkillAPI.getSkillsFrom(player).getSkill(skillId).isEmpty()) {
                continue;
            }
            // Skipping pending pairs keeps a skill queued for removal from being claimed back
            // before it is forgotten.
            if (hasExplicitOwner(skillId, playerId) || hasPendingRevocation(skillId, playerId)) {
                continue;
            }
            // registerOwner updates counts inside this loop, so later skills see earlier
            // adoptions. With a skill cap of 1 and two held unowned skills, the first is adopted
            // (0 < 1) and the second is refused (1 ≥ 1), then stripped by
            // revokeUnownedTrackedSkills.
            if (!canAcquire(player.serverLevel(), playerId, player.isCreative(), skillId)) {
                continue;
            }
            if (registerOwner(skillId, playerId)) {
                changed = true;
            }
        }

        if (changed) {
            registerLegacyOwner(playerId);
            setDirty();
        }
        return changed;
    }

    /**
     * The order matters: pending revocations go first so those skills are gone before sync. Sync
     * runs before stripping so that skills it just adopted are kept and only what it refused is
     * removed.
     */
    public void revokeIfNotOwner(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        if (!isUniqueEnabled(level)) return;

        applyPendingRevocations(player);
        syncOwnedSkills(player);
        revokeUnownedTrackedSkills(player);
    }

    /**
     * The gamerule is read from the overworld here; revokeIfNotOwner then checks it again on each
     * player's own level.
     */
    public void enforce(MinecraftServer server) {
        if (server == null) return;
        ServerLevel level = server.overworld();
        if (!isUniqueEnabled(level)) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            revokeIfNotOwner(player);
        }
    }

    /**
     * Adds the player without checking any cap, which is left to callers; returns true only when
     * the player was not already listed.
     */
    private boolean registerOwner(ResourceLocation skillId, UUID playerId) {
        List<UUID> owners = skillOwners.computeIfAbsent(skillId, key -> new ArrayList<>());
        if (owners.contains(playerId)) {
            return false;
        }
        owners.add(playerId);
        return true;
    }

    private void registerLegacyOwner(UUID playerId) {
        if (owner == null) {
            owner = playerId;
        }
    }

    /**
     * Clears the legacy owner only when it is this player and getOwnedSkills finds no per-skill
     * entries left.
     */
    private void clearLegacyOwnerIfUnused(UUID playerId) {
        if (owner != null && Objects.equals(owner, playerId) && getOwnedSkills(playerId).isEmpty()) {
            owner = null;
        }
    }

    private boolean hasExplicitOwner(ResourceLocation skillId, UUID playerId) {
        List<UUID> owners = skillOwners.get(skillId);
        return owners != null && owners.contains(playerId);
    }

    private boolean hasPendingRevocation(ResourceLocation skillId, UUID playerId) {
        List<UUID> pendingPlayers = pendingRevocations.get(skillId);
        return pendingPlayers != null && pendingPlayers.contains(playerId);
    }

    /**
     * Drops the skill's list once it is empty, matching how releasePlayer cleans up.
     */
    private boolean clearPendingRevocation(ResourceLocation skillId, UUID playerId) {
        List<UUID> pendingPlayers = pendingRevocations.get(skillId);
        if (pendingPlayers != null && pendingPlayers.remove(playerId)) {
            if (pendingPlayers.isEmpty()) {
                pendingRevocations.remove(skillId);
            }
            return true;
        }
        return false;
    }

    /**
     * revokeSkill does nothing when the skill is not held, but the pending entry is still cleared,
     * so each queued revocation is applied once.
     */
    private void applyPendingRevocations(ServerPlayer player) {
        boolean changed = false;
        for (ResourceLocation skillId : MANAGED_SKILL_IDS) {
            if (!hasPendingRevocation(skillId, player.getUUID())) {
                continue;
            }

            revokeSkill(player, skillId);
            if (clearPendingRevocation(skillId, player.getUUID())) {
                changed = true;
            }
        }

        if (changed) {
            setDirty();
        }
    }

    /**
     * Strips every held managed skill with no owner entry for this player, including ones sync
     * refused for hitting a cap.
     */
    private void revokeUnownedTrackedSkills(ServerPlayer player) {
        for (ResourceLocation skillId : MANAGED_SKILL_IDS) {
            if (SkillAPI.getSkillsFrom(player).getSkill(skillId).isPresent()
                    && !hasExplicitOwner(skillId, player.getUUID())) {
                revokeSkill(player, skillId);
            }
        }
    }

    private boolean playerOwnsTooManySkills(UUID playerId, int maxSkillsPerPlayer) {
        return countSkillsOwnedBy(playerId) >= maxSkillsPerPlayer;
    }

    /**
     * Counts skills whose list contains the player, not total entries; lists have no duplicates,
     * so each skill counts once.
     */
    private long countSkillsOwnedBy(UUID playerId) {
        long count = 0L;
        for (List<UUID> owners : skillOwners.values()) {
            if (owners.contains(playerId)) {
                count++;
            }
        }

        // A legacy owner without per-skill entries still counts as holding one skill
        if (count == 0L && owner != null && Objects.equals(owner, playerId)) {
            return 1L;
        }

        return count;
    }

    /**
     * Negative config values clamp to 0, which makes canAcquire and claimOwner refuse every
     * non-creative claim.
     */
    private static int getMaxOwnerSlots() {
        return Math.max(0, readConfiguredValue(NightmareMechanicConfig.INSTANCE.GodOwnerAmount, 1));
    }

    private static int getMaxSkillsPerPlayer() {
        return Math.max(0, readConfiguredValue(NightmareMechanicConfig.INSTANCE.GodSkillsOwned, 1));
    }

    /**
     * Falls back to the given default, 1 for both callers, when get throws IllegalStateException
     * because the value cannot be read yet.
     */
    private static int readConfiguredValue(ModConfigSpec.ConfigValue<Integer> value, int fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    /**
     * Looks up the held instance and forgets its skill; a skill the player lacks is left alone.
     */
    private static void revokeSkill(ServerPlayer player, ResourceLocation skillId) {
        SkillAPI.getSkillsFrom(player).getSkill(skillId)
                .ifPresent(si -> SkillAPI.getSkillsFrom(player).forgetSkill(si.getSkill()));
    }

    /**
     * Writes "owner" as a UUID, and "skillOwners" and "pendingRevocations" as compounds keyed by
     * id string. Each value is a list of compounds with a "UUID" field; empty lists are still
     * written.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (owner != null) {
            tag.putUUID("owner", owner);
        }

        CompoundTag skillOwnersTag = new CompoundTag();
        for (Map.Entry<ResourceLocation, List<UUID>> entry : skillOwners.entrySet()) {
            ListTag uuidList = new ListTag();
            for (UUID uuid : entry.getValue()) {
                CompoundTag uuidTag = new CompoundTag();
                uuidTag.putUUID("UUID", uuid);
                uuidList.add(uuidTag);
            }
            skillOwnersTag.put(entry.getKey().toString(), uuidList);
        }
        tag.put("skillOwners", skillOwnersTag);

        CompoundTag pendingRevocationsTag = new CompoundTag();
        for (Map.Entry<ResourceLocation, List<UUID>> entry : pendingRevocations.entrySet()) {
            ListTag uuidList = new ListTag();
            for (UUID uuid : entry.getValue()) {
                CompoundTag uuidTag = new CompoundTag();
                uuidTag.putUUID("UUID", uuid);
                uuidList.add(uuidTag);
            }
            pendingRevocationsTag.put(entry.getKey().toString(), uuidList);
        }
        tag.put("pendingRevocations", pendingRevocationsTag);

        return tag;
    }

    public static TrulyGodClassOwnership load(CompoundTag tag, HolderLookup.Provider registries) {
        TrulyGodClassOwnership data = new TrulyGodClassOwnership();
        if (tag.hasUUID("owner")) {
            data.owner = tag.getUUID("owner");
        }

        // 10 is the NBT compound type, so a missing or wrongly typed entry is skipped rather than
        // read.
        if (tag.contains("skillOwners", 10)) {
            CompoundTag skillOwnersTag = tag.getCompound("skillOwners");
            for (String key : skillOwnersTag.getAllKeys()) {
                // Keys that do not parse as a resource location are dropped.
                ResourceLocation skillId = ResourceLocation.tryParse(key);
                if (skillId == null) {
                    continue;
                }

                ListTag uuidList = skillOwnersTag.getList(key, 10);
                List<UUID> owners = new ArrayList<>();
                for (int i = 0; i < uuidList.size(); i++) {
                    CompoundTag uuidTag = uuidList.getCompound(i);
                    if (uuidTag.hasUUID("UUID")) {
                        owners.add(uuidTag.getUUID("UUID"));
                    }
                }
                // Empty or unreadable owner lists are not restored, so a loaded map has no empty
                // lists.
                if (!owners.isEmpty()) {
                    data.skillOwners.put(skillId, owners);
                }
            }
        }

        if (tag.contains("pendingRevocations", 10)) {
            CompoundTag pendingRevocationsTag = tag.getCompound("pendingRevocations");
            for (String key : pendingRevocationsTag.getAllKeys()) {
                ResourceLocation skillId = ResourceLocation.tryParse(key);
                if (skillId == null) {
                    continue;
                }

                ListTag uuidList = pendingRevocationsTag.getList(key, 10);
                List<UUID> pendingPlayers = new ArrayList<>();
                for (int i = 0; i < uuidList.size(); i++) {
                    CompoundTag uuidTag = uuidList.getCompound(i);
                    if (uuidTag.hasUUID("UUID")) {
                        pendingPlayers.add(uuidTag.getUUID("UUID"));
                    }
                }
                // Pending lists follow the same rule: only lists with at least one readable UUID
                // are kept.
                if (!pendingPlayers.isEmpty()) {
                    data.pendingRevocations.put(skillId, pendingPlayers);
                }
            }
        }

        return data;
    }
}
