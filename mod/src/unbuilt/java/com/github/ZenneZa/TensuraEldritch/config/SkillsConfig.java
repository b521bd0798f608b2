/*
 * Declares a skills section holding a nested list of banned mod ids. Each constructor pushes a
 * path segment, defines its values, then pops, so the builder is back at the caller's level
 * afterwards. Every push must be matched by a pop.
 */
package com.github.ZenneZa.TensuraEldritch.config;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public class SkillsConfig {
    public final BannedEnchantedModsConfig bannedEnchantedModsConfig;

    public SkillsConfig(ForgeConfigSpec.Builder builder) {
        builder.push("Skills Configuration");
        this.bannedEnchantedModsConfig = new BannedEnchantedModsConfig(builder);
        builder.pop();
    }

    public static class BannedEnchantedModsConfig {
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> bannedMods;

        public BannedEnchantedModsConfig(ForgeConfigSpec.Builder builder) {
            builder.push("Banned Enchanted Mods");
            this.bannedMods = builder
                    .comment("List of mod IDs that are banned from being enchanted")
                    .defineList("bannedMods", Arrays.asList("example_mod_1", "example_mod_2"),
                            entry -> true);
            builder.pop();
        }
    }
}
