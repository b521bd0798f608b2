package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.DarknessMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server to every player near a cast, driving {@link DarknessMagicClient}: the blade, the cut, the
 * hole opening and closing, the swallow and release, the bolt and its impact, the dimension, and the
 * realm raised and ended.
 *
 * <p>One packet for all of them rather than one each: {@code kind} selects the view.
 */
public record DarknessMagicFxPacket(int kind, int casterId, int targetId,
                                    Vec3 start, Vec3 end,
                                    int duration, float value, long seed)
        implements CustomPacketPayload {

    /**
     * Wire values of kind, 0 to 10. They are separate from CrystalMagicFxPacket's numbers because
     * the two packets have distinct types. Existing values must stay fixed, since the client
     * switches on them.
     */
    public static final int BLADE = 0;
    public static final int CUT = 1;
    public static final int HOLE = 2;
    public static final int HOLE_END = 3;
    public static final int SWALLOW = 4;
    public static final int RELEASE = 5;
    public static final int BOLT = 6;
    public static final int IMPACT = 7;
    public static final int DIMENSION = 8;
    public static final int REALM = 9;
    public static final int REALM_END = 10;

    /**
     * Broadcast radius in blocks around the point passed to send.
     */
    private static final double RANGE = 160;

    public static final Type<DarknessMagicFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "darkness_magic_fx"));

    /**
     * Eight positional fields. Unlike the crystal packet there is one float, value, and no extra.
     * Writer and reader must stay in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DarknessMagicFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.kind).writeVarInt(p.casterId).writeVarInt(p.targetId);
                buf.writeVec3(p.start);
                buf.writeVec3(p.end);
                buf.writeVarInt(p.duration);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
            }, buf -> new DarknessMagicFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong()));

    /** Send to every player within {@link #RANGE} of {@code at}; the caster included. */
    public static void send(ServerLevel level, Vec3 at, DarknessMagicFxPacket packet) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // Queued so DarknessMagicClient.handle runs on the main client thread.
        ctx.enqueueWork(() -> DarknessMagicClient.handle(this));
    }
}
