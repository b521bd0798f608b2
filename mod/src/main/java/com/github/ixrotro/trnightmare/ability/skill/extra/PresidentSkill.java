/*
 * Nation office skill named "president" for the ruler role; NationOfficeSkill supplies all
 * behaviour.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.feature.nation.NationRole;

public class PresidentSkill extends NationOfficeSkill {

    public PresidentSkill() {
        super("president", NationRole.RULER);
    }
}
