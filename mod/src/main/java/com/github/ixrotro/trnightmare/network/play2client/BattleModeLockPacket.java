/*
 * Tells the client whether the battle-mode camera is locked and, if so, to which entity. lock and
 * unlock build the two shapes, and handle hands the whole packet to BattleModeCameraHandler.onSync
 * through enqueueWork.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.BattleModeCameraHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record BattleModeLockPacket(boolean locked, int entityId) implements CustomPacketPayload {
    public static final Type<BattleModeLockPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "battle_mode_lock"));

    // The entity id is only on the wire while locked; unlocked reads back as -1.
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleModeLockPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeBoolean(pkt.locked());
                        // A locked packet is one byte plus a varint, while an unlocked one is just
                        // the boolean byte. The reader relies on the boolean coming first to know
                        // whether an id follows.
                        if (pkt.locked()) buf.writeVarInt(pkt.entityId());
                    },
                    buf -> {
                        boolean locked = buf.readBoolean();
                        // An id given with locked false is dropped on the wire. For example, new
                        // BattleModeLockPacket(false, 7) arrives as (false, -1), which is the same
                        // value unlock() builds.
                        return new BattleModeLockPacket(locked, locked ? buf.readVarInt() : -1);
                    }
            );

    public static BattleModeLockPacket lock(int entityId) { return new BattleModeLockPacket(true, entityId); }
    public static BattleModeLockPacket unlock() { return new BattleModeLockPacket(false, -1); }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> BattleModeCameraHandler.onSync(this));
    }
}
