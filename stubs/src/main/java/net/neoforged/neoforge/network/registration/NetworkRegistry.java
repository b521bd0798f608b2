// Stand-in for NeoForge's network registry: payload types with their codecs and handlers; delivery hands a payload to the other side's handler in the same process (to the server's, on its next task run).
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Entry(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, IPayloadHandler<?> handler) {}

    private static final Map<ResourceLocation, Entry> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Entry> TO_CLIENT = new HashMap<>();
    /** The player of the in-process client (the host sets it when started as a client). */
    public static Player clientPlayer;

    private NetworkRegistry() {}

    static void register(boolean toServer, CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, IPayloadHandler<?> handler) {
        Map<ResourceLocation, Entry> map = toServer ? TO_SERVER : TO_CLIENT;
        if (map.putIfAbsent(type.id(), new Entry(type, codec, handler)) != null) throw new IllegalStateException("Payload registered twice: " + type.id());
    }

    /** The server's player of the in-process client (the same UUID), or null with no client or no server. */
    public static Player serverPlayer() {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        return clientPlayer == null || server == null ? null : server.getPlayerList().getPlayer(clientPlayer.getUUID());
    }

    /** Hands a payload sent by the client (as the given server-side player) to its server handler on the server's next task
     *  run, as the game hands a received packet to the server thread: the sending code goes on first. */
    public static void deliverToServer(CustomPacketPayload payload, Player sender) {
        net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer().execute(() -> deliver(TO_SERVER, PacketFlow.SERVERBOUND, payload, sender));
    }

    /** Hands a payload sent to a player to its client handler, when this process runs that player's client. */
    public static void deliverToClient(CustomPacketPayload payload, Player receiver) {
        if (FMLEnvironment.dist != Dist.CLIENT || clientPlayer != null && !isClientOf(receiver)) return;
        deliver(TO_CLIENT, PacketFlow.CLIENTBOUND, payload, clientPlayer != null ? clientPlayer : receiver);
    }

    /** The game's open-screen packet: the in-process client, when it plays as this player, rebuilds the menu and opens its screen. */
    public static void openScreen(Player receiver, net.minecraft.world.inventory.MenuType<?> type, int id, net.minecraft.network.chat.Component title, net.minecraft.network.RegistryFriendlyByteBuf data) {
        if (isClientOf(receiver)) net.minecraft.client.gui.screens.MenuScreens.create(type, net.minecraft.client.Minecraft.getInstance(), id, title, data);
    }

    /** The game's close-container packet: the in-process client closes its menu's screen. */
    public static void closeScreen(Player receiver) {
        if (isClientOf(receiver)) ((net.minecraft.client.player.LocalPlayer) clientPlayer).clientSideCloseContainer();
    }

    /** Whether the in-process client plays as this player (the same UUID). */
    public static boolean isClientOf(Player player) {
        return FMLEnvironment.dist == Dist.CLIENT && clientPlayer != null && clientPlayer.getUUID().equals(player.getUUID());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Map<ResourceLocation, Entry> map, PacketFlow flow, CustomPacketPayload payload, Player player) {
        Entry e = map.get(payload.type().id());
        if (e == null) throw new IllegalStateException("No " + flow + " handler for payload " + payload.type().id());
        ((IPayloadHandler) e.handler()).handle(payload, new Context(player, flow));
    }

    record Context(Player player, PacketFlow flow) implements IPayloadContext {
        @Override public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.SERVERBOUND) deliverToClient(payload, player);
            else deliverToServer(payload, player);
        }
    }
}
