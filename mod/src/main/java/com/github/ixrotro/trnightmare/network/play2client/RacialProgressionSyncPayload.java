/*
 * Sends a snapshot of the racial progression view from the server to a client as an NBT compound,
 * together with a flag. On the client, handle passes both to RacialProgressionScreen.onSync on the
 * main thread. The tag is written before the flag and read back in the same order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.RacialProgressionScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client snapshot of the racial progression view, handed to
 * {@link RacialProgressionScreen#onSync} together with the {@code open} flag.
 */
public record RacialProgressionSyncPayload(CompoundTag view, boolean open)
        implements CustomPacketPayload {

    public static final Type<RacialProgressionSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "racial_progression_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RacialProgressionSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeNbt(p.view);
                        buf.writeBoolean(p.open);
                    },
                    buf -> {
                        // The tag must be read before the boolean to match the writer. A null
                        // result becomes an empty compound, so onSync never gets a null view from
                        // a decoded packet.
                        CompoundTag view = buf.readNbt();
                        return new RacialProgressionSyncPayload(view == null ? new CompoundTag() : view, buf.readBoolean());
                    });

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> RacialProgressionScreen.onSync(view, open));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
