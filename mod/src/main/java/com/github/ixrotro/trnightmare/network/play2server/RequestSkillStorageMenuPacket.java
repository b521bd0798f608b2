/*
 * Carries a skill storage menu request from client to server: an integer action plus a list of
 * skill ids. The codec writes and reads these in the same order. On receipt, handle moves to the
 * server thread and passes both fields to SkillStorageMenuServerLogic.execute, which decides what
 * the action means.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.logic.SkillStorageMenuServerLogic;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Skill storage menu request: {@link #actionId} selects the action, {@link #skillIds} the skills it applies to.
 */
public record RequestSkillStorageMenuPacket(int actionId, List<ResourceLocation> skillIds) implements CustomPacketPayload {
    public static final Type<RequestSkillStorageMenuPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "skill_storage_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSkillStorageMenuPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The action int is written before the list. The decoder reads it first as
                        // well, so changing the order on only one side would misread every packet.
                        buf.writeInt(p.actionId());
                        buf.writeCollection(p.skillIds(), ResourceLocation.STREAM_CODEC);
                    },
                    buf -> {
                        // The int has to be consumed before readList because the encoder wrote it
                        // first.
                        int action = buf.readInt();
                        return new RequestSkillStorageMenuPacket(action, buf.readList(ResourceLocation.STREAM_CODEC));
                    }
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork runs the body on the server main thread, where player and menu state can be
        // touched. This packet checks nothing but the player type, so any validation of actionId
        // or skillIds happens in execute.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            SkillStorageMenuServerLogic.execute(sp, actionId, skillIds);
        });
    }
}
