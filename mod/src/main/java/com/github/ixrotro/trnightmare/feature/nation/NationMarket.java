package com.github.ixrotro.trnightmare.feature.nation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The inter-nation market: nations list stacks for sale, priced in the common
 * currency, and nations on friendly terms may buy them. Proceeds go to the
 * seller, with any overflow kept in the seller's coffer for collection.
 */
public final class NationMarket {

    /** A listing together with the nation selling it. */
    public record Offer(Nation seller, Nation.Listing listing) {
    }

    /**
     * Per-nation listing cap, and price bounds of 1 to 4096 inclusive.
     */
    public static final int MAX_LISTINGS = 18;
    public static final int MAX_PRICE = 4096;

    private NationMarket() {
    }

    public static boolean canTrade(@Nullable Nation buyer, Nation seller) {
        // Identity comparison keeps a nation from buying its own listings; a null buyer can never
        // trade.
        return buyer != null && buyer != seller && NationDiplomacy.relation(buyer, seller).friendly();
    }

    /** Listings offered to {@code buyer}'s nation, in seller order. */
    public static List<Offer> offersFor(net.minecraft.server.MinecraftServer server, @Nullable Nation buyer) {
        List<Offer> out = new ArrayList<>();
        for (Nation seller : NationService.data(server).all()) {
            if (canTrade(buyer, seller)) {
                for (Nation.Listing listing : seller.listings()) {
                    out.add(new Offer(seller, listing));
                }
            }
        }
        return out;
    }

    /** List the whole main-hand stack for {@code price}. The goods are held by the listing meanwhile. */
    public static boolean sell(ServerPlayer actor, int price) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        if (!nation.roleOf(actor.getUUID()).canManage()) {
            return fail(actor, "no_permission");
        }
        ItemStack held = actor.getMainHandItem();
        if (held.isEmpty()) {
            return fail(actor, "market_empty_hand");
        }
        // Every check comes before the hand is emptied, so a refusal leaves the stack where it
        // was.
        if (price < 1 || price > MAX_PRICE) {
            return fail(actor, "market_bad_price", MAX_PRICE);
        }
        if (nation.listings().size() >= MAX_LISTINGS) {
            return fail(actor, "market_full", MAX_LISTINGS);
        }
        // Copied before the hand is cleared, so the listing keeps the goods.
        ItemStack offered = held.copy();
        actor.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Random id so buy and cancel can address one listing across all nations.
        nation.listings().add(new Nation.Listing(UUID.randomUUID(), offered, price,
                actor.getGameProfile().getName()));
        data.touch();
        actor.displayClientMessage(Component.translatable("trnightmare.nation.msg.market_listed",
                offered.getCount(), offered.getHoverName(), price).withStyle(ChatFormatting.GREEN), false);
        return true;
    }

    /** Buy the listing with {@code listingId}, paying the possibly discounted price from the buyer's purse. */
    public static boolean buy(ServerPlayer buyer, UUID listingId) {
        MinecraftServer server = buyer.getServer();
        NationWorldData data = NationService.data(server);
        Offer offer = find(server, listingId);
        if (offer == null) {
            return fail(buyer, "market_gone");
        }
        Nation buyerNation = data.nationOf(buyer.getUUID());
        if (!canTrade(buyerNation, offer.seller())) {
            return fail(buyer, "market_not_partner", offer.seller().name());
        }
        Nation.Listing listing = offer.listing();
        int cost = price(server, buyerNation, listing.price);
        // Payment is taken before the listing is removed; if the buyer cannot pay, nothing
        // changes.
        if (!NationPurse.take(buyer, NationPurse.CURRENCY, cost)) {
            return fail(buyer, "market_poor", cost);
        }
        offer.seller().listings().remove(listing);
        NationPurse.give(buyer, listing.stack.copy());
        // The seller receives the full listed price; whatever the deposit
        // cannot hold is added to the seller's coffer.
        ItemStack gold = new ItemStack(NationPurse.CURRENCY, listing.price);
        ItemStack spill = NationEconomy.deposit(server, offer.seller(), gold);
        if (!spill.isEmpty()) {
            // Spill is added to the coffer by count, without checking the item type.
            offer.seller().setCoffer(offer.seller().coffer() + spill.getCount());
        }
        data.touch();
        buyer.displayClientMessage(Component.translatable("trnightmare.nation.msg.market_bought",
                listing.stack.getCount(), listing.stack.getHoverName(), cost, offer.seller().name())
                .withStyle(ChatFormatting.GREEN), false);
        // Tell the seller's nation about the sale.
        NationService.broadcast(server, offer.seller(), Component.translatable(
                "trnightmare.nation.msg.market_sold", buyerNation.name(), listing.stack.getCount(),
                listing.stack.getHoverName(), listing.price).withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * The price {@code buyer} pays for a listed stack: the listed price less
     * the buyer's merchant guild discount, rounded up and at least 1. Without
     * a discount the listed price is paid in full.
     */
    public static int price(net.minecraft.server.MinecraftServer server, @Nullable Nation buyer, int listed) {
        double discount = NationGuilds.merchantDiscount(server, buyer);
        // Listed 10 with a 0.15 discount gives ceil(8.5) = 9. A discount of 1.0 or more would give
        // 0 or less, raised to 1.
        return discount <= 0.0 ? listed : Math.max(1, (int) Math.ceil(listed * (1.0 - discount)));
    }

    /** Withdraw one of your own nation's listings; the goods come back. Requires a managing role. */
    public static boolean cancel(ServerPlayer actor, UUID listingId) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        if (!nation.roleOf(actor.getUUID()).canManage()) {
            return fail(actor, "no_permission");
        }
        Nation.Listing listing = null;
        // Listing ids are random UUIDs, so at most one matches. Only the actor's own nation is
        // searched.
        for (Nation.Listing candidate : nation.listings()) {
            if (candidate.id.equals(listingId)) {
                listing = candidate;
            }
        }
        if (listing == null) {
            return fail(actor, "market_gone");
        }
        nation.listings().remove(listing);
        NationPurse.give(actor, listing.stack.copy());
        data.touch();
        actor.displayClientMessage(Component.translatable("trnightmare.nation.msg.market_cancelled",
                listing.stack.getHoverName()).withStyle(ChatFormatting.YELLOW), true);
        return true;
    }

    /** Collect the coffer's whole contents into your purse. Requires a managing role. */
    public static boolean collect(ServerPlayer actor) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        if (!nation.roleOf(actor.getUUID()).canManage()) {
            return fail(actor, "no_permission");
        }
        int amount = nation.coffer();
        if (amount <= 0) {
            return fail(actor, "market_coffer_empty");
        }
        // The coffer is zeroed before the payout, so the amount cannot be paid twice.
        nation.setCoffer(0);
        data.touch();
        NationPurse.give(actor, NationPurse.CURRENCY, amount);
        actor.displayClientMessage(Component.translatable("trnightmare.nation.msg.market_collected", amount)
                .withStyle(ChatFormatting.GREEN), false);
        return true;
    }

    @Nullable
    private static Offer find(net.minecraft.server.MinecraftServer server, UUID listingId) {
        for (Nation seller : NationService.data(server).all()) {
            for (Nation.Listing listing : seller.listings()) {
                if (listing.id.equals(listingId)) {
                    return new Offer(seller, listing);
                }
            }
        }
        return null;
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args)
                .withStyle(ChatFormatting.RED), false);
        return false;
    }
}
