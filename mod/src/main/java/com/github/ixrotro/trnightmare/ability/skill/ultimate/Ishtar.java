/*
 * Declares an ultimate-type skill with no behaviour beyond the Skill base class.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import io.github.manasmods.tensura.ability.skill.Skill;

public class Ishtar extends Skill {

    public Ishtar() {
        super(Skill.SkillType.ULTIMATE);
    }
}
