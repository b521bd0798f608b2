/*
 * Carries one storm visual effect, a kind tag, two end points and a seed, from server to client.
 * The type has no send helper, so the caller picks the recipients. On arrival handle passes the
 * whole record to StormMagicClient on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.StormMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server→client storm effect, handed to {@link StormMagicClient}.
 * {@code kind} is a {@link #BEAM}/{@link #SMITE}/{@link #CRIMSON} tag.
 */
public record StormFxPacket(int kind, Vec3 start, Vec3 end, long seed) implements CustomPacketPayload {

    /**
     * These tag numbers travel as the kind VarInt, so server and client must use the same values.
     */
    public static final int BEAM = 0;
    public static final int SMITE = 1;
    public static final int CRIMSON = 2;

    public static final Type<StormFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "storm_fx"));

    /**
     * Both lambdas use the order kind, start, end, seed. Reordering only one of them would misread
     * every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StormFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeVarInt(p.kind);
                        buf.writeVec3(p.start);
                        buf.writeVec3(p.end);
                        // The seed is sent so the client's random variation comes from a value the
                        // server chose.
                        buf.writeLong(p.seed);
                    },
                    buf -> new StormFxPacket(buf.readVarInt(), buf.readVec3(), buf.readVec3(), buf.readLong()));

    public void handle(IPayloadContext ctx) {
        // Runs on the client main thread, not the network thread that decoded the packet.
        ctx.enqueueWork(() -> StormMagicClient.add(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
