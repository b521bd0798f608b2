/*
 * Grants a recorded set of skills to a living entity as learned skills, and puts a boolean flag in
 * each granted instance's tag. The ids of the grants that succeed are kept as a string list in the
 * entity's persistent data. grantTemporary first calls forgetTagged, so earlier flagged skills are
 * dropped before the new set is learned. pruneStale later compares the flagged skills against the
 * stored id list and forgets any that are not listed. Removal in this class only touches flagged
 * instances, so skills learned any other way stay in place.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class ImitatorSkillGrantHelper {

    /**
     * Boolean key written into each granted instance's tag; isTagged reads it to tell these grants
     * apart from skills learned any other way.
     */
    public static final String IMITATOR_SKILL_TAG = "trnightmare_imitator_skill";
    /**
     * Persistent-data key for the list of id strings whose learnSkill call returned true;
     * pruneStale treats this list as the set of grants still wanted.
     */
    private static final String PERSIST_GRANTED = "trnightmare_imitator_granted";

    private ImitatorSkillGrantHelper() {
    }

    /** Grant snapshot skills as temporary learns; replaces any previous imitator grants. */
    public static void grantTemporary(LivingEntity entity, ImitatorRecord record) {
        if (entity == null || record == null) {
            return;
        }
        // Clearing first makes a second call replace the earlier grants rather than add to them.
        // It also means shouldSkipGrant below only ever finds skills that lack the flag.
        forgetTagged(entity);
        ListTag granted = new ListTag();
        for (ResourceLocation id : record.skillIds) {
            if (id == null) {
                continue;
            }
            if (shouldSkipGrant(entity, id)) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) {
                continue;
            }
            // Ultimate-type skills, and instances tagged NO_PLUNDERING, are never granted.
            if (skill instanceof Skill tensuraSkill && tensuraSkill.getType() == Skill.SkillType.ULTIMATE) {
                continue;
            }
            ManasSkillInstance inst = skill.createDefaultInstance();
            if (inst.is(TensuraSkillTags.NO_PLUNDERING)) {
                continue;
            }
            inst.getOrCreateTag().putBoolean(IMITATOR_SKILL_TAG, true);
            inst.setRemoveTime(-2);
            // A default instance with negative mastery is raised to 0.0, so a granted skill never
            // starts below zero.
            if (inst.getMastery() < 0.0) {
                inst.setMastery(0.0);
            }
            // Only ids that were actually learned go into the stored list, so the list matches the
            // flagged skills that exist.
            if (SkillHelper.learnSkill(entity, inst)) {
                granted.add(StringTag.valueOf(id.toString()));
            }
        }
        // This overwrites any earlier list, even with an empty one; an empty list makes a later
        // pruneStale forget every flagged skill.
        entity.getPersistentData().put(PERSIST_GRANTED, granted);
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    public static void forgetTagged(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        // Iterates over a copy because forgetSkill changes the learned collection while the loop
        // runs.
        for (ManasSkillInstance inst : List.copyOf(SkillAPI.getSkillsFrom(entity).getLearnedSkills())) {
            if (isTagged(inst)) {
                SkillAPI.getSkillsFrom(entity).forgetSkill(inst);
            }
        }
        entity.getPersistentData().remove(PERSIST_GRANTED);
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    /** Remove tagged skills not present in the current granted set. */
    public static void pruneStale(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        // If no granted list exists but an active-record key does, pruning is skipped and the
        // flagged skills stay. With neither key, getList yields an empty list, so every flagged
        // skill is forgotten.
        if (!entity.getPersistentData().contains(PERSIST_GRANTED)
                && entity.getPersistentData().contains("trnightmare_imitator_active_record")) {
            return;
        }
        Set<String> granted = new HashSet<>();
        ListTag list = entity.getPersistentData().getList(PERSIST_GRANTED, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            granted.add(list.getString(i));
        }
        boolean changed = false;
        for (ManasSkillInstance inst : List.copyOf(SkillAPI.getSkillsFrom(entity).getLearnedSkills())) {
            if (!isTagged(inst)) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(inst.getSkill());
            // A flagged instance whose skill has no registry id is forgotten as well.
            if (id == null || !granted.contains(id.toString())) {
                SkillAPI.getSkillsFrom(entity).forgetSkill(inst);
                changed = true;
            }
        }
        if (changed) {
            SkillAPI.getSkillsFrom(entity).markDirty();
        }
    }

    private static boolean isTagged(ManasSkillInstance inst) {
        return inst.getTag() != null && inst.getTag().getBoolean(IMITATOR_SKILL_TAG);
    }

    /** Do not add duplicates of skills the entity already has from another source. */
    private static boolean shouldSkipGrant(LivingEntity entity, ResourceLocation id) {
        var opt = SkillAPI.getSkillsFrom(entity).getSkill(SkillAPI.getSkillRegistry().get(id));
        if (opt.isEmpty()) {
            return false;
        }
        ManasSkillInstance inst = opt.get();
        // Returns true only when the entity already holds the skill without the flag; an existing
        // flagged instance does not block the grant.
        return inst.getTag() == null || !inst.getTag().getBoolean(IMITATOR_SKILL_TAG);
    }
}
