/*
 * Carries a client's skill-menu request to the server: which ability's menu, which mode, and which
 * skill it concerns. STREAM_CODEC pairs writePacket with readPacket, and both must visit
 * abilityId, menuMode and skillId in the same order. handle then moves to the game thread and
 * resolves abilityId through the skill registry. It passes the sending player, the resolved
 * ability, the mode and the skill id to SkillMenuServerLogic.execute.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.menu.logic.SkillMenuServerLogic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record RequestDesignerMenuPacket(
        ResourceLocation abilityId, int menuMode, ResourceLocation skillId) implements CustomPacketPayload {

    /**
     * type() returns this id so the network layer can match incoming payloads of this kind to this
     * record and its codec.
     */
    public static final Type<RequestDesignerMenuPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "designer_skill_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDesignerMenuPacket> STREAM_CODEC =
            StreamCodec.of(RequestDesignerMenuPacket::writePacket, RequestDesignerMenuPacket::readPacket);

    public void handle(IPayloadContext ctx) {
        // The work is queued rather than run inline so the registry lookup and the menu logic run
        // on the game thread instead of the network thread.
        ctx.enqueueWork(() -> {
            Player rawPlayer = ctx.player();
            // Contexts whose player is not a ServerPlayer end the request with no effect.
            if (!(rawPlayer instanceof ServerPlayer sp)) return;
            ManasSkill ability = SkillAPI.getSkillRegistry().get(abilityId);
            // An abilityId missing from the skill registry drops the request silently; menuMode
            // and skillId are passed on without any check here.
            if (ability == null) return;
            SkillMenuServerLogic.execute(sp, ability, menuMode, skillId);
        });
    }

    @NotNull @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Reads back in write order: a ResourceLocation, a variable-length int, then a second
     * ResourceLocation. For example, a menuMode of 2 occupies a single byte on the wire.
     */
    private static RequestDesignerMenuPacket readPacket(RegistryFriendlyByteBuf buf) {
        return new RequestDesignerMenuPacket(
                ResourceLocation.STREAM_CODEC.decode(buf),
                buf.readVarInt(),
                ResourceLocation.STREAM_CODEC.decode(buf));
    }

    private static void writePacket(RegistryFriendlyByteBuf buf, RequestDesignerMenuPacket p) {
        ResourceLocation.STREAM_CODEC.encode(buf, p.abilityId());
        buf.writeVarInt(p.menuMode());
        ResourceLocation.STREAM_CODEC.encode(buf, p.skillId());
    }
}
