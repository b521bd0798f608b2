package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.util.RestrictedMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared helper for the flame-aspectual line, holding the Pyromaniac grant.
 */
public final class FlameAspectualHelper {

    private FlameAspectualHelper() {}

    /** Tensura's fire-aspectual magic package the Pyromaniac bulk grant draws from. */
    private static final String FIRE_PKG = "io.github.manasmods.tensura.ability.magic.aspectual.fire.";

    /**
     * Pyromaniac: grants every fire-aspectual magic the player doesn't already know, with
     * NoMagiculeCost. Magic excluded from bulk grants is skipped.
     */
    public static void grantPyromaniac(LivingEntity trueForm) {
        // Only server-side players get the grant; any other living entity returns at once.
        if (!(trueForm instanceof ServerPlayer player)) return;
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            if (!(skill instanceof AspectualMagic) || RestrictedMagic.excludedFromBulkGrants(skill)) continue;
            // Fire magic is recognised by the class sitting in FIRE_PKG. A fire magic whose class
            // is declared in another package is skipped.
            if (!skill.getClass().getName().startsWith(FIRE_PKG)) continue;
            // Magic the player already knows is left alone, so calling this again only adds fire
            // magic it lacks. Existing instances keep their own tags.
            if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) continue;
            TensuraSkillInstance inst = new TensuraSkillInstance(skill);
            // The flag is set before learning so the learned instance carries it.
            inst.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            SkillHelper.learnSkill(player, inst);
        }
    }
}
