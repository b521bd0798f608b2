/*
 * Declares the server config section "boss_spawn_rates", holding twelve whole-number odds that
 * control how often named bosses take the place of, or join, ordinary spawns. Each value is read
 * as "1 in X", so a larger number means a rarer boss. The static block must assign every field
 * before SPEC is built, because the fields are final and the built spec covers only what was
 * defined before build().
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NightmareBossConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue veldoraRarity;
    public static final ModConfigSpec.IntValue velzardRarity;
    public static final ModConfigSpec.IntValue velgryndRarity;
    public static final ModConfigSpec.IntValue crimsonRarity;
    public static final ModConfigSpec.IntValue ageraRarity;
    public static final ModConfigSpec.IntValue milimWrathRarity;
    public static final ModConfigSpec.IntValue yuukiRarity;
    public static final ModConfigSpec.IntValue mariabellRarity;
    public static final ModConfigSpec.IntValue glendaAriosRarity;
    public static final ModConfigSpec.IntValue luciusRaymondRarity;
    public static final ModConfigSpec.IntValue kokuyouExtraChance;
    public static final ModConfigSpec.IntValue freyPhantomRarity;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Everything defined until pop() is nested under this section name in the config file.
        b.push("boss_spawn_rates");
        // Every entry allows 1 up to Integer.MAX_VALUE, so X can never be zero or negative; at 1
        // the described chance is every time.
        veldoraRarity = b.comment("1 in X chance for Veldora to replace Leech Lizard. (This is the alternative spawn condition to Veldora spawning at Villages.)")
                .defineInRange("veldoraRarity", 80_000, 1, Integer.MAX_VALUE);
        velzardRarity = b.comment("1 in X chance for Velzard to replace Leech Lizard (This is the alternative spawn condition to Velzard spawning at Villages.)")
                .defineInRange("velzardRarity", 100_000, 1, Integer.MAX_VALUE);
        velgryndRarity = b.comment("1 in X chance for Velgrynd to replace Leech Lizard (This is the alternative spawn condition to Velgrynd spawning at Villages.)")
                .defineInRange("velgryndRarity", 100_000, 1, Integer.MAX_VALUE);
        crimsonRarity = b.comment("1 in X chance for Crimson to replace Daemon")
                .defineInRange("crimsonRarity", 25_000, 1, Integer.MAX_VALUE);
        ageraRarity = b.comment("1 in X chance for Agera to replace Daemon")
                .defineInRange("ageraRarity", 1_250, 1, Integer.MAX_VALUE);
        // Default 100 reads as a 1 in 100 chance, that is one percent per candidate spawn.
        milimWrathRarity = b.comment("1 in X chance for Milim Wrath to replace Otherworlders.")
                .defineInRange("milimWrathRarity", 100, 1, Integer.MAX_VALUE);
        yuukiRarity = b.comment("1 in X chance for Yuuki Desire to replace Otherworlders.")
                .defineInRange("yuukiRarity", 50, 1, Integer.MAX_VALUE);
        mariabellRarity = b.comment("1 in X chance for Mariabell Rosso to replace Otherworlders.")
                .defineInRange("mariabellRarity", 20, 1, Integer.MAX_VALUE);
        glendaAriosRarity = b.comment("1 in X chance for Glenda/Arios to replace Otherworlders.")
                .defineInRange("glendaAriosRarity", 20, 1, Integer.MAX_VALUE);
        luciusRaymondRarity = b.comment("1 in X chance for Lucius/Raymond to replace Otherworlders.")
                .defineInRange("luciusRaymondRarity", 20, 1, Integer.MAX_VALUE);
        // Unlike the other entries, this one describes an extra spawn alongside the normal one
        // rather than a replacement.
        kokuyouExtraChance = b.comment("1 in X chance for Kokuyou to spawn additionally")
                .defineInRange("kokuyouExtraChance", 5, 1, Integer.MAX_VALUE);
        freyPhantomRarity = b.comment("1 in X chance for Frey to replace a Phantom")
                .defineInRange("freyPhantomRarity", 500, 1, Integer.MAX_VALUE);
        b.pop();
        // Built after pop() so the section is closed before the spec is finished.
        SPEC = b.build();
    }

    private NightmareBossConfig() {}
}
