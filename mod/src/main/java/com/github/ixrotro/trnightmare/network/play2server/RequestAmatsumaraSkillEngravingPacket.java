/*
 * Asks the server to change the engraving in an open Amatsumara skill-engraving menu, carrying a
 * skill id and an adding flag that the menu's applyEngraving receives. The id is encoded with
 * ResourceLocation's stream codec, followed by a boolean. The server acts only while the player's
 * open container is an AmatsumaraSkillEngravingMenu; it applies the change through that menu and
 * then has the menu rebuild its list of engravable skills.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.AmatsumaraSkillEngravingMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record RequestAmatsumaraSkillEngravingPacket(ResourceLocation skillId, boolean adding) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestAmatsumaraSkillEngravingPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "amatsumara_skill_engraving")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestAmatsumaraSkillEngravingPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        // Field order must match the decoder below: id first, then the flag.
                        ResourceLocation.STREAM_CODEC.encode(buf, packet.skillId());
                        buf.writeBoolean(packet.adding());
                    },
                    buf -> new RequestAmatsumaraSkillEngravingPacket(
                            ResourceLocation.STREAM_CODEC.decode(buf),
                            buf.readBoolean()
                    )
            );

    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof AmatsumaraSkillEngravingMenu menu) {
                menu.applyEngraving(skillId, adding);
                // Runs after applyEngraving so the rebuilt list reflects the change just made.
                menu.refreshEngravableSkills();
            }
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
