/*
 * Asks the client to open the Hero Banner menu and sends the container id, entity id, skill id,
 * page and two size values. STREAM_CODEC writes these six fields in declaration order and reads
 * them back in the same order. handle passes the result to ClientAccess on the client main thread.
 * The field layout matches the True Hero payload, but each has its own type and channel id.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.ClientAccess;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** S → C: opens the Hero Banner menu. */
public record OpenHeroBannerMenuPayload(int containerId, int entityId, ResourceLocation skillId, int page,
                                         int containerSize, int stackSize
) implements CustomPacketPayload {

    public static final Type<OpenHeroBannerMenuPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "open_hero_banner_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHeroBannerMenuPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // VarInts carry no field tags, so the encoder and decoder must list the
                        // fields in the same order.
                        buf.writeVarInt(p.containerId());
                        buf.writeVarInt(p.entityId());
                        ResourceLocation.STREAM_CODEC.encode(buf, p.skillId());
                        buf.writeVarInt(p.page());
                        buf.writeVarInt(p.containerSize());
                        buf.writeVarInt(p.stackSize());
                    },
                    buf -> new OpenHeroBannerMenuPayload(
                            buf.readVarInt(), buf.readVarInt(),
                            ResourceLocation.STREAM_CODEC.decode(buf),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt()
                    )
            );

    public void handle(IPayloadContext ctx) {
        // The call is deferred off the network thread so that client GUI state only changes on the
        // main thread.
        ctx.enqueueWork(() -> ClientAccess.handleOpenHeroBannerMenu(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }
}
