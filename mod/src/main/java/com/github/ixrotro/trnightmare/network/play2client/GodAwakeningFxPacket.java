/*
 * Broadcasts a god awakening effect to players near a server player. send builds the packet from
 * that player's current position and entity id, PacketDistributor delivers it by distance, and
 * handle passes the decoded record to GodAwakeningClient on the client thread. encode and decode
 * handle kind, userId, pos and seed in the same fixed order.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.GodAwakeningClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server -> client: a god awakening ({@link #HOLY} or {@link #EVIL}) happened at
 * {@code pos}. Sent to every player within {@code RANGE}; each client plays the
 * effect itself.
 */
public record GodAwakeningFxPacket(int kind, int userId, Vec3 pos, long seed)
        implements CustomPacketPayload {

    /**
     * Kind codes written as a VarInt; neither send nor the codec checks the value, so any int
     * passed as kind reaches the client unchanged.
     */
    public static final int HOLY = 0;
    public static final int EVIL = 1;

    /**
     * Radius in blocks, measured from the sending player's position.
     */
    private static final double RANGE = 160.0;

    public static final Type<GodAwakeningFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "god_awakening_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GodAwakeningFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

    public static void send(ServerPlayer player, int kind) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        // Passing null as the excluded player means nobody in range is skipped, the sender
        // included. The seed is id * 31 + game time, computed in long, e.g. id 5 at game time 1000
        // gives 1155, so every receiver gets the same value for one event.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE,
                new GodAwakeningFxPacket(kind, player.getId(), at,
                        player.getId() * 31L + level.getGameTime()));
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> GodAwakeningClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reads the fields in exactly the order encode writes them; reordering one side only would
     * shift every later field.
     */
    private static GodAwakeningFxPacket decode(RegistryFriendlyByteBuf buf) {
        return new GodAwakeningFxPacket(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVec3(),
                buf.readLong());
    }

    private static void encode(RegistryFriendlyByteBuf buf, GodAwakeningFxPacket p) {
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.userId);
        buf.writeVec3(p.pos);
        buf.writeLong(p.seed);
    }
}
