package com.github.ixrotro.trnightmare.entity.sentientboss;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Enumerates every {@link AspectualMagic} skill currently registered with the skill registry.
 */
public final class AspectualMagicSkillIds {
    private AspectualMagicSkillIds() {
    }

    /**
     * Returns the registry ids (as strings) of every registered skill that is an
     * {@link AspectualMagic}, sorted and unmodifiable.
     */
    public static List<String> collectFromRegistry() {
        // Builds a fresh list on every call, so it reflects whatever is registered at that moment.
        ArrayList<String> out = new ArrayList<String>();
        Registrar<ManasSkill> reg = SkillAPI.getSkillRegistry();
        for (ManasSkill skill : reg) {
            if (skill instanceof AspectualMagic) {
                ResourceLocation id = reg.getId(skill);
                // Skills without a registry id are left out.
                if (id != null) {
                    out.add(id.toString());
                }
            }
        }
        // Deterministic order.
        Collections.sort(out);
        // The returned view rejects changes, so callers cannot alter the result.
        return Collections.unmodifiableList(out);
    }
}
