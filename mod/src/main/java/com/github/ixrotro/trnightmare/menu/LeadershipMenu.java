/*
 * Offers one button per subordinate and task pair; on the server it gives the chosen task to that
 * subordinate and closes the menu. writeOpenBuffer serializes the rows and the buffer constructor
 * rebuilds them in the same order, so both sides index them alike. Unlike the job and group menus,
 * it has no clear or remove buttons, so valid ids run from 0 to N−1. A click looks up the
 * subordinate by UUID, checks that it is alive and owned by the player, calls
 * LeadershipTaskHelper.assignTask and reports the result in the action bar.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.util.LeadershipTaskHelper;

import java.util.ArrayList;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Button-only menu for leadership task assignment.
 * No container slots — just a list of buttons.
 * Each button click fires clickMenuButton(player, index) to assign the corresponding task.
 */
public class LeadershipMenu extends AbstractContainerMenu {

    /**
     * A single row in the leadership menu.
     * @param subordinateUuid target subordinate
     * @param subordinateName display name of the subordinate
     * @param task task to assign on click
     * @param currentTask currently assigned task (null if none)
     */
    public record LeadershipEntry(
            java.util.UUID subordinateUuid,
            String subordinateName,
            LeadershipTaskHelper.LeadershipTask task,
            @Nullable LeadershipTaskHelper.LeadershipTask currentTask
    ) {}

    private final List<LeadershipEntry> entries;

    public LeadershipMenu(int syncId, List<LeadershipEntry> entries) {
        super(NightmareMenuTypes.LEADERSHIP_MENU.get(), syncId);
        // Server-side constructor; List.copyOf rejects null rows and separates the menu from the
        // caller's list.
        this.entries = List.copyOf(entries);
    }

    public LeadershipMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.LEADERSHIP_MENU.get(), syncId);
        // Client-side constructor that reads rows in the exact order writeEntry wrote them.
        this.entries = buf.readList(LeadershipMenu::readEntry);
    }

    private static LeadershipEntry readEntry(FriendlyByteBuf buf) {
        java.util.UUID uuid = buf.readUUID();
        String name = buf.readUtf();
        // readEnum and writeEnum encode the enum ordinal, so reordering LeadershipTask constants
        // changes the wire format, and both sides must share one order.
        LeadershipTaskHelper.LeadershipTask task = buf.readEnum(LeadershipTaskHelper.LeadershipTask.class);
        // The flag tells whether a current-task ordinal follows; without it the reader would take
        // the next row's UUID bytes as a task.
        boolean hasCurrent = buf.readBoolean();
        LeadershipTaskHelper.LeadershipTask currentTask = hasCurrent
                ? buf.readEnum(LeadershipTaskHelper.LeadershipTask.class)
                : null;
        return new LeadershipEntry(uuid, name, task, currentTask);
    }

    private static void writeEntry(FriendlyByteBuf buf, LeadershipEntry entry) {
        buf.writeUUID(entry.subordinateUuid());
        buf.writeUtf(entry.subordinateName());
        buf.writeEnum(entry.task());
        buf.writeBoolean(entry.currentTask() != null);
        if (entry.currentTask() != null) {
            buf.writeEnum(entry.currentTask());
        }
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, List<LeadershipEntry> entries) {
        buf.writeCollection(entries, LeadershipMenu::writeEntry);
    }

    /**
     * Server-side button click handler.
     * Assigns the task at {@code id} (index into entries list) to the corresponding subordinate.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // The client only reports whether id is a row index, without touching the world.
            return id >= 0 && id < entries.size();
        }
        if (id < 0 || id >= entries.size()) return false;

        LeadershipEntry entry = entries.get(id);
        if (!(serverPlayer.level() instanceof ServerLevel level)) return false;

        // Entities are looked up only in the player's current level; anything unloaded, dead or
        // elsewhere counts as missing.
        Entity entity = level.getEntity(entry.subordinateUuid());
        if (!(entity instanceof LivingEntity subordinate) || !subordinate.isAlive()) {
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.skill.leadership.target_missing"), true);
            return false;
        }
        // Ownership is checked again at click time because the rows were built when the menu
        // opened.
        if (!OwnershipCompatHelper.isSubordinate(serverPlayer, subordinate)) {
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.skill.leadership.not_subordinate"), true);
            return false;
        }

        // The leader's UUID is passed along with the task.
        LeadershipTaskHelper.assignTask(subordinate, serverPlayer.getUUID(), entry.task());
        // The task name comes from a translation key built from task id, so each task id needs a
        // matching key.
        serverPlayer.displayClientMessage(
                Component.translatable("trnightmare.skill.leadership.assigned",
                        subordinate.getDisplayName(),
                        Component.translatable("trnightmare.skill.leadership.task." + entry.task().id())),
                true);
        // Only a successful assignment closes the menu; failed clicks leave it open so another row
        // can be tried.
        serverPlayer.closeContainer();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays valid only while the player is alive.
        return player.isAlive();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public List<LeadershipEntry> getEntries() {
        // Returns a new ArrayList, so callers can sort or edit it without changing the menu's own
        // rows.
        return new ArrayList<>(entries);
    }
}
