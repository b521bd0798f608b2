/*
 * Builds the friendship definition for the Veldanava boss type, setting maxFriendship, maxDislike
 * and maxLoyalty to 500. It adds three requests of its own, none with a side effect, and then
 * appends whatever AskRequests adds to the same builder before building.
 */
package com.github.ixrotro.trnightmare.friendship.mobs;

import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.feature.friendship.mobs.AskRequests;

import net.minecraft.resources.ResourceLocation;

/**
 * Veldanava's preset friendship data.
 */
public final class VeldanavaFriendship {
    /**
     * Registry id of the Veldanava entity type, given to the definition builder.
     */
    public static final ResourceLocation ENTITY_TYPE = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "sentient_boss_veldanava");

    private VeldanavaFriendship() {
    }

    public static FriendableEntityDefinition create() {
        // talk sets no deltas or side effect, and offer_reverence adds 25 friendship and 10
        // loyalty. ask_guidance is an ASK request with 50/50 thresholds that changes nothing by
        // itself.
        FriendableEntityDefinition.Builder builder = FriendableEntityDefinition.builder(ENTITY_TYPE,
                        "trnightmare.friendship.mob.veldanava")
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
                        .build());

        // Reassigned because addTo returns the builder to continue with. The shared requests land
        // after the three above and must be added before build.
        builder = AskRequests.addTo(builder);
        return builder.build();
    }
}
