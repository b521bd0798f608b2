/*
 * Ships the whole table of cosmetic definitions, each an id paired with a JSON string, to the
 * client, which passes it to RaceCosmeticsClient.loadDefs on the main thread after decoding. On
 * the wire the table is a VarInt count followed by that many id and JSON string pairs.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** Server to client: the set of available cosmetic definitions (id to JSON). */
public record CosmeticDefsPayload(Map<String, String> defs) implements CustomPacketPayload {

    public static final Type<CosmeticDefsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cosmetic_defs"));

    /**
     * Limit on one JSON value, used by both writer and reader. A longer definition makes writeUtf
     * throw on the server, and the reader refuses one that claims to be longer. Ids keep the
     * buffer's default string limit.
     */
    private static final int MAX_JSON = 262144;

    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticDefsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.defs.size());
                        for (Map.Entry<String, String> e : p.defs.entrySet()) {
                            buf.writeUtf(e.getKey());
                            buf.writeUtf(e.getValue(), MAX_JSON);
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        // LinkedHashMap keeps entries in the order the sender's map iterated them,
                        // and a count of zero yields an empty map.
                        Map<String, String> defs = new LinkedHashMap<>();
                        for (int i = 0; i < n; i++) {
                            defs.put(buf.readUtf(), buf.readUtf(MAX_JSON));
                        }
                        return new CosmeticDefsPayload(defs);
                    });

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> RaceCosmeticsClient.loadDefs(defs));
    }
}
