/*
 * Lets a client ask the server to add a chosen divine protection skill to the player's Gift skill
 * while the Gift creation menu is open. handle runs on the server thread and goes through a chain
 * of checks, each of which silently ends the request when it fails: a server player, an open
 * GiftCreationMenu, a registered GIFT that is a GiftSkill, a Gift instance the player owns, no
 * cooldown, an id among the menu's allowed options, and an id known to the skill registry. Only
 * when GiftSkill reports that the add succeeded is the menu closed.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.GiftSkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.menu.GiftCreationMenu;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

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
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public class RequestGiftAddDivineProtectionPacket implements CustomPacketPayload {
    /**
     * Payload id under the mod namespace; the network layer uses it to match this payload to its
     * codec and handler.
     */
    public static final Type<RequestGiftAddDivineProtectionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "request_gift_add_divine_protection"));
    /**
     * Only protectionId travels on the wire, so the encoder and decoder each handle one resource
     * location and stay in step.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestGiftAddDivineProtectionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeResourceLocation(packet.protectionId),
            buf -> new RequestGiftAddDivineProtectionPacket(buf.readResourceLocation())
    );

    private final ResourceLocation protectionId;

    public RequestGiftAddDivineProtectionPacket(ResourceLocation protectionId) {
        this.protectionId = protectionId;
    }

    /**
     * enqueueWork moves the checks and the skill change onto the main server thread instead of
     * running them on the network thread.
     */
    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player maybePlayer = ctx.player();
            if (!(maybePlayer instanceof ServerPlayer player)) return;

            // Requests arriving when the player has no Gift creation menu open, for example after
            // closing it, are dropped.
            if (!(player.containerMenu instanceof GiftCreationMenu)) return;

            var giftHolder = (ManasSkill) UniqueSkills.GIFT.get();
            // The registry entry is checked as a GiftSkill because tryAddDivineProtectionSubSkill
            // is an instance method of that class.
            if (!(giftHolder instanceof GiftSkill giftSkill)) return;

            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Optional<ManasSkillInstance> giftOpt = storage.getSkill(giftHolder);
            if (giftOpt.isEmpty()) return;

            ManasSkillInstance giftInstance = giftOpt.get();
            // A Gift instance that reports a cooldown for argument 0 accepts no pick.
            if (giftInstance.onCoolDown(0)) return;

            // The allowed ids are rebuilt on the server from the player's own Gift instance, so an
            // id the menu would not offer is rejected even if the client sends it.
            List<ResourceLocation> allowed = GiftSkill.buildGiftMenuSkillIds(giftInstance);
            if (!allowed.contains(protectionId)) return;

            ManasSkill picked = ManasSkillRegistryCompat.get(protectionId);
            // An id in the allowed list can still fail to resolve in the registry, so the null
            // check stays.
            if (picked == null) return;

            // If the add fails, the menu stays open so the player can pick again.
            if (giftSkill.tryAddDivineProtectionSubSkill(player, giftInstance, picked)) {
                player.closeContainer();
            }
        });
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
