/*
 * Sends a Vanity skill action to the server as a varint code plus an NBT compound of parameters.
 * On the main thread the handler forwards both to VanityActions.handle for the sending server
 * player.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityActions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Client → server: a Vanity skill action, handled by {@link VanityActions};
 *  {@code data} carries the action's parameters. */
public record VanityActionPacket(int action, CompoundTag data) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VanityActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "vanity_action"));

    /**
     * The action code goes first, then the tag, and the reader takes them in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VanityActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.action); buf.writeNbt(p.data); },
            buf -> {
                int action = buf.readVarInt();
                CompoundTag data = buf.readNbt();
                // readNbt can yield null, so an empty compound is used in its place and the
                // handler always gets a non-null tag to read parameters from.
                return new VanityActionPacket(action, data == null ? new CompoundTag() : data);
            });

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            // Any context player that is not a ServerPlayer skips the call, and nothing is sent
            // back.
            if (p instanceof ServerPlayer sp) VanityActions.handle(sp, action, data);
        });
    }
}
