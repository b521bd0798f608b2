/*
 * Sends one spell beam's visuals to clients. The codec writes kind, the two endpoints, power,
 * palette and seed in a fixed order and reads them back in that order. handle queues the decoded
 * record onto the main client thread and hands it to SpellBeamClient.add. No range check is made
 * on kind or palette at either end.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.SpellBeamClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * A spell beam's client fx between {@link #start} and {@link #end}. {@link #kind} selects the spell
 * ({@link #NUCLEAR_CANNON} or {@link #HOLY_RAY}); {@link #power} and {@link #palette} are handed to the
 * client renderer.
 */
public record SpellBeamFxPacket(int kind, Vec3 start, Vec3 end, float power, int palette, long seed)
        implements CustomPacketPayload {

    /**
     * Kind ids travel as VarInts and must mean the same on server and client. The codec accepts
     * any int, so values other than 0 and 1 decode without error.
     */
    public static final int NUCLEAR_CANNON = 0;
    public static final int HOLY_RAY = 1;

    public static final Type<SpellBeamFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "spell_beam_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellBeamFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        // kind and palette are VarInts, one byte for values up to 127. Each Vec3
                        // is three doubles. power is a 4-byte float and seed an 8-byte long.
                        buf.writeVarInt(p.kind);
                        buf.writeVec3(p.start);
                        buf.writeVec3(p.end);
                        buf.writeFloat(p.power);
                        buf.writeVarInt(p.palette);
                        buf.writeLong(p.seed);
                    },
                    buf -> new SpellBeamFxPacket(buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                            buf.readFloat(), buf.readVarInt(), buf.readLong()));

    public void handle(IPayloadContext ctx) {
        // enqueueWork moves the add call from the network thread to the main client thread.
        ctx.enqueueWork(() -> SpellBeamClient.add(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
