/*
 * Carries a snapshot of stored trace rows and the screen's view state from server to client, where
 * the packet is handed to the trace storage screen on the main thread. The codec writes four
 * header fields, then a row count, then each row's five fields, and the reader consumes them in
 * that same order. Any new field must go into both lambdas at the same position. Both sides cap
 * the row count at MAX_ROWS.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.TraceStorageScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 詠唱記録画面用スナップショット。受信後は {@link TraceStorageScreen#receive} へ渡される。
 */
public record TraceStorageSnapshotPacket(boolean open, String selected, int maxLevel,
                                         int capacity, List<Row> rows) implements CustomPacketPayload {

    /**
     * The encoder and decoder share this cap: the writer sends at most this many rows and
     * announces the capped count, so a list of 5000 rows arrives as its first 4096.
     */
    private static final int MAX_ROWS = 4096;   // 受信側で読み込む行数の上限

    public static final Type<TraceStorageSnapshotPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "trace_storage_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TraceStorageSnapshotPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeBoolean(packet.open);
                        buf.writeUtf(packet.selected);
                        buf.writeVarInt(packet.maxLevel);
                        buf.writeVarInt(packet.capacity);
                        // The count is fixed before the loop and written as the prefix, so the
                        // announced length and the rows that follow always match.
                        int count = Math.min(packet.rows.size(), MAX_ROWS);
                        buf.writeVarInt(count);
                        for (Row row : packet.rows.subList(0, count)) {
                            buf.writeUtf(row.key());
                            // OPTIONAL_STREAM_CODEC also accepts an empty stack, so a row with no
                            // item can still be encoded.
                            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, row.stack());
                            buf.writeVarInt(row.level());
                            buf.writeVarInt(row.times());
                            buf.writeDouble(row.cost());
                        }
                    },
                    buf -> {
                        boolean open = buf.readBoolean();
                        String selected = buf.readUtf();
                        int maxLevel = buf.readVarInt();
                        int capacity = buf.readVarInt();
                        int count = Math.min(buf.readVarInt(), MAX_ROWS);
                        // The list is presized to the already capped count.
                        List<Row> rows = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            String key = buf.readUtf();
                            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                            int level = buf.readVarInt();
                            int times = buf.readVarInt();
                            double cost = buf.readDouble();
                            rows.add(new Row(key, stack, level, times, cost));
                        }
                        return new TraceStorageSnapshotPacket(open, selected, maxLevel, capacity, rows);
                    }
            );

    /**
     * 1件の詠唱記録の表示に必要な値。
     */
    public record Row(String key, ItemStack stack, int level, int times, double cost) {
    }

    public void handle(IPayloadContext ctx) {
        // The screen update is deferred onto the main thread through enqueueWork, because payload
        // handlers are not run on it.
        ctx.enqueueWork(() -> TraceStorageScreen.receive(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
