/*
 * Sandalphon skill variant that passes false to the shared SandalphonSkill constructor.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

public class SandalphonJudgmentSkill extends SandalphonSkill {
    public SandalphonJudgmentSkill() {
        super(false);
    }
}
