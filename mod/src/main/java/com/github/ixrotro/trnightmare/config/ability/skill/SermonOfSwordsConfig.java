/*
 * Holds the tunable numbers for the Sermon of Swords skill: acquisition cost, mastery, sword
 * summoning, strengthening and arsenal slot counts, and the Attack and Defend stances of the
 * Sermon itself. Callers read them through get(), which looks the instance up in ConfigRegistry,
 * and getFileName places the file under the nightmare_unique skill folder. Durations mix ticks and
 * seconds, so each field's own comment gives its unit.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class SermonOfSwordsConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/sermon_of_swords";
    }

    /**
     * Looks the instance up in ConfigRegistry on each call instead of caching it, so callers need
     * no reference of their own.
     */
    public static SermonOfSwordsConfig get() {
        return ConfigRegistry.getConfig(SermonOfSwordsConfig.class);
    }

    @Comment("Magicules spent to acquire Sermon of Swords.")
    public double epAcquirement = 65_000;
    @Comment("Mastery points needed to master Sermon of Swords.")
    public int maxMastery = 1000;
    @Comment("Mastery points per tier of the bound sword: Low Magisteel, High Magisteel, Mithril, Orichalcum, Pure Magisteel, Adamantite.")
    public int masteryPerTier = 200;
    /**
     * 10 ticks is half a second at the game's 20 ticks per second, so steady striking earns at
     * most 2 points a second.
     */
    @Comment("Ticks between mastery points earned by striking with the bound sword.")
    public int strikeMasteryTicks = 10;
    @Comment("Sword Summoning: mastery points earned each time the bound sword is summoned (scaled by mastery gain).")
    public double summonMasteryPoints = 5;
    @Comment("Sword Summoning: cooldown in seconds after summoning the bound sword. Dismissing it is free.")
    public int summonCooldown = 10;
    @Comment("Sword Summoning: seconds the bound sword stays before returning to the Sermon (0 = until dismissed).")
    public int summonDuration = 0;

    @Comment("Strengthening slots before mastery.")
    public int strengtheningSlots = 1;
    @Comment("Strengthening slots once mastered.")
    public int strengtheningSlotsMastered = 3;
    @Comment("Arsenal slots before mastery.")
    public int arsenalSlots = 4;
    @Comment("Arsenal slots once mastered (the weapons Sermon of Swords sends flying).")
    public int arsenalSlotsMastered = 8;

    /**
     * 20 ticks is one second of holding.
     */
    @Comment("Sermon: ticks of holding before the swords take flight.")
    public int sermonWindupTicks = 20;
    /**
     * At 1500 per second, a Sermon held up for 10 seconds costs 15,000 magicules.
     */
    @Comment("Sermon: magicules drained every second while it is up.")
    public double sermonDrainPerSecond = 1500;
    @Comment("Sermon: cooldown in seconds once it ends.")
    public int sermonCooldown = 12;

    @Comment("Sermon (Attack): orbit radius in blocks.")
    public double attackRadius = 2.2;
    /**
     * With 10 ticks, one orbiting sword hits a given target at most twice a second.
     */
    @Comment("Sermon (Attack): ticks before the same sword can strike the same target again.")
    public int attackHitTicks = 10;
    @Comment("Sermon (Attack): reach in blocks of each orbiting sword's hitbox around its blade.")
    public double attackHitRadius = 0.85;
    /**
     * A weapon with 10 attack damage hits for 15 per fired sword at the 1.5 default.
     */
    @Comment("Sermon (Attack): on release, the orbiting swords fire at the crosshair. Damage multiplier on each weapon's attack damage.")
    public double volleyDamageMultiplier = 1.5;
    @Comment("Sermon (Attack): speed of the fired swords in blocks per tick.")
    public double volleySpeed = 2.2;
    /**
     * At 2.2 blocks per tick for 60 ticks, a fired sword can cover up to 132 blocks before it
     * vanishes.
     */
    @Comment("Sermon (Attack): ticks a fired sword flies before vanishing.")
    public int volleyLifeTicks = 60;
    @Comment("Sermon (Attack): aiming range in blocks for the fired swords.")
    public double volleyRange = 48;
    /**
     * A 20-damage hit becomes 25 while the Attack stance is up.
     */
    @Comment("Sermon (Attack): extra damage taken while it is up (0.25 = +25%).")
    public double attackDamageTaken = 0.25;

    /**
     * A 20-damage hit becomes 12.
     */
    @Comment("Sermon (Defend): damage taken is reduced by this share (0.4 = -40%).")
    public double defendDamageReduction = 0.4;
    /**
     * A 20-damage attack deals 14.
     */
    @Comment("Sermon (Defend): damage dealt is reduced by this share (0.3 = -30%).")
    public double defendDamagePenalty = 0.30;
}
