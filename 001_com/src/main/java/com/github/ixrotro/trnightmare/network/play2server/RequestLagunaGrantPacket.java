package com.github.ixrotro.trnightmare.network.play2server;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client-to-server request carrying a target player and the selected protection ids.
 *
 * <p>The server only checks that the target player is online; nothing is granted.
 */
public class RequestLagunaGrantPacket implements CustomPacketPayload {
    public static final Type<RequestLagunaGrantPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "request_laguna_grant"));

    /**
     * Wire layout is the UUID, then a length-prefixed list of ids. toBytes and the FriendlyByteBuf
     * constructor write and read the same layout and must stay in step with this codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestLagunaGrantPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeUUID(packet.targetUUID);
                buf.writeCollection(packet.selectedProtections, (b, id) -> b.writeResourceLocation(id));
            },
            buf -> new RequestLagunaGrantPacket(
                    buf.readUUID(),
                    buf.readList((b) -> b.readResourceLocation())
            )
    );

    private final java.util.UUID targetUUID;
    private final java.util.List<ResourceLocation> selectedProtections;

    public RequestLagunaGrantPacket(FriendlyByteBuf buf) {
        this.targetUUID = buf.readUUID();
        this.selectedProtections = buf.readList((b) -> b.readResourceLocation());
    }

    public RequestLagunaGrantPacket(java.util.UUID targetUUID, java.util.List<ResourceLocation> selectedProtections) {
        this.targetUUID = targetUUID;
        this.selectedProtections = selectedProtections;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(this.targetUUID);
        buf.writeCollection(this.selectedProtections, (b, id) -> b.writeResourceLocation(id));
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer) ctx.player();
            // Guards only against there being no player on the context.
            if (sender == null) return;

            // Looks only among players currently online on this server. An offline or unknown UUID
            // gets a red action-bar message, because the true flag shows it as an overlay rather
            // than in chat.
            ServerPlayer target = sender.getServer().getPlayerList().getPlayer(this.targetUUID);
            if (target == null) {
                sender.displayClientMessage(Component.literal("Could not find target player.").withStyle(ChatFormatting.RED), true);
                return;
            }
        });
    }

    @Override
    @NotNull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
