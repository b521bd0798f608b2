// Stand-in for Tensura's ResistanceConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class ResistanceConfig extends ManasConfig {
    public double nullificationDamageMultiplier = 1.0;
    public double hpDamageBypassResistance = 1.0;

    @Override public String getFileName() { return "tensura/ability/skill/resistanceconfig"; }
}
