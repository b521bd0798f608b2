/*
 * Holds the shared checks that decide whether an entity or a single skill instance may be
 * plundered. Target protection comes from an entity tag, the Anti Skill being toggled or in the
 * active preset, or a set of feature-specific checks. Skill protection comes from a skill tag or
 * either of two NBT booleans.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrDragonCloneEntity;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorSnapshotHelper;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared plunder protection checks.
 */
public final class PlunderGuard {

    private PlunderGuard() {}

    public static boolean isTargetProtected(LivingEntity target) {
        // Cheap checks run first: the entity type tag, then Anti Skill. A skill that is only in
        // the active preset still protects the target even when it is not toggled.
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return true;
        ManasSkill antiSkill = UniqueSkills.ANTI_SKILL.get();
        if (SkillUtils.isSkillToggled(target, antiSkill)
                || TensuraStorages.getAbilityFrom(target).isAbilityInActivePreset(antiSkill)) return true;
        return AstralLightHelper.hasAstralSkill(target)
                || AkashicRecordsHelper.hasDeepStoragePassive(target)
                || AbstractTrDragonCloneEntity.isNoPlunder(target)
                || ImitatorSnapshotHelper.isCloneLearningTarget(target);
    }

    /**
     * Any one marker is enough: the skill tag, or "no_skill_plunder" or "no_plundering" set true
     * in the instance's tag.
     */
    public static boolean isSkillProtected(ManasSkillInstance instance) {
        return instance.is(TensuraSkillTags.NO_PLUNDERING)
                || instance.getOrCreateTag().getBoolean("no_skill_plunder")
                || instance.getOrCreateTag().getBoolean("no_plundering");
    }
}
