package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import net.minecraft.resources.ResourceLocation;

/**
 * Every section field is assigned where it is declared, so a new instance never starts with a null
 * section.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig {



	/**
	 * Shared base for every section here, so callers can read the acquirement cost and the
	 * evolution switch without knowing which skill they hold. Both getters are abstract because
	 * each subclass declares its own fields for these values. A new section that leaves out either
	 * getter will not compile.
	 */
	public static abstract class Default extends UltMastery {
		/**
		 * Package-private, so only classes in this package can extend Default.
		 */
		Default() {}

		public abstract boolean enableUltimateEvolution();
		public abstract double mpAcquirementCost();
	}

	public Necronomicon Necronomicon = new Necronomicon();

	public static class Necronomicon extends Default {

		/**
		 * The getter shares its name with the field below. Java keeps field and method names
		 * apart, so renaming one does not rename the other.
		 */
		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("Magicule Acquirement Cost.")
		public double mpAcquirement = 300000;
		/**
		 * Percent on a 0 to 100 scale, so 90 means 90%. The King in Yellow ratios below use
		 * fractions of 1 instead, where 0.10 means 10%.
		 */
		@Comment("EP percentage targets must be below to use Dominate Death")
		public double dominatePercentage = 90;
		@Comment("Dominate Death Duration in minutes, halved if resisted.")
		public int dominateDuration = 30;
		@Comment("Cooldown for Dominate Death")
		public int dominateCooldown = 120;
		@Comment("Radius in blocks Dominate Death reaches.")
		public double dominateRadius = 32;
		/**
		 * At 20 ticks a second, 200 ticks is a 10 second hold.
		 */
		@Comment("Ticks Dominate Death must be held before it takes hold.")
		public int dominateHoldTicks = 200;
		@Comment("EP percentage players must be below for Release Death to kill them (no Spiritual Attack Resistance)")
		public double releasePlayer = 50;
		@Comment("EP percentage players must be below for Release Death to kill them (with Spiritual Attack Resistance)")
		public double releasePlayerResist = 75;
		@Comment("Soul Points gained for every undead mob Release Death converts.")
		public int releaseSoulsPerUndead = 10;
		/**
		 * An undead at 25,000 EP would add 25 to the base 10 from releaseSoulsPerUndead.
		 */
		@Comment("Extra Soul Points gained per 1,000 EP of each undead Release Death converts.")
		public int releaseSoulsPerThousandEP = 1;
		@Comment("Soul Points gained for every player Release Death converts.")
		public int releaseSoulsPerPlayer = 100;
		/**
		 * 60 ticks is a 3 second hold.
		 */
		@Comment("Ticks Create Undeath must be held before the undead rises.")
		public int createHoldTicks = 60;
		@Comment("Ally Boost level Immortal Army gives undead subordinates.")
		public int immortalArmyLevel = 3;
		@Comment("Ally Boost level Immortal Army gives undead subordinates once Necronomicon is mastered.")
		public int immortalArmyMasteredLevel = 6;
		@Comment("Cooldown for Release Death")
		public int releaseCooldown = 30;
		/**
		 * Thresholds rise from 500 to 1,000 to 3,000, from Death Knight to Death Reaper.
		 */
		@Comment("Souls required for Death Knight (Create Undeath)")
		public int knightSouls = 500;
		@Comment("Souls required for Imitation Lich (Create Undeath)")
		public int lichSouls = 1000;
		@Comment("Souls required for Death Reaper (Create Undeath)")
		public int reaperSouls = 3000;
		@Comment("Cooldown for Create UnDeath")
		public int createCooldown = 30;
		@Comment("Number of Spells Necronomicon can cast at one time")
		public int necroMultiCasting = 2;
		@Comment("Learning point boost")
		public int learningPoint = 14;
		@Comment("Mastery point gain")
		public int masteryPoint = 14;
		@Comment("Human Kills required for Necronomicon")
		public int necroKills = 45000;
		@Comment("Aspectual Magics required for Necronomicon")
		public int necroMagics = 20;
		@Comment("Alignment Changes required for Necronomicon")
		public int necroAlignChanges = 50;
		@Comment("Legion Changes required for Necronomicon")
		public int necroLegionChanges = 50;
		@Comment("Whether Necronomicon evolution is allowed.")
		public boolean enableUltimateEvolution = true;

	}

	public Hastur Hastur = new Hastur();

	public static class Hastur extends Default {

		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("Magicule cost to acquire Hastur, Lord of Star Wind.")
		public double mpAcquirement = 550000;
		@Comment("Chant speed bonus while Thought Acceleration mode is toggled (Tensura Thought Accel uses +2 for x3).")
		public double chantSpeedBonus = 2.0;
		@Comment("Movement speed bonus while Thought Acceleration is toggled.")
		public double movementSpeed = 0.02;
		@Comment("Movement speed bonus when Thought Acceleration is toggled and mastered.")
		public double movementSpeedMastered = 0.04;
		@Comment("Attack speed bonus while Thought Acceleration is toggled.")
		public double attackSpeed = 0.40;
		@Comment("Attack speed bonus when Thought Acceleration is toggled and mastered.")
		public double attackSpeedMastered = 0.60;
		@Comment("Wind and sound damage multiplier while Sound & Wind mode is in slot (domination-style boost level).")
		public double sonicWindDominationBoost = 3.5;
		@Comment("EP requirement for wind resist degradation while Sound & Wind is in slot.")
		public double windResistDegradationEp = 100_000;
		@Comment("Resistance degradation while Sound & Wind is in slot.")
		public double resistanceDegradation = 1;
		@Comment("Sprint stacks required before black wind activates.")
		public int turbulenceStacksForBlackWind = 3;
		@Comment("Extra max sprint stacks while Apocalypse Howling is held.")
		public int apocalypseExtraTurbulenceStacks = 5;
		@Comment("Sprint stacks to trigger Death Storm while Apocalypse Howling is held.")
		public int apocalypseDeathStormStacks = 5;
		/**
		 * At the defaults black wind needs 3 stacks × 20 ticks, which is 3 seconds of sprinting.
		 */
		@Comment("Player ticks of sprinting required per turbulence stack (20 = one second).")
		public int sprintTicksPerStack = 20;
		@Comment("Max movement speed ramp from turbulence stacks (ADD_MULTIPLIED_TOTAL).")
		public double turbulenceSpeedRampMax = 1.15;
		@Comment("Extra speed ramp while Apocalypse Howling is held (added to turbulence ramp).")
		public double apocalypseExtraSpeedRamp = 0.45;
		/**
		 * With the defaults the two ramps add to 1.15 + 0.45 = 1.60, which stays under this cap of
		 * 1.65. Raise either ramp and the cap starts to bind.
		 */
		@Comment("Hard cap on total speed multiplier while Apocalypse Howling is held (1.0 + this).")
		public double apocalypseMaxSpeedRamp = 1.65;
		/**
		 * 12 ticks is 0.6 seconds between strikes on the same target.
		 */
		@Comment("Ticks between apocalypse lightning collision strikes per target.")
		public int apocalypseStrikeCooldownTicks = 12;
		/**
		 * The default 3 gives effect amplifier 2.
		 */
		@Comment("Presence concealment amplifier while Apocalypse Howling has black-wind stacks (level = value, effect amp = value - 1).")
		public int apocalypsePresenceConcealmentLevel = 3;
		/**
		 * A user with 40 max HP gets 140 barrier points. An ally with 20 max HP gets 0.75 × 20 =
		 * 15.
		 */
		@Comment("Self multilayer barrier points multiplier (max HP).")
		public double barrierSelfMultiplier = 3.50;
		@Comment("Ally multilayer barrier points multiplier (max HP).")
		public double barrierAllyMultiplier = 0.75;
		@Comment("Multilayer barrier cooldown in seconds.")
		public int barrierCooldown = 10;
		/**
		 * At the default 5, absorbing 40 HP drains 200 magicules.
		 */
		@Comment("Magicule drained per 1 HP absorbed by multilayer barrier.")
		public double barrierMpPerDamage = 5;
		@Comment("Black wind aura radius.")
		public double blackWindRadius = 4.0;
		/**
		 * 5 ticks lets one target be hit 4 times a second. The apocalypse aura's 4 ticks allows 5.
		 */
		@Comment("Ticks between black wind aura hits per target.")
		public int blackWindHitIntervalTicks = 5;
		@Comment("Scale on black wind aura damage (attack + BPS formula).")
		public float blackWindAuraDamageScale = 1.0f;
		@Comment("Apocalypse aura radius while held.")
		public double apocalypseAuraRadius = 6.0;
		@Comment("Ticks between apocalypse aura hits.")
		public int apocalypseHitIntervalTicks = 4;
		@Comment("Scale on apocalypse aura damage.")
		public float apocalypseAuraDamageScale = 1.25f;
		@Comment("Black lightning damage on Apocalypse release.")
		public float apocalypseReleaseDamage = 150.0f;
		@Comment("Radius for Apocalypse release black lightning.")
		public double apocalypseReleaseRadius = 12.0;
		@Comment("Sprint stacks before collision ram damage applies.")
		public int ramMinSprintTicks = 3;
		@Comment("Entity search inflate for collision ram.")
		public double ramSearchInflate = 0.65;
		@Comment("Per-target collision cooldown (ticks).")
		public int perTargetCollisionCooldownTicks = 8;
		@Comment("Max step height bonus at full sprint stacks.")
		public double stepHeightFromSprintMax = 2.5;
		@Comment("Extra step surge when speed multiplier exceeds highSpeedThreshold.")
		public double stepSurgeMin = 0.5;
		@Comment("Additional step surge at max speed ramp.")
		public double stepSurgeExtra = 1.5;
		@Comment("Speed multiplier threshold for step surge.")
		public double highSpeedThreshold = 1.35;
		@Comment("Scale on black-wind collision damage (turbulence).")
		public float blackWindCollisionDamageScale = 1.0f;
		@Comment("Scale on apocalypse collision black lightning damage.")
		public float apocalypseCollisionDamageScale = 1.0f;
		public ResourceLocation speedModifierId = ResourceLocation.fromNamespaceAndPath("trnightmare", "hastur_turbulence_speed");
		@Comment("Named subordinates required for Hastur.")
		public int hasturSubs = 30;
		@Comment("Mastered Skills required for Hastur.")
		public int hasturSkills = 35;
		@Comment("Whether Hastur can be obtained naturally")
		public boolean enableUltimateEvolution = true;
	}

	public KingInYellow KingInYellow = new KingInYellow();

	public static class KingInYellow extends Default {

		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("The Cost for the Ultimate Skill: King in Yellow.")
		public double mpAcquirement = 666_000;
		@Comment("Number of subordinates required for King in Yellow.")
		public int requiredSubordinates = 25;
		@Comment("Number of mastered skills required for King in Yellow.")
		public int requiredMasteredSkills = 35;
		@Comment("Whether King in Yellow can be obtained naturally")
		public boolean enableUltimateEvolution = true;
		@Comment("The radius of Carcosa (in blocks).")
		public double carcosaRadius = 24.0;
		@Comment("The duration of Carcosa (in seconds).")
		public int carcosaDurationSeconds = 60;
		/**
		 * At 0, Carcosa takes no magicules.
		 */
		@Comment("The Cost of Carcosa.")
		public double carcosaMagiculeCost = 0;
		@Comment("The Cooldown of Carcosa (in seconds).")
		public int carcosaCooldown = 120;
		/**
		 * 100 ticks is 5 seconds. Phantom of Truth's 600 ticks below is 30 seconds.
		 */
		@Comment("The duration of Carcosa's afflictions (in ticks).")
		public int carcosaAfflictionTicks = 100;
		@Comment("The range of the Yellow Sign (in blocks).")
		public double yellowSignRange = 16.0;
		/**
		 * With an owner at 1,000,000 EP a target needs under 100,000 EP, or under 50,000 with the
		 * resisted ratio below.
		 */
		@Comment("EP threshold for the Yellow Sign (targetEP < ownerEP * threshold).")
		public double yellowSignEpRatio = 0.10;
		@Comment("EP threshold for the Yellow Sign on targets with Spiritual Attack Resistance.")
		public double yellowSignResistedEpRatio = 0.05;
		@Comment("Whether the Yellow Sign can be used on players.")
		public boolean yellowSignAffectsPlayers = false;
		@Comment("The Cooldown of the Yellow Sign (in seconds).")
		public int yellowSignCooldown = 5;
		@Comment("The Cooldown of Avatar (in seconds).")
		public int avatarCooldown = 600;
		@Comment("The percent of max HP, SHP and EP the user has after Avatar. 0.5 = 50%")
		public double avatarRestoreFraction = 0.5;
		@Comment("The range of Phantom of Truth (in blocks).")
		public double phantomRange = 24.0;
		@Comment("The Cost of Phantom of Truth.")
		public double phantomMagiculeCost = 50_000;
		/**
		 * With an owner at 1,000,000 EP the instant kill reaches targets under 350,000 EP.
		 */
		@Comment("EP threshold for Phantom of Truth to kill instantly (targetEP < ownerEP * threshold).")
		public double phantomKillEpRatio = 0.35;
		@Comment("The duration of Phantom of Truth's afflictions (in ticks).")
		public int phantomAfflictionTicks = 600;
		@Comment("The Cooldown of Phantom of Truth (in seconds).")
		public int phantomCooldown = 30;
		@Comment("The range of Twin Suns of Carcosa (in blocks).")
		public double twinSunsRange = 64.0;
		@Comment("The Cost of Twin Suns of Carcosa.")
		public double twinSunsMagiculeCost = 500_000;
		@Comment("The Cooldown of Twin Suns of Carcosa (in seconds).")
		public int twinSunsCooldown = 180;
		@Comment("The illusion damage each sun deals to its target.")
		public double twinSunsDamage = 15000;
		@Comment("The direct spiritual damage each sun deals to its target.")
		public double twinSunsSpiritualDamage = 1500;
		@Comment("The radius each sun's impact reaches around the target (in blocks).")
		public double twinSunsSplashRadius = 8.0;
		/**
		 * Bystanders take a quarter, so 15,000 illusion damage becomes 3,750 for each sun that
		 * catches them.
		 */
		@Comment("The share of a sun's damage dealt to others caught in the impact. 0.25 = 25%")
		public double twinSunsSplashFraction = 0.25;
		/**
		 * The first sun lands at 50 ticks (2.5 seconds) and the second 12 ticks later, at 62
		 * ticks.
		 */
		@Comment("The time the first sun takes to fall (in ticks).")
		public int twinSunsFallTicks = 50;
		@Comment("The time between the first and second sun landing (in ticks).")
		public int twinSunsGapTicks = 12;
		@Comment("The level of Insanity from Carcosa and Phantom of Truth.")
		public int insanityAmplifier = 2;
		@Comment("The level of Fear from Carcosa and Phantom of Truth.")
		public int fearAmplifier = 4;
		@Comment("The chance for an ability to fail under Memory Loss. 0.15 = 15%")
		public double memoryLossFailChance = 0.15;
		@Comment("The seconds Memory Loss adds to every Cooldown.")
		public int memoryLossCooldownFlat = 1;
		@Comment("The Cooldown multiplier of Memory Loss.")
		public double memoryLossCooldownMultiplier = 1.2;
		/**
		 * At 1% a second a creature at full HP is drained in 100 seconds.
		 */
		@Comment("The percent of max HP Madness drains per second. 0.01 = 1%")
		public double madnessHpDrain = 0.01;
		@Comment("The percent of max SHP Madness drains per second. 0.01 = 1%")
		public double madnessShpDrain = 0.01;
		@Comment("The range Madness makes a creature search for something to attack (in blocks).")
		public double madnessAggroRadius = 16.0;
		@Comment("The time before Memory Loss or Madness can be inflicted again after it clears (in seconds).")
		public int afflictionImmunitySeconds = 60;
	}

	public Metatron Metatron = new Metatron();

	public static class Metatron extends Default {

		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("Magicule Acquirement Cost.")
		public double mpAcquirement = 950_000;
		@Comment("Percentage of magicules required to generate Spiritron Points.")
		public double spiritronReqPercent = 80.00;
		/**
		 * This is the percent paid, not the percent saved. At 80 a 25,000 magicule Disintegration
		 * costs 20,000, and Surya's 65 makes it 16,250.
		 */
		@Comment("Percentage of magicules paid if reduced.")
		public double reducedMagiculeCost = 80.00;
		@Comment("Spiritron Points required to reduce magicule costs.")
		public int spReduceRequirement = 150;
		@Comment("Number of Spiritrons generated (Unmastered).")
		public int spGenerationDefault = 5;
		@Comment("Number of Spiritrons generated (Mastered).")
		public int spGenerationMastered = 10;
		@Comment("Spiritron Points required to purify physical attacks.")
		public int spPurifyRequirement = 80;
		@Comment("Spiritron Points required to purify magic attacks.")
		public int spPurifyRequirementMagic = 200;
		@Comment("Amount of Holy Damage dealt by physical attacks (1.5x on mastery).")
		public double purifyDamage = 40.00;
		@Comment("Amount of Holy Damage dealt by spells attacks.")
		public double purifyDamageMagic = 40.00;
		@Comment("Amount Holy damage is buffed by Holy Miracle.")
		public double miracleBuff = 90.00;
		@Comment("Amount Holy damage is buffed by Holy Miracle when mastered.")
		public double miracleBuffMastered = 90.00;
		@Comment("Amount of damage dealt to user by Holy Miracle.")
		public double miracleDebuff = 25.00;
		@Comment("Amount of damage dealt to user by Holy Miracle when mastered.")
		public double miracleDebuffMastered = 15.00;
		@Comment("Spiritron Points required to cast Disintegration.")
		public int spDisintegrationRequirement = 75;
		@Comment("Magicules required to cast Disintegration.")
		public double mpDisintegrationRequirement = 25_000;
		@Comment("Amount of damage dealt by disintegration.")
		public float disintegrationDamage = 150;
		@Comment("Amount of damage dealt by disintegration Mastered.")
		public float disintegrationDamageMastered = 200;
		@Comment("Amount of damage dealt nearby disintegration.")
		public float disintegrationArea = 70;
		@Comment("Amount of damage dealt nearby disintegration.")
		public float disintegrationAreaMastered = 50;
		@Comment("Amount of Holy damage dealt by Melt Cut.")
		public double meltDamage = 90;
		@Comment("Cooldown of Melt Cut.")
		public int meltCooldown = 1;
		/**
		 * The default cap of 200 equals spPurifyRequirementMagic, so the whole unmastered pool is
		 * needed to meet that requirement.
		 */
		@Comment("Max Spiritron points on Acquirement of Metatron.")
		public int spMax = 200;
		@Comment("Max Spiritron points on mastery of Metatron.")
		public int spMaxMastered = 500;
		@Comment("Holy Spells required for Metatron.")
		public int metaSpells = 5;
		@Comment("Raids required for Metatron.")
		public int metaRaids = 7;
		@Comment("Whether Metatron evolution is allowed.")
		public boolean enableUltimateEvolution = true;
	}

	public Surya Surya = new Surya();

	public static class Surya extends Default {

		public boolean enableUltimateEvolution() { return this.enableUltimateEvolution; }
		public double mpAcquirementCost() {return this.mpAcquirement;}

		@Comment("Magicule Acquirement Cost.")
		public double mpAcquirement = 1_500_000;
		@Comment("Percentage of magicules required to generate Spiritron Points.")
		public double spiritronReqPercent = 60.00;
		@Comment("Percentage of magicules paid if reduced.")
		public double reducedMagiculeCost = 65.00;
		@Comment("Spiritron Points required to reduce magicule costs.")
		public int spReduceRequirement = 150;
		@Comment("Number of Spiritrons generated (Unmastered).")
		public int spGenerationDefault = 10;
		@Comment("Number of Spiritrons generated (Mastered).")
		public int spGenerationMastered = 15;
		@Comment("Spiritron Points required to purify physical attacks.")
		public int spPurifyRequirement = 60;
		@Comment("Spiritron Points required to purify magic attacks.")
		public int spPurifyRequirementMagic = 150;
		@Comment("Amount of Holy Damage dealt by physical attacks (1.5x on mastery).")
		public double purifyDamage = 50.00;
		@Comment("Amount of Holy Damage dealt by spells attacks.")
		public double purifyDamageMagic = 80.00;
		@Comment("Amount Holy damage is buffed by Holy Miracle.")
		public double miracleBuff = 110.00;
		@Comment("Amount Holy damage is buffed by Holy Miracle when mastered.")
		public double miracleBuffMastered = 140.00;
		@Comment("Spiritron Points required to cast Disintegration.")
		public int spDisintegrationRequirement = 60;
		@Comment("Magicules required to cast Disintegration.")
		public double mpDisintegrationRequirement = 25_000;
		@Comment("Amount of damage dealt by disintegration.")
		public float disintegrationDamage = 250;
		@Comment("Amount of damage dealt by disintegration Mastered.")
		public float disintegrationDamageMastered = 300;
		@Comment("Amount of Holy damage dealt by Melt Cut.")
		public double meltDamage = 90;
		@Comment("True damage dealt by Disintegration Coating.")
		public float disCoatDamage = 50;
		@Comment("Cooldown of Melt Cut.")
		public int meltCooldown = 1;
		@Comment("Disintegration Coating Spiritron Requirement.")
		public int disCoatReq = 400;
		@Comment("Max Spiritron points on Acquirement of Surya.")
		public int spMax = 500;
		@Comment("Max Spiritron points on mastery of Surya.")
		public int spMaxMastered = 800;
		@Comment("Holy Spells required for Surya.")
		public int suryaSpells = 5;
		@Comment("Raids required for Surya.")
		public int suryaRaids = 15;
		@Comment("Used spiritrons required for Surya.")
		public int suryaSpiritrons = 10000;
		@Comment("Whether Surya evolution is allowed.")
		public boolean enableUltimateEvolution = true;
	}

	public Azathoth Azathoth = new Azathoth();

	public Belial Belial = new Belial();
}
