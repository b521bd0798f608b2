/*
 * Sends a racial progression request with an action code, a tree id and a node id from client to
 * server. The handler passes the whole payload, not its separate fields, to
 * RacialProgressionService.handle on the main thread for server players.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Client → server intent: open the tree view or buy a node. */
public record RacialProgressionActionPayload(int action, String tree, String node) implements CustomPacketPayload {
    /**
     * OPEN and PURCHASE are the only codes defined here. The decoder accepts any int and leaves
     * other values to the service.
     */
    public static final int OPEN = 0;
    public static final int PURCHASE = 1;

    public static final CustomPacketPayload.Type<RacialProgressionActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "racial_progression_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RacialProgressionActionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.action);
                        // The tree id is capped at 256 characters and the node at 128, with the
                        // same caps on read. Exceeding either makes encoding or decoding fail.
                        buf.writeUtf(p.tree, 256);
                        buf.writeUtf(p.node, 128);
                    },
                    buf -> new RacialProgressionActionPayload(buf.readVarInt(), buf.readUtf(256), buf.readUtf(128))
            );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player playerEntity = ctx.player();
            if (playerEntity instanceof ServerPlayer player) {
                // Passing this record gives the service access to action, tree and node through
                // the record accessors.
                RacialProgressionService.handle(player, this);
            }
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
