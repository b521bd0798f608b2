/*
 * Builds ImitatorRecord snapshots of a player, an offline player or any other living entity, and
 * decides which entity a player may study. snapshotFromTarget sends players down a path that keys
 * the record by UUID and stores encoded skin textures, max health and max EP. Other entities get a
 * record keyed by type id and variant, with trimmed saved NBT and a mapped race id.
 * snapshotOfflinePlayer fills a player record from stored profile data instead of a live entity.
 * Both skill collectors drop temporary skills, skills with negative mastery, ultimate skills and
 * repeated ids. findTarget, isBlockedLearningTarget and isCloneLearningTarget pick the entity
 * under the player's aim and reject the analyst itself, clones and blocked entities, while letting
 * any other player through.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeParallelHelper;
import com.github.ixrotro.trnightmare.entity.imitator.StageCrewEntity;
import com.mojang.authlib.GameProfile;

import dev.shadowako.nightmareutils.mimicry.MimicryAnalysisService;
import dev.shadowako.nightmareutils.mimicry.MimicryDisplayHelper;
import dev.shadowako.nightmareutils.mimicry.MimicryEntityMappings;
import dev.shadowako.nightmareutils.morph.MimicShapeLoader;
import dev.shadowako.nightmareutils.morph.MimicSkinProfileService;
import dev.shadowako.nightmareutils.morph.variant.MimicVariantRegistry;
import dev.shadowako.nightmareutils.service.PlayerWorldProfileSavedData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ImitatorSnapshotHelper {

    private ImitatorSnapshotHelper() {
    }

    /**
     * Any Player, online or not a ServerPlayer, takes the player path; every other living entity
     * is snapshotted by type.
     */
    public static ImitatorRecord snapshotFromTarget(ServerPlayer analyst, LivingEntity target) {
        HolderLookup.Provider registries = analyst.registryAccess();
        if (target instanceof Player player) {
            return snapshotPlayer(analyst, player, registries);
        }
        return snapshotEntity(analyst, target, registries);
    }

    /**
     * Builds a player record with no live entity. The name comes from resolveOfflineName, the
     * skills come from the saved profile's "skills" list, and the textures are encoded from a
     * profile built from that UUID and name.
     */
    public static ImitatorRecord snapshotOfflinePlayer(ServerLevel level, UUID uuid) {
        HolderLookup.Provider registries = level.registryAccess();
        String name = resolveOfflineName(level, uuid);
        GameProfile profile = new GameProfile(uuid, name == null ? "unknown" : name);
        CompoundTag textures = MimicSkinProfileService.encodeTextures(profile);
        String resolvedName = profile.getName() == null ? uuid.toString() : profile.getName();
        Component display = Component.literal(resolvedName);

        List<ResourceLocation> skillIds = new ArrayList<>();
        ListTag snapshots = new ListTag();
        collectOfflineSkills(level, uuid, skillIds, snapshots);

        // Max health is fixed at 20.0 and max EP at 0.0, since there is no live entity to read
        // them from; no entity NBT or type id is stored.
        ImitatorRecord record = new ImitatorRecord(
                ImitatorRecord.playerKey(uuid),
                "player",
                0,
                Component.Serializer.toJson(display, registries),
                display.getString(),
                uuid,
                resolvedName,
                null,
                -1,
                new CompoundTag(),
                textures,
                20.0F,
                0.0,
                skillIds,
                snapshots);
        // The race id is resolved with a null target here, while the live player path passes the
        // player.
        record.raceId = MimicryDisplayHelper.resolveDisplayedRaceId(null);
        return record;
    }

    private static ImitatorRecord snapshotPlayer(ServerPlayer analyst, Player target, HolderLookup.Provider registries) {
        UUID uuid = target.getUUID();
        Component display = target.getDisplayName();
        CompoundTag textures = MimicSkinProfileService.encodeTextures(target.getGameProfile());
        List<ResourceLocation> skillIds = new ArrayList<>();
        ListTag snapshots = new ListTag();
        collectLiveSkills(target, skillIds, snapshots);

        // Max EP is read only when the target is a ServerPlayer; any other Player instance is
        // recorded with 0.0.
        double maxEp = target instanceof ServerPlayer sp ? EnergyHelper.getMaxEP(sp) : 0.0;
        ImitatorRecord record = new ImitatorRecord(
                ImitatorRecord.playerKey(uuid),
                "player",
                0,
                Component.Serializer.toJson(display, registries),
                display.getString(),
                uuid,
                target.getGameProfile().getName(),
                null,
                -1,
                new CompoundTag(),
                textures,
                target.getMaxHealth(),
                maxEp,
                skillIds,
                snapshots);
        record.raceId = MimicryDisplayHelper.resolveDisplayedRaceId(target);
        record.existenceName = ImitatorDisplayResolver.captureExistenceName(target);
        return record;
    }

    private static ImitatorRecord snapshotEntity(ServerPlayer analyst, LivingEntity target, HolderLookup.Provider registries) {
        ResourceLocation typeId = EntityType.getKey(target.getType());
        int variant = MimicVariantRegistry.readVariantIndex(target);
        CompoundTag entityNbt = new CompoundTag();
        // Saves the entity's full state, then sanitizeForMorph trims it for use as a morph shape.
        // "id" is written back afterwards because saveWithoutId leaves it out, so the stored NBT
        // still names the entity type.
        target.saveWithoutId(entityNbt);
        MimicShapeLoader.sanitizeForMorph(entityNbt);
        entityNbt.putString("id", typeId.toString());

        Component display = target.getDisplayName();
        List<ResourceLocation> skillIds = new ArrayList<>();
        ListTag snapshots = new ListTag();
        collectLiveSkills(target, skillIds, snapshots);

        ImitatorRecord record = new ImitatorRecord(
                ImitatorRecord.entityKey(typeId, variant),
                "entity",
                0,
                Component.Serializer.toJson(display, registries),
                display.getString(),
                null,
                null,
                typeId,
                variant,
                entityNbt,
                new CompoundTag(),
                target.getMaxHealth(),
                EnergyHelper.getMaxEP(target),
                skillIds,
                snapshots);
        List<MimicryEntityMappings.MappedRace> mapped = MimicryEntityMappings.resolve(target);
        // The first mapped race is used; with no mapping, raceId stays null.
        record.raceId = mapped.isEmpty() ? null : mapped.get(0).raceId();
        return record;
    }

    /**
     * Appends qualifying skill ids to skillIds in the order the learned skills are iterated. The
     * seen set starts from the ids already in the list, so filling the same list from two sources
     * never repeats an id.
     */
    public static void collectLiveSkills(
            LivingEntity entity,
            List<ResourceLocation> skillIds,
            ListTag snapshots) {
        Set<ResourceLocation> seen = new LinkedHashSet<>(skillIds);
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (inst == null || inst.getSkill() == null) {
                continue;
            }
            // Temporary skills and skills with negative mastery are not copied into the snapshot.
            if (inst.isTemporarySkill() || inst.getMastery() < 0.0) {
                continue;
            }
            ManasSkill skill = inst.getSkill();
            if (skill instanceof Skill tensuraSkill
                    && tensuraSkill.getType() == Skill.SkillType.ULTIMATE) {
                continue;
            }
            // The live path takes the id from the skill's registry name, while the offline path
            // asks the decoded instance for its skill id.
            ResourceLocation id = skill.getRegistryName();
            if (id == null || seen.contains(id)) {
                continue;
            }
            seen.add(id);
            skillIds.add(id);
        }
    }

    public static void collectOfflineSkills(
            ServerLevel level,
            UUID uuid,
            List<ResourceLocation> skillIds,
            ListTag snapshots) {
        PlayerWorldProfileSavedData data = PlayerWorldProfileSavedData.get(level.getServer());
        CompoundTag profile = data.getProfile(uuid);
        // 9 and 10 are the standard NBT type ids for a list and a compound. A profile that is
        // missing, or whose "skills" entry is not a list, adds nothing.
        if (profile == null || !profile.contains("skills", 9)) {
            return;
        }
        ListTag skills = profile.getList("skills", 10);
        Set<ResourceLocation> seen = new LinkedHashSet<>(skillIds);
        for (int i = 0; i < skills.size(); i++) {
            // Entries that are not compounds are skipped rather than decoded.
            if (!(skills.get(i) instanceof CompoundTag skillTag)) {
                continue;
            }
            // Any exception while decoding or inspecting one entry skips only that entry; the loop
            // goes on with the rest.
            try {
                ManasSkillInstance inst = ManasSkillInstance.fromNBT(skillTag);
                if (inst.getSkill() == null || inst.isTemporarySkill() || inst.getMastery() < 0.0) {
                    continue;
                }
                ManasSkill skill = inst.getSkill();
                if (skill instanceof Skill tensuraSkill
                        && tensuraSkill.getType() == Skill.SkillType.ULTIMATE) {
                    continue;
                }
                ResourceLocation id = inst.getSkillId();
                if (id == null || seen.contains(id)) {
                    continue;
                }
                seen.add(id);
                skillIds.add(id);
            } catch (Exception ignored) {
                // Skip malformed skill entries in profile NBT.
            }
        }
    }

    /**
     * Prefers the online player's current profile name, then the "name" stored in the saved
     * profile, and lastly the UUID string itself.
     */
    private static String resolveOfflineName(ServerLevel level, UUID uuid) {
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(uuid);
        if (online != null) {
            return online.getGameProfile().getName();
        }
        PlayerWorldProfileSavedData data = PlayerWorldProfileSavedData.get(level.getServer());
        CompoundTag entry = data.getProfile(uuid);
        if (entry != null && entry.contains("name")) {
            return entry.getString("name");
        }
        return uuid.toString();
    }

    public static LivingEntity findTarget(ServerPlayer player) {
        // Tries the plain aim lookup within 12 blocks first, then falls back to the class-filtered
        // overload with the same 12-block range.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 12.0, false);
        if (target == null) {
            target = ObjectSelectionHelper.getTargetingEntity(
                    LivingEntity.class, player, 12.0, 0.0, false, true, false);
        }
        return target;
    }

    /**
     * Returns true when learning must be refused. A null target or the analyst itself is refused;
     * any other player is allowed before the clone and blocked-entity checks are reached.
     */
    public static boolean isBlockedLearningTarget(LivingEntity target, ServerPlayer analyst) {
        if (target == null || target == analyst) {
            return true;
        }
        if (target instanceof Player) {
            return false;
        }
        if (isCloneLearningTarget(target)) {
            return true;
        }
        return MimicryAnalysisService.isBlockedEntity(target);
    }

    public static boolean isCloneLearningTarget(LivingEntity target) {
        if (target == null) {
            return false;
        }
        // Checks run from the cheapest marker to a name match: the persistent stage-crew flag, the
        // StageCrewEntity or CloneEntity class, a parallel clone, then the type id. For example, a
        // type id with path "doppelganger" contains "doppel" and counts as a clone.
        if (target.getPersistentData().getBoolean("trnightmare_stage_crew")) {
            return true;
        }
        if (target instanceof StageCrewEntity || target instanceof CloneEntity) {
            return true;
        }
        if (AlternativeParallelHelper.isParallelClone(target)) {
            return true;
        }
        ResourceLocation typeId = EntityType.getKey(target.getType());
        // Without a type id, only the checks above can mark the target as a clone.
        if (typeId == null) {
            return false;
        }
        String path = typeId.getPath();
        return MimicryAnalysisService.isCloneEntity(typeId)
                || path.contains("body_double")
                || path.contains("doppel");
    }
}
