/*
 * Delivers a single voice line, with an optional skill id, from the server to the ego voice HUD on
 * the client.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.ego.EgoVoiceHud;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server → client: one voice line pushed to the ego voice HUD.
 *
 * <p>{@code skill} optionally names a skill tied to the line; empty passes {@code null}.
 */
public record EgoVoicePacket(Component line, Optional<ResourceLocation> skill) implements CustomPacketPayload {

    public static final Type<EgoVoicePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ego_voice"));

    /**
     * Encodes the line first and then the skill; the optional codec writes a presence flag and
     * writes the id only when one is present, and decoding passes both values to the record
     * constructor in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EgoVoicePacket> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.TRUSTED_STREAM_CODEC, EgoVoicePacket::line,
            ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), EgoVoicePacket::skill,
            EgoVoicePacket::new
    );

    public void handle(IPayloadContext ctx) {
        // Queues the push onto the client main thread instead of running it on the network thread.
        ctx.enqueueWork(() -> EgoVoiceHud.push(line, skill.orElse(null)));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
