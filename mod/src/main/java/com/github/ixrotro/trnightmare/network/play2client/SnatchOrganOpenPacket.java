/*
 * Tells one client to open SnatchOrganScreen for a skill, naming a target entity and supplying a
 * list of float chances. The private write and read methods are paired through STREAM_CODEC, so
 * the field order is fixed: skill id, entity id, a name of up to 256 characters, then a varint
 * count and that many floats. handle defers opening the screen to the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.SnatchOrganScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SnatchOrganOpenPacket(ResourceLocation skillId, int entityId, String targetName, float[] chances) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SnatchOrganOpenPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "snatch_organ_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SnatchOrganOpenPacket> STREAM_CODEC =
            StreamCodec.of(SnatchOrganOpenPacket::write, SnatchOrganOpenPacket::read);

    private static void write(RegistryFriendlyByteBuf buf, SnatchOrganOpenPacket packet) {
        buf.writeResourceLocation(packet.skillId);
        buf.writeVarInt(packet.entityId);
        // writeUtf throws if the name exceeds 256 characters, so targetName has to be within that
        // length before sending.
        buf.writeUtf(packet.targetName, 256);
        buf.writeVarInt(packet.chances.length);
        for (float chance : packet.chances) {
            buf.writeFloat(chance);
        }
    }

    private static SnatchOrganOpenPacket read(RegistryFriendlyByteBuf buf) {
        ResourceLocation skillId = buf.readResourceLocation();
        int entityId = buf.readVarInt();
        String name = buf.readUtf(256);
        // The count is clamped to 0..16 before it sizes the array, so a bad count cannot allocate
        // a huge array: -3 gives 0 and 40 gives 16.
        int count = Math.min(16, Math.max(0, buf.readVarInt()));
        float[] chances = new float[count];
        for (int i = 0; i < count; i++) {
            chances[i] = buf.readFloat();
        }
        return new SnatchOrganOpenPacket(skillId, entityId, name, chances);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> SnatchOrganScreen.open(skillId, entityId, targetName, chances));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
