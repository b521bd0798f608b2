/*
 * Sends a deal-creation draft from the client with one of three actions, save, finalize or clear,
 * and applies it on the server through DealCreationHelper. The codec writes the action as an enum,
 * then the draft as NBT; a null NBT read back is replaced with
 * DealCreationHelper.createEmptyDraft(). Saving and clearing confirm with a chat message, while
 * finalizing closes the open container only when the helper reports a positive stored count.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record RequestDealCreationPacket(Action action, CompoundTag draft) implements CustomPacketPayload {
    /**
     * Sent by writeEnum, which encodes the constant's ordinal, so reordering these constants
     * changes what a sent value means.
     */
    public enum Action {
        SAVE,
        FINALIZE,
        CLEAR
    }

    public static final CustomPacketPayload.Type<RequestDealCreationPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "deal_creation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDealCreationPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeEnum(packet.action());
                        buf.writeNbt(packet.draft());
                    },
                    buf -> new RequestDealCreationPacket(
                            buf.readEnum(Action.class),
                            Objects.requireNonNullElse(buf.readNbt(), DealCreationHelper.createEmptyDraft())
                    )
            );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            if (action == Action.SAVE) {
                DealCreationHelper.replaceDraft(serverPlayer, draft);
                // §a colours the message green using Minecraft's formatting codes; §e in the CLEAR
                // branch gives yellow.
                serverPlayer.sendSystemMessage(Component.literal("§a[Deal Create] Draft saved."));
                return;
            }

            if (action == Action.FINALIZE) {
                int stored = DealCreationHelper.storeAndFinalizeDraft(serverPlayer, draft);
                // A stored count of zero or less leaves the menu open: 0 keeps the screen up,
                // while 3 closes it.
                if (stored > 0) {
                    serverPlayer.closeContainer();
                }
                return;
            }

            if (action == Action.CLEAR) {
                // CLEAR ignores the draft carried by the packet and passes only the player to the
                // helper.
                DealCreationHelper.clearDraft(serverPlayer);
                serverPlayer.sendSystemMessage(Component.literal("§e[Deal Create] Draft cleared."));
            }
        });
    }
}
