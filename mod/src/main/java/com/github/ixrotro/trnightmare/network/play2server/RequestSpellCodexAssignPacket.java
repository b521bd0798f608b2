/*
 * Sends the client's final spell choice from the spell codex menu to the server. The codec allows
 * at most three entries in the list. handle applies the choice only while the player still has a
 * SpellCodexMenu open and SpellCodexHelper grants codex authority. A successful assign closes the
 * menu.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.feature.mysticism.SpellCodexHelper;
import com.github.ixrotro.trnightmare.menu.SpellCodexMenu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Finish a {@linkplain com.github.ixrotro.trnightmare.menu.SpellCodexMenu} pick: up to 3 spell {@link ResourceLocation}s.
 */
public record RequestSpellCodexAssignPacket(List<ResourceLocation> spells) implements CustomPacketPayload {

    public static final Type<RequestSpellCodexAssignPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "spell_codex_assign"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSpellCodexAssignPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list(3)), RequestSpellCodexAssignPacket::spells,
                    RequestSpellCodexAssignPacket::new);

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The checks run in order: menu type, then authority, then the assignment itself. A
            // player who has closed the codex or has no authority cannot change spells through
            // this packet.
            if (!(player.containerMenu instanceof SpellCodexMenu)) return;
            if (!SpellCodexHelper.hasCodexAuthority(player)) return;
            // Only a true result closes the container; on false the menu stays open.
            if (SpellCodexHelper.assign(player, spells)) {
                player.closeContainer();
            }
        });
    }
}
