/*
 * Runs a button-only menu that lists skills the player can copy, along with the player's knowledge
 * points and potency. The server builds it from plain values and sends the same data through
 * writeOpenBuffer. The client constructor reads it back in the same order: an int, a double, then
 * the CopyEntry list. A button id selects an entry, and on the server ImaginatorHelper.copySkill
 * does the copy. On success the menu is reopened so the entry statuses are rebuilt.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.unique.ImaginatorHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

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

public class ImaginatorMenu extends AbstractContainerMenu {
    /**
     * These status codes are carried in CopyEntry.status.
     */
    public static final int STATUS_READY = 0;
    public static final int STATUS_LOCKED = 1;
    public static final int STATUS_OWNED = 2;
    public static final int STATUS_COPIED = 3;

    private final int knowledgePoints;
    private final double potency;
    private final List<CopyEntry> entries;

    public ImaginatorMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.IMAGINATOR_MENU.get(), syncId);
        this.knowledgePoints = buf.readInt();
        this.potency = buf.readDouble();
        // The read order must match writeOpenBuffer; each entry is decoded by CopyEntry.read.
        this.entries = buf.readList(CopyEntry::read);
    }

    public ImaginatorMenu(int syncId, Inventory inventory, int knowledgePoints, double potency, List<CopyEntry> entries) {
        super(NightmareMenuTypes.IMAGINATOR_MENU.get(), syncId);
        this.knowledgePoints = knowledgePoints;
        this.potency = potency;
        // List.copyOf gives an unmodifiable list and throws on null elements.
        this.entries = List.copyOf(entries);
    }

    public static void writeOpenBuffer(net.minecraft.network.FriendlyByteBuf buf, int knowledgePoints, double potency, List<CopyEntry> entries) {
        buf.writeInt(knowledgePoints);
        buf.writeDouble(potency);
        buf.writeCollection(entries, (b, entry) -> entry.write(b));
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int actionId) {
        // Out-of-range ids return false directly, without the default handler.
        if (actionId < 0 || actionId >= this.entries.size()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The skill id comes from the menu's stored entries, so a button only reaches skills
            // sent when the menu opened.
            boolean success = ImaginatorHelper.copySkill(serverPlayer, this.entries.get(actionId).skillId());
            if (success) {
                ManasSkillInstance instance = ImaginatorHelper.instanceOf(serverPlayer);
                if (instance != null) {
                    ImaginatorHelper.openMenu(serverPlayer, instance); // refresh already-copied
                }
            }
            // On the server the result depends on copySkill; a failed copy leaves the menu open.
            return success;
        }
        // The client accepts any valid index and leaves the real work to the server.
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    public int getKnowledgePoints() {
        return knowledgePoints;
    }

    public double getPotency() {
        return potency;
    }

    public List<CopyEntry> getEntries() {
        return entries;
    }

    /**
     * One row of the copy list; read and write must keep the same field order: id, two UTF
     * strings, then two ints.
     */
    public record CopyEntry(ResourceLocation skillId, String displayName, String category, int kpRequired, int status) {
        public static CopyEntry read(FriendlyByteBuf buf) {
            return new CopyEntry(
                    buf.readResourceLocation(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readInt(),
                    buf.readInt()
            );
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeResourceLocation(this.skillId);
            buf.writeUtf(this.displayName);
            buf.writeUtf(this.category);
            buf.writeInt(this.kpRequired);
            buf.writeInt(this.status);
        }
    }
}
