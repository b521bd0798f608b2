/*
 * Bundles the state behind CosmeticScreen into one server-to-client payload and, once decoded,
 * calls CosmeticScreen.receive with it on the client's main thread. The codec writes eleven fields
 * in declaration order: booleans as single bytes, ints and int arrays as VarInts, the notice as a
 * string, the race as NBT, and the eligible ids as a count followed by the strings. The decoder
 * reads them back in exactly that order into locals before building the record, so adding,
 * removing or reordering a field means changing both lambdas together.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.screen.CosmeticScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server to client: everything the cosmetic screen shows in one packet - the stat values, the race
 * state, the eligible ids and the per-stat gates. A missing race tag arrives as an empty one.
 */
public record CosmeticSnapshotPacket(boolean open, int[] values, int clan, boolean royal, boolean chimera,
                                     int looks, int union, String notice, CompoundTag race,
                                     List<String> eligible, int[] gates)
        implements CustomPacketPayload {

    public static final Type<CosmeticSnapshotPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cosmetic_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticSnapshotPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBoolean(p.open);
                        buf.writeVarIntArray(p.values);
                        buf.writeVarInt(p.clan);
                        buf.writeBoolean(p.royal);
                        buf.writeBoolean(p.chimera);
                        buf.writeVarInt(p.looks);
                        buf.writeVarInt(p.union);
                        buf.writeUtf(p.notice);
                        buf.writeNbt(p.race);
                        // A list has no single buffer call here, so its size goes first. The
                        // reader sizes its ArrayList from that count, and zero gives an empty
                        // list.
                        buf.writeVarInt(p.eligible.size());
                        for (String id : p.eligible) buf.writeUtf(id);
                        buf.writeVarIntArray(p.gates);
                    },
                    buf -> {
                        boolean open = buf.readBoolean();
                        int[] values = buf.readVarIntArray();
                        int clan = buf.readVarInt();
                        boolean royal = buf.readBoolean();
                        boolean chimera = buf.readBoolean();
                        int looks = buf.readVarInt();
                        int union = buf.readVarInt();
                        String notice = buf.readUtf();
                        CompoundTag race = buf.readNbt();
                        int n = buf.readVarInt();
                        List<String> eligible = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) eligible.add(buf.readUtf());
                        int[] gates = buf.readVarIntArray();
                        return new CosmeticSnapshotPacket(open, values, clan, royal, chimera, looks, union,
                                notice, race == null ? new CompoundTag() : race, eligible, gates);
                    });

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the screen update to the client main thread, because payload handling
     * starts on the network thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> CosmeticScreen.receive(this));
    }
}
