/*
 * Carries a client request to create, update or delete a fusion profile and applies it on the
 * receiving side. The static factories build the packet from a FusionDraft, or from a profile id
 * alone for delete, and the codec writes every field in one fixed order. The handler runs on the
 * main game thread. It requires a server player with the fusion menu open, resolves the holder
 * skill from that menu's snapshot, rebuilds the draft from the packet fields and dispatches on the
 * action to ManufacturerFusionHelper. The outcome becomes a coloured action-bar message, and a
 * success reopens the menu.
 */
package com.github.ixrotro.trnightmare.network.play2server;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.github.ixrotro.trnightmare.menu.ManufacturerFusionMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ManufacturerFusionActionPacket(
        ManufacturerFusionActionPacket.Action action,
        UUID profileId,
        String name,
        ResourceLocation spellId,
        int spellMode,
        int damageBoostTier,
        int castTimeReductionSeconds,
        boolean halveCooldown,
        ManufacturerFusionHelper.DamageAddition addition
) implements CustomPacketPayload {
    /**
     * A create request has no profile yet, but the codec always writes a UUID, so this fixed value
     * fills the slot. The CREATE branch in handle never reads profileId.
     */
    private static final UUID NO_PROFILE = new UUID(0L, 0L);
    /**
     * Delete packets carry no draft, but writeResourceLocation still needs a non-null id, so this
     * fills spellId.
     */
    private static final ResourceLocation NO_SPELL =
            ResourceLocation.fromNamespaceAndPath("minecraft", "empty");
    public static final CustomPacketPayload.Type<ManufacturerFusionActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "manufacturer_fusion_action"));
    /**
     * The write and read lambdas must list the fields in the same order and with the same types.
     * Changing one side without the other shifts every later field. The name is capped at 32
     * characters on both sides, and a longer name makes encoding or decoding fail instead of being
     * cut short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ManufacturerFusionActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> {
                        buffer.writeEnum(packet.action());
                        buffer.writeUUID(packet.profileId());
                        buffer.writeUtf(packet.name(), 32);
                        buffer.writeResourceLocation(packet.spellId());
                        buffer.writeVarInt(packet.spellMode());
                        buffer.writeVarInt(packet.damageBoostTier());
                        buffer.writeVarInt(packet.castTimeReductionSeconds());
                        buffer.writeBoolean(packet.halveCooldown());
                        // writeEnum sends the constant's ordinal, so both ends must declare
                        // DamageAddition and Action in the same order. An ordinal outside the
                        // enum's range fails when it is read.
                        buffer.writeEnum(packet.addition());
                    },
                    buffer -> new ManufacturerFusionActionPacket(
                            buffer.readEnum(Action.class),
                            buffer.readUUID(),
                            buffer.readUtf(32),
                            buffer.readResourceLocation(),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readBoolean(),
                            buffer.readEnum(ManufacturerFusionHelper.DamageAddition.class)
                    )
            );

    public static ManufacturerFusionActionPacket create(ManufacturerFusionHelper.FusionDraft draft) {
        return fromDraft(Action.CREATE, NO_PROFILE, draft);
    }

    public static ManufacturerFusionActionPacket update(UUID profileId, ManufacturerFusionHelper.FusionDraft draft) {
        return fromDraft(Action.UPDATE, profileId, draft);
    }

    /**
     * The unused fields get neutral fillers: an empty name, NO_SPELL, zeros, false and NONE. This
     * keeps the codec free of null checks.
     */
    public static ManufacturerFusionActionPacket delete(UUID profileId) {
        return new ManufacturerFusionActionPacket(
                Action.DELETE, profileId, "", NO_SPELL, 0, 0, 0, false,
                ManufacturerFusionHelper.DamageAddition.NONE);
    }

    private static ManufacturerFusionActionPacket fromDraft(
            Action action, UUID profileId, ManufacturerFusionHelper.FusionDraft draft) {
        return new ManufacturerFusionActionPacket(
                action, profileId, draft.name(), draft.spellId(), draft.spellMode(),
                draft.damageBoostTier(), draft.castTimeReductionSeconds(),
                draft.halveCooldown(), draft.addition());
    }

    /**
     * All checks and the profile change are queued through enqueueWork, so they run on the main
     * game thread rather than the network thread.
     */
    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            Player playerEntity = context.player();
            if (!(playerEntity instanceof ServerPlayer player)) {
                return;
            }
            // A request is accepted only while the sender has this fusion menu open. Otherwise a
            // red invalid_context message is shown and nothing changes.
            if (!(player.containerMenu instanceof ManufacturerFusionMenu)) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.menu.manufacturer_fusion.result.invalid_context").withStyle(ChatFormatting.RED), true);
                return;
            }
            ManufacturerFusionMenu menu = (ManufacturerFusionMenu) player.containerMenu;

            // The holder skill id is taken from the open menu's snapshot, not from the packet. A
            // missing registry entry, or a player who lacks that skill, leaves manufacturer null
            // and is reported as not_manufacturer.
            ManasSkill holderSkill = SkillAPI.getSkillRegistry().get(menu.snapshot().holderSkillId());
            ManasSkillInstance manufacturer = holderSkill == null ? null
                    : SkillAPI.getSkillsFrom(player).getSkill(holderSkill).orElse(null);
            if (manufacturer == null || !ManufacturerFusionHelper.isFusionHolder(manufacturer.getSkill())) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.menu.manufacturer_fusion.result.not_manufacturer").withStyle(ChatFormatting.RED), true);
                return;
            }

            // The draft is built for every action. For DELETE it holds only the filler values that
            // delete() wrote.
            ManufacturerFusionHelper.FusionDraft draft = new ManufacturerFusionHelper.FusionDraft(name, spellId,
                    spellMode, damageBoostTier, castTimeReductionSeconds, halveCooldown, addition);
            // The switch covers all three Action constants with no default, so a new constant must
            // get a case here.
            ManufacturerFusionHelper.OperationResult outcome = switch (action) {
                case CREATE -> ManufacturerFusionHelper.createProfile(player, manufacturer, draft);
                case UPDATE -> ManufacturerFusionHelper.updateProfile(player, manufacturer, profileId, draft);
                case DELETE -> ManufacturerFusionHelper.deleteProfile(player, manufacturer, profileId);
            };

            // The result constant's name is lower-cased with Locale.ROOT to form the translation
            // key, so a constant such as SOME_RESULT maps to "...result.some_result" whatever the
            // server's locale. The colour comes from success(), not from the result name.
            player.displayClientMessage(Component.translatable(
                            "trnightmare.menu.manufacturer_fusion.result." + outcome.result().name().toLowerCase(Locale.ROOT))
                    .withStyle(outcome.success() ? ChatFormatting.GREEN : ChatFormatting.RED), true);
            // Only a successful change reopens the menu for the same manufacturer skill. After a
            // failure the current screen stays as it was.
            if (outcome.success()) {
                ManufacturerFusionMenu.open(player, manufacturer);
            }
        });
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * These constants travel as ordinals, so their order is part of the wire format.
     */
    public enum Action {
        CREATE,
        UPDATE,
        DELETE
    }
}
