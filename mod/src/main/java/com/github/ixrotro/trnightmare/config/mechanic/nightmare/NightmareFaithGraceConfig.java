package com.github.ixrotro.trnightmare.config.mechanic.nightmare;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Owns its own spec. All three limits take a value of 0 to mean no limit.
 */
public final class NightmareFaithGraceConfig {

    public static final ModConfigSpec SPEC;

    public String getFileName() {
        return "nightmare/mechanic/faith_grace";
    }

    /** Maximum number of Gods (faith leaders) allowed in the world. 0 = no limit. */
    public static final ModConfigSpec.IntValue maxGods;

    /** Maximum number of followers a single faith may have (excluding its God leader). 0 = no limit. */
    public static final ModConfigSpec.IntValue maxFollowersPerFaith;

    /** Maximum number of Priest followers a single faith may have. 0 = no limit. */
    public static final ModConfigSpec.IntValue maxPriestsPerFaith;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("faith_and_grace");

        maxGods = b
                .comment("Maximum number of Gods/Faith leaders allowed in the world. Set to 0 to disable the limit.")
                .defineInRange("maxGods", 3, 0, Integer.MAX_VALUE);

        // With the defaults, a faith holds at most 20 non-God followers, and up to 4 of those may
        // be priests.
        maxFollowersPerFaith = b
                .comment("Maximum number of non-God followers a single faith may have. Priests count toward this limit. Set to 0 to disable the limit.")
                .defineInRange("maxFollowersPerFaith", 20, 0, Integer.MAX_VALUE);

        maxPriestsPerFaith = b
                .comment("Maximum number of Priests a single faith may have. Set to 0 to disable the limit.")
                .defineInRange("maxPriestsPerFaith", 4, 0, Integer.MAX_VALUE);

        b.pop();

        SPEC = b.build();
    }

    /**
     * Ignores the builder passed in. The spec is built once in the static block regardless.
     */
    public NightmareFaithGraceConfig(ModConfigSpec.Builder builder) {}

    private NightmareFaithGraceConfig() {}
}
