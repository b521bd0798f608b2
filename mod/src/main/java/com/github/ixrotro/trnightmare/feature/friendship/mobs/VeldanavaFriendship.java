/*
 * Builds the friendship definition for trnightmare:sentient_boss_veldanava, setting maxFriendship,
 * maxDislike and maxLoyalty to 500. It has three requests: talk with no deltas, offer_reverence
 * giving +25 friendship and +10 loyalty, and ask_guidance, an ASK request that needs 50 friendship
 * and 50 loyalty. None of these sets a side effect or an item cost.
 */
package com.github.ixrotro.trnightmare.feature.friendship.mobs;

import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;

import net.minecraft.resources.ResourceLocation;

public final class VeldanavaFriendship {
    /**
     * Passed as the first argument to FriendableEntityDefinition.builder to tie the definition to
     * this entity type.
     */
    public static final ResourceLocation ENTITY_TYPE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "sentient_boss_veldanava"
    );

    private VeldanavaFriendship() {
    }

    public static FriendableEntityDefinition create() {
        // AskRequests.addTo receives the builder only after the three requests above are added,
        // and the builder it returns is the one stored and built.
        FriendableEntityDefinition.Builder builder = AskRequests.addTo(FriendableEntityDefinition.builder(ENTITY_TYPE, "trnightmare.friendship.mob.veldanava")
                .maxFriendship(500)
                .maxDislike(500)
                .maxLoyalty(500)
                .request(FriendshipRequest.builder("talk", "trnightmare.friendship.veldanava.talk")
                        .description("trnightmare.friendship.veldanava.talk.desc")
                        .build())
                .request(FriendshipRequest.builder("offer_reverence", "trnightmare.friendship.veldanava.offer_reverence")
                        .description("trnightmare.friendship.veldanava.offer_reverence.desc")
                        .friendshipDelta(25)
                        .loyaltyDelta(10)
                        .build())
                .request(FriendshipRequest.builder("ask_guidance", "trnightmare.friendship.veldanava.ask_guidance")
                        .description("trnightmare.friendship.veldanava.ask_guidance.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(50)
                        .minLoyalty(50)
                        .build()));
        // build() runs on the builder returned from AskRequests.addTo, so the result includes
        // whatever that call configured.
        return builder.build();
    }
}
