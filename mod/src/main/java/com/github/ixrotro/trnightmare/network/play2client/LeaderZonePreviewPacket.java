/*
 * Sends a list of zone previews to the client. Each zone has a center block, half size, group
 * number, selected flag and an optional stockpile position. The codec writes a count followed by
 * each zone's fields in a fixed order, and handle passes the decoded packet to LeaderZoneClient on
 * the main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.event.LeaderZoneClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 구역 미리보기 목록. 각 구역의 비축 위치는 없을 수 있다.
 */
public record LeaderZonePreviewPacket(List<Zone> zones) implements CustomPacketPayload {

    public static final Type<LeaderZonePreviewPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("trnightmare", "leader_zone_preview")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LeaderZonePreviewPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                // The count prefix tells the reader how many zone entries follow. An empty list
                // writes just a zero and decodes to an empty list.
                buf.writeVarInt(p.zones.size());
                for (Zone zone : p.zones) {
                    buf.writeBlockPos(zone.center());
                    buf.writeVarInt(zone.halfSize());
                    buf.writeVarInt(zone.group());
                    buf.writeBoolean(zone.selected());
                    // A presence flag comes before the optional position. A zone without a
                    // stockpile writes false and no BlockPos, so its entry is one BlockPos shorter
                    // than a zone that has one.
                    buf.writeBoolean(zone.stockpile() != null);
                    if (zone.stockpile() != null) buf.writeBlockPos(zone.stockpile());
                }
            },
            buf -> {
                int size = buf.readVarInt();
                List<Zone> zones = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    BlockPos center = buf.readBlockPos();
                    int halfSize = buf.readVarInt();
                    int group = buf.readVarInt();
                    boolean selected = buf.readBoolean();
                    BlockPos stockpile = buf.readBoolean() ? buf.readBlockPos() : null;
                    zones.add(new Zone(center, halfSize, group, selected, stockpile));
                }
                return new LeaderZonePreviewPacket(zones);
            }
        );

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> LeaderZoneClient.handle(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One zone entry. stockpile is null when the zone has none, which matches a false presence
     * flag on the wire.
     */
    public record Zone(BlockPos center, int halfSize, int group, boolean selected, @Nullable BlockPos stockpile) {}
}
