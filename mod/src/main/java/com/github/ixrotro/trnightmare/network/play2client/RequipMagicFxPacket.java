/*
 * Carries one requip magic visual effect from the server to clients, identified by a kind
 * constant. Along with the kind it sends caster and target entity ids, two world points, a
 * duration, a float value and a seed. The caller builds the whole packet, including the seed, and
 * picks the broadcast center separately in send. Every player within RANGE of that center receives
 * it, and handle defers RequipMagicClient.handle to the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.RequipMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server → client one-shot requip magic effects. */
public record RequipMagicFxPacket(int kind, int casterId, int targetId,
                                  Vec3 start, Vec3 end, int duration, float value, long seed)
                implements CustomPacketPayload {

        /**
         * Kind values sent as a VarInt in the kind field, numbered 0 through 8.
         */
        public static final int FLASH = 0;
        public static final int WHEEL = 1;
        public static final int WHEEL_FIRE = 2;
        public static final int WHEEL_END = 3;
        public static final int STORM = 4;
        public static final int BLADE = 5;
        public static final int FORM = 6;
        public static final int FORM_BREAK = 7;
        public static final int ART = 8;

        /**
         * Broadcast radius around the send point, twice the reprisal effect range.
         */
        private static final double RANGE = 192.0;

        public static final Type<RequipMagicFxPacket> TYPE = new Type<>(
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "requip_magic_fx"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RequipMagicFxPacket> STREAM_CODEC =
                        StreamCodec.of((buf, p) -> {
                                buf.writeVarInt(p.kind);
                                buf.writeVarInt(p.casterId);
                                buf.writeVarInt(p.targetId);
                                // writeVec3 writes each point as three doubles; the reader must
                                // consume the fields in this same order.
                                buf.writeVec3(p.start);
                                buf.writeVec3(p.end);
                                buf.writeVarInt(p.duration);
                                buf.writeFloat(p.value);
                                buf.writeLong(p.seed);
                        }, buf -> new RequipMagicFxPacket(
                                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                                        buf.readVec3(), buf.readVec3(),
                                        buf.readVarInt(), buf.readFloat(), buf.readLong()));

        /**
         * The center is independent of the packet's start and end points, and no seed is generated
         * here, so the caller supplies everything.
         */
        public static void send(ServerLevel level, Vec3 at, RequipMagicFxPacket packet) {
                PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
        }

        public void handle(IPayloadContext ctx) {
                ctx.enqueueWork(() -> RequipMagicClient.handle(this));
        }

        @NotNull
        @Override
        public Type<? extends CustomPacketPayload> type() {
                return TYPE;
        }
}
