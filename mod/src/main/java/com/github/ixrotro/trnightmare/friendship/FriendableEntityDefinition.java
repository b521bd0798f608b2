package com.github.ixrotro.trnightmare.friendship;

import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds the full friendship-request configuration for one entity type.
 */
public final class FriendableEntityDefinition {

    /** Registry key for the entity type. */
    public final ResourceLocation entityTypeId;

    /** Translation key for the entity's display name. */
    public final String displayNameKey;

    /** Maximum affection score for this entity type. */
    public final int maxFriendship;

    /** Maximum dislike score for this entity type. */
    public final int maxDislike;

    /** Maximum loyalty score for this entity type. */
    public final int maxLoyalty;

    private final List<FriendshipRequest> requests;

    private FriendableEntityDefinition(Builder b) {
        this.entityTypeId    = b.entityTypeId;
        this.displayNameKey  = b.displayNameKey;
        this.maxFriendship   = b.maxFriendship;
        this.maxDislike      = b.maxDislike;
        this.maxLoyalty      = b.maxLoyalty;
        // Copied so later builder changes never alter a built definition, and callers cannot
        // modify the list.
        this.requests        = Collections.unmodifiableList(new ArrayList<>(b.requests));
    }

    /** All requests defined for this entity, regardless of axis. */
    public List<FriendshipRequest> getRequests() {
        return requests;
    }

    /** All requests for a specific {@link FriendshipRequest.Category}. */
    public List<FriendshipRequest> getRequests(FriendshipRequest.Category category) {
        // Builds a new unmodifiable list on each call, in insertion order.
        return requests.stream().filter(r -> r.category == category).toList();
    }

    // -------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------

    public static Builder builder(ResourceLocation entityTypeId, String displayNameKey) {
        return new Builder(entityTypeId, displayNameKey);
    }

    /**
     * Caps are not checked, and build() may be called repeatedly, each call taking a snapshot.
     */
    public static final class Builder {

        private final ResourceLocation entityTypeId;
        private final String           displayNameKey;

        /**
         * Each cap defaults to 500 unless overridden.
         */
        private int maxFriendship = 500;
        private int maxDislike    = 500;
        private int maxLoyalty    = 500;

        private final List<FriendshipRequest> requests = new ArrayList<>();

        private Builder(ResourceLocation entityTypeId, String displayNameKey) {
            this.entityTypeId   = entityTypeId;
            this.displayNameKey = displayNameKey;
        }

        /** Maximum affection cap (default 500). */
        public Builder maxFriendship(int max) {
            this.maxFriendship = max;
            return this;
        }

        /** Maximum dislike cap (default 500). */
        public Builder maxDislike(int max) {
            this.maxDislike = max;
            return this;
        }

        /** Maximum loyalty cap (default 500). */
        public Builder maxLoyalty(int max) {
            this.maxLoyalty = max;
            return this;
        }

        /** Add a request to this entity. Requests keep the order they are added in. */
        public Builder request(FriendshipRequest request) {
            // Duplicates are kept, and order is preserved for getRequests.
            this.requests.add(request);
            return this;
        }

        public FriendableEntityDefinition build() {
            return new FriendableEntityDefinition(this);
        }
    }
}
