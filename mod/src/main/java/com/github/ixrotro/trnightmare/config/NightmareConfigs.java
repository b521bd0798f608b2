/*
 * Registers seven configuration objects with ManasCore's ConfigRegistry from one static init call:
 * the engravement mechanic config, five skill-category configs and the Chimera race config. Each
 * call to init builds new instances of all seven.
 */
package com.github.ixrotro.trnightmare.config;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareCommonSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareResistanceSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareEngravementsConfig;
import com.github.ixrotro.trnightmare.config.races.noncanonraces.ChimeraConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;

public class NightmareConfigs {
    /**
     * Takes no arguments and keeps no state, so calling it again passes the registry a second,
     * separate instance of every config class below; how duplicates are handled is up to
     * ConfigRegistry.
     */
    public static void init() {
        ConfigRegistry.registerConfig(new NightmareEngravementsConfig());
        ConfigRegistry.registerConfig(new NightmareCommonSkillConfig());
        ConfigRegistry.registerConfig(new NightmareExtraSkillConfig());
        ConfigRegistry.registerConfig(new NightmareIntrinsicSkillConfig());
        ConfigRegistry.registerConfig(new NightmareResistanceSkillConfig());
        ConfigRegistry.registerConfig(new NightmareUltSkillConfig());
        ConfigRegistry.registerConfig(new ChimeraConfig());
    }
}
