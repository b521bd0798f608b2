/*
 * Teaches a server player every registered aspectual magic skill whose class name falls in the
 * mirage, water or ice packages, skipping any the player already has. Each new skill instance gets
 * a NoMagiculeCost tag before SkillHelper.learnSkill receives it. Entities that are not server
 * players are ignored.
 */
package com.github.ixrotro.trnightmare.main.water;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DelugeAspectualHelper {
    /**
     * Matched as substrings with dots on both sides, so a class in ".aspectual.water.spell"
     * matches but one in ".aspectual.waterfall." does not.
     */
    private static final String[] ALLOWED_PACKAGES = {
            ".ability.magic.aspectual.mirage.",
            ".ability.magic.aspectual.water.",
            ".ability.magic.aspectual.ice."
    };

    private DelugeAspectualHelper() {}

    public static void grantWetLikeWater(LivingEntity owner) {
        if (!(owner instanceof ServerPlayer player)) return;
        for (ManasSkill registered : SkillAPI.getSkillRegistry()) {
            if (!(registered instanceof AspectualMagic)) continue;
            String className = registered.getClass().getName();
            if (!matchesAllowedPackage(className)) continue;
            // Known skills are skipped, so repeated calls leave existing instances and their tags
            // untouched.
            if (SkillAPI.getSkillsFrom(player).getSkill(registered).isPresent()) continue;
            TensuraSkillInstance instance = new TensuraSkillInstance(registered);
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            SkillHelper.learnSkill(player, instance);
        }
    }

    private static boolean matchesAllowedPackage(String className) {
        for (String allowed : ALLOWED_PACKAGES) {
            if (className.contains(allowed)) return true;
        }
        return false;
    }
}
