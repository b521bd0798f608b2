/*
 * Carries a menu mode and a list of skill ids from the client to the server. On the server thread
 * it passes them unchanged to ShubSkillMenuServerLogic.execute, and only for server players. The
 * packet checks neither the mode nor the list's size or contents, so those checks are left to that
 * logic.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.logic.ShubSkillMenuServerLogic;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * skillIds may hold any number of entries, including none or duplicates. The decoded list is
 * passed on exactly as received.
 */
public record RequestShubSkillMenuPacket(int menuMode, List<ResourceLocation> skillIds) implements CustomPacketPayload {
    public static final Type<RequestShubSkillMenuPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "shub_skill_menu"));
    /**
     * The mode is a var int. The list is a var int count followed by that many resource locations,
     * so an empty list is just a zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestShubSkillMenuPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeVarInt(packet.menuMode());
                        buf.writeCollection(packet.skillIds(), ResourceLocation.STREAM_CODEC::encode);
                    },
                    buf -> new RequestShubSkillMenuPacket(
                            buf.readVarInt(),
                            buf.readList(ResourceLocation.STREAM_CODEC::decode)
                    )
            );

    /**
     * The work is queued onto the server thread; a context player that is not a ServerPlayer
     * causes nothing to run.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player maybePlayer = ctx.player();
            if (maybePlayer instanceof ServerPlayer sp) {
                ShubSkillMenuServerLogic.execute(sp, menuMode, skillIds);
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
