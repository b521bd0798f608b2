package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.FuturePredictionClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * All Future Prediction cues in one S2C packet, switched on {@link #kind}, handled by
 * {@link FuturePredictionClient}.
 *
 * <ul>
 *   <li>{@link #STATE} — {@code ticks} = lookahead ticks, {@code value} = range.</li>
 *   <li>{@link #STRIKE} — {@code entityId} = attacker, {@code ticks} = ticks until the hit, {@code value} = reach.</li>
 *   <li>{@link #CAST} — {@code entityId} = caster, {@code ticks} = lifetime.</li>
 * </ul>
 */
public record FuturePredictionPacket(int kind, int entityId, int ticks, float value) implements CustomPacketPayload {

    public static final int STATE = 0, STRIKE = 1, CAST = 2;

    public static final Type<FuturePredictionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "future_prediction"));

    /**
     * The write order is the wire format. The reader must take kind, entityId and ticks as varints
     * and then value as a float, in the same order, or every later field shifts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FuturePredictionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.ticks);
                buf.writeFloat(p.value);
            },
            buf -> new FuturePredictionPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readFloat()));

    public static FuturePredictionPacket state(int lookaheadTicks, float range) {
        // STATE concerns no entity, so entityId goes out as 0.
        return new FuturePredictionPacket(STATE, 0, lookaheadTicks, range);
    }

    /** A strike from the attacker {@code attackerId} with {@code reach}, landing in {@code ticksUntilHit}. */
    public static FuturePredictionPacket strike(int attackerId, int ticksUntilHit, float reach) {
        return new FuturePredictionPacket(STRIKE, attackerId, ticksUntilHit, reach);
    }

    /** A cast by {@code casterId}, shown for {@code life} ticks. */
    public static FuturePredictionPacket cast(int casterId, int life) {
        // CAST carries no magnitude, so value goes out as 0.
        return new FuturePredictionPacket(CAST, casterId, life, 0);
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork runs the client handler on the game thread rather than the network thread.
        ctx.enqueueWork(() -> FuturePredictionClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
