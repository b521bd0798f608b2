// Stand-in for Tensura's UniqueSkillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class UniqueSkillConfig extends ManasConfig {
    public Cook Cook = new Cook();
    public Creator Creator = new Creator();
    public Degenerate Degenerate = new Degenerate();
    public Gluttony Gluttony = new Gluttony();
    public Greed Greed = new Greed();
    public Usurper Usurper = new Usurper();
    public Wrath Wrath = new Wrath();

    @Override public String getFileName() { return "tensura/ability/skill/uniqueskillconfig"; }

    public static class Cook extends ManasSubConfig {
    }

    public static class Creator extends ManasSubConfig {
    }

    public static class Degenerate extends ManasSubConfig {
    }

    public static class Gluttony extends ManasSubConfig {
    }

    public static class Greed extends ManasSubConfig {
    }

    public static class Usurper extends ManasSubConfig {
    }

    public static class Wrath extends ManasSubConfig {
    }
}
