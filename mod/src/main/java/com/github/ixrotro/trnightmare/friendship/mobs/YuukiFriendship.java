/*
 * Builds the friendship definition for the Yuuki desire boss: five plain requests that trade items
 * for friendship, loyalty or dislike changes, and five ASK requests gated on friendship, loyalty
 * or dislike thresholds, two of which also cost items. The builder gathers each request's deltas,
 * item costs and optional side effect, and create returns the finished definition. Side effects
 * are the private methods below, passed as method references that take the player and the target.
 * They either change the target's Mob state (follow, stay, hostility) or call the boss entity for
 * alliance and greed growth. The class itself keeps no state between calls.
 */
package com.github.ixrotro.trnightmare.friendship.mobs;

import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;
import com.github.ixrotro.trnightmare.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.main.entity.sentientboss.TrSentientBossYuukiDesireEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * These are the friendship requests for the Yuuki desire boss. Every side effect checks the target
 * type first and does nothing for any other entity.
 */
public final class YuukiFriendship {
    /**
     * The builder in create is keyed on this id, which names the entity type the requests belong
     * to.
     */
    public static final ResourceLocation ENTITY_TYPE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare",
            "sentient_boss_yuuki_desire"
    );

    /**
     * Only static members exist here, so the private constructor stops anyone from creating an
     * instance.
     */
    private YuukiFriendship() {
    }

    /**
     * Each call runs the whole builder chain again and returns the definition it produces.
     */
    public static FriendableEntityDefinition create() {
        // A single threaten_him adds 250 dislike, which is above ask_ally's cap of 100. It also
        // cancels one talk_dragons worth of friendship. spoil_series uses up 32 books and still
        // lowers friendship. The two greed asks share the same thresholds and differ only in
        // essence cost, 80 against 150.
        return FriendableEntityDefinition
                .builder(ENTITY_TYPE, "trnightmare.friendship.mob.yuuki")
                .request(FriendshipRequest.builder("talk_manga", "trnightmare.friendship.yuuki.talk_manga")
                        .description("trnightmare.friendship.yuuki.talk_manga.desc")
                        .friendshipDelta(5)
                        .loyaltyDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "book"), 16)
                        .build())
                .request(FriendshipRequest.builder("spoil_series", "trnightmare.friendship.yuuki.spoil_series")
                        .description("trnightmare.friendship.yuuki.spoil_series.desc")
                        .friendshipDelta(-10)
                        .dislikeDelta(15)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "book"), 32)
                        .build())
                .request(FriendshipRequest.builder("toss_coin", "trnightmare.friendship.yuuki.toss_coin")
                        .description("trnightmare.friendship.yuuki.toss_coin.desc")
                        .friendshipDelta(5)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("minecraft", "gold_ingot"), 1)
                        .build())
                .request(FriendshipRequest.builder("threaten_him", "trnightmare.friendship.yuuki.threaten_him")
                        .description("trnightmare.friendship.yuuki.threaten_him.desc")
                        .friendshipDelta(-250)
                        .loyaltyDelta(-250)
                        .dislikeDelta(250)
                        .sideEffect(YuukiFriendship::becomeHostile)
                        .build())
                .request(FriendshipRequest.builder("talk_dragons", "trnightmare.friendship.yuuki.talk_dragons")
                        .description("trnightmare.friendship.yuuki.talk_dragons.desc")
                        .friendshipDelta(250)
                        .loyaltyDelta(25)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "dragon_essence"), 32)
                        .build())
                .request(FriendshipRequest.builder("ask_follow", "trnightmare.friendship.yuuki.ask_follow")
                        .description("trnightmare.friendship.yuuki.ask_follow.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(15)
                        .sideEffect(YuukiFriendship::followMe)
                        .build())
                .request(FriendshipRequest.builder("ask_stay", "trnightmare.friendship.yuuki.ask_stay")
                        .description("trnightmare.friendship.yuuki.ask_stay.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(15)
                        .minLoyalty(30)
                        .sideEffect(YuukiFriendship::stayHere)
                        .build())
                .request(FriendshipRequest.builder("ask_ally", "trnightmare.friendship.yuuki.ask_ally")
                        .description("trnightmare.friendship.yuuki.ask_ally.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .maxDislike(100)
                        .sideEffect(YuukiFriendship::becomeAlly)
                        .build())
                .request(FriendshipRequest.builder("ask_grow_greed", "trnightmare.friendship.yuuki.ask_grow_greed")
                        .description("trnightmare.friendship.yuuki.ask_grow_greed.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "daemon_essence"), 80)
                        .sideEffect(YuukiFriendship::growGreed)
                        .build())
                .request(FriendshipRequest.builder("ask_overwhelming_greed", "trnightmare.friendship.yuuki.ask_overwhelming_greed")
                        .description("trnightmare.friendship.yuuki.ask_overwhelming_greed.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "daemon_essence"), 150)
                        .sideEffect(YuukiFriendship::overwhelmingGreed)
                        .build())
                .build();
    }

    /**
     * The parameters match the side-effect shape of player then target, so this method can be
     * passed to sideEffect as a method reference.
     */
    private static void followMe(ServerPlayer player, LivingEntity target) {
        // Only Mob targets can be told to follow. Other entities get no state change and no
        // message.
        if (target instanceof Mob mob) {
            // The requesting player is handed over together with the mob, unlike setStay, which
            // takes only the mob.
            FriendshipAskState.setFollow(mob, player);
            // Passing true shows the text in the action bar above the hotbar instead of in chat.
            player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.follow.accepted"), true);
        }
    }

    /**
     * Only Mob targets are handled, as in followMe. Any other entity gets no stay state and no
     * message.
     */
    private static void stayHere(ServerPlayer player, LivingEntity target) {
        if (target instanceof Mob mob) {
            // The stay state is recorded first, and the current path is cleared right after.
            FriendshipAskState.setStay(mob);
            // Navigation is stopped so the mob halts at once instead of finishing the path it
            // already has.
            mob.getNavigation().stop();
            // The confirmation is sent only after both the state change and the navigation stop
            // have run.
            player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.stay.accepted"), true);
        }
    }

    /**
     * Setting both the target and the last-hurt-by mob makes the player the current attack target
     * and also the recorded attacker.
     */
    private static void becomeHostile(ServerPlayer player, LivingEntity target) {
        // Only a Mob has an attack target to set. Other entities are skipped, while the request's
        // large negative deltas are declared on the request and do not depend on this method.
        if (target instanceof Mob mob) {
            mob.setTarget(player);
            mob.setLastHurtByMob(player);
        }
    }

    private static void becomeAlly(ServerPlayer player, LivingEntity target) {
        // Only the Yuuki boss entity can become an ally. Any other target receives no message.
        if (target instanceof TrSentientBossYuukiDesireEntity yuuki) {
            // What becoming an ally changes lives in the boss entity. This method only triggers
            // it.
            yuuki.becomeAlly();
            // The message is sent only after becomeAlly returns, so a non-boss target never sees
            // it.
            player.displayClientMessage(Component.translatable("trnightmare.friendship.yuuki.ally.accepted"), true);
        }
    }

    private static void growGreed(ServerPlayer player, LivingEntity target) {
        // Greed growth needs the boss entity itself. Other targets are ignored silently.
        if (target instanceof TrSentientBossYuukiDesireEntity yuuki) {
            // The 80 daemon essence needed by ask_grow_greed is declared on the request. This
            // method takes no items itself.
            yuuki.growGreed();
            // This key is shared only with the grow-greed path. Overwhelming greed uses its own
            // key.
            player.displayClientMessage(Component.translatable("trnightmare.friendship.yuuki.grow_greed.accepted"), true);
        }
    }

    /**
     * Paired with ask_overwhelming_greed, which has the same friendship and loyalty thresholds as
     * ask_grow_greed but costs 150 essence instead of 80.
     */
    private static void overwhelmingGreed(ServerPlayer player, LivingEntity target) {
        // Non-boss targets are ignored silently, the same way growGreed ignores them.
        if (target instanceof TrSentientBossYuukiDesireEntity yuuki) {
            // Only the entity method called differs from growGreed. Any difference in effect is
            // decided inside the boss entity.
            yuuki.overwhelmingGreed();
            // Sent only after the entity call, so the player gets the message only when the target
            // really is the boss.
            player.displayClientMessage(Component.translatable("trnightmare.friendship.yuuki.overwhelming_greed.accepted"), true);
        }
    }
}
