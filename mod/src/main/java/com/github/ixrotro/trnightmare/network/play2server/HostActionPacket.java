/*
 * Sends one numbered host action from the client to the server, where it is passed to
 * HostSessions.action for the sending player. The int constants name codes 0 through 8 that a
 * client may place in action. The codec carries that value as a VarInt, and handle forwards it
 * unchanged from work queued with enqueueWork.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.host.HostSessions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client → server discrete host action (see {@link #action()} codes).
 */
public record HostActionPacket(int action) implements CustomPacketPayload {
    /**
     * Action codes placed in the action field; these numbers are what travels over the network, so
     * renumbering them changes the meaning of the wire value for both sides.
     */
    public static final int PREVIOUS = 0;
    public static final int NEXT = 1;
    public static final int SYNCHRONIZE = 2;
    public static final int CONVERT = 3;
    public static final int VIEW = 4;
    public static final int SIPHON = 5;
    public static final int INVIGORATE = 6;
    public static final int SYMBIOSIS = 7;
    public static final int UNLINK = 8;

    public static final Type<HostActionPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "host_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HostActionPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.action),
            buf -> new HostActionPacket(buf.readVarInt()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                HostSessions.action(serverPlayer, action);
            }
        });
    }
}
