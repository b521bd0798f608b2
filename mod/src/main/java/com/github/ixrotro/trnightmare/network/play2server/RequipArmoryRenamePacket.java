/*
 * Renames one loadout of the Requip Armory menu the player has open. The codec writes the
 * container id, the loadout index and a name of at most 64 characters. On the server thread,
 * handle applies the rename only when the open menu is a RequipArmoryMenu with a matching
 * containerId that is still valid for the player, and the index is in range.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.RequipArmoryMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Rename a loadout in the open Requip Armory menu.
 */
public record RequipArmoryRenamePacket(int containerId, int loadout, String name)
        implements CustomPacketPayload {

    public static final Type<RequipArmoryRenamePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "requip_armory_rename"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequipArmoryRenamePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.containerId);
                        buf.writeVarInt(p.loadout);
                        // writeUtf and readUtf enforce the 64-character cap: a longer name throws
                        // during encode or decode instead of being truncated.
                        buf.writeUtf(p.name, 64);
                    },
                    buf -> new RequipArmoryRenamePacket(buf.readVarInt(), buf.readVarInt(), buf.readUtf(64)));

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            AbstractContainerMenu menu = player.containerMenu;
            if (!(menu instanceof RequipArmoryMenu armory)) return;
            // A packet built for an earlier menu carries that menu's container id, so it is
            // dropped instead of renaming loadouts in whatever armory is open now.
            if (armory.containerId != containerId) return;
            if (!armory.stillValid(player)) return;
            // Valid indexes are 0 to 4, one for each of five loadouts; for example, 5 or -1
            // returns without any change.
            if (loadout < 0 || loadout >= 5) return;
            armory.rename(player, loadout, name);
        });
    }
}
