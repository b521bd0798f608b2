/*
 * Holds the Monster Codex switch, two recording radii and a list of milestone rewards. get returns
 * the registered instance or, when none is registered, a default-built one from Fallback, so it
 * never returns null.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

/**
 * Monster Codex tuning.
 */
@SyncToClient
public class BestiaryConfig extends ManasConfig {
    // Defaults used while the registry has no loaded instance
    private static final class Fallback {
        /**
         * Java initialises the holder class lazily, so this object is created only when get first
         * needs it.
         */
        private static final BestiaryConfig INSTANCE = new BestiaryConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/mechanic/bestiary";
    }

    public static BestiaryConfig get() {
        BestiaryConfig config = ConfigRegistry.getConfig(BestiaryConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Whether the Monster Codex records creatures, bosses and skills as they are met.")
    public boolean enabled = true;

    /**
     * At 24 blocks seenRadius is shorter than skillRadius at 32, so a skill can be recorded from a
     * creature too far away to be recorded as seen.
     */
    @Comment("Radius in blocks within which a creature in line of sight is recorded.")
    public double seenRadius = 24.0;

    @Comment("Radius in blocks within which a skill used by another creature is recorded.")
    public double skillRadius = 32.0;

    /**
     * Each item id carries its own colon, so every entry has five colon-separated pieces. For
     * example, mobs:10:minecraft:experience_bottle:16 grants 16 experience bottles once 10
     * creatures are recorded.
     */
    @Comment("Milestone rewards as category:threshold:item:count. Categories: mobs (creatures recorded), kills " +
            "(total kills), bosses (bosses recorded), boss_kills (bosses defeated), skills (skills recorded). Each " +
            "is given once.")
    public List<String> milestones = List.of(
            "mobs:10:minecraft:experience_bottle:16",
            "mobs:25:minecraft:emerald:16",
            "mobs:50:minecraft:diamond:8",
            "mobs:100:minecraft:netherite_ingot:2",
            "kills:100:minecraft:experience_bottle:64",
            "kills:1000:minecraft:diamond_block:2",
            "bosses:3:minecraft:golden_apple:4",
            "bosses:10:minecraft:enchanted_golden_apple:2",
            "boss_kills:5:minecraft:diamond:16",
            "boss_kills:15:minecraft:netherite_ingot:4",
            "skills:10:minecraft:experience_bottle:32",
            "skills:50:minecraft:diamond:8",
            "skills:150:minecraft:nether_star:1");
}
