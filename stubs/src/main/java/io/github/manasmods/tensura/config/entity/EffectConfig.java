// Stand-in for Tensura's EffectConfig: config values with their defaults.
package io.github.manasmods.tensura.config.entity;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class EffectConfig extends ManasConfig {
    public int maxFear = 20;
    public MobSpecific MobSpecific = new MobSpecific();

    @Override public String getFileName() { return "tensura/entity/effectconfig"; }

    public static class MobSpecific extends ManasSubConfig {
        public double otherworlderSkillDrop = 1.0;
    }
}
