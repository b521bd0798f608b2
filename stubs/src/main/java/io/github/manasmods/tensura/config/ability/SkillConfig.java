// Stand-in for Tensura's SkillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class SkillConfig extends ManasConfig {
    public double mpAcquirementCommon = 1.0;
    public double mpAcquirementExtra = 1.0;
    public double mpAcquirementResistance = 1.0;
    public double mpAcquirementUnique = 1.0;
    public double mpAcquirementIntrinsic = 1.0;
    public double mpAcquirementUltimate = 1.0;
    public Learning Learning = new Learning();
    public Mastery Mastery = new Mastery();

    @Override public String getFileName() { return "tensura/ability/skillconfig"; }

    public static class Learning extends ManasSubConfig {
        public double learningPointRequirement = 100.0;
        public int minBonus = 20;
        public int maxBonus = 20;
    }

    public static class Mastery extends ManasSubConfig {
        public int masteryHoldTick = 20;
        public int masteryActivateTime = 20;
    }
}
