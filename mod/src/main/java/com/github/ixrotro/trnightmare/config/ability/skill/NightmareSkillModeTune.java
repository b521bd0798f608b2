/*
 * Holds the tuning values for one mode of an ability as public, mutable fields on a
 * ManasSubConfig, so a parent ManasConfig can nest several instances and write them to its file.
 * Every field starts at zero, so a mode whose factory sets nothing has no cost, duration,
 * cooldown, damage or scalar. The meaning of each field is fixed by whichever skill reads it.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Generic MP / effect / cooldown (and optional scalars) for a single ability mode.
 * Field semantics are skill-specific.
 */
public class NightmareSkillModeTune extends ManasSubConfig {
    @Comment("Current MP (magicule) cost to use this mode or segment.")
    public double magiculeCost = 0D;
    @Comment("Duration in ticks (effects, zones, projectiles) when applicable.")
    public int durationTicks = 0;
    @Comment("Effect amplifier level (0 = I) when applicable.")
    public int level = 0;
    @Comment("Cooldown in ticks after this mode activates.")
    public int cooldownTicks = 0;
    @Comment("Primary damage when this mode deals damage.")
    public float damage = 0f;
    @Comment("Damage when mastered; if 0, 'damage' is used for both.")
    public float damageMastered = 0f;
    @Comment("Extra scalar: explosion radius, AoE radius, etc. when applicable.")
    public float scalar = 0f;
    @Comment("Second scalar (e.g. secondary radius) when applicable.")
    public float scalar2 = 0f;
}
