/*
 * Builds the friendship definition for the Gii Crimson entity. It has four talk requests with
 * fixed friendship, loyalty and dislike deltas, followed by the shared follow, stay and free asks
 * from AskRequests.
 */
package com.github.ixrotro.trnightmare.feature.friendship.mobs;

import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;

import net.minecraft.resources.ResourceLocation;

/**
 * Friendability definition for Gii (Crimson).
 */
public final class GiiFriendship {

    /**
     * The definition is keyed by this entity type id, so it applies only to the entity registered
     * under it.
     */
    public static final ResourceLocation ENTITY_TYPE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_gii_crimson");

    private GiiFriendship() {
    }

    /** Gii's full definition: its talk requests plus the shared ask actions. */
    public static FriendableEntityDefinition create() {
        // Requests are added in call order: these three first, then offer_information, then the
        // asks from AskRequests. For example, show_power adds 25 friendship and 20 loyalty and
        // lowers dislike by 10.
        FriendableEntityDefinition.Builder builder =
                FriendableEntityDefinition.builder(ENTITY_TYPE, "trnightmare.friendship.mob.gii")
                .request(FriendshipRequest.builder("address_formally", "trnightmare.friendship.gii.address_formally")
                        .description("trnightmare.friendship.gii.address_formally.desc")
                        .friendshipDelta(15)
                        .loyaltyDelta(5)
                        .build())
                .request(FriendshipRequest.builder("discuss_strategy", "trnightmare.friendship.gii.discuss_strategy")
                        .description("trnightmare.friendship.gii.discuss_strategy.desc")
                        .friendshipDelta(20)
                        .loyaltyDelta(10)
                        .build())
                .request(FriendshipRequest.builder("show_power", "trnightmare.friendship.gii.show_power")
                        .description("trnightmare.friendship.gii.show_power.desc")
                        .friendshipDelta(25)
                        .dislikeDelta(-10)
                        .loyaltyDelta(20)
                        .build());

        // addTo returns the same builder with ask_follow, ask_stay and ask_free appended. Those
        // side effects act only if loyalty is at least AskRequests.REQUIRED_LOYALTY (10).
        // Otherwise they send the refusal message.
        return AskRequests.addTo(builder
                .request(FriendshipRequest.builder("offer_information", "trnightmare.friendship.gii.offer_information")
                        .description("trnightmare.friendship.gii.offer_information.desc")
                        .friendshipDelta(10)
                        .build()))
                .build();
    }
}
