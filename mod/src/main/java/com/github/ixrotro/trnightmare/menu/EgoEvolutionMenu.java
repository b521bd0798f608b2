/*
 * Shows a list of ego entries in one of two modes, evolve or dispose. The open buffer carries the
 * mode, an entry count and then each entry. On the server, a button id picks an entry by index, a
 * per-player cooldown is consumed, and EgoManagementMenu then either starts disposal or attempts
 * evolution. buildEntries assembles the list on the server from the player's living egos and
 * player manas entries, sorted by name.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDisposalHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class EgoEvolutionMenu extends AbstractContainerMenu {
    private final List<EgoManagementMenu.EgoEntry> entries;
    private final MenuAction action;
    /**
     * Both modes use this key, so evolving and disposing share one cooldown.
     */
    private static final String COOLDOWN_KEY = "trnightmare.menu.cooldown.ego_evolution";

    public enum MenuAction {
        EVOLVE,
        DISPOSAL
    }

    /**
     * This constructor always opens in EVOLVE mode.
     */
    public EgoEvolutionMenu(int syncId, Inventory inv, List<EgoManagementMenu.EgoEntry> entries) {
        super(NightmareMenuTypes.EGO_EVOLUTION_MENU.get(), syncId);
        this.entries = List.copyOf(entries);
        this.action = MenuAction.EVOLVE;
    }

    public EgoEvolutionMenu(int syncId, Inventory inv, List<EgoManagementMenu.EgoEntry> entries, MenuAction action) {
        super(NightmareMenuTypes.EGO_EVOLUTION_MENU.get(), syncId);
        this.entries = List.copyOf(entries);
        this.action = action;
    }

    public EgoEvolutionMenu(int syncId, Inventory inv, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.EGO_EVOLUTION_MENU.get(), syncId);
        // Read order is mode, count, then entries, matching the three-argument writeOpenBuffer.
        this.action = buf.readEnum(MenuAction.class);
        int size = buf.readVarInt();
        this.entries = List.copyOf(readEntries(buf, size));
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, List<EgoManagementMenu.EgoEntry> entries) {
        // The two-argument form always writes EVOLVE.
        writeOpenBuffer(buf, entries, MenuAction.EVOLVE);
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, List<EgoManagementMenu.EgoEntry> entries, MenuAction action) {
        buf.writeEnum(action);
        buf.writeVarInt(entries.size());
        for (EgoManagementMenu.EgoEntry entry : entries) {
            entry.write(buf);
        }
    }

    private static List<EgoManagementMenu.EgoEntry> readEntries(FriendlyByteBuf buf, int size) {
        // The stream is sequential, so entries are read from the buffer one after another in index
        // order.
        return IntStream.range(0, size)
            .mapToObj(i -> EgoManagementMenu.EgoEntry.read(buf))
            .toList();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The index is checked before the cooldown, so an out-of-range id does not use up the
            // cooldown.
            if (id < 0 || id >= this.entries.size()) {
                return false;
            }
            // While the cooldown is not ready the click fails and no action runs.
            if (!MenuCooldownHelper.tryConsume(serverPlayer, COOLDOWN_KEY)) {
                return false;
            }
            EgoManagementMenu.EgoEntry selected = this.entries.get(id);
            if (this.action == MenuAction.DISPOSAL) {
                var result = EgoManagementMenu.startDisposal(serverPlayer, selected);
                // Succeeds only when the helper reports STARTED; an empty result or any other
                // status returns false.
                return result.filter(r -> r == EgoDisposalHelper.StartResult.STARTED).isPresent();
            }
            var result = EgoManagementMenu.attemptEvolution(serverPlayer, selected);
            // Likewise succeeds only on ADVANCED, so a blocked evolution counts as a failed click
            // even though the cooldown was consumed.
            return result.filter(r -> r == EgoEvolutionHelper.AdvanceResult.ADVANCED).isPresent();
        }
        // The client accepts any id and leaves validation to the server.
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @NotNull
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public List<EgoManagementMenu.EgoEntry> getEntries() {
        return entries;
    }

    public boolean isDisposalMode() {
        return this.action == MenuAction.DISPOSAL;
    }

    public static List<EgoManagementMenu.EgoEntry> buildEntries(ServerPlayer player) {
        // Egos with no skill instance are dropped first, so the EgoKilled check never runs on a
        // missing instance. Killed egos are then dropped too. The rest are merged with the player
        // manas entries and sorted case-insensitively by display name, then by label, so "alpha"
        // comes before "Beta".
        return Stream.concat(
                EgoAPI.getFrom(player).getEgos().stream()
                    .filter(ego -> ego.getSkillInstance(player) != null)
                    .filter(ego -> !ego.getSkillInstance(player).getOrCreateTag().getBoolean("EgoKilled"))
                    .map(ego -> EgoManagementMenu.EgoEntry.from(ego, player)),
                PlayerManasHelper.collectPlayerManasEntries(player).stream()
            )
            .sorted(Comparator.comparing(EgoManagementMenu.EgoEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(EgoManagementMenu.EgoEntry::label, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }
}
