/*
 * Carries one skill id from the client and, on the server, attaches that skill to the player's
 * Gift skill as a Divine Protection sub-skill. The codec writes and reads only the id, so the
 * server rebuilds every other fact from the player's own state. handle queues its work onto the
 * main thread, then drops the request silently unless the player has a GiftCreationMenu open,
 * holds a Gift instance that is off cooldown, and picked an id from the list the Gift menu offers.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.main.uniques.GiftSkill;
import com.github.ixrotro.trnightmare.menu.GiftCreationMenu;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;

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

/**
 * Gift&rsquo;s gift menu: player picks one Divine Protection entry to attach as a sub-skill.
 */
public class RequestGiftAddDivineProtectionPacket implements CustomPacketPayload {
    public static final Type<RequestGiftAddDivineProtectionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "request_gift_add_divine_protection"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestGiftAddDivineProtectionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeResourceLocation(packet.protectionId),
            buf -> new RequestGiftAddDivineProtectionPacket(buf.readResourceLocation())
    );

    private final ResourceLocation protectionId;

    public RequestGiftAddDivineProtectionPacket(ResourceLocation protectionId) {
        this.protectionId = protectionId;
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player candidate = ctx.player();
            if (candidate instanceof ServerPlayer player) {
                if (!(player.containerMenu instanceof GiftCreationMenu)) {
                    return;
                }
                ManasSkill giftHolder = UniqueSkills.GIFT.get();
                if (!(giftHolder instanceof GiftSkill giftSkill)) {
                    return;
                }
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                Optional<ManasSkillInstance> giftOpt = storage.getSkill(giftHolder);
                if (giftOpt.isEmpty()) {
                    return;
                }
                ManasSkillInstance giftInstance = giftOpt.get();
                // A Gift still on cooldown rejects the pick, with no reply sent to the client.
                if (giftInstance.onCoolDown(0)) {
                    return;
                }
                // Rebuilding the allowed ids from the server-side Gift instance rejects any id the
                // menu would not list for this player.
                List<ResourceLocation> allowed = GiftSkill.buildGiftMenuSkillIds(giftInstance);
                if (!allowed.contains(protectionId)) {
                    return;
                }
                // An id can pass the allowed check yet not resolve to a registered skill; null
                // ends the request.
                ManasSkill picked = ManasSkillRegistryCompat.get(protectionId);
                if (picked == null) {
                    return;
                }
                // The container closes only when the add succeeds; on a false result the menu
                // stays open.
                if (giftSkill.tryAddDivineProtectionSubSkill(player, giftInstance, picked)) {
                    player.closeContainer();
                }
            }
        });
    }

    @Override
    @NotNull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
