/*
 * One packet type drives all Orpheus client effects, with kind choosing the cue. Server code calls
 * send to broadcast a cue around a point, stop to cancel one, or openMenu to reach a single
 * player. Each of these builds the full twelve-field record, which the codec writes in order.
 * Fields a cue does not use are still sent, filled with copies of the origin or with zeros. On the
 * client, handle forwards the record to OrpheusClient on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.OrpheusClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record OrpheusFxPacket(int entityId, int kind, int life,
                              double x, double y, double z,
                              double tx, double ty, double tz,
                              float size, float power, long seed) implements CustomPacketPayload {

    // kind encoding
    public static final int STOP     = 0;
    /**
     * Kinds are plain ints on the wire, so client and server must agree on these numbers.
     * Renumbering one changes which effect an existing packet triggers.
     */
    public static final int BLAST    = 1;
    public static final int REQUIEM  = 2;
    public static final int ORCHESTRA = 3;
    public static final int CHARGE   = 4;
    public static final int BURST    = 5;
    public static final int SHATTER  = 6;
    public static final int MENU     = 7;   // open the GUI (sent to a single player)

    /**
     * This is the minimum broadcast radius in blocks; send widens it for large effects.
     */
    private static final double RANGE = 96.0;

    public static final Type<OrpheusFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "orpheus_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OrpheusFxPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The decoder reads these twelve values in exactly this order and with the same
                // widths (VarInt, double, float, long).
                buf.writeVarInt(p.entityId);
                buf.writeVarInt(p.kind);
                buf.writeVarInt(p.life);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeDouble(p.tx);
                buf.writeDouble(p.ty);
                buf.writeDouble(p.tz);
                buf.writeFloat(p.size);
                buf.writeFloat(p.power);
                buf.writeLong(p.seed);
            },
            buf -> new OrpheusFxPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readLong())
    );

    /** Sends an effect cue to players near {@code at}; the range grows with {@code size}. */
    public static void send(ServerLevel level, int entityId, int kind, int life,
                            Vec3 at, Vec3 to, float size, float power) {
        // Passing null excludes no player, so everyone within the radius receives the cue. The
        // radius is max(96, size*4): size 10 gives 40, so 96 is used, while size 50 gives 200. One
        // seed is drawn per call, so every recipient gets the same seed.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z,
                Math.max(RANGE, size * 4.0D),
                new OrpheusFxPacket(entityId, kind, life,
                        at.x, at.y, at.z, to.x, to.y, to.z,
                        size, power, level.getRandom().nextLong()));
    }

    /** Sends a STOP cue; the kind to stop is carried in the power field. */
    public static void stop(ServerLevel level, Entity entity, int kind) {
        Vec3 at = entity.position();
        // The kind to cancel is widened to a float and placed in power: stop(level, e, REQUIEM)
        // sends power 2.0. Size 1 keeps the radius at the 96 minimum, and the target equals the
        // origin.
        send(level, entity.getId(), STOP, 1, at, at, 1.0F, kind);
    }

    /**
     * Opens the Orpheus GUI on the given player's client.
     */
    public static void openMenu(ServerPlayer player) {
        // The cue goes to this player only, with the player's own id as the entity id. Positions,
        // size, power and seed are all zero.
        PacketDistributor.sendToPlayer(player, new OrpheusFxPacket(player.getId(), MENU, 1,
                0, 0, 0, 0, 0, 0, 0f, 0f, 0L));
    }

    public void handle(IPayloadContext ctx) {
        // Handling runs on the client main thread, not the network thread.
        ctx.enqueueWork(() -> OrpheusClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
