/*
 * Lists subordinate and job pairs in a menu with no slots, and on the server assigns or clears the
 * chosen job. The server builds the rows and sends them with writeOpenBuffer. The client rebuilds
 * the same list through the buffer constructor, so both sides use the same row indices. A click is
 * range-checked on both sides, but only the server looks up the subordinate by UUID and checks
 * that it is alive and still the player's subordinate. It then calls LeaderJobAssignmentHelper and
 * reports the result in the action bar.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.util.LeaderJob;
import com.github.ixrotro.trnightmare.util.LeaderJobAssignmentHelper;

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
 * Menu for assigning jobs to subordinates.
 * No container slots — just a button list where each entry has an assign button and a clear button.
 * Button IDs 0..N-1 assign the corresponding job; IDs N..2N-1 clear (stop) the current job.
 */
public class LeaderAssignJobMenu extends AbstractContainerMenu {

    /**
     * currentJob is display data only: clickMenuButton never reads it and acts on job alone.
     */
    public record AssignJobEntry(
            UUID subordinateUuid,
            String subordinateName,
            LeaderJob job,
            LeaderJob currentJob  // null if no job currently assigned
    ) {}

    private final List<AssignJobEntry> entries;

    public LeaderAssignJobMenu(int syncId, List<AssignJobEntry> entries) {
        super(NightmareMenuTypes.LEADER_ASSIGN_JOB_MENU.get(), syncId);
        // Server-side constructor; List.copyOf rejects null elements, and later changes to the
        // caller's list do not reach the menu.
        this.entries = List.copyOf(entries);
    }

    public LeaderAssignJobMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.LEADER_ASSIGN_JOB_MENU.get(), syncId);
        // Client-side constructor: it reads exactly what writeOpenBuffer wrote, so client indices
        // match the server's.
        this.entries = buf.readList(LeaderAssignJobMenu::readEntry);
    }

    /**
     * Field order must mirror writeEntry, or every later field and row is misread.
     */
    private static AssignJobEntry readEntry(FriendlyByteBuf buf) {
        UUID uuid = buf.readUUID();
        String name = buf.readUtf();
        LeaderJob availableJob = LeaderJob.byId(buf.readInt());
        // The flag says whether a current-job id follows, so a row without a current job carries
        // no id at all.
        boolean hasCurrent = buf.readBoolean();
        LeaderJob currentJob = hasCurrent ? LeaderJob.byId(buf.readInt()) : null;
        return new AssignJobEntry(uuid, name, availableJob, currentJob);
    }

    private static void writeEntry(FriendlyByteBuf buf, AssignJobEntry entry) {
        buf.writeUUID(entry.subordinateUuid());
        buf.writeUtf(entry.subordinateName());
        // Jobs travel as their numeric id, which LeaderJob.byId must map back to the same job on
        // the client.
        buf.writeInt(entry.job().getId());
        buf.writeBoolean(entry.currentJob() != null);
        if (entry.currentJob() != null) {
            buf.writeInt(entry.currentJob().getId());
        }
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, List<AssignJobEntry> entries) {
        buf.writeCollection(entries, LeaderAssignJobMenu::writeEntry);
    }

    public List<AssignJobEntry> getEntries() {
        return entries;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    /**
     * Validity is not tied to distance or player state, so the menu stays open until it is closed.
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // The client side only reports whether the id falls in the 0 to 2N−1 range, without
            // touching the world.
            return id >= 0 && id < entries.size() * 2;
        }
        if (id < 0 || id >= entries.size() * 2) return false;

        // Example with 3 entries: ids 0 to 2 assign, and id 4 is a clear that maps to entryIndex 4
        // − 3 = 1.
        boolean clear = id >= entries.size();
        int entryIndex = clear ? id - entries.size() : id;
        AssignJobEntry entry = entries.get(entryIndex);
        if (!(serverPlayer.level() instanceof ServerLevel level)) return false;

        // getEntity by UUID only finds entities loaded in this level, so a subordinate that died,
        // unloaded or changed dimension since the menu opened ends in target_missing.
        Entity entity = level.getEntity(entry.subordinateUuid());
        if (!(entity instanceof LivingEntity subordinate) || !subordinate.isAlive()) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.leader.target_missing"), true);
            return false;
        }
        // Ownership is checked again at click time because the rows were built when the menu
        // opened and may be stale.
        if (!OwnershipCompatHelper.isSubordinate(serverPlayer, subordinate)) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.leader.not_subordinate"), true);
            return false;
        }

        if (clear) {
            LeaderJobAssignmentHelper.clearJob(subordinate);
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.skill.leader.stopped_job", subordinate.getDisplayName()),
                    true);
            return true;
        }

        // The leader's current block position and UUID are passed along with the job.
        LeaderJobAssignmentHelper.assignJob(subordinate, entry.job(), serverPlayer.blockPosition(), serverPlayer.getUUID());
        serverPlayer.displayClientMessage(
                Component.translatable("trnightmare.skill.leader.assigned", entry.job().getDisplayName(), subordinate.getDisplayName()),
                true);
        return true;
    }
}
