/*
 * Declares the mod's tunable evolution settings as a NeoForge configuration spec. The constructor
 * walks a ModConfigSpec.Builder through a fixed sequence of named sections, each opened with push
 * and closed with pop, and stores the handle returned by every define call in a final field. The
 * static initializer passes the constructor to Builder.configure, which runs it once and yields
 * both the populated instance and the built spec. INSTANCE exposes the handles to game code, and
 * SPEC is what gets registered so the values are loaded from a TOML file. Most entries are EP
 * thresholds bounded to 0–1,000,000,000; the rest are item costs, boss counts and Otsutsuki
 * per-step stat costs.
 */
package com.github.ixrotro.trnightmare.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds one config handle per setting; the handles are read through get() once the spec's file is
 * loaded, and nothing in this class caches or converts the values.
 */
public class NightmareRacesConfig {
    /**
     * The single instance made by the static initializer; the constructor is public, but calling
     * it again on a fresh builder would produce handles tied to a different spec, not to SPEC.
     */
    public static final NightmareRacesConfig INSTANCE;
    /**
     * Built in the same builder pass as INSTANCE, so its paths, defaults and ranges match
     * INSTANCE's handles exactly; this is the object to register with the mod's config system.
     */
    public static final ModConfigSpec SPEC;

    // Demon Evolutions
    public final ModConfigSpec.DoubleValue EPToMidDemon,
            EpToHighDemon,
            EPToRoyalDemon,
            EPToDemonPrince,
            EPToDemonKnight,
            EPToKnightBlack,
            EPToTenCommandment,
            EpToHellRizer;

    // Fairy Evolutions
    public final ModConfigSpec.DoubleValue EPToHigherFairy,
            EPToDarkFairy,
            EPToSlayerFairy,
            EPToLostFairy,
            EPToFairyPrince,
            EPToSacredTreeChild,
            EPToTrueFairyKing,
            EPToFairyDruid,
            EPToFairyPrincess,
            EPToGuardianOfTheTree;

    // Giant Evolutions
    public final ModConfigSpec.DoubleValue EPToGiantWarrior,
            EPToGiantDancer,
            EPToGiantElder,
            EPToFangOfEarth,
            EPToGiantKing,
            EPToMutantGiant,
            EPToOneEyedGod,
            EPToGodOfEarth,
            EPToBigCutie,
            EPToEarthshakerDancer,
            EPToGiantQueen;

    // Goddess Evolutions
    public final ModConfigSpec.DoubleValue EPToMediumGoddess,
            EPToHigherGoddess,
            EPToDivineSoldier,
            EPToLanceCorporal,
            EPToArchangel,
            EPtoWingless,
            EPToNameless,
            EPToBrotherOfChaos,
            EPtoPrincess,
            EPToDaughter,
            EPtoAccursed;

    // Body Clan Evolutions
    public final ModConfigSpec.DoubleValue EPToParrallelExistence,
            EPToEinherjar,
            EPToManas;

    // Fienddrake clan Evolution
    public final ModConfigSpec.DoubleValue EPToDreadWyvern,
            EPToAbyssScourge,
            EPToLesserShadowDragon,
            EPToGreaterShadowDragon,
            EPToTyrantShadowDragon,
            EPToFractureDragon,
            EPToShatterDragon,
            EPToRuinDragon,
            EPToAbyssWing,
            EPToInfernalWing,
            EPToBurningEmperorDragon;

    // Mimic Evolutions
    public final ModConfigSpec.DoubleValue EPToShadowMimic,
            EPToThoughtLeech,
            EPToPerfectDoppelganger;

    // Axolotl Evolution
    public final ModConfigSpec.DoubleValue EPToAxolotlKnight,
            EPToArchAxolotlKnight,
            EPToGrandAxolotlKnight,
            EPToEmperorAxolotlKnight,
            EPToAxolotlSteelSpiritDragon;

    // Sage the Calamity Clan EP Requirements
    public final ModConfigSpec.DoubleValue EPToCalamitySageBeast,
            EPToDarkSageBeast,
            EPToSaintSageBeast,
            EPToTricksterSage,
            EPToChaosBornSage,
            EPToMonkeyKingCalamity,
            EPToShadowedBeastSage,
            EPToBlackHeartedSageBeast,
            EPToDemonBeastSageKing,
            EPToEnlightenedSageBeast,
            EPToFlameKeeperGoatSage,
            EPToDivineGoatSage;

    /**
     * Extended race thresholds, filled in the extendedRacesEPRequirements section of the
     * constructor like every other group.
     */
    public final ModConfigSpec.DoubleValue EPToElementalHybrid,
            EPToElementalSoulOni,
            EPToGodVampire,
            EPToLordOfDarkness,
            EPToImitationSlime,
            EPToMirrorDemonoid,
            EPToSlimeDrake,
            EPToDeathGod,
            EPToGrimReaper,
            EPToDiableChevaliers,
            EPToDevilGod,
            EPToTrueDwarf,
            EPToTrueElf,
            EPToTrueFish,
            EPToTrueOni,
            EPToChaosElf;


    // Harpy Evolutions
    public final ModConfigSpec.DoubleValue EPToHighHarpy,
            EPToHarpyKnight,
            EPToDivineHarpy,
            EPToSoulHarpy;

    // Giant Evolutions
    public final ModConfigSpec.DoubleValue EPToGreaterGiant,
            EPToTitan,
            EPToGreaterTitan,
            EPToDivineTitan,
            EPToFourArmedGiant,
            EPToAncestralGiant,
            EPToDivineGiant;

    // Enroki Evolutions
    public final ModConfigSpec.DoubleValue EPToApewolfOni,
            EPToDarkApewolfOni,
            EPToEnroki,
            EPToDivineEnroki;

    // Essence Requirements
    public final ModConfigSpec.DoubleValue DemonClanSouls,
            GoddessHolyEssence,
            FairyLifeEssence,
            GiantClanElemental,
            ApewolfDemonCost,
            HarpyElementalCost,
            ExtendedSoulReq,
            ExtendedBloodReq,
            ExtendedElderReq,
            ExtendedElementalReq,
            ExtendedSlimeCoreReq,
            ExtendedDemonReq,
            ExtendedDragonReq;

    /**
     * Otsutsuki settings mix two EP bounds with four EP-per-step costs; unlike the evolution
     * thresholds, both bounds have a lower limit of 10,000 instead of 0.
     */
    public final ModConfigSpec.DoubleValue
            otsutsukiMinEP,
            otsutsukiMaxEP,
            otsutsukiHpIncrease,
            otsutsukiDmgIncrease,
            otsutsukiAtkSpeedIncrease,
            otsutsukiSprintSpeedIncrease;

    // Vivid Elf Clan
    public final ModConfigSpec.DoubleValue EPToEnlightenedVividElf;
    /**
     * Saint Vivid Elf is gated by two values: this EP threshold plus the boss count in
     * BossessToSaintVividElf.
     */
    public final ModConfigSpec.DoubleValue EPToSaintVividElf;
    /**
     * IntValue rather than DoubleValue because it counts bosses; it is defined with the int
     * overload of defineInRange, bounded 0 to 10,000.
     */
    public final ModConfigSpec.IntValue BossessToSaintVividElf;
    public final ModConfigSpec.DoubleValue EPToDivineVividElf;

    // Pitch Elf Clan
    public final ModConfigSpec.DoubleValue EPToIgnorantPitchElf;
    public final ModConfigSpec.DoubleValue EPToDevilPitchElf;
    /**
     * Mirrors the Vivid Elf pair: Devil Pitch Elf has both an EP threshold and this integer boss
     * count, with the same 0 to 10,000 range and default 4.
     */
    public final ModConfigSpec.IntValue    BossessToDevilPitchElf;
    public final ModConfigSpec.DoubleValue EPToVilePitchElf;

    // ========== SOUL EATER EVOLUTIONS ==========
    public final ModConfigSpec.DoubleValue EPToEvolvedMeister;
    public final ModConfigSpec.DoubleValue EPToEvolvedWeapon;
    /**
     * Defaults to 350,000, below the 400,000 of Evolved Meister it follows from; each threshold is
     * a separate value, so this class imposes no ordering between steps.
     */
    public final ModConfigSpec.DoubleValue EPToWitchHunterMeister;
    public final ModConfigSpec.DoubleValue EPToDeathMeister;

    /**
     * Runs once per builder, inside Builder.configure; every final field must be assigned here,
     * and each assignment both registers the entry with the builder and returns its handle. The
     * sequence of push, define and pop calls fixes each entry's TOML path and its position in the
     * generated file.
     */
    public NightmareRacesConfig(ModConfigSpec.Builder builder) {
        // Each section is a push, a run of defines whose keys become section.key paths, and a
        // matching pop; the first define below is stored at demonEPRequirements.midDemonEP with
        // default 45,000, inside the range 0 to 1,000,000,000.
        builder.push("demonEPRequirements");
        // EP required for each demon evolution

        // Mid Demon Class Requirements
        EPToMidDemon = builder
        .comment("EP Required to evolve into a Middle Class Demon")
        .defineInRange("midDemonEP", 45000.0, 0.0, 1_000_000_000D);

        // High Demon Class Requirements
        EpToHighDemon = builder
        .comment("EP Required to evolve into a High Class Demon")
        .defineInRange("highDemonEP", 150000.0, 0.0, 1_000_000_000D);

        // Royal Demon Class Requirements
        EPToRoyalDemon = builder
        .comment("EP Required to evolve into a Royal Demon")
        .defineInRange("royalDemonEP", 800000.0, 0.0, 1_000_000_000D);

        // Demon Prince Class Requirements
        EPToDemonPrince = builder
        .comment("EP Required to evolve into a Demon Prince")
        .defineInRange("demonPrinceEP", 2500000.0, 0.0, 1_000_000_000D);

        // Demon Knight Class Requirements
        EPToDemonKnight = builder
        .comment("EP Required to evolve into a Demon Knight")
        .defineInRange("demonKnightEP", 500000.0, 0.0, 1_000_000_000D);

        // Knight of Black Class Requirements
        EPToKnightBlack = builder
        .comment("EP Required to evolve into a Knight of Black")
        .defineInRange("knightBlackEP", 2000000.0, 0.0, 1_000_000_000D);

        // Ten Commandment Class Requirements
        EPToTenCommandment = builder
        .comment("EP Required to evolve into a Ten Commandment")
        .defineInRange("tenCommandmentEP", 2500000.0, 0.0, 1_000_000_000D);

        // Hell Rizer Class Requirements
        EpToHellRizer = builder
        .comment("EP Required to evolve into a Hell Rizer")
        .defineInRange("hellRizerEP", 1_000_000.0, 0.0, 1_000_000_000D);

        // Closing the section here matters: without it the fairy section pushed next would become
        // demonEPRequirements.fairyEPRequirements, moving all its keys so values already in a file
        // under the old paths would no longer be read.
        builder.pop();

        // Defaults here do not rise in definition order (Fairy Prince at 120,000 follows Lost
        // Fairy at 800,000), so no ordering of steps should be read from position.
        builder.push("fairyEPRequirements");

        // Higher Fairy Class Requirements
        EPToHigherFairy = builder
        .comment("EP Required to evolve into a Higher Fairy")
        .defineInRange("higherFairyEP", 40000.0, 0.0, 1_000_000_000D);

        // Dark Fairy Class Requirements
        EPToDarkFairy = builder
        .comment("EP Required to evolve into a Dark Fairy")
        .defineInRange("darkFairyEP", 80000.0, 0.0, 1_000_000_000D);

        // Slayer Fairy Class Requirements
        EPToSlayerFairy = builder
        .comment("EP Required to evolve into a Slayer Fairy")
        .defineInRange("slayerFairyEP", 500000.0, 0.0, 1_000_000_000D);

        // Lost Fairy Class Requirements
        EPToLostFairy = builder
        .comment("EP Required to evolve into a Lost Fairy")
        .defineInRange("lostFairyEP", 800000.0, 0.0, 1_000_000_000D);

        // Fairy Prince Class Requirements
        EPToFairyPrince = builder
        .comment("EP Required to evolve into a Fairy Prince")
        .defineInRange("fairyPrinceEP", 120000.0, 0.0, 1_000_000_000D);

        // Sacred Tree Child Class Requirements
        EPToSacredTreeChild = builder
        .comment("EP Required to evolve into a Sacred Tree Child")
        .defineInRange("sacredTreeChildEP", 420000.0, 0.0, 1_000_000_000D);

        // True Fairy King Class Requirements
        EPToTrueFairyKing = builder
        .comment("EP Required to evolve into a True Fairy King")
        .defineInRange("trueFairyKingEP", 2500000.0, 0.0, 1_000_000_000D);

        // Fairy Druid Class Requirements
        EPToFairyDruid = builder
        .comment("EP Required to evolve into a Fairy Druid")
        .defineInRange("fairyDruidEP", 100000.0, 0.0, 1_000_000_000D);

        // Fairy Princess Class Requirements
        EPToFairyPrincess = builder
        .comment("EP Required to evolve into a Fairy Princess")
        .defineInRange("fairyPrincessEP", 450000.0, 0.0, 1_000_000_000D);

        // Guardian Of The Tree Class Requirements
        EPToGuardianOfTheTree = builder
        .comment("EP Required to evolve into a Guardian Of The Tree")
        .defineInRange("guardianOfTheTreeEP", 1250000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // First of two pushes of giantEPRequirements; a path is just the pushed names plus the
        // key, so the Greater Giant group defined after the second push joins this same section,
        // and keys across the two groups must not repeat.
        builder.push("giantEPRequirements");

        // Giant Warrior Class Requirements
        EPToGiantWarrior = builder
        .comment("EP Required to evolve into a Giant Warrior")
        .defineInRange("giantWarriorEP", 50000.0, 0.0, 1_000_000_000D);

        // Giant Dancer Class Requirements
        EPToGiantDancer = builder
        .comment("EP Required to evolve into a Giant Dancer")
        .defineInRange("giantDancerEP", 40000.0, 0.0, 1_000_000_000D);

        // Giant Elder Class Requirements
        EPToGiantElder = builder
        .comment("EP Required to evolve into a Giant Elder")
        .defineInRange("giantElderEP", 140000.0, 0.0, 1_000_000_000D);

        // Fang Of Earth Class Requirements
        EPToFangOfEarth = builder
        .comment("EP Required to evolve into a Fang Of Earth")
        .defineInRange("fangOfEarthEP", 450000.0, 0.0, 1_000_000_000D);

        // Giant King Class Requirements
        EPToGiantKing = builder
        .comment("EP Required to evolve into a Giant King")
        .defineInRange("giantKingEP", 1500000.0, 0.0, 1_000_000_000D);

        // Mutant Giant Class Requirements
        EPToMutantGiant = builder
        .comment("EP Required to evolve into a Mutant Giant")
        .defineInRange("mutantGiantEP", 100000.0, 0.0, 1_000_000_000D);

        // One Eyed God Class Requirements
        EPToOneEyedGod = builder
        .comment("EP Required to evolve into a One Eyed God")
        .defineInRange("oneEyedGodEP", 600000.0, 0.0, 1_000_000_000D);

        // God Of Earth Class Requirements
        EPToGodOfEarth = builder
        .comment("EP Required to evolve into a God Of Earth")
        .defineInRange("godOfEarthEP", 1_600_000.0, 0.0, 1_000_000_000D);

        // Big Cutie Class Requirements
        EPToBigCutie = builder
        .comment("EP Required to evolve into a Big Cutie")
        .defineInRange("bigCutieEP", 200000.0, 0.0, 1_000_000_000D);

        // Earthshaker Dancer Class Requirements
        EPToEarthshakerDancer = builder
        .comment("EP Required to evolve into a Earthshaker Dancer")
        .defineInRange("earthshakerDanceEP", 600000.0, 0.0, 1_000_000_000D);

        // Giant Queen Class Requirements
        EPToGiantQueen = builder
        .comment("EP Required to evolve into a Giant Queen")
        .defineInRange("giantQueenEP", 2250000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // Field names here mix EPTo and EPto casing and must be referenced as written; the TOML
        // keys, including DaughterEP and AccursedEP with leading capitals, are what a file must
        // match exactly.
        builder.push("goddessEPRequirements");

        // Medium Goddess Requirements
        EPToMediumGoddess = builder
        .comment("EP Required to evolve into a Medium Goddess")
        .defineInRange("mediumGoddessEP", 80000.0, 0.0, 1_000_000_000D);

        // Higher Goddess Requirements
        EPToHigherGoddess = builder
        .comment("EP Required to evolve into a Higher Goddess")
        .defineInRange("higherGoddessEP", 150000.0, 0.0, 1_000_000_000D);

        // Divine Soldier Requirements
        EPToDivineSoldier = builder
        .comment("EP Required to evolve into a Divine Soldier")
        .defineInRange("divineSoldierEP", 350000.0, 0.0, 1_000_000_000D);

        // Lance Corporal Requirements
        EPToLanceCorporal = builder
        .comment("EP Required to evolve into a Lance Corporal")
        .defineInRange("lanceCorporalEP", 750000.0, 0.0, 1_000_000_000D);

        // Archangel Requirements
        EPToArchangel = builder
        .comment("EP Required to evolve into a Archangel")
        .defineInRange("archangelEP", 2000000.0, 0.0, 1_000_000_000D);

        // Wingless Requirements
        EPtoWingless = builder
        .comment("EP Required to evolve into a Archangel")
        .defineInRange("winglessEP", 350000.0, 0.0, 1_000_000_000D);

        // Nameless Requirements
        EPToNameless = builder
        .comment("EP Required to evolve into a Archangel")
        .defineInRange("namelessEP", 700000.0, 0.0, 1_000_000_000D);

        // Brother of Chaos Requirements
        EPToBrotherOfChaos = builder
        .comment("EP Required to evolve into a Archangel")
        .defineInRange("brotherOfChaosEP", 2000000.0, 0.0, 1_000_000_000D);

        // Princess Requirements
        EPtoPrincess = builder
        .comment("EP Required to evolve into a Archangel")
        .defineInRange("princessEP", 500000.0, 0.0, 1_000_000_000D);

        // Daughter Requirements
        EPToDaughter = builder
        .comment("EP Required to evolve into a Archangel")
        .defineInRange("DaughterEP", 950000.0, 0.0, 1_000_000_000D);

        // Accursed Requirements
        EPtoAccursed = builder
        .comment("EP Required to evolve into a Archangel")
        .defineInRange("AccursedEP", 2500000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // Body clan defaults climb from 1,500,000 to 25,500,000, still far below the 1,000,000,000
        // cap, so the range leaves room for much larger values.
        builder.push("bodyEPRequirements");

        // Parallel Existence Requirements
        EPToParrallelExistence = builder
        .comment("EP Required to evolve into a Parallel Existence")
        .defineInRange("ParallelExistenceEP", 1500000.0, 0.0, 1_000_000_000D);

        // Einherjar
        EPToEinherjar = builder
        .comment("EP Required to evolve into a Einherjar")
        .defineInRange("EinherjarEP", 5500000.0, 0.0, 1_000_000_000D);

        // Manas
        EPToManas = builder
        .comment("EP Required to evolve into a Manas")
        .defineInRange("ManasEP", 25500000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // Mimic entries follow the same pattern as the other sections: key, default, and the
        // shared 0 to 1,000,000,000 range.
        builder.push("mimicEPRequirements");

        EPToShadowMimic = builder
        .comment("EP Required to evolve into a Shadow Mimic")
        .defineInRange("shadowMimicEP", 100000.0, 0.0, 1_000_000_000D);

        EPToThoughtLeech = builder
        .comment("EP Required to evolve into a Thought Leech")
        .defineInRange("thoughtLeechEP", 400000.0, 0.0, 1_000_000_000D);

        // Default 1,500,000 is fifteen times the 100,000 Shadow Mimic default.
        EPToPerfectDoppelganger = builder
        .comment("EP Required to evolve into a Perfect Doppelganger")
        .defineInRange("perfectDoppelgangerEP", 1500000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // The Abyss Scourge key is abyssScourge, without the EP suffix its neighbours use; a file
        // must use that exact key for the value to be read.
        builder.push("fienddrakeEPRequirements");

        // Dread Wyvern Requirements
        EPToDreadWyvern = builder
        .comment("EP Required to evolve into a Dread Wyvern")
        .defineInRange("dreadWyvernEP", 50000.0, 0.0, 1_000_000_000D);

        // Abyss Scourge
        EPToAbyssScourge = builder
        .comment("EP Required to evolve into a Abyss Scourge")
        .defineInRange("abyssScourge", 150000.0, 0.0, 1_000_000_000D);

        // Lesser Shadow Dragon
        EPToLesserShadowDragon = builder
        .comment("EP Required to evolve into a Lesser Shadow Dragon")
        .defineInRange("lesserShadowDragonEP", 400000.0, 0.0, 1_000_000_000D);

        // Greater Shadow Dragon
        EPToGreaterShadowDragon = builder
        .comment("EP Required to evolve into a Greater Shadow Dragon")
        .defineInRange("greaterShadowDragonEP", 500000.0, 0.0, 1_000_000_000D);

        // Tyrant Shadow Dragon
        EPToTyrantShadowDragon = builder
        .comment("EP Required to evolve into a Tyrant Shadow Dragon")
        .defineInRange("tyrantShadowDragonEP", 2000000.0, 0.0, 1_000_000_000D);

        // Fracture Dragon
        EPToFractureDragon = builder
        .comment("EP Required to evolve into a Fracture Dragon")
        .defineInRange("fractureDragonEP", 400000.0, 0.0, 1_000_000_000D);

        // Shatter Dragon
        EPToShatterDragon = builder
        .comment("EP Required to evolve into a Shatter Dragon")
        .defineInRange("shatterDragonEP", 500000.0, 0.0, 1_000_000_000D);

        // Ruin Dragon
        EPToRuinDragon = builder
        .comment("EP Required to evolve into a Ruin Dragon")
        .defineInRange("ruinDragonEP", 2000000.0, 0.0, 1_000_000_000D);

        // Abyss Wing
        EPToAbyssWing = builder
        .comment("EP Required to evolve into a Abyss Wing")
        .defineInRange("abyssWingEP", 500000.0, 0.0, 1_000_000_000D);

        // Infernal Wing
        EPToInfernalWing = builder
        .comment("EP Required to evolve into a Infernal Wing")
        .defineInRange("infernalWingEP", 1000000.0, 0.0, 1_000_000_000D);

        // BurningEmperorDragon
        EPToBurningEmperorDragon = builder
        .comment("EP Required to evolve into a Burning Emperor Dragon")
        .defineInRange("burningEmperorDragonEP", 3000000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // ── Axolotl Clan EP Requirements ──────────────────────────────────
        builder.push("axolotlEPRequirements");

        // Axolotl Knight
        EPToAxolotlKnight = builder
        .comment("EP required to evolve into Axolotl Knight")
        .defineInRange("axolotlKnightEP", 40000.0, 0.0, 1_000_000_000D);

        // Arch Axolotl Knight
        EPToArchAxolotlKnight = builder
        .comment("EP required to evolve into Arch Axolotl Knight")
        .defineInRange("archAxolotlKnightEP", 150000.0, 0.0, 1_000_000_000D);

        // Grand Axolotl Knight
        EPToGrandAxolotlKnight = builder
        .comment("EP required to evolve into Grand Axolotl Knight")
        .defineInRange("grandAxolotlKnightEP", 500000.0, 0.0, 1_000_000_000D);

        // Emperor Axolotl Knight
        EPToEmperorAxolotlKnight = builder
        .comment("EP required to evolve into Emperor Axolotl Knight")
        .defineInRange("emperorAxolotlKnightEP", 800000.0, 0.0, 1_000_000_000D);

        // Axolotl Steel Spirit Dragon
        EPToAxolotlSteelSpiritDragon = builder
        .comment("EP required to evolve into Axolotl Steel Spirit Dragon")
        .defineInRange("axolotlSteelSpiritDragonEP", 2500000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // The Sage the Calamity Clan EP Requirements
        builder.push("sageBeastEPRequirements");

        // Calamity Sage Beast Class Requirements
        EPToCalamitySageBeast = builder
        .comment("EP Required to evolve into a Calamity Sage Beast")
        .defineInRange("calamitySageBeastEP", 80000.0, 0.0, 1_000_000_000D);

        // Dark Sage Beast Class Requirements
        EPToDarkSageBeast = builder
        .comment("EP Required to evolve into a Dark Sage Beast")
        .defineInRange("darkSageBeastEP", 80000.0, 0.0, 1_000_000_000D);

        // Saint Sage Beast Class Requirements
        EPToSaintSageBeast = builder
        .comment("EP Required to evolve into a Saint Sage Beast")
        .defineInRange("saintSageBeast", 80000.0, 0.0, 1_000_000_000D);

        // Trickster Sage Beast Class Requirements
        EPToTricksterSage = builder
        .comment("EP Required to evolve into a Trickster Sage Beast")
        .defineInRange("tricksterSageEP", 160000.0, 0.0, 1_000_000_000D);

        // Chaos Born Sage Beast Class Requirements
        EPToChaosBornSage = builder
        .comment("EP Required to evolve into a Chaos Born Sage Beast")
        .defineInRange("chaosBornSageEP", 500000.0, 0.0, 1_000_000_000D);

        // Monkey King Calamity Beast Class Requirements
        EPToMonkeyKingCalamity = builder
        .comment("EP Required to evolve into a Monkey King Calamity Beast")
        .defineInRange("monkeyKingCalamityEP", 2100000.0, 0.0, 1_000_000_000D);

        // Shadowed Beast Sage Class Requirements
        EPToShadowedBeastSage = builder
        .comment("EP Required to evolve into a Shadowed Beast Sage")
        .defineInRange("shadowBeastSageEP", 160000.0, 0.0, 1_000_000_000D);

        // Black Hearted Sage Beast Class Requirements
        EPToBlackHeartedSageBeast = builder
        .comment("EP Required to evolve into a Black Hearted Sage Beast")
        .defineInRange("blackHeartedSageBeastEP", 500000.0, 0.0, 1_000_000_000D);

        // Demon Beast Sage King Class Requirements
        EPToDemonBeastSageKing = builder
        .comment("EP Required to evolve into a Demon Beast Sage King")
        .defineInRange("demonBeastSageKingEP", 2100000.0, 0.0, 1_000_000_000D);

        // Enlightened Sage Beast Class Requirements
        EPToEnlightenedSageBeast = builder
        .comment("EP Required to evolve into a Enlightened Sage Beast")
        .defineInRange("enlightenedSageBeastEP", 160000.0, 0.0, 1_000_000_000D);

        // Flame Keeper Goat Sage Beast Class Requirements
        EPToFlameKeeperGoatSage = builder
        .comment("EP Required to evolve into a Flame Keeper Goat Sage Beast")
        .defineInRange("flameKeeperGoatSageEP", 500000.0, 0.0, 1_000_000_000D);

        //  Divine Goat Sage Class Requirements
        EPToDivineGoatSage = builder
        .comment("EP Required to evolve into a Divine Goat Sage Beast")
        .defineInRange("divineGoatSage", 2100000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // Most defaults here are 4,200,000, with Lord of Darkness at 6,400,000 and Death God at
        // 11,200,000; keys in this section omit the EP suffix.
        builder.push("extendedRacesEPRequirements");

        // The elemental essence cost described for this step and Elemental Soul is
        // ExtendedElementalReq, defined under raceEssenceCosts with key elementalEssenceReq.
        EPToElementalHybrid = builder
        .comment("EP Required to evolve into a Elemental Hybrid")
        .defineInRange("elementalHybrid", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToElementalSoulOni = builder
        .comment("EP Required to evolve into a Elemental Soul Oni")
        .defineInRange("elementalSoul", 4_200_000.0, 0.0, 1_000_000_000D);

        // By its description, the blood cost for this step is ExtendedBloodReq, defined later
        // under raceEssenceCosts with key godVampireBlood.
        EPToGodVampire = builder
        .comment("EP Required to evolve into a God Vampire")
        .defineInRange("godVampire", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToLordOfDarkness = builder
        .comment("EP Required to evolve into a Lord of Darkness")
        .defineInRange("lordOfDarkness", 6_400_000.0, 0.0, 1_000_000_000D);

        // By its description, the slime core cost for this step is ExtendedSlimeCoreReq, under
        // raceEssenceCosts with key imitSlime.
        EPToImitationSlime = builder
        .comment("EP Required to evolve into a Imitation Slime")
        .defineInRange("imitationSlime", 4_200_000.0, 0.0, 1_000_000_000D);

        // The key mirrorDemonoid is reused in raceEssenceCosts; the two do not collide because
        // each sits under a different pushed section, giving
        // extendedRacesEPRequirements.mirrorDemonoid and raceEssenceCosts.mirrorDemonoid.
        EPToMirrorDemonoid = builder
        .comment("EP Required to evolve into a Mirror Demonoid")
        .defineInRange("mirrorDemonoid", 4_200_000.0, 0.0, 1_000_000_000D);

        // By its description, the matching Dragon Essence cost is ExtendedDragonReq, key
        // dragonEssence under raceEssenceCosts.
        EPToSlimeDrake = builder
        .comment("EP Required to evolve into a Slime Drake")
        .defineInRange("slimeDrake", 4_200_000.0, 0.0, 1_000_000_000D);

        // Its 11,200,000 default is the largest in this section, 2.67 times the common 4,200,000.
        EPToDeathGod = builder
        .comment("EP Required to evolve into a Death God")
        .defineInRange("deathGod", 11_200_000.0, 0.0, 1_000_000_000D);

        EPToGrimReaper = builder
        .comment("EP Required to evolve into a Grim Reaper")
        .defineInRange("grimReaper", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToDiableChevaliers = builder
        .comment("EP Required to evolve into a Diable Chevaliers")
        .defineInRange("diableChevaliers", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToDevilGod = builder
        .comment("EP Required to evolve into a Devil God")
        .defineInRange("devilGod", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToTrueDwarf = builder
        .comment("EP Required to evolve into a True Dwarf")
        .defineInRange("trueDwarf", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToTrueElf = builder
        .comment("EP Required to evolve into a True Elf")
        .defineInRange("trueElf", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToTrueFish = builder
        .comment("EP Required to evolve into a True Fish")
        .defineInRange("trueFish", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToTrueOni = builder
        .comment("EP Required to evolve into a True Oni")
        .defineInRange("trueOni", 4_200_000.0, 0.0, 1_000_000_000D);

        EPToChaosElf = builder
        .comment("EP Required to evolve into a Chaos Elf")
        .defineInRange("chaosElf", 4_200_000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // These are item costs rather than EP. Defaults such as 10 and 1 are int literals that
        // Java widens to double, so the double overload of defineInRange is chosen and the fields
        // stay DoubleValue; a default of 10 reads back through get() as 10.0.
        builder.push("raceEssenceCosts");

        // Entries are defined in a different order from the field declarations; only the key and
        // the field each handle is assigned to matter.
        ExtendedSoulReq = builder
        .comment("Soul Essence required for Extended Races Evolution")
        .defineInRange("extendedRacesSouls", 10, 0.0, 1_000_000_000D);

        // The only cost in this section that defaults to 1 rather than 10.
        ExtendedElderReq = builder
        .comment("Elder Essence required for Extended Races Evolutions")
        .defineInRange("extendedRacesEssence", 1, 0.0, 1_000_000_000D);

        ExtendedElementalReq = builder
        .comment("Elemental Essence required for Elemental Hybrid & Elemental Soul")
        .defineInRange("elementalEssenceReq", 10, 0.0, 1_000_000_000D);

        ExtendedBloodReq = builder
        .comment("Zanes Blood required for God Vampire evolution")
        .defineInRange("godVampireBlood", 10, 0.0, 1_000_000_000D);

        ExtendedSlimeCoreReq = builder
        .comment("Slime Cores required for Imitation Slime Race")
        .defineInRange("imitSlime", 10, 0.0, 1_000_000_000D);

        ExtendedDemonReq = builder
        .comment("Demon Essence required for Mirror Demonoid Race")
        .defineInRange("mirrorDemonoid", 10, 0.0, 1_000_000_000D);

        ExtendedDragonReq = builder
        .comment("Dragon Essence required for Slime Drake Race")
        .defineInRange("dragonEssence", 10, 0.0, 1_000_000_000D);

        // The per-clan costs follow the extended-race ones; like every entry in this block, they
        // take their section from the push at its start, not from where their fields are declared.
        DemonClanSouls = builder
        .comment("Souls required for Demon Clan evolutions")
        .defineInRange("demonClanSouls", 10, 0.0, 1_000_000_000D);

        FairyLifeEssence = builder
        .comment("Life Essence required for Fairy Clan evolutions")
        .defineInRange("fairyClanLife", 10, 0.0, 1_000_000_000D);

        GoddessHolyEssence = builder
        .comment("Holy Essence required for Goddess Clan evolutions")
        .defineInRange("goddessClanHoly", 10, 0.0, 1_000_000_000D);

        GiantClanElemental = builder
        .comment("Elemental Essence required for Giant evolutions")
        .defineInRange("giantClanElemental", 10, 0.0, 1_000_000_000D);

        ApewolfDemonCost = builder
        .comment("Demon Essence required for Apewolf evolutions")
        .defineInRange("apewolfDemon", 10, 0.0, 1_000_000_000D);

        HarpyElementalCost = builder
        .comment("Elemental Essence required for Harpy evolutions")
        .defineInRange("harpyElemental", 10, 0.0, 1_000_000_000D);

        builder.pop();

        // Four Harpy thresholds, with defaults rising from 45,000 to 1,200,000.
        builder.push("harpyEPRequirements");

        // High Harpy Class Requirements
        EPToHighHarpy = builder
        .comment("EP Required to evolve into a High Harpy")
        .defineInRange("highHarpyEP", 45000.0, 0.0, 1_000_000_000D);

        // Harpy Knight Class Requirements
        EPToHarpyKnight = builder
        .comment("EP Required to evolve into a Harpy Knight")
        .defineInRange("harpyKnightEP", 120000.0, 0.0, 1_000_000_000D);

        // Divine Harpy Class Requirements
        EPToDivineHarpy = builder
        .comment("EP Required to evolve into a Divine Harpy")
        .defineInRange("divineHarpyEP", 650000.0, 0.0, 1_000_000_000D);

        // Soul Harpy Class Requirements
        EPToSoulHarpy = builder
        .comment("EP Required to evolve into a Soul Harpy")
        .defineInRange("soulHarpyEP", 1200000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // Second push of giantEPRequirements; these seven entries land beside the eleven earlier
        // giant keys in the same section, and none of their keys (greaterGiantEP through
        // divineGiantEP) repeats an earlier one.
        builder.push("giantEPRequirements");

        // Greater Giant Class Requirements
        EPToGreaterGiant = builder
        .comment("EP Required to evolve into a Greater Giant")
        .defineInRange("greaterGiantEP", 90000.0, 0.0, 1_000_000_000D);

        // Titan Class Requirements
        EPToTitan = builder
        .comment("EP Required to evolve into a Titan")
        .defineInRange("titanEP", 250000.0, 0.0, 1_000_000_000D);

        // Greater Titan Class Requirements
        EPToGreaterTitan = builder
        .comment("EP Required to evolve into a Greater Titan")
        .defineInRange("greaterTitanEP", 600000.0, 0.0, 1_000_000_000D);

        // Divine Titan Class Requirements
        EPToDivineTitan = builder
        .comment("EP Required to evolve into a Divine Titan")
        .defineInRange("divineTitanEP", 1000000.0, 0.0, 1_000_000_000D);

        // Four-Armed Giant Class Requirements
        EPToFourArmedGiant = builder
        .comment("EP Required to evolve into a Four-Armed Giant")
        .defineInRange("fourArmedGiantEP", 1200000.0, 0.0, 1_000_000_000D);

        // Ancestral Giant Class Requirements
        EPToAncestralGiant = builder
        .comment("EP Required to evolve into an Ancestral Giant")
        .defineInRange("ancestralGiantEP", 1800000.0, 0.0, 1_000_000_000D);

        // Divine Giant Class Requirements
        EPToDivineGiant = builder
        .comment("EP Required to evolve into a Divine Giant")
        .defineInRange("divineGiantEP", 2500000.0, 0.0, 1_000_000_000D);

        // The first giant group was popped before other sections opened, so this push and pop
        // reopen the same top-level section rather than nesting inside another.
        builder.pop();

        // Four Enroki thresholds, with defaults from 75,000 to 1,200,000.
        builder.push("enrokiEPRequirements");

        // Apewolf Oni Class Requirements
        EPToApewolfOni = builder
        .comment("EP Required to evolve into an Apewolf Oni")
        .defineInRange("apewolfOniEP", 75000.0, 0.0, 1_000_000_000D);

        // Dark Apewolf Oni Class Requirements
        EPToDarkApewolfOni = builder
        .comment("EP Required to evolve into a Dark Apewolf Oni")
        .defineInRange("darkApewolfOniEP", 200000.0, 0.0, 1_000_000_000D);

        // Enroki Class Requirements
        EPToEnroki = builder
        .comment("EP Required to evolve into an Enroki")
        .defineInRange("enrokiEP", 400000.0, 0.0, 1_000_000_000D);

        // Divine Enroki Class Requirements
        EPToDivineEnroki = builder
        .comment("EP Required to evolve into a Divine Enroki")
        .defineInRange("divineEnrokiEP", 1200000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // Every key in this section begins with otsutsukiclan, so the full paths read
        // otsutsukiclan.otsutsukiclanMinEP and so on.
        builder.push("otsutsukiclan");

        // The range's lower bound equals the 10,000 default, so the minimum EP cannot be set below
        // 10,000; the int literals widen to double for the DoubleValue overload.
        otsutsukiMinEP = builder
        .comment("Minimum Possible EP for ")
        .defineInRange("otsutsukiclanMinEP", 10000, 10000, 1_000_000_000D);

        // Checked only against its own range of 10,000 to 1,000,000,000, not against
        // otsutsukiclanMinEP; each bound is validated on its own.
        otsutsukiMaxEP = builder
        .comment("Maximum Possible EP for ")
        .defineInRange("otsutsukiclanMaxEP", 2000000, 10000, 1_000_000_000D);

        // By its description, at the default of 1666 EP per 5 HP, 16,660 EP covers ten steps, or
        // 50 HP.
        otsutsukiHpIncrease = builder
        .comment("Amount of EP required for 5 HP Gained")
        .defineInRange("otsutsukiclanHpIncrease", 1666, 0, 1_000_000_000D);

        // At the default of 20,000 EP per 0.15 damage, the 2,000,000 default maximum spans 100
        // steps, or 15.0 damage at the described rate.
        otsutsukiDmgIncrease = builder
        .comment("Amount of EP required for 0.15 attack damage Gained")
        .defineInRange("otsutsukiclanDmgIncrease", 20000, 0, 1_000_000_000D);

        // Assigned before otsutsukiAtkSpeedIncrease although declared after it; definition order
        // here sets the file layout. At the default of 10,000, 100,000 EP spans ten 0.05 steps, or
        // 0.5 sprint speed.
        otsutsukiSprintSpeedIncrease = builder
        .comment("How much EP is required for a 0.05 Sprint speed Increase for ")
        .defineInRange("otsutsukiclanSprintSpeedIncrease", 10000, 0, 1_000_000_000D);

        // At the default of 100,000 EP per 0.1 attack speed, 2,000,000 EP spans 20 steps, or 2.0
        // attack speed at the described rate.
        otsutsukiAtkSpeedIncrease = builder
                .comment("How much EP is required for a 0.1 Attack speed Increase for ")
                .defineInRange("otsutsukiclanAtkSpeedIncrease", 100000, 0, 1_000_000_000D);

        // Closes the otsutsuki section so the elf sections that follow stay at top level instead
        // of nesting under otsutsukiclan.
        builder.pop();

        // ── Vivid Elf Clan EP Requirements ─────────────────────────────────
        builder.push("vividElfEPRequirements");

        // The Vivid Elf steps run Enlightened, then Saint, which also needs a boss count, then
        // Divine.
        EPToEnlightenedVividElf = builder
                .comment("EP Required to evolve into an Enlightened Vivid Elf")
                .defineInRange("enlightenedVividElfEP", 100000.0, 0.0, 1_000_000_000D);

        EPToSaintVividElf = builder
                .comment("EP Required to evolve into a Saint Vivid Elf")
                .defineInRange("saintVividElfEP", 400000.0, 0.0, 1_000_000_000D);

        // Uses the int overload, so the default 4 and the bounds 0 to 10,000 are ints and the
        // handle is an IntValue.
        BossessToSaintVividElf = builder
                .comment("Bosses required to evolve into a Saint Vivid Elf")
                .defineInRange("bossForSaintVividElf", 4, 0, 10_000);

        EPToDivineVividElf = builder
                .comment("EP Required to evolve into an Divine Vivid Elf")
                .defineInRange("divineVividElfEP", 2000000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // ── Pitch Elf Clan EP Requirements ─────────────────────────────────
        builder.push("pitchElfEPRequirements");

        EPToIgnorantPitchElf = builder
                .comment("EP Required to evolve into an Ignorant Pitch Elf")
                .defineInRange("ignorantPitchElfEP", 100000.0, 0.0, 1_000_000_000D);

        EPToDevilPitchElf = builder
                .comment("EP Required to evolve into a Devil Pitch Elf")
                .defineInRange("devilPitchElfEP", 400000.0, 0.0, 1_000_000_000D);

        // Same integer boss count shape as bossForSaintVividElf, with default 4 and range 0 to
        // 10,000.
        BossessToDevilPitchElf = builder
                .comment("Bosses required to evolve into a Devil Pitch Elf")
                .defineInRange("bossForDevilPitchElf", 4, 0, 10_000);

        EPToVilePitchElf = builder
                .comment("EP Required to evolve into an Vile Pitch Elf")
                .defineInRange("vilePitchElfEP", 2000000.0, 0.0, 1_000_000_000D);

        builder.pop();

        // ── Soul Eater Clan EP Requirements ──────────────────────────────────
        builder.push("soulEaterEPRequirements");

        // Evolved Meister (base Meister -> Evolved Meister transition)
        EPToEvolvedMeister = builder
                .comment("EP required to evolve from Meister into Evolved Meister")
                .defineInRange("evolvedMeisterEP", 400000.0, 0.0, 1_000_000_000D);

        // Evolved Weapon (base Soul Weapon -> Evolved Weapon transition)
        EPToEvolvedWeapon = builder
                .comment("EP required to evolve from Soul Weapon into Evolved Weapon")
                .defineInRange("evolvedWeaponEP", 400000.0, 0.0, 1_000_000_000D);

        // Witch Hunter Meister (from Evolved Meister)
        EPToWitchHunterMeister = builder
                .comment("EP required to evolve from Evolved Meister into Witch Hunter Meister")
                .defineInRange("witchHunterMeisterEP", 350000.0 , 0.0, 1_000_000_000D);

        // Death Meister (from Evolved Meister, Evolved Weapon, or Witch Hunter)
        EPToDeathMeister = builder
                .comment("EP required to evolve into Death Meister (from Evolved Meister, Evolved Weapon, or Witch Hunter)")
                .defineInRange("deathMeisterEP", 2000000.0, 0.0, 1_000_000_000D);

        // The last pop; with it every push in the constructor has a matching pop, leaving the
        // builder at its root for configure to build the spec.
        builder.pop();

    }

    static {
        // configure calls the constructor with a fresh builder and then builds the spec from what
        // it defined, so the constructor must finish, with the builder balanced, before the spec
        // exists.
        final Pair<NightmareRacesConfig, ModConfigSpec> pair =
        new ModConfigSpec.Builder().configure(NightmareRacesConfig::new);
        // INSTANCE's fields hold only handles; their values come from SPEC once it is registered
        // and its file is loaded.
        INSTANCE = pair.getLeft();
        // Assigned in the same static block as INSTANCE, so both are set together when the class
        // is first initialised.
        SPEC = pair.getRight();
    }
}
