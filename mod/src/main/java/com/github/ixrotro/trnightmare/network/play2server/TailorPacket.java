/*
 * Carries a colour change for one channel of an equipped item. The codec bounds the lengths of the
 * slot and channel names. On the server thread the handler turns the slot name into an
 * EquipmentSlot and gives everything to Tailoring.apply, or stops early when the sender is not a
 * server player or the slot name is unknown.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.gear.Tailoring;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client → server: set the colour of one channel of the item in {@code slot}, or reset it when
 * {@code reset} is true. Handled by {@link Tailoring#apply}.
 */
public record TailorPacket(String slot, String channel, int rgb, boolean reset) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TailorPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "tailor"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TailorPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Field order here must match the reader below, and writeUtf and readUtf refuse
                // strings longer than 16 or 32 characters, which caps what a client can send.
                buf.writeUtf(p.slot, 16);
                buf.writeUtf(p.channel, 32);
                buf.writeInt(p.rgb);
                buf.writeBoolean(p.reset);
            },
            buf -> new TailorPacket(buf.readUtf(16), buf.readUtf(32), buf.readInt(), buf.readBoolean()));

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (!(p instanceof ServerPlayer sp)) return;
            EquipmentSlot eq;
            // An unknown slot name, such as a misspelling of "head", makes byName throw, and the
            // packet is then dropped with no change.
            try { eq = EquipmentSlot.byName(slot); }
            catch (IllegalArgumentException ignored) { return; }
            Tailoring.apply(sp, eq, channel, rgb, reset);
        });
    }
}
