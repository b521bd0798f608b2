package com.github.ixrotro.trnightmare.feature.friendship.mobs;

import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * The shared "ask" actions ({@code ask_follow} / {@code ask_stay} / {@code ask_free}) that
 * {@link #addTo} appends to a mob definition. The mob may refuse via a side-effect message
 * when its loyalty is too low, so the player learns *why* nothing happened.
 *
 * Mob-specific asks belong in that mob's own definition.
 */
public final class AskRequests {

    /** Minimum mob loyalty required before it will obey an ask order. */
    public static final int REQUIRED_LOYALTY = 10;

    private AskRequests() {
    }

    /** Appends the ask requests to a mob definition builder and returns it. */
    public static FriendableEntityDefinition.Builder addTo(FriendableEntityDefinition.Builder builder) {
        // All three are ASK requests with side effects only. They carry no friendship or loyalty
        // deltas, and obeys() gates each one.
        return builder
                .request(FriendshipRequest.builder("ask_follow", "trnightmare.friendship.ask.follow")
                        .description("trnightmare.friendship.ask.follow.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .sideEffect(AskRequests::askFollow)
                        .build())
                .request(FriendshipRequest.builder("ask_stay", "trnightmare.friendship.ask.stay")
                        .description("trnightmare.friendship.ask.stay.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .sideEffect(AskRequests::askStay)
                        .build())
                .request(FriendshipRequest.builder("ask_free", "trnightmare.friendship.ask.free")
                        .description("trnightmare.friendship.ask.free.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .sideEffect(AskRequests::askFree)
                        .build());
    }

    /** @return whether the mob obeys: high enough loyalty, else notifies the player. */
    private static boolean obeys(ServerPlayer player, LivingEntity target) {
        // Loyalty is tracked per player and mob UUID. Another player's loyalty does not count.
        int loyalty = FriendshipData.getLoyalty(player, target.getUUID());
        // The threshold is inclusive: loyalty 10 obeys and 9 refuses.
        if (loyalty >= REQUIRED_LOYALTY) {
            return true;
        }
        // This shows an action-bar message with REQUIRED_LOYALTY as its argument, so the player
        // sees the number needed.
        player.displayClientMessage(
                Component.translatable("trnightmare.friendship.ask.refused", REQUIRED_LOYALTY), true);
        return false;
    }

    private static void askFollow(ServerPlayer player, LivingEntity target) {
        // Non-Mob targets are ignored silently. Because the instanceof check comes first, only
        // mobs trigger the loyalty check and the refusal message.
        if (!(target instanceof Mob mob) || !obeys(player, target)) return;
        FriendshipAskState.setFollow(mob, player);
        player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.follow.accepted"), true);
    }

    private static void askStay(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof Mob mob) || !obeys(player, target)) return;
        FriendshipAskState.setStay(mob);
        // setStay only records the mode. Stopping navigation here halts the mob at once instead of
        // letting it finish its current path.
        mob.getNavigation().stop();
        player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.stay.accepted"), true);
    }

    private static void askFree(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof Mob mob) || !obeys(player, target)) return;
        // Mode becomes NONE, so the follow goal stops on its next continue check and the mob
        // returns to its own AI.
        FriendshipAskState.clear(mob);
        player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.free.accepted"), true);
    }
}
