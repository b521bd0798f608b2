/*
 * Builds one Forge config spec at class load. configure runs the private constructor against a
 * fresh builder and returns the filled instance and the finished spec together.
 */
package com.github.ZenneZa.TensuraEldritch.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class EldritchConfig {

    public static final EldritchConfig INSTANCE;
    public static final ForgeConfigSpec SPEC;

    static {
        Pair<EldritchConfig, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder().configure(EldritchConfig::new);
        INSTANCE = pair.getKey();
        SPEC = pair.getValue();
    }

    public final RacesConfig racesConfig;
    public final SkillsConfig skillsConfig;

    private EldritchConfig(ForgeConfigSpec.Builder builder) {
        // Both sub-configs are built before the single pop, so the skills keys also sit under the
        // races path.
        builder.push("races");
        this.racesConfig = new RacesConfig(builder);
        this.skillsConfig = new SkillsConfig(builder);
        builder.pop();
    }
}
