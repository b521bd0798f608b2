package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * How many summoned golems a player may hold at once, and which golems are theirs. The
 * limit is the configured base plus every bonus added through {@link #registerBonus}, so
 * several sources stack additively. The count is read from {@link GolemRoster}, so it
 * persists across restarts.
 */
public final class GolemSlots {

    /**
     * Copy-on-write, so a bonus may be registered while limit() is iterating. That loop sees a
     * snapshot.
     */
    private static final List<ToIntFunction<ServerPlayer>> BONUSES = new CopyOnWriteArrayList<>();

    private GolemSlots() {
    }

    /** Registers an additive slot bonus; contributions sum with the base limit. */
    public static void registerBonus(ToIntFunction<ServerPlayer> bonus) {
        BONUSES.add(bonus);
    }

    /** The player's slot limit: base plus every registered bonus, clamped to zero. */
    public static int limit(ServerPlayer player) {
        // The base is floored at 0 before bonuses are added. Bonuses may be negative, so the total
        // is clamped again. For example, base 2 with bonuses 1 and -5 gives 0.
        int limit = Math.max(0, GolemancyConfig.get().baseGolemSlots);
        for (ToIntFunction<ServerPlayer> bonus : BONUSES) {
            limit += bonus.applyAsInt(player);
        }
        return Math.max(0, limit);
    }

    /** Golems the player currently holds, read off the persistent roster. */
    public static int active(ServerPlayer player) {
        return GolemRoster.get(player.getServer()).count(player.getUUID());
    }

    public static boolean hasFreeSlot(ServerPlayer player) {
        // creative has no slot limit
        return player.getAbilities().instabuild || active(player) < limit(player);
    }

    /** Records a golem against its owner in the persistent roster. */
    public static void claim(MinecraftServer server, UUID owner, UUID construct) {
        // Claiming the same golem twice is a no-op, because the roster stores a set.
        GolemRoster.get(server).add(owner, construct);
    }

    /** Removes a golem from its owner's entry in the persistent roster. */
    public static void release(MinecraftServer server, UUID owner, UUID construct) {
        GolemRoster.get(server).remove(owner, construct);
    }
}
