// Stand-in for Tensura's RequestSpatialActionPacket: the client asks for a spatial-storage action.
package io.github.manasmods.tensura.network.c2s;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestSpatialActionPacket(int action, int slot) implements CustomPacketPayload {
    public static final Type<RequestSpatialActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_spatial_action"));

    @Override public Type<RequestSpatialActionPacket> type() { return TYPE; }
}
