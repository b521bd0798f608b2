/*
 * Walks the skill registry and keeps each skill that is an AspectualMagic. It returns their id
 * strings, sorted in natural string order, as a read-only list, and builds a new list on every
 * call.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Collects the sorted ids of all registered Tensura {@link AspectualMagic} skills.
 */
public final class AspectualMagicSkillIds {
    private AspectualMagicSkillIds() {
    }

    public static List<String> collectFromRegistry() {
        ArrayList<String> out = new ArrayList<>();
        Registrar<ManasSkill> reg = SkillAPI.getSkillRegistry();
        for (ManasSkill skill : reg) {
            if (skill instanceof AspectualMagic) {
                ResourceLocation id = reg.getId(skill);
                if (id != null) {
                    out.add(id.toString());
                }
            }
        }
        // Sorting the namespace:path strings gives the same order whatever order the registry
        // iterates in. Skills whose id lookup returns null were already left out above.
        java.util.Collections.sort(out);
        return Collections.unmodifiableList(out);
    }
}
