/*
 * Gathers the skill ids a target holds and appends them to a list the caller supplies. The ids
 * come either from a loaded entity's learned skills or from the "skills" list in an offline
 * player's world profile. Each method seeds a set with the ids already in the list, so existing
 * entries keep their place and each id is added at most once. Calling both in turn therefore
 * merges live and saved skills. Instances that are temporary, have negative mastery or have no
 * skill are left out.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import dev.shadowako.nightmareutils.service.PlayerWorldProfileSavedData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class ArtistSnapshotHelper {
    private ArtistSnapshotHelper() {}

    /** Adds learned non-temporary skills that are not already listed. */
    public static void collectLiveSkills(LivingEntity entity, List<ResourceLocation> skillIds) {
        // Seeded from the list itself, so ids the caller already listed are never appended a
        // second time, and insertion order is kept.
        Set<ResourceLocation> seen = new LinkedHashSet<>(skillIds);
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Null entries, temporary skills and negative-mastery instances are all ignored; the
            // last matches ArtistSkillGrantHelper raising granted mastery to zero.
            if (skill == null || skill.getSkill() == null || skill.isTemporarySkill() || skill.getMastery() < 0) {
                continue;
            }
            ManasSkill template = skill.getSkill();
            ResourceLocation skillId = template.getRegistryName();
            if (skillId != null && seen.add(skillId)) {
                skillIds.add(skillId);
            }
        }
    }

    public static void collectOfflineSkills(ServerLevel level, UUID targetUuid, List<ResourceLocation> skillIds) {
        PlayerWorldProfileSavedData profileData = PlayerWorldProfileSavedData.get(level.getServer());
        CompoundTag profile = profileData.getProfile(targetUuid);
        // No stored profile, or a profile without a skills list, leaves the caller's list
        // untouched.
        if (profile == null || !profile.contains("skills", Tag.TAG_LIST)) {
            return;
        }
        ListTag skillsTag = profile.getList("skills", Tag.TAG_COMPOUND);
        Set<ResourceLocation> seen = new LinkedHashSet<>(skillIds);
        for (int i = 0; i < skillsTag.size(); i++) {
            Tag t = skillsTag.get(i);
            // Entries that are not compounds cannot be read as skill instances and are passed
            // over.
            if (!(t instanceof CompoundTag compound)) {
                continue;
            }
            // An exception while reading one entry drops only that entry; the remaining entries
            // are still read.
            try {
                ManasSkillInstance instance = ManasSkillInstance.fromNBT(compound);
                if (instance.getSkill() == null || instance.isTemporarySkill() || instance.getMastery() < 0) {
                    continue;
                }
                ResourceLocation skillId = instance.getSkillId();
                if (skillId != null && seen.add(skillId)) {
                    skillIds.add(skillId);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
