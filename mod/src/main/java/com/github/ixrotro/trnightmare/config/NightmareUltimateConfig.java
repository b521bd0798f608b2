/*
 * Defines how many of each essence or item each evolution into a named ultimate form needs, as
 * integer entries in a NeoForge config spec. The static initializer builds everything once: the
 * spec builder calls the constructor, which visits one section per evolution. For each section it
 * pushes a named group, then attaches a description to each cost and defines it with a default,
 * then pops back out. The result is one shared instance holding a ConfigValue handle per cost,
 * paired with the spec the config system uses to create, load and check the file. Each entry is an
 * independent literal default; no cost is derived from another.
 */
package com.github.ixrotro.trnightmare.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds handles, not numbers: each field is a ConfigValue whose get() yields what the config
 * system last loaded from the file rather than the defaults written below. Every field is final
 * and assigned once in the constructor, as Java requires. So adding a cost means adding both a
 * field here and a define call in the constructor, or the class will not compile.
 */
public class NightmareUltimateConfig {
    /**
     * The single instance, created while the class initialises, so the first use of this class
     * defines every entry before any handle can be read.
     */
    public static final NightmareUltimateConfig INSTANCE;
    /**
     * The built specification listing every section, key, description and default. The config
     * system uses it to write a fresh file with the defaults and to check loaded values against
     * the expected types. The handles in INSTANCE belong to this spec and only reflect file
     * contents once it has been loaded.
     */
    public static final ModConfigSpec SPEC;

    static {
        // configure hands the builder to the constructor, then builds the spec from everything the
        // constructor defined, and returns the new object on the left and the spec on the right.
        // Entries defined after this call would not be part of SPEC. Both static finals are
        // declared without initialisers, so they must be assigned here.
        final Pair<NightmareUltimateConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(NightmareUltimateConfig::new);
        INSTANCE = pair.getLeft();
        SPEC = pair.getRight();
    }

    /**
     * Fields are grouped by the evolution they price, and their declaration order has no effect on
     * the file. What the file contains is decided by the push, comment and define calls in the
     * constructor.
     */
    public final ModConfigSpec.ConfigValue<Integer> AdonaiSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> AdonaiElderCost;
    public final ModConfigSpec.ConfigValue<Integer> AdonaiEnderCost;

    public final ModConfigSpec.ConfigValue<Integer> AmonElderCost;
    public final ModConfigSpec.ConfigValue<Integer> AmonDemonCost;
    public final ModConfigSpec.ConfigValue<Integer> AmonSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> AsmodeusSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> AsmodeusElderCost;
    public final ModConfigSpec.ConfigValue<Integer> AsmodeusLifeCost;

    public final ModConfigSpec.ConfigValue<Integer> ArchimedesSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> ArchimedesElderCost;

    public final ModConfigSpec.ConfigValue<Integer> AphroditeSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> AphroditeElderCost;
    public final ModConfigSpec.ConfigValue<Integer> AphroditeLifeCost;

    public final ModConfigSpec.ConfigValue<Integer> BanAppleCost;
    public final ModConfigSpec.ConfigValue<Integer> BanLifeCost;

    public final ModConfigSpec.ConfigValue<Integer> BaelElderCost;
    public final ModConfigSpec.ConfigValue<Integer> BaelDemonCost;
    public final ModConfigSpec.ConfigValue<Integer> BaelSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> BacchusElderCost;
    public final ModConfigSpec.ConfigValue<Integer> BacchusLifeCost;
    public final ModConfigSpec.ConfigValue<Integer> BacchusSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> CamaelHolyCost;

    public final ModConfigSpec.ConfigValue<Integer> CthulhuHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> CthulhuSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> CthulhuElderCost;
    public final ModConfigSpec.ConfigValue<Integer> CthulhuEnderCost;

    public final ModConfigSpec.ConfigValue<Integer> DeusExDemonCost;
    public final ModConfigSpec.ConfigValue<Integer> DeusExHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> DeusExElementalCost;
    public final ModConfigSpec.ConfigValue<Integer> DeusExHihiroCost;

    public final ModConfigSpec.ConfigValue<Integer> EscanorBlazeCost;
    public final ModConfigSpec.ConfigValue<Integer> EscanorHolyCost;

    public final ModConfigSpec.ConfigValue<Integer> GabrielLifeCost;
    public final ModConfigSpec.ConfigValue<Integer> GabrielSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> GrimoireSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> GrimoireElderCost;
    public final ModConfigSpec.ConfigValue<Integer> GrimoireElementalCost;

    public final ModConfigSpec.ConfigValue<Integer> HubrisBloodCost;
    public final ModConfigSpec.ConfigValue<Integer> HubrisSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> IsrafilHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> IsrafilElementalCost;

    public final ModConfigSpec.ConfigValue<Integer> JibrilElderCost;
    public final ModConfigSpec.ConfigValue<Integer> JibrilHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> JibrilElementalCost;

    public final ModConfigSpec.ConfigValue<Integer> KagetsuchiBlazeCost;
    public final ModConfigSpec.ConfigValue<Integer> KagetsuchiHolyCost;

    public final ModConfigSpec.ConfigValue<Integer> KamiElementalCost;
    public final ModConfigSpec.ConfigValue<Integer> KamiHolyCost;

    public final ModConfigSpec.ConfigValue<Integer> LeonidasSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> LeviathanElderCost;
    public final ModConfigSpec.ConfigValue<Integer> LeviathanSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> LeviathanElementalCost;

    public final ModConfigSpec.ConfigValue<Integer> LuciferElderCost;
    public final ModConfigSpec.ConfigValue<Integer> LuciferDemonCost;
    public final ModConfigSpec.ConfigValue<Integer> LuciferSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> LagunaHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> LagunaElementalCost;

    /**
     * The second Laguna step has its own fields. Its costs therefore stay as they are when
     * LagunaHolyCost or LagunaElementalCost change.
     */
    public final ModConfigSpec.ConfigValue<Integer> OddLagunaHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> OddLagunaElementalCost;

    public final ModConfigSpec.ConfigValue<Integer> MammonElderCost;
    public final ModConfigSpec.ConfigValue<Integer> MammonDemonCost;
    public final ModConfigSpec.ConfigValue<Integer> MammonSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> MeliodasDemonCost;
    public final ModConfigSpec.ConfigValue<Integer> MeliodasSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> MerlinElementalCost;

    public final ModConfigSpec.ConfigValue<Integer> MetisHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> MetisElementalCost;

    public final ModConfigSpec.ConfigValue<Integer> MithrasElderCost;
    public final ModConfigSpec.ConfigValue<Integer> MithrasLifeCost;
    public final ModConfigSpec.ConfigValue<Integer> MithrasSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> MichaelHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> MichaelElementalCost;

    public final ModConfigSpec.ConfigValue<Integer> NemeanSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> NodensElderCost;
    public final ModConfigSpec.ConfigValue<Integer> NodensDemonCost;
    public final ModConfigSpec.ConfigValue<Integer> NodensSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> PretaSoulCost;

    public final ModConfigSpec.ConfigValue<Integer> ShivaBlazeCost;
    public final ModConfigSpec.ConfigValue<Integer> ShivaHolyCost;

    public final ModConfigSpec.ConfigValue<Integer> VehementSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> VehementElderCost;
    public final ModConfigSpec.ConfigValue<Integer> VehementLifeCost;

    public final ModConfigSpec.ConfigValue<Integer> VelesDemonCost;
    public final ModConfigSpec.ConfigValue<Integer> VelesHolyCost;

    public final ModConfigSpec.ConfigValue<Integer> VergilElementalCost;
    public final ModConfigSpec.ConfigValue<Integer> VergilDemonCost;

    public final ModConfigSpec.ConfigValue<Integer> XalighaElderCost;
    public final ModConfigSpec.ConfigValue<Integer> XalighaSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> XalighaDemonCost;

    /**
     * Meant to be called by configure with its builder. push opens a named group, comment sets the
     * text written above the next key, and define registers that key with an Integer default and
     * returns its handle. Sections are written one after another, and each pop returns to the top
     * level before the next push.
     */
    public NightmareUltimateConfig(ModConfigSpec.Builder builder) {
        // push and pop must stay paired. A missing pop would nest every later section inside this
        // one and change their paths, so values already saved under the old paths would no longer
        // be read.
        builder.push("adonaiUltCost");
        // The string passed to define, not the field name, is the key in the file. Renaming the
        // field leaves saved files untouched, while changing the string moves the entry to a new
        // key. A plain Integer default sets no range: the spec only checks that the stored value
        // is an integer, so zero or negative numbers are accepted as written.
        AdonaiSoulCost = builder.comment("Soul Essence needed to evolve Tyrant, Infinity Prison and Great Sage into Adonai")
                .define("AdonaiSoulCost", 10);
        AdonaiElderCost = builder.comment("Elder Essence needed to evolve Tyrant, Infinity Prison and Great Sage into Adonai")
                .define("AdonaiElderCost", 10);
        AdonaiEnderCost = builder.comment("Ender Essence needed to evolve Tyrant, Infinity Prison and Great Sage into Adonai")
                .define("AdonaiEnderCost", 10);
        builder.pop();

        // Section names are TOML keys and therefore case-sensitive. This one starts with a capital
        // letter, unlike most, and must appear exactly so in the file.
        builder.push("AmonUltCost");
        // These keys end in EssenceCost while the field names drop that word, so a search for the
        // file key will not find the field. The defaults are Elder 30, Demon 5 and Soul 5,
        // separate from the Mammon section's 10, 10 and 10 below.
        AmonElderCost = builder.comment("Elder Essence needed to evolve Greed into Mammon")
                .define("AmonElderEssenceCost", 30);
        AmonDemonCost = builder.comment("Demon Essence needed to evolve Greed into Mammon")
                .define("AmonDemonEssenceCost", 5);
        AmonSoulCost = builder.comment("Soul Essence needed to evolve Greed into Mammon")
                .define("AmonSoulEssenceCost", 5);
        builder.pop();

        builder.push("asmodeusUltCost");
        AsmodeusSoulCost = builder.comment("Soul Essence needed to evolve Lust into Asmodeus")
                .define("AsmodeusSoulCost", 10);
        AsmodeusElderCost = builder.comment("Elder Essence needed to evolve Lust into Asmodeus")
                .define("AsmodeusElderCost", 10);
        AsmodeusLifeCost = builder.comment("Life Essence needed to evolve Lust into Asmodeus")
                .define("AsmodeusLifeCost", 10);
        builder.pop();

        builder.push("archimedesUltCost");
        ArchimedesSoulCost = builder.comment("Soul Essence needed to evolve Mathematician into Archimedes")
                .define("ArchimedesSoulCost", 20);
        ArchimedesElderCost = builder.comment("Elder Essence needed to evolve Mathematician into Archimedes")
                .define("ArchimedesElderCost", 15);
        builder.pop();

        builder.push("aphroditeUltCost");
        AphroditeSoulCost = builder.comment("Soul Essence needed to evolve Bewilder into Aphrodite")
                .define("AphroditeSoulCost", 20);
        AphroditeElderCost = builder.comment("Elder Essence needed to evolve Bewilder into Aphrodite")
                .define("AphroditeElderCost", 1);
        AphroditeLifeCost = builder.comment("Life Essence needed to evolve Bewilder into Aphrodite")
                .define("AphroditeLifeCost", 10);
        builder.pop();

        builder.push("banUltCost");
        // Counts Purgatory Apples, an item, rather than an essence. The default is one apple
        // alongside ten Life Essence.
        BanAppleCost = builder.comment("Purgatory Apple needed to evolve Snatch into Ban")
                .define("BanAppleCost", 1);
        BanLifeCost = builder.comment("Life Essence needed to evolve Snatch into Ban")
                .define("BanLifeCost", 10);
        builder.pop();

        builder.push("baelUltCost");
        BaelElderCost = builder.comment("Elder Essence needed to evolve Fallen One into Bael")
                .define("BaelElderCost", 10);
        BaelDemonCost = builder.comment("Demon Essence needed to evolve Fallen One into Bael")
                .define("BaelDemonCost", 15);
        BaelSoulCost = builder.comment("Soul Essence needed to evolve Fallen One into Bael")
                .define("BaelSoulCost", 20);
        builder.pop();

        builder.push("bacchusUltCost");
        BacchusSoulCost = builder.comment("Soul Essence needed to evolve Lunatic into Bacchus")
                .define("BacchusSoulEssenceCost", 10);
        BacchusElderCost = builder.comment("Elder Essence needed to evolve Lunatic into Bacchus")
                .define("BacchusElderEssenceCost", 5);
        BacchusLifeCost = builder.comment("Life Essence needed to evolve Lunatic into Bacchus")
                .define("BacchusLifeEssenceCost", 5);
        builder.pop();

        builder.push("camaelUltCost");
        CamaelHolyCost = builder.comment("Holy Essence needed to evolve Absolute Severance into Camael")
                .define("CamaelHolyCost", 15);
        builder.pop();

        builder.push("cthulhuUltCost");
        // All four Cthulhu costs default to 15, so at defaults this evolution asks for 15 × 4 = 60
        // essences across four kinds.
        CthulhuHolyCost = builder.comment("Holy Essence needed to evolve Gabriel and Leviathan into Cthulhu")
                .define("CthulhuHolyCost", 15);
        CthulhuSoulCost = builder.comment("Soul Essence needed to evolve Gabriel and Leviathan into Cthulhu")
                .define("CthulhuSoulCost", 15);
        CthulhuElderCost = builder.comment("Elder Essence needed to evolve Gabriel and Leviathan into Cthulhu")
                .define("CthulhuElderCost", 15);
        CthulhuEnderCost = builder.comment("Ender Essence needed to evolve Gabriel and Leviathan into Cthulhu")
                .define("CthulhuEnderCost", 15);
        builder.pop();

        builder.push("deusExMachinaUltCost");
        // The description names no source form, only the target. Three essence kinds default to 10
        // each, plus an item count below.
        DeusExDemonCost = builder.comment("Demon Essence needed to evolve into Deus Ex Machina")
                .define("DeusExDemonCost", 10);
        DeusExHolyCost = builder.comment("Holy Essence needed to evolve into Deus Ex Machina")
                .define("DeusExHolyCost", 10);
        DeusExElementalCost = builder.comment("Elemental Essence needed to evolve into Deus Ex Machina")
                .define("DeusExElementalCost", 10);
        // Per its description, this counts Hihirokane Ingots rather than an essence, with a
        // default of one.
        DeusExHihiroCost = builder.comment("Hihirokane Ingot needed to evolve into Deus Ex Machina")
                .define("DeusExHihiroCost", 1);
        builder.pop();

        builder.push("escanorUltCost");
        EscanorBlazeCost = builder.comment("Blaze Essence needed to evolve Sunshine into Escanor")
                .define("EscanorBlazeCost", 15);
        EscanorHolyCost = builder.comment("Holy Essence needed to evolve Sunshine into Escanor")
                .define("EscanorHolyCost", 15);
        builder.pop();

        builder.push("gabrielUltCost");
        GabrielLifeCost = builder.comment("Life Essence needed to evolve Cadence into Gabriel")
                .define("GabrielLifeCost", 15);
        GabrielSoulCost = builder.comment("Soul Essence needed to evolve Cadence into Gabriel")
                .define("GabrielSoulCost", 15);
        builder.pop();

        builder.push("grimoireUltCost");
        // The defaults are lopsided: 50 Soul and 50 Elemental but only 1 Elder Essence. Each value
        // can be raised or lowered on its own.
        GrimoireSoulCost = builder.comment("Soul Essence needed to evolve into Grimoire")
                .define("GrimoireSoulCost", 50);
        GrimoireElderCost = builder.comment("Elder Essence needed to evolve into Grimoire")
                .define("GrimoireElderCost", 1);
        GrimoireElementalCost = builder.comment("Elemental Essence needed to evolve into Grimoire")
                .define("GrimoireElementalCost", 50);
        builder.pop();

        builder.push("hubrisUltCost");
        HubrisBloodCost = builder.comment("Blood Essence needed to evolve Pride into Hubris")
                .define("HubrisBloodCost", 15);
        HubrisSoulCost = builder.comment("Soul Essence needed to evolve Pride into Hubris")
                .define("HubrisSoulCost", 15);
        builder.pop();

        builder.push("israfilUltCost");
        IsrafilHolyCost = builder.comment("Holy Essence needed to evolve Inversion into Israfil")
                .define("IsrafilHolyCost", 10);
        IsrafilElementalCost = builder.comment("Elemental Essence needed to evolve Inversion into Israfil")
                .define("IsrafilElementalCost", 10);
        builder.pop();

        // Like AmonUltCost, this section name begins with a capital letter and must be matched
        // exactly in the file.
        builder.push("JibrilUltCost");
        JibrilElderCost = builder.comment("Elder Essence needed to evolve Rigor into Jibril")
                .define("JibrilElderEssenceCost", 1);
        JibrilHolyCost = builder.comment("Holy Essence needed to evolve Rigor into Jibril")
                .define("JibrilHolyEssenceCost", 7);
        JibrilElementalCost = builder.comment("Elemental Essence needed to evolve Rigor into Jibril")
                .define("JibrilElementalEssenceCost", 5);
        builder.pop();

        builder.push("kagetsuchiUltCost");
        KagetsuchiBlazeCost = builder.comment("Blaze Essence needed to evolve Berserk into Kagetsuchi")
                .define("KagetsuchiBlazeCost", 15);
        KagetsuchiHolyCost = builder.comment("Holy Essence needed to evolve Berserk into Kagetsuchi")
                .define("KagetsuchiHolyCost", 15);
        builder.pop();

        builder.push("kamiUltCost");
        KamiElementalCost = builder.comment("Elemental Essence needed to evolve Elementalist into Kami")
                .define("KamiElementalCost", 15);
        KamiHolyCost = builder.comment("Holy Essence needed to evolve Elementalist into Kami")
                .define("KamiHolyCost", 15);
        builder.pop();

        builder.push("leonidasUltCost");
        LeonidasSoulCost = builder.comment("Soul Essence needed to evolve Spearhead into Leonidas")
                .define("LeonidasSoulCost", 15);
        builder.pop();

        builder.push("leviathanUltCost");
        LeviathanElderCost = builder.comment("Elder Essence needed to evolve Envy into Leviathan")
                .define("LeviathanElderEssenceCost", 15);
        LeviathanElementalCost = builder.comment("Elemental Essence needed to evolve Envy into Leviathan")
                .define("LeviathanElementalEssenceCost", 15);
        LeviathanSoulCost = builder.comment("Soul Essence needed to evolve Envy into Leviathan")
                .define("LeviathanSoulEssenceCost", 15);
        builder.pop();

        builder.push("luciferUltCost");
        // Lucifer is the target here and, by the Nodens descriptions, the source form further
        // down. The two sections share no values, so changing one leaves the other's costs as they
        // are.
        LuciferElderCost = builder.comment("Elder Essence needed to evolve Pride into Lucifer")
                .define("LuciferElderEssenceCost", 10);
        LuciferDemonCost = builder.comment("Demon Essence needed to evolve Pride into Lucifer")
                .define("LuciferDemonEssenceCost", 10);
        LuciferSoulCost = builder.comment("Soul Essence needed to evolve Pride into Lucifer")
                .define("LuciferSoulEssenceCost", 10);
        builder.pop();

        builder.push("lagunaUltCost");
        // The first of two Laguna steps. At defaults the two steps together total 8 + 16 = 24 Holy
        // and 12 + 24 = 36 Elemental Essence.
        LagunaHolyCost = builder.comment("Holy Essence needed to evolve Laguna into Laguna: Child of Blessing")
                .define("LagunaHolyEssenceCost", 8);
        LagunaElementalCost = builder.comment("Elemental Essence needed to evolve Laguna into Laguna: Child of Blessing")
                .define("LagunaElementalEssenceCost", 12);
        builder.pop();

        builder.push("oddLagunaUltCost");
        // The defaults are exactly double the first step's (16 = 2 × 8 and 24 = 2 × 12), but only
        // as literals. Editing the Laguna keys leaves these unchanged.
        OddLagunaHolyCost = builder.comment("Holy Essence needed to evolve Laguna: Child of Blessing into Odd Laguna")
                .define("OddLagunaHolyEssenceCost", 16);
        OddLagunaElementalCost = builder.comment("Elemental Essence needed to evolve Laguna: Child of Blessing into Odd Laguna")
                .define("OddLagunaElementalEssenceCost", 24);
        builder.pop();

        builder.push("mammonUltCost");
        MammonElderCost = builder.comment("Elder Essence needed to evolve Greed into Mammon")
                .define("MammonElderEssenceCost", 10);
        MammonDemonCost = builder.comment("Demon Essence needed to evolve Greed into Mammon")
                .define("MammonDemonEssenceCost", 10);
        MammonSoulCost = builder.comment("Soul Essence needed to evolve Greed into Mammon")
                .define("MammonSoulEssenceCost", 10);
        builder.pop();

        builder.push("meliodasUltCost");
        MeliodasDemonCost = builder.comment("Demon Essence needed to evolve Coffin Of Darkness into Meliodas")
                .define("MeliodasDemonEssenceCost", 10);
        MeliodasSoulCost = builder.comment("Soul Essence needed to evolve Coffin Of Darkness into Meliodas")
                .define("MeliodasSoulEssenceCost", 10);
        builder.pop();

        builder.push("merlinUltCost");
        MerlinElementalCost = builder.comment("Elemental Essence needed to evolve Infinity into Merlin")
                .define("MerlinElementalEssenceCost", 10);
        builder.pop();

        // No push precedes these two defines, and the merlin section was popped just above. So
        // both Metis keys sit at the top level of the file, outside any section, and their paths
        // are the bare key names. Any push added here would need a matching pop before the mithras
        // section.
        MetisHolyCost = builder.comment("Holy Essence needed to evolve Inversion into Metis")
                .define("MetisHolyCost", 25);
        MetisElementalCost = builder.comment("Elemental Essence needed to evolve Inversion into Metis")
                .define("MetisElementalCost", 25);

        builder.push("mithrasUltCost");
        MithrasSoulCost = builder.comment("Soul Essence needed to evolve Cultist into Mithras")
                .define("MithrasSoulEssenceCost", 10);
        MithrasElderCost = builder.comment("Elder Essence needed to evolve Cultist into Mithras")
                .define("MithrasElderEssenceCost", 5);
        MithrasLifeCost = builder.comment("Life Essence needed to evolve Cultist into Mithras")
                .define("MithrasLifeEssenceCost", 5);
        builder.pop();

        builder.push("michaelUltCost");
        // Holy Essence defaults to 50 here, more than three times the 15 Elemental Essence.
        MichaelHolyCost = builder.comment("Holy Essence needed to evolve Dominator into Michael")
                .define("MichaelHolyEssenceCost", 50);
        MichaelElementalCost = builder.comment("Elemental Essence needed to evolve Dominator into Michael")
                .define("MichaelElementalEssenceCost", 15);
        builder.pop();

        builder.push("nemeanUltCost");
        NemeanSoulCost = builder.comment("Soul Essence needed to evolve Royal Beast into Nemean")
                .define("NemeanSoulEssenceCost", 10);
        builder.pop();

        builder.push("nodensUltCost");
        // The highest defaults in the file: 50 Elder, 75 Demon and 50 Soul, 175 essences in all
        // for one evolution.
        NodensElderCost = builder.comment("Elder Essence needed to evolve Lucifer into Nodens")
                .define("NodensElderEssenceCost", 50);
        NodensDemonCost = builder.comment("Demon Essence needed to evolve Lucifer into Nodens")
                .define("NodensDemonEssenceCost", 75);
        NodensSoulCost = builder.comment("Soul Essence needed to evolve Lucifer into Nodens")
                .define("NodensSoulEssenceCost", 50);
        builder.pop();

        builder.push("pretaUltCost");
        PretaSoulCost = builder.comment("Soul Essence needed to evolve Gourmand into Preta")
                .define("PretaSoulEssenceCost", 10);
        builder.pop();

        builder.push("shivaUltCost");
        ShivaBlazeCost = builder.comment("Blaze Essence needed to evolve Fighter into Shiva")
                .define("ShivaBlazeEssenceCost", 10);
        ShivaHolyCost = builder.comment("Holy Essence needed to evolve Fighter into Shiva")
                .define("ShivaHolyEssenceCost", 10);
        builder.pop();

        builder.push("vehementUltCost");
        // The description names two source forms joined by an ampersand. That text only goes into
        // the file comment, and the keys use plain letters.
        VehementSoulCost = builder.comment("Soul Essence needed to evolve Berserker & Survivor into Vehement")
                .define("VehementSoulEssenceCost", 10);
        VehementElderCost = builder.comment("Elder Essence needed to evolve Berserker & Survivor into Vehement")
                .define("VehementElderEssenceCost", 1);
        VehementLifeCost = builder.comment("Life Essence needed to evolve Berserker & Survivor into Vehement")
                .define("VehementLifeEssenceCost", 10);
        builder.pop();

        builder.push("velesUltCost");
        VelesDemonCost = builder.comment("Demon Essence needed to evolve Usurper into Veles")
                .define("VelesDemonEssenceCost", 10);
        VelesHolyCost = builder.comment("Holy Essence needed to evolve Usurper into Veles")
                .define("VelesHolyEssenceCost", 10);
        builder.pop();

        builder.push("vergilUltCost");
        VergilElementalCost = builder.comment("Elemental Essence needed to evolve Judicator into Vergil")
                .define("VergilElementalEssenceCost", 10);
        VergilDemonCost = builder.comment("Demon Essence needed to evolve Judicator into Vergil")
                .define("VergilDemonEssenceCost", 10);
        builder.pop();

        builder.push("xalighaUltCost");
        // The description contains a typographic apostrophe, which is written into the file
        // comment, while the section and key names use plain letters. At defaults this evolution
        // asks for 15 + 30 + 25 = 70 essences.
        XalighaElderCost = builder.comment("Elder Essence needed to evolve Mithras and Bacchus into Xa’ligha")
                .define("XalighaElderEssenceCost", 15);
        XalighaSoulCost = builder.comment("Soul Essence needed to evolve Mithras and Bacchus into Xa’ligha")
                .define("XalighaSoulEssenceCost", 30);
        XalighaDemonCost = builder.comment("Demon Essence needed to evolve Mithras and Bacchus into Xa’ligha")
                .define("XalighaDemonEssenceCost", 25);
        // Every push in this constructor has a matching pop, so the builder ends at the top level
        // before configure builds the spec. That is the same level where the Metis keys were
        // defined.
        builder.pop();
    }
}
