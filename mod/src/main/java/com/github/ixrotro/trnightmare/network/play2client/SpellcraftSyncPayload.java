/*
 * Delivers Spellcraft data to the client as an NBT compound plus an open flag. The codec writes
 * the tag, then the boolean. On decode, a missing tag becomes an empty compound. handle passes
 * both values to SpellcraftScreen.onSync on the main client thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.SpellcraftScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Spellcraft state feed (s2c): the client's Spellcraft data and a flag telling the screen whether to open.
 */
public record SpellcraftSyncPayload(CompoundTag data, boolean open) implements CustomPacketPayload {

    public static final Type<SpellcraftSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "spellcraft_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellcraftSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeNbt(p.data);
                        buf.writeBoolean(p.open);
                    },
                    buf -> {
                        // readNbt returns null when no compound was written. Substituting an empty
                        // CompoundTag means onSync always receives a non-null tag. The tag is read
                        // before the boolean, matching the write order.
                        CompoundTag data = buf.readNbt();
                        return new SpellcraftSyncPayload(data == null ? new CompoundTag() : data, buf.readBoolean());
                    });

    public void handle(IPayloadContext ctx) {
        // Runs on the main client thread through enqueueWork, passing the decoded tag and flag
        // unchanged.
        ctx.enqueueWork(() -> SpellcraftScreen.onSync(data, open));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
