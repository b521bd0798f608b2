package com.github.ixrotro.trnightmare.feature.friendship;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a single interaction option between a player and a friendable mob.
 */
public final class FriendshipRequest {

    /**
     * getRequests(Category) filters on this field.
     */
    public enum Category { TALK, ASK }

    public final String id;              // our own key
    public final String labelKey;        // translation key for button label
    public final String descriptionKey;  // translation key for description
    public final Category category;

    /** Stat changes (can be negative). */
    public final int friendshipDelta;
    public final int dislikeDelta;
    public final int loyaltyDelta;
    /** Extra dislike penalty applied when this request is attempted but cannot execute. */
    public final int missingRequirementDislikeDelta;

    /** Guard conditions: player must meet all non-zero gates before the request fires. */
    public final int minFriendship;
    public final int minLoyalty;
    /** Minimum dragon bond value required before the request can run. */
    public final int minBond;
    /** Minimum levels required before the request can run. */
    public final int minLevels;
    /** Maximum dislike allowed for the request to be attemptable. */
    public final int maxDislike;

    /**
     * Some asks might need a specific item. Single-item fast path kept for simple requests.
     */
    @Nullable public final ResourceLocation requiredItem;
    /**
     * Only the most recent requireItem call is reflected here; every call also appends to
     * requiredItems.
     */
    public final int requiredItemCount;

    /**
     * Multi-item requirement list.
     */
    public final List<ItemRequirement> requiredItems;
    /** Alternative-item requirements. Any one of these entries can satisfy the request. */
    public final List<ItemRequirement> anyOfRequiredItems;

    /** Optional side effect, run on the server. Nullable. */
    @Nullable private final BiConsumer<ServerPlayer, LivingEntity> sideEffect;

    /** Optional condition check — returns non-null error message if failed. Nullable. */
    @Nullable private final BiFunction<ServerPlayer, LivingEntity, String> condition;

    private FriendshipRequest(Builder b) {
        this.id = b.id;
        this.labelKey = b.labelKey;
        this.descriptionKey = b.descriptionKey;
        this.category = b.category;
        this.friendshipDelta = b.friendshipDelta;
        this.dislikeDelta = b.dislikeDelta;
        this.loyaltyDelta = b.loyaltyDelta;
        this.missingRequirementDislikeDelta = b.missingRequirementDislikeDelta;
        this.minFriendship = b.minFriendship;
        this.minLoyalty = b.minLoyalty;
        this.minBond = b.minBond;
        this.minLevels = b.minLevels;
        this.maxDislike = b.maxDislike;
        this.requiredItem = b.requiredItem;
        this.requiredItemCount = b.requiredItemCount;
        // Copies into immutable lists, so reusing the builder does not change a built request.
        this.requiredItems = List.copyOf(b.requiredItems);
        this.anyOfRequiredItems = List.copyOf(b.anyOfRequiredItems);
        this.sideEffect = b.sideEffect;
        this.condition = b.condition;
    }

    public Component getLabel() {
        return Component.translatable(labelKey);
    }

    public Component getDescription() {
        // With no description set, the result is an empty component rather than a translatable
        // one.
        return descriptionKey.isEmpty() ? Component.empty() : Component.translatable(descriptionKey);
    }

    /**
     * Runs the custom condition, if one is set.
     * Stat deltas are NOT applied here — check only.
     * @return null if satisfied or no condition is set; a translation-key message String if not.
     */
    @Nullable
    public String checkCondition(ServerPlayer player, @Nullable LivingEntity entity) {
        if (condition == null) return null;
        // The entity may be null here, so condition functions must accept a null entity.
        return condition.apply(player, entity);
    }

    /** Apply side effect, if one is set. */
    public void applySideEffect(ServerPlayer player, LivingEntity entity) {
        if (sideEffect != null) sideEffect.accept(player, entity);
    }

    public static Builder builder(String id, String labelKey) {
        return new Builder(id, labelKey);
    }

    public static final class Builder {
        private final String id;
        private final String labelKey;
        private String descriptionKey = "";
        /**
         * Defaults are the TALK category, no stat changes and no gates.
         */
        private Category category = Category.TALK;
        private int friendshipDelta = 0;
        private int dislikeDelta = 0;
        private int loyaltyDelta = 0;
        private int missingRequirementDislikeDelta = 0;
        private int minFriendship = 0;
        private int minLoyalty = 0;
        private int minBond = 0;
        private int minLevels = 0;
        /**
         * Integer.MAX_VALUE leaves dislike uncapped until maxDislike is called.
         */
        private int maxDislike = Integer.MAX_VALUE;
        @Nullable private ResourceLocation requiredItem = null;
        private int requiredItemCount = 1;
        private final java.util.List<ItemRequirement> requiredItems = new java.util.ArrayList<>();
        private final java.util.List<ItemRequirement> anyOfRequiredItems = new java.util.ArrayList<>();
        @Nullable private BiConsumer<ServerPlayer, LivingEntity> sideEffect = null;
        @Nullable private BiFunction<ServerPlayer, LivingEntity, String> condition = null;

        private Builder(String id, String labelKey) {
            this.id = id;
            this.labelKey = labelKey;
        }

        public Builder description(String descriptionKey) {
            this.descriptionKey = descriptionKey;
            return this;
        }

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        public Builder friendshipDelta(int delta) {
            this.friendshipDelta = delta;
            return this;
        }

        public Builder dislikeDelta(int delta) {
            this.dislikeDelta = delta;
            return this;
        }

        public Builder loyaltyDelta(int delta) {
            this.loyaltyDelta = delta;
            return this;
        }

        public Builder missingRequirementDislikeDelta(int delta) {
            // Clamped to 0 or above, so a failed attempt can only add dislike, never remove it.
            this.missingRequirementDislikeDelta = Math.max(0, delta);
            return this;
        }

        public Builder minFriendship(int value) {
            // Negative minimums become 0, which leaves the gate off.
            this.minFriendship = Math.max(0, value);
            return this;
        }

        public Builder minLoyalty(int value) {
            this.minLoyalty = Math.max(0, value);
            return this;
        }

        public Builder minBond(int value) {
            this.minBond = Math.max(0, value);
            return this;
        }

        public Builder minLevels(int value) {
            this.minLevels = Math.max(0, value);
            return this;
        }

        public Builder maxDislike(int value) {
            // A negative value becomes 0, the strictest possible cap.
            this.maxDislike = Math.max(0, value);
            return this;
        }

        public Builder requireItem(ResourceLocation itemId) {
            this.requiredItem = itemId;
            // This overload always records a count of 1, replacing any earlier count.
            this.requiredItemCount = 1;
            this.requiredItems.add(new ItemRequirement(itemId, 1));
            return this;
        }

        public Builder requireItem(ResourceLocation itemId, int count) {
            this.requiredItem = itemId;
            // A count below 1 becomes 1; for example, 0 or -3 both give 1.
            this.requiredItemCount = Math.max(1, count);
            this.requiredItems.add(new ItemRequirement(itemId, this.requiredItemCount));
            return this;
        }

        public Builder requireAnyItem(ResourceLocation itemId, int count) {
            // Adds one alternative; any single alternative can satisfy the request.
            this.anyOfRequiredItems.add(new ItemRequirement(itemId, Math.max(1, count)));
            return this;
        }

        public Builder requireAnyOfItems(int count, ResourceLocation... itemIds) {
            // Every id shares the same count, null ids are skipped, and passing no ids adds
            // nothing.
            int safeCount = Math.max(1, count);
            for (ResourceLocation id : itemIds) {
                if (id != null) {
                    this.anyOfRequiredItems.add(new ItemRequirement(id, safeCount));
                }
            }
            return this;
        }

        public Builder sideEffect(BiConsumer<ServerPlayer, LivingEntity> effect) {
            // Only one side effect is kept; a later call replaces the earlier one.
            this.sideEffect = effect;
            return this;
        }

        /**
         * Set an additional condition beyond minFriendship/minLoyalty.
         * @param check receives (player, entity); returns null if ok, or a message translation key if fail.
         */
        public Builder condition(BiFunction<ServerPlayer, LivingEntity, String> check) {
            // Only one condition is kept; a later call replaces the earlier one.
            this.condition = check;
            return this;
        }

        public FriendshipRequest build() {
            return new FriendshipRequest(this);
        }
    }

    /** One required item and its count. */
    public record ItemRequirement(ResourceLocation itemId, int count) {}
}
