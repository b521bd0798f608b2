package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.ShadowDragonMagicClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Shadow dragon fx feed (s2c). Two flavours share one packet: one-shots broadcast to nearby players
 * (roar, slash, wings, dive, crash, grief and the rest), and entity-scoped {@code STATE} packets sent to
 * trackers and the entity itself, carrying the state bits in {@code duration}.
 */
public record ShadowDragonFxPacket(int kind, int casterId, int targetId, Vec3 start, Vec3 end,
                                   int duration, float value, long seed) implements CustomPacketPayload {

    // entity state feed
    public static final int STATE = 0;

    // one-shots
    public static final int ROAR = 1, SLASH = 2, WINGS = 3, DIVE = 4, CRASH = 5, GRIEF = 6,
            CLONE_STRIKE = 7, MERGE = 8, FINALE = 9, DODGE = 10, FEED = 11;

    // entity state bits
    public static final int STATE_DRIVE = 1, STATE_FORCE = 2;

    /**
     * Broadcast radius in blocks around the send() position for one-shots; STATE packets go by
     * entity tracking instead and ignore it.
     */
    private static final double RANGE = 160.0;

    public static final Type<ShadowDragonFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "shadow_dragon_fx"));

    /**
     * Writer and reader must list the fields in the same order; adding or reordering a field means
     * changing both lambdas together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShadowDragonFxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.casterId);
                        buf.writeVarInt(p.targetId);
                        buf.writeVec3(p.start);
                        buf.writeVec3(p.end);
                        buf.writeVarInt(p.duration);
                        buf.writeFloat(p.value);
                        buf.writeLong(p.seed);
                    },
                    buf -> new ShadowDragonFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVec3(), buf.readVec3(), buf.readVarInt(), buf.readFloat(), buf.readLong()));

    public static void send(ServerLevel level, Vec3 at, ShadowDragonFxPacket packet) {
        // A null excluded player means nobody in range is skipped, so the caster receives its own
        // one-shot too.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, packet);
    }

    /** Entity state feed: sends the state bits to the entity's trackers and the entity itself. */
    public static void state(LivingEntity entity, int bits) {
        // Only the server sends; called on a client level this does nothing.
        if (entity.level() instanceof ServerLevel) {
            // For STATE the bits travel in duration; targetId -1, zero vectors, value and seed
            // carry nothing.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new ShadowDragonFxPacket(
                    STATE, entity.getId(), -1, Vec3.ZERO, Vec3.ZERO, bits, 0f, 0L));
        }
    }

    public void handle(IPayloadContext ctx) {
        // Runs the client handler on the main thread rather than the network thread.
        ctx.enqueueWork(() -> ShadowDragonMagicClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
