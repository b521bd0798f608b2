/*
 * Passes a rider's action on a Wooden Titan to the server. One varint action code crosses the
 * wire. On the main thread the handler checks that the sender is a server player riding a
 * WoodenTitanEntity before it acts.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.entity.wood.WoodenTitanEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client → server: a Wooden Titan rider action. {@code action} 0 = punch.
 */
public record WoodTitanActionPacket(int action) implements CustomPacketPayload {

    /**
     * This is the only code the handler acts on; any other value is decoded and then does nothing.
     */
    public static final int PUNCH = 0;

    public static final CustomPacketPayload.Type<WoodTitanActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "wood_titan_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WoodTitanActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeVarInt(p.action),
            buf -> new WoodTitanActionPacket(buf.readVarInt()));

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player currentPlayer = ctx.player();
            if (!(currentPlayer instanceof ServerPlayer player)) return;
            // The vehicle is null when the player rides nothing, and that fails the instanceof
            // check below, so a player who is not mounted cannot trigger a punch.
            Entity vehicle = player.getVehicle();
            if (!(vehicle instanceof WoodenTitanEntity titan)) return;
            if (action == PUNCH) titan.requestPunch(player);
        });
    }
}
