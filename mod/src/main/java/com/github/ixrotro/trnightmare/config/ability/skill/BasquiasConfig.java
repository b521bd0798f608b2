/*
 * Holds the tunable settings for the Basquias skill and its forms as one configuration object. It
 * covers the cost to obtain the skill and how its power scales, then the costs, cooldowns,
 * durations, damage and ranges of each form and of the two abilities that depend on a form being
 * out. Each public field is one setting: its initializer is the default and its @Comment text
 * describes it. Other code reads the values through the static get(), which fetches the instance
 * the ManasCore ConfigRegistry keeps for this class.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class BasquiasConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The name contains slashes, so the settings sit under nested folders. Changing this
        // string points the config at a different file, and values already edited under the old
        // name would no longer be read.
        return "nightmare/ability/skill/nightmare_unique/basquias";
    }

    /**
     * Looks the instance up by class on every call instead of caching it in a static field, so
     * callers always get whatever instance the registry holds at that moment.
     */
    public static BasquiasConfig get() {
        return ConfigRegistry.getConfig(BasquiasConfig.class);
    }

    // ---- Skill ----

    @Comment("Magicules spent to obtain Basquias once Disaster (Gloxinia) is mastered.")
    public double epAcquirement = 120000;

    @Comment("Only Fairies can acquire Basquias and awaken its forms. When false, anyone wields every form.")
    public boolean fairiesOnly = true;

    /**
     * Under the formula in its description, a Fairy two ranks above Lesser Fairy scales by 1 +
     * 0.25 × 2 = 1.5, and 0 makes rank irrelevant.
     */
    @Comment("Extra power per Fairy rank above Lesser Fairy (damage and healing scale by 1 + this per rank).")
    public double rankPower = 0.25;

    /**
     * At 1.0, mastery leaves power unchanged, and values below 1 would weaken it.
     */
    @Comment("Power multiplier once Basquias is mastered.")
    public double masteredPower = 1.25;

    // ---- Form One: Basquias ----

    @Comment("Form One, Basquias: magicule cost.")
    public double spearCost = 1500;

    /**
     * At the game's 20 ticks per second, the default 40 is two seconds, against the 300-tick (15
     * second) beam cooldown further down.
     */
    @Comment("Form One, Basquias: cooldown in ticks after a strike.")
    public int spearCooldown = 40;

    /**
     * A hold of up to 6 ticks counts as a tap, and full beam charge needs 30. Keeping this below
     * beamChargeTicks leaves room between a tap and a charged beam.
     */
    @Comment("Form One, Basquias: ticks of holding the key that still count as a tap. Tap to send the spear flying, hold longer to fire the beam.")
    public int spearTapTicks = 6;

    @Comment("Form One, Basquias: damage per pierce of a strike.")
    public double spearDamage = 200;

    @Comment("Form One, Basquias: strike flight speed in blocks per tick.")
    public double spearSpeed = 2.0;

    @Comment("Form One, Basquias: how hard a strike turns toward its target each tick (0..1).")
    public double spearHoming = 0.25;

    /**
     * With the defaults, 50 ticks at 2.0 blocks per tick is about 100 blocks of flight before the
     * strike turns home.
     */
    @Comment("Form One, Basquias: ticks a strike may fly before it turns home.")
    public int spearFlight = 50;

    @Comment("Form One, Basquias: cooldown in ticks after the beam.")
    public int beamCooldown = 300;

    @Comment("Form One, Basquias: ticks of holding for a fully charged beam.")
    public int beamChargeTicks = 30;

    @Comment("Form One, Basquias: ticks the beam fires.")
    public int beamDuration = 40;

    /**
     * With the defaults, 40 firing ticks with a pulse every 4 ticks comes to about ten pulses of
     * 70, roughly 700 damage at full charge.
     */
    @Comment("Form One, Basquias: ticks between beam damage pulses.")
    public int beamInterval = 4;

    @Comment("Form One, Basquias: damage per beam pulse at full charge.")
    public double beamDamage = 70;

    @Comment("Form One, Basquias: beam reach in blocks.")
    public double beamRange = 48.0;

    @Comment("Form One, Basquias: beam radius in blocks at full charge.")
    public double beamWidth = 1.2;

    @Comment("Form One, Basquias: whether the beam breaks blocks where it lands (also needs mobGriefing).")
    public boolean beamBreaksBlocks = false;

    // ---- Form Two: Guardian ----

    @Comment("Form Two, Guardian: magicule cost.")
    public double guardianCost = 4000;

    @Comment("Form Two, Guardian: cooldown in ticks.")
    public int guardianCooldown = 600;

    @Comment("Form Two, Guardian: ticks the hornet stays.")
    public int guardianDuration = 900;

    @Comment("Form Two, Guardian: health. Hits it takes wear it down.")
    public double guardianHealth = 150;

    /**
     * Mastery raises health from 150 to 600, four times the base. This is a separate setting from
     * masteredPower's 1.25.
     */
    @Comment("Form Two, Guardian: health once Basquias is mastered.")
    public double guardianHealthMastered = 600;

    @Comment("Form Two, Guardian: height in blocks.")
    public double guardianHeight = 4.5;

    @Comment("Form Two, Guardian: damage of each ramming dash.")
    public double guardianDashDamage = 90;

    @Comment("Form Two, Guardian: dash speed in blocks per tick.")
    public double guardianDashSpeed = 2.8;

    /**
     * A 30-tick rest allows at most about one dash every 1.5 seconds, so a 900-tick stay holds at
     * most about 30 dashes of 90.
     */
    @Comment("Form Two, Guardian: ticks it rests between dashes.")
    public int guardianDashInterval = 30;

    @Comment("Form Two, Guardian: how far from you it hunts.")
    public double guardianRange = 20.0;

    // ---- Necrosis ----

    @Comment("Necrosis: magicule cost. Only usable while the Guardian is out.")
    public double necrosisCost = 2500;

    @Comment("Necrosis: cooldown in ticks.")
    public int necrosisCooldown = 300;

    @Comment("Necrosis: damage of the sting.")
    public double necrosisDamage = 260;

    /**
     * This is given in seconds, unlike the tick-based settings around it, so the default 6 equals
     * 120 ticks.
     */
    @Comment("Necrosis: seconds of paralysis the sting inflicts.")
    public int necrosisParalysisSeconds = 6;

    @Comment("Necrosis: farthest target the Guardian flies to sting.")
    public double necrosisRange = 24.0;

    // ---- Form Five: Yggdra Armor ----

    @Comment("Form Five, Yggdra Armor: magicule cost.")
    public double armorCost = 6000;

    @Comment("Form Five, Yggdra Armor: cooldown in ticks after it comes off.")
    public int armorCooldown = 1200;

    /**
     * Here 0 is a special value meaning no time limit, not an instant expiry. octoDuration uses
     * the same convention.
     */
    @Comment("Form Five, Yggdra Armor: ticks it stays on. 0 keeps it on until recalled.")
    public int armorDuration = 1200;

    @Comment("Form Five, Yggdra Armor: armor points it adds.")
    public double armorArmor = 16.0;

    @Comment("Form Five, Yggdra Armor: armor toughness it adds.")
    public double armorToughness = 10.0;

    /**
     * The bonus is a fraction, not flat damage: with 20 total attack damage, the default 0.4 adds
     * 8.
     */
    @Comment("Form Five, Yggdra Armor: attack damage bonus as a fraction of your total (0.4 = +40%).")
    public double armorStrength = 0.4;

    @Comment("Form Five, Yggdra Armor: extra melee reach the claws give, in blocks.")
    public double armorReach = 1.5;

    @Comment("Form Five, Yggdra Armor: claw damage added to empty-handed hits.")
    public double armorClawDamage = 60;

    @Comment("Form Five, Yggdra Armor: radius of the claw rake that also catches creatures in front of you.")
    public double armorClawRadius = 3.5;

    @Comment("Form Five, Yggdra Armor: ticks between claw rakes.")
    public int armorClawCooldown = 10;

    // ---- Form Seven: Moon Rose ----

    @Comment("Form Seven, Moon Rose: magicule cost.")
    public double roseCost = 4000;

    @Comment("Form Seven, Moon Rose: cooldown in ticks after it wilts.")
    public int roseCooldown = 900;

    @Comment("Form Seven, Moon Rose: ticks it blooms.")
    public int roseDuration = 1200;

    @Comment("Form Seven, Moon Rose: height in blocks.")
    public double roseHeight = 7.0;

    @Comment("Form Seven, Moon Rose: radius in which it grants Regeneration to you and your allies.")
    public double roseRadius = 8.0;

    @Comment("Form Seven, Moon Rose: Regeneration level it grants (1 = Regeneration I, 0 disables).")
    public int roseRegenLevel = 1;

    @Comment("Inochi no Shizuku: magicule cost per drop. Only usable while the Moon Rose blooms.")
    public double dropCost = 2000;

    /**
     * With the defaults, a row of three drops 20 ticks apart spans about 40 ticks from first to
     * last, and then the rose rests for 1200. A 600-tick pause without a drop starts the row over
     * instead.
     */
    @Comment("Inochi no Shizuku: drops that can be shed in a row before the rose must rest.")
    public int dropCharges = 3;

    @Comment("Inochi no Shizuku: ticks the rose rests after the last drop of a row.")
    public int dropCooldown = 1200;

    @Comment("Inochi no Shizuku: ticks between drops within a row.")
    public int dropInterval = 20;

    @Comment("Inochi no Shizuku: ticks without a drop after which the row starts over.")
    public int dropReset = 600;

    @Comment("Inochi no Shizuku: flat healing per drop.")
    public double dropHeal = 40;

    /**
     * Per the two descriptions, a target with 100 max health gets 40 + 0.6 × 100 = 100 healing
     * from one drop.
     */
    @Comment("Inochi no Shizuku: extra healing per drop as a fraction of the target's max health.")
    public double dropHealFraction = 0.6;

    @Comment("Inochi no Shizuku: farthest creature from the rose a drop can reach.")
    public double dropRange = 24.0;

    @Comment("Inochi no Shizuku: whether a drop also cures harmful effects.")
    public boolean dropCleanses = true;

    // ---- Form Nine: Death Thorn ----

    @Comment("Form Nine, Death Thorn: magicule cost.")
    public double thornCost = 12000;

    @Comment("Form Nine, Death Thorn: cooldown in ticks.")
    public int thornCooldown = 900;

    /**
     * About 60% of the default 32 vines is roughly 19 plunging into creatures, with about 13
     * staking the ground.
     */
    @Comment("Form Nine, Death Thorn: vines that burst out of you. About 60% plunge into the creatures in the area, the rest stake the ground around them.")
    public int thornVines = 32;

    @Comment("Form Nine, Death Thorn: radius around the aimed point the vines hunt in.")
    public double thornRadius = 6.0;

    @Comment("Form Nine, Death Thorn: farthest point you can make them erupt at.")
    public double thornRange = 32.0;

    @Comment("Form Nine, Death Thorn: damage of each piercing vine.")
    public double thornDamage = 150;

    /**
     * A creature with 200 max health dies outright if a vine leaves it at 50 or less (0.25 × 200).
     */
    @Comment("Form Nine, Death Thorn: creatures left at or below this fraction of their max health by a vine die outright (0 disables).")
    public double thornExecuteThreshold = 0.25;

    /**
     * This is in seconds, so the default 10 is 200 ticks.
     */
    @Comment("Form Nine, Death Thorn: seconds of fatal poison a cut inflicts.")
    public int thornPoisonSeconds = 10;

    // ---- Form Ten: Emerald Octo ----

    @Comment("Form Ten, Emerald Octo: magicule cost.")
    public double octoCost = 2000;

    @Comment("Form Ten, Emerald Octo: cooldown in ticks after it is recalled.")
    public int octoCooldown = 200;

    /**
     * Unlike most durations here, the default is 0, so the Octo stays until recalled and its
     * 200-tick cooldown counts from the recall.
     */
    @Comment("Form Ten, Emerald Octo: ticks it stays. 0 keeps it until recalled.")
    public int octoDuration = 0;

    @Comment("Form Ten, Emerald Octo: tentacles.")
    public int octoTentacles = 6;

    @Comment("Form Ten, Emerald Octo: damage of each lash.")
    public double octoDamage = 40;

    @Comment("Form Ten, Emerald Octo: ticks between lashes.")
    public int octoInterval = 14;

    @Comment("Form Ten, Emerald Octo: reach of the tentacles. They pass through walls.")
    public double octoRange = 7.0;

    /**
     * At the default 40 ticks, nourishment arrives every two seconds.
     */
    @Comment("Form Ten, Emerald Octo: ticks between the nourishment it feeds you (food, saturation and Regeneration).")
    public int octoFeedInterval = 40;

    /**
     * With the default 0.4, a 100-damage hit lands as 60 while you sneak inside the cocoon, and 1
     * would absorb all of it.
     */
    @Comment("Form Ten, Emerald Octo: share of damage it absorbs while you sneak inside its cocoon (0..1).")
    public double octoCocoonReduction = 0.4;
}
