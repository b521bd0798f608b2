package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;

import java.util.List;

public class NightmareUltSkillConfig extends SplitSkillConfig {
    /**
     * Base for every skill entry here. Callers typed as Default read the two shared settings
     * through these abstract methods, because Java fields are not polymorphic and each subclass
     * keeps its own fields. The package-private constructor means subclasses must sit in this
     * package.
     */
    public abstract static class Default extends UltMastery {
        Default() {
        }

        public abstract boolean enableUltimateEvolution();

        public abstract double mpAcquirementCost();
    }
    /**
     * The field has the same name as its nested type. Java resolves the name by context, so in
     * expressions it is this instance and in type positions it is the class.
     */
    public Belphegor Belphegor = new Belphegor();

    public static class Belphegor extends Default {
        /**
         * Returns enableUltimateEvolution. The enableBelphegorEvolution field further down is a
         * distinct field and is not read here.
         */
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        // General

        @Comment("whether Belphegor can be obtained naturally")
        public boolean enableUltimateEvolution = true;

        /**
         * 1e6 is 1,000,000 magicules.
         */
        @Comment("The Cost for the Ultimate Skill: Belphegor.")
        public double mpAcquirement = 1e6;

        // Evolution requirements

        @Comment("Sleep count required for evolution (10 min cooldown between counts).")
        public int evolutionSleepCount = 50;

        @Comment("Stored MP on Sloth skill tag required for evolution.")
        public double evolutionSlothStoredMp = 25_000.0;

        @Comment("Minutes spent standing still on a bed required for evolution.")
        public int evolutionBedStillMinutes = 10;

        @Comment("Mob kills required for evolution.")
        public int evolutionMobKills = 1000;

        // Phantasmal Style

        @Comment("Percent of target's spiritual HP dealt by Phantasmal Style (unmastered).")
        public double phantasmalPercent = 0.025;

        /**
         * Stored as a fraction despite the word "percent": 0.05 of a target with 400 spiritual HP
         * is 20.
         */
        @Comment("Percent of target's spiritual HP dealt by Phantasmal Style (mastered).")
        public double phantasmalPercentMastered = 0.05;

        @Comment("Chance to apply one level of Drowsiness on hit (unmastered). 0.15 = 15%")
        public double phantasmalDrowsinessChance = 0.15;

        @Comment("Chance to apply one level of Drowsiness on hit (mastered). 0.30 = 30%")
        public double phantasmalDrowsinessChanceMastered = 0.30;

        /**
         * 200 ticks is 10 seconds at 20 ticks a second.
         */
        @Comment("Duration (ticks) of Drowsiness applied by Phantasmal Style.")
        public int phantasmalDrowsinessDuration = 200;

        // Fallen Catastrophe

        @Comment("Range to target for Fallen Catastrophe.")
        public double fallenCatastropheRange = 12.0;

        @Comment("Magicule cost for Fallen Catastrophe.")
        public double magiculeCostFallenCatastrophe = 50000.0;

        /**
         * Counted in skill seconds, unlike the tick-based timers in Merlin, so 10 means ten
         * seconds.
         */
        @Comment("Cooldown (skill seconds, 1 per second) for Fallen Catastrophe.")
        public int fallenCatastropheCooldown = 10;

        @Comment("Drowsiness duration (ticks) applied by Fallen Catastrophe when conditions partially met.")
        public int fallenCatastropheDrowsinessDuration = 200;

        // Fallen Thanatos

        @Comment("Range to target for Fallen Thanatos.")
        public double fallenThanatosRange = 20.0;

        /**
         * Charged on every tick the skill is held. At 20 ticks a second, 125 comes to 2,500
         * magicules a second.
         */
        @Comment("Magicule cost per tick while holding Fallen Thanatos.")
        public double magiculeCostThanatosPerTick = 125.0;

        @Comment("Drowsiness duration (ticks) applied per application by Fallen Thanatos.")
        public int fallenThanatosDrowsinessDuration = 200;

        // Fallen Strike

        @Comment("Percent of target's spiritual HP dealt by Fallen Strike (unmastered).")
        public double fallenStrikePercent = 0.05;

        @Comment("Percent of target's spiritual HP dealt by Fallen Strike (mastered).")
        public double fallenStrikePercentMastered = 0.07;

        @Comment("Magicule cost for Fallen Strike activation (in-slot).")
        public double magiculeCostFallenStrike = 10000.0;

        // True Sleep

        @Comment("Magicule cost per tick while holding True Sleep.")
        public double magiculeCostTrueSleepPerTick = 10.0;

        @Comment("HP healed per second while True Sleep is held (unmastered).")
        public double trueSleepHealHP = 100.0;

        @Comment("Spiritual HP healed per second while True Sleep is held (unmastered).")
        public double trueSleepHealSHP = 20.0;

        /**
         * Added to the flat heal: with 500 max HP, 0.10 adds 50, giving 150 HP a second.
         */
        @Comment("Additional HP percent healed per second when mastered (fraction of target's max HP).")
        public double trueSleepHealHPMasteryPercent = 0.10;

        @Comment("Additional SHP percent healed per second when mastered (fraction of max SHP).")
        public double trueSleepHealSHPMasteryPercent = 0.10;

        /**
         * At 20 ticks a second, the True Sleep per-tick cost of 10 comes to 200 magicules a
         * second, the same rate as this gain.
         */
        @Comment("Temporary MP gained per second while True Sleep is held.")
        public double trueSleepMPPerSecond = 200.0;

        @Comment("Radius to affect allies when consuming stored MP.")
        public double trueSleepAllyRadius = 15.0;

        /**
         * Charged once for each ally restored: three allies cost 3,000 temp MP.
         */
        @Comment("Cost (temp MP) per ally when restoring allies.")
        public double trueSleepAllyCostPerAlly = 1000.0;

        @Comment("HP restored to each ally when consuming stored MP.")
        public double trueSleepAllyHealHP = 2000.0;

        @Comment("Spiritual HP restored to each ally when consuming stored MP.")
        public double trueSleepAllyHealSHP = 20.0;

        @Comment("AP restored to each ally when consuming stored MP.")
        public double trueSleepAllyGainAP = 2000.0;

        @Comment("MP restored to each ally when consuming stored MP.")
        public double trueSleepAllyGainMP = 2000.0;

        @Comment("Cooldown (skill seconds, 1 per second) applied to True Sleep on release.")
        public int trueSleepCooldown = 5;

        @Comment("Whether Belphegor evolution is allowed.")
        public boolean enableBelphegorEvolution = true;
    }

    public Astarte Astarte = new Astarte();

    public static class Astarte extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        // General
        public boolean enableUltimateEvolution = true;
        /**
         * Underscores are only digit separators, so this is 1,900,000.
         */
        public double mpAcquirement = 1_900_000;

        // Astarte evolution requirements
        @Comment("Mastered skills required for Astarte evolution.")
        public int masteredSkillsRequired = 100;

        @Comment("Mob kills required for Astarte evolution.")
        public int mobKillsRequired = 500;

        // The Designer's Plan
        public double designersPlanLearningBonus = 12.0;

        public double designersPlanMasteryBonus = 12.0;

        public int maxMasteryForUniqueCreate = 1000;

        public double uniqueCreateMpMultiplier = 6.0;

        public double uniqueTempMasteryCost = 10000;

        public double uniquePermMasteryCost = 5000;

        public double ultimateTempMasteryCost = 8000;

        public double recycleBonusChance = 0.15;

        public double recycleBonusChanceMastered = 0.20;

        public double recycleBonusMpFraction = 0.10;

        public double recycleBonusMpFractionMastered = 0.20;

        public double furnaceRestorePercent = 0.05;

        public double furnaceRestorePercentMastered = 0.07;

        /**
         * Unlike the fraction-valued percents around it, this value is above 1.
         */
        public double furnaceMaxMpPercent = 2.5;

        public double apocryphaDrainPercent = 0.08;

        /**
         * The mastered drain is lower than the unmastered one, 0.06 against 0.08.
         */
        public double apocryphaDrainPercentMastered = 0.06;

        public double apocryphaAtkBonus = 30;

        public double apocryphaAtkBonusMastered = 60;

        public double apocryphaArmorBonus = 35;

        public double apocryphaArmorBonusMastered = 70;

        // Divine Darkness
        public double divineDarknessDamage = 100;

        public double divineDarknessDamageMastered = 250;

        public double divineDarknessMpCostPercent = 0.035;
    }

    public Astaroth Astaroth = new Astaroth();

    /**
     * Astaroth's fields are separate from Belphegor's even where the names match, so changing one
     * leaves the other as it is. Some names also differ, such as fallenThanatosRadius here against
     * fallenThanatosRange there.
     */
    public static class Astaroth extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        // General

        public boolean enableUltimateEvolution = true;
        /**
         * Underscores are only digit separators, so this is 3,900,000.
         */
        public double mpAcquirement = 3_900_000;

        // Evolution requirements

        public double epRequirement = 15_000_000;

        public double belphegorStoredMpRequired = 100_000.0;

        public int heavenlyDesignUsesRequired = 10;

        public int recycleUsesRequired = 10;

        // Phantasmal Style

        public double phantasmalPercent = 0.025;

        public double phantasmalPercentMastered = 0.05;

        public double phantasmalDrowsinessChance = 0.15;

        public double phantasmalDrowsinessChanceMastered = 0.30;

        public int phantasmalDrowsinessDuration = 200;

        // Fallen Catastrophe

        public double fallenCatastropheRange = 12.0;

        public double magiculeCostFallenCatastrophe = 50_000.0;

        public int fallenCatastropheCooldown = 15;

        public int fallenCatastropheDrowsinessDuration = 200;

        // Fallen Strike

        public double fallenStrikePercent = 0.025;

        public double fallenStrikePercentMastered = 0.05;

        // Fallen Thanatos

        public double fallenThanatosRadius = 20.0;

        /**
         * 50 per tick is 1,000 magicules a second while held.
         */
        public double magiculeCostThanatosPerTick = 50.0;

        public int fallenThanatosDrowsinessDuration = 200;

        // Fallen Sleep

        public double fallenSleepHealHP = 100;

        public double fallenSleepHealSHP = 100;

        public double fallenSleepHealMasteryBonus = 0.25;

        public double fallenSleepRegenMultiplier = 150;

        public double fallenSleepStoredMpPerSecond = 1500;

        public double fallenSleepStoredMpPerSecondMastered = 3000;

        public double fallenSleepAllyStoredMpThreshold = 500_000;

        public double fallenSleepAllyMpPerSecond = 5000;

        public double fallenSleepAllyRadius = 15.0;

        public int fallenSleepCooldown = 5;

        public double magiculeCostFallenSleepPerTick = 10.0;

        public double skillCreateMpMultiplier = 8.0;

        public double uniqueTempMasteryCost = 1_000;

        public double uniquePermMasteryCost = 5_000;

        public double ultimateTempMasteryCost = 10_000;

        // Fallen World

        public int fallenWorldRadius = 32;

        /**
         * 20 ticks times 60 gives 1,200 ticks, which is one minute.
         */
        public int fallenWorldDurationTicks = 20 * 60;

        public double recycleBonusChance = 0.30;

        public double recycleBonusChanceMastered = 0.60;

        public double recycleBonusMpFraction = 0.40;

        public double recycleBonusMpFractionMastered = 0.80;

        // Fallen Lord
        public double fallenLordHolyReduction = 0.15;

        public double fallenLordSpiritualReduction = 0.15;

        // Ruination
        public double ruinationHolySpiritualDmgReduction = 0.5;

        public double ruinationHolySpiritualDmgBonus = 50.0;

        // Creation
        public double creationMpRegenPercent = 0.15;
    }

    public Amaterasu Amaterasu = new Amaterasu();

    public static class Amaterasu extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 350_000;

        @Comment("Existence Point requirement for resistance degradation on Mastery.")
        public double degradationExistence = 800_000;

        @Comment("Magicule cost of Hundred Petals Rush.")
        public double magiculeCostPetals = 150_000;

        @Comment("Aura cost of Hundred Petals Rush.")
        public double auraCostPetals = 150_000;

        @Comment("Magicule cost of Prominence Acceleration.")
        public double magiculeCostProminence = 100_000;

        @Comment("Aura cost of Prominence Acceleration.")
        public double auraCostProminence = 50_000;

        @Comment("Damage Multiplier for Light, Heat, Flame, and Spatial damage.")
        public float damageMultiplier = 3.5F;

        /**
         * A value of 0 disables the bonus. With the +1 on mastery, the default gives level 2.
         */
        @Comment("Inspiration level gained by subordinates nearby, +1 on mastery (put 0 to disable).")
        public int inspirationLevel = 1;

        /**
         * Doubled on mastery, so the default 3.0 becomes 6.0.
         */
        @Comment("Damage Multiplier for Hundred Petals Rush (Doubled on Mastery).")
        public float petalMultiplier = 3.0F;

        @Comment("Damage Multiplier for Prominence Acceleration.")
        public float prominenceMultiplier = 10.0F;

        @Comment("Number of Subordinates required to obtain Amaterasu, Lord of Shimmering Flames.")
        public int amaterasuSubordinates = 20;

        /**
         * Written as a whole percentage, 60, not as a 0 to 1 fraction like the Belphegor percents.
         */
        @Comment("Percentage of HP required to obtain Amaterasu, Lord of Shimmering Flames.")
        public double amaterasuHealth = 60;

        /**
         * This annotated field is the one enableUltimateEvolution() returns.
         */
        @Comment("Whether Amaterasu evolution is allowed.")
        public boolean enableUltimateEvolution = true;
    }

    public Faust Faust = new Faust();

    public static class Faust extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 750_000;

        @Comment("Level of Analytical Appraisal.")
        public int appraisalLevel = 15;

        @Comment("Level of Analytical Appraisal when Mastered.")
        public int appraisalLevelMastered = 30;

        @Comment("Critical Attack chance.")
        public double critChance = 30;

        @Comment("Dodge ignoring chance.")
        public double dodgeChanceIgnore = 40;

        @Comment("Dodge chance.")
        public double dodgeChance = 50;

        @Comment("Projectile dodge chance.")
        public double dodgeChanceProjectile = 25;

        /**
         * List.of gives an unmodifiable list that rejects null elements, so change the set by
         * assigning a new list, not by add or remove. Entries are namespaced ids in the form
         * namespace:path.
         */
        @Comment("List of blocks highlighted by Pursuit of Surprise.")
        public List<String> surpriseBlocks = List.of(
                "minecraft:tnt",
                "minecraft:tnt_minecart",
                "minecraft:end_crystal",
                "minecraft:trapped_chest",
                "minecraft:powdered_snow",
                "minecraft:sculk_sensor");

        @Comment("List of blocks highlighted by Pursuit of Treasure.")
        public List<String> treasureBlocks = List.of(
                "tensura:charybdis_core",
                "minecraft:chest",
                "minecraft:barrel",
                "minecraft:dragon_egg",
                "minecraft:ancient_debris",
                "tensura:magic_ore");

        @Comment("Level of Luck from Probability Manipulation.")
        public int luckLevel = 10;

        /**
         * An int, so only whole-number multipliers can be set. The default of 2 doubles a critical
         * hit.
         */
        @Comment("Damage Multiplier for critical hits.")
        public int critMultiplier = 2;

        @Comment("The level of Presence Sense when activated.")
        public double presenceSense = 4;

        @Comment("The bonus Presence Sense Radius when activated.")
        public double presenceRadius = 30;

        @Comment("Learning point boost")
        public int learningPoint = 10;

        @Comment("Mastery point gain")
        public int masteryPoint = 10;

        @Comment("Whether Faust evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        @Comment("Full investigations required for Faust")
        public int faustFulls = 10;
    }

    public Merlin Merlin = new Merlin();

    public static class Merlin extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule acquirement cost for Aldan (registered as trnightmare:merlin).")
        public double mpAcquirement = 1_500_000.0;

        @Comment("Whether Aldan evolution is allowed.")
        public boolean enableUltimateEvolution = true;

        @Comment("Required mastered spells to evolve Infinity into Aldan.")
        public int masteredSpellsRequired = 20;

        @Comment("Required unique spells copied by Infinity to evolve into Aldan.")
        public int infinityCopiedSpellsRequired = 10;

        @Comment("Magic damage multiplier while Aldan is in slot.")
        public double magicDamageMultiplier = 3.0;

        @Comment("Resistance bypass level applied to magic damage while Aldan is in slot.")
        public float magicResistanceBypassLevel = 1.0F;

        @Comment("Barrier bypass level applied to magic damage while Aldan is in slot.")
        public float magicBarrierBypassLevel = 2.0F;

        /**
         * At 0.2, a spell costing 1,000 costs 200.
         */
        @Comment("Cost multiplier for spells cast through Spellbook (0.2 = 80% reduction).")
        public double spellbookCostMultiplier = 0.2;

        // Absolute Cancel

        @Comment("Absolute Cancel target range.")
        public double absoluteCancelRange = 30.0;

        @Comment("Magicule cost for Absolute Cancel.")
        public double absoluteCancelMagiculeCost = 4000.0;

        /**
         * 160 ticks is 8 seconds.
         */
        @Comment("Absolute Cancel cooldown in ticks.")
        public int absoluteCancelCooldownTicks = 160;

        /**
         * 60 ticks is three seconds of holding.
         */
        @Comment("Analyze hold requirement in ticks before copying.")
        public int analyzeHoldTicks = 60;

        @Comment("Analyze range in blocks.")
        public double analyzeRange = 30.0;

        @Comment("Magicule cost for Analyze.")
        public double analyzeMagiculeCost = 2000.0;

        /**
         * 120 ticks is 6 seconds.
         */
        @Comment("Analyze cooldown in ticks.")
        public int analyzeCooldownTicks = 120;

        /**
         * 20 ticks is one second.
         */
        @Comment("Copy cooldown in ticks while Aldan toggle is on.")
        public int copyCooldownTicks = 20;

        // Chrono Coffin

        @Comment("Chrono Coffin duration in ticks.")
        public int chronoDurationTicks = 140;

        /**
         * Twice the unmastered 140, so 14 seconds instead of 7.
         */
        @Comment("Chrono Coffin duration in ticks when mastered.")
        public int chronoDurationTicksMastered = 280;

        /**
         * Measured from the centre, so each side of the area is twice this value.
         */
        @Comment("Chrono Coffin half-width in blocks (32 = 64x64 area).")
        public int chronoHalfWidth = 32;

        @Comment("Magicule cost for Chrono Coffin.")
        public double chronoMagiculeCost = 12000.0;

        /**
         * 600 ticks is 30 seconds.
         */
        @Comment("Chrono Coffin cooldown in ticks.")
        public int chronoCooldownTicks = 600;
    }

    public Solomon Solomon = new Solomon();

    public static class Solomon extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule acquirement cost for Solomon, King of the Ars Goetia.")
        public double mpAcquirement = 3_500_000.0;

        @Comment("Whether Lemegeton can evolve into Solomon.")
        public boolean enableUltimateEvolution = true;

        @Comment("Mastered spells required to evolve Lemegeton into Solomon.")
        public int masteredSpellsRequired = 40;

        @Comment("Soul Essence required in the inventory to evolve.")
        public int soulEssenceRequired = 125;

        @Comment("Daemon Essence required in the inventory to evolve.")
        public int daemonEssenceRequired = 125;

        @Comment("Elder Essence required in the inventory to evolve.")
        public int elderEssenceRequired = 27;

        @Comment("Grimoire (Special A) required in the inventory to evolve.")
        public int specialAGrimoiresRequired = 7;

        /**
         * 1.2e7 is 12,000,000 EP.
         */
        @Comment("Minimum EP required to evolve.")
        public double epRequired = 1.2e7;

        /**
         * 300 seconds is five minutes. The same floor is forced onto every mode of the ability.
         */
        @Comment("Magic Cancel: minimum cooldown (seconds) forced onto every mode of the ability that hit you.")
        public int magicCancelDuration = 300;

        @Comment("Magic Cancel: cooldown (seconds) before Magic Cancel can trigger again.")
        public int magicCancelCooldown = 60;

        @Comment("Magic Cancel: whether the hit that triggers Magic Cancel is also negated.")
        public boolean magicCancelNegatesHit = true;

        @Comment("Absolute Magic Control: multiplier on Spell damage taken while in slot.")
        public double spellDamageTakenMultiplier = 0.5;

        @Comment("Absolute Magic Control: multiplier on Magic, Holy and Spiritual damage dealt while in slot.")
        public double magicDamageDealtMultiplier = 2.0;

        @Comment("Goetic Seal: magicule cost.")
        public double sealMagiculeCost = 100_000.0;

        @Comment("Goetic Seal: targeting range in blocks.")
        public double sealRange = 30.0;

        /**
         * A target with 1,000,000 EP has 400,000 sealed, and the same amount is taken from the
         * user.
         */
        @Comment("Goetic Seal: fraction of the target's EP sealed away (and taken from the user).")
        public double sealEpFraction = 0.40;

        /**
         * 0 leaves no cooldown between seals.
         */
        @Comment("Goetic Seal: cooldown (seconds) after placing a seal.")
        public int sealCooldown = 0;

        @Comment("Key of Demons: how far (blocks) to look for Daemon and Demon subordinates when the key is opened.")
        public double keyScanRadius = 64.0;

        @Comment("Key of Demons: how many subordinates can be stored at once.")
        public int keyMaxStored = 72;

        @Comment("Earl: cooldown (seconds) of the Magic Cancel bestowed on the Earl.")
        public int earlMagicCancelCooldown = 600;

        /**
         * A hit of 100 magic damage lands as 40.
         */
        @Comment("Prince: multiplier on Magic damage taken by the Prince (0.4 = 60% reduction).")
        public double princeMagicDamageTakenMultiplier = 0.4;

        /**
         * Same List.of rules as the Faust lists: unmodifiable and null-free. These ids add to the
         * race tag; they do not replace it.
         */
        @Comment("Race ids treated as Demons for the Key of Demons, on top of the tensura:daemon race tag.")
        public List<String> demonRaces = List.of(
                "trnightmare:lower_class_demon", "trnightmare:mid_class_demon",
                "trnightmare:high_class_demon", "trnightmare:hell_rizer",
                "trnightmare:ten_commandments", "trnightmare:royal_demon",
                "trnightmare:demon_prince", "trnightmare:demon_knight",
                "trnightmare:knight_black", "trnightmare:lesser_daemonic_dragon",
                "trnightmare:medium_daemonic_dragon", "trnightmare:arch_daemonic_dragon",
                "trnightmare:daemonic_dragon_lord", "trnightmare:devil_dragon_lord",
                "trnightmare:demonoid", "trnightmare:divine_demonoid");

        /**
         * Unmodifiable and null-free like the race list. These ids add to the entity tag.
         */
        @Comment("Entity ids treated as Demons for the Key of Demons, on top of the tensura:daemons entity tag.")
        public List<String> demonEntities = List.of(
                "trnightmare:red_demon", "trnightmare:grey_demon");
    }

    public Grimoire Grimoire = new Grimoire();

    public static class Grimoire extends Default {
        public boolean enableUltimateEvolution() { return enableUltimateEvolution; }

        public double mpAcquirementCost() { return mpAcquirement; }

        @Comment("Magicule Acquirement Cost.")
        public double mpAcquirement = 300_000;

        @Comment("Cooldown for Knowledge Browsing")
        public int browseCooldown = 30;

        @Comment("Cooldown for Concept Sharing")
        public int shareCooldown = 30;

        @Comment("Number of Spells Grimoire can cast at one time")
        public int grimoireMultiCasting = 2;

        @Comment("Learning point boost")
        public int learningPoint = 14;

        @Comment("Mastery point gain")
        public int masteryPoint = 14;

        @Comment("Human Kills required for Grimoire")
        public int grimoireKills = 15_000;

        @Comment("Aspectual Magics required for Grimoire")
        public int grimoireMagics = 20;

        @Comment("Whether Grimoire evolution is allowed.")
        public boolean enableUltimateEvolution = true;

    }

    public Necronomicon Necronomicon = new Necronomicon();
}
