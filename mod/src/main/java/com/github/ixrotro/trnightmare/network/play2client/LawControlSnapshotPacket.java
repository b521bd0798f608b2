/*
 * Sends the law control screen's state to the client as an open flag plus a CompoundTag. handle
 * then gives the decoded record to LawControlScreen.receive on the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.LawControlScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 율법 제어 화면의 상태 스냅샷. 상태는 CompoundTag로 실려 {@link LawControlScreen}에 넘겨진다.
 * 읽은 태그가 없으면 빈 태그로 대신한다.
 */
public record LawControlSnapshotPacket(boolean open, CompoundTag data) implements CustomPacketPayload {

    public static final Type<LawControlSnapshotPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "law_control_snapshot")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LawControlSnapshotPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.open);
                // The tag is written after the boolean, so the reader must read the flag first to
                // stay aligned.
                buf.writeNbt(p.data);
            },
            buf -> {
                boolean open = buf.readBoolean();
                CompoundTag data = buf.readNbt();
                // readNbt yields null when a null tag was written. The null is replaced with an
                // empty tag, so every decoded packet carries a non-null data field.
                return new LawControlSnapshotPacket(open, data == null ? new CompoundTag() : data);
            }
        );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> LawControlScreen.receive(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
