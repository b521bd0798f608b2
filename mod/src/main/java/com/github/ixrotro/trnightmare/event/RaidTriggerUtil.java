package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Utility for the Raid Trigger player data system.
 */
public final class RaidTriggerUtil {

    /**
     * Key in the player's persistent data. A missing key reads as false, so a player who was never
     * marked has no pending trigger.
     */
    private static final String PENDING_TRIGGER_TAG = "TrNightmarePendingRaidTrigger";

    private RaidTriggerUtil() {}

    /** Check if player has a pending raid trigger or Monster Omen. */
    public static boolean hasRaidTrigger(ServerPlayer player) {
        // The persistent flag counts on its own, even after any Monster Omen effect has expired.
        if (hasPendingTrigger(player)) return true;
        return player.hasEffect(NightmareMobEffects.MONSTER_OMEN);
    }

    /** Check if the vanilla/mod raid (Monster Omen) must be blocked for this player. */
    public static boolean shouldBlockVanillaRaid(Player player) {
        // Only server players can be blocked. Any other Player instance always returns false.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        return hasPendingTrigger(serverPlayer) || hasRaidTrigger(serverPlayer);
    }

    /** Mark player with a pending raid trigger flag. */
    public static void markPendingTrigger(ServerPlayer player) {
        player.getPersistentData().putBoolean(PENDING_TRIGGER_TAG, true);
    }

    /** Check if player has the pending trigger flag. */
    public static boolean hasPendingTrigger(ServerPlayer player) {
        return player.getPersistentData().getBoolean(PENDING_TRIGGER_TAG);
    }

    /** Consume the trigger — remove all Omen effects and the flag. */
    public static void consumeTrigger(ServerPlayer player) {
        // Each omen is removed only if present. The flag is dropped last, so calling this on a
        // player with nothing pending changes nothing.
        if (player.hasEffect(NightmareMobEffects.MONSTER_OMEN))
            player.removeEffect(NightmareMobEffects.MONSTER_OMEN);
        if (player.hasEffect(NightmareMobEffects.DAEMON_OMEN))
            player.removeEffect(NightmareMobEffects.DAEMON_OMEN);
        if (player.hasEffect(NightmareMobEffects.FALMUTH_OMEN))
            player.removeEffect(NightmareMobEffects.FALMUTH_OMEN);
        if (player.hasEffect(NightmareMobEffects.DIRE_OMEN))
            player.removeEffect(NightmareMobEffects.DIRE_OMEN);
        player.getPersistentData().remove(PENDING_TRIGGER_TAG);
    }
}
