/*
 * Holds Darrenheart's tuning. Acquisition, Fairy-rank scaling and mastery come first, then each
 * form in turn: Spirit Spear, the weapon form, Guardian, Sunflower, Increase, Yggdra Plate and
 * Killer Fairy. Each field is a public default labelled by its @Comment text. get() hands back the
 * ConfigRegistry result for this class on every call. Most times are in ticks, at 20 to the
 * second.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Synced to clients, so the client sees the same values as the server.
 */
@SyncToClient
public class DarrenheartConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // This path decides which file holds these values; changing it leaves values saved under
        // the old path unused.
        return "nightmare/ability/skill/nightmare_unique/darrenheart";
    }

    /**
     * Unlike the other configs, no default instance backs this one; callers get the registry's
     * result as it is.
     */
    public static DarrenheartConfig get() {
        return ConfigRegistry.getConfig(DarrenheartConfig.class);
    }

    @Comment("Magicules spent to obtain Darrenheart once Disaster (Dahlia) is mastered.")
    public double epAcquirement = 100000.0;
    @Comment("Only Fairies can acquire Darrenheart and awaken its forms. When false, anyone wields every form.")
    public boolean fairiesOnly = true;
    /**
     * Example: two ranks above Lesser Fairy scale damage by 1 + 2 × 0.25 = 1.5.
     */
    @Comment("Extra power per Fairy rank above Lesser Fairy (damage scales by 1 + this per rank).")
    public double rankPower = 0.25;
    /**
     * At 1.25, mastery adds a quarter to power, the same gain one Fairy rank above Lesser Fairy
     * gives at the default rankPower of 0.25.
     */
    @Comment("Power multiplier once Darrenheart is mastered.")
    public double masteredPower = 1.25;

    @Comment("Form One, Spirit Spear: magicule cost.")
    public double spearCost = 1500.0;
    /**
     * The 40-tick (2 second) cooldown counts from the spear's return to hand, so a long flight or
     * a wall lodge delays the next throw.
     */
    @Comment("Form One, Spirit Spear: cooldown in ticks after it returns to your hand.")
    public int spearCooldown = 40;
    /**
     * With spearPierce at 5, a full wind-up throw deals up to 5 × 220 = 1,100 damage if every
     * pierce lands.
     */
    @Comment("Form One, Spirit Spear: damage per pierce at full wind-up.")
    public double spearDamage = 220.0;
    /**
     * 20 ticks is one second of holding.
     */
    @Comment("Form One, Spirit Spear: ticks of holding the key for a full wind-up.")
    public int spearChargeTicks = 20;
    @Comment("Form One, Spirit Spear: flight speed of an untrained flick, in blocks per tick.")
    public double spearMinSpeed = 1.4;
    /**
     * 3.2 blocks per tick is 64 blocks per second, compared with 28 for a flick at 1.4.
     */
    @Comment("Form One, Spirit Spear: flight speed at full wind-up, in blocks per tick.")
    public double spearMaxSpeed = 3.2;
    /**
     * At the full-wind-up speed of 3.2 blocks per tick, 48 blocks takes 15 ticks.
     */
    @Comment("Form One, Spirit Spear: farthest it flies before turning home.")
    public double spearRange = 48.0;
    @Comment("Form One, Spirit Spear: creatures it drills through before turning home.")
    public int spearPierce = 5;
    /**
     * 12 ticks is 0.6 seconds stuck in the wall.
     */
    @Comment("Form One, Spirit Spear: ticks it stays buried in a wall before it tears free and flies home.")
    public int spearLodgeTicks = 12;
    @Comment("Form One, Spirit Spear: knockback dealt along its flight at full wind-up.")
    public double spearKnockback = 1.4;

    /**
     * At 120 damage and 1.1 attacks per second, steady melee deals about 132 damage per second.
     */
    @Comment("Darrenheart as a weapon (sneak and use Form One to take it in hand): melee attack damage.")
    public double itemDamage = 120.0;
    /**
     * 1.1 attacks per second is about 0.91 seconds between swings.
     */
    @Comment("Darrenheart as a weapon: attacks per second.")
    public double itemSpeed = 1.1;
    @Comment("Darrenheart as a weapon: extra melee reach in blocks.")
    public double itemReach = 1.5;

    @Comment("Form Two, Guardian: magicule cost.")
    public double guardianCost = 3000.0;
    /**
     * Cooldowns in this file are in ticks, not seconds.
     */
    @Comment("Form Two, Guardian: cooldown in ticks.")
    public int guardianCooldown = 600;
    /**
     * 1200 ticks is 60 seconds.
     */
    @Comment("Form Two, Guardian: ticks it rides on your shoulder.")
    public int guardianDuration = 1200;
    /**
     * At 10 health per swat, 80 health lasts through 8 swats, or 40 once mastered with 400.
     */
    @Comment("Form Two, Guardian: health. Hits it takes and projectiles it swats both wear it down.")
    public double guardianHealth = 80.0;
    @Comment("Form Two, Guardian: health once Darrenheart is mastered.")
    public double guardianHealthMastered = 400.0;
    @Comment("Form Two, Guardian: damage per blow while it clings to a foe.")
    public double guardianDamage = 30.0;
    @Comment("Form Two, Guardian: ticks between blows while clinging.")
    public int guardianStrikeInterval = 6;
    /**
     * With a blow every 6 ticks, a 50-tick cling lands about 8 blows, or roughly 240 damage.
     */
    @Comment("Form Two, Guardian: ticks it clings to a foe before hopping back to you.")
    public int guardianClingTicks = 50;
    @Comment("Form Two, Guardian: farthest it leaps at a foe.")
    public double guardianLeapRange = 16.0;

    /**
     * 40 ticks is 2 seconds of Blindness.
     */
    @Comment("Form Two, Guardian: ticks of Blindness its first scratch inflicts.")
    public int guardianBlindTicks = 40;
    /**
     * 20 ticks is one second of rest between pounces.
     */
    @Comment("Form Two, Guardian: ticks it rests on your shoulder between pounces.")
    public int guardianPounceInterval = 20;
    @Comment("Form Two, Guardian: health spent swatting away a projectile aimed at you.")
    public double guardianSwatCost = 10.0;

    @Comment("Form Four, Sunflower: magicule cost.")
    public double sunflowerCost = 8000.0;
    /**
     * 900 ticks is 45 seconds.
     */
    @Comment("Form Four, Sunflower: cooldown in ticks.")
    public int sunflowerCooldown = 900;
    /**
     * With a volley every 16 ticks, 200 ticks gives about 12 volleys of 3 seeds each.
     */
    @Comment("Form Four, Sunflower: ticks it fires once in bloom.")
    public int sunflowerDuration = 200;
    @Comment("Form Four, Sunflower: ticks between volleys.")
    public int sunflowerInterval = 16;
    @Comment("Form Four, Sunflower: light seeds per volley.")
    public int sunflowerSeeds = 3;
    /**
     * With 3 seeds per volley and about 12 volleys, a full bloom can deal up to 36 × 160 = 5,760
     * damage if every seed hits.
     */
    @Comment("Form Four, Sunflower: damage per seed.")
    public double sunflowerDamage = 160.0;
    @Comment("Form Four, Sunflower: blast radius of each seed.")
    public double sunflowerRadius = 2.5;
    @Comment("Form Four, Sunflower: how far apart the seeds of a volley land.")
    public double sunflowerSpread = 3.0;
    @Comment("Form Four, Sunflower: height of the bud in blocks.")
    public double sunflowerHeight = 10.0;
    @Comment("Form Four, Sunflower: range it fires at.")
    public double sunflowerRange = 40.0;
    /**
     * Blocks break only when both this and the mobGriefing game rule are on.
     */
    @Comment("Form Four, Sunflower: whether its seeds break blocks (also needs mobGriefing).")
    public boolean sunflowerBreaksBlocks = false;

    @Comment("Form Five, Increase: magicule cost.")
    public double increaseCost = 5000.0;
    /**
     * 400 ticks is 20 seconds, while the 300-tick command lasts 15 seconds.
     */
    @Comment("Form Five, Increase: cooldown in ticks.")
    public int increaseCooldown = 400;
    @Comment("Form Five, Increase: ticks the drills stay under your command.")
    public int increaseDuration = 300;
    @Comment("Form Five, Increase: drill-spears in the army.")
    public int increaseCount = 24;
    /**
     * At one pass every 4 ticks, one creature can take up to 5 × 45 = 225 damage per second.
     */
    @Comment("Form Five, Increase: damage per drilling pass.")
    public double increaseDamage = 45.0;
    /**
     * 4 ticks allows up to 5 passes per second on one creature.
     */
    @Comment("Form Five, Increase: ticks between drilling passes on the same creature.")
    public int increaseHitInterval = 4;
    @Comment("Form Five, Increase: radius of the swarm.")
    public double increaseRadius = 2.4;
    /**
     * 1.6 blocks per tick is 32 blocks per second, so the swarm crosses its full 32-block range in
     * 20 ticks.
     */
    @Comment("Form Five, Increase: swarm speed in blocks per tick.")
    public double increaseSpeed = 1.6;
    @Comment("Form Five, Increase: farthest you can send the swarm. Hold the skill key and scroll to set how far out it fights.")
    public double increaseRange = 32.0;
    /**
     * Keep this at or below increaseRange; with the defaults, scrolling sets the fighting distance
     * between 3 and 32 blocks.
     */
    @Comment("Form Five, Increase: nearest you can scroll the swarm in.")
    public double increaseMinRange = 3.0;
    /**
     * This should lie between increaseMinRange and increaseRange.
     */
    @Comment("Form Five, Increase: fighting distance the swarm starts at before you scroll it.")
    public double increaseDefaultRange = 12.0;

    @Comment("Form Seven, Yggdra Plate: magicule cost.")
    public double plateCost = 6000.0;
    /**
     * 1200 ticks is 60 seconds, counted from when the plate comes off, not from the cast.
     */
    @Comment("Form Seven, Yggdra Plate: cooldown in ticks after it comes off.")
    public int plateCooldown = 1200;
    /**
     * 1200 ticks is 60 seconds.
     */
    @Comment("Form Seven, Yggdra Plate: ticks it stays on. 0 keeps it on until recalled.")
    public int plateDuration = 1200;
    @Comment("Form Seven, Yggdra Plate: armor points it adds.")
    public double plateArmor = 20.0;
    @Comment("Form Seven, Yggdra Plate: armor toughness it adds.")
    public double plateToughness = 12.0;
    /**
     * For example, 40 total attack damage gains 20 more, for 60.
     */
    @Comment("Form Seven, Yggdra Plate: attack damage bonus as a fraction of your total (0.5 = +50%).")
    public double plateStrength = 0.5;
    /**
     * 0.8 cancels 80% of knockback; 1 would cancel all of it.
     */
    @Comment("Form Seven, Yggdra Plate: knockback resistance it adds (0..1).")
    public double plateKnockbackResistance = 0.8;
    /**
     * Example: 100 incoming damage becomes 70.
     */
    @Comment("Form Seven, Yggdra Plate: share of incoming damage it absorbs (0..1).")
    public double plateDamageReduction = 0.3;

    /**
     * Only usable while Yggdra Plate is on, so it depends on plateDuration and plateCooldown.
     */
    @Comment("Killer Fairy: magicule cost. Only usable while Yggdra Plate is on.")
    public double killerFairyCost = 10000.0;
    /**
     * 400 ticks is 20 seconds, so one 1200-tick plate allows about three dropkicks, costing 30,000
     * magicules in all.
     */
    @Comment("Killer Fairy: cooldown in ticks.")
    public int killerFairyCooldown = 400;
    @Comment("Killer Fairy: damage of the dropkick to the creature it lands on.")
    public double killerFairyDamage = 600.0;
    @Comment("Killer Fairy: fire damage to everything else caught in the blast.")
    public double killerFairySplashDamage = 250.0;
    @Comment("Killer Fairy: radius of the blast.")
    public double killerFairyRadius = 4.5;
    @Comment("Killer Fairy: farthest target it lunges at.")
    public double killerFairyRange = 24.0;
    /**
     * At 2.2 blocks per tick, a lunge covers the full 24-block range in about 11 ticks.
     */
    @Comment("Killer Fairy: lunge speed in blocks per tick.")
    public double killerFairySpeed = 2.2;
    /**
     * Unlike the other times in this file, this one is in seconds: 6 seconds is 120 ticks.
     */
    @Comment("Killer Fairy: seconds the blast sets its victims on fire.")
    public int killerFairyBurnSeconds = 6;
    /**
     * Blocks break only when both this and the mobGriefing game rule are on.
     */
    @Comment("Killer Fairy: whether the blast breaks blocks (also needs mobGriefing).")
    public boolean killerFairyBreaksBlocks = false;
}
