/*
 * Carries from server to client which other UUID a player's skin should be taken from, or that the
 * player has no such link. The codec writes the player UUID, then a presence flag, then the host
 * UUID only when one is present, and the reader follows the same order. On arrival the handler
 * queues work on the main thread that passes the pair to ManasHostSkinClient, with an empty host
 * turned into null.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ManasHostSkinClient;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 同步玩家皮肤宿主关系的包（play2client）。
 *
 * skinHostId 为 Optional.empty() 时，客户端收到 null，表示清除覆盖。
 */
public record SyncManasHostSkinPacket(UUID playerId, Optional<UUID> skinHostId) implements CustomPacketPayload {

    public static final Type<SyncManasHostSkinPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sync_manas_host_skin"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncManasHostSkinPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.playerId());
                // The flag must come before the optional UUID so the reader knows whether 16 more
                // bytes follow; without it the reader could not tell a present host from an absent
                // one.
                buf.writeBoolean(p.skinHostId().isPresent());
                p.skinHostId().ifPresent(buf::writeUUID);
            },
            buf -> {
                UUID playerId = buf.readUUID();
                // Mirrors the writer: a true flag reads one more UUID, and a false flag reads
                // nothing further.
                Optional<UUID> host = buf.readBoolean() ? Optional.of(buf.readUUID()) : Optional.empty();
                return new SyncManasHostSkinPacket(playerId, host);
            }
    );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // orElse(null) turns the empty case into null, which the class doc describes as
            // clearing the override.
            ManasHostSkinClient.setSkinHost(
                    playerId, skinHostId.orElse(null));
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
