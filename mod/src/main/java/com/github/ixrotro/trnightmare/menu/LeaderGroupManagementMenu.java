/*
 * Lets a leader add subordinates to, or remove them from, the one numbered group fixed when the
 * menu opens. writeOpenBuffer sends the rows and then that group number. The buffer constructor
 * reads them back in the same order: the list first, the number second. Clicks are range-checked
 * on both sides. On the server, each click looks up the subordinate, checks that it is alive and
 * owned by the player, and then updates membership through LeaderGroupHelper using the player and
 * the subordinate's UUID.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderGroupHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for assigning subordinates to leader groups.
 * No container slots — just a button list where each entry has an assign button
 * (assigns the subordinate to the current group) and a remove button.
 * Button IDs 0..N-1 = assign subordinate to the current group; IDs N..2N-1 = remove from group.
 */
public class LeaderGroupManagementMenu extends AbstractContainerMenu {
    /**
     * assignedGroup is sent only for display; clicks always use currentGroup, not this value.
     */
    public record GroupEntry(UUID subordinateUuid, String subordinateName, int assignedGroup) {}

    private final List<GroupEntry> entries;
    private final int currentGroup; // The group currently being configured

    public LeaderGroupManagementMenu(int syncId, List<GroupEntry> entries, int currentGroup) {
        super(NightmareMenuTypes.LEADER_GROUP_MANAGEMENT_MENU.get(), syncId);
        this.entries = List.copyOf(entries);
        this.currentGroup = currentGroup;
    }

    public LeaderGroupManagementMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.LEADER_GROUP_MANAGEMENT_MENU.get(), syncId);
        this.entries = buf.readList(LeaderGroupManagementMenu::readEntry);
        // The group number is read after the list because writeOpenBuffer writes it after the
        // collection; changing the order on only one side would misread the stream.
        this.currentGroup = buf.readInt();
    }

    private static GroupEntry readEntry(FriendlyByteBuf buf) {
        UUID uuid = buf.readUUID();
        String name = buf.readUtf();
        int group = buf.readInt();
        return new GroupEntry(uuid, name, group);
    }

    private static void writeEntry(FriendlyByteBuf buf, GroupEntry entry) {
        buf.writeUUID(entry.subordinateUuid());
        buf.writeUtf(entry.subordinateName());
        buf.writeInt(entry.assignedGroup());
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, List<GroupEntry> entries, int currentGroup) {
        buf.writeCollection(entries, LeaderGroupManagementMenu::writeEntry);
        buf.writeInt(currentGroup);
    }

    public List<GroupEntry> getEntries() {
        return entries;
    }

    public int getCurrentGroup() {
        return currentGroup;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // No distance or state check, so the menu stays valid until it is closed.
        return true;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // The client only reports whether the id falls in the 0 to 2N−1 range; group changes
            // happen on the server.
            return id >= 0 && id < entries.size() * 2;
        }
        if (id < 0 || id >= entries.size() * 2) return false;

        // With 4 entries, id 2 adds row 2 to currentGroup, and id 6 removes row 6 − 4 = 2.
        boolean remove = id >= entries.size();
        int entryIndex = remove ? id - entries.size() : id;
        GroupEntry entry = entries.get(entryIndex);
        if (!(serverPlayer.level() instanceof ServerLevel level)) return false;

        // Only entities loaded in this level are found; an unloaded, dead or moved subordinate
        // gets target_missing.
        Entity entity = level.getEntity(entry.subordinateUuid());
        if (!(entity instanceof LivingEntity subordinate) || !subordinate.isAlive()) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.leader.target_missing"), true);
            return false;
        }
        // Ownership is checked again because the rows were captured when the menu opened.
        if (!OwnershipCompatHelper.isSubordinate(serverPlayer, subordinate)) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.leader.not_subordinate"), true);
            return false;
        }

        if (remove) {
            // No group number is passed, so this call does not limit removal to currentGroup.
            LeaderGroupHelper.removeSubordinateFromGroup(serverPlayer, entry.subordinateUuid());
            // Messages use the name captured when the menu opened, not the entity's live display
            // name.
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_removed", Component.literal(entry.subordinateName())), true);
            return true;
        } else {
            LeaderGroupHelper.assignSubordinateToGroup(serverPlayer, entry.subordinateUuid(), currentGroup);
            // currentGroup goes into the translation as a plain number argument.
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_assigned", Component.literal(entry.subordinateName()), currentGroup), true);
            return true;
        }
    }
}
