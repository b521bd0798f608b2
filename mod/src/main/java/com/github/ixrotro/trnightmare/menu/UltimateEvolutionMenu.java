/*
 * Shows a server-built list of ultimate evolution options and runs the chosen one on the server.
 * The server writes entries with writeOpenBuffer and the client's buffer constructor reads them
 * through EvolutionEntry.read, which must match write field for field. Entries are not reordered,
 * so a button id is the entry's position in the list as written. On the server a valid click runs
 * UltimateEvolutionMenuHelper.executeSelection and closes the screen only on success.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class UltimateEvolutionMenu extends AbstractContainerMenu {
    /**
     * Values for EvolutionEntry.statusKind; the number itself travels as a VarInt, so both sides
     * must share these constants.
     */
    public static final int STATUS_IN_PROGRESS = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_WAITING_SLOT = 2;
    public static final int STATUS_QUEUED = 3;
    public static final int STATUS_BLOCKED = 4;

    private final List<EvolutionEntry> entries;

    public UltimateEvolutionMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.ULTIMATE_EVOLUTION_MENU.get(), syncId);
        this.entries = buf.readList(EvolutionEntry::read);
    }

    public UltimateEvolutionMenu(int syncId, Inventory inventory, List<EvolutionEntry> entries) {
        super(NightmareMenuTypes.ULTIMATE_EVOLUTION_MENU.get(), syncId);
        // List.copyOf makes an unmodifiable copy and throws on null elements.
        this.entries = List.copyOf(entries);
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, List<EvolutionEntry> entries) {
        buf.writeCollection(entries, (buffer, entry) -> entry.write(buffer));
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids outside 0 to entries.size() - 1 are rejected on both sides.
        if (id < 0 || id >= entries.size()) {
            return false;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            EvolutionEntry entry = entries.get(id);
            // A failed selection keeps the menu open and reports the click as rejected.
            boolean success = UltimateEvolutionMenuHelper.executeSelection(serverPlayer, entry.skillId());
            if (success) {
                serverPlayer.closeContainer();
            }
            return success;
        }

        // The client predicts success for any valid index without looking at activatable or
        // statusKind.
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public List<EvolutionEntry> getEntries() {
        return entries;
    }

    public record EvolutionEntry(ResourceLocation skillId, String displayName, String routeLabel, String sourceSkillId,
                                 List<String> sourceSkillIds, String description, String statusLabel,
                                 String actionLabel, int statusKind, boolean activatable, int metConditions,
                                 int totalConditions, List<String> detailLines) {
        static EvolutionEntry read(FriendlyByteBuf buf) {
            // Arguments are evaluated left to right, so reads follow the write order: id, three
            // strings, a string list, three strings, a VarInt, a boolean, two VarInts, then a
            // string list.
            return new EvolutionEntry(buf.readResourceLocation(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readList(FriendlyByteBuf::readUtf), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                    buf.readList(FriendlyByteBuf::readUtf));
        }

        void write(FriendlyByteBuf buf) {
            // Field order here must match read exactly; inserting or moving a field shifts every
            // later read.
            buf.writeResourceLocation(skillId);
            buf.writeUtf(displayName);
            buf.writeUtf(routeLabel);
            buf.writeUtf(sourceSkillId);
            buf.writeCollection(sourceSkillIds, FriendlyByteBuf::writeUtf);
            buf.writeUtf(description);
            buf.writeUtf(statusLabel);
            buf.writeUtf(actionLabel);
            buf.writeVarInt(statusKind);
            buf.writeBoolean(activatable);
            buf.writeVarInt(metConditions);
            buf.writeVarInt(totalConditions);
            buf.writeCollection(detailLines, FriendlyByteBuf::writeUtf);
        }
    }
}
