/*
 * Builds Masayuuki's friendship definition and the side effects its requests run. Talk requests
 * change friendship or loyalty by fixed deltas. show_spoils uses spoilSets in its condition to
 * count spoil sets in the main inventory, and showSpoils then removes those sets and converts them
 * into friendship and loyalty. The asks here do not use AskRequests: they are gated by
 * minFriendship, minLoyalty and maxDislike on each request, and write follow or stay state through
 * FriendshipAskState. The later asks call the boss entity to make it an ally, evolve it into a
 * true hero or unlock a memory, and their conditions return a translation key whenever the action
 * cannot proceed.
 */
package com.github.ixrotro.trnightmare.feature.friendship.mobs;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMasayuukiEntity;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Friendability definition for Masayuuki, with its own ask requests and a set of
 * {@link Spoil} items.
 *
 * The "show spoils" request converts every complete spoil set the player holds into
 * friendship + loyalty.
 */
public final class MasayuukiFriendship {

    public static final ResourceLocation ENTITY_TYPE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sentient_boss_masayuuki");

    /** One spoil item and how many of it make up a single "spoil set". */
    private record Spoil(ResourceLocation id, int perSet) {
        /**
         * Looks the item up in the registry on every call instead of caching it, so counting and
         * taking always use the current registry entry.
         */
        Item item() {
            return BuiltInRegistries.ITEM.get(this.id);
        }
    }

    /** The spoils: slime core, zane blood, holy, daemon and dragon essence. */
    private static final List<Spoil> SPOILS = List.of(
            new Spoil(ResourceLocation.fromNamespaceAndPath("tensura", "slime_core"), 1),
            new Spoil(ResourceLocation.fromNamespaceAndPath("tensura", "zane_blood"), 5),
            new Spoil(ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_essence"), 10),
            new Spoil(ResourceLocation.fromNamespaceAndPath("tensura", "daemon_essence"), 10),
            new Spoil(ResourceLocation.fromNamespaceAndPath("tensura", "dragon_essence"), 10)
    );

    private MasayuukiFriendship() {
    }

    public static FriendableEntityDefinition create() {
        // A condition returns null to let the request run, or a translation key that explains the
        // refusal. show_spoils is refused with its "none" key when spoilSets is 0.
        // ask_grow_stronger is refused once the target is already a true hero.
        return FriendableEntityDefinition.builder(ENTITY_TYPE, "trnightmare.friendship.mob.masayuuki")
                .request(FriendshipRequest.builder("talk_encourage", "trnightmare.friendship.masayuuki.talk_encourage")
                        .description("trnightmare.friendship.masayuuki.talk_encourage.desc")
                        .friendshipDelta(1)
                        .build())
                .request(FriendshipRequest.builder("talk_past", "trnightmare.friendship.masayuuki.talk_past")
                        .description("trnightmare.friendship.masayuuki.talk_past.desc")
                        .loyaltyDelta(1)
                        .build())
                .request(FriendshipRequest.builder("mention_eyes", "trnightmare.friendship.masayuuki.mention_eyes")
                        .description("trnightmare.friendship.masayuuki.mention_eyes.desc")
                        .friendshipDelta(1)
                        .build())
                .request(FriendshipRequest.builder("show_spoils", "trnightmare.friendship.masayuuki.show_spoils")
                        .description("trnightmare.friendship.masayuuki.show_spoils.desc")
                        .condition((player, target) -> spoilSets(player) > 0
                                ? null
                                : "trnightmare.friendship.masayuuki.show_spoils.none")
                        .sideEffect(MasayuukiFriendship::showSpoils)
                        .build())
                .request(FriendshipRequest.builder("talk_another_world",
                                "trnightmare.friendship.masayuuki.talk_another_world")
                        .description("trnightmare.friendship.masayuuki.talk_another_world.desc")
                        .friendshipDelta(15)
                        .loyaltyDelta(15)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("trnightmare", "elder_essence"))
                        .build())
                .request(FriendshipRequest.builder("ask_follow", "trnightmare.friendship.masayuuki.ask_follow")
                        .description("trnightmare.friendship.masayuuki.ask_follow.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(15)
                        .sideEffect(MasayuukiFriendship::followMe)
                        .build())
                .request(FriendshipRequest.builder("ask_stay", "trnightmare.friendship.masayuuki.ask_stay")
                        .description("trnightmare.friendship.masayuuki.ask_stay.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(15)
                        .minLoyalty(30)
                        .sideEffect(MasayuukiFriendship::stayHere)
                        .build())
                .request(FriendshipRequest.builder("ask_ally", "trnightmare.friendship.masayuuki.ask_ally")
                        .description("trnightmare.friendship.masayuuki.ask_ally.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .maxDislike(100)
                        .sideEffect(MasayuukiFriendship::becomeAlly)
                        .build())
                .request(FriendshipRequest.builder("ask_grow_stronger",
                                "trnightmare.friendship.masayuuki.ask_grow_stronger")
                        .description("trnightmare.friendship.masayuuki.ask_grow_stronger.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .minFriendship(500)
                        .minLoyalty(500)
                        .condition((player, target) -> target instanceof TrSentientBossMasayuukiEntity m
                                && m.isTrueHero()
                                ? "trnightmare.friendship.masayuuki.grow_stronger.already"
                                : null)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "elemental_essence"), 1)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_essence"), 50)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "elemental_essence"), 50)
                        .sideEffect(MasayuukiFriendship::growStronger)
                        .build())
                .request(FriendshipRequest.builder("ask_collect_memories",
                                "trnightmare.friendship.masayuuki.ask_collect_memories")
                        .description("trnightmare.friendship.masayuuki.ask_collect_memories.desc")
                        .category(FriendshipRequest.Category.ASK)
                        .condition(MasayuukiFriendship::canCollectMemories)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("trnightmare", "elder_essence"), 8)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_essence"), 50)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "elemental_essence"), 50)
                        .requireItem(ResourceLocation.fromNamespaceAndPath("tensura", "dragon_essence"), 25)
                        .sideEffect(MasayuukiFriendship::collectMemories)
                        .build())
                .build();
    }

    /**
     * This method checks neither loyalty nor friendship itself; the ask_follow request's
     * minFriendship of 15 is the only gate. A target that is not a Mob is ignored without any
     * message.
     */
    private static void followMe(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof Mob mob)) return;
        FriendshipAskState.setFollow(mob, player);
        player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.follow.accepted"), true);
    }

    private static void stayHere(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof Mob mob)) return;
        FriendshipAskState.setStay(mob);
        // setStay only writes persistent data, so the current path is stopped here to halt the mob
        // immediately.
        mob.getNavigation().stop();
        player.displayClientMessage(Component.translatable("trnightmare.friendship.ask.stay.accepted"), true);
    }

    /** @return how many complete spoil sets the player is holding, summed across all spoils. */
    private static int spoilSets(ServerPlayer player) {
        // Each spoil is divided separately, and remainders don't carry between items. Example: 3
        // slime cores, 12 zane blood and 25 holy essence give 3 + 2 + 2 = 7 sets.
        int sets = 0;
        for (Spoil spoil : SPOILS) {
            sets += count(player, spoil.item()) / spoil.perSet();
        }
        return sets;
    }

    /** Consumes every complete spoil set and converts it into friendship + loyalty. */
    private static void showSpoils(ServerPlayer player, LivingEntity target) {
        int consumed = 0;
        for (Spoil spoil : SPOILS) {
            // Recounts each spoil when the request runs and removes only whole multiples of
            // perSet. Example: with 12 zane blood, 2 sets are counted and 10 items are taken,
            // leaving 2.
            int complete = count(player, spoil.item()) / spoil.perSet();
            if (complete <= 0) continue;
            take(player, spoil.item(), complete * spoil.perSet());
            consumed += complete;
        }
        // If no set was found, this returns before syncing the inventory, changing friendship data
        // or showing a message.
        if (consumed <= 0) return;

        // Marks the inventory dirty and pushes the shrunk stacks to the client menu so the removal
        // shows up right away.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();

        // Each complete spoil set is worth 1 friendship and 5 loyalty, both capped at 500.
        int friendship = consumed;
        // Example: 7 sets give +7 friendship and +35 loyalty, each added with a cap of 500.
        int loyalty = consumed * 5;
        FriendshipData.addFriendship(player, target.getUUID(), friendship, 500);
        FriendshipData.addLoyalty(player, target.getUUID(), loyalty, 500);

        // Arguments are passed in the order consumed sets, loyalty, friendship, so the
        // translation's placeholders must follow that order.
        player.displayClientMessage(Component.translatable(
                "trnightmare.friendship.masayuuki.show_spoils.result", consumed, loyalty, friendship), true);
    }

    // ---------- Inventory helpers (main inventory items only) ----------

    private static int count(ServerPlayer player, Item item) {
        // Adds up the counts of every matching stack, so items split across several slots count
        // together.
        int total = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /** Removes up to {@code amount} of {@code item}. Caller guarantees enough is present. */
    private static void take(ServerPlayer player, Item item, int amount) {
        // Walks the main inventory in slot order and shrinks matching stacks until the amount is
        // met. Fully used stacks become empty, and if too few items exist the remainder is simply
        // left unmet.
        int remaining = amount;
        for (ItemStack stack : player.getInventory().items) {
            if (remaining <= 0) break;
            if (!stack.is(item)) continue;
            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
        }
    }

    // ---------- Collect memories helpers ----------

    /**
     * Returns an error translation key if collect memories cannot be performed, or null if it can proceed.
     */
    @Nullable
    private static String canCollectMemories(ServerPlayer player, LivingEntity target) {
        // A target of another type passes this condition. collectMemories then returns at its own
        // type check without acting.
        if (!(target instanceof TrSentientBossMasayuukiEntity masayuuki)) return null;
        if (!masayuuki.isTrueHero()) {
            return "trnightmare.friendship.masayuuki.collect_memories.require_true_hero";
        }
        // Once the memory is unlocked, the request is refused with the "already" key.
        if (masayuuki.hasUnlockedRudraMemory()) {
            return "trnightmare.friendship.masayuuki.collect_memories.already";
        }
        return null;
    }

    /**
     * Only a Masayuuki boss entity can be marked; for any other target this does nothing.
     */
    private static void becomeAlly(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof TrSentientBossMasayuukiEntity masayuuki)) return;
        masayuuki.markAsAlly(player);
        player.displayClientMessage(Component.translatable("trnightmare.friendship.masayuuki.ally.accepted"), true);
    }

    /**
     * The ask_grow_stronger condition blocks this when the target is already a true hero, so
     * evolveToTrueHero runs only from the non-hero state.
     */
    private static void growStronger(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof TrSentientBossMasayuukiEntity masayuuki)) return;
        masayuuki.evolveToTrueHero();
        player.displayClientMessage(Component.translatable("trnightmare.friendship.masayuuki.grow_stronger.accepted"), true);
    }

    // ---------- Collect memories ----------

    private static void collectMemories(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof TrSentientBossMasayuukiEntity masayuuki)) return;
        // Checks the true-hero state again when the side effect runs and sends the same refusal
        // key that canCollectMemories returns.
        if (!masayuuki.isTrueHero()) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.friendship.masayuuki.collect_memories.require_true_hero"), true);
            return;
        }
        // Unlocks only if the memory is still locked, but the accepted message is shown either
        // way.
        if (!masayuuki.hasUnlockedRudraMemory()) {
            masayuuki.unlockRudraMemory();
        }
        player.displayClientMessage(Component.translatable("trnightmare.friendship.masayuuki.collect_memories.accepted"), true);
    }
}
