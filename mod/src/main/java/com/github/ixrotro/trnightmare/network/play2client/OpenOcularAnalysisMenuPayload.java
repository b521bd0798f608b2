/*
 * Server-to-client payload carrying a target entity id and a list of skill ids. write and the
 * buffer constructor are the two halves of STREAM_CODEC, so they must keep the same field order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenOcularAnalysisMenuPayload(int targetId, List<ResourceLocation> skills) implements CustomPacketPayload {

    public static final Type<OpenOcularAnalysisMenuPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("nightmare", "open_ocular_analysis"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenOcularAnalysisMenuPayload> STREAM_CODEC =
            CustomPacketPayload.codec(OpenOcularAnalysisMenuPayload::write, OpenOcularAnalysisMenuPayload::new);

    public OpenOcularAnalysisMenuPayload(RegistryFriendlyByteBuf buf) {
        // Reads the int first, then the list; readList expects the VarInt count that
        // writeCollection puts before the entries, e.g. target 7 with two skills is an int 7, a
        // count 2, then two ids.
        this(buf.readInt(), buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(targetId);
        buf.writeCollection(skills, FriendlyByteBuf::writeResourceLocation);
    }

    public Type<OpenOcularAnalysisMenuPayload>type() {
        return TYPE;
    }
}
