/*
 * Declares a unique-type skill that adds no behaviour of its own.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.tensura.ability.skill.Skill;

public class NailThrower extends Skill {

    public NailThrower() {
        super(SkillType.UNIQUE);
    }




}
