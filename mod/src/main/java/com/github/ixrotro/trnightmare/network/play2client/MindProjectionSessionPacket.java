/*
 * Tells the client to turn Mind Projection on or off and which entity serves as the avatar. The
 * codec writes the boolean and then the var-int id, and the reader reads them back in that order.
 * When a packet arrives, handle passes both values to the client controller through the payload
 * context's work queue.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.mindprojection.MindProjectionClientController;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S→C: синхронизация режима Mind Projection ({@link MindProjectionClientController}).
 */
public record MindProjectionSessionPacket(
        boolean active,
        int avatarEntityId
) implements CustomPacketPayload {

    public static final Type<MindProjectionSessionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "mind_projection_session")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, MindProjectionSessionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.active);
                // The write order must match the reader's readBoolean-then-readVarInt sequence, or
                // the flag and the id would be read from the wrong bytes.
                buf.writeVarInt(p.avatarEntityId);
            },
            buf -> new MindProjectionSessionPacket(buf.readBoolean(), buf.readVarInt())
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork runs the controller update on the client game thread, not the network
        // thread, so client state is only touched where the game itself touches it.
        ctx.enqueueWork(() -> MindProjectionClientController.onSessionSync(active, avatarEntityId));
    }
}
