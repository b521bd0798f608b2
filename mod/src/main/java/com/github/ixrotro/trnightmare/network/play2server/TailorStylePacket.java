/*
 * Sends one tailor-editor style change to the server. The codec writes the slot name (at most 16
 * characters), the option name (at most 32) and the choice as a VarInt. On the server thread,
 * handle turns the slot name into an EquipmentSlot and passes slot, option and choice to
 * Tailoring.applyStyle. An unrecognised slot name ends the handler before any style is applied.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.gear.Tailoring;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * A tailor-editor option change: {@code slot} (equipment slot name), {@code option}, and the new {@code choice}.
 */
public record TailorStylePacket(String slot, String option, int choice) implements CustomPacketPayload {

    public static final Type<TailorStylePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "tailor_style"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TailorStylePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The 16 and 32 limits are enforced by writeUtf and readUtf, so a longer
                        // slot or option string throws instead of being cut.
                        buf.writeUtf(p.slot, 16);
                        buf.writeUtf(p.option, 32);
                        buf.writeVarInt(p.choice);
                    },
                    buf -> new TailorStylePacket(buf.readUtf(16), buf.readUtf(32), buf.readVarInt())
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            EquipmentSlot equipmentSlot;
            try {
                // EquipmentSlot.byName matches a slot's serialized name, such as "head" or
                // "chest", and throws IllegalArgumentException for any other string.
                equipmentSlot = EquipmentSlot.byName(slot);
            } catch (IllegalArgumentException e) {
                return; // unknown slot name from the client
            }
            // option and choice are not checked here; applyStyle receives them exactly as the
            // client sent them.
            Tailoring.applyStyle(player, equipmentSlot, option, choice);
        });
    }
}
