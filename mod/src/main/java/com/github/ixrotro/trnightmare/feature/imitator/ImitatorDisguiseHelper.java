/*
 * Restores a player's Imitator disguise at login and applies disguises from whichever skill
 * granted them. Two persistent-data strings on the player carry the state between sessions: the
 * key of the active record and the registry id of the source skill. restoreIfActive goes on only
 * when the record key exists and hands the work to the server executor. There the source skill is
 * resolved, the catalog rebound, the record looked up and passed to applyFrom, and the disguise is
 * reverted whenever any step fails. applyFrom writes the source id back, so the next login finds
 * the same skill. The race-mimic methods replace or clear the Mimicry race layer for an identity.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import com.github.ixrotro.trnightmare.ability.skill.unique.ImitatorSkill;
import com.github.ixrotro.trnightmare.compat.nightmareutils.ImitatorMimicryCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.shadowako.nightmareutils.mimicry.MimicryDisplayHelper;
import dev.shadowako.nightmareutils.mimicry.MimicryEntityMappings;
import dev.shadowako.nightmareutils.mimicry.MimicryRaceHelper;
import dev.shadowako.nightmareutils.morph.MimicShapeService;
import dev.shadowako.nightmareutils.morph.MimicSkinService;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Login restore for Imitator disguises (record + Mimicry race re-sync).
 */
public final class ImitatorDisguiseHelper {

    private ImitatorDisguiseHelper() {}

    /**
     * Entry point for login. A null player, or one without a stored active-record key, is left
     * alone, so players who never disguised cause no registry work.
     */
    public static void restoreIfActive(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (!player.getPersistentData().contains("trnightmare_imitator_active_record")) {
            return;
        }
        // The restore is handed to the server executor instead of running inside the login
        // handler, which is why restoreIfActiveNow rechecks the player's state first.
        player.server.execute(() -> restoreIfActiveNow(player));
    }

    /** Runs on the server thread after login; applies the disguise and flags presence restore. */
    private static void restoreIfActiveNow(ServerPlayer player) {
        // A player who died or left before the queued task ran is skipped without a revert, so the
        // stored record stays for a later login.
        if (!player.isAlive() || player.hasDisconnected()) {
            return;
        }
        // Without the skill that produced the disguise there is nothing to apply it from, so the
        // disguise is reverted rather than kept.
        ManasSkillInstance source = sourceSkill(player);
        if (source == null) {
            ImitatorApplyHelper.revert(player, false);
            return;
        }
        // Both calls act on the source instance and run before the lookup by player and key below,
        // so the lookup happens only after the catalog is prepared for this player.
        ImitatorCatalog.stripLegacySnapshots(source);
        ImitatorCatalog.bind(source, player);
        // A key that matches no stored record leads to a revert just below.
        String key = player.getPersistentData().getString("trnightmare_imitator_active_record");
        ImitatorRecord stored = ImitatorCatalog.get(player, key);
        if (stored == null) {
            ImitatorApplyHelper.revert(player, false);
            return;
        }
        try {
            // Only a successful apply notifies the presence tracker. A false result, like an
            // exception, reverts the disguise instead.
            if (applyFrom(player, source, stored, false, true)) {
                ImitatorPresenceTracker.onLoginRestore(player);
            } else {
                ImitatorApplyHelper.revert(player, false);
            }
        } catch (RuntimeException ex) {
            // A stored record that cannot be applied is reverted instead of
            // being retried on every login.
            ImitatorApplyHelper.revert(player, false);
        }
    }

    @Nullable
    public static ManasSkillInstance sourceSkill(ServerPlayer player) {
        // Prefers the source id saved by applyFrom. An empty or unparsable string falls through to
        // scanning the owned skills.
        String saved = player.getPersistentData().getString("trnightmare_imitator_active_source");
        ResourceLocation id = saved.isEmpty() ? null : ResourceLocation.tryParse(saved);
        if (id != null) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // A saved id whose skill is unregistered, or not owned by the player, returns null
            // without trying the fallback list, and restoreIfActiveNow then reverts.
            return skill == null ? null
                    : SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
        }
        // Order matters here: the first owned skill in the order Imitator, Universal Shapeshift,
        // Mimicry, Artist wins. For example, a player owning both Mimicry and Artist resolves to
        // Mimicry.
        for (ManasSkill candidate : List.of(UniqueSkills.IMITATOR.get(),
                ExtraSkills.UNIVERSAL_SHAPESHIFT.get(), ExtraSkills.MIMICRY.get(),
                UltimateSkills.ARTIST.get())) {
            Optional<ManasSkillInstance> owned = SkillAPI.getSkillsFrom(player).getSkill(candidate);
            if (owned.isPresent()) {
                return owned.get();
            }
        }
        return null;
    }

    /**
     * Applies the record through the gate and skill filter that match the source's skill. If
     * ImitatorApplyHelper.apply returns false, this method changes nothing further. On success it
     * may clear a shapeshift, and it stores the source id for future logins.
     */
    public static boolean applyFrom(ServerPlayer player, ManasSkillInstance source,
            ImitatorRecord record, boolean message, boolean restoring) {
        ManasSkill skill = source.getSkill();
        boolean ok;
        if (skill == UltimateSkills.ARTIST.get()) {
            // Artist uses the configured EP gate ratio instead of ImitatorSkill.CONFIG. It passes
            // true as the last argument, where the other skills pass a drop filter.
            double gate = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Artist.epGateRatio;
            ok = ImitatorApplyHelper.apply(player, record, gate, message, restoring, true);
        } else {
            // Universal Shapeshift drops unique and ultimate skills from the
            // record; Mimicry drops unique skills.
            Predicate<ResourceLocation> drop = null;
            // The filter goes through skillType, so an id that is unregistered or not a Tensura
            // Skill gives null and is kept in the record.
            if (skill == ExtraSkills.UNIVERSAL_SHAPESHIFT.get()) {
                drop = id -> skillType(id) == Skill.SkillType.UNIQUE
                        || skillType(id) == Skill.SkillType.ULTIMATE;
            } else if (skill == ExtraSkills.MIMICRY.get()) {
                drop = id -> skillType(id) == Skill.SkillType.UNIQUE;
            }
            // For Imitator itself, or any other source skill, drop stays null.
            ok = ImitatorApplyHelper.apply(player, record, ImitatorSkill.CONFIG, message,
                    restoring, drop);
        }
        if (!ok) {
            return false;
        }
        // Clear an active Universal Shapeshift shape and skin once the disguise is applied.
        if (skill == ExtraSkills.UNIVERSAL_SHAPESHIFT.get() && source.isToggled()) {
            MimicShapeService.clearShape(player);
            MimicSkinService.clearSkin(player);
        }
        // Storing the source id lets sourceSkill find this exact skill at the next login instead
        // of using the fallback list. A skill with no registry id leaves the previous value
        // unchanged.
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
        if (id != null) {
            player.getPersistentData().putString("trnightmare_imitator_active_source", id.toString());
        }
        return true;
    }

    @Nullable
    private static Skill.SkillType skillType(ResourceLocation id) {
        // Returns null for ids missing from the registry or for skills that are not Tensura Skill,
        // so type comparisons in the filters treat them as no match.
        return SkillAPI.getSkillRegistry().get(id) instanceof Skill tensura ? tensura.getType() : null;
    }

    /**
     * Player records whose target is online are re-snapshotted from that live target. Offline
     * targets, entity records and records without a target UUID are returned unchanged, and null
     * stays null.
     */
    public static ImitatorRecord refreshFromLiveTarget(ServerPlayer user, ImitatorRecord record) {
        if (record == null) {
            return null;
        }
        if ("player".equals(record.kind) && record.targetUuid != null) {
            ServerPlayer online = user.server.getPlayerList().getPlayer(record.targetUuid);
            if (online != null) {
                return ImitatorSnapshotHelper.snapshotFromTarget(user, online);
            }
        }
        return record;
    }

    /**
     * Mimicry race id for a stored disguise. Player imitation reads the live
     * target (via {@link MimicryDisplayHelper#resolveDisplayedRaceId}); mob
     * imitation reads the live entity's mapped race. Otherwise the stored race
     * is used.
     */
    @Nullable
    public static ResourceLocation resolveRaceForRecord(ImitatorRecord record,
            @Nullable LivingEntity liveSource) {
        if (record == null) {
            return null;
        }
        if ("player".equals(record.kind)) {
            if (liveSource instanceof ServerPlayer online) {
                return MimicryDisplayHelper.resolveDisplayedRaceId(online);
            }
            return record.raceId;
        }
        if (liveSource != null) {
            // When an entity maps to several races, only the first mapped race is used.
            List<MimicryEntityMappings.MappedRace> mapped = MimicryEntityMappings.resolve(liveSource);
            if (!mapped.isEmpty()) {
                return mapped.get(0).raceId();
            }
        }
        return record.raceId;
    }

    /**
     * Applies the Mimicry race and its attributes for an Imitator identity.
     */
    public static void applyRaceMimic(ServerPlayer player, ImitatorRecord record,
            @Nullable LivingEntity liveSource) {
        // Replace any previous race mimic rather than stacking it.
        clearRaceMimic(player);
        ResourceLocation raceId = resolveRaceForRecord(record, liveSource);
        // An unknown or invalid race leaves the player with no race mimic at all, since the old
        // one was already cleared above.
        if (raceId == null || !MimicryRaceHelper.isValidRace(raceId)) {
            return;
        }
        // The first string is the race id with an imitator: prefix, e.g. a race id a:b becomes
        // imitator:a:b. The race is set first, then the applied callback runs, then attributes are
        // added.
        ImitatorMimicryCompat.setRaceMimic(player, "imitator:" + raceId, raceId);
        ImitatorMimicryCompat.onRaceMimicApplied(player, raceId);
        ImitatorMimicryCompat.applyRaceMimicAttributes(player, raceId);
    }

    /**
     * Null-safe counterpart of applyRaceMimic that removes both the race mimic and its attributes.
     */
    public static void clearRaceMimic(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ImitatorMimicryCompat.clearRaceMimic(player);
        ImitatorMimicryCompat.clearMimicAttributes(player);
    }

    /**
     * Only server players are restored; other entities in the event are ignored.
     */
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restoreIfActive(player);
        }
    }

    /**
     * Forwards server-player logouts to the presence tracker.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ImitatorPresenceTracker.onLogout(player);
        }
    }
}
