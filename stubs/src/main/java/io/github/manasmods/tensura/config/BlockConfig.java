// Stand-in for Tensura's BlockConfig: config values with their defaults.
package io.github.manasmods.tensura.config;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import java.util.List;

public class BlockConfig extends ManasConfig {
    public CharybdisCore CharybdisCore = new CharybdisCore();

    @Override public String getFileName() { return "tensura/blockconfig"; }

    public static class CharybdisCore extends ManasSubConfig {
        public List<String> charybdisCoreFusingSkillsInactive = List.of();
        public List<String> charybdisCoreFusingSkillsActive = List.of();
        public List<String> charybdisCoreFusingSkills = List.of();
        public double charybdisCoreFusingEP = 100000.0;
    }
}
