/*
 * Defines a server-to-client payload that carries an entity id and a skill id. STREAM_CODEC packs
 * both fields and rebuilds the record through its canonical constructor, while type() hands back
 * the fixed TYPE key that ties the payload to its channel.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Server → client: open the Arroganz sub-ability selection screen of {@code skill} for the player with
 * entity id {@code entityId}.
 */
public record OpenSubArroganzAbilitySelectionMenuPayload(int entityId, ResourceLocation skill) implements CustomPacketPayload {
    public static final Type<OpenSubArroganzAbilitySelectionMenuPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "open_sub_arroganz_ability_selection_menu"));

    /**
     * The int is written as four fixed bytes before the resource location, and decoding reads the
     * fields back in that same order into the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSubArroganzAbilitySelectionMenuPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.INT, OpenSubArroganzAbilitySelectionMenuPayload::entityId,
                    ResourceLocation.STREAM_CODEC, OpenSubArroganzAbilitySelectionMenuPayload::skill,
                    OpenSubArroganzAbilitySelectionMenuPayload::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        // Always the single shared TYPE instance, so every payload of this record maps to one
        // channel id.
        return TYPE;
    }
}
