/*
 * Builds the friendship definition for the Milim boss entity type as one builder chain. Each
 * request carries an id and translation key, optional friendship, loyalty and dislike thresholds,
 * stat deltas, an optional item cost and an optional side effect. The side effects are static
 * methods here that receive the server player and the targeted entity. Most check that the target
 * is the Milim entity class and then hand off to a method on it. The follow and stay asks accept
 * any Mob and go through FriendshipAskState. Talk and joke change friendship by a random signed
 * amount from randomSigned, using the player's random source.
 */
package com.github.ixrotro.trnightmare.friendship.mobs;

import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;
import com.github.ixrotro.trnightmare.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.main.entity.sentientboss.TrSentientBossMilimWrathEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Milim's preset friendship data: talk, jokes, sparring, affection and follow/stay asks.
 */
public final class MilimFriendship {

    /**
     * Registry id of the Milim entity type, given to the definition builder as the type this
     * definition belongs to.
     */
    public static final ResourceLocation ENTITY_TYPE = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "sentient_boss_milim_wrath");

    /**
     * Private constructor so the class is used only through its static members.
     */
    private MilimFriendship() {
    }

    /**
     * Keeps no state of its own: everything is configured inline and returned from a single
     * builder chain, with requests added in the order written.
     */
    public static FriendableEntityDefinition create() {
        // Requests without a category call keep the builder's default category; only the asks at
        // the end set ASK explicitly. talk and tell_joke set no fixed delta, so their whole effect
        // comes from their random side effects. insult is a flat -50 friendship with no effect.
        // offer_honey_bottles uses the same item, count and deltas as offer_honey (16 honey
        // bottles, +30 friendship, +10 loyalty), but it has no side effect and no
        // missing-requirement dislike. ask_ally and grow_stronger both set a maxDislike of 100 on
        // top of 500/500 thresholds.
        return FriendableEntityDefinition.builder(ENTITY_TYPE, "trnightmare.friendship.mob.milim")
                .request(FriendshipRequest.builder("talk", "trnightmare.friendship.milim.talk")
                        .description("trnightmare.friendship.milim.talk.desc")
                        .sideEffect(MilimFriendship::talkWithMilim)
                        .build())
                .request(FriendshipRequest.builder("tell_joke", "trnightmare.friendship.milim.tell_joke")
                        .description("trnightmare.friendship.milim.tell_joke.desc")
                        .sideEffect(MilimFriendship::tellMilimAJoke)
                        .build())
                .request(FriendshipRequest.builder("insult", "trnightmare.friendship.milim.insult")
                        .description("trnightmare.friendship.milim.insult.desc")
                        .friendshipDelta(-50)
                        .build())
                .request(FriendshipRequest.builder("spar", "trnightmare.friendship.milim.spar")
                        .description("trnightmare.friendship.milim.spar.desc")
                        .minFriendship(10)
                        .minLoyalty(10)
                        .sideEffect(MilimFriendship::startSpar)
                        .build())
                .request(FriendshipRequest.builder("pat_head", "trnightmare.friendship.milim.pat_head")
                        .description("trnightmare.friendship.milim.pat_head.desc")
                        .minFriendship(50)
                        .minLoyalty(50)
                        .friendshipDelta(10)
                        .loyaltyDelta(25)
                        .build())

                // Item-requiring requests.
                .request(FriendshipRequest.builder("offer_honey", "trnightmare.friendship.milim.offer_honey")
                        .description("trnightmare.friendship.milim.offer_honey.desc")
                        .friendshipDelta(30)
                        .loyaltyDelta(10)
                        .missingRequirementDislikeDelta(10)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "honey_bottle"), 16)
                        .sideEffect((player, target) -> {
                            // The lambda receives a LivingEntity, so this pattern match both
                            // checks and casts. A target of any other class skips the calming
                            // call.
                            if (target instanceof TrSentientBossMilimWrathEntity milim) {
                                milim.calmFromHoneyOffering(player);
                            }
                        })
                        .build())
                .request(FriendshipRequest.builder("gift_dragon_knuckles", "trnightmare.friendship.milim.gift_dragon_knuckles")
                        .description("trnightmare.friendship.milim.gift_dragon_knuckles.desc")
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "dragon_knuckle"), 2)
                        .sideEffect((player, target) -> {
                            // Same guard as the honey effect, but equipping takes no player
                            // argument.
                            if (target instanceof TrSentientBossMilimWrathEntity milim) {
                                milim.equipDragonKnuckles();
                            }
                        })
                        .build())

                .request(FriendshipRequest.builder("offer_sugar", "trnightmare.friendship.milim.offer_sugar")
                        .description("trnightmare.friendship.milim.offer_sugar.desc")
                        .friendshipDelta(1)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "sugar"), 16)
                        .build())
                .request(FriendshipRequest.builder("offer_cookies", "trnightmare.friendship.milim.offer_cookies")
                        .description("trnightmare.friendship.milim.offer_cookies.desc")
                        .friendshipDelta(10)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cookie"), 16)
                        .build())
                .request(FriendshipRequest.builder("offer_pumpkin_pie", "trnightmare.friendship.milim.offer_pumpkin_pie")
                        .description("trnightmare.friendship.milim.offer_pumpkin_pie.desc")
                        .friendshipDelta(15)
                        .loyaltyDelta(1)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "pumpkin_pie"), 2)
                        .build())
                .request(FriendshipRequest.builder("offer_cake", "trnightmare.friendship.milim.offer_cake")
                        .description("trnightmare.friendship.milim.offer_cake.desc")
                        .friendshipDelta(25)
                        .loyaltyDelta(2)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cake"), 1)
                        .build())
                .request(FriendshipRequest.builder("offer_honey_bottles", "trnightmare.friendship.milim.offer_honey_bottles")
                        .description("trnightmare.friendship.milim.offer_honey_bottles.desc")
                        .friendshipDelta(30)
                        .loyaltyDelta(10)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "honey_bottle"), 16)
                        .build())
                .request(FriendshipRequest.builder("offer_cocoa_beans", "trnightmare.friendship.milim.offer_cocoa_beans")
                        .description("trnightmare.friendship.milim.offer_cocoa_beans.desc")
                        .friendshipDelta(10)
                        .loyaltyDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "cocoa_beans"), 16)
                        .build())
                .request(FriendshipRequest.builder("offer_stew", "trnightmare.friendship.milim.offer_stew")
                        .description("trnightmare.friendship.milim.offer_stew.desc")
                        .friendshipDelta(-5)
                        .dislikeDelta(10)
                        .loyaltyDelta(-15)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "mushroom_stew"), 1)
                        .build())
                .request(FriendshipRequest.builder("offer_suspicious_stew", "trnightmare.friendship.milim.offer_suspicious_stew")
                        .description("trnightmare.friendship.milim.offer_suspicious_stew.desc")
                        .friendshipDelta(-35)
                        .dislikeDelta(30)
                        .loyaltyDelta(-25)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "suspicious_stew"), 1)
                        .build())
                .request(FriendshipRequest.builder("offer_dubious_food", "trnightmare.friendship.milim.offer_dubious_food")
                        .description("trnightmare.friendship.milim.offer_dubious_food.desc")
                        .friendshipDelta(-50)
                        .dislikeDelta(150)
                        .loyaltyDelta(-50)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "dubious_food"), 1)
                        .build())

                // Ask requests.
                .request(FriendshipRequest.builder("ask_follow", "trnightmare.friendship.ask.follow")
                        .description("trnightmare.friendship.milim.ask.follow.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(15)
                        .sideEffect(MilimFriendship::followOwner)
                        .build())
                .request(FriendshipRequest.builder("ask_stay", "trnightmare.friendship.ask.stay")
                        .description("trnightmare.friendship.milim.ask.stay.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(15)
                        .minLoyalty(30)
                        .sideEffect(MilimFriendship::stayHere)
                        .build())
                .request(FriendshipRequest.builder("return_dragon_knuckles", "trnightmare.friendship.milim.return_dragon_knuckles")
                        .description("trnightmare.friendship.milim.return_dragon_knuckles.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(50)
                        .minLoyalty(50)
                        .dislikeDelta(15)
                        .loyaltyDelta(-15)
                        .sideEffect(MilimFriendship::returnDragonKnuckles)
                        .build())
                .request(FriendshipRequest.builder("ask_ally", "trnightmare.friendship.milim.ask.ally")
                        .description("trnightmare.friendship.milim.ask.ally.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .maxDislike(100)
                        .sideEffect(MilimFriendship::becomeAlly)
                        .build())
                .request(FriendshipRequest.builder("ask_soul_count", "trnightmare.friendship.milim.ask.soul_count")
                        .description("trnightmare.friendship.milim.ask.soul_count.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(150)
                        .minLoyalty(150)
                        .sideEffect(MilimFriendship::showSoulCount)
                        .build())
                .request(FriendshipRequest.builder("grow_stronger", "trnightmare.friendship.milim.grow_stronger")
                        .description("trnightmare.friendship.milim.grow_stronger.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .maxDislike(100)
                        .sideEffect(MilimFriendship::growStronger)
                        .build())
                .request(FriendshipRequest.builder("ask_awaken", "trnightmare.friendship.milim.ask.awaken")
                        .description("trnightmare.friendship.milim.ask.awaken.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(350)
                        .minLoyalty(250)
                        .sideEffect(MilimFriendship::askToAwaken)
                        .build())
                .build();
    }

    /**
     * Side effect for talk. The change is drawn at random on each use rather than set as a fixed
     * delta on the request.
     */
    private static void talkWithMilim(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            // With magnitude 6 the result lies in -6..6, so a talk can lower friendship as well as
            // raise it.
            int delta = randomSigned(player, 6);
            // Stores the change in FriendshipData under the player and this entity's UUID, passing
            // 500 as the final argument, the same value the joke effect passes.
            FriendshipData.addFriendship(player, milim.getUUID(), delta, 500);
        }
    }

    /**
     * Works like talkWithMilim but with twice the range, so a joke has both a larger possible gain
     * and a larger possible loss.
     */
    private static void tellMilimAJoke(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            // Range -12..12: the spread is 25, nextInt gives 0..24, and subtracting 12 centres it.
            int delta = randomSigned(player, 12);
            FriendshipData.addFriendship(player, milim.getUUID(), delta, 500);
        }
    }

    /**
     * Sparring logic lives on the entity; this only checks the target class and passes the player
     * along.
     */
    private static void startSpar(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.startSpar(player);
        }
    }

    /**
     * Matches any Mob, not just the Milim class, so this effect does not depend on the boss type.
     */
    private static void followOwner(ServerPlayer player, LivingEntity target) {
        if (target instanceof Mob mob) {
            // Records the player as the one to follow; setStay in stayHere takes no player.
            FriendshipAskState.setFollow(mob, player);
        }
    }

    /**
     * Like followOwner this accepts any Mob; the player argument is not used.
     */
    private static void stayHere(ServerPlayer player, LivingEntity target) {
        if (target instanceof Mob mob) {
            FriendshipAskState.setStay(mob);
        }
    }

    /**
     * The ask_ally thresholds are checked by the request definition, not here; this method only
     * dispatches to the entity.
     */
    private static void becomeAlly(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.becomeAlly(player);
        }
    }

    /**
     * Dispatches to the entity with the player; the request's own -15 loyalty and +15 dislike
     * deltas are configured separately in create.
     */
    private static void returnDragonKnuckles(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.returnDragonKnuckles(player);
        }
    }

    /**
     * Passes the player so the entity's method receives the one who asked.
     */
    private static void showSoulCount(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.showSoulCount(player);
        }
    }

    /**
     * Shares ask_ally's 500/500 thresholds and maxDislike of 100; this method only dispatches.
     */
    private static void growStronger(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.growStronger(player);
        }
    }

    /**
     * Dispatches to the entity; the 350 friendship and 250 loyalty thresholds are set on the
     * request in create.
     */
    private static void askToAwaken(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.askToAwaken(player);
        }
    }

    /** Uniform random integer in [-maxMagnitude, maxMagnitude]. */
    private static int randomSigned(ServerPlayer player, int maxMagnitude) {
        // Counts the possible results including zero: maxMagnitude 6 gives 13.
        int spread = maxMagnitude * 2 + 1;
        // nextInt(spread) returns 0..spread-1, and subtracting maxMagnitude centres the range. For
        // example, 0..12 minus 6 gives -6..6. spread must be positive, so maxMagnitude must not be
        // negative.
        return player.getRandom().nextInt(spread) - maxMagnitude;
    }
}
