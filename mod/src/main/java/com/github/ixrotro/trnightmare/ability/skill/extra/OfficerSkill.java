/*
 * Nation office skill named "officer" for the executive role; NationOfficeSkill supplies all
 * behaviour.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.feature.nation.NationRole;

public class OfficerSkill extends NationOfficeSkill {

    public OfficerSkill() {
        super("officer", NationRole.EXECUTIVE);
    }
}
