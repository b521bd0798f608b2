package com.github.ixrotro.trnightmare.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Essence costs of each ultimate skill evolution, read through INSTANCE and backed by SPEC
 * (registered as trnightmare-ultimates.toml). Sections are named after the ultimate.
 */
public class NightmareUltimateConfig {
    public static final NightmareUltimateConfig INSTANCE;
    public static final ModConfigSpec SPEC;

    static {
        Pair<NightmareUltimateConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(NightmareUltimateConfig::new);
        INSTANCE = pair.getLeft();
        SPEC = pair.getRight();
    }

    public final ModConfigSpec.ConfigValue<Integer> AdonaiSoulCost, AdonaiElderCost, AdonaiEnderCost;
    public final ModConfigSpec.ConfigValue<Integer> AsmodeusSoulCost, AsmodeusElderCost, AsmodeusLifeCost;
    public final ModConfigSpec.ConfigValue<Integer> ArchimedesSoulCost, ArchimedesElderCost;
    public final ModConfigSpec.ConfigValue<Integer> AphroditeSoulCost, AphroditeElderCost, AphroditeLifeCost;
    public final ModConfigSpec.ConfigValue<Integer> BaelElderCost, BaelDemonCost, BaelSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> BacchusSoulCost, BacchusElderCost, BacchusLifeCost;
    public final ModConfigSpec.ConfigValue<Integer> CamaelHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> CthulhuHolyCost, CthulhuSoulCost, CthulhuElderCost, CthulhuEnderCost;
    public final ModConfigSpec.ConfigValue<Integer> DeusExDemonCost, DeusExHolyCost, DeusExElementalCost, DeusExHihiroCost;
    public final ModConfigSpec.ConfigValue<Integer> EscanorBlazeCost, EscanorHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> GabrielLifeCost, GabrielSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> GrimoireSoulCost, GrimoireElderCost, GrimoireElementalCost;
    public final ModConfigSpec.ConfigValue<Integer> IsrafilHolyCost, IsrafilElementalCost;
    public final ModConfigSpec.ConfigValue<Integer> KagetsuchiBlazeCost, KagetsuchiHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> KamiElementalCost, KamiHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> LeviathanElderCost, LeviathanElementalCost, LeviathanSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> LagunaHolyCost, LagunaElementalCost;
    public final ModConfigSpec.ConfigValue<Integer> OddLagunaHolyCost, OddLagunaElementalCost;
    public final ModConfigSpec.ConfigValue<Integer> MeliodasDemonCost, MeliodasSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> MerlinElementalCost;
    public final ModConfigSpec.ConfigValue<Integer> NemeanSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> PretaSoulCost;
    public final ModConfigSpec.ConfigValue<Integer> ShivaBlazeCost, ShivaHolyCost;
    public final ModConfigSpec.ConfigValue<Integer> VehementSoulCost, VehementElderCost, VehementLifeCost;
    public final ModConfigSpec.ConfigValue<Integer> XalighaElderCost, XalighaSoulCost, XalighaDemonCost;

    public NightmareUltimateConfig(ModConfigSpec.Builder builder) {
        builder.push("adonaiUltCost");
        AdonaiSoulCost = builder.comment("Soul Essence needed to evolve Tyrant, Infinity Prison and Great Sage into Adonai").define("AdonaiSoulCost", 10);
        AdonaiElderCost = builder.comment("Elder Essence needed to evolve Tyrant, Infinity Prison and Great Sage into Adonai").define("AdonaiElderCost", 10);
        AdonaiEnderCost = builder.comment("Ender Essence needed to evolve Tyrant, Infinity Prison and Great Sage into Adonai").define("AdonaiEnderCost", 10);
        builder.pop();
        builder.push("asmodeusUltCost");
        AsmodeusSoulCost = builder.comment("Soul Essence needed to evolve Lust into Asmodeus").define("AsmodeusSoulCost", 10);
        AsmodeusElderCost = builder.comment("Elder Essence needed to evolve Lust into Asmodeus").define("AsmodeusElderCost", 10);
        AsmodeusLifeCost = builder.comment("Life Essence needed to evolve Lust into Asmodeus").define("AsmodeusLifeCost", 10);
        builder.pop();
        builder.push("archimedesUltCost");
        ArchimedesSoulCost = builder.comment("Soul Essence needed to evolve Mathematician into Archimedes").define("ArchimedesSoulCost", 20);
        ArchimedesElderCost = builder.comment("Elder Essence needed to evolve Mathematician into Archimedes").define("ArchimedesElderCost", 15);
        builder.pop();
        builder.push("aphroditeUltCost");
        AphroditeSoulCost = builder.comment("Soul Essence needed to evolve Bewilder into Aphrodite").define("AphroditeSoulCost", 20);
        AphroditeElderCost = builder.comment("Elder Essence needed to evolve Bewilder into Aphrodite").define("AphroditeElderCost", 1);
        AphroditeLifeCost = builder.comment("Life Essence needed to evolve Bewilder into Aphrodite").define("AphroditeLifeCost", 10);
        builder.pop();
        builder.push("baelUltCost");
        BaelElderCost = builder.comment("Elder Essence needed to evolve Fallen One into Bael").define("BaelElderCost", 10);
        BaelDemonCost = builder.comment("Demon Essence needed to evolve Fallen One into Bael").define("BaelDemonCost", 15);
        BaelSoulCost = builder.comment("Soul Essence needed to evolve Fallen One into Bael").define("BaelSoulCost", 20);
        builder.pop();
        builder.push("bacchusUltCost");
        BacchusSoulCost = builder.comment("Soul Essence needed to evolve Lunatic into Bacchus").define("BacchusSoulEssenceCost", 10);
        BacchusElderCost = builder.comment("Elder Essence needed to evolve Lunatic into Bacchus").define("BacchusElderEssenceCost", 5);
        BacchusLifeCost = builder.comment("Life Essence needed to evolve Lunatic into Bacchus").define("BacchusLifeEssenceCost", 5);
        builder.pop();
        builder.push("camaelUltCost");
        CamaelHolyCost = builder.comment("Holy Essence needed to evolve Absolute Severance into Camael").define("CamaelHolyCost", 15);
        builder.pop();
        builder.push("cthulhuUltCost");
        CthulhuHolyCost = builder.comment("Holy Essence needed to evolve Gabriel and Leviathan into Cthulhu").define("CthulhuHolyCost", 15);
        CthulhuSoulCost = builder.comment("Soul Essence needed to evolve Gabriel and Leviathan into Cthulhu").define("CthulhuSoulCost", 15);
        CthulhuElderCost = builder.comment("Elder Essence needed to evolve Gabriel and Leviathan into Cthulhu").define("CthulhuElderCost", 15);
        CthulhuEnderCost = builder.comment("Ender Essence needed to evolve Gabriel and Leviathan into Cthulhu").define("CthulhuEnderCost", 15);
        builder.pop();
        builder.push("deusExMachinaUltCost");
        DeusExDemonCost = builder.comment("Demon Essence needed to evolve into Deus Ex Machina").define("DeusExDemonCost", 10);
        DeusExHolyCost = builder.comment("Holy Essence needed to evolve into Deus Ex Machina").define("DeusExHolyCost", 10);
        DeusExElementalCost = builder.comment("Elemental Essence needed to evolve into Deus Ex Machina").define("DeusExElementalCost", 10);
        DeusExHihiroCost = builder.comment("Hihirokane Ingot needed to evolve into Deus Ex Machina").define("DeusExHihiroCost", 1);
        builder.pop();
        builder.push("escanorUltCost");
        EscanorBlazeCost = builder.comment("Blaze Essence needed to evolve Sunshine into Escanor").define("EscanorBlazeCost", 15);
        EscanorHolyCost = builder.comment("Holy Essence needed to evolve Sunshine into Escanor").define("EscanorHolyCost", 15);
        builder.pop();
        builder.push("gabrielUltCost");
        GabrielLifeCost = builder.comment("Life Essence needed to evolve Cadence into Gabriel").define("GabrielLifeCost", 15);
        GabrielSoulCost = builder.comment("Soul Essence needed to evolve Cadence into Gabriel").define("GabrielSoulCost", 15);
        builder.pop();
        builder.push("grimoireUltCost");
        GrimoireSoulCost = builder.comment("Soul Essence needed to evolve into Grimoire").define("GrimoireSoulCost", 50);
        GrimoireElderCost = builder.comment("Elder Essence needed to evolve into Grimoire").define("GrimoireElderCost", 1);
        GrimoireElementalCost = builder.comment("Elemental Essence needed to evolve into Grimoire").define("GrimoireElementalCost", 50);
        builder.pop();
        builder.push("israfilUltCost");
        IsrafilHolyCost = builder.comment("Holy Essence needed to evolve Inversion into Israfil").define("IsrafilHolyCost", 10);
        IsrafilElementalCost = builder.comment("Elemental Essence needed to evolve Inversion into Israfil").define("IsrafilElementalCost", 10);
        builder.pop();
        builder.push("kagetsuchiUltCost");
        KagetsuchiBlazeCost = builder.comment("Blaze Essence needed to evolve Berserk into Kagetsuchi").define("KagetsuchiBlazeCost", 15);
        KagetsuchiHolyCost = builder.comment("Holy Essence needed to evolve Berserk into Kagetsuchi").define("KagetsuchiHolyCost", 15);
        builder.pop();
        builder.push("kamiUltCost");
        KamiElementalCost = builder.comment("Elemental Essence needed to evolve Elementalist into Kami").define("KamiElementalCost", 15);
        KamiHolyCost = builder.comment("Holy Essence needed to evolve Elementalist into Kami").define("KamiHolyCost", 15);
        builder.pop();
        builder.push("leviathanUltCost");
        LeviathanElderCost = builder.comment("Elder Essence needed to evolve Envy into Leviathan").define("LeviathanElderEssenceCost", 15);
        LeviathanElementalCost = builder.comment("Elemental Essence needed to evolve Envy into Leviathan").define("LeviathanElementalEssenceCost", 15);
        LeviathanSoulCost = builder.comment("Soul Essence needed to evolve Envy into Leviathan").define("LeviathanSoulEssenceCost", 15);
        builder.pop();
        builder.push("lagunaUltCost");
        LagunaHolyCost = builder.comment("Holy Essence needed to evolve Laguna into Laguna: Child of Blessing").define("LagunaHolyEssenceCost", 8);
        LagunaElementalCost = builder.comment("Elemental Essence needed to evolve Laguna into Laguna: Child of Blessing").define("LagunaElementalEssenceCost", 12);
        builder.pop();
        builder.push("oddLagunaUltCost");
        OddLagunaHolyCost = builder.comment("Holy Essence needed to evolve Laguna: Child of Blessing into Odd Laguna").define("OddLagunaHolyEssenceCost", 16);
        OddLagunaElementalCost = builder.comment("Elemental Essence needed to evolve Laguna: Child of Blessing into Odd Laguna").define("OddLagunaElementalEssenceCost", 24);
        builder.pop();
        builder.push("meliodasUltCost");
        MeliodasDemonCost = builder.comment("Demon Essence needed to evolve Coffin Of Darkness into Meliodas").define("MeliodasDemonEssenceCost", 10);
        MeliodasSoulCost = builder.comment("Soul Essence needed to evolve Coffin Of Darkness into Meliodas").define("MeliodasSoulEssenceCost", 10);
        builder.pop();
        builder.push("merlinUltCost");
        MerlinElementalCost = builder.comment("Elemental Essence needed to evolve Infinity into Merlin").define("MerlinElementalEssenceCost", 10);
        builder.pop();
        builder.push("nemeanUltCost");
        NemeanSoulCost = builder.comment("Soul Essence needed to evolve Royal Beast into Nemean").define("NemeanSoulEssenceCost", 10);
        builder.pop();
        builder.push("pretaUltCost");
        PretaSoulCost = builder.comment("Soul Essence needed to evolve Gourmand into Preta").define("PretaSoulEssenceCost", 10);
        builder.pop();
        builder.push("shivaUltCost");
        ShivaBlazeCost = builder.comment("Blaze Essence needed to evolve Fighter into Shiva").define("ShivaBlazeEssenceCost", 10);
        ShivaHolyCost = builder.comment("Holy Essence needed to evolve Fighter into Shiva").define("ShivaHolyEssenceCost", 10);
        builder.pop();
        builder.push("vehementUltCost");
        VehementSoulCost = builder.comment("Soul Essence needed to evolve Berserker & Survivor into Vehement").define("VehementSoulEssenceCost", 10);
        VehementElderCost = builder.comment("Elder Essence needed to evolve Berserker & Survivor into Vehement").define("VehementElderEssenceCost", 1);
        VehementLifeCost = builder.comment("Life Essence needed to evolve Berserker & Survivor into Vehement").define("VehementLifeEssenceCost", 10);
        builder.pop();
        builder.push("xalighaUltCost");
        XalighaElderCost = builder.comment("Elder Essence needed to evolve Mithras and Bacchus into Xa’ligha").define("XalighaElderEssenceCost", 15);
        XalighaSoulCost = builder.comment("Soul Essence needed to evolve Mithras and Bacchus into Xa’ligha").define("XalighaSoulEssenceCost", 30);
        XalighaDemonCost = builder.comment("Demon Essence needed to evolve Mithras and Bacchus into Xa’ligha").define("XalighaDemonEssenceCost", 25);
        builder.pop();
    }
}
