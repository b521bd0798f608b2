/*
 * Client-to-server payload naming a target entity id and one skill id. write and the buffer
 * constructor make up STREAM_CODEC, so they must keep the order int then resource location.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LuciferCopySkillPacket(int targetId, ResourceLocation skill) implements CustomPacketPayload {
    public static final Type<LuciferCopySkillPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("nightmare", "lucifer_copy_skill"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LuciferCopySkillPacket> STREAM_CODEC =
            CustomPacketPayload.codec(LuciferCopySkillPacket::write, LuciferCopySkillPacket::new);

    public LuciferCopySkillPacket(RegistryFriendlyByteBuf buf) {
        // Reads in write's order: a 4-byte int target id, then the skill's resource location.
        this(buf.readInt(), buf.readResourceLocation());
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(targetId);
        buf.writeResourceLocation(skill);
    }

    public LuciferCopySkillPacket.Type<LuciferCopySkillPacket> type() {
        return TYPE;
    }
}
