/*
 * Builds the friendship definition for the trnightmare:sentient_boss_milim_wrath entity type as
 * one list of requests. Each request has an id, key strings, optional friendship, loyalty and
 * dislike thresholds, stat deltas, item costs and side effects. create() chains
 * FriendableEntityDefinition and FriendshipRequest builders, and the private static methods below
 * are the side-effect callbacks, each taking the acting ServerPlayer and the target entity. Most
 * callbacks act only when the target is a TrSentientBossMilimWrathEntity and forward to its
 * methods, while follow and stay work on any Mob through FriendshipAskState. Talking and joking
 * change friendship by a random signed amount drawn from the player's random source.
 */
package com.github.ixrotro.trnightmare.feature.friendship.mobs;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMilimWrathEntity;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class MilimFriendship {
    /**
     * Passed as the first argument to FriendableEntityDefinition.builder, so the definition is
     * tied to this entity type id.
     */
    public static final ResourceLocation ENTITY_TYPE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "sentient_boss_milim_wrath"
    );

    private MilimFriendship() {
    }

    /**
     * Assembles the whole definition in one builder chain and returns its result; in every
     * FriendshipRequest.builder call the first string is the request id and the second a key
     * string.
     */
    public static FriendableEntityDefinition create() {
        // Thresholds set here are spar 10/10 friendship/loyalty, pat_head 50/50, ask_follow 15
        // friendship, ask_stay 15 and 30 loyalty, ask_soul_count 150/150, ask_awaken 350/250, and
        // ask_ally and grow_stronger 500/500, with ask_ally also limited to at most 100 dislike.
        // Sugar, cookies, cocoa beans and honey cost 16 items, pumpkin pie and dragon knuckles 2,
        // cake and the stews 1, and offer_stew accepts either mushroom or rabbit stew. Insult and
        // the stew and dubious food offers carry negative deltas.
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
                .request(FriendshipRequest.builder("offer_honey", "trnightmare.friendship.milim.offer_honey")
                        .description("trnightmare.friendship.milim.offer_honey.desc")
                        .friendshipDelta(30)
                        .loyaltyDelta(10)
                        .missingRequirementDislikeDelta(10)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "honey_bottle"), 16)
                        .sideEffect((player, target) -> {
                            // Only the Milim entity has the honey calming hook, so on any other
                            // target this lambda does nothing.
                            if (target instanceof TrSentientBossMilimWrathEntity milim) {
                                milim.calmFromHoneyOffering(player);
                            }
                        })
                        .build())
                .request(FriendshipRequest.builder("gift_dragon_knuckles", "trnightmare.friendship.milim.gift_dragon_knuckles")
                        .description("trnightmare.friendship.milim.gift_dragon_knuckles.desc")
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "dragon_knuckle"), 2)
                        .sideEffect((player, target) -> {
                            // The knuckles go onto the Milim entity only; return_dragon_knuckles,
                            // further down, is the ASK request that calls the matching
                            // returnDragonKnuckles method.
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
                        .requireAnyOfItems(1,
                                ResourceLocation.fromNamespaceAndPath("minecraft", "mushroom_stew"),
                                ResourceLocation.fromNamespaceAndPath("minecraft", "rabbit_stew"))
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
                        .condition((player, target) -> target instanceof TrSentientBossMilimWrathEntity milim
                                ? milim.growStrongerBlocker()
                                : "trnightmare.friendship.milim.grow_stronger.failed")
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
     * Friendship moves by a random amount from -6 to -1 or 1 to 6, never 0, so talking can help or
     * hurt with equal odds. For example, nextInt(6) giving 3 and nextBoolean giving false yields
     * -4. The entity's UUID is passed to addFriendship together with 500 as its last argument, the
     * same number as the top ask_ally and grow_stronger thresholds.
     */
    private static void talkWithMilim(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            int delta = randomSigned(player, 6);
            FriendshipData.addFriendship(player, milim.getUUID(), delta, 500);
        }
    }

    /**
     * Works like talking but with twice the range, from -12 to -1 or 1 to 12, so a joke is the
     * riskier and more rewarding roll. nextInt(12) giving 11 and nextBoolean giving true yields
     * +12.
     */
    private static void tellMilimAJoke(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            int delta = randomSigned(player, 12);
            FriendshipData.addFriendship(player, milim.getUUID(), delta, 500);
        }
    }

    /**
     * Hands the player to the entity so it knows whom to spar with; other target types are
     * ignored.
     */
    private static void startSpar(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.startSpar(player);
        }
    }

    /**
     * Unlike most callbacks here, this needs only a Mob, because FriendshipAskState.setFollow
     * takes a Mob plus the player to follow.
     */
    private static void followOwner(ServerPlayer player, LivingEntity target) {
        if (target instanceof Mob mob) {
            FriendshipAskState.setFollow(mob, player);
        }
    }

    /**
     * Takes only the mob, so the player argument goes unused; any Mob target works.
     */
    private static void stayHere(ServerPlayer player, LivingEntity target) {
        if (target instanceof Mob mob) {
            FriendshipAskState.setStay(mob);
        }
    }

    /**
     * Forwards to the entity's own becomeAlly with the asking player, reached from the ask_ally
     * request.
     */
    private static void becomeAlly(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.becomeAlly(player);
        }
    }

    /**
     * Forwards to the entity with the player, the counterpart of gift_dragon_knuckles, which
     * equips the knuckles.
     */
    private static void returnDragonKnuckles(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.returnDragonKnuckles(player);
        }
    }

    /**
     * The entity handles display itself and gets the player who asked.
     */
    private static void showSoulCount(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.showSoulCount(player);
        }
    }

    /**
     * The grow_stronger request pairs this callback with a condition that asks the same entity for
     * growStrongerBlocker(); here the entity's growStronger runs with the player.
     */
    private static void growStronger(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.growStronger(player);
        }
    }

    /**
     * Forwards the awaken request, gated at 350 friendship and 250 loyalty, to the entity.
     */
    private static void askToAwaken(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossMilimWrathEntity milim) {
            milim.askToAwaken(player);
        }
    }

    /**
     * Draws two values from the player's random source: magnitude = 1 + nextInt(bound) falls in
     * 1..maxMagnitude, and a coin flip picks its sign. Math.max keeps the bound positive, because
     * nextInt needs a positive bound. With maxMagnitude 0 or less the bound becomes 1, so the
     * result is always +1 or -1.
     */
    private static int randomSigned(ServerPlayer player, int maxMagnitude) {
        int magnitude = 1 + player.getRandom().nextInt(Math.max(1, maxMagnitude));
        return player.getRandom().nextBoolean() ? magnitude : -magnitude;
    }
}
