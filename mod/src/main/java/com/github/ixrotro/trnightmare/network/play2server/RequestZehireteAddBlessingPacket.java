/*
 * Creates a Zehirete blessing from the protection skill the client picked in the blessing creation
 * menu. The codec sends a single resource location. On the server thread, handle first requires a
 * BlessingCreationMenu to be open. It then requires the player to own the registered Zehirete
 * skill with that skill off cooldown, and the id to appear in the list buildZehireteMenuSkillIds
 * builds for this player. Only then does it resolve the id through ManasSkillRegistryCompat and
 * call tryCreateZehireteBlessingSkill. The menu closes only when creation succeeds.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ZehireteSkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.menu.BlessingCreationMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server-validates the picked protection against {@link ZehireteSkill#buildZehireteMenuSkillIds} before creating the blessing.
 */
public class RequestZehireteAddBlessingPacket implements CustomPacketPayload {

    public static final Type<RequestZehireteAddBlessingPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "request_zehirete_add_blessing"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestZehireteAddBlessingPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeResourceLocation(p.protectionId),
                    buf -> new RequestZehireteAddBlessingPacket(buf.readResourceLocation()));

    /**
     * Id of the chosen protection skill as sent by the client; handle uses it only after it passes
     * the allowed-list check.
     */
    private final ResourceLocation protectionId;

    public RequestZehireteAddBlessingPacket(ResourceLocation protectionId) {
        this.protectionId = protectionId;
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.containerMenu instanceof BlessingCreationMenu)) return;
            ManasSkill holder = UltimateSkills.ZEHIRETE.get();
            // The registry entry must be a ZehireteSkill, because creation is an instance method
            // on it; any other type ends the handler.
            if (!(holder instanceof ZehireteSkill zehirete)) return;
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            // The player must own the skill. The instance z holds this player's state, which both
            // the cooldown check and the allowed list read.
            Optional<ManasSkillInstance> zOpt = storage.getSkill(holder);
            if (zOpt.isEmpty()) return;
            ManasSkillInstance z = zOpt.get();
            if (z.onCoolDown(0)) return;
            // The allowed list is rebuilt here from the player's current state. An id the client
            // was never offered, or no longer qualifies for, is rejected by the contains check
            // below.
            List<ResourceLocation> allowed = ZehireteSkill.buildZehireteMenuSkillIds(player, z);
            if (!allowed.contains(protectionId)) return;
            ManasSkill picked = ManasSkillRegistryCompat.get(protectionId);
            // An allowed id can still fail to resolve in the registry; lookup then yields null and
            // nothing is created.
            if (picked == null) return;
            if (zehirete.tryCreateZehireteBlessingSkill(player, z, picked)) {
                player.closeContainer();
            }
        });
    }
}
