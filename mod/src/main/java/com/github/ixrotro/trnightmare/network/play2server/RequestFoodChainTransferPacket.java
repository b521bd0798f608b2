/*
 * Encodes a subordinate's UUID, a teach flag, a list of skill ids and an int mode into one
 * payload, and decodes them back. readPacket consumes the fields in exactly the order writePacket
 * emits them. handle logs the call at once, then queues the real work for the game thread. There
 * it drops senders that are not a ServerPlayer and forwards every field unchanged, with the sender
 * as owner, to FoodChainServerLogic.executeTransfer. Debug logging at both stages shows whether a
 * request arrived and whether it was rejected.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.menu.logic.FoodChainServerLogic;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.openjdk.nashorn.internal.runtime.logging.Logger;
import org.spongepowered.asm.mixin.Debug;

/**
 * 客户端 → 服务器：食物链技能转移 / 教学请求。
 * <p>
 * 服务器端交由 {@link FoodChainServerLogic} 执行。
 */
@Logger
@Debug
public record RequestFoodChainTransferPacket(
        UUID targetSubordinateUuid,
        boolean teachMode,
        List<ResourceLocation> skillIds,
        int mode
) implements CustomPacketPayload {

    public static final Type<RequestFoodChainTransferPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "food_chain_transfer"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestFoodChainTransferPacket> STREAM_CODEC =
            StreamCodec.of(RequestFoodChainTransferPacket::writePacket, RequestFoodChainTransferPacket::readPacket);

    public void handle(IPayloadContext ctx) {
        // This log runs before the queued task, on the receiving thread. The null check keeps it
        // from throwing when the context carries no player.
        TRNightmare.LOGGER.debug("RequestFoodChainTransferPacket.handle called. ctx.player={}", ctx.player() != null ? ctx.player().getUUID() : null);

        ctx.enqueueWork(() -> {
            Player rawPlayer = ctx.player();
            if (!(rawPlayer instanceof ServerPlayer sp)) {
                TRNightmare.LOGGER.debug("RequestFoodChainTransferPacket.handle: ctx.player is not ServerPlayer");
                return;
            }
            // Logs the whole request, so a debug log shows exactly which owner, subordinate,
            // skills and mode were forwarded.
            TRNightmare.LOGGER.debug("RequestFoodChainTransferPacket: owner={} subordinate={} teach={} skills={} mode={}", sp.getUUID(), targetSubordinateUuid, teachMode, skillIds, mode);
            FoodChainServerLogic.executeTransfer(sp, targetSubordinateUuid, teachMode, skillIds, mode);
        });
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static RequestFoodChainTransferPacket readPacket(RegistryFriendlyByteBuf buf) {
        // readList reads an element count and then decodes that many ResourceLocations; an empty
        // skill list therefore costs only the count.
        return new RequestFoodChainTransferPacket(buf.readUUID(), buf.readBoolean(),
                buf.readList(ResourceLocation.STREAM_CODEC::decode), buf.readInt());
    }

    private static void writePacket(RegistryFriendlyByteBuf buf, RequestFoodChainTransferPacket p) {
        buf.writeUUID(p.targetSubordinateUuid);
        buf.writeBoolean(p.teachMode);
        buf.writeCollection(p.skillIds(), ResourceLocation.STREAM_CODEC::encode);
        // mode is written as a fixed four-byte int, unlike the variable-length menuMode in
        // RequestDesignerMenuPacket. readPacket must therefore use readInt, not readVarInt, or
        // every later byte shifts.
        buf.writeInt(p.mode());
    }
}
