/*
 * Lets a client press a button in the container menu it has open, limited to the conceptual host
 * management and ego boost menus. handle checks that the open menu has the container id from the
 * packet, is still valid and has one of the two supported types. It reads the host UUID, then
 * passes buttonId to the menu's clickMenuButton. If the menu handled the click, the server
 * broadcasts menu changes and syncs ManasCore storage for the clicking player. It also syncs the
 * host, when that is another player who is online.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.ConceptualHostManagementMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreEgoBoostMenu;

import io.github.manasmods.manascore.storage.api.StorageHolder;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * containerId must equal the id of the menu the player has open; buttonId is passed unchanged to
 * that menu's clickMenuButton.
 */
public record RequestHostManagementMenuActionPacket(int containerId, int buttonId) implements CustomPacketPayload {
    public static final Type<RequestHostManagementMenuActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "host_management_menu_action"));
    /**
     * Both fields are written as var ints in the order containerId then buttonId, and the decoder
     * reads them in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestHostManagementMenuActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.containerId());
                buf.writeVarInt(packet.buttonId());
            },
            buf -> new RequestHostManagementMenuActionPacket(buf.readVarInt(), buf.readVarInt())
    );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player maybePlayer = ctx.player();
            if (!(maybePlayer instanceof ServerPlayer player)) return;

            AbstractContainerMenu openMenu = player.containerMenu;
            // A container id that does not match means the packet refers to a menu that has since
            // been closed or replaced, so the click is ignored rather than applied to the wrong
            // menu.
            if (openMenu == null || openMenu.containerId != this.containerId || !openMenu.stillValid(player) || !supportsMenu(openMenu)) {
                return;
            }

            // The host is read before the click, so syncHost uses the host the menu referred to
            // when the button was pressed.
            UUID hostUuid = resolveHostUuid(openMenu);
            // false means the menu did not handle this button, so nothing is broadcast or synced.
            if (!openMenu.clickMenuButton(player, this.buttonId)) {
                return;
            }

            player.containerMenu.broadcastChanges();
            sync(player);
            syncHost(player, hostUuid);
        });
    }

    private static boolean supportsMenu(AbstractContainerMenu menu) {
        return menu instanceof ConceptualHostManagementMenu || menu instanceof DivineWisdomCoreEgoBoostMenu;
    }

    /**
     * Returns null for other menu types; handle never reaches this with those, because
     * supportsMenu has already rejected them.
     */
    private static UUID resolveHostUuid(AbstractContainerMenu menu) {
        if (menu instanceof ConceptualHostManagementMenu hostMenu) {
            return hostMenu.getHostUuid();
        }
        if (menu instanceof DivineWisdomCoreEgoBoostMenu egoBoostMenu) {
            return egoBoostMenu.getHostUuid();
        }
        return null;
    }

    private static void sync(ServerPlayer player) {
        // A player that is not a StorageHolder is left unsynced without error.
        if (player instanceof StorageHolder holder) {
            holder.manasCore$sync(player);
        }
    }

    private static void syncHost(ServerPlayer player, UUID hostUuid) {
        // Nothing to do when the menu had no host or the player is not attached to a server.
        if (hostUuid == null || player.server == null) return;
        ServerPlayer host = player.server.getPlayerList().getPlayer(hostUuid);
        // The host is skipped when offline, and also when it is the clicking player, who has
        // already been synced by sync(player).
        if (host != null && host != player) {
            sync(host);
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
