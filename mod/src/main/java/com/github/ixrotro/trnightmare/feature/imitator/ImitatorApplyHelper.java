/*
 * Turns a server player into a disguise described by an ImitatorRecord and undoes it. apply
 * refreshes the record from a live target and checks the EP gate for player records. It then
 * clears any earlier disguise and applies either a player skin or an entity shape. After that it
 * adds race mimicry, temporary skill grants, the identity state, presence tracking and the
 * active-record flag, and sends a sync packet to the player and trackers. The overloads differ in
 * how the EP ratio is supplied, message display, session restore, Artist versus Imitator grants
 * and an optional skill filter. revert clears the same state and reports whether an identity was
 * active.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import com.github.ixrotro.trnightmare.ability.skill.unique.LordOfMagewolvesHelper;
import com.github.ixrotro.trnightmare.compat.nightmareutils.ImitatorMimicryCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.ImitatorIdentitySyncPayload;

import dev.shadowako.nightmareutils.mimicry.MimicryAnalysisService;
import dev.shadowako.nightmareutils.mimicry.MimicryAttributeHelper;
import dev.shadowako.nightmareutils.mimicry.MimicryRaceHelper;
import dev.shadowako.nightmareutils.morph.MimicShapeLoader;
import dev.shadowako.nightmareutils.morph.MimicShapeService;
import dev.shadowako.nightmareutils.morph.MimicSkinService;

import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.entity.variant.DirewolfVariant;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Shared identity morph application for Imitator and Artist skills. */
public final class ImitatorApplyHelper {
    private ImitatorApplyHelper() {
    }

    /**
     * Config form with the message shown and a full revert before applying.
     */
    public static boolean apply(ServerPlayer player,
                                ImitatorRecord record,
                                NightmareUniqueSkillConfig.Imitator cfg) {
        return apply(player, record, cfg, true, false);
    }

    /**
     * Ratio form with the message shown, no session restore and Imitator skill grants.
     */
    public static boolean apply(ServerPlayer player,
                                ImitatorRecord record,
                                double epGateRatio) {
        return apply(player, record, epGateRatio, true, false, false);
    }

    /**
     * Same as the ratio form, but the caller chooses whether ArtistSkillGrantHelper does the
     * grants.
     */
    public static boolean apply(ServerPlayer player,
                                ImitatorRecord record,
                                double epGateRatio,
                                boolean useArtistGrant) {
        return apply(player, record, epGateRatio, true, false, useArtistGrant);
    }

    public static boolean apply(ServerPlayer player,
                                ImitatorRecord record,
                                double epGateRatio,
                                boolean showMessage,
                                boolean restoringSession) {
        return apply(player, record, epGateRatio, showMessage, restoringSession, false);
    }

    /**
     * Returns false with no change when the player or record is null or the EP gate fails. A
     * failed skin or shape also returns false, but only after the earlier disguise has already
     * been cleared.
     */
    public static boolean apply(ServerPlayer player,
                                ImitatorRecord record,
                                double epGateRatio,
                                boolean showMessage,
                                boolean restoringSession,
                                boolean useArtistGrant) {
        if (player == null || record == null) {
            return false;
        }

        // The refreshed record replaces the argument; every later step, including the stored key,
        // uses it.
        record = ImitatorDisguiseHelper.refreshFromLiveTarget(player, record);

        // Only player records are gated, so for an entity record the ratio has no effect.
        if ("player".equals(record.kind) && !passesEpGate(player, record, epGateRatio)) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.ep_gate"), true);
            return false;
        }

        // When restoring, only the mechanical disguise is cleared; otherwise fully revert first.
        if (restoringSession) {
            clearMechanicalDisguise(player);
        } else {
            // Passing false keeps a "reverted" message from appearing right before the "applied"
            // one.
            revert(player, false);
        }
        // Resolved before the new disguise is applied; it is null for entity records and offline
        // targets, and race mimicry receives it as the live source.
        LivingEntity liveSource = resolveLiveSource(player, record);

        boolean applied = switch (record.kind) {
            case "player" -> applyPlayer(player, record);
            case "entity" -> applyEntity(player, record);
            // Any kind other than "player" or "entity" fails the apply.
            default -> false;
        };
        if (!applied) {
            return false;
        }

        ImitatorDisguiseHelper.applyRaceMimic(player, record, liveSource);

        // Chooses which helper grants and marks the temporary skills for this disguise.
        if (useArtistGrant) {
            ArtistSkillGrantHelper.grantTemporary(player, record);
        } else {
            ImitatorSkillGrantHelper.grantTemporary(player, record);
        }
        ImitatorIdentityState.apply(player, record);
        ImitatorPresenceTracker.registerImitation(player, record);
        // revert treats this flag as an active identity even when ImitatorIdentityState reports
        // inactive.
        player.getPersistentData().putString(TAG_ACTIVE_RECORD, record.key);

        // Sent after the identity state is written, so the payload carries the new spoof values.
        syncIdentity(player);
        // A fresh apply runs the tracker's applied handler; a restored session only re-hides the
        // player from the tab list when the stored state asks for it.
        if (!restoringSession) {
            ImitatorPresenceTracker.onApplied(player, record);
        } else if (ImitatorIdentityState.read(player).hideFromTab()) {
            ImitatorPresenceTracker.hideFromTabList(player);
        }
        if (showMessage) {
            player.displayClientMessage(Component.translatable(
                "trnightmare.imitator.applied",
                record.displayName(player.registryAccess())
            ), false);
        }
        return true;
    }

    public static boolean apply(ServerPlayer player,
                                ImitatorRecord record,
                                NightmareUniqueSkillConfig.Imitator cfg,
                                boolean showMessage,
                                boolean restoringSession) {
        return apply(player, record, cfg, showMessage, restoringSession, null);
    }

    /**
     * Config form with an optional filter, and Imitator grants in every case.
     */
    public static boolean apply(ServerPlayer player,
                                ImitatorRecord record,
                                NightmareUniqueSkillConfig.Imitator cfg,
                                boolean showMessage,
                                boolean restoringSession,
                                @Nullable Predicate<ResourceLocation> skillGrantFilter) {
        if (player == null || record == null) {
            return false;
        }

        record = ImitatorDisguiseHelper.refreshFromLiveTarget(player, record);
        if (skillGrantFilter != null) {
            // Ids matching the filter are removed from the refreshed record's skill list before
            // the gate and every later step, so they are never granted.
            record.skillIds.removeIf(skillGrantFilter);
        }

        // The same comparison as the ratio form, using cfg.epGateRatio.
        if ("player".equals(record.kind) && !passesEpGate(player, record, cfg)) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.ep_gate"), true);
            return false;
        }

        if (restoringSession) {
            clearMechanicalDisguise(player);
        } else {
            revert(player, false);
        }
        LivingEntity liveSource = resolveLiveSource(player, record);

        boolean applied = switch (record.kind) {
            case "player" -> applyPlayer(player, record);
            case "entity" -> applyEntity(player, record);
            default -> false;
        };
        if (!applied) {
            return false;
        }

        ImitatorDisguiseHelper.applyRaceMimic(player, record, liveSource);
        ImitatorSkillGrantHelper.grantTemporary(player, record);
        ImitatorIdentityState.apply(player, record);
        ImitatorPresenceTracker.registerImitation(player, record);
        player.getPersistentData().putString(TAG_ACTIVE_RECORD, record.key);

        syncIdentity(player);
        if (!restoringSession) {
            ImitatorPresenceTracker.onApplied(player, record);
        } else if (ImitatorIdentityState.read(player).hideFromTab()) {
            ImitatorPresenceTracker.hideFromTabList(player);
        }
        if (showMessage) {
            player.displayClientMessage(Component.translatable(
                "trnightmare.imitator.applied",
                record.displayName(player.registryAccess())
            ), false);
        }
        return true;
    }

    public static boolean revert(ServerPlayer player) {
        return revert(player, true);
    }

    /**
     * The result says whether an identity was active before the call, judged by the identity state
     * or the active-record flag. Clearing runs either way, so stray morph state is removed even
     * when this returns false.
     */
    public static boolean revert(ServerPlayer player, boolean showMessage) {
        if (player == null) {
            return false;
        }
        boolean hadIdentity = ImitatorIdentityState.isActive(player)
            || player.getPersistentData().contains(TAG_ACTIVE_RECORD);

        // Always strip mechanical morphs, even if the identity axis was already lost.
        try {
            ImitatorPresenceTracker.onReverted(player);
            ImitatorPresenceTracker.unregisterImitation(player);
            clearMechanicalDisguise(player);
            ImitatorIdentityState.clear(player);
            player.getPersistentData().remove(TAG_ACTIVE_RECORD);
            player.getPersistentData().remove("trnightmare_imitator_active_source");
            syncIdentity(player);
        } catch (RuntimeException ex) {
            // Best-effort fallback: clear persistent flags and morph state directly.
            player.getPersistentData().remove(TAG_ACTIVE_RECORD);
            player.getPersistentData().remove(TAG_ACTIVE_SOURCE);
            ImitatorIdentityState.clear(player);
            // The fallback clears shape, skin, race mimic and mimic attributes through the
            // services directly, and still syncs so clients drop the disguise.
            MimicShapeService.clearShape(player);
            MimicSkinService.clearSkin(player);
            ImitatorMimicryCompat.clearRaceMimic(player);
            ImitatorMimicryCompat.clearMimicAttributes(player);
            syncIdentity(player);
        }
        // The message is shown only when the caller asks and there was an identity to revert.
        if (showMessage && hadIdentity) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.reverted"), true);
        }
        return hadIdentity;
    }

    /** Clears granted skills, shape, skin, race mimic, mimic attributes and health penalty. */
    private static void clearMechanicalDisguise(ServerPlayer player) {
        ImitatorSkillGrantHelper.forgetTagged(player);
        MimicShapeService.clearShape(player);
        MimicSkinService.clearSkin(player);
        ImitatorDisguiseHelper.clearRaceMimic(player);
        MimicryAttributeHelper.clearMimicAttributes(player);
        MimicryRaceHelper.clearHealthPenalty(player);
    }

    /**
     * Only an online player target yields a live source; entity records and offline players give
     * null.
     */
    private static LivingEntity resolveLiveSource(ServerPlayer player, ImitatorRecord record) {
        if ("player".equals(record.kind) && record.targetUuid != null) {
            ServerPlayer online = player.server.getPlayerList().getPlayer(record.targetUuid);
            if (online != null) {
                return online;
            }
        }
        return null;
    }

    private static boolean applyPlayer(ServerPlayer player, ImitatorRecord record) {
        if (record.targetUuid == null) {
            return false;
        }
        // A failed skin shows skin_failed and aborts the apply; the health penalty is applied only
        // after the skin succeeds.
        if (!MimicSkinService.applyPlayerSkin(player, record.targetUuid, record.playerName, record.playerSkinTextures)) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.skin_failed"), true);
            return false;
        }
        // Passes the target's recorded max health to the race helper, which decides whether any
        // penalty applies.
        MimicryRaceHelper.applyHealthPenaltyIfNeeded(player, record.targetMaxHealth);
        return true;
    }

    private static boolean applyEntity(ServerPlayer player, ImitatorRecord record) {
        // A missing type id and a type blocked for morphing both show morph_blocked.
        if (record.entityTypeId == null || MimicryAnalysisService.isEntityMorphBlocked(record.entityTypeId)) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.morph_blocked"), true);
            return false;
        }

        MimicShapeLoader.LoadResult result = MimicShapeService.applyEntityShapeResult(
            player,
            record.entityTypeId,
            record.variant,
            record.entityNbt
        );
        if (!result.success()) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.morph_failed"), true);
            return false;
        }

        // Runs after the shape exists because it edits the live shape entity; attributes are
        // copied from that shape afterwards, so they see the direwolf changes.
        applyDirewolfFix(player, record.entityTypeId);
        LivingEntity shape = MimicShapeService.currentShape(player);
        if (shape != null) {
            MimicryAttributeHelper.applyEntityMimicAttributes(player, shape);
        }
        return true;
    }

    /**
     * Acts only when the type id is the direwolf entity and the current shape is a DirewolfEntity;
     * it enables the pack star wolf variant on that shape, then sets a fixed variant and the star
     * flag.
     */
    private static void applyDirewolfFix(ServerPlayer player, ResourceLocation typeId) {
        ResourceLocation direwolfId = BuiltInRegistries.ENTITY_TYPE.getKey(MonsterEntityTypes.DIREWOLF.get());
        if (!direwolfId.equals(typeId)) {
            return;
        }
        LivingEntity live = MimicShapeService.currentShape(player);
        if (!(live instanceof DirewolfEntity direwolf)) {
            return;
        }
        LordOfMagewolvesHelper.allowPackStarWolfVariant(direwolf, true);
        direwolf.setVariant(DirewolfVariant.byId(14));
        direwolf.setStar(true);
    }

    /**
     * Passes when there is no target UUID or the target is offline, so only an online target is
     * compared. Example: user max EP 1000 with ratio 0.5 gives a limit of 500; a target at 500
     * passes and one at 600 fails.
     */
    private static boolean passesEpGate(ServerPlayer user,
                                        ImitatorRecord record,
                                        NightmareUniqueSkillConfig.Imitator cfg) {
        if (record.targetUuid == null) {
            return true;
        }
        ServerPlayer target = user.server.getPlayerList().getPlayer(record.targetUuid);
        if (target == null) {
            return true;
        }
        double userEp = EnergyHelper.getMaxEP(user);
        double targetEp = EnergyHelper.getMaxEP(target);
        return targetEp <= userEp * cfg.epGateRatio;
    }

    /**
     * The same check with the ratio passed in directly.
     */
    private static boolean passesEpGate(ServerPlayer user,
                                        ImitatorRecord record,
                                        double epGateRatio) {
        if (record.targetUuid == null) {
            return true;
        }
        ServerPlayer target = user.server.getPlayerList().getPlayer(record.targetUuid);
        if (target == null) {
            return true;
        }
        double userEp = EnergyHelper.getMaxEP(user);
        double targetEp = EnergyHelper.getMaxEP(target);
        return targetEp <= userEp * epGateRatio;
    }

    /**
     * Sends the current identity state to the player and everyone tracking them; both apply and
     * revert call it so clients match the server.
     */
    private static void syncIdentity(ServerPlayer player) {
        ImitatorIdentityState.State state = ImitatorIdentityState.read(player);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            new ImitatorIdentitySyncPayload(
                player.getUUID(),
                state.active(),
                state.spoofName(),
                state.spoofUuid(),
                state.displayJson(),
                state.existenceName(),
                state.hideFromTab()
            )
        );
    }

    /** Player persistent-data flags for the active imitation. */
    public static final String TAG_ACTIVE_RECORD = "trnightmare_imitator_active_record";
    public static final String TAG_ACTIVE_SOURCE = "trnightmare_imitator_active_source";
}
