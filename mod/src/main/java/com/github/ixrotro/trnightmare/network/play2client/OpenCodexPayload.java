/*
 * Tells the client to open the Monster Codex for an entity and carries the codex contents as one
 * NBT compound. The codec writes the entity id as a VarInt and then the tag. handle opens the
 * screen on the client main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.MonsterCodexScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** S → C: opens the Monster Codex screen with the given data. */
public record OpenCodexPayload(int entityId, CompoundTag data) implements CustomPacketPayload {

    public static final Type<OpenCodexPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "open_codex"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCodexPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> { buf.writeVarInt(pkt.entityId()); buf.writeNbt(pkt.data()); },
                    buf -> new OpenCodexPayload(buf.readVarInt(), buf.readNbt())
            );

    public void handle(IPayloadContext ctx) {
        // readNbt may give null, so an empty compound is used instead and the screen always
        // receives a non-null tag.
        ctx.enqueueWork(() -> MonsterCodexScreen.open(this.entityId, this.data != null ? this.data : new CompoundTag()));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
