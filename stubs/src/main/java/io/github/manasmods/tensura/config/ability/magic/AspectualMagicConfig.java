// Stand-in for Tensura's AspectualMagicConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.magic;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class AspectualMagicConfig extends ManasConfig {
    public SpatialStorage SpatialStorage = new SpatialStorage();

    @Override public String getFileName() { return "tensura/ability/magic/aspectualmagicconfig"; }

    public static class SpatialStorage extends ManasSubConfig {
    }
}
