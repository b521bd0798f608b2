/*
 * Server-to-client payload with two float factors that the client stores in the local player's
 * control capability as whole percentages. STREAM_CODEC and the toBytes/buffer-constructor pair
 * share one layout, speed then jump, each a 4-byte float.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.capability.ControlCapability;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public class SyncControlDataPacket implements CustomPacketPayload {
    public static final Type<SyncControlDataPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "sync_control_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncControlDataPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeFloat(p.speed);
        buf.writeFloat(p.jump);
    }, (buf) -> new SyncControlDataPacket(buf.readFloat(), buf.readFloat()));

    private final float speed;
    private final float jump;

    public SyncControlDataPacket(float speed, float jump) {
        this.speed = speed;
        this.jump = jump;
    }

    public SyncControlDataPacket(FriendlyByteBuf buf) {
        this.speed = buf.readFloat();
        this.jump = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(this.speed);
        buf.writeFloat(this.jump);
    }

    public void handle(IPayloadContext ctx) {
        // Deferred to the client's main thread before the Minecraft player and its capability are
        // read.
        ctx.enqueueWork(() -> {
            LocalPlayer p = Minecraft.getInstance().player;
            // The values are dropped when no local player exists.
            if (p == null) return;
            ControlCapability.IControlData d = (ControlCapability.IControlData) p.getCapability(ControlCapability.CAPABILITY);
            // A null capability lookup also drops the values.
            if (d != null) {
                // Factors become rounded percentages: speed 0.756 gives Math.round(75.6) = 76, and
                // jump 1.0 gives 100.
                d.setSpeedPercent(Math.round(this.speed * 100.0F));
                d.setJumpPercent(Math.round(this.jump * 100.0F));
            }
        });
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
