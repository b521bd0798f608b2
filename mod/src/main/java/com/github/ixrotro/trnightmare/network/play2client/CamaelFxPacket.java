package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.CamaelClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Camael's effects, sent to every player tracking the caster (and the caster itself). {@code kind} is one
 * of {@link #WORLD}, {@link #WORLD_END} or {@link #CUT}; {@code a} and {@code b} are two points, and
 * {@code size} and {@code life} are passed through to the client as given.
 */
public record CamaelFxPacket(int entityId, int kind, double ax, double ay, double az,
                             double bx, double by, double bz, float size, int life)
        implements CustomPacketPayload {

    /**
     * Kind values go on the wire as a single signed byte, so any new kind must stay within
     * -128..127.
     */
    public static final int WORLD = 0;
    public static final int WORLD_END = 1;
    public static final int CUT = 2;

    public static final Type<CamaelFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "camael_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CamaelFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId);
                // writeByte keeps only the low 8 bits of kind and readByte sign-extends them, so
                // values outside a byte do not round-trip.
                buf.writeByte(p.kind);
                buf.writeDouble(p.ax); buf.writeDouble(p.ay); buf.writeDouble(p.az);
                buf.writeDouble(p.bx); buf.writeDouble(p.by); buf.writeDouble(p.bz);
                buf.writeFloat(p.size);
                buf.writeInt(p.life);
            },
            buf -> new CamaelFxPacket(buf.readInt(), buf.readByte(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readInt()));

    /**
     * The entity id is passed in separately rather than taken from the caster, but recipients are
     * always chosen by who tracks the caster.
     */
    public static void send(LivingEntity caster, int kind, Vec3 a, Vec3 b, float size, int life, int entityId) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new CamaelFxPacket(
                entityId, kind, a.x, a.y, a.z, b.x, b.y, b.z, size, life));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // Decoding runs off the main thread; enqueueWork defers the client-side call to the
        // client's main thread.
        ctx.enqueueWork(() -> CamaelClient.receive(this));
    }
}
