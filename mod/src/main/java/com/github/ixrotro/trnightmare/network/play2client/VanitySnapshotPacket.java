/*
 * Delivers a state snapshot to one of two client screens. The payload is an int selector, an open
 * flag and an NBT compound. The decoder substitutes an empty compound when readNbt returns null.
 * handle() routes the payload on the client main thread: MINING goes to VanityMiningScreen, and
 * any other selector value goes to VanitasScreen.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.VanitasScreen;
import com.github.ixrotro.trnightmare.client.screen.VanityMiningScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Snapshot for the Vanitas or vanity-mining screen. {@code screen} selects which client screen consumes the payload;
 * a missing NBT payload is received as an empty tag.
 */
public record VanitySnapshotPacket(int screen, boolean open, CompoundTag data) implements CustomPacketPayload {

    /**
     * Values of the screen selector. Both fit in a single VarInt byte.
     */
    public static final int VANITAS = 0;
    public static final int MINING = 1;

    public static final CustomPacketPayload.Type<VanitySnapshotPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "vanity_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VanitySnapshotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.screen);
                buf.writeBoolean(p.open);
                // The tag is written as NBT. The reader can get null back, which the decoder below
                // replaces.
                buf.writeNbt(p.data);
            },
            buf -> {
                int screen = buf.readVarInt();
                boolean open = buf.readBoolean();
                CompoundTag data = buf.readNbt();
                // Because of this substitution, the screens never receive a null data field from
                // the network.
                return new VanitySnapshotPacket(screen, open, data == null ? new CompoundTag() : data);
            });

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only MINING is tested, so VANITAS and any unknown value such as 2 fall through to
            // the Vanitas screen.
            if (screen == MINING) {
                VanityMiningScreen.receive(this);
            } else {
                VanitasScreen.receive(this);
            }
        });
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
