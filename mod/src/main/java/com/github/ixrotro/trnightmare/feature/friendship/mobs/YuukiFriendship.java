/*
 * Defines the friendship requests for the Yuuki Desire boss. Base requests adjust friendship,
 * loyalty or dislike, some at an item cost. ASK requests set follow or stay state, make an ally,
 * and drive a two-stage greed evolution on the entity. Condition methods return null to allow a
 * request or a translation key that explains the refusal. Side-effect methods check the target's
 * type, and when it does not match they do nothing and send no message.
 */
package com.github.ixrotro.trnightmare.feature.friendship.mobs;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMariabellRossoEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossYuukiDesireEntity;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public final class YuukiFriendship {
    /**
     * Entity id that keys this definition.
     */
    public static final ResourceLocation ENTITY_TYPE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_yuuki_desire");
    /**
     * toss_coin's condition only checks that this item is present; it is not listed with
     * requireItem like the other costs.
     */
    private static final ResourceLocation GOLD_COIN =
            ResourceLocation.fromNamespaceAndPath("tensura", "gold_coin");

    private YuukiFriendship() {
    }

    /**
     * threaten_him adds 250 dislike, which alone is more than ask_allys dislike cap of 100.
     * ask_overwhelming_greed sets no friendship or loyalty minimum and is gated only by
     * canEvolveMammon and 150 daemon essence.
     */
    public static FriendableEntityDefinition create() {
        return FriendableEntityDefinition.builder(ENTITY_TYPE, "trnightmare.friendship.mob.yuuki")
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
                        .condition((player, target) -> hasItem(player, GOLD_COIN)
                                ? null
                                : "trnightmare.friendship.yuuki.toss_coin.missing")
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
                        .condition(YuukiFriendship::canGrowGreed)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "daemon_essence"), 80)
                        .sideEffect(YuukiFriendship::growGreed)
                        .build())
                .request(FriendshipRequest.builder("ask_overwhelming_greed", "trnightmare.friendship.yuuki.ask_overwhelming_greed")
                        .description("trnightmare.friendship.yuuki.ask_overwhelming_greed.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .condition(YuukiFriendship::canEvolveMammon)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "daemon_essence"), 150)
                        .sideEffect(YuukiFriendship::overwhelmingGreed)
                        .build())
                .build();
    }

    /**
     * Targets that are not a Mob are ignored, and no message is sent.
     */
    private static void followMe(ServerPlayer player, LivingEntity target) {
        if (target instanceof Mob mob) {
            FriendshipAskState.setFollow(mob, player);
            player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.follow.accepted"), true);
        }
    }

    /**
     * Stopping navigation halts any path in progress, so the mob stays put straight away rather
     * than finishing its walk.
     */
    private static void stayHere(ServerPlayer player, LivingEntity target) {
        if (target instanceof Mob mob) {
            FriendshipAskState.setStay(mob);
            mob.getNavigation().stop();
            player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.stay.accepted"), true);
        }
    }

    /**
     * An unknown id resolves to air in the item registry and returns false. The search covers the
     * main inventory list and the offhand, but not the armour slots.
     */
    private static boolean hasItem(ServerPlayer player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return false;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item)) {
                return true;
            }
        }
        return player.getOffhandItem().is(item);
    }

    /**
     * An id that is not loaded on the server gives a null holder and counts as not done.
     */
    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /**
     * Checks run in this order: target type, Greed or Mammon already present, then the
     * KING_OF_THIS_WORLD advancement, so an evolved Yuuki reports "already" even to a player
     * without the advancement.
     */
    @Nullable
    private static String canGrowGreed(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof TrSentientBossYuukiDesireEntity yuuki)) {
            return "trnightmare.friendship.yuuki.grow_greed.unavailable";
        }
        if (yuuki.hasGreed() || yuuki.hasMammon()) {
            return "trnightmare.friendship.yuuki.grow_greed.already";
        }
        if (!hasAdvancement(player, TrSentientBossMariabellRossoEntity.KING_OF_THIS_WORLD)) {
            return "trnightmare.friendship.yuuki.grow_greed.advancement";
        }
        return null;
    }

    /**
     * Checks run in this order: target type, Mammon present, Greed missing, then the entity's own
     * canEvolveMammon test, whose refusal key is the EP message.
     */
    @Nullable
    private static String canEvolveMammon(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof TrSentientBossYuukiDesireEntity yuuki)) {
            return "trnightmare.friendship.yuuki.overwhelming_greed.unavailable";
        }
        if (yuuki.hasMammon()) {
            return "trnightmare.friendship.yuuki.overwhelming_greed.already";
        }
        if (!yuuki.hasGreed()) {
            return "trnightmare.friendship.yuuki.overwhelming_greed.no_greed";
        }
        if (!yuuki.canEvolveMammon()) {
            return "trnightmare.friendship.yuuki.overwhelming_greed.ep";
        }
        return null;
    }

    /**
     * Clears the ally state first. For any Mob it then drops the follow or stay state and points
     * both the attack target and the last-attacker record at the player.
     */
    private static void becomeHostile(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossYuukiDesireEntity yuuki) {
            yuuki.clearAlly();
        }
        if (target instanceof Mob mob) {
            FriendshipAskState.clear(mob);
            mob.setTarget(player);
            mob.setLastHurtByMob(player);
        }
    }

    /**
     * Has effect only on a Yuuki Desire entity; the entity itself handles the ally state.
     */
    private static void becomeAlly(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossYuukiDesireEntity yuuki) {
            yuuki.becomeAlly(player);
            player.displayClientMessage(Component.translatable("trnightmare.friendship.yuuki.ally.accepted"), true);
        }
    }

    /**
     * The canGrowGreed condition has already checked the type and prerequisites; this check only
     * guards the cast.
     */
    private static void growGreed(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossYuukiDesireEntity yuuki) {
            yuuki.growGreed();
            player.displayClientMessage(Component.translatable("trnightmare.friendship.yuuki.grow_greed.accepted"), true);
        }
    }

    /**
     * Runs after canEvolveMammon has passed and the 150 daemon essence requirement is in place;
     * the evolution itself happens on the entity.
     */
    private static void overwhelmingGreed(ServerPlayer player, LivingEntity target) {
        if (target instanceof TrSentientBossYuukiDesireEntity yuuki) {
            yuuki.overwhelmingGreed();
            player.displayClientMessage(Component.translatable("trnightmare.friendship.yuuki.overwhelming_greed.accepted"), true);
        }
    }
}
