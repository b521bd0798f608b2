// Stand-in for NeoForge's PacketDistributor: picks the receiving players and hands each payload to the other side's handler in this process.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    private static void toClients(List<? extends Player> players, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (Player p : players) {
            NetworkRegistry.deliverToClient(payload, p);
            for (CustomPacketPayload m : more) NetworkRegistry.deliverToClient(m, p);
        }
    }

    /** Client to server: the sender is the server's player of the in-process client (the same UUID). */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        // NeoForge sends the payload over the client's connection. Here it reaches the server only
        // when this process also runs the client and that player is on the server; otherwise it is
        // dropped without error.
        Player sender = NetworkRegistry.serverPlayer();
        if (sender == null) return;
        NetworkRegistry.deliverToServer(payload, sender);
        for (CustomPacketPayload m : more) NetworkRegistry.deliverToServer(m, sender);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        toClients(List.of(player), payload, more);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        List<Player> near = new ArrayList<>();
        for (Player p : level.players()) if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius) near.add(p);
        toClients(near, payload, more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) toClients(server.getPlayerList().getPlayers(), payload, more);
    }

    /** Tracking is approximated by every player in the entity's level other than the entity itself. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        List<Player> tracking = new ArrayList<>();
        for (Player p : entity.level().players()) if (p != entity) tracking.add(p);
        toClients(tracking, payload, more);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        sendToPlayersTrackingEntity(entity, payload, more);
        if (entity instanceof ServerPlayer sp) sendToPlayer(sp, payload, more);
    }
}
