/*
 * Server-side entry points that build FaithMenu data from FaithWorldData and open the menu.
 * openDirectory lists every faith. openManagement opens only the faith the player leads. Both turn
 * stored records into menu entries with toMenuEntry, then send them through openMenu, which writes
 * the same mode and entries for the client.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.world.FaithWorldData;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class FaithMenuHelper {

    private FaithMenuHelper() {
    }

    public static void openDirectory(ServerPlayer player) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        List<FaithMenu.FaithEntry> entries = data.faiths().stream()
                .sorted(Comparator.comparing(FaithWorldData.FaithRecord::name, String.CASE_INSENSITIVE_ORDER))
                .map(faith -> toMenuEntry(player, data, faith))
                .toList();
        // With no faiths, an action-bar message is shown and no menu opens.
        if (entries.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.faith.directory.empty"), true);
            return;
        }
        openMenu(player, FaithMenu.MODE_DIRECTORY, entries, "trnightmare.faith.directory.title");
    }

    public static void openManagement(ServerPlayer player) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        // The player's faith is kept only if the player is its leader. A plain member, or a player
        // with no faith, gets the not_owner message.
        FaithWorldData.FaithRecord faith = data.faithOf(player.getUUID())
                .filter(record -> record.leader().equals(player.getUUID()))
                .orElse(null);
        if (faith == null) {
            player.displayClientMessage(Component.translatable("trnightmare.faith.management.not_owner"), true);
            return;
        }
        openMenu(player, FaithMenu.MODE_MANAGEMENT,
                List.of(toMenuEntry(player, data, faith)),
                "trnightmare.faith.management.title");
    }

    private static FaithMenu.FaithEntry toMenuEntry(ServerPlayer viewer, FaithWorldData data, FaithWorldData.FaithRecord faith) {
        // When the leader is online, the stored faith type is refreshed from the leader before the
        // entry is built. When the leader is offline, the type stays as stored.
        ServerPlayer leader = viewer.getServer().getPlayerList().getPlayer(faith.leader());
        if (leader != null) {
            data.updateFaithType(faith.name(), FaithHelper.faithType(leader));
        }
        List<FaithMenu.MemberEntry> members = data.members(faith.name()).stream()
                .map(member -> new FaithMenu.MemberEntry(member.uuid(), member.name(), member.rank()))
                .toList();
        // The record's faithfulName is passed as the entry's followerName.
        return new FaithMenu.FaithEntry(
                faith.name(),
                faith.faithType(),
                faith.faithfulName(),
                faith.leader(),
                faith.leaderName(),
                members
        );
    }

    private static void openMenu(ServerPlayer player, int menuMode, List<FaithMenu.FaithEntry> entries, String titleKey) {
        // The provider builds the server menu from the same mode and entries that the buffer
        // writer sends, so both sides hold matching lists.
        player.openMenu(
                new SimpleMenuProvider((containerId, inventory, ignored) -> new FaithMenu(containerId, menuMode, entries),
                        Component.translatable(titleKey)),
                buffer -> FaithMenu.writeOpenBuffer(buffer, menuMode, entries)
        );
    }
}
