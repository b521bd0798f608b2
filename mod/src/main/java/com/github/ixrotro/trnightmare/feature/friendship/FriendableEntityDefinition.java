/*
 * Holds an immutable description of one friendable entity type: its id, display-name key, the
 * three stat caps and its ordered list of friendship requests. Instances are built only through
 * the nested Builder, which starts each cap at 500 and collects requests in call order. build
 * copies that state, so the builder can keep changing without affecting definitions already built.
 */
package com.github.ixrotro.trnightmare.feature.friendship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Describes friendability for one entity type — its stat caps and all available
 * requests (talk and ask).
 */
public final class FriendableEntityDefinition {

    public final ResourceLocation entityTypeId;
    /** Translation key for the entity's display name. */
    public final String displayNameKey;

    /**
     * Caps for the three friendship stats, 500 each unless the builder sets them.
     */
    public final int maxFriendship;
    public final int maxDislike;
    public final int maxLoyalty;

    private final List<FriendshipRequest> requests;

    private FriendableEntityDefinition(Builder b) {
        this.entityTypeId = b.entityTypeId;
        this.displayNameKey = b.displayNameKey;
        this.maxFriendship = b.maxFriendship;
        this.maxDislike = b.maxDislike;
        this.maxLoyalty = b.maxLoyalty;
        // Copied and then wrapped, so later Builder.request calls cannot reach this list and
        // callers cannot modify it.
        this.requests = Collections.unmodifiableList(new ArrayList<>(b.requests));
    }

    public List<FriendshipRequest> getRequests() {
        return requests;
    }

    public List<FriendshipRequest> getRequests(FriendshipRequest.Category category) {
        // Filters in registration order; Stream.toList returns an unmodifiable list, which is
        // empty when no request has that category.
        return requests.stream().filter(r -> r.category == category).toList();
    }

    public static Builder builder(ResourceLocation entityTypeId, String displayNameKey) {
        return new Builder(entityTypeId, displayNameKey);
    }

    public static final class Builder {
        private final ResourceLocation entityTypeId;
        private final String displayNameKey;

        private int maxFriendship = 500;
        private int maxDislike = 500;
        private int maxLoyalty = 500;

        private final List<FriendshipRequest> requests = new ArrayList<>();

        private Builder(ResourceLocation entityTypeId, String displayNameKey) {
            this.entityTypeId = entityTypeId;
            this.displayNameKey = displayNameKey;
        }

        public Builder maxFriendship(int max) {
            this.maxFriendship = max;
            return this;
        }

        public Builder maxDislike(int max) {
            this.maxDislike = max;
            return this;
        }

        public Builder maxLoyalty(int max) {
            this.maxLoyalty = max;
            return this;
        }

        /**
         * Requests keep insertion order, and duplicates are not rejected.
         */
        public Builder request(FriendshipRequest request) {
            this.requests.add(request);
            return this;
        }

        public FriendableEntityDefinition build() {
            return new FriendableEntityDefinition(this);
        }
    }
}
