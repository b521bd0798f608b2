/*
 * Base for nuclear spells: registers them as the MISC magic type and gives subclasses the nuclear
 * config through DefaultConfig, which asks the registry on every call.
 */
package com.github.ixrotro.trnightmare.main.magic.nuclear;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareNuclearMagicConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.magic.Magic;

public class NuclearMagic extends Magic {
    public NightmareNuclearMagicConfig DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareNuclearMagicConfig.class);
    }
    public NuclearMagic() {
        super(MagicType.MISC);
    }
}
