/*
 * Defines a payload that carries one integer screen id naming a radial from
 * VampirismCompatUiScreens. STREAM_CODEC writes that id as a VarInt and, on reading, passes it
 * straight back to the record constructor. The two factory methods fill in the known ids, so
 * senders need not use the raw numbers.
 */
package com.github.ixrotro.trnightmare.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Opens Nightmare-owned Vampirism compat UI (see {@link VampirismCompatUiScreens}).
 */
public record ClientboundVampirismCompatUiPacket(int screenId) implements CustomPacketPayload {

    /**
     * Payload id under the trnightmare namespace; type() returns it so the network layer can pick
     * this codec for this payload.
     */
    public static final CustomPacketPayload.Type<ClientboundVampirismCompatUiPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "vampirism_compat_ui"));

    /**
     * Decoding accepts any int, so a receiver must handle ids other than 1 and 2 itself; VAR_INT
     * keeps small ids like these to one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundVampirismCompatUiPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    ClientboundVampirismCompatUiPacket::screenId,
                    ClientboundVampirismCompatUiPacket::new
            );

    /**
     * Builds the packet with id 1, ACTION_RADIAL.
     */
    public static ClientboundVampirismCompatUiPacket actionRadial() {
        return new ClientboundVampirismCompatUiPacket(VampirismCompatUiScreens.ACTION_RADIAL);
    }

    /**
     * Builds the packet with id 2, MINION_TASK_RADIAL.
     */
    public static ClientboundVampirismCompatUiPacket minionTaskRadial() {
        return new ClientboundVampirismCompatUiPacket(VampirismCompatUiScreens.MINION_TASK_RADIAL);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
