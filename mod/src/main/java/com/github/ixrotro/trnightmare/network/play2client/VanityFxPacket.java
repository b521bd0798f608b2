/*
 * Syncs a Vanity effect anchored to one living entity. Only the entity id, effect kind, lifetime,
 * size and a seed travel over the network, and the client handler draws the effect on the main
 * thread. The two send overloads are the server entry points, and the shorter one uses the
 * entity's height as the size.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.VanityClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * ヴァニティの演出同期。クライアント側({@code VanityClient})が演出を描く。
 */
public record VanityFxPacket(int entityId, int kind, int life, float size, long seed) implements CustomPacketPayload {

    /**
     * Effect kinds for the kind field; the client handler interprets them.
     */
    public static final int INJECT = 0;
    public static final int PUSHBACK = 1;
    public static final int BACKFIRE = 2;
    public static final int PURGE = 3;
    public static final int END = 4;
    public static final int RADIANT = 5;
    public static final int MIRROR = 6;
    public static final int CORRUPT = 7;
    public static final int COLLAPSE = 8;
    public static final int MANIFEST = 9;

    private static final double RANGE = 96.0;

    public static final Type<VanityFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "vanity_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VanityFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.life);
                buf.writeFloat(p.size);
                buf.writeLong(p.seed);
            },
            buf -> new VanityFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readFloat(), buf.readLong())
    );

    public static void send(LivingEntity entity, int kind, int life) {
        // Defaults the size to the bounding-box height, so a 1.8-block-tall entity sends size 1.8.
        send(entity, kind, life, entity.getBbHeight());
    }

    public static void send(LivingEntity entity, int kind, int life, float size) {
        // On a client-side level nothing is sent, so calling this from shared code does nothing
        // outside the server.
        if (!(entity.level() instanceof ServerLevel level)) return;
        // The radius is the larger of RANGE and three times the size, e.g. size 40 gives 120
        // blocks; passing null excludes no player.
        PacketDistributor.sendToPlayersNear(level, null, entity.getX(), entity.getY(), entity.getZ(),
                Math.max(RANGE, size * 3.0),
                new VanityFxPacket(entity.getId(), kind, life, size, level.getRandom().nextLong()));
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> VanityClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
