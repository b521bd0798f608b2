// Stand-in for Tensura's HudConfig: config values with their defaults.
package io.github.manasmods.tensura.config.client;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class HudConfig extends ManasConfig {
    public boolean tensuraHud = true;
    public StatusBars statusBars = new StatusBars();

    @Override public String getFileName() { return "tensura/client/hudconfig"; }

    public static class StatusBars extends ManasSubConfig {
        public boolean render = true;
    }
}
