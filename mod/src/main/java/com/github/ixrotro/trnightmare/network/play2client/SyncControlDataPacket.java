/*
 * Sends the receiving player's speed and jump control values as two floats. Those floats are
 * fractions, and the handler stores them in the player's ControlCapability data as rounded whole
 * percentages. STREAM_CODEC is one way to write the packet; the FriendlyByteBuf constructor and
 * toBytes use the same layout, speed then jump.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.capability.ControlCapability;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Syncs the receiving player's speed and jump control values. They travel as
 * fractions and are stored as rounded percentages.
 */
public class SyncControlDataPacket implements CustomPacketPayload {
    public static final Type<SyncControlDataPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "sync_control_data"));

    /**
     * Each float takes four bytes, so the packet body is eight bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncControlDataPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeFloat(p.speed);
                        buf.writeFloat(p.jump);
                    },
                    buf -> new SyncControlDataPacket(buf.readFloat(), buf.readFloat()));

    /**
     * Fractions where 1.0 means 100 percent, as the handler's multiplication by 100 shows.
     */
    private final float speed;
    private final float jump;

    public SyncControlDataPacket(float speed, float jump) {
        this.speed = speed;
        this.jump = jump;
    }

    /**
     * The read order must match toBytes and the codec, or speed and jump swap.
     */
    public SyncControlDataPacket(FriendlyByteBuf buf) {
        this.speed = buf.readFloat();
        this.jump = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(speed);
        buf.writeFloat(jump);
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // ctx.player() is the local player on the client. The update is skipped if that player
            // or its capability data is absent.
            Player p = ctx.player();
            if (p != null) {
                ControlCapability.IControlData d = p.getCapability(ControlCapability.CAPABILITY);
                if (d != null) {
                    // Math.round on a float returns the nearest int with halves rounded up, so
                    // 1.25 becomes 125 and 0.333 becomes 33.
                    d.setSpeedPercent(Math.round(speed * 100));
                    d.setJumpPercent(Math.round(jump * 100));
                }
            }
        });
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
