package com.github.ixrotro.trnightmare.feature.friendship.ai;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side ask state ("stay" / "follow me") stored on the mob entity's persistent data.
 * Goals only read this; mutation happens in the ask requests.
 *
 * Persistent-data namespace: {@code trnightmare_ask_*} keys.
 */
public final class FriendshipAskState {

    /**
     * These keys sit in the entity's persistent data, so the ask state is saved and reloaded with
     * the mob.
     */
    private static final String TAG_MODE = "trnightmare_ask_mode";
    private static final String TAG_OWNER = "trnightmare_ask_owner";

    /** No ask active: mob behaves normally (wander, fight, whatever its AI does). */
    public static final int MODE_NONE = 0;
    /** Player told it to follow them. */
    public static final int MODE_FOLLOW = 1;
    /** Player told it to stay put. */
    public static final int MODE_STAY = 2;

    private FriendshipAskState() {
    }

    /** Starts following {@code player} (only one owner at a time). */
    public static void setFollow(Mob mob, Player player) {
        CompoundTag data = mob.getPersistentData();
        // This overwrites any earlier owner, so the last player to ask is the only owner.
        data.putInt(TAG_MODE, MODE_FOLLOW);
        data.putUUID(TAG_OWNER, player.getUUID());
    }

    /** Stays put and clears any follow owner. */
    public static void setStay(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        data.putInt(TAG_MODE, MODE_STAY);
        // The owner UUID is dropped so it cannot come back if follow mode is later set without a
        // new owner.
        data.remove(TAG_OWNER);
    }

    /** Releases the mob back to normal behaviour. */
    public static void clear(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        data.putInt(TAG_MODE, MODE_NONE);
        data.remove(TAG_OWNER);
    }

    /**
     * Makes a mob honour its persisted ask state: a mob that was told to stay has its
     * navigation stopped. Follow needs no reset here.
     */
    public static void ensureMobDefaults(Mob mob) {
        // NONE and FOLLOW need no action here. FollowAskOwnerGoal drives follow mode.
        int mode = getMode(mob);
        if (mode == MODE_NONE) return;
        if (mode == MODE_STAY) {
            mob.getNavigation().stop();
        }
    }

    public static int getMode(Mob mob) {
        // A missing key reads as 0 (MODE_NONE), so a mob that was never asked has no ask active.
        // Unknown values also match no mode.
        return mob.getPersistentData().getInt(TAG_MODE);
    }

    public static boolean isStaying(Mob mob) {
        return getMode(mob) == MODE_STAY;
    }

    public static boolean isFollowing(Mob mob) {
        return getMode(mob) == MODE_FOLLOW;
    }

    /**
     * @return the UUID of the player the mob is following, or {@code null} if not following anyone.
     */
    @Nullable
    public static UUID getFollowOwner(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        // Both follow mode and a stored UUID are needed. Follow mode with no owner yields null, so
        // the follow goal never starts.
        if (getMode(mob) != MODE_FOLLOW || !data.hasUUID(TAG_OWNER)) {
            return null;
        }
        return data.getUUID(TAG_OWNER);
    }
}
