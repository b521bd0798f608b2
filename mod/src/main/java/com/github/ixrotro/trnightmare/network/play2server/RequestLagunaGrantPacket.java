/*
 * Lets the holder of a Laguna Child skill replace another player's divine protections. The payload
 * travels as a UUID followed by an id list, through either STREAM_CODEC or the paired
 * FriendlyByteBuf constructor and toBytes. handle checks, in order, the target, the sender's
 * skill, the list size and at least one valid id. Only then does it strip the target's
 * protections, grant the valid choices, tell the sender, play a sound and sync the target. Each
 * failed check stops the request before the target is touched.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LagunaChildSkill;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client-to-server request carrying a target player and the selected protection ids.
 *
 * <p>The target player must be online and the sender must hold Laguna Child: the target's divine
 * protections are replaced by the chosen ones, at most 3, or 5 once Laguna Child is mastered.
 */
public class RequestLagunaGrantPacket implements CustomPacketPayload {
    /**
     * Channel id under the trnightmare namespace; it must match on both client and server.
     */
    public static final Type<RequestLagunaGrantPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "request_laguna_grant"));

    /**
     * Wire layout is the UUID, then a length-prefixed list of ids. toBytes and the FriendlyByteBuf
     * constructor write and read the same layout and must stay in step with this codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestLagunaGrantPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeUUID(packet.targetUUID);
                buf.writeCollection(packet.selectedProtections, (b, id) -> b.writeResourceLocation(id));
            },
            buf -> new RequestLagunaGrantPacket(
                    buf.readUUID(),
                    buf.readList((b) -> b.readResourceLocation())
            )
    );

    /**
     * Identifies the target, whose lookup is limited to players online on the sender's server.
     */
    private final java.util.UUID targetUUID;
    /**
     * May carry duplicates or unknown ids; handle rejects an empty list and one longer than the
     * cap, and it reports each unusable id.
     */
    private final java.util.List<ResourceLocation> selectedProtections;

    /**
     * Reads in the same order that toBytes writes: the UUID first, then the list.
     */
    public RequestLagunaGrantPacket(FriendlyByteBuf buf) {
        this.targetUUID = buf.readUUID();
        this.selectedProtections = buf.readList((b) -> b.readResourceLocation());
    }

    public RequestLagunaGrantPacket(java.util.UUID targetUUID, java.util.List<ResourceLocation> selectedProtections) {
        this.targetUUID = targetUUID;
        this.selectedProtections = selectedProtections;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUUID(this.targetUUID);
        buf.writeCollection(this.selectedProtections, (b, id) -> b.writeResourceLocation(id));
    }

    public void handle(IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer) ctx.player();
            // Guards only against there being no player on the context.
            if (sender == null) return;

            // Looks only among players currently online on this server. An offline or unknown UUID
            // gets a red action-bar message, because the true flag shows it as an overlay rather
            // than in chat.
            ServerPlayer target = sender.getServer().getPlayerList().getPlayer(this.targetUUID);
            if (target == null) {
                sender.displayClientMessage(Component.literal("Could not find target player.").withStyle(ChatFormatting.RED), true);
                return;
            }

            // The Laguna Child check is made against the sender, not the target.
            Optional<ManasSkillInstance> optionalLagunaSkill = SkillAPI.getSkillsFrom(sender).getSkill(UltimateSkills.LAGUNA_CHILD.get());
            if (optionalLagunaSkill.isEmpty()) {
                sender.displayClientMessage(Component.translatable("trnightmare.skill.laguna.error.no_laguna").withStyle(ChatFormatting.RED), true);
                return;
            }

            // Mastery raises the number of protections that may be chosen
            int maxAllowed = optionalLagunaSkill.get().isMastered(sender) ? 5 : 3;
            // An empty list also fails here with the too_many message; for example, four ids from
            // an unmastered holder gives 4 > 3 and is rejected.
            if (selectedProtections.isEmpty() || selectedProtections.size() > maxAllowed) {
                sender.displayClientMessage(Component.translatable("trnightmare.skill.laguna.error.too_many", maxAllowed).withStyle(ChatFormatting.RED), true);
                return;
            }

            // One valid id is enough to go on, so the loop stops at the first match; invalid ids
            // are reported later, while granting.
            boolean anyValid = false;
            for (ResourceLocation protectionId : selectedProtections) {
                ManasSkill candidate = SkillAPI.getSkillRegistry().get(protectionId);
                if (candidate != null && LagunaChildSkill.isDivineProtection(candidate)) {
                    anyValid = true;
                    break;
                }
            }
            if (!anyValid) {
                sender.displayClientMessage(Component.literal("No valid divine protection selected.").withStyle(ChatFormatting.RED), true);
                return;
            }

            // The target's own skill storage receives both the removals and the grants.
            SkillStorage skillStorage = SkillAPI.getSkillsFrom(target);
            // Iterating over a copy lets forgetSkill change the learned-skill collection without
            // disturbing this loop.
            for (ManasSkillInstance learnedSkill : new ArrayList<>(skillStorage.getLearnedSkills())) {
                // Every divine protection the target has learned is removed, whatever its source.
                if (LagunaChildSkill.isDivineProtection(learnedSkill.getSkill())) {
                    skillStorage.forgetSkill(learnedSkill.getSkill());
                }
            }

            // Ids are granted in list order; for example, [valid, bogus] still grants the valid
            // one and reports the bogus one here.
            for (ResourceLocation protectionId : selectedProtections) {
                ManasSkill grantedSkill = SkillAPI.getSkillRegistry().get(protectionId);
                if (grantedSkill != null && LagunaChildSkill.isDivineProtection(grantedSkill)) {
                    // Each grant starts from a fresh default instance, so no state carries over
                    // from a protection forgotten above.
                    ManasSkillInstance instance = grantedSkill.createDefaultInstance();
                    instance.setRemoveTime(-2);
                    instance.getOrCreateTag().putBoolean("LagunaSkill", true);
                    skillStorage.learnSkill(instance);
                } else {
                    sender.displayClientMessage(Component.literal("Unknown skill: " + protectionId).withStyle(ChatFormatting.RED), true);
                }
            }

            // The false flag sends this success message to chat, unlike the action-bar errors.
            sender.displayClientMessage(Component.translatable("trnightmare.skill.laguna.granted").withStyle(ChatFormatting.GOLD), false);
            // A null player argument plays the sound at the sender's position to everyone in
            // range, the sender included.
            sender.level().playSound(null, sender.getX(), sender.getY(), sender.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Runs after all removals and grants, so the target is synced once with the final set.
            TensuraSkillCompat.sync(target);
        });
    }

    @Override
    @NotNull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
