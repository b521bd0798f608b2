/*
 * Holds the floor values for base health, attack and armor of tagged bosses, along with switches
 * for turning the floor on and for raising Tensura's global max-health cap; callers read one
 * shared instance through get().
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

/**
 * A minimum guarantee for every entity in the trnightmare:bosses tag.
 */
public class BossFloorConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The name is a relative path nested under nightmare/mob, next to the chaos_dragon config.
        return "nightmare/mob/boss_floor";
    }

    /**
     * Passes on the registry's result unchanged, with no fallback instance as ChaosDragonConfig
     * has.
     */
    public static BossFloorConfig get() {
        return ConfigRegistry.getConfig(BossFloorConfig.class);
    }

    @Comment("Whether every entity in the trnightmare:bosses tag has its base stats raised to at least the values below.")
    public boolean enabled = true;

    /**
     * 6000 is above Gazel Dwargo's 4897 total, so the floor outlasts both reference bosses.
     */
    @Comment("Minimum base max health. Tensura's Hinata has 3000 and fully heals once; Gazel Dwargo has 3000 plus 1897.")
    public double minHealth = 6000.0D;

    /**
     * The default of 100 is 20 above Gazel Dwargo's 80, the higher of the two references.
     */
    @Comment("Minimum base attack damage. Hinata has 60 and Gazel Dwargo 80.")
    public double minAttack = 100.0D;

    /**
     * The default of 70 equals Hinata's last-phase armor and is 10 above Gazel Dwargo's 60.
     */
    @Comment("Minimum base armor. Hinata has 50 (70 in her last phase) and Gazel Dwargo 60.")
    public double minArmor = 70.0D;

    @Comment("Whether TRNightmare raises Tensura's global max-health cap (tensura attribute_config maxHP, 10000 by default) so bosses keep their listed health.")
    public boolean raiseHealthCap = true;

    /**
     * 100000 is ten times Tensura's default cap of 10000.
     */
    @Comment("The lowest the max-health cap may be when raiseHealthCap is on. A higher Tensura setting is left alone.")
    public double healthCap = 100000.0D;
}
