/*
 * Syncs an entity's take-over appearance to the client as a flat int array and a soul type string.
 * The encoder writes the entity id, the array length, each int and then the string; the decoder
 * reads them in the same order. Handling queues TakeOverLookState.onSync with the three values on
 * the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.TakeOverLookState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 夺舍外观同步（S2C）：实体 id、扁平 int 数组形式的外观数据与灵魂类型。
 */
public record TakeOverLookPayload(int entityId, int[] look, String soulType) implements CustomPacketPayload {
    public static final Type<TakeOverLookPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "take_over_look"));

    /**
     * Limits the size of the array that decoding allocates, so a large length read from the buffer
     * cannot force a large allocation.
     */
    private static final int MAX_ENTRIES = 256; // 读取时 look 数组长度上限

    public static final StreamCodec<RegistryFriendlyByteBuf, TakeOverLookPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.entityId());
                        // The explicit length tells the reader how many fixed four-byte ints come
                        // before the string.
                        buf.writeVarInt(pkt.look().length);
                        for (int v : pkt.look()) buf.writeInt(v);
                        // Both sides use a 256 limit for the string, and readUtf rejects anything
                        // longer.
                        buf.writeUtf(pkt.soulType(), 256);
                    },
                    (buf) -> {
                        int entityId = buf.readVarInt();
                        // The length is clamped to 0..256: a negative count gives an empty array,
                        // and a count of 300 reads only 256 ints.
                        int len = Math.min(MAX_ENTRIES, Math.max(0, buf.readVarInt()));
                        int[] look = new int[len];
                        for (int i = 0; i < len; i++) look[i] = buf.readInt();
                        String soulType = buf.readUtf(256);
                        return new TakeOverLookPayload(entityId, look, soulType);
                    });

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(final IPayloadContext context) {
        context.enqueueWork(() ->
                TakeOverLookState.onSync(this.entityId, this.look, this.soulType));
    }
}
