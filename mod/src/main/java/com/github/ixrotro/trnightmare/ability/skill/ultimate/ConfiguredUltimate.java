package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

// Implemented by Nightmare ultimate skills that expose their config section.
public interface ConfiguredUltimate {
    /**
     * Returns the skill's config section, typed as the shared Default.
     */
    NightmareUltSkillConfig.Default DefaultConfig();
}
