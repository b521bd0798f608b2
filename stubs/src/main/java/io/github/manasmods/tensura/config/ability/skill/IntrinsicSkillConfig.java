// Stand-in for Tensura's IntrinsicSkillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class IntrinsicSkillConfig extends ManasConfig {
    public Charm Charm = new Charm();
    public Possession Possession = new Possession();

    @Override public String getFileName() { return "tensura/ability/skill/intrinsicskillconfig"; }

    public static class Charm extends ManasSubConfig {
        public double magiculeCost = 1.0;
        public int controlDuration = 20;
        public int controlDurationMastered = 20;
        public double resistedMultiplier = 1.0;
        public double fullMultiplier = 1.0;
        public double neutralMultiplier = 1.0;
    }

    public static class Possession extends ManasSubConfig {
        public int bodyDespawnTick = 20;
        public double epMultiplier = 1.0;
        public double hpMultiplier = 1.0;
        public double maxAttack = 100.0;
        public double maxHealth = 100.0;
        public double range = 1.0;
        public double resistanceMultiplier = 1.0;
        public double shpMultiplier = 1.0;
    }
}
