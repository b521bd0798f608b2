/*
 * Holds the default tuning numbers for a set of grimoire spells, one nested ManasSubConfig class
 * per spell, each field labelled by an @Comment annotation. The outer class extends
 * SplitSkillConfig, reports a fixed name through getFileName, and hands out the registry's
 * instance through get(). Callers reach a spell's numbers through the public field that shares its
 * nested type's name. Units are mixed: chant times and durations are in ticks, while cooldowns,
 * per-second costs and some lifetimes are in seconds. At the game's 20 ticks per second, 20 ticks
 * equal one second.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * get() looks the config up by this outer class. The per-spell groups are not registered on their
 * own; they are reached only through the public fields below.
 */
public class NightmareGrimoireMagicConfig extends SplitSkillConfig {

    /**
     * Returns a constant slash-separated name, so every instance reports the same one.
     */
    @Override
    public String getFileName() { return "nightmare/ability/magic/grimoire"; }

    /**
     * Returns the instance the registry holds for this class.
     */
    public static NightmareGrimoireMagicConfig get() { return ConfigRegistry.getConfig(NightmareGrimoireMagicConfig.class); }
    
    /**
     * Each field has the same name as its nested type. In an expression, Java lets a variable name
     * obscure a type name, so inside this class SpatialAnchor.range reads this field. In a
     * declaration or a new expression, the same word still means the type. Each field starts as a
     * fresh instance that holds the defaults written in its class.
     */
    public SpatialAnchor SpatialAnchor = new SpatialAnchor();
    public RaiseTheFallen RaiseTheFallen = new RaiseTheFallen();
    public DanseMacabre DanseMacabre = new DanseMacabre();
    public CorpseBloom CorpseBloom = new CorpseBloom();
    public SoulToll SoulToll = new SoulToll();
    public Silence Silence = new Silence();
    public ShatterNote ShatterNote = new ShatterNote();
    public Resonance Resonance = new Resonance();
    public GlacialCoffin GlacialCoffin = new GlacialCoffin();
    public AbsoluteZero AbsoluteZero = new AbsoluteZero();
    public Zoltraak Zoltraak = new Zoltraak();
    public FieldOfFlowers FieldOfFlowers = new FieldOfFlowers();
    public Vollzanbel Vollzanbel = new Vollzanbel();
    public Judradjim Judradjim = new Judradjim();
    public FrostNova FrostNova = new FrostNova();
    public CometAzur CometAzur = new CometAzur();
    public DarkMoon DarkMoon = new DarkMoon();
    public AncientDeathRancor AncientDeathRancor = new AncientDeathRancor();
    public SwarmOfFlies SwarmOfFlies = new SwarmOfFlies();
    public StarsOfRuin StarsOfRuin = new StarsOfRuin();
    public HomingSoulmass HomingSoulmass = new HomingSoulmass();
    public ChaosStorm ChaosStorm = new ChaosStorm();
    public WrathOfTheGods WrathOfTheGods = new WrathOfTheGods();
    public FairyLaw FairyLaw = new FairyLaw();
    public FairyGlitter FairyGlitter = new FairyGlitter();
    public FairySphere FairySphere = new FairySphere();
    public ViolentRain ViolentRain = new ViolentRain();

    /**
     * The beam has a lump-sum start cost plus a drain for as long as it fires. A full 200-tick
     * beam lasts 10 seconds. It costs 30000 + 10 × 15000 = 180000 magicules and allows about 200 /
     * 4 = 50 pulses of 110 damage. The cooldown counts in seconds, unlike the other timings.
     */
    public static class CometAzur extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 40;
        @Comment("Magicule cost to start the beam.") public double magiculeCost = 30000;
        @Comment("Magicules spent each second while the beam fires.") public double magiculePerSecond = 15000;
        @Comment("Cooldown in seconds, once the beam ends.") public int cooldown = 45;
        @Comment("How far the beam reaches, in blocks.") public double range = 48;
        @Comment("Half width of the beam, in blocks.") public double width = 1.2;
        @Comment("Longest the beam can fire, in ticks.") public int maxBeamTicks = 200;
        @Comment("Ticks between damage pulses.") public int pulseTicks = 4;
        @Comment("Damage of each pulse to everything along the beam.") public float damagePerPulse = 110;
    }

    /**
     * The two debuff lengths are in ticks: 200 ticks of Fragility is 10 seconds and 100 ticks of
     * Frost is 5 seconds. The 26-tick fall is about 1.3 seconds.
     */
    public static class DarkMoon extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 60;
        @Comment("Magicule cost to cast.") public double magiculeCost = 70000;
        @Comment("Cooldown in seconds.") public int cooldown = 90;
        @Comment("How far the moon can be placed, in blocks.") public double range = 32;
        @Comment("Ticks the moon takes to fall.") public int fallTicks = 26;
        @Comment("Damage where it lands.") public float damage = 1600;
        @Comment("Radius of the impact, in blocks.") public double radius = 9;
        @Comment("How long targets stay weakened by Fragility, in ticks.") public int weakenTicks = 200;
        @Comment("How long targets stay frozen by Frost, in ticks.") public int frostTicks = 100;
    }

    /**
     * If all five spirits hit, they deal 5 × 280 = 1400 in total. At 0.55 blocks per tick over 200
     * ticks, a spirit can cover 110 blocks, far more than the 40-block aiming range.
     */
    public static class AncientDeathRancor extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 40;
        @Comment("Magicule cost to cast.") public double magiculeCost = 35000;
        @Comment("Cooldown in seconds.") public int cooldown = 35;
        @Comment("How far an aimed target can be, in blocks.") public double range = 40;
        @Comment("Number of spirits.") public int spirits = 5;
        @Comment("Ticks the spirits rise before they hunt.") public int riseTicks = 20;
        @Comment("Speed of each spirit, in blocks per tick.") public double speed = 0.55;
        @Comment("How sharply spirits turn, 0 to 1.") public double turn = 0.10;
        @Comment("Damage of each spirit.") public float damage = 280;
        @Comment("How long a spirit hunts, in ticks.") public int lifeTicks = 200;
    }

    /**
     * A single cast builds 4 × 20 = 80 blood loss, which is below the threshold of 100. With these
     * defaults, one cast alone cannot reach a burst. Its pulses span 4 × 5 = 20 ticks.
     */
    public static class SwarmOfFlies extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 12;
        @Comment("Magicule cost to cast.") public double magiculeCost = 10000;
        @Comment("Cooldown in seconds.") public int cooldown = 6;
        @Comment("Reach of the swarm, in blocks.") public double range = 9;
        /**
         * This is a cosine of the half angle: arccos(0.8) ≈ 36.9 degrees. Raising it toward 1
         * narrows the cone, and lowering it widens the cone.
         */
        @Comment("Width of the cone. 1 is a line, 0.8 is about a 37 degree half angle.") public double coneDot = 0.80;
        @Comment("Number of pulses per cast.") public int pulses = 4;
        @Comment("Ticks between pulses.") public int pulseTicks = 5;
        @Comment("Damage of each pulse.") public float damagePerPulse = 35;
        @Comment("Blood loss built up by each pulse.") public double bleedPerPulse = 20;
        @Comment("Blood loss needed to burst.") public double bleedThreshold = 100;
        /**
         * A burst takes 15% of max health and is then capped by bleedMaxDamage. A target with 4000
         * max health takes 600. One with 10000 takes 1500, which is cut to 800.
         */
        @Comment("Share of max health a burst deals, 0 to 1.") public double bleedHealthShare = 0.15;
        @Comment("Most damage a burst can deal.") public float bleedMaxDamage = 800;
    }

    /**
     * Twelve stars leave 3 ticks apart, so the last one leaves 11 × 3 = 33 ticks after the first.
     * Each star can fly 1.3 × 80 = 104 blocks, and all twelve together carry 12 × 110 = 1320
     * damage.
     */
    public static class StarsOfRuin extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 30000;
        @Comment("Cooldown in seconds.") public int cooldown = 25;
        @Comment("How far an aimed target can be, in blocks.") public double range = 40;
        @Comment("Number of stars.") public int stars = 12;
        @Comment("Ticks between stars.") public int starInterval = 3;
        @Comment("Speed of each star, in blocks per tick.") public double speed = 1.30;
        @Comment("How sharply stars turn, 0 to 1.") public double turn = 0.22;
        @Comment("Damage of each star.") public float damage = 110;
        @Comment("How long a star flies, in ticks.") public int lifeTicks = 80;
    }

    /**
     * Five orbs launched 12 ticks apart need at least 4 × 12 = 48 ticks to all go out. The
     * 600-tick hover lasts 30 seconds, the same length as the cooldown.
     */
    public static class HomingSoulmass extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 25;
        @Comment("Magicule cost to cast.") public double magiculeCost = 18000;
        @Comment("Cooldown in seconds.") public int cooldown = 30;
        @Comment("Number of orbs.") public int orbs = 5;
        @Comment("How long the orbs wait for a target, in ticks.") public int hoverTicks = 600;
        @Comment("How close an enemy must be before an orb launches, in blocks.") public double launchRange = 14;
        @Comment("Ticks between launches.") public int launchInterval = 12;
        @Comment("Speed of each orb, in blocks per tick.") public double speed = 0.80;
        @Comment("How sharply orbs turn, 0 to 1.") public double turn = 0.25;
        @Comment("Damage of each orb.") public float damage = 150;
        @Comment("How long a launched orb flies, in ticks.") public int lifeTicks = 100;
    }

    /**
     * Pillars are spaced 4 ticks apart and each waits 12 warning ticks. The twelfth pillar
     * therefore erupts 11 × 4 + 12 = 56 ticks after the first one is marked. Each pillar's 2-block
     * radius covers a small patch of the 10-block storm. The burn lasts 80 ticks, which is 4
     * seconds.
     */
    public static class ChaosStorm extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 35;
        @Comment("Magicule cost to cast.") public double magiculeCost = 35000;
        @Comment("Cooldown in seconds.") public int cooldown = 35;
        @Comment("Radius of the storm around the caster, in blocks.") public double radius = 10;
        @Comment("Number of pillars.") public int pillars = 12;
        @Comment("Ticks between pillars.") public int pillarInterval = 4;
        @Comment("Warning ticks before a pillar erupts.") public int warnTicks = 12;
        @Comment("Radius of each pillar, in blocks.") public double pillarRadius = 2;
        @Comment("Damage of each pillar.") public float damage = 260;
        @Comment("How long targets burn afterwards, in ticks.") public int burnTicks = 80;
    }

    /**
     * Knockback and lift are separate horizontal and vertical amounts, so each can be tuned
     * without changing the other.
     */
    public static class WrathOfTheGods extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 30000;
        @Comment("Cooldown in seconds.") public int cooldown = 30;
        @Comment("Radius of the wave, in blocks.") public double radius = 8;
        @Comment("Damage of the wave.") public float damage = 550;
        @Comment("Sideways knockback.") public double knockback = 2.60;
        @Comment("Upward knockback.") public double lift = 0.70;
    }

    /**
     * From the end of the chant, the light takes 14 + 24 = 38 ticks to reach its edge. It spreads
     * at 40 / 24 ≈ 1.67 blocks per tick. Adding the 100-tick chant gives 138 ticks, close to 7
     * seconds.
     */
    public static class FairyLaw extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 100;
        @Comment("Magicule cost to cast.") public double magiculeCost = 200000;
        @Comment("Cooldown in seconds.") public int cooldown = 300;
        @Comment("Radius of the light, in blocks.") public double radius = 40;
        @Comment("Ticks the light gathers before it bursts.") public int chargeTicks = 14;
        @Comment("Ticks the light takes to reach the edge of the radius.") public int spreadTicks = 24;
        @Comment("Damage to each enemy the light reaches.") public float damage = 4000;
    }

    /**
     * Others within 4 blocks of the target take 0.25 × 9000 = 2250 each. The main target takes the
     * full 9000.
     */
    public static class FairyGlitter extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 60;
        @Comment("Magicule cost to cast.") public double magiculeCost = 150000;
        @Comment("Cooldown in seconds.") public int cooldown = 120;
        @Comment("How far the target can be, in blocks.") public double range = 48;
        @Comment("Ticks the light takes to converge.") public int convergeTicks = 30;
        @Comment("Damage to the target.") public float damage = 9000;
        @Comment("Radius of the burst around the target, in blocks.") public double splashRadius = 4;
        @Comment("Share of the damage dealt to others caught in the burst, 0 to 1.") public double splashShare = 0.25;
    }

    /**
     * The vertical band runs from 4 blocks below the caster's feet to 10 above, 14 blocks in all.
     * At the top weight of 5, each pulse deals 5 × 15 = 75. Pulses come every 10 ticks, twice a
     * second, giving 150 damage per second. That weight drains 5 × 400 = 2000 magicules per
     * second. A full 600-tick rain at that weight costs 60000. The 10-second cooldown is shorter
     * than the 30-second rain.
     */
    public static class ViolentRain extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 20;
        @Comment("Magicule cost to cast.") public double magiculeCost = 8000;
        @Comment("Cooldown in seconds, started when the rain is called.") public int cooldown = 10;
        @Comment("Radius of the rain around the caster, in blocks.") public double radius = 10;
        @Comment("How far below the caster's feet the rain still reaches, in blocks.") public double depth = 4;
        @Comment("How far above the caster's feet the rain still reaches, in blocks.") public double height = 10;
        @Comment("How long the rain lasts, in ticks.") public int durationTicks = 600;
        @Comment("Ticks between damage pulses.") public int pulseTicks = 10;
        @Comment("Damage per pulse for each point of weight.") public double damagePerWeight = 15;
        /**
         * Damage per pulse and upkeep both scale linearly with weight, so raising this cap raises
         * the highest damage and the highest drain together.
         */
        @Comment("Highest weight the slider can reach.") public int maxWeight = 5;
        @Comment("Magicules drained every second for each point of weight. The rain stops when the caster runs dry.") public double upkeepPerWeight = 400;
    }

    /**
     * The sphere lasts 160 ticks, or 8 seconds, against a 180-second cooldown.
     */
    public static class FairySphere extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 40;
        @Comment("Magicule cost to cast.") public double magiculeCost = 120000;
        @Comment("Cooldown in seconds.") public int cooldown = 180;
        @Comment("Radius of the sphere, in blocks.") public double radius = 14;
        @Comment("How long the sphere lasts, in ticks.") public int durationTicks = 160;
    }

    /**
     * Both modes share the chant time and range but keep separate costs, cooldowns and damage. A
     * barrage fires 6 × 60 = 360 damage over 5 gaps of 3 ticks, 15 ticks in all. A single Great
     * Blast deals 220 to each target along its line.
     */
    public static class Zoltraak extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 8;
        @Comment("How far the beams reach, in blocks.") public double range = 40;
        @Comment("Great Blast: magicule cost.") public double blastMagiculeCost = 3000;
        @Comment("Great Blast: cooldown in seconds.") public int blastCooldown = 3;
        @Comment("Great Blast: damage to everything along the beam.") public float blastDamage = 220;
        @Comment("Great Blast: half width of the beam, in blocks.") public double blastWidth = 0.8;
        @Comment("Barrage: magicule cost.") public double barrageMagiculeCost = 4000;
        @Comment("Barrage: cooldown in seconds.") public int barrageCooldown = 4;
        @Comment("Barrage: number of shots.") public int barrageShots = 6;
        @Comment("Barrage: ticks between shots.") public int barrageInterval = 3;
        @Comment("Barrage: damage of each shot.") public float barrageDamage = 60;
    }

    /**
     * Each patch of ground grows a flower with a 55% chance, so roughly half the patches inside
     * the 16-block radius bloom.
     */
    public static class FieldOfFlowers extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 40;
        @Comment("Magicule cost to cast.") public double magiculeCost = 500;
        @Comment("Cooldown in seconds.") public int cooldown = 10;
        @Comment("Radius of the field, in blocks.") public double radius = 16;
        @Comment("Chance each patch of ground grows a flower, 0 to 1.") public double density = 0.55;
    }

    /**
     * The burn of 100 ticks lasts 5 seconds. The 14-tick delay is the only gap between the flames
     * gathering and the blast.
     */
    public static class Vollzanbel extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 40;
        @Comment("Magicule cost to cast.") public double magiculeCost = 45000;
        @Comment("Cooldown in seconds.") public int cooldown = 30;
        @Comment("How far the blast can be placed, in blocks.") public double range = 28;
        @Comment("Ticks between the flames gathering and the blast.") public int blastDelay = 14;
        @Comment("Damage of the blast.") public float damage = 1200;
        @Comment("Radius of the blast, in blocks.") public double radius = 7;
        @Comment("How long targets burn afterwards, in ticks.") public int burnTicks = 100;
    }

    /**
     * Seven bolts spaced 4 ticks apart span 6 × 4 = 24 ticks. One target caught by every bolt
     * would take 7 × 300 = 2100. Each bolt lands within 8 blocks of the aim point and hits a
     * 2.5-block radius around itself.
     */
    public static class Judradjim extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 30000;
        @Comment("Cooldown in seconds.") public int cooldown = 20;
        @Comment("How far the storm can be placed, in blocks.") public double range = 32;
        @Comment("Number of bolts.") public int bolts = 7;
        @Comment("Ticks between bolts.") public int boltInterval = 4;
        @Comment("How far from the aim point bolts can land, in blocks.") public double spread = 8;
        @Comment("Damage of each bolt.") public float damage = 300;
        @Comment("Radius of each bolt, in blocks.") public double boltRadius = 2.5;
    }

    /**
     * The freeze of 80 ticks lasts 4 seconds.
     */
    public static class FrostNova extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 20;
        @Comment("Magicule cost to cast.") public double magiculeCost = 20000;
        @Comment("Cooldown in seconds.") public int cooldown = 25;
        @Comment("Radius of the nova, in blocks.") public double radius = 10;
        @Comment("Damage of the nova.") public float damage = 180;
        @Comment("How long targets stay frozen, in ticks.") public int freezeTicks = 80;
    }

    /**
     * The mark lasts 300 ticks, or 15 seconds, which is half the 30-second cooldown.
     */
    public static class SpatialAnchor extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 10;
        @Comment("Magicule cost to cast.") public double magiculeCost = 15000;
        @Comment("Cooldown in seconds.") public int cooldown = 30;
        @Comment("How far the target can be, in blocks.") public double range = 32;
        @Comment("How long the mark lasts, in ticks.") public int durationTicks = 300;
    }

    /**
     * With 3 thralls per cast and a cap of 6, two casts reach the limit. Corpse lifetime is
     * counted in seconds, while thrall lifetime is counted in ticks: 600 ticks is 30 seconds.
     */
    public static class RaiseTheFallen extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 20;
        @Comment("Magicule cost to cast.") public double magiculeCost = 20000;
        @Comment("Cooldown in seconds.") public int cooldown = 30;
        @Comment("How far a corpse can be, in blocks.") public double radius = 14;
        @Comment("How long a corpse stays usable, in seconds.") public int corpseSeconds = 60;
        @Comment("Corpses raised per cast before Soul Toll.") public int thralls = 3;
        @Comment("Most thralls one caster can have at once.") public int maxThralls = 6;
        @Comment("How long a thrall lasts, in ticks.") public int lifeTicks = 600;
    }

    /**
     * The zone lasts 400 ticks, or 20 seconds. A living target that stays inside the whole time
     * takes 40 × 20 = 800 damage and loses 500 × 20 = 10000 magicules. The effect levels are
     * zero-based, so 2 gives Speed III and 1 gives Strength II.
     */
    public static class DanseMacabre extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 40000;
        @Comment("Cooldown in seconds.") public int cooldown = 60;
        @Comment("Radius of the zone, in blocks.") public double radius = 12;
        @Comment("How long the zone lasts, in ticks.") public int durationTicks = 400;
        @Comment("Damage per second to the living inside.") public float damagePerSecond = 40;
        @Comment("Magicules drained per second from the living inside.") public double magiculeDrainPerSecond = 500;
        @Comment("Speed effect level given to your undead inside, 0 is level I.") public int undeadSpeedLevel = 2;
        @Comment("Strength effect level given to your undead inside, 0 is level I.") public int undeadStrengthLevel = 1;
    }

    /**
     * The burst's 6-block radius and 450 damage apply wherever the chosen corpse or thrall stands,
     * up to 24 blocks away.
     */
    public static class CorpseBloom extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 10;
        @Comment("Magicule cost to cast.") public double magiculeCost = 15000;
        @Comment("Cooldown in seconds.") public int cooldown = 8;
        @Comment("How far the corpse or thrall can be, in blocks.") public double range = 24;
        @Comment("Damage of the burst.") public float damage = 450;
        @Comment("Radius of the burst, in blocks.") public double radius = 6;
    }

    /**
     * At the cap, 10 souls × 0.10 add up to 1.0, which the field's own scale reads as 100%
     * stronger.
     */
    public static class SoulToll extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 25000;
        @Comment("Cooldown in seconds.") public int cooldown = 60;
        @Comment("Radius of the field, in blocks.") public double radius = 14;
        @Comment("How long the field lasts, in ticks.") public int durationTicks = 400;
        @Comment("Most souls one caster can hold.") public int maxSouls = 10;
        @Comment("How much stronger each soul makes the next necromancy spell. 0.1 is 10%.") public double powerPerSoul = 0.10;
    }

    /**
     * The zone can be centred up to 24 blocks away, and its 10-block radius can reach up to 34
     * blocks from the caster. It lasts 10 seconds.
     */
    public static class Silence extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 30000;
        @Comment("Cooldown in seconds.") public int cooldown = 90;
        @Comment("Radius of the zone, in blocks.") public double radius = 10;
        @Comment("How long the zone lasts, in ticks.") public int durationTicks = 200;
        @Comment("How far from the caster the zone can be placed, in blocks.") public double range = 24;
    }

    /**
     * With a 3-second cooldown, three notes need at least 6 seconds between the first and the
     * third. That fits inside the 12 seconds before built-up notes fade.
     */
    public static class ShatterNote extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 6;
        @Comment("Magicule cost to cast.") public double magiculeCost = 8000;
        @Comment("Cooldown in seconds.") public int cooldown = 3;
        @Comment("How far the note reaches, in blocks.") public double range = 28;
        @Comment("Damage of each note.") public float damage = 150;
        @Comment("Notes needed to break a barrier.") public int notesToBreak = 3;
        @Comment("Seconds before built-up notes fade.") public int noteSeconds = 12;
        @Comment("How close a barrier must be to the note's end to take it, in blocks.") public double barrierReach = 4;
    }

    /**
     * The burst is capped at 8 × 60 = 480. It comes either when the eighth hit lands or when 200
     * ticks (10 seconds) run out. With only 3 hits by then, the burst deals 180.
     */
    public static class Resonance extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 15;
        @Comment("Magicule cost to cast.") public double magiculeCost = 12000;
        @Comment("Cooldown in seconds.") public int cooldown = 25;
        @Comment("How far the target can be, in blocks.") public double range = 32;
        @Comment("How long the mark lasts before it bursts, in ticks.") public int durationTicks = 200;
        @Comment("Hits that make the mark burst at once.") public int maxHits = 8;
        @Comment("Burst damage per hit built up.") public float damagePerHit = 60;
        @Comment("Radius of the burst, in blocks.") public double burstRadius = 4;
    }

    /**
     * The seal lasts 120 ticks, or 6 seconds. The chant of 5 ticks is the shortest of these
     * spells.
     */
    public static class GlacialCoffin extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 5;
        @Comment("Magicule cost to cast.") public double magiculeCost = 20000;
        @Comment("Cooldown in seconds.") public int cooldown = 60;
        @Comment("How far an ally can be, in blocks. With no ally in sight it seals the caster.") public double range = 16;
        @Comment("How long the seal lasts, in ticks.") public int durationTicks = 120;
    }

    /**
     * The drag compounds each tick: after 4 ticks a projectile keeps 0.55⁴ ≈ 9% of its speed. A
     * chillLevel of 1 is zero-based and gives Chill II.
     */
    public static class AbsoluteZero extends ManasSubConfig {
        @Comment("Chant time in ticks.") public int castTicks = 30;
        @Comment("Magicule cost to cast.") public double magiculeCost = 35000;
        @Comment("Cooldown in seconds.") public int cooldown = 90;
        @Comment("Radius of the field, in blocks.") public double radius = 12;
        @Comment("How long the field lasts, in ticks.") public int durationTicks = 200;
        @Comment("Speed a projectile keeps each tick inside the field. 0.55 keeps 55%.") public double projectileDrag = 0.55;
        @Comment("Chill effect level given to enemies inside, 0 is level I.") public int chillLevel = 1;
    }
}
