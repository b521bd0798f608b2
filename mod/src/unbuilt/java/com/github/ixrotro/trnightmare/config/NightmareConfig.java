/*
 * Builds one Forge config spec at class load, with races and skills each under its own top-level
 * section. configure returns the constructed instance and the spec as a pair.
 */
package com.github.ixrotro.trnightmare.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class NightmareConfig {

    public static final NightmareConfig INSTANCE;
    public static final ForgeConfigSpec SPEC;

    static {
        Pair<NightmareConfig, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder().configure(NightmareConfig::new);
        INSTANCE = pair.getKey();
        SPEC = pair.getValue();
    }

    public final NightmareRacesConfig racesConfig;
    public final NightmareSkillsConfig skillsConfig;

    private NightmareConfig(ForgeConfigSpec.Builder builder) {
        builder.push("races");
        this.racesConfig = new NightmareRacesConfig(builder);
        // Popping before pushing "skills" keeps the skills section a sibling of races rather than
        // nested inside it.
        builder.pop();

        builder.push("skills");
        this.skillsConfig = new NightmareSkillsConfig(builder);
        builder.pop();
    }
}
