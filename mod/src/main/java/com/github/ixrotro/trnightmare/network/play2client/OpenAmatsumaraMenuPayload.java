/*
 * Carries what a client needs to open one of several server-driven container menus, with the
 * MenuType tag choosing which. The server builds the record and STREAM_CODEC writes its seven
 * fields in a fixed order. On arrival, handle passes the decoded record to ClientAccess on the
 * client's main thread.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.client.ClientAccess;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S → C: opens a container GUI on the client.
 */
public record OpenAmatsumaraMenuPayload(
        MenuType menuType,
        int containerId,
        int entityId,
        ResourceLocation skillId,
        int page,
        int containerSize,
        int stackSize
) implements CustomPacketPayload {

    public static final Type<OpenAmatsumaraMenuPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "open_amatsumara_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenAmatsumaraMenuPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The decoder below reads the same seven fields in exactly this order.
                        // Adding, removing or reordering a write without mirroring it there shifts
                        // every later field.
                        buf.writeEnum(p.menuType());
                        buf.writeVarInt(p.containerId());
                        buf.writeVarInt(p.entityId());
                        // The skill id travels as a resource location, not as a number.
                        ResourceLocation.STREAM_CODEC.encode(buf, p.skillId());
                        buf.writeVarInt(p.page());
                        buf.writeVarInt(p.containerSize());
                        buf.writeVarInt(p.stackSize());
                    },
                    buf -> new OpenAmatsumaraMenuPayload(
                            buf.readEnum(MenuType.class),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            ResourceLocation.STREAM_CODEC.decode(buf),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt()
                    )
            );

    public void handle(IPayloadContext ctx) {
        // enqueueWork moves the call off the network thread onto the client main thread, where
        // screens and menus may be changed.
        ctx.enqueueWork(() -> ClientAccess.handleOpenAmatsumaraMenu(this));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * writeEnum sends the constant's ordinal, so inserting or reordering constants changes which
     * menu an existing number opens. New constants belong at the end, and client and server must
     * share the same list.
     */
    public enum MenuType {
        KILN,
        STORAGE,
        ENCHANTING,
        SKILL_ENGRAVING,
        SMITHING,
        REFINING,
        REPEAT_CRAFTING,
        FORGE
    }
}
