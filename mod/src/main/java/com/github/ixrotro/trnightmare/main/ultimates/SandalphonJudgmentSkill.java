/*
 * A Sandalphon-based ultimate skill that only fixes the parent's constructor argument to false.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SandalphonSkill;

public class SandalphonJudgmentSkill extends SandalphonSkill {
    public SandalphonJudgmentSkill() {
        super(false);
    }
}
