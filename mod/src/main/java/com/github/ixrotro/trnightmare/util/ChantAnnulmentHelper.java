package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.GrimoireSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NecronomiconSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;

import net.minecraft.world.entity.LivingEntity;

/**
 * Unified chant-annulment gate. Returns true when the entity is affected by
 * any active chant annulment: Raphael's, Necronomicon's or Grimoire's.
 */
public final class ChantAnnulmentHelper {

    private ChantAnnulmentHelper() { }

    public static boolean active(LivingEntity entity) {
        // A null entity is never affected. The checks short-circuit, so later skills are not
        // queried once one returns true.
        return entity != null
                && (RaphaelSkill.isRaphaelChantAnnulmentActive(entity)
                || NecronomiconSkill.isChantAnnulmentActive(entity)
                || GrimoireSkill.isChantAnnulmentActive(entity));
    }
}
