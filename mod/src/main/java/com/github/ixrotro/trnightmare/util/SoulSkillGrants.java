/*
 * Teaches skills at no magicule cost by creating a default instance tagged NoMagiculeCost. It can
 * also tag the instance as a soul type grant, so isSoulTypeGrant can later tell those instances
 * apart. The two public entry points differ only in that flag.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public final class SoulSkillGrants {
    public static final String SOUL_TYPE_GRANT_TAG = "SoulTypeGrant";

    private SoulSkillGrants() {
    }

    public static void learnFree(LivingEntity entity, ManasSkill skill) {
        learnFree(entity, skill, false);
    }

    public static void learnSoulTypeGrant(LivingEntity entity, ManasSkill skill) {
        learnFree(entity, skill, true);
    }

    public static boolean isSoulTypeGrant(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(SOUL_TYPE_GRANT_TAG);
    }

    private static void learnFree(LivingEntity entity, ManasSkill skill, boolean soulTypeGrant) {
        // A null skill, or one the entity already has, is skipped, so an existing instance keeps
        // its own tags.
        if (skill == null || SkillUtils.hasSkill(entity, skill)) return;

        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        if (soulTypeGrant) instance.getOrCreateTag().putBoolean(SOUL_TYPE_GRANT_TAG, true);
        // Tensura instances go through the typed learnSkill overload.
        if (instance instanceof TensuraSkillInstance tensura) {
            SkillHelper.learnSkill(entity, tensura);
        } else {
            SkillHelper.learnSkill(entity, instance);
        }
    }
}
