/*
 * Carries one Spellcraft hub or editor action to the server. It holds an action code, an index, a
 * node string of up to 64 characters and an NBT design. The codec writes the four fields in that
 * order and reads them back the same way. handle runs on the server thread and passes the whole
 * payload to SpellcraftService.handle, which interprets the fields for the given action.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client → server actions for the Spellcraft hub and editor; {@code action} is one of the constants below.
 * A missing {@code design} is decoded as an empty tag.
 */
public record SpellcraftActionPayload(int action, int index, String node, CompoundTag design)
        implements CustomPacketPayload {

    /**
     * The action codes run without gaps from 0 to 7. The codec accepts any int, so a value outside
     * this range still reaches SpellcraftService.
     */
    public static final int SAVE = 0;
    public static final int DELETE = 1;
    public static final int UNLOCK = 2;
    public static final int BOOKMARK = 3;
    public static final int PATH = 4;
    public static final int UNBIND = 5;
    public static final int SCROLL = 6;
    public static final int SIGNATURE = 7;

    public static final Type<SpellcraftActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "spellcraft_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellcraftActionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.action);
                        buf.writeVarInt(p.index);
                        // node is capped at 64 characters; a longer string throws when encoding or
                        // decoding.
                        buf.writeUtf(p.node, 64);
                        // writeNbt accepts null and writes an empty marker that readNbt turns back
                        // into null. The decoder below replaces that null, so the handler never
                        // sees a null design from the network.
                        buf.writeNbt(p.design);
                    },
                    buf -> {
                        int action = buf.readVarInt();
                        int index = buf.readVarInt();
                        String node = buf.readUtf(64);
                        CompoundTag design = buf.readNbt();
                        // index and node are passed through without checks, whatever the action.
                        return new SpellcraftActionPayload(action, index, node,
                                design == null ? new CompoundTag() : design);
                    }
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            SpellcraftService.handle(player, this);
        });
    }
}
