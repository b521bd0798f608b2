/*
 * Grants the skills listed in a record to an entity as temporary, tagged skill instances, and
 * removes them again. grantTemporary first calls forgetTagged, so only the current record's skills
 * stay tagged. It then skips null IDs, IDs the registry does not know, and skills the entity
 * already holds without the tag. Both public methods mark the entity's skill storage dirty once,
 * after their loop.
 */
package com.github.ixrotro.trnightmare.imitator;

import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Grants a record's skill IDs as temporary skills for an Artist disguise.
 * Granted skills are tagged so they can be forgotten again; skills the entity
 * already owns untagged are left alone.
 */
public final class ArtistSkillGrantHelper {
    /**
     * Written as boolean true on each granted instance; forgetTagged and shouldSkipGrant read it
     * to tell granted instances from skills the entity owns.
     */
    public static final String ARTIST_SKILL_TAG = "trnightmare_artist_skill";

    private ArtistSkillGrantHelper() {}

    public static void grantTemporary(LivingEntity target, ImitatorRecord record) {
        if (target == null || record == null) {
            return;
        }
        // Clearing first removes earlier tagged instances, so shouldSkipGrant finds nothing for
        // those skills and they are granted fresh.
        forgetTagged(target);
        for (ResourceLocation id : record.skillIds) {
            if (id == null || shouldSkipGrant(target, id)) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) {
                continue;
            }
            ManasSkillInstance inst = skill.createDefaultInstance();
            inst.getOrCreateTag().putBoolean(ARTIST_SKILL_TAG, true);
            inst.setRemoveTime(-2);
            // A default instance with negative mastery is raised to 0.0; other mastery values are
            // kept.
            if (inst.getMastery() < 0.0) {
                inst.setMastery(0.0);
            }
            SkillHelper.learnSkill(target, inst);
        }
        // Marked dirty even when the record has no skill IDs, because forgetTagged may already
        // have removed instances.
        SkillAPI.getSkillsFrom(target).markDirty();
    }

    public static void forgetTagged(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        // Iterates over a copy because forgetSkill removes entries from the collection being
        // walked. Instances with no tag, or with the flag false, stay.
        for (ManasSkillInstance inst : List.copyOf(SkillAPI.getSkillsFrom(entity).getLearnedSkills())) {
            if (inst.getTag() != null && inst.getTag().getBoolean(ARTIST_SKILL_TAG)) {
                SkillAPI.getSkillsFrom(entity).forgetSkill(inst);
            }
        }
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    /**
     * Returns true only when the entity already holds the skill and that instance has no tag or
     * lacks the flag, so owned skills are never replaced. A tagged instance or no instance returns
     * false.
     */
    private static boolean shouldSkipGrant(LivingEntity entity, ResourceLocation id) {
        Optional<ManasSkillInstance> opt =
                SkillAPI.getSkillsFrom(entity).getSkill(SkillAPI.getSkillRegistry().get(id));
        if (opt.isEmpty()) {
            return false;
        }
        ManasSkillInstance inst = opt.get();
        return inst.getTag() == null || !inst.getTag().getBoolean(ARTIST_SKILL_TAG);
    }
}
