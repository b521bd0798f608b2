/*
 * Turns an ImitatorRecord into an active disguise on a server player, and removes it again. apply
 * refreshes the record from a live target, checks an EP gate for player records, and clears the
 * previous disguise. It then applies a skin or an entity morph by record kind, followed by race
 * mimic, temporary skills, identity state, presence registration and a persistent key. It ends by
 * sending an identity sync packet. revert undoes these steps, with a direct clearing fallback if a
 * step throws. One set of overloads takes the gate ratio from config; the other takes it directly
 * and can grant skills through ArtistSkillGrantHelper.
 */
package com.github.ixrotro.trnightmare.imitator;

import com.github.ixrotro.trnightmare.ability.skill.unique.LordOfMagewolvesHelper;
import com.github.ixrotro.trnightmare.compat.nightmareutils.ImitatorMimicryCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorDisguiseHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorIdentityState;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorPresenceTracker;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorSkillGrantHelper;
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Applies or reverts an imitation target.
 */
public final class ImitatorApplyHelper {
    /**
     * Persistent-data key holding the active record's key; revert counts its presence as an active
     * imitation even when the identity state is not.
     */
    public static final String TAG_ACTIVE_RECORD = "trnightmare_imitator_active_record";

    private ImitatorApplyHelper() {}

    /**
     * Applies a record with the applied message shown, outside restore mode.
     * The EP gate is always checked for player targets.
     */
    public static boolean apply(
            ServerPlayer user,
            ImitatorRecord record,
            NightmareUniqueSkillConfig.Imitator config) {
        return apply(user, record, config, true, false);
    }

    /** Applies with explicit control over the applied message and restore mode. */
    public static boolean apply(
            ServerPlayer user,
            ImitatorRecord record,
            NightmareUniqueSkillConfig.Imitator config,
            boolean message,
            boolean restoring) {
        if (user == null || record == null) {
            return false;
        }

        // Refreshed before the gate, so the gate and every later step use the refreshed record.
        record = ImitatorDisguiseHelper.refreshFromLiveTarget(user, record);

        // Validate EP gate for player targets.
        if ("player".equals(record.kind) && !passesEpGate(user, record, config)) {
            // Shown on the action bar; nothing has been cleared yet, so a gate failure leaves any
            // current disguise in place.
            user.displayClientMessage(Component.translatable("trnightmare.imitator.ep_gate"), true);
            return false;
        }

        // Restoring only clears the mechanical disguise and keeps the identity state;
        // otherwise a full silent revert runs first.
        if (restoring) {
            clearMechanicalDisguise(user);
        } else {
            revert(user, false);
        }

        final boolean applied;
        // Non-null only for a player record whose target is online; passed to applyRaceMimic
        // below.
        final LivingEntity liveSource = resolveLiveSource(user, record);
        // Unknown kinds yield false. By this point the previous disguise is already cleared, so
        // any failed apply leaves the user without one.
        applied = switch (record.kind) {
            case "player" -> applyPlayer(user, record);
            case "entity" -> applyEntity(user, record);
            default -> false;
        };

        // An early return skips race mimic, skills, identity, registration and the persistent key;
        // the failure message, if any, comes from applyPlayer or applyEntity.
        if (!applied) {
            return false;
        }

        // Apply race mimic (identity)
        ImitatorDisguiseHelper.applyRaceMimic(user, record, liveSource);

        // Grant skills
        ImitatorSkillGrantHelper.grantTemporary(user, record);

        // Apply identity and register the imitation
        ImitatorIdentityState.apply(user, record);
        ImitatorPresenceTracker.registerImitation(user, record);

        // Written after the identity is applied, so the key and the state both describe the new
        // record when syncIdentity reads the state.
        user.getPersistentData().putString(TAG_ACTIVE_RECORD, record.key);
        syncIdentity(user);

        if (!restoring) {
            // onApplied runs only on a fresh apply; a restore skips it.
            ImitatorPresenceTracker.onApplied(user, record);
        } else if (ImitatorIdentityState.read(user).hideFromTab()) {
            // Restore path: re-hide the user from the tab list if the copied identity was hidden.
            ImitatorPresenceTracker.hideFromTabList(user);
        }

        // The applied message goes to chat, not the action bar.
        if (message) {
            user.displayClientMessage(
                    Component.translatable("trnightmare.imitator.applied",
                            record.displayName(user.registryAccess())),
                    false);
        }
        return true;
    }

    /**
     * Reverts active imitation state and shows the action-bar message if
     * an imitation was active.
     */
    public static boolean revert(ServerPlayer user) {
        return revert(user, true);
    }

    /**
     * Reverts active imitation state, optionally suppressing the
     * action-bar message.
     */
    public static boolean revert(ServerPlayer user, boolean message) {
        if (user == null) {
            return false;
        }

        // Computed before anything is cleared; the return value and the message depend on it, not
        // on whether clearing succeeded.
        boolean wasActive = ImitatorIdentityState.isActive(user)
                || user.getPersistentData().contains(TAG_ACTIVE_RECORD);

        try {
            // Notify the presence tracker and drop the imitation registration
            ImitatorPresenceTracker.onReverted(user);
            // Tracker calls run before clearing, while the identity state still holds the imitated
            // identity.
            ImitatorPresenceTracker.unregisterImitation(user);

            // Clear mechanical disguises, then identity.
            clearMechanicalDisguise(user);
            ImitatorIdentityState.clear(user);
            user.getPersistentData().remove(TAG_ACTIVE_RECORD);
            syncIdentity(user);
        } catch (RuntimeException ex) {
            // Safety net only: hard-clear the disguise directly so a partial
            // failure above can't strand the player.
            user.getPersistentData().remove(TAG_ACTIVE_RECORD);
            ImitatorIdentityState.clear(user);
            MimicShapeService.clearShape(user);
            MimicSkinService.clearSkin(user);
            ImitatorMimicryCompat.clearRaceMimic(user);
            ImitatorMimicryCompat.clearMimicAttributes(user);
            syncIdentity(user);
        }

        if (message && wasActive) {
            user.displayClientMessage(
                    Component.translatable("trnightmare.imitator.reverted"), true);
        }
        // Returns false for a user with no active imitation, even though the clearing steps still
        // ran.
        return wasActive;
    }

    /**
     * Clears every imitator-granted mechanical disguise (tagged skills, morph, skin, race,
     * attributes, health penalty). Does NOT touch the identity state.
     */
    private static void clearMechanicalDisguise(ServerPlayer user) {
        // Tagged skills are forgotten first, then the morph, skin, race mimic, attributes and
        // health penalty are cleared; the identity state and the persistent key stay.
        ImitatorSkillGrantHelper.forgetTagged(user);
        MimicShapeService.clearShape(user);
        MimicSkinService.clearSkin(user);
        ImitatorDisguiseHelper.clearRaceMimic(user);
        MimicryAttributeHelper.clearMimicAttributes(user);
        MimicryRaceHelper.clearHealthPenalty(user);
    }

    /**
     * Looks up only online players; entity records and offline targets give null.
     */
    private static LivingEntity resolveLiveSource(ServerPlayer user, ImitatorRecord record) {
        if ("player".equals(record.kind) && record.targetUuid != null) {
            ServerPlayer target = user.server.getPlayerList().getPlayer(record.targetUuid);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    /**
     * Fails without a target UUID. The health penalty, based on the target's stored max health, is
     * applied only after the skin succeeds.
     */
    private static boolean applyPlayer(ServerPlayer user, ImitatorRecord record) {
        if (record.targetUuid == null) {
            return false;
        }

        if (!MimicSkinService.applyPlayerSkin(
                user, record.targetUuid, record.playerName, record.playerSkinTextures)) {
            user.displayClientMessage(
                    Component.translatable("trnightmare.imitator.skin_failed"), true);
            return false;
        }

        MimicryRaceHelper.applyHealthPenaltyIfNeeded(user, record.targetMaxHealth);

        return true;
    }

    private static boolean applyEntity(ServerPlayer user, ImitatorRecord record) {
        // A missing type ID and a blocked type both produce the morph_blocked message.
        if (record.entityTypeId == null
                || MimicryAnalysisService.isEntityMorphBlocked(record.entityTypeId)) {
            user.displayClientMessage(
                    Component.translatable("trnightmare.imitator.morph_blocked"), true);
            return false;
        }

        MimicShapeLoader.LoadResult morph = MimicShapeService.applyEntityShapeResult(
                user, record.entityTypeId, record.variant, record.entityNbt);
        if (!morph.success()) {
            user.displayClientMessage(
                    Component.translatable("trnightmare.imitator.morph_failed"), true);
            return false;
        }

        // Runs after the morph succeeds, so it acts on the freshly created shape.
        applyDirewolfFix(user, record.entityTypeId);

        // Apply entity mimic attributes
        LivingEntity shape = MimicShapeService.currentShape(user);
        if (shape != null) {
            MimicryAttributeHelper.applyEntityMimicAttributes(user, shape);
        }
        return true;
    }

    private static void applyDirewolfFix(
            ServerPlayer user,
            ResourceLocation entityTypeId) {
        // Compares the record's type with the registry key of DIREWOLF; any other type returns
        // without changes.
        ResourceLocation direwolfId =
                BuiltInRegistries.ENTITY_TYPE.getKey(MonsterEntityTypes.DIREWOLF.get());
        if (!direwolfId.equals(entityTypeId)) {
            return;
        }

        LivingEntity shape = MimicShapeService.currentShape(user);
        if (shape instanceof DirewolfEntity dw) {
            // The pack-star permission is set before the variant and star are changed.
            LordOfMagewolvesHelper.allowPackStarWolfVariant(dw, true);
            dw.setVariant(DirewolfVariant.byId(14));
            dw.setStar(true);
        }
    }

    /**
     * Passes when there is no target UUID or the target is offline, so the gate is only enforced
     * against online players. Example: user max EP 1000 and ratio 1.5 let a target up to 1500
     * through; 1600 fails.
     */
    private static boolean passesEpGate(
            ServerPlayer user,
            ImitatorRecord record,
            NightmareUniqueSkillConfig.Imitator config) {
        if (record.targetUuid == null) {
            return true;
        }

        ServerPlayer target = user.server.getPlayerList().getPlayer(record.targetUuid);
        if (target == null) {
            return true;
        }

        double userEp = EnergyHelper.getMaxEP(user);
        double targetEp = EnergyHelper.getMaxEP(target);
        return targetEp <= userEp * config.epGateRatio;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  ARTIST apply overloads
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Applies with an explicit EP-gate ratio, showing the applied message and
     * granting skills through the Imitator grant helper.
     */
    public static boolean apply(
            ServerPlayer user,
            ImitatorRecord record,
            double epGateRatio) {
        // Shows the applied message, is not a restore, and uses the Imitator grant helper.
        return apply(user, record, epGateRatio, true, false, false);
    }

    /**
     * Applies with an explicit EP-gate ratio, choosing whether skills are
     * granted through {@link ArtistSkillGrantHelper}.
     */
    public static boolean apply(
            ServerPlayer user,
            ImitatorRecord record,
            double epGateRatio,
            boolean artistMode) {
        return apply(user, record, epGateRatio, true, false, artistMode);
    }

    /**
     * Applies with an explicit EP-gate ratio and control over the applied
     * message and restore mode, using the Imitator grant helper.
     */
    public static boolean apply(
            ServerPlayer user,
            ImitatorRecord record,
            double epGateRatio,
            boolean message,
            boolean restoring) {
        return apply(user, record, epGateRatio, message, restoring, false);
    }

    /**
     * Applies with an explicit EP-gate ratio, message and restore control, and
     * optional use of {@link ArtistSkillGrantHelper} for the skill grant.
     */
    public static boolean apply(
            ServerPlayer user,
            ImitatorRecord record,
            double epGateRatio,
            boolean message,
            boolean restoring,
            boolean artistMode) {
        // Same steps as the config-based apply, except the ratio is passed in and artistMode
        // chooses which helper grants the skills.
        if (user == null || record == null) {
            return false;
        }

        record = ImitatorDisguiseHelper.refreshFromLiveTarget(user, record);

        if ("player".equals(record.kind) && !passesEpGate(user, record, epGateRatio)) {
            user.displayClientMessage(Component.translatable("trnightmare.imitator.ep_gate"), true);
            return false;
        }

        // Restoring only clears the mechanical disguise; otherwise a full
        // silent revert runs first.
        if (restoring) {
            clearMechanicalDisguise(user);
        } else {
            revert(user, false);
        }

        final boolean applied;
        final LivingEntity liveSource = resolveLiveSource(user, record);
        applied = switch (record.kind) {
            case "player" -> applyPlayer(user, record);
            case "entity" -> applyEntity(user, record);
            default -> false;
        };

        if (!applied) {
            return false;
        }

        ImitatorDisguiseHelper.applyRaceMimic(user, record, liveSource);

        // Grant skills
        if (artistMode) {
            ArtistSkillGrantHelper.grantTemporary(user, record);
        } else {
            ImitatorSkillGrantHelper.grantTemporary(user, record);
        }

        ImitatorIdentityState.apply(user, record);
        ImitatorPresenceTracker.registerImitation(user, record);

        user.getPersistentData().putString(TAG_ACTIVE_RECORD, record.key);
        syncIdentity(user);

        // Restore path: re-hides the user from the tab list if the copied identity was hidden.
        if (!restoring) {
            ImitatorPresenceTracker.onApplied(user, record);
        } else if (ImitatorIdentityState.read(user).hideFromTab()) {
            ImitatorPresenceTracker.hideFromTabList(user);
        }

        if (message) {
            user.displayClientMessage(
                    Component.translatable("trnightmare.imitator.applied",
                            record.displayName(user.registryAccess())),
                    false);
        }
        return true;
    }

    /**
     * Same rule as the config overload, with the ratio passed directly; an offline target or a
     * null UUID passes.
     */
    private static boolean passesEpGate(
            ServerPlayer user,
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
     * Sends the current identity state, inactive after a clear, to players tracking the user and
     * to the user.
     */
    private static void syncIdentity(ServerPlayer user) {
        ImitatorIdentityState.State state = ImitatorIdentityState.read(user);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(user,
                new ImitatorIdentitySyncPayload(
                        user.getUUID(),
                        state.active(),
                        state.spoofName(),
                        state.spoofUuid(),
                        state.displayJson(),
                        state.existenceName(),
                        state.hideFromTab()));
    }
}
