/*
 * Registers a unique skill type that defines nothing beyond its constructor.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import io.github.manasmods.tensura.ability.skill.Skill;

public class NailThrower extends Skill {
    public NailThrower(){
        super(SkillType.UNIQUE);
    }
}
