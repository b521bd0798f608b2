// Stand-in for Tensura's RequestIllusionItemPacket: the client asks for an illusion of an item in a slot.
package io.github.manasmods.tensura.network.c2s;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestIllusionItemPacket(int slot) implements CustomPacketPayload {
    public static final Type<RequestIllusionItemPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_illusion_item"));

    @Override public Type<RequestIllusionItemPacket> type() { return TYPE; }
}
