/*
 * Grants a server player every registered aspectual magic whose class name falls in one of three
 * package fragments. Skills excluded from bulk grants and skills the player already knows are
 * skipped. Each spell granted here is tagged so that it costs no magicules. grantWetLikeWater
 * scans the registry and asks matchesAllowedPackage for the name test.
 */
package com.github.ixrotro.trnightmare.ability.aspect;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.util.RestrictedMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Grants the water-family magic to a Deluge user: every
 *  {@link AspectualMagic} from {@code mirage}, {@code water}, {@code ice}. */
public final class DelugeAspectualHelper {
    /**
     * Matched by substring on the fully qualified class name; the dots on both sides keep a
     * fragment from matching a longer package name, e.g. ".water." does not match
     * "aspectual.waterfall.".
     */
    private static final String[] ALLOWED_PACKAGES = {
            ".ability.magic.aspectual.mirage.",
            ".ability.magic.aspectual.water.",
            ".ability.magic.aspectual.ice."
    };

    private DelugeAspectualHelper() {
    }

    /** Idempotently learns every option in the allow-list the user lacks. */
    public static void grantWetLikeWater(LivingEntity entity) {
        // Only server players are handled; any other entity, including a client-side player,
        // returns with nothing learned.
        if (!(entity instanceof ServerPlayer player)) return;
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            if (!(skill instanceof AspectualMagic)) continue;
            if (RestrictedMagic.excludedFromBulkGrants(skill)) continue;
            String className = skill.getClass().getName();
            if (!matchesAllowedPackage(className)) continue;
            // Known skills are skipped, so a repeated call neither relearns nor replaces an
            // existing instance.
            if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) continue;
            TensuraSkillInstance instance = new TensuraSkillInstance(skill);
            // Granted spells cost no magicules.
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            SkillHelper.learnSkill(player, instance);
        }
    }

    /**
     * Returns true on the first fragment found in the name and false when none of the three
     * appears.
     */
    private static boolean matchesAllowedPackage(String className) {
        for (String pkg : ALLOWED_PACKAGES) {
            if (className.contains(pkg)) return true;
        }
        return false;
    }
}
