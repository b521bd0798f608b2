/*
 * Appends skill IDs to a list the caller supplies, either from a loaded entity's learned skills or
 * from the saved profile of an offline player. Both methods seed a LinkedHashSet with the list's
 * current contents, so an ID already in the list, or repeated in the source, is added once, and
 * new IDs keep source order. Both paths skip temporary instances and instances with negative
 * mastery. The list is changed in place and nothing is returned.
 */
package com.github.ixrotro.trnightmare.imitator;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Collects a target's learned skill IDs for the Artist copy ability. Only the
 * IDs are stored; they are resolved from the skill registry when granted.
 */
public final class ArtistSnapshotHelper {
    private ArtistSnapshotHelper() {}

    /** Collect learned skill IDs from a live LivingEntity. */
    public static void collectLiveSkills(LivingEntity target, List<ResourceLocation> skillIds) {
        // Example: the list holds [a]; learned skills a, b, b add only b, giving [a, b].
        Set<ResourceLocation> seen = new LinkedHashSet<>(skillIds);

        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            // Null instances and instances without a skill are skipped before their ID is read.
            if (inst == null || inst.getSkill() == null || inst.isTemporarySkill()
                    || inst.getMastery() < 0.0) {
                continue;
            }
            ManasSkill skill = inst.getSkill();
            ResourceLocation id = skill.getRegistryName();
            if (id != null && seen.add(id)) {
                skillIds.add(id);
            }
        }
    }

    /** Collect learned skill IDs from offline player profile data. */
    public static void collectOfflineSkills(ServerLevel caster, UUID targetUuid, List<ResourceLocation> skillIds) {
        PlayerWorldProfileSavedData data = PlayerWorldProfileSavedData.get(caster.getServer());
        CompoundTag profile = data.getProfile(targetUuid);
        // 9 is the NBT list type and 10 the compound type. A missing profile or a missing "skills"
        // list leaves the list unchanged.
        if (profile == null || !profile.contains("skills", 9)) {
            return;
        }

        ListTag skills = profile.getList("skills", 10);
        Set<ResourceLocation> seen = new LinkedHashSet<>(skillIds);

        for (int i = 0; i < skills.size(); i++) {
            // Entries that are not compounds are ignored rather than parsed.
            if (!(skills.get(i) instanceof CompoundTag compound)) {
                continue;
            }
            // Each entry is parsed on its own, so an entry that throws is skipped and the rest are
            // still read.
            try {
                ManasSkillInstance inst = ManasSkillInstance.fromNBT(compound);
                if (inst.getSkill() == null || inst.isTemporarySkill() || inst.getMastery() < 0.0) {
                    continue;
                }
                // This path reads the ID stored on the instance, while the live path asks the
                // skill for its registry name.
                ResourceLocation id = inst.getSkillId();
                if (id != null && seen.add(id)) {
                    skillIds.add(id);
                }
            } catch (Exception ignored) {
                // Corrupt skill entry — skip silently.
            }
        }
    }
}
