/*
 * Asks the client to play an ultimate-evolution animation for one skill. The payload carries the
 * skill's id, display name, a single source skill id, a list of source skill ids and a source
 * label. Each string is written with a length cap that the reader checks with the same value.
 * handle() queues the packet into UltimateEvolutionAnimationClient on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.UltimateEvolutionAnimationClient;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record UltimateEvolutionAnimationPacket(
        ResourceLocation skillId,
        String skillName,
        String sourceSkillId,
        List<String> sourceSkillIds,
        String sourceLabel
) implements CustomPacketPayload {

    public static final Type<UltimateEvolutionAnimationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "ultimate_evolution_animation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UltimateEvolutionAnimationPacket> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                ResourceLocation.STREAM_CODEC.encode(buf, payload.skillId);
                // The 160-character cap applies on both sides. A longer name makes encoding fail,
                // and readUtf(160) rejects one on decode, so the two limits must change together.
                buf.writeUtf(payload.skillName, 160);
                buf.writeUtf(payload.sourceSkillId, 160);
                // writeCollection writes the list size as a VarInt, then each id capped at 160
                // characters. The list length itself has no cap here.
                buf.writeCollection(payload.sourceSkillIds, (inner, value) -> inner.writeUtf(value, 160));
                // The label allows 192 characters, more than the other strings, and the reader's
                // readUtf(192) must keep the same value.
                buf.writeUtf(payload.sourceLabel, 192);
            },
            buf -> new UltimateEvolutionAnimationPacket(
                    ResourceLocation.STREAM_CODEC.decode(buf),
                    buf.readUtf(160),
                    buf.readUtf(160),
                    buf.readList(inner -> inner.readUtf(160)),
                    buf.readUtf(192)));

    public void handle(IPayloadContext ctx) {
        // Queues the animation on the client main thread.
        ctx.enqueueWork(() -> UltimateEvolutionAnimationClient.queue(this));
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
