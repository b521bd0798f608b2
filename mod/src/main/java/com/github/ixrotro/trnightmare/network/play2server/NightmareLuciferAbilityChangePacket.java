/*
 * Carries a client request to flip one copied sub-skill that sits under a holder skill. The codec
 * writes parent, skill and then mode as a var-int. handle runs on the main thread, resolves both
 * ids in the skill registry and finds the sender's holder instance and its sub-instance for the
 * copied skill. It then asks LuciferNodensCopyHelper whether the flip is allowed before it runs
 * the toggle hook, stores the new state and marks both instances dirty.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client → server: toggles a skill copied into Lucifer (or Arroganz, Nodens) on or off. {@code parent} is
 * the copy holder's id, {@code skill} the copied skill's id and {@code mode} the copied mode.
 */
public record NightmareLuciferAbilityChangePacket(ResourceLocation parent, ResourceLocation skill, int mode)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<NightmareLuciferAbilityChangePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "lucifer_ability_change"));

    /**
     * Reading must follow the write order of two resource locations and then a var-int, or the
     * fields land in the wrong components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NightmareLuciferAbilityChangePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeResourceLocation(p.parent);
                buf.writeResourceLocation(p.skill);
                buf.writeVarInt(p.mode);
            },
            buf -> new NightmareLuciferAbilityChangePacket(buf.readResourceLocation(), buf.readResourceLocation(), buf.readVarInt()));

    /**
     * Builds the same record as the canonical constructor and adds nothing else.
     */
    public static NightmareLuciferAbilityChangePacket toggleCopiedAbilityPacket(ResourceLocation parent, ResourceLocation skill, int mode) {
        return new NightmareLuciferAbilityChangePacket(parent, skill, mode);
    }

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void handle(IPayloadContext ctx) {
        // The work is deferred onto the main server thread, so skill state is never touched from
        // the network thread.
        ctx.enqueueWork(() -> {
            // A context player that is not a ServerPlayer ends the request without any reply.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ManasSkill holderSkill = SkillAPI.getSkillRegistry().get(parent);
            ManasSkill copied = SkillAPI.getSkillRegistry().get(skill);
            // Either id may be missing from the registry; the request is then dropped silently.
            if (holderSkill == null || copied == null) return;
            // If the sender does not hold the holder skill, the Optional is empty and nothing
            // happens.
            SkillAPI.getSkillsFrom(player).getSkill(holderSkill).ifPresent(holder -> {
                ManasSkillInstance sub = holder.getSubInstances().get(copied);
                if (sub == null) return;
                // The requested state is the inverse of the current one, so a sub-skill that is
                // toggled on turns activating false and goes through onToggleOff.
                boolean activating = !sub.isToggled();
                if (!LuciferNodensCopyHelper.canToggleCopiedSubSkill(holder, player, copied, activating)) {
                    Component reason = LuciferNodensCopyHelper.getCopiedToggleFailureMessage(holder, player, copied, activating);
                    // A refusal that comes with no message fails silently; the true flag shows the
                    // reason on the action bar rather than in chat.
                    if (reason != null) player.displayClientMessage(reason, true);
                    return;
                }
                // The hook runs before setToggled, so inside onToggleOn or onToggleOff isToggled
                // still reports the old state.
                if (activating) sub.onToggleOn(player);
                else sub.onToggleOff(player);
                sub.setToggled(activating);
                // Both the sub-instance and its holder are flagged as changed, because the
                // sub-instance lives inside the holder.
                sub.markDirty();
                holder.markDirty();
            });
        });
    }
}
