/*
 * Gives an entity temporary copies of the skills listed in an ImitatorRecord and takes them away
 * again, using a boolean in each granted instance's tag as the marker. grantTemporary calls
 * forgetTagged first, so earlier marked grants are dropped. It then learns a default instance of
 * each listed skill, skipping ids the entity already holds without the marker, ids missing from
 * the registry, and skills tagged NO_PLUNDERING. Both public methods mark the entity's skill
 * storage dirty after changing it.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Grants Artist's temporary skills, tagged so they can be forgotten again. */
public final class ArtistSkillGrantHelper {
    /**
     * Key of the marker boolean; forgetTagged only removes instances carrying it, and
     * shouldSkipGrant only lets a grant through over an existing skill that carries it.
     */
    public static final String ARTIST_SKILL_TAG = "trnightmare_artist_skill";

    private ArtistSkillGrantHelper() {
    }

    public static void grantTemporary(LivingEntity entity, ImitatorRecord record) {
        if (entity == null || record == null) {
            return;
        }
        // Clearing first means applying the same record twice, or switching records, leaves only
        // the newest record's skills, and a previously granted copy is already gone when
        // shouldSkipGrant looks it up.
        forgetTagged(entity);
        for (ResourceLocation id : record.skillIds) {
            if (id == null || shouldSkipGrant(entity, id)) {
                continue;
            }
            ManasSkill template = SkillAPI.getSkillRegistry().get(id);
            if (template == null) {
                continue;
            }
            ManasSkillInstance inst = template.createDefaultInstance();
            if (inst.is(TensuraSkillTags.NO_PLUNDERING)) {
                continue;
            }
            inst.getOrCreateTag().putBoolean(ARTIST_SKILL_TAG, true);
            inst.setRemoveTime(-2);
            // Negative mastery is raised to zero; ArtistSnapshotHelper skips instances with
            // mastery below zero, so an unraised value would hide the skill from it.
            if (inst.getMastery() < 0.0D) {
                inst.setMastery(0.0D);
            }
            SkillHelper.learnSkill(entity, inst);
        }
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    public static void forgetTagged(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        // Loops over a copy so that forgetSkill inside the loop does not change the collection
        // being iterated.
        for (ManasSkillInstance inst : List.copyOf(SkillAPI.getSkillsFrom(entity).getLearnedSkills())) {
            if (inst.getTag() != null && inst.getTag().getBoolean(ARTIST_SKILL_TAG)) {
                SkillAPI.getSkillsFrom(entity).forgetSkill(inst);
            }
        }
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    private static boolean shouldSkipGrant(LivingEntity entity, ResourceLocation id) {
        Optional<ManasSkillInstance> live = SkillAPI.getSkillsFrom(entity).getSkill(SkillAPI.getSkillRegistry().get(id));
        if (live.isEmpty()) {
            return false;
        }
        ManasSkillInstance inst = live.get();
        // True, so the grant is skipped, when the entity holds the skill without the marker, such
        // as one it learned itself; a marked copy is never a reason to skip.
        return inst.getTag() == null || !inst.getTag().getBoolean(ARTIST_SKILL_TAG);
    }
}
