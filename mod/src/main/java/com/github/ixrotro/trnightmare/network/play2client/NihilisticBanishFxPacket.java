/*
 * Carries one Nihilistic Banish visual event from server to client. It holds a banish id, an
 * action, caster and target entity ids, a center and a facing vector, a radius, a height, burstAt
 * and a seed. The codec writes and reads these ten fields positionally in the same order. handle
 * queues the packet to NihilisticBanishClient on the client thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.NihilisticBanishClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** FX Nihilistic Banish. */
public record NihilisticBanishFxPacket(int banishId, int action, int casterId, int targetId,
        Vec3 center, Vec3 facing, float radius,
        float height, int burstAt, long seed) implements CustomPacketPayload {

    /**
     * These are the action values. The codec sends action as an unchecked var-int, so the client
     * handler interprets them.
     */
    public static final int START = 0;
    public static final int BURST = 1;
    public static final int COLLAPSE = 2;
    public static final int PLAN = 3;

    public static final Type<NihilisticBanishFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nihilistic_banish_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NihilisticBanishFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // This is the wire order for all ten fields, and the reader lambda below consumes
                // them in the same sequence. Swapping two fields of the same type, such as radius
                // and height, would not fail but would silently exchange their values.
                buf.writeVarInt(p.banishId);
                buf.writeVarInt(p.action);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.center);
                buf.writeVec3(p.facing);
                buf.writeFloat(p.radius);
                buf.writeFloat(p.height);
                buf.writeVarInt(p.burstAt);
                buf.writeLong(p.seed);
            },
            buf -> new NihilisticBanishFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(), buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readLong()));

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> NihilisticBanishClient.handle(this));
    }
}
