/*
 * Declares an ultimate-type skill with no behaviour beyond the base Skill class.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import io.github.manasmods.tensura.ability.skill.Skill;

public class Ishtar extends Skill {
    public Ishtar() {
        super(SkillType.ULTIMATE);
    }
}
