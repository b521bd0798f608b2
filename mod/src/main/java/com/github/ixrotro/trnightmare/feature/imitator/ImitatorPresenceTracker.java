/*
 * Keeps the tab list and join/leave chat consistent with players disguised as other players. An
 * in-memory count per target UUID records how many imitators wear that identity; while it is above
 * zero, that player's real join and leave messages are reported as suppressible. When the imitated
 * player is online, the imitator is removed from the other players' tab lists; when that player is
 * offline, a fake join or leave carrying the disguised name is broadcast instead. Hooks for the
 * imitator and for the imitated player switch between these modes and store the choice with
 * ImitatorIdentityState.markTabHidden. Because the count lives only in memory, onLoginRestore
 * rebuilds it.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;

public final class ImitatorPresenceTracker {
    /**
     * Target UUID to number of imitators currently counted against it; an entry is removed when
     * its count drops to zero.
     */
    private static final Map<UUID, Integer> IMITATED_REF_COUNT = new ConcurrentHashMap<>();
    /**
     * Set around a login by setJoiningPlayer/clearJoiningPlayer so that shouldSuppressJoinMessage,
     * which takes no argument, knows whose join is being announced.
     */
    private static final ThreadLocal<UUID> JOINING_PLAYER = new ThreadLocal<>();

    private ImitatorPresenceTracker() {
    }

    /**
     * Non-player records do nothing. With the target online, the imitator leaves the tab list.
     * Otherwise a fake join is broadcast from the stored identity tag, so
     * ImitatorIdentityState.apply must already have run.
     */
    public static void onApplied(ServerPlayer imitator, ImitatorRecord record) {
        if (!"player".equals(record.kind) || record.targetUuid == null) {
            return;
        }
        ServerPlayer targetOnline = imitator.server.getPlayerList().getPlayer(record.targetUuid);
        if (targetOnline != null) {
            hideFromTabList(imitator);
            return;
        }
        broadcastJoin(imitator, ImitatorDisplayResolver.resolveLiveOrStored(imitator, ImitatorIdentityState.read(imitator)));
    }

    /**
     * Reads the tag, so it must run before ImitatorIdentityState.clear. A hidden imitator is shown
     * again; a visible one spoofing a player gets a fake leave message.
     */
    public static void onReverted(ServerPlayer imitator) {
        ImitatorIdentityState.State state = ImitatorIdentityState.read(imitator);
        if (!state.active()) {
            showInTabList(imitator);
            return;
        }
        if (state.hideFromTab()) {
            showInTabList(imitator);
        } else if (state.spoofUuid() != null) {
            broadcastLeave(imitator, ImitatorDisplayResolver.resolveLiveOrStored(imitator, state));
        }
    }

    /**
     * Compares with the stored state to avoid counting the same target twice for one imitator.
     * markTabHidden only acts if a tag already exists, and a later apply resets the flag to false.
     */
    public static void registerImitation(ServerPlayer imitator, ImitatorRecord record) {
        if (!"player".equals(record.kind) || record.targetUuid == null) {
            return;
        }
        ImitatorIdentityState.State prior = ImitatorIdentityState.read(imitator);
        boolean alreadyTracking = prior.active() && record.targetUuid.equals(prior.spoofUuid());
        if (!alreadyTracking) {
            incrementImitated(record.targetUuid);
        }
        ServerPlayer targetOnline = imitator.server.getPlayerList().getPlayer(record.targetUuid);
        ImitatorIdentityState.markTabHidden(imitator, targetOnline != null);
    }

    /**
     * Decrements using the stored spoofUuid, so it must run before the tag is cleared.
     */
    public static void unregisterImitation(ServerPlayer imitator) {
        ImitatorIdentityState.State state = ImitatorIdentityState.read(imitator);
        if (state.spoofUuid() != null) {
            decrementImitated(state.spoofUuid());
        }
    }

    /**
     * Rebuilds this imitator's share of the count after login. A hidden imitator is hidden again;
     * otherwise a fake join is sent, but only while the target is offline.
     */
    public static void onLoginRestore(ServerPlayer imitator) {
        ImitatorIdentityState.State state = ImitatorIdentityState.read(imitator);
        if (!state.active()) {
            return;
        }
        if (state.spoofUuid() != null) {
            incrementImitated(state.spoofUuid());
        }
        if (state.hideFromTab()) {
            hideFromTabList(imitator);
            return;
        }
        if (state.spoofUuid() != null && imitator.server.getPlayerList().getPlayer(state.spoofUuid()) == null) {
            broadcastJoin(imitator, ImitatorDisplayResolver.resolveLiveOrStored(imitator, state));
        }
    }

    /**
     * Mirrors onLoginRestore and then removes this imitator from the count.
     */
    public static void onLogout(ServerPlayer imitator) {
        ImitatorIdentityState.State state = ImitatorIdentityState.read(imitator);
        if (!state.active()) {
            return;
        }
        if (state.hideFromTab()) {
            showInTabList(imitator);
        } else if (state.spoofUuid() != null && imitator.server.getPlayerList().getPlayer(state.spoofUuid()) == null) {
            broadcastLeave(imitator, ImitatorDisplayResolver.resolveLiveOrStored(imitator, state));
        }
        unregisterImitation(imitator);
    }

    public static void setJoiningPlayer(UUID uuid) {
        JOINING_PLAYER.set(uuid);
    }

    public static void clearJoiningPlayer() {
        JOINING_PLAYER.remove();
    }

    public static boolean shouldSuppressJoinMessage() {
        UUID joining = JOINING_PLAYER.get();
        return joining != null && shouldSuppressPresenceMessage(joining);
    }

    public static boolean shouldSuppressLeaveMessage(UUID leaving) {
        return shouldSuppressPresenceMessage(leaving);
    }

    private static boolean shouldSuppressPresenceMessage(UUID targetUuid) {
        // An absent UUID counts as zero, so nothing is suppressed.
        return IMITATED_REF_COUNT.getOrDefault(targetUuid, 0) > 0;
    }

    /**
     * The removal packet goes to every viewer except the imitator, who keeps their own tab entry.
     */
    public static void hideFromTabList(ServerPlayer imitator) {
        var list = imitator.server.getPlayerList();
        var packet = new ClientboundPlayerInfoRemovePacket(List.of(imitator.getUUID()));
        for (ServerPlayer viewer : list.getPlayers()) {
            if (viewer == imitator) {
                continue;
            }
            viewer.connection.send(packet);
        }
    }

    /**
     * createPlayerInitializing sends a full entry, which adds the imitator back to each other
     * viewer's tab list.
     */
    public static void showInTabList(ServerPlayer imitator) {
        var list = imitator.server.getPlayerList();
        var packet = ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(imitator));
        for (ServerPlayer viewer : list.getPlayers()) {
            if (viewer == imitator) {
                continue;
            }
            viewer.connection.send(packet);
        }
    }

    /**
     * Uses the vanilla join translation key in yellow, with the disguised name, and is not sent to
     * the imitator.
     */
    private static void broadcastJoin(ServerPlayer imitator, Component display) {
        Component message = Component.translatable("multiplayer.player.joined", display)
                .withStyle(ChatFormatting.YELLOW);
        for (ServerPlayer viewer : imitator.server.getPlayerList().getPlayers()) {
            if (viewer == imitator) {
                continue;
            }
            viewer.sendSystemMessage(message);
        }
    }

    private static void broadcastLeave(ServerPlayer imitator, Component display) {
        Component message = Component.translatable("multiplayer.player.left", display)
                .withStyle(ChatFormatting.YELLOW);
        for (ServerPlayer viewer : imitator.server.getPlayerList().getPlayers()) {
            if (viewer == imitator) {
                continue;
            }
            viewer.sendSystemMessage(message);
        }
    }

    private static void incrementImitated(UUID targetUuid) {
        // Starts an absent UUID at 1 or adds 1 to the current count.
        IMITATED_REF_COUNT.merge(targetUuid, 1, Integer::sum);
    }

    private static void decrementImitated(UUID targetUuid) {
        // An absent UUID is left alone, so extra decrements never make it negative; returning null
        // at zero removes the entry.
        IMITATED_REF_COUNT.computeIfPresent(targetUuid, (id, count) -> {
            int next = count - 1;
            return next <= 0 ? null : next;
        });
    }

    public static void onImitatedPlayerLogin(ServerPlayer target) {
        if (target == null) {
            return;
        }
        // Defers the scan to a later server task instead of running it inside the login call.
        target.server.execute(() -> onImitatedPlayerLoginNow(target));
    }

    /**
     * Every other player disguised as this target is marked hidden, taken off the tab list and
     * given a disguise rebuilt from the target's live data.
     */
    private static void onImitatedPlayerLoginNow(ServerPlayer target) {
        UUID targetId = target.getUUID();
        for (ServerPlayer imitator : target.server.getPlayerList().getPlayers()) {
            if (imitator == target) {
                continue;
            }
            ImitatorIdentityState.State state = ImitatorIdentityState.read(imitator);
            if (!state.active() || !targetId.equals(state.spoofUuid())) {
                continue;
            }
            ImitatorIdentityState.markTabHidden(imitator, true);
            hideFromTabList(imitator);
            refreshLiveDisguise(imitator, target);
        }
    }

    /**
     * Runs immediately. It only affects imitators currently hidden for this target, bringing them
     * back to the tab list and broadcasting a fake join in the target's place.
     */
    public static void onImitatedPlayerLogout(ServerPlayer target) {
        if (target == null) {
            return;
        }
        UUID targetId = target.getUUID();
        for (ServerPlayer imitator : target.server.getPlayerList().getPlayers()) {
            if (imitator == target) {
                continue;
            }
            ImitatorIdentityState.State state = ImitatorIdentityState.read(imitator);
            if (!state.active() || !targetId.equals(state.spoofUuid()) || !state.hideFromTab()) {
                continue;
            }
            ImitatorIdentityState.markTabHidden(imitator, false);
            showInTabList(imitator);
            broadcastJoin(imitator, ImitatorDisplayResolver.resolveLiveOrStored(imitator, state));
        }
    }

    /**
     * Re-applies the imitator's active disguise from a fresh snapshot of the target that just came
     * online, keeping the stored learn progress. Does nothing without an active record.
     */
    private static void refreshLiveDisguise(ServerPlayer imitator, ServerPlayer target) {
        // getString returns "" for a missing key, so the blank check also covers "no active
        // record".
        String key = imitator.getPersistentData().getString("trnightmare_imitator_active_record");
        if (key == null || key.isBlank()) {
            return;
        }
        ManasSkillInstance source = ImitatorDisguiseHelper.sourceSkill(imitator);
        if (source == null) {
            return;
        }
        ImitatorCatalog.bind(source, imitator);
        ImitatorRecord stored = ImitatorCatalog.get(imitator, key);
        if (stored == null) {
            return;
        }
        ImitatorRecord live = ImitatorSnapshotHelper.snapshotFromTarget(imitator, target);
        // The live snapshot replaces the stored appearance while keeping the stored learn
        // progress.
        live.learnProgress = stored.learnProgress;
        ImitatorDisguiseHelper.applyFrom(imitator, source, live, false, true);
    }
}
