/*
 * Stores a leader player's subordinate-to-group assignments, selected group, and per-group work
 * sites and job queues inside the player's PERSISTED_NBT_TAG compound. Each accessor that touches
 * data goes through root(), which first moves any legacy top-level group map and current-group
 * value into that compound, so the rest of the class reads one location. Group indexes are checked
 * against MAX_GROUPS before writes and before site or queue reads. Assignment changes call
 * WorkingConditions.invalidate with the leader's UUID. Sites and queues are nested under a
 * compound keyed by the group number as a string, and group entries left empty are pruned on
 * write.
 */
package com.github.ixrotro.trnightmare.feature.leader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class LeaderGroupHelper {
    private static final String TAG_LEADER_GROUPS = "trnightmare_leader_groups";
    private static final String TAG_CURRENT_GROUP = "trnightmare_leader_current_group";
    private static final String TAG_SITES = "trnightmare_leader_group_sites";
    private static final String TAG_CENTER = "center";
    private static final String TAG_STOCKPILE = "stockpile";
    private static final String TAG_PEN = "pen";
    private static final String TAG_QUEUE = "queue";
    /**
     * Used as an exclusive upper bound, so valid groups are 0 to 9; out-of-range indexes make
     * setters return without writing and site/queue readers return empty results.
     */
    private static final int MAX_GROUPS = 10; // 0-9 groups
    
    private LeaderGroupHelper() {}
    
    /**
     * Creates the persisted sub-compound on first use, so callers can write into the returned
     * compound and have it kept on the player.
     */
    private static CompoundTag root(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            data.put(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag persisted = data.getCompound(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        
        // Migration logic
        if (data.contains(TAG_LEADER_GROUPS, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            if (!persisted.contains(TAG_LEADER_GROUPS, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                persisted.put(TAG_LEADER_GROUPS, data.getCompound(TAG_LEADER_GROUPS));
            }
            data.remove(TAG_LEADER_GROUPS);
        }
        // Checked without a type filter, unlike the group map; the legacy value is read as an int
        // and moved only if the persisted compound has none.
        if (data.contains(TAG_CURRENT_GROUP)) {
            if (!persisted.contains(TAG_CURRENT_GROUP)) {
                persisted.putInt(TAG_CURRENT_GROUP, data.getInt(TAG_CURRENT_GROUP));
            }
            data.remove(TAG_CURRENT_GROUP);
        }
        
        return persisted;
    }
    
    /**
     * Get the group assignment for a subordinate.
     * 
     * @param player The leader
     * @param subordinateUuid The subordinate UUID
     * @return The group index (0-9) or -1 if unassigned
     */
    public static int getSubordinateGroup(ServerPlayer player, UUID subordinateUuid) {
        CompoundTag root = root(player);
        if (!root.contains(TAG_LEADER_GROUPS, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            return -1;
        }
        CompoundTag groupMap = root.getCompound(TAG_LEADER_GROUPS);
        String key = subordinateUuid.toString();
        // Absent keys give -1 rather than relying on getInt's default of 0, because 0 is a real
        // group.
        return groupMap.contains(key) ? groupMap.getInt(key) : -1;
    }
    
    /**
     * Assign a subordinate to a group.
     * 
     * @param player The leader
     * @param subordinateUuid The subordinate UUID
     * @param group The group index (0-9)
     */
    public static void assignSubordinateToGroup(ServerPlayer player, UUID subordinateUuid, int group) {
        if (group < 0 || group >= MAX_GROUPS) return;
        
        CompoundTag root = root(player);
        // getCompound hands back the live child, but when the map is absent a fresh detached
        // compound is used, which is why it is put back into root below.
        CompoundTag groupMap = root.contains(TAG_LEADER_GROUPS, net.minecraft.nbt.Tag.TAG_COMPOUND) 
            ? root.getCompound(TAG_LEADER_GROUPS) 
            : new CompoundTag();
        groupMap.putInt(subordinateUuid.toString(), group);
        root.put(TAG_LEADER_GROUPS, groupMap);
        // Drops cached working conditions for this leader so the new grouping is picked up.
        WorkingConditions.invalidate(player.getUUID());
    }
    
    /**
     * Remove a subordinate from their group assignment.
     * 
     * @param player The leader
     * @param subordinateUuid The subordinate UUID
     */
    public static void removeSubordinateFromGroup(ServerPlayer player, UUID subordinateUuid) {
        CompoundTag root = root(player);
        if (!root.contains(TAG_LEADER_GROUPS, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag groupMap = root.getCompound(TAG_LEADER_GROUPS);
        groupMap.remove(subordinateUuid.toString());
        // An emptied map is removed instead of stored, so getSubordinateGroup and groupAssignments
        // fall into their "no map" branch.
        if (groupMap.isEmpty()) {
            root.remove(TAG_LEADER_GROUPS);
        } else {
            root.put(TAG_LEADER_GROUPS, groupMap);
        }
        WorkingConditions.invalidate(player.getUUID());
    }
    
    /**
     * Get the leader's current group.
     */
    public static int getCurrentGroup(ServerPlayer player) {
        CompoundTag root = root(player);
        // A missing key reads as 0, so a leader who never chose a group is on group 0.
        return root.getInt(TAG_CURRENT_GROUP);
    }
    
    /**
     * Set the leader's current group.
     */
    public static void setCurrentGroup(ServerPlayer player, int group) {
        if (group < 0 || group >= MAX_GROUPS) return;
        CompoundTag root = root(player);
        root.putInt(TAG_CURRENT_GROUP, group);
    }
    
    /**
     * Get all group assignments for a leader.
     * 
     * @return Map of subordinate UUID -> group index
     */
    public static Map<UUID, Integer> groupAssignments(ServerPlayer player) {
        CompoundTag root = root(player);
        Map<UUID, Integer> assignments = new HashMap<>();
        if (!root.contains(TAG_LEADER_GROUPS, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            return assignments;
        }
        CompoundTag groupMap = root.getCompound(TAG_LEADER_GROUPS);
        // Keys that do not parse as a UUID are skipped; stored group values are returned as-is
        // without a range check.
        for (String key : groupMap.getAllKeys()) {
            try {
                UUID uuid = UUID.fromString(key);
                int group = groupMap.getInt(key);
                assignments.put(uuid, group);
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip
            }
        }
        return assignments;
    }
    
    /**
     * Get the maximum number of groups.
     */
    public static int getMaxGroups() {
        return MAX_GROUPS;
    }
    
    /**
     * Clear all group assignments for a subordinate.
     */
    public static void clearSubordinateGroups(ServerPlayer player, UUID subordinateUuid) {
        // The map holds one entry per subordinate UUID, so removing that entry clears every
        // assignment it has.
        removeSubordinateFromGroup(player, subordinateUuid);
    }
    
    // ========== Work Center / Stockpile / Queue per-group storage ==========
    
    @Nullable
    public static GlobalPos getWorkCenter(ServerPlayer player, int group) {
        return readSite(player, group, TAG_CENTER);
    }
    
    /**
     * Passing null removes this site for the group.
     */
    public static void setWorkCenter(ServerPlayer player, int group, @Nullable GlobalPos pos) {
        writeSite(player, group, TAG_CENTER, pos);
    }
    
    @Nullable
    public static GlobalPos getStockpile(ServerPlayer player, int group) {
        return readSite(player, group, TAG_STOCKPILE);
    }
    
    public static void setStockpile(ServerPlayer player, int group, @Nullable GlobalPos pos) {
        writeSite(player, group, TAG_STOCKPILE, pos);
    }
    
    @Nullable
    public static GlobalPos getPen(ServerPlayer player, int group) {
        return readSite(player, group, TAG_PEN);
    }
    
    public static void setPen(ServerPlayer player, int group, @Nullable GlobalPos pos) {
        writeSite(player, group, TAG_PEN, pos);
    }
    
    public static List<LeaderJob> getQueue(ServerPlayer player, int group) {
        List<LeaderJob> queue = new ArrayList<>();
        // Returns a new list each call; it is empty for an invalid group or when no queue is
        // stored.
        if (group < 0 || group >= MAX_GROUPS) return queue;
        
        // getCompound yields an empty, unattached compound for missing keys, so reading never
        // creates stored entries.
        CompoundTag sites = root(player).getCompound(TAG_SITES).getCompound(Integer.toString(group));
        for (int id : sites.getIntArray(TAG_QUEUE)) {
            // Unknown ids come back as ORGANIZE through LeaderJob.byId, so a stored queue never
            // yields null entries.
            queue.add(LeaderJob.byId(id));
        }
        return queue;
    }
    
    public static void setQueue(ServerPlayer player, int group, List<LeaderJob> queue) {
        if (group < 0 || group >= MAX_GROUPS) return;
        
        CompoundTag root = root(player);
        CompoundTag allSites = root.getCompound(TAG_SITES);
        String groupKey = Integer.toString(group);
        // Both allSites and sites may be fresh detached compounds when absent, so they are
        // reattached at the end of the method.
        CompoundTag sites = allSites.getCompound(groupKey);
        
        // An empty queue removes the key rather than storing a zero-length array, which lets the
        // group entry be pruned below.
        if (queue.isEmpty()) {
            sites.remove(TAG_QUEUE);
        } else {
            // Stored as job ids in list order; getQueue maps them back in the same order.
            sites.putIntArray(TAG_QUEUE, queue.stream().mapToInt(LeaderJob::getId).toArray());
        }
        
        // Pruning empty group entries keeps the sites compound free of leftover empty groups after
        // every site and the queue are cleared.
        if (sites.isEmpty()) {
            allSites.remove(groupKey);
        } else {
            allSites.put(groupKey, sites);
        }
        root.put(TAG_SITES, allSites);
    }
    
    @Nullable
    private static GlobalPos readSite(ServerPlayer player, int group, String key) {
        if (group < 0 || group >= MAX_GROUPS) return null;
        
        CompoundTag sites = root(player).getCompound(TAG_SITES).getCompound(Integer.toString(group));
        // The type check makes a missing or wrongly typed site read as unset.
        if (!sites.contains(key, net.minecraft.nbt.Tag.TAG_COMPOUND)) return null;
        
        CompoundTag site = sites.getCompound(key);
        // tryParse returns null for a malformed dimension string, and the site is then reported as
        // unset rather than throwing.
        ResourceLocation dimension = ResourceLocation.tryParse(site.getString("dim"));
        if (dimension == null) return null;
        
        return GlobalPos.of(
            ResourceKey.create(Registries.DIMENSION, dimension),
            BlockPos.of(site.getLong("pos"))
        );
    }
    
    private static void writeSite(ServerPlayer player, int group, String key, @Nullable GlobalPos pos) {
        if (group < 0 || group >= MAX_GROUPS) return;
        
        CompoundTag root = root(player);
        CompoundTag allSites = root.getCompound(TAG_SITES);
        String groupKey = Integer.toString(group);
        CompoundTag sites = allSites.getCompound(groupKey);
        
        if (pos == null) {
            sites.remove(key);
        } else {
            // A new compound replaces any earlier site under this key, so stale fields never
            // survive a rewrite.
            CompoundTag site = new CompoundTag();
            site.putString("dim", pos.dimension().location().toString());
            site.putLong("pos", pos.pos().asLong());
            sites.put(key, site);
        }
        
        if (sites.isEmpty()) {
            allSites.remove(groupKey);
        } else {
            allSites.put(groupKey, sites);
        }
        root.put(TAG_SITES, allSites);
    }
}
