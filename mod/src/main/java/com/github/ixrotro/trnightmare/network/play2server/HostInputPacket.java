/*
 * Carries one sample of client movement and control input to the server and passes a bounded copy
 * to HostSessions.input. The codec writes the eight fields in declaration order, floats as floats
 * and counts as VarInts, and the reader must consume them in that same order. handle drops the
 * sample if forward, strafe, yaw or pitch is NaN or infinite, then rebuilds the record with
 * clamped values before handing it on.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.host.HostSessions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server-validated sampled input for the host path. */
public record HostInputPacket(float forward, float strafe, int flags, float yaw,
                              float pitch, int attacks, int uses, int slot)
        implements CustomPacketPayload {
    /**
     * Bit flags combined in the flags field; for example, jumping while sprinting is JUMP | SPRINT
     * = 5.
     */
    public static final int JUMP = 1, SNEAK = 2, SPRINT = 4,
            ATTACK_HELD = 8, USE_HELD = 16;
    public static final Type<HostInputPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "host_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HostInputPacket> STREAM_CODEC =
        StreamCodec.of((b, p) -> {
            b.writeFloat(p.forward); b.writeFloat(p.strafe);
            b.writeVarInt(p.flags); b.writeFloat(p.yaw); b.writeFloat(p.pitch);
            b.writeVarInt(p.attacks); b.writeVarInt(p.uses); b.writeVarInt(p.slot);
        }, b -> new HostInputPacket(b.readFloat(), b.readFloat(),
            b.readVarInt(), b.readFloat(), b.readFloat(), b.readVarInt(),
            b.readVarInt(), b.readVarInt()));

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer host
                    && Float.isFinite(forward) && Float.isFinite(strafe)
                    && Float.isFinite(yaw) && Float.isFinite(pitch)) {
                // Clamping ranges: forward and strafe to [-1, 1], pitch to [-90, 90], attacks and
                // uses to [0, 3], slot to [0, 8]; yaw and flags pass through as received. For
                // example, forward 2.5 becomes 1 and slot 12 becomes 8.
                HostSessions.input(host, new HostInputPacket(
                    Math.max(-1, Math.min(1, forward)), Math.max(-1, Math.min(1, strafe)),
                    flags, yaw, Math.max(-90, Math.min(90, pitch)),
                    Math.max(0, Math.min(3, attacks)), Math.max(0, Math.min(3, uses)),
                    Math.max(0, Math.min(8, slot))));
            }
        });
    }
}
