/*
 * Keeps a player's disguise state as a compound tag under TAG_ROOT in the entity's persistent
 * data, and turns that tag back into a display name. apply writes a complete new tag from an
 * ImitatorRecord, markTabHidden changes one flag in an existing tag, clear removes it, and read
 * converts it into a State with defaults for missing keys. resolveDisplay reads that state and
 * hands it to ImitatorDisplayResolver, using a per-thread set of player UUIDs to stop a lookup
 * from re-entering itself for the same player. applyClone writes a similar tag onto any living
 * entity and also sets its visible custom name.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ImitatorIdentityState {
    public static final String TAG_ROOT = "trnightmare_imitator_identity";

    /**
     * Per-thread set of player UUIDs whose display is being resolved right now; the same set
     * instance is passed into ImitatorDisplayResolver so nested lookups add to it.
     */
    private static final ThreadLocal<Set<UUID>> RESOLVING = ThreadLocal.withInitial(HashSet::new);

    private ImitatorIdentityState() {
    }

    /**
     * False for a null id; true only while a resolution for that UUID is in progress on the
     * calling thread.
     */
    public static boolean isResolvingIdentity(UUID playerId) {
        return playerId != null && RESOLVING.get().contains(playerId);
    }

    /**
     * Snapshot of the stored tag; inactive() uses empty strings and a null UUID, the same defaults
     * read() uses for missing keys.
     */
    public record State(boolean active, String spoofName, UUID spoofUuid, String displayJson, String existenceName, boolean hideFromTab) {
        public static State inactive() {
            return new State(false, "", null, "", "", false);
        }
    }

    public static void apply(ServerPlayer player, ImitatorRecord record) {
        if (player == null || record == null) {
            return;
        }
        // Resolved before the tag is built: for a "player" record whose target is online and is
        // not this player, the live display is used; otherwise the record's stored name is used.
        Component display = resolveRecordDisplay(player, record);
        var tag = new CompoundTag();
        tag.putBoolean("active", true);
        // "player" records store the target's UUID, name and optional existence name; any other
        // kind stores only its plain display name as spoofName.
        if ("player".equals(record.kind)) {
            tag.putUUID("spoofUuid", record.targetUuid);
            if (record.playerName != null) {
                tag.putString("spoofName", record.playerName);
            }
            if (record.existenceName != null && !record.existenceName.isBlank()) {
                tag.putString("existenceName", record.existenceName);
            }
        } else {
            tag.putString("spoofName", record.displayNamePlain);
        }
        tag.putString("displayJson", Component.Serializer.toJson(display, player.registryAccess()));
        // Each apply resets hideFromTab to false; only markTabHidden sets it again afterwards.
        tag.putBoolean("hideFromTab", false);
        // The whole tag is replaced, so fields from an earlier disguise (for example
        // existenceName) never carry over.
        player.getPersistentData().put(TAG_ROOT, tag);
    }

    public static void markTabHidden(ServerPlayer player, boolean hidden) {
        // Does nothing when no disguise tag exists, so this cannot create a tag that lacks the
        // other fields.
        if (player == null || !player.getPersistentData().contains(TAG_ROOT)) {
            return;
        }
        CompoundTag tag = player.getPersistentData().getCompound(TAG_ROOT);
        tag.putBoolean("hideFromTab", hidden);
        player.getPersistentData().put(TAG_ROOT, tag);
    }

    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().remove(TAG_ROOT);
    }

    public static boolean isActive(ServerPlayer player) {
        return read(player).active();
    }

    /**
     * getBoolean yields false for an absent key, so a tag missing "active" reads as inactive.
     */
    public static State read(ServerPlayer player) {
        if (player == null || !player.getPersistentData().contains(TAG_ROOT)) {
            return State.inactive();
        }
        CompoundTag tag = player.getPersistentData().getCompound(TAG_ROOT);
        boolean active = tag.getBoolean("active");
        String spoofName = tag.contains("spoofName") ? tag.getString("spoofName") : "";
        UUID spoofUuid = tag.contains("spoofUuid") ? tag.getUUID("spoofUuid") : null;
        String displayJson = tag.contains("displayJson") ? tag.getString("displayJson") : "";
        String existenceName = tag.contains("existenceName") ? tag.getString("existenceName") : "";
        boolean hideFromTab = tag.getBoolean("hideFromTab");
        return new State(active, spoofName, spoofUuid, displayJson, existenceName, hideFromTab);
    }

    /**
     * Resolve the player's disguised display name, formatted for the player's team. Falls back to
     * the real profile name when no imitation is active or when the lookup re-enters itself for
     * the same player on this thread.
     */
    public static Component resolveDisplay(ServerPlayer player) {
        if (player == null) {
            return Component.empty();
        }
        Set<UUID> stack = RESOLVING.get();
        // add returns false when this player's UUID is already in the set, which means the lookup
        // has re-entered itself; the real profile name ends the recursion.
        if (!stack.add(player.getUUID())) {
            return Component.literal(player.getGameProfile().getName());
        }
        try {
            State state = read(player);
            if (!state.active()) {
                return Component.literal(player.getGameProfile().getName());
            }
            // The shared set goes along, so any player resolved inside this call is also guarded.
            Component resolved = ImitatorDisplayResolver.resolveLiveOrStored(player, state, stack);
            return ImitatorDisplayResolver.formatForTeam(player, resolved);
        } finally {
            // Always runs, so an early return or an exception never leaves the UUID marked; once
            // the outermost call empties the set, the ThreadLocal is cleared.
            stack.remove(player.getUUID());
            if (stack.isEmpty()) {
                RESOLVING.remove();
            }
        }
    }

    public static Component spoofedDisplay(ServerPlayer player, HolderLookup.Provider registries) {
        return resolveDisplay(player);
    }

    /**
     * Flattens the resolved component with getString, dropping its styling.
     */
    public static String spoofedPlainName(ServerPlayer player) {
        return spoofedNameComponent(player).getString();
    }

    public static Component spoofedNameComponent(ServerPlayer player) {
        return resolveDisplay(player);
    }

    /**
     * Differs from apply: it copies the record's stored displayJson instead of resolving a live
     * display, skips spoofUuid when targetUuid is null, and writes no hideFromTab or existenceName
     * keys.
     */
    public static void applyClone(LivingEntity entity, ImitatorRecord record) {
        if (entity == null || record == null) {
            return;
        }
        var tag = new CompoundTag();
        tag.putBoolean("active", true);
        if ("player".equals(record.kind) && record.targetUuid != null) {
            tag.putUUID("spoofUuid", record.targetUuid);
            if (record.playerName != null) {
                tag.putString("spoofName", record.playerName);
            }
        } else if (record.displayNamePlain != null) {
            tag.putString("spoofName", record.displayNamePlain);
        }
        tag.putString("displayJson", record.displayNameJson == null ? "" : record.displayNameJson);
        entity.getPersistentData().put(TAG_ROOT, tag);
        entity.setCustomName(record.displayName(entity.level().registryAccess()));
        entity.setCustomNameVisible(true);
    }

    /**
     * Resolve the display for a stored record, substituting live data when the target is online.
     */
    private static Component resolveRecordDisplay(ServerPlayer player, ImitatorRecord record) {
        if ("player".equals(record.kind) && record.targetUuid != null) {
            ServerPlayer online = player.server.getPlayerList().getPlayer(record.targetUuid);
            // Comparing against the player's own UUID means a player recorded as their own target
            // gets the stored name.
            if (online != null && !online.getUUID().equals(player.getUUID())) {
                return ImitatorDisplayResolver.resolveOnlineDisplay(player, online, RESOLVING.get());
            }
        }
        return record.displayName(player.registryAccess());
    }
}
