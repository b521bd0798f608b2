/*
 * Lets a client choose a divine protection sub-skill from the blessing creation menu and has the
 * server add it to the player's Astraea gift. The payload is one resource location written and
 * read with the buffer's resource-location methods. handle runs a chain of guards, each returning
 * silently: a ServerPlayer with a BlessingCreationMenu open, a registered Astraea entry that is an
 * AstraeaSkill, a held gift instance that is not on cooldown, an id offered by that instance's
 * gift menu, and a registry entry for the id. Only when the add succeeds is the menu closed.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstraeaSkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.menu.BlessingCreationMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client requests adding a divine protection sub-skill. The ID is passed as a skill resource location; the server validates
 * the Astraea gift exists and is off cooldown before delegating to {@link AstraeaSkill#tryAddDivineProtectionSubSkill}.
 */
public class RequestAstraeaAddBlessingPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestAstraeaAddBlessingPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "request_astraea_add_divine_protection"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestAstraeaAddBlessingPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeResourceLocation(p.protectionId),
                    buf -> new RequestAstraeaAddBlessingPacket(buf.readResourceLocation())
            );

    /**
     * Id of the sub-skill the client picked; it is matched against the gift menu's offered ids
     * before any lookup.
     */
    private final ResourceLocation protectionId;

    public RequestAstraeaAddBlessingPacket(ResourceLocation protectionId) {
        this.protectionId = protectionId;
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            if (!(serverPlayer.containerMenu instanceof BlessingCreationMenu)) return;

            ManasSkill giftHolder = UltimateSkills.ASTRAEA.get();
            // The pattern match yields the AstraeaSkill needed for tryAddDivineProtectionSubSkill;
            // if the registered entry is some other ManasSkill, the request is dropped.
            if (!(giftHolder instanceof AstraeaSkill giftSkill)) return;

            SkillStorage storage = SkillAPI.getSkillsFrom(serverPlayer);
            // A player without the Astraea gift gets an empty Optional and the request ends here.
            Optional<ManasSkillInstance> giftOpt = storage.getSkill(giftHolder);
            if (giftOpt.isEmpty()) return;
            ManasSkillInstance giftInstance = giftOpt.get();
            if (giftInstance.onCoolDown(0)) return;

            // Only ids that buildGiftMenuSkillIds2 lists for this gift instance get past this
            // point; any other id the client sends is dropped.
            if (!AstraeaSkill.buildGiftMenuSkillIds2(giftInstance).contains(protectionId)) return;

            ManasSkill picked = ManasSkillRegistryCompat.get(protectionId);
            if (picked == null) return;

            // The container closes only when the add reports success; on failure the menu stays
            // open for another choice.
            if (giftSkill.tryAddDivineProtectionSubSkill(serverPlayer, giftInstance, picked)) {
                serverPlayer.closeContainer();
            }
        });
    }
}
