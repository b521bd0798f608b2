/*
 * A menu for acting on a friendable entity, holding a snapshot of the entity's friendship,
 * dislike, loyalty and optional bond stats as they were when it opened. The server writes that
 * snapshot with writeOpenBuffer, and the client reads it back in the same order through the buffer
 * constructor. A button click's index selects a request from the entity definition's list for the
 * stored category. On the server, clickMenuButton checks stats, levels, a custom condition and
 * items, then removes items and levels, applies stat deltas and a side effect, and closes the
 * menu. The protected constructors let a subclass supply its own MenuType.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.friendship.FriendableEntityDefinition;
import com.github.ixrotro.trnightmare.feature.friendship.FriendableMobList;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class FriendshipMenu extends AbstractContainerMenu {
    /**
     * A level-local entity id, used to find the live entity for condition checks and side effects.
     */
    private final int entityId;
    private final ResourceLocation entityTypeId;
    private final String entityDisplayNameKey;
    /**
     * The UUID is the key that FriendshipData uses when stat deltas are applied.
     */
    private final UUID entityUuid;
    /**
     * These stat values are fixed at construction, and clickMenuButton compares requests against
     * them rather than against current data.
     */
    private final int friendship;
    private final int dislike;
    private final int loyalty;
    private final int maxFriendship;
    private final int maxDislike;
    private final int maxLoyalty;
    /**
     * bond defaults to -1 and maxBond to 0, so hasBondStats reports false and bond requirements
     * are ignored.
     */
    private final int bond;
    private final int maxBond;
    private final FriendshipRequest.Category category;
    /**
     * The key passed to MenuCooldownHelper.tryConsume, which limits how often a request can be
     * attempted.
     */
    private final String cooldownKey;

    public FriendshipMenu(int syncId,
                          int entityId,
                          ResourceLocation entityTypeId,
                          String entityDisplayNameKey,
                          UUID entityUuid,
                          int friendship,
                          int dislike,
                          int loyalty,
                          int maxFriendship,
                          int maxDislike,
                          int maxLoyalty,
                          FriendshipRequest.Category category) {
        // Uses bond -1, maxBond 0 (no bond stats) and the default friendship cooldown key.
        this(NightmareMenuTypes.FRIENDSHIP_MENU.get(), syncId, entityId, entityTypeId, entityDisplayNameKey, entityUuid, friendship, dislike, loyalty, maxFriendship, maxDislike, maxLoyalty, category, -1, 0, "trnightmare.menu.cooldown.friendship");
    }

    /**
     * Every value-based constructor funnels into this one; only this overload and the protected
     * buffer constructor accept a MenuType.
     */
    protected FriendshipMenu(MenuType<?> type,
                             int syncId,
                             int entityId,
                             ResourceLocation entityTypeId,
                             String entityDisplayNameKey,
                             UUID entityUuid,
                             int friendship,
                             int dislike,
                             int loyalty,
                             int maxFriendship,
                             int maxDislike,
                             int maxLoyalty,
                             FriendshipRequest.Category category,
                             int bond,
                             int maxBond,
                             String cooldownKey) {
        super(type, syncId);
        this.entityId = entityId;
        this.entityTypeId = entityTypeId;
        this.entityDisplayNameKey = entityDisplayNameKey;
        this.entityUuid = entityUuid;
        this.friendship = friendship;
        this.dislike = dislike;
        this.loyalty = loyalty;
        this.maxFriendship = maxFriendship;
        this.maxDislike = maxDislike;
        this.maxLoyalty = maxLoyalty;
        this.bond = bond;
        this.maxBond = maxBond;
        this.category = category;
        this.cooldownKey = cooldownKey;
    }

    public FriendshipMenu(int syncId,
                          int entityId,
                          ResourceLocation entityTypeId,
                          String entityDisplayNameKey,
                          UUID entityUuid,
                          int friendship,
                          int dislike,
                          int loyalty,
                          int maxFriendship,
                          int maxDislike,
                          int maxLoyalty,
                          FriendshipRequest.Category category,
                          String cooldownKey) {
        // Same defaults as the first constructor (no bond stats), but with a caller-chosen
        // cooldown key.
        this(NightmareMenuTypes.FRIENDSHIP_MENU.get(), syncId, entityId, entityTypeId, entityDisplayNameKey, entityUuid, friendship, dislike, loyalty, maxFriendship, maxDislike, maxLoyalty, category, -1, 0, cooldownKey);
    }

    public FriendshipMenu(int syncId,
                          int entityId,
                          ResourceLocation entityTypeId,
                          String entityDisplayNameKey,
                          UUID entityUuid,
                          int friendship,
                          int dislike,
                          int loyalty,
                          int maxFriendship,
                          int maxDislike,
                          int maxLoyalty,
                          FriendshipRequest.Category category,
                          int bond,
                          int maxBond) {
        // Sets the bond values but keeps the default cooldown key.
        this(NightmareMenuTypes.FRIENDSHIP_MENU.get(), syncId, entityId, entityTypeId, entityDisplayNameKey, entityUuid, friendship, dislike, loyalty, maxFriendship, maxDislike, maxLoyalty, category, bond, maxBond, "trnightmare.menu.cooldown.friendship");
    }

    public FriendshipMenu(int syncId,
                          int entityId,
                          ResourceLocation entityTypeId,
                          String entityDisplayNameKey,
                          UUID entityUuid,
                          int friendship,
                          int dislike,
                          int loyalty,
                          int maxFriendship,
                          int maxDislike,
                          int maxLoyalty,
                          FriendshipRequest.Category category,
                          int bond,
                          int maxBond,
                          String cooldownKey) {
        // Identical to the protected constructor, with the menu type fixed to FRIENDSHIP_MENU.
        this(NightmareMenuTypes.FRIENDSHIP_MENU.get(), syncId, entityId, entityTypeId, entityDisplayNameKey, entityUuid, friendship, dislike, loyalty, maxFriendship, maxDislike, maxLoyalty, category, bond, maxBond, cooldownKey);
    }

    public FriendshipMenu(int syncId, Inventory inv, FriendlyByteBuf buf) {
        this(NightmareMenuTypes.FRIENDSHIP_MENU.get(), syncId, inv, buf);
    }

    /**
     * Reads the fields in exactly the order writeOpenBuffer writes them. The cooldown key is not
     * sent, so a menu built from the buffer always uses the default key.
     */
    protected FriendshipMenu(MenuType<?> type, int syncId, Inventory inv, FriendlyByteBuf buf) {
        super(type, syncId);
        this.entityId = buf.readInt();
        this.entityTypeId = buf.readResourceLocation();
        this.entityDisplayNameKey = buf.readUtf();
        this.entityUuid = buf.readUUID();
        this.friendship = buf.readInt();
        this.dislike = buf.readInt();
        this.loyalty = buf.readInt();
        this.maxFriendship = buf.readInt();
        this.maxDislike = buf.readInt();
        this.maxLoyalty = buf.readInt();
        this.category = buf.readEnum(FriendshipRequest.Category.class);
        this.bond = buf.readInt();
        this.maxBond = buf.readInt();
        this.cooldownKey = "trnightmare.menu.cooldown.friendship";
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf,
                                       int entityId,
                                       ResourceLocation entityTypeId,
                                       String entityDisplayNameKey,
                                       UUID entityUuid,
                                       int friendship,
                                       int dislike,
                                       int loyalty,
                                       int maxFriendship,
                                       int maxDislike,
                                       int maxLoyalty,
                                       FriendshipRequest.Category category) {
        // Writes bond -1 and maxBond 0 so the buffer always ends with the two bond ints the reader
        // expects.
        writeOpenBuffer(buf, entityId, entityTypeId, entityDisplayNameKey, entityUuid, friendship, dislike, loyalty, maxFriendship, maxDislike, maxLoyalty, category, -1, 0);
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf,
                                       int entityId,
                                       ResourceLocation entityTypeId,
                                       String entityDisplayNameKey,
                                       UUID entityUuid,
                                       int friendship,
                                       int dislike,
                                       int loyalty,
                                       int maxFriendship,
                                       int maxDislike,
                                       int maxLoyalty,
                                       FriendshipRequest.Category category,
                                       int bond,
                                       int maxBond) {
        // This write order must match the read order in the protected buffer constructor.
        buf.writeInt(entityId);
        buf.writeResourceLocation(entityTypeId);
        buf.writeUtf(entityDisplayNameKey);
        buf.writeUUID(entityUuid);
        buf.writeInt(friendship);
        buf.writeInt(dislike);
        buf.writeInt(loyalty);
        buf.writeInt(maxFriendship);
        buf.writeInt(maxDislike);
        buf.writeInt(maxLoyalty);
        buf.writeEnum(category);
        buf.writeInt(bond);
        buf.writeInt(maxBond);
    }

    /**
     * slotIndex is an index into the category's request list, not an inventory slot. Returns false
     * on any rejection and true on success.
     */
    @Override
    public boolean clickMenuButton(Player player, int slotIndex) {
        FriendableEntityDefinition def = FriendableMobList.get(entityTypeId);
        // An unknown entity type or an out-of-range index is rejected on both client and server.
        if (def == null) return false;
        List<FriendshipRequest> requests = def.getRequests(category);
        if (slotIndex < 0 || slotIndex >= requests.size()) return false;
        // A client-side copy accepts the click once it is in range; every check and effect below
        // runs only on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        // The cooldown is used up here, before the requirement checks, so an attempt that fails
        // later still counts against it.
        if (!MenuCooldownHelper.tryConsume(serverPlayer, cooldownKey)) return false;

        FriendshipRequest request = requests.get(slotIndex);
        // Compares the snapshot stats: for example, friendship 10 against minFriendship 15 fails.
        // The bond minimum applies only when maxBond is above 0.
        if (friendship < request.minFriendship ||
                loyalty < request.minLoyalty ||
                dislike > request.maxDislike ||
                (hasBondStats() && bond < request.minBond)) {
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.friendship.requirements_not_met", request.getLabel()),
                    true
            );
            return false;
        }

        // This only checks levels; they are taken away later, after the items have been removed.
        if (request.minLevels > 0 && serverPlayer.experienceLevel < request.minLevels) {
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.friendship.missing_levels", request.minLevels),
                    true
            );
            return false;
        }

        // The entity can be absent or not living, in which case checkCondition receives null. A
        // non-null return is a translation key, which is shown as the failure message.
        Entity rawEntity = serverPlayer.level().getEntity(entityId);
        LivingEntity conditionEntity = rawEntity instanceof LivingEntity living ? living : null;
        String conditionTranslationKey = request.checkCondition(serverPlayer, conditionEntity);
        if (conditionTranslationKey != null) {
            serverPlayer.displayClientMessage(Component.translatable(conditionTranslationKey), true);
            return false;
        }

        List<FriendshipRequest.ItemRequirement> itemRequirements = request.requiredItems;
        // A non-empty requiredItems list takes precedence; the single requiredItem and its count
        // are used only when that list is empty.
        if (itemRequirements.isEmpty() && request.requiredItem != null) {
            itemRequirements = List.of(new FriendshipRequest.ItemRequirement(request.requiredItem, request.requiredItemCount));
        }

        // Merge entries with the same itemId and sum their counts.
        Map<ResourceLocation, Integer> merged = new LinkedHashMap<>();
        for (FriendshipRequest.ItemRequirement it : itemRequirements) {
            merged.merge(it.itemId(), it.count(), Integer::sum);
        }
        // For example, apple 2, apple 3 and bread 1 become apple 5 and bread 1. The LinkedHashMap
        // keeps first-seen order, which decides which missing item is reported.
        itemRequirements = merged.entrySet().stream()
                .map(e -> new FriendshipRequest.ItemRequirement(e.getKey(), e.getValue()))
                .toList();

        // Validate all required items first.
        FriendshipRequest.ItemRequirement anyOfRequirementToConsume = null;
        // Players with instabuild (creative) skip every item check and every item removal.
        if (!itemRequirements.isEmpty() && !serverPlayer.getAbilities().instabuild) {
            List<FriendshipRequest.ItemRequirement> missingItems = new ArrayList<>();

            // Each requirement is checked against the whole inventory, and all shortfalls are
            // gathered before anything is reported.
            for (FriendshipRequest.ItemRequirement it : itemRequirements) {
                Item item = BuiltInRegistries.ITEM.get(it.itemId());
                int found = countItem(serverPlayer.getInventory(), item);
                if (found < it.count()) {
                    missingItems.add(it);
                }
            }

            if (!missingItems.isEmpty()) {
                // The dislike penalty applies only when a merged requirement is missing, capped at
                // the definition's maxDislike; a missing any-of alternative gives no penalty.
                if (request.missingRequirementDislikeDelta > 0) {
                    FriendshipData.addDislike(serverPlayer, entityUuid, request.missingRequirementDislikeDelta, def.maxDislike);
                    serverPlayer.displayClientMessage(
                            Component.translatable("trnightmare.friendship.missing_item_dislike", request.missingRequirementDislikeDelta),
                            true
                    );
                }

                // Only the first missing item is named in the message, even when several are
                // short.
                FriendshipRequest.ItemRequirement first = missingItems.get(0);
                Item item = BuiltInRegistries.ITEM.get(first.itemId());
                serverPlayer.displayClientMessage(
                        Component.translatable(
                                "trnightmare.friendship.missing_item",
                                new ItemStack(item).getHoverName(),
                                first.count()
                        ),
                        true
                );
                return false;
            }
        }

        // Alternative items: the first entry the player holds enough of is the one consumed.
        if (!request.anyOfRequiredItems.isEmpty() && !serverPlayer.getAbilities().instabuild) {
            for (FriendshipRequest.ItemRequirement it : request.anyOfRequiredItems) {
                Item item = BuiltInRegistries.ITEM.get(it.itemId());
                // Items already claimed by the merged requirements are subtracted so the same
                // stacks are not counted twice. For example, with 5 wheat held, a required 3 wheat
                // and an alternative of 3 wheat, found is 2, so that alternative is not chosen.
                int found = countItem(serverPlayer.getInventory(), item) - merged.getOrDefault(it.itemId(), 0);
                if (found >= it.count()) {
                    anyOfRequirementToConsume = it;
                    break;
                }
            }

            // If no alternative is met, the message names the first alternative, or the first two
            // when there are at least two.
            if (anyOfRequirementToConsume == null) {
                FriendshipRequest.ItemRequirement first = request.anyOfRequiredItems.get(0);
                Item firstItem = BuiltInRegistries.ITEM.get(first.itemId());

                if (request.anyOfRequiredItems.size() > 1) {
                    FriendshipRequest.ItemRequirement second = request.anyOfRequiredItems.get(1);
                    Item secondItem = BuiltInRegistries.ITEM.get(second.itemId());
                    serverPlayer.displayClientMessage(
                            Component.translatable(
                                    "trnightmare.friendship.missing_item_any",
                                    new ItemStack(firstItem).getHoverName(),
                                    first.count(),
                                    new ItemStack(secondItem).getHoverName(),
                                    second.count()
                            ),
                            true
                    );
                } else {
                    serverPlayer.displayClientMessage(
                            Component.translatable(
                                    "trnightmare.friendship.missing_item",
                                    new ItemStack(firstItem).getHoverName(),
                                    first.count()
                            ),
                            true
                    );
                }
                return false;
            }
        }

        // Removal happens only after every check has passed. A failure here means the inventory no
        // longer holds what was counted; requirements already removed earlier in this loop stay
        // removed, and the inventory is synced.
        if (!serverPlayer.getAbilities().instabuild) {
            for (FriendshipRequest.ItemRequirement it : itemRequirements) {
                Item item = BuiltInRegistries.ITEM.get(it.itemId());
                if (!consumeItem(serverPlayer.getInventory(), item, it.count())) {
                    serverPlayer.displayClientMessage(
                            Component.translatable(
                                    "trnightmare.friendship.missing_item",
                                    new ItemStack(item).getHoverName(),
                                    it.count()
                            ),
                            true
                    );
                    syncInventory(serverPlayer);
                    return false;
                }
            }
        }

        // The chosen alternative is removed after the merged requirements, which is why its count
        // was measured net of them.
        if (anyOfRequirementToConsume != null && !serverPlayer.getAbilities().instabuild) {
            Item item = BuiltInRegistries.ITEM.get(anyOfRequirementToConsume.itemId());
            if (!consumeItem(serverPlayer.getInventory(), item, anyOfRequirementToConsume.count())) {
                serverPlayer.displayClientMessage(
                        Component.translatable(
                                "trnightmare.friendship.missing_item",
                                new ItemStack(item).getHoverName(),
                                anyOfRequirementToConsume.count()
                        ),
                        true
                );
                syncInventory(serverPlayer);
                return false;
            }
        }

        // Levels are deducted only now, once all items have been removed, and never from creative
        // players.
        if (request.minLevels > 0 && !serverPlayer.getAbilities().instabuild) {
            serverPlayer.giveExperienceLevels(-request.minLevels);
        }

        // Syncing sends the item removals to the client before the stat changes and the success
        // message.
        syncInventory(serverPlayer);

        // Deltas are clamped by the definition's maxima, not by the snapshot's max fields, and
        // zero deltas are skipped.
        if (request.friendshipDelta != 0) {
            FriendshipData.addFriendship(serverPlayer, entityUuid, request.friendshipDelta, def.maxFriendship);
        }
        if (request.dislikeDelta != 0) {
            FriendshipData.addDislike(serverPlayer, entityUuid, request.dislikeDelta, def.maxDislike);
        }
        if (request.loyaltyDelta != 0) {
            FriendshipData.addLoyalty(serverPlayer, entityUuid, request.loyaltyDelta, def.maxLoyalty);
        }

        serverPlayer.displayClientMessage(Component.translatable("trnightmare.friendship.action_success", request.getLabel()), true);

        // The entity is looked up again by id; the side effect is skipped if no living entity is
        // found at that point.
        rawEntity = serverPlayer.level().getEntity(entityId);
        LivingEntity sideEffectTarget = rawEntity instanceof LivingEntity living ? living : null;
        if (sideEffectTarget != null) {
            request.applySideEffect(serverPlayer, sideEffectTarget);
        }

        // Closing after success means another attempt needs the menu reopened with fresh stat
        // values.
        serverPlayer.closeContainer();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only checks that the player is alive; distance to the entity is not checked.
        return player.isAlive();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so quick-move never moves anything.
        return ItemStack.EMPTY;
    }

    /**
     * Counts matching items across every slot the inventory reports, regardless of how they are
     * split into stacks.
     */
    private static int countItem(Inventory inventory, Item item) {
        int found = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(item)) {
                found += stack.getCount();
            }
        }
        return found;
    }

    /**
     * Takes from slots in index order and stops once the count is met. For example, asking for 5
     * with stacks of 3 and 4 empties the first and leaves 2 in the second. If there is too little,
     * whatever was found is still removed and the method returns false.
     */
    private static boolean consumeItem(Inventory inventory, Item item, int count) {
        int remaining = count;
        for (int i = 0; i < inventory.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || !stack.is(item)) continue;

            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            if (stack.isEmpty()) {
                inventory.setItem(i, ItemStack.EMPTY);
            }
            remaining -= take;
        }

        inventory.setChanged();
        return remaining <= 0;
    }

    /**
     * Marks the inventory changed and broadcasts it, plus any other open container such as this
     * menu, so the client sees the removals at once.
     */
    private static void syncInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    public int getEntityId() {
        return entityId;
    }

    public ResourceLocation getEntityTypeId() {
        return entityTypeId;
    }

    public String getEntityDisplayNameKey() {
        return entityDisplayNameKey;
    }

    public int getFriendship() {
        return friendship;
    }

    public int getDislike() {
        return dislike;
    }

    public int getLoyalty() {
        return loyalty;
    }

    public int getMaxFriendship() {
        return maxFriendship;
    }

    public int getMaxDislike() {
        return maxDislike;
    }

    public int getMaxLoyalty() {
        return maxLoyalty;
    }

    public int getBond() {
        return bond;
    }

    public int getMaxBond() {
        return maxBond;
    }

    /**
     * False for the constructors that default to bond -1 and maxBond 0; true only when a positive
     * maximum was given.
     */
    public boolean hasBondStats() {
        return maxBond > 0;
    }

    /**
     * The definition is resolved again on each call, so a client screen lists the same requests
     * whose indexes clickMenuButton expects; an unknown type yields an empty list.
     */
    public List<FriendshipRequest> getRequests() {
        FriendableEntityDefinition def = FriendableMobList.get(entityTypeId);
        return def != null ? def.getRequests(category) : List.of();
    }

    public FriendshipRequest.Category getCategory() {
        return category;
    }
}
