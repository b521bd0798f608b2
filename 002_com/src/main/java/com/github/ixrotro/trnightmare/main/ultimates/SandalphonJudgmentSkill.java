package com.github.ixrotro.trnightmare.main.ultimates;

/**
 * Passes false to SandalphonSkill and adds nothing of its own.
 */
public class SandalphonJudgmentSkill extends SandalphonSkill {
    public SandalphonJudgmentSkill() {
        super(false);
    }
}
