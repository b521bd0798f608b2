/*
 * Carries the id of a blessing chosen in the bestowal menu from client to server, encoded as a
 * single resource location under the request_astraea_bestow_blessing type. On the server the
 * queued work confirms the sender is a ServerPlayer with a BlessingBestowalMenu open.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.BlessingBestowalMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Packet for selecting a blessing to bestow.
 */
public record RequestAstraeaBestowBlessingPacket(ResourceLocation blessingId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestAstraeaBestowBlessingPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "request_astraea_bestow_blessing"));

    /**
     * The encoder writes the blessingId() accessor value, and the decoder builds a new record from
     * the one location read back.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestAstraeaBestowBlessingPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeResourceLocation(p.blessingId()),
                    buf -> new RequestAstraeaBestowBlessingPacket(buf.readResourceLocation())
            );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only checks that the bestowal menu is open; the selection has no further effect.
     */
    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // A sender that is not a ServerPlayer ends the queued work here.
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            // Only accept this from the bestowal menu.
            if (!(serverPlayer.containerMenu instanceof BlessingBestowalMenu)) return;
        });
    }
}
