/*
 * Describes one napalm burst visual event sent from server to client. It carries an action, caster
 * and target entity ids, start and end points, a duration, a size and a seed. The codec writes and
 * reads these eight fields in the same order, and handle queues the whole packet to
 * NapalmBurstClient on the client thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.NapalmBurstClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record NapalmBurstFxPacket(
        int action,
        int casterId,
        int targetId,
        Vec3 start,
        Vec3 end,
        int duration,
        float size,
        long seed
) implements CustomPacketPayload {

    /**
     * These are the values of the action field. The codec sends action as a plain var-int without
     * checking it, so the client handler decides what LAUNCH and IMPACT mean.
     */
    public static final int LAUNCH = 0;
    public static final int IMPACT = 1;

    public static final Type<NapalmBurstFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "napalm_burst_fx")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, NapalmBurstFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // This write order is the wire format. The reader builds the record positionally
                // from reads in exactly this sequence, so reordering only one side would shift
                // every later field, for example reading duration bytes as part of a vector.
                buf.writeVarInt(p.action);
                buf.writeVarInt(p.casterId);
                buf.writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.size);
                buf.writeLong(p.seed);
            },
            buf -> new NapalmBurstFxPacket(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVec3(),
                    buf.readVec3(),
                    buf.readVarInt(),
                    buf.readFloat(),
                    buf.readLong()
            )
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // The handler receives the packet itself rather than its separate fields, so it can read
        // any component it needs.
        ctx.enqueueWork(() -> NapalmBurstClient.handle(this));
    }
}
