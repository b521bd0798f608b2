package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

/**
 * Holds one public settings object per ultimate skill. Each field is named exactly like its nested
 * class, so inside this file a bare name such as RailgunLevel5 used as an expression means the
 * field, not the type.
 */
public class NightmareUltSkillConfig extends SplitSkillConfig{

	/**
	 * Shared shape of every per-skill block. The subclass declares the actual fields, so each
	 * subclass must supply both accessors itself.
	 */
	public abstract static class Default extends UltMastery {
		/**
		 * The constructor is package-private, so only classes in this package can extend Default.
		 */
		Default() {}

		/**
		 * Lets code holding only a Default read the natural-evolution switch without knowing which
		 * skill it has.
		 */
		public abstract boolean enableUltimateEvolution();

		/**
		 * Lets code holding only a Default read the magicule cost without knowing which skill it
		 * has.
		 */
		public abstract double mpAcquirementCost();
	}

	/**
	 * Java allows a field and a type to share a name. Type positions, as after new, resolve to the
	 * class, and expression positions resolve to this field.
	 */
	public RailgunLevel5 RailgunLevel5 = new RailgunLevel5();

	public static class RailgunLevel5 extends Default {
		/**
		 * Each override returns this subclass's own field. Pointing it at another field would make
		 * the shared accessor and the config value disagree.
		 */
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("The Cost for the Ultimate Skill: Railgun, Level 5.")
		public double mpAcquirement = 600_000.0;
		@Comment("Whether Railgun, Level 5 can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		@Comment("Minimum EP to evolve Electromaster into Railgun, Level 5.")
		public double minEp = 400_000;
		@Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
		public boolean requireAwakening = true;
		@Comment("Railgun shots fired (with Electromaster) to evolve.")
		public int railgunShots = 500;
		@Comment("Bosses or awakened enemies killed by a Railgun shot to evolve.")
		public int bigKills = 1;
	}

	public AcceleratorLevel5 AcceleratorLevel5 = new AcceleratorLevel5();

	public static class AcceleratorLevel5 extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("The Cost for the Ultimate Skill: Accelerator, Level 5.")
		public double mpAcquirement = 600_000.0;
		@Comment("Whether Accelerator, Level 5 can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		@Comment("Minimum EP to evolve Accelerator into Accelerator, Level 5.")
		public double minEp = 400_000;
		@Comment("Whether evolving needs a True Demon Lord or True Hero awakening.")
		public boolean requireAwakening = true;
		@Comment("Projectiles reflected (with Accelerator) to evolve.")
		public int reflects = 1000;
		@Comment("Kills by reflected attacks to evolve.")
		public int reflectKills = 50;
	}

	/**
	 * Each config object gets fresh instances. None of these nested classes keeps static state, so
	 * two config objects never share values.
	 */
	public Trebes Trebes = new Trebes();
	public Fortuna Fortuna = new Fortuna();
	public Hachiman Hachiman = new Hachiman();
	public Saturn Saturn = new Saturn();
	public Vidar Vidar = new Vidar();
	public Camael Camael = new Camael();
	public Orpheus Orpheus = new Orpheus();
	public Chiron Chiron = new Chiron();
	public AziDahaka AziDahaka = new AziDahaka();

	// --- Orpheus, Lord of Music ---

	public static class Orpheus extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("Magicules needed to evolve into Orpheus, Lord of Music.")
		public double mpAcquirement = 1_330_000.0;
		@Comment("Whether Orpheus can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		@Comment("Mastered skills required to evolve.")
		public int masteredSkillsRequired = 30;
		@Comment("Mobs that must be killed with Mind Requiem.")
		public int requiemKillsRequired = 250;
		@Comment("Wardens that must be killed.")
		public int wardenKillsRequired = 50;

		@Comment("Sound Domination: total multiplier on sound damage. Replaces the Sound Domination multiplier instead of stacking with it.")
		public double soundMultiplier = 4.0;

		@Comment("Sense Sound Wave: total sensing range in blocks.")
		public double senseRange = 40.0;
		/**
		 * A share from 0 to 1 of the user's EP. With 1,000,000 EP, entities under 500,000 EP lose
		 * their sound stealth.
		 */
		@Comment("Sense Sound Wave: sound stealth is bypassed for entities with less than this share of your EP.")
		public double senseBypassEpShare = 0.5;
		/**
		 * 0.25 turns 100 sound damage into 75.
		 */
		@Comment("Sound Shield: share of sound damage removed.")
		public float shieldReduction = 0.25f;
		@Comment("Sound Shield: armor points granted.")
		public double shieldArmor = 25.0;

		@Comment("Sonic Blast: sound damage.")
		public float blastDamage = 100.0f;
		@Comment("Sonic Blast: sound damage once mastered.")
		public float blastDamageMastered = 175.0f;
		@Comment("Sonic Blast: range in blocks.")
		public double blastRange = 20.0;
		@Comment("Sonic Blast: magicule cost.")
		public double blastCost = 100.0;
		@Comment("Sonic Blast: cooldown in seconds.")
		public int blastCooldownSeconds = 1;

		@Comment("Mind Requiem: sound damage.")
		public float requiemDamage = 175.0f;
		@Comment("Mind Requiem: sound damage once mastered.")
		public float requiemDamageMastered = 200.0f;
		@Comment("Mind Requiem: spiritual damage.")
		public float requiemSpiritualDamage = 125.0f;
		@Comment("Mind Requiem: spiritual damage once mastered.")
		public float requiemSpiritualDamageMastered = 150.0f;
		@Comment("Mind Requiem: width of the area in blocks.")
		public double requiemArea = 15.0;
		@Comment("Mind Requiem: magicule cost.")
		public double requiemCost = 500.0;
		@Comment("Mind Requiem: cooldown in seconds.")
		public int requiemCooldownSeconds = 5;

		@Comment("Orchestra: sound damage each second while held.")
		public float orchestraDamage = 25.0f;
		@Comment("Orchestra: width of the area in blocks.")
		public double orchestraArea = 20.0;
		@Comment("Orchestra: magicule cost each second.")
		public double orchestraCost = 200.0;
		@Comment("Orchestra: whether the damage and stun also reach other players.")
		public boolean orchestraHitsPlayers = false;
		@Comment("Orchestra: the most notes of an imported song played in one tick.")
		public int orchestraNotesPerTick = 8;
		/**
		 * Together with orchestraNotesPerTick, a full 20,000-note song needs at least 2,500 ticks
		 * to play, which is 125 seconds at 20 ticks a second.
		 */
		@Comment("Orchestra: the most notes an imported song may hold.")
		public int orchestraMaxNotes = 20_000;

		@Comment("Howling Sounds: notes summoned.")
		public int howlingNotes = 10;
		@Comment("Howling Sounds: spatial sound damage of each note.")
		public float howlingDamage = 100.0f;
		@Comment("Howling Sounds: blast radius of each note in blocks.")
		public double howlingRadius = 3.5;
		@Comment("Howling Sounds: targeting range in blocks.")
		public double howlingRange = 24.0;
		/**
		 * 30 ticks is 1.5 seconds at 20 ticks a second.
		 */
		@Comment("Howling Sounds: ticks the cast is held before the notes appear.")
		public int howlingCastTicks = 30;
		/**
		 * With 10 notes there are 9 gaps, so a full chain spans 36 ticks.
		 */
		@Comment("Howling Sounds: ticks between explosions in a chain.")
		public int howlingChainTicks = 4;
		@Comment("Howling Sounds: seconds the notes wait before fading.")
		public int howlingLifeSeconds = 60;
		@Comment("Howling Sounds: resistance bypass level of the damage, high enough to ignore spatial resistance and nullification.")
		public float howlingResistanceBypass = 3.0f;
		@Comment("Howling Sounds: magicule cost.")
		public double howlingCost = 2000.0;
		@Comment("Howling Sounds: cooldown in seconds.")
		public int howlingCooldownSeconds = 20;
	}

	// --- Chiron ---

	public static class Chiron extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("Magicules needed to evolve Royal Beast into Chiron.")
		public double mpAcquirement = 500_000.0;
		@Comment("Base max aura spent to evolve into Chiron.")
		public double auraAcquirement = 500_000.0;
		@Comment("Whether Chiron can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		@Comment("Animal subordinates required, players and mobs alike.")
		public int beastSubordinatesRequired = 50;
		@Comment("Orcs that must be defeated. Subordinates never count.")
		public int orcKillsRequired = 25;
		@Comment("Direwolves that must be defeated.")
		public int direwolfKillsRequired = 25;
		@Comment("Dragons that must be defeated.")
		public int dragonKillsRequired = 25;
		@Comment("Lizardmen that must be defeated.")
		public int lizardmanKillsRequired = 25;

		/**
		 * Matching is by whole word, so "dragon" does not cover "dragonewt" and "beast" does not
		 * cover "beastfolk". That is why both forms are listed. List.of is immutable and rejects
		 * null elements.
		 */
		@Comment("Words in a mob or race id that make it one of Chiron's beasts, matched against whole underscore separated words.")
		public List<String> beastWords = List.of("direwolf", "wolf", "orc", "chimera", "dragon", "dragonewt",
			"fox", "axolotl", "beast", "beastfolk", "harpy", "lizardman");
		@Comment("Entity ids that count as orcs.")
		public List<String> orcIds = List.of("tensura:orc", "tensura:orc_lord", "tensura:orc_disaster");
		@Comment("Entity ids that count as direwolves.")
		public List<String> direwolfIds = List.of("tensura:direwolf");
		/**
		 * Ids from several namespaces can be mixed, including vanilla "minecraft:" ids.
		 */
		@Comment("Entity ids that count as dragons.")
		public List<String> dragonIds = List.of("trnightmare:wild_dragon", "trnightmare:ice_dragon",
			"trnightmare:kaijinryu", "trnightmare:dragon_lord", "trnightmare:chaos_dragon", "minecraft:ender_dragon");
		@Comment("Entity ids that count as lizardmen.")
		public List<String> lizardmanIds = List.of("tensura:lizardman");

		/**
		 * A share from 0 to 1 of the user's EP. With 1,000,000 EP, majin mobs under 700,000 EP
		 * stay passive.
		 */
		@Comment("Lord's Presence: majin mobs below this share of your EP stay passive unless provoked or commanded.")
		public double presenceEpShare = 0.7;
		@Comment("Lord's Presence: seconds a mob stays provoked after you hurt it.")
		public int presenceProvokedSeconds = 60;

		/**
		 * At the unmastered rate of 100 magicules per health, a full 240-point heal is 24,000
		 * magicules before the share is applied.
		 */
		@Comment("Healer's Resentment: the most health restored every half second.")
		public float resentmentHealCap = 240.0f;
		@Comment("Healer's Resentment: magicules per point of health before the discount.")
		public double resentmentCostPerHealth = 100.0;
		@Comment("Healer's Resentment: magicules per point of health before the discount, once mastered.")
		public double resentmentCostPerHealthMastered = 60.0;
		/**
		 * Shares run from 0 to 1. The True Visage share of 0.25 makes healing a third as costly as
		 * the normal 0.75.
		 */
		@Comment("Healer's Resentment: share of the Ultraspeed Regeneration cost paid.")
		public double resentmentCostShare = 0.75;
		@Comment("Healer's Resentment: share of the Ultraspeed Regeneration cost paid in True Visage.")
		public double resentmentCostShareVisage = 0.25;

		@Comment("Primal Rage: magic damage multiplier.")
		public float rageMagicMultiplier = 1.25f;
		/**
		 * Multiplier settings are floats, where 1.0 leaves damage unchanged.
		 */
		@Comment("Primal Rage: battlewill damage multiplier.")
		public float rageBattlewillMultiplier = 1.5f;

		/**
		 * Strength adds 3 attack damage per level, so 15 levels give 45.
		 */
		@Comment("True Visage: attack damage added, the equivalent of Strength 15.")
		public double visageAttack = 45.0;
		@Comment("True Visage: armor added.")
		public double visageArmor = 40.0;
		@Comment("True Visage: movement speed added.")
		public double visageSpeed = 0.08;
		@Comment("True Visage: multiplier on max magicules and max aura.")
		public double visageEnergyMultiplier = 2.0;
		@Comment("True Visage: share of health, magicules and aura restored on transforming.")
		public double visageRestore = 0.5;
		/**
		 * This stacks with Primal Rage by multiplication, so 1.5 × 1.5 gives 2.25 times battlewill
		 * damage in True Visage.
		 */
		@Comment("True Visage: battlewill damage multiplier, stacking with Primal Rage.")
		public float visageBattlewillMultiplier = 1.5f;
		@Comment("True Visage: seconds the form lasts.")
		public int visageSeconds = 150;
		@Comment("True Visage: seconds the form lasts once mastered.")
		public int visageSecondsMastered = 300;
		@Comment("True Visage: seconds of the toll afterwards.")
		public int visageTollSeconds = 600;
		@Comment("True Visage: cooldown in seconds once the form ends.")
		public int visageCooldownSeconds = 1200;
		/**
		 * 0.0 means transforming costs no magicules. The form is limited by its toll and cooldown
		 * instead.
		 */
		@Comment("True Visage: magicule cost.")
		public double visageCost = 0.0;
		@Comment("True Visage: seconds the tail strike poison lasts.")
		public int tailPoisonSeconds = 8;
		@Comment("True Visage: level of the tail strike poison.")
		public int tailPoisonLevel = 1;

		/**
		 * 100 over 5 strikes and 200 over 10 strikes give the same amount per strike. True Visage
		 * doubles both the strike count and the total.
		 */
		@Comment("Nemean's Visage: total damage of the barrage, attack damage is added on top.")
		public float nemeanDamage = 100.0f;
		@Comment("Nemean's Visage: total barrage damage in True Visage.")
		public float nemeanDamageVisage = 200.0f;
		@Comment("Nemean's Visage: lunge distance in blocks.")
		public double nemeanLunge = 30.0;
		@Comment("Nemean's Visage: lunge distance in True Visage.")
		public double nemeanLungeVisage = 50.0;
		@Comment("Nemean's Visage: strikes in the barrage.")
		public int nemeanStrikes = 5;
		@Comment("Nemean's Visage: strikes in the True Visage barrage.")
		public int nemeanStrikesVisage = 10;
		@Comment("Nemean's Visage: seconds the lunge can be held with invulnerability in True Visage.")
		public int nemeanHoldSeconds = 5;
		@Comment("Nemean's Visage: aura cost.")
		public double nemeanAuraCost = 5000.0;
		@Comment("Nemean's Visage: cooldown in seconds.")
		public int nemeanCooldownSeconds = 15;

		@Comment("Jormungandr's Visage: radius of the poison flood in blocks.")
		public double serpentRadius = 12.0;
		@Comment("Jormungandr's Visage: poison damage of each flood pulse, once a second.")
		public float serpentPulseDamage = 10.0f;
		@Comment("Jormungandr's Visage: seconds between poison breaths.")
		public int serpentBreathSeconds = 10;
		@Comment("Jormungandr's Visage: poison breath damage.")
		public float serpentBreathDamage = 50.0f;
		@Comment("Jormungandr's Visage: poison breath damage in True Visage.")
		public float serpentBreathDamageVisage = 100.0f;
		@Comment("Jormungandr's Visage: breath range in blocks.")
		public double serpentBreathRange = 16.0;
		@Comment("Jormungandr's Visage: seconds the venom shuts off Infinite Regeneration.")
		public int serpentVenomSeconds = 15;
		@Comment("Jormungandr's Visage: poison level.")
		public int serpentPoisonLevel = 1;
		@Comment("Jormungandr's Visage: poison level in True Visage.")
		public int serpentPoisonLevelVisage = 3;
		@Comment("Jormungandr's Visage: multiplier on the Ultraspeed Regeneration cost of a victim of the True Visage venom.")
		public double serpentRegenCostMultiplier = 1.5;
		@Comment("Jormungandr's Visage: magicule cost each second.")
		public double serpentCost = 500.0;

		@Comment("Bennu's Visage: seconds the golden flames last.")
		public int bennuSeconds = 30;
		@Comment("Bennu's Visage: cooldown in seconds of the golden flames.")
		public int bennuCooldownSeconds = 60;
		@Comment("Bennu's Visage: fire damage added to each hit and to those nearby.")
		public float bennuFireDamage = 30.0f;
		@Comment("Bennu's Visage: radius of the splash in blocks.")
		public double bennuSplashRadius = 3.0;

		@Comment("Bennu's Visage: damage of a sun dive.")
		public float bennuDiveDamage = 300.0f;
		@Comment("Bennu's Visage: radius of a sun dive in blocks.")
		public double bennuDiveRadius = 15.0;
		/**
		 * After the third dive, or 20 seconds without a new dive, the ability ends and the
		 * 120-second cooldown starts.
		 */
		@Comment("Bennu's Visage: sun dives before the ability ends.")
		public int bennuDives = 3;
		@Comment("Bennu's Visage: seconds allowed to dive again before the ability ends.")
		public int bennuRecastSeconds = 20;
		@Comment("Bennu's Visage: cooldown in seconds after the sun dives.")
		public int bennuDiveCooldownSeconds = 120;
		@Comment("Bennu's Visage: magicule cost.")
		public double bennuCost = 5000.0;
	}

	// --- Azi Dahaka, Lord of Evil Dragons ---

	public static class AziDahaka extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("The Cost for the Ultimate Skill: Azi Dahaka, Lord of Evil Dragons.")
		public double mpAcquirement = 900_000.0;
		@Comment("Whether Azi Dahaka, Lord of Evil Dragons can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		/**
		 * This is an int, so it cannot go above 2,147,483,647.
		 */
		@Comment("EP devoured from items with Scavenger's Devour to evolve.")
		public int itemEpRequired = 10_000_000;
		@Comment("Bosses killed while owning Scavenger to evolve.")
		public int bossKillsRequired = 5;

		@Comment("Organic Domination: most bonus maximum health it can hold.")
		public double organicMaxHealth = 3000.0;

		@Comment("Evil Eater: spiritual damage per second to those in the mist.")
		public double evilEaterShp = 50.0;

		@Comment("Power Absorption: magicule cost.")
		public double absorbCost = 50_000.0;
		@Comment("Power Absorption: cooldown in seconds.")
		public int absorbCooldown = 30;
		@Comment("Power Absorption: range in blocks.")
		public double absorbRange = 16.0;
		@Comment("Power Absorption: chance to hit, 0 to 1.")
		public double absorbHitChance = 0.75;
		/**
		 * A share from 0 to 1 of the target's EP. From a 200,000 EP target, 0.05 takes 10,000 and
		 * the mastered 0.10 takes 20,000.
		 */
		@Comment("Power Absorption: fraction of the target's EP taken.")
		public double absorbFraction = 0.05;
		@Comment("Power Absorption: fraction of the target's EP taken once mastered.")
		public double absorbMastered = 0.10;

		@Comment("Duplication Mass Production: magicule cost.")
		public double duplicateCost = 50_000.0;
		@Comment("Duplication Mass Production: cooldown in seconds.")
		public int duplicateCooldown = 10;
		@Comment("Duplication Mass Production: range in blocks.")
		public double duplicateRange = 16.0;
		/**
		 * A user with 1,000,000 EP can kill targets under 100,000 EP.
		 */
		@Comment("Duplication Mass Production: targets below this fraction of the user's EP can be killed.")
		public double duplicateEpRatio = 0.10;
		@Comment("Duplication Mass Production: most Biological Clones at once.")
		public int cloneLimit = 5;

		@Comment("Infinite Eater: magicule cost.")
		public double eaterCost = 200_000.0;
		@Comment("Infinite Eater: cooldown in seconds.")
		public int eaterCooldown = 120;
		@Comment("Infinite Eater: reach beyond the user's interaction range, in blocks.")
		public double eaterExtraRange = 2.0;
		/**
		 * 1.0 allows targets with up to the user's own EP, and 0.5 would allow only half.
		 */
		@Comment("Infinite Eater: most EP a target can have, as a multiple of the user's.")
		public double eaterEpRatio = 1.0;

		@Comment("Evil Dragon Beast Production: magicule cost per beast.")
		public double beastCost = 100_000.0;
		/**
		 * 60 ticks is 3 seconds per beast, so the full limit of 6 beasts takes 18 seconds of
		 * holding.
		 */
		@Comment("Evil Dragon Beast Production: ticks held per beast.")
		public int beastTicks = 60;
		@Comment("Evil Dragon Beast Production: most beasts at once.")
		public int beastLimit = 6;
		/**
		 * A user with 400 maximum health needs 200 biological items per beast.
		 */
		@Comment("Evil Dragon Beast Production: biological items needed per point of the user's maximum health.")
		public double beastMaterialPerHealth = 0.5;
		@Comment("Evil Dragon Beast: spiritual health.")
		public double beastSpiritualHealth = 1000.0;
	}

	// --- Camael, Lord of Courage ---

	public static class Camael extends Default {
		@Override
		public boolean enableUltimateEvolution() {
			return enableUltimateEvolution;
		}

		@Override
		public double mpAcquirementCost() {
			return mpAcquirement;
		}

		@Comment("The Cost for the Ultimate Skill: Camael, Lord of Courage.")
		public double mpAcquirement = 2_600_000.0;
		@Comment("Whether Camael, Lord of Courage can be obtained naturally.")
		public boolean enableUltimateEvolution = true;
		/**
		 * Multipliers on damage taken. 20 damage from the front becomes 10, and 20 from behind
		 * becomes 40.
		 */
		@Comment("Courageous Blade: multiplier on damage from in front of the user.")
		public double bladeFrontTaken = 0.5;
		@Comment("Courageous Blade: multiplier on damage from behind the user.")
		public double bladeBackTaken = 2.0;

		@Comment("Blade Warp: magicule cost.")
		public double warpCost = 20_000.0;
		@Comment("Blade Warp: cooldown in seconds.")
		public int warpCooldown = 8;
		@Comment("Blade Warp: damage as a multiple of attack damage.")
		public double warpDamage = 1.5;
		@Comment("Blade Warp: projectile speed.")
		public double warpSpeed = 2.5;

		@Comment("Blade Storm: magicule cost.")
		public double stormCost = 30_000.0;
		@Comment("Blade Storm: cooldown in seconds.")
		public int stormCooldown = 15;
		@Comment("Blade Storm: spatial blades fired.")
		public int stormBlades = 8;
		@Comment("Blade Storm: range in blocks.")
		public double stormRange = 30.0;
		@Comment("Blade Storm: damage of each blade as a multiple of attack damage.")
		public double stormBladeDamage = 1.0;
		@Comment("Blade Storm: severance cutter damage as a multiple of attack damage.")
		public double stormCutterDamage = 3.0;

		@Comment("World of Swords: range in blocks to pull a target from.")
		public double worldRange = 24.0;
		@Comment("World of Swords: seconds it lasts.")
		public int worldSeconds = 60;
		/**
		 * This is a percent from 0 to 100, unlike the 0 to 1 shares elsewhere. 10.0 of 1,000,000
		 * maximum MP costs 100,000.
		 */
		@Comment("World of Swords: percent of maximum MP spent to open it.")
		public double worldOpenPercent = 10.0;
		@Comment("World of Swords: cooldown in seconds.")
		public int worldCooldown = 300;
		@Comment("World of Swords: radius in blocks.")
		public double worldRadius = 28.0;
		@Comment("World of Swords: height in blocks.")
		public double worldHeight = 18.0;

		@Comment("Heavenly Cutting: magicule cost per second held.")
		public double heavenlyCostPerSecond = 15_000.0;
		/**
		 * 4 ticks gives 5 cutters a second at 20 ticks a second.
		 */
		@Comment("Heavenly Cutting: ticks between severance cutters.")
		public int heavenlyTicks = 4;
		@Comment("Heavenly Cutting: cutter damage as a multiple of attack damage.")
		public double heavenlyDamage = 1.0;

		@Comment("World Cut: magicule cost.")
		public double cutCost = 200_000.0;
		@Comment("World Cut: cooldown in seconds.")
		public int cutCooldown = 60;
		@Comment("World Cut: uses of World of Swords needed to unlock it.")
		public int cutWorldUses = 50;
		/**
		 * With 20 attack damage, World Cut deals 170.
		 */
		@Comment("World Cut: damage as a multiple of attack damage.")
		public double cutDamage = 8.5;
		/**
		 * At 1.0, a World Cut dealing 170 damage also removes 170 maximum health.
		 */
		@Comment("World Cut: maximum health cut as a multiple of the damage dealt.")
		public double cutHpMultiplier = 1.0;
		@Comment("World Cut: length in blocks.")
		public double cutLength = 42.0;
		@Comment("World Cut: width in blocks.")
		public double cutWidth = 3.0;
	}
}
