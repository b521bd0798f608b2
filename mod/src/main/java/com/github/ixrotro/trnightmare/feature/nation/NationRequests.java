package com.github.ixrotro.trnightmare.feature.nation;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Item requests posted on a nation's board. Posting escrows the reward out of the poster's purse;
 * players of the board's own nation or an allied one deliver the item and are paid a pro-rated
 * share of the escrow.
 */
public final class NationRequests {

    /** Open postings a nation keeps at once. */
    public static final int MAX_REQUESTS = 12;

    /** Largest single request. */
    public static final int MAX_COUNT = 9 * 64 * 4;

    private NationRequests() {
    }

    /** Whether a nation may fulfil requests posted by {@code board}: itself, or an ally. */
    public static boolean canFulfill(@Nullable Nation helper, Nation board) {
        // A helper without a nation (null) can never fulfil. A nation may always serve its own
        // board.
        return helper != null && (helper == board || NationDiplomacy.allied(helper, board));
    }

    /**
     * Posts the item in the poster's main hand onto their own nation's board. The poster's purse
     * pays the reward up front; deliveries are settled out of it as they arrive.
     */
    public static boolean post(ServerPlayer actor, int count, int reward) {
        MinecraftServer server = actor.getServer();
        NationWorldData data = NationService.data(server);
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        ItemStack held = actor.getMainHandItem();
        if (held.isEmpty()) {
            return fail(actor, "request_empty_hand");
        }
        // MAX_COUNT is 9 * 64 * 4 = 2304 items. A reward of 0 is allowed.
        if (count < 1 || count > MAX_COUNT || reward < 0) {
            return fail(actor, "request_bad_numbers", MAX_COUNT);
        }

        if (nation.storehouses().isEmpty()) {
            return fail(actor, "request_no_storehouse");
        }
        if (nation.requests().size() >= MAX_REQUESTS) {
            return fail(actor, "request_full", MAX_REQUESTS);
        }
        // Every check runs before the purse is charged, so a rejected posting costs nothing.
        if (!NationPurse.take(actor, NationPurse.CURRENCY, reward)) {
            return fail(actor, "market_poor", reward);
        }

        // Only the item type is recorded. The held stack is read, not taken, and its count plays
        // no part.
        Item item = held.getItem();
        nation.requests().add(new Nation.Request(UUID.randomUUID(), actor.getUUID(),
                actor.getGameProfile().getName(), item, count, count, reward));
        data.touch();

        NationService.broadcast(server, nation, Component.translatable("trnightmare.nation.msg.request_posted",
                actor.getDisplayName(), count, item.getDescription(), reward).withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Moves as much of the requested item as the helper carries, up to what is still needed, into
     * the board's storehouses and pays the helper the matching share of the escrow.
     */
    public static boolean fulfill(ServerPlayer helper, UUID requestId) {
        MinecraftServer server = helper.getServer();
        NationWorldData data = NationService.data(server);
        Posting posting = find(server, requestId);
        if (posting == null) {
            return fail(helper, "request_gone");
        }
        Nation board = posting.nation();
        Nation.Request request = posting.request();

        if (!canFulfill(data.nationOf(helper.getUUID()), board)) {
            return fail(helper, "request_not_allowed", board.name());
        }

        int carried = NationPurse.count(helper, request.item);
        if (carried <= 0) {
            return fail(helper, "request_nothing", request.item.getDescription());
        }

        // The items are taken before depositing. Anything not accepted below is given back, so the
        // helper loses only what was delivered.
        int offered = Math.min(carried, request.remaining);
        NationPurse.take(helper, request.item, offered);
        int delivered = 0;
        int left = offered;
        while (left > 0) {
            // Deposits go in chunks of at most one stack. For example, 150 items of a 64-stack
            // item go as 64, 64 and 22.
            int part = Math.min(left, request.item.getDefaultMaxStackSize());
            ItemStack rest = NationEconomy.deposit(server, board, new ItemStack(request.item, part));
            delivered += part - rest.getCount();
            left -= part;
            // If the second chunk returns 10, then 118 are delivered and 10 + 22 = 32 go back,
            // including the chunk never tried.
            if (!rest.isEmpty()) {
                // Storehouses are full: hand the undelivered rest back to the helper.
                NationPurse.give(helper, request.item, rest.getCount() + left);
                break;
            }
        }
        // Everything has already been handed back, so failing here leaves the helper's items as
        // they were.
        if (delivered <= 0) {
            return fail(helper, "request_storehouse_full");
        }

        // Pro-rate the escrow; the last delivery sweeps up the remainder so nothing rounds away.
        int payout = delivered >= request.remaining
                ? request.escrow
                : request.escrow * delivered / request.remaining;
        // The payout must use remaining before this update, and integer division rounds down. With
        // escrow 100, remaining 30 and 10 delivered, the helper gets 33, leaving 67 for the last
        // 20.
        request.remaining -= delivered;
        request.escrow -= payout;
        if (payout > 0) {
            NationPurse.give(helper, NationPurse.CURRENCY, payout);
        }
        if (request.remaining <= 0) {
            board.requests().remove(request);
        }
        data.touch();
        NationEconomy.refresh(server, board);

        helper.displayClientMessage(Component.translatable("trnightmare.nation.msg.request_delivered",
                delivered, request.item.getDescription(), payout).withStyle(ChatFormatting.GREEN), false);
        ServerPlayer poster = server.getPlayerList().getPlayer(request.poster);
        // The helper already got their own message above. Offline posters get none.
        if (poster != null && poster != helper) {
            poster.sendSystemMessage(Component.translatable(
                    request.remaining <= 0 ? "trnightmare.nation.msg.request_done" : "trnightmare.nation.msg.request_progress",
                    helper.getDisplayName(), delivered, request.item.getDescription(), request.remaining)
                    .withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    /** Withdraws the actor's own posting, refunding whatever escrow is left. */
    public static boolean cancel(ServerPlayer actor, UUID requestId) {
        NationWorldData data = NationService.data(actor.getServer());
        Posting posting = find(actor.getServer(), requestId);
        if (posting == null) {
            return fail(actor, "request_gone");
        }
        if (!posting.request().poster.equals(actor.getUUID())) {
            return fail(actor, "request_not_yours");
        }
        // The refund is whatever escrow earlier partial deliveries have left.
        posting.nation().requests().remove(posting.request());
        data.touch();
        NationPurse.give(actor, NationPurse.CURRENCY, posting.request().escrow);
        actor.displayClientMessage(Component.translatable("trnightmare.nation.msg.request_cancelled",
                posting.request().escrow).withStyle(ChatFormatting.YELLOW), false);
        return true;
    }

    @Nullable
    private static Posting find(MinecraftServer server, UUID requestId) {
        // This searches every nation's board. Null means the id no longer exists, for example
        // after full delivery or cancellation.
        for (Nation nation : NationService.data(server).all()) {
            for (Nation.Request request : nation.requests()) {
                if (request.id.equals(requestId)) {
                    return new Posting(nation, request);
                }
            }
        }
        return null;
    }

    /**
     * Always returns false, so callers can return its result directly.
     */
    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args)
                .withStyle(ChatFormatting.RED), false);
        return false;
    }

    public record Posting(Nation nation, Nation.Request request) {
    }
}
