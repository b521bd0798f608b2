/*
 * Declares the mod's race entries as public static suppliers that other code reads to reach a
 * race. Loading the class runs each field initializer from top to bottom. An entry built with
 * register creates a new race by passing an id in the trnightmare namespace and a constructor
 * reference to RaceRegistry.RACES. An entry built with registered only wraps an id that
 * NightmareRaces supplies, in a supplier whose lambda asks RaceRegistry.RACES for that id. The
 * races created here therefore exist only once the class has been loaded, which init forces.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.races.chimerarace.ChimeraLordRace;
import com.github.ixrotro.trnightmare.main.races.chimerarace.DivineChimeraRace;
import com.github.ixrotro.trnightmare.main.races.chimerarace.GoldenChimeraRace;
import com.github.ixrotro.trnightmare.main.races.chimerarace.GreaterChimeraRace;
import com.github.ixrotro.trnightmare.main.races.chimerarace.LesserChimeraRace;
import com.github.ixrotro.trnightmare.race.custom.axolotl.knight.AxolotlSteelSpiritRace;
import com.github.ixrotro.trnightmare.race.custom.axolotl.wizard.AxolotlWaterSpiritDragonRace;
import com.github.ixrotro.trnightmare.race.custom.axolotl.wizard.AxolotlWaterSpiritRace;
import com.github.ixrotro.trnightmare.race.custom.mimic.EidolonRace;
import com.github.ixrotro.trnightmare.race.custom.mimic.LesserMimicRace;
import com.github.ixrotro.trnightmare.race.custom.mimic.PerfectDoppelgangerRace;
import com.github.ixrotro.trnightmare.race.custom.mimic.ShadowMimicRace;
import com.github.ixrotro.trnightmare.race.custom.mimic.ThoughtLeechRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.SalamanderRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.assassin.SalamanderAssassinRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.assassin.SalamanderPoisonSpiritDragonRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.assassin.SalamanderPoisonSpiritRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.warlock.SalamanderFireSpiritDragonRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.warlock.SalamanderFireSpiritRace;
import com.github.ixrotro.trnightmare.race.custom.salamander.warlock.SalamanderWarlockRace;
import com.github.ixrotro.trnightmare.race.dragonrace.ArchDaemonicDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.ArchDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DaemonicDragonLordRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DeathDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DevilDragonLordRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DivineDragonLordRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DivineGehennaDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DivineHeavenlyDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DivineNetheriteDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DivineVampiricDragonLordRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DivineVoidDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.DragonLordRace;
import com.github.ixrotro.trnightmare.race.dragonrace.ElementDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.EnderDragonPrinceRace;
import com.github.ixrotro.trnightmare.race.dragonrace.GehennaDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.GreaterThrallDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.HeavenlyDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.LesserDaemonicDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.LesserDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.LesserEnderDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.LesserHolyDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.LesserNetherDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.LesserThrallDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.LesserZombieDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.MediumDaemonicDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.MediumDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.MediumEnderDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.MediumHolyDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.MediumNetherDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.MediumZombieDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.NetheriteDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.SaintDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.ScrapDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.VampiricDragonLordRace;
import com.github.ixrotro.trnightmare.race.dragonrace.VampiricDragonRace;
import com.github.ixrotro.trnightmare.race.dragonrace.VoidDragonRace;
import com.github.ixrotro.trnightmare.race.foxrace.DivineFoxRace;
import com.github.ixrotro.trnightmare.race.foxrace.GreaterMysticFoxRace;
import com.github.ixrotro.trnightmare.race.foxrace.LesserMysticFoxRace;
import com.github.ixrotro.trnightmare.race.foxrace.NineheadRace;
import com.github.ixrotro.trnightmare.race.foxrace.NinetailRace;
import com.github.ixrotro.trnightmare.race.foxrace.SoulBeastRace;
import com.github.ixrotro.trnightmare.race.nextgeneration.DemonoidRace;
import com.github.ixrotro.trnightmare.race.nextgeneration.DivineDemonoidRace;
import com.github.ixrotro.trnightmare.race.nextgeneration.GreaterNextGenerationRace;
import com.github.ixrotro.trnightmare.race.nextgeneration.LesserNextGenerationRace;
import com.github.ixrotro.trnightmare.race.scholar_line.ScholarRace;
import com.github.ixrotro.trnightmare.race.scholar_line.hermit.ApostleRace;
import com.github.ixrotro.trnightmare.race.scholar_line.hermit.DiscipleRace;
import com.github.ixrotro.trnightmare.race.scholar_line.hermit.HermitRace;
import com.github.ixrotro.trnightmare.race.scholar_line.hermit.JedidiahRace;
import com.github.ixrotro.trnightmare.race.scholar_line.hermit.SorcererRace;
import com.github.ixrotro.trnightmare.race.scholar_line.wanderer.ContractorRace;
import com.github.ixrotro.trnightmare.race.scholar_line.wanderer.EnforcerRace;
import com.github.ixrotro.trnightmare.race.scholar_line.wanderer.MyrddinRace;
import com.github.ixrotro.trnightmare.race.scholar_line.wanderer.TricksterRace;
import com.github.ixrotro.trnightmare.race.scholar_line.wanderer.WandererRace;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.impl.RaceRegistry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Chimera race tiers and the races of the other lines.
 */
public class NeoNightmareRaces {

    /**
     * These initializers call register as soon as the class loads, so RaceRegistry.RACES must
     * already exist by then. The races are queued in the field order shown.
     */
    public static final RegistrySupplier<ManasRace> LESSER_CHIMERA = register("lesser_chimera", LesserChimeraRace::new);
    /**
     * Initializers run top to bottom, so moving one of these chimera lines changes when its race
     * is queued but never its id, which comes only from the string passed to register.
     */
    public static final RegistrySupplier<ManasRace> GREATER_CHIMERA = register("greater_chimera", GreaterChimeraRace::new);
    public static final RegistrySupplier<ManasRace> GOLDEN_CHIMERA = register("golden_chimera", GoldenChimeraRace::new);
    public static final RegistrySupplier<ManasRace> CHIMERA_LORD = register("chimera_lord", ChimeraLordRace::new);
    /**
     * A new chimera tier belongs in this block; its id string must not match any other string
     * passed to register in this class.
     */
    public static final RegistrySupplier<ManasRace> DIVINE_CHIMERA = register("divine_chimera", DivineChimeraRace::new);

    /**
     * The races of the other lines. An id that NightmareRaces already registers is only looked up
     * here, so no id is registered twice.
     */
    public static final RegistrySupplier<ManasRace> ACCURSED_GODDESS = registered(NightmareRaces.ACCURSED_GODDESS);
    /**
     * From here on, register and registered entries alternate in a mostly alphabetical field
     * order, and a new entry's position decides when its race is queued relative to its
     * neighbours.
     */
    public static final RegistrySupplier<ManasRace> APOSTLE = register("apostle", ApostleRace::new);
    public static final RegistrySupplier<ManasRace> ARCHANGEL = registered(NightmareRaces.ARCHANGEL);
    public static final RegistrySupplier<ManasRace> ARCH_DAEMONIC_DRAGON = register("arch_daemonic_dragon", ArchDaemonicDragonRace::new);
    public static final RegistrySupplier<ManasRace> ARCH_DRAGON = register("arch_dragon", ArchDragonRace::new);
    /**
     * The axolotl base race is only looked up, while its steel-spirit and water-spirit forms below
     * are created in this class; both kinds sit side by side in the same line.
     */
    public static final RegistrySupplier<ManasRace> AXOLOTL = registered(NightmareRaces.AXOLOTL);
    /**
     * The field name and the NightmareRaces constant differ here (AXOLOTL_STEEL_DRAGON reads
     * AXOLOTL_STEEL_SPIRIT_DRAGON); callers use this field name, while the actual id is whatever
     * that constant holds.
     */
    public static final RegistrySupplier<ManasRace> AXOLOTL_STEEL_DRAGON = registered(NightmareRaces.AXOLOTL_STEEL_SPIRIT_DRAGON);
    public static final RegistrySupplier<ManasRace> AXOLOTL_STEEL_SPIRIT = register("axolotl_steel_spirit", AxolotlSteelSpiritRace::new);
    /**
     * The id path is axolotl_water_dragon although the class is AxolotlWaterSpiritDragonRace,
     * giving the key trnightmare:axolotl_water_dragon. Renaming the class leaves the id alone, but
     * editing the string changes the key under which the race is stored.
     */
    public static final RegistrySupplier<ManasRace> AXOLOTL_WATER_DRAGON = register("axolotl_water_dragon", AxolotlWaterSpiritDragonRace::new);
    public static final RegistrySupplier<ManasRace> AXOLOTL_WATER_SPIRIT = register("axolotl_water_spirit", AxolotlWaterSpiritRace::new);
    /**
     * AXOLOTL_WIZARD is looked up, not created, so changing how this race is built means editing
     * NightmareRaces, not this line.
     */
    public static final RegistrySupplier<ManasRace> AXOLOTL_WIZARD = registered(NightmareRaces.AXOLOTL_WIZARD);
    public static final RegistrySupplier<ManasRace> BIG_CUTIE = registered(NightmareRaces.BIG_CUTIE);
    public static final RegistrySupplier<ManasRace> BROTHER_OF_CHAOS = registered(NightmareRaces.BROTHER_OF_CHAOS);
    /**
     * The wanderer-line races (contractor, enforcer, myrddin, trickster, wanderer) are all created
     * in this class, each from its own no-argument constructor.
     */
    public static final RegistrySupplier<ManasRace> CONTRACTOR = register("contractor", ContractorRace::new);
    public static final RegistrySupplier<ManasRace> DAEMONIC_DRAGON_LORD = register("daemonic_dragon_lord", DaemonicDragonLordRace::new);
    public static final RegistrySupplier<ManasRace> DARK_FAIRY = registered(NightmareRaces.DARK_FAIRY);
    public static final RegistrySupplier<ManasRace> DAUGHTER_OF_LIGHT = registered(NightmareRaces.DAUGHTER_OF_LIGHT);
    public static final RegistrySupplier<ManasRace> DEATH_DRAGON = register("death_dragon", DeathDragonRace::new);
    /**
     * DEMONOID and DIVINE_DEMONOID, like the lesser and greater next-generation entries, are
     * separate registrations; nothing in this class links one of them to another.
     */
    public static final RegistrySupplier<ManasRace> DEMONOID = register("demonoid", DemonoidRace::new);
    public static final RegistrySupplier<ManasRace> DEMON_KNIGHT = registered(NightmareRaces.DEMON_KNIGHT);
    public static final RegistrySupplier<ManasRace> DEMON_PRINCE = registered(NightmareRaces.DEMON_PRINCE);
    public static final RegistrySupplier<ManasRace> DEVIL_DRAGON_LORD = register("devil_dragon_lord", DevilDragonLordRace::new);
    public static final RegistrySupplier<ManasRace> DISCIPLE = register("disciple", DiscipleRace::new);
    public static final RegistrySupplier<ManasRace> JEDIDIAH = register("jedidiah", JedidiahRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_DEMONOID = register("divine_demonoid", DivineDemonoidRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_DRAGON_LORD = register("divine_dragon_lord", DivineDragonLordRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_FOX = register("divine_fox", DivineFoxRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_GEHENNA_DRAGON = register("divine_gehenna_dragon", DivineGehennaDragonRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_HEAVENLY_DRAGON = register("divine_heavenly_dragon", DivineHeavenlyDragonRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_NETHERITE_DRAGON = register("divine_netherite_dragon", DivineNetheriteDragonRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_SOLDIER = registered(NightmareRaces.DIVINE_SOLDIER);
    public static final RegistrySupplier<ManasRace> DIVINE_VAMPIRIC_DRAGON_LORD = register("divine_vampiric_dragon_lord", DivineVampiricDragonLordRace::new);
    public static final RegistrySupplier<ManasRace> DIVINE_VOID_DRAGON = register("divine_void_dragon", DivineVoidDragonRace::new);
    public static final RegistrySupplier<ManasRace> DRAGON_LORD = register("dragon_lord", DragonLordRace::new);
    public static final RegistrySupplier<ManasRace> EARTHSHAKER_DANCER = registered(NightmareRaces.EARTHSHAKER_DANCER);
    /**
     * The mimic races (eidolon, lesser_mimic, perfect_doppelganger, shadow_mimic, thought_leech)
     * are all created here; none is taken from NightmareRaces.
     */
    public static final RegistrySupplier<ManasRace> EIDOLON = register("eidolon", EidolonRace::new);
    public static final RegistrySupplier<ManasRace> ELEMENT_DRAGON = register("element_dragon", ElementDragonRace::new);
    public static final RegistrySupplier<ManasRace> ENDER_DRAGON_PRINCE = register("ender_dragon_prince", EnderDragonPrinceRace::new);
    public static final RegistrySupplier<ManasRace> ENFORCER = register("enforcer", EnforcerRace::new);
    public static final RegistrySupplier<ManasRace> MYRDDIN = register("myrddin", MyrddinRace::new);
    public static final RegistrySupplier<ManasRace> FANG_OF_EARTH = registered(NightmareRaces.FANG_OF_EARTH);
    public static final RegistrySupplier<ManasRace> GEHENNA_DRAGON = register("gehenna_dragon", GehennaDragonRace::new);
    public static final RegistrySupplier<ManasRace> GIANT_DANCER = registered(NightmareRaces.GIANT_DANCER);
    public static final RegistrySupplier<ManasRace> GIANT_ELDER = registered(NightmareRaces.GIANT_ELDER);
    public static final RegistrySupplier<ManasRace> GIANT_KING = registered(NightmareRaces.GIANT_KING);
    public static final RegistrySupplier<ManasRace> GIANT_QUEEN = registered(NightmareRaces.GIANT_QUEEN);
    public static final RegistrySupplier<ManasRace> GIANT_WARRIOR = registered(NightmareRaces.GIANT_WARRIOR);
    public static final RegistrySupplier<ManasRace> GOD_OF_EARTH = registered(NightmareRaces.GOD_OF_EARTH);
    /**
     * The fox races (lesser and greater mystic fox, ninetail, ninehead, soul_beast, divine_fox)
     * are each created here under their own id.
     */
    public static final RegistrySupplier<ManasRace> GREATER_MYSTIC_FOX = register("greater_mystic_fox", GreaterMysticFoxRace::new);
    public static final RegistrySupplier<ManasRace> GREATER_NEXT_GENERATION = register("greater_next_generation", GreaterNextGenerationRace::new);
    public static final RegistrySupplier<ManasRace> GREATER_THRALL_DRAGON = register("greater_thrall_dragon", GreaterThrallDragonRace::new);
    public static final RegistrySupplier<ManasRace> HEAVENLY_DRAGON = register("heavenly_dragon", HeavenlyDragonRace::new);
    public static final RegistrySupplier<ManasRace> HELL_RIZER = registered(NightmareRaces.HELL_RIZER);
    public static final RegistrySupplier<ManasRace> HERMIT = register("hermit", HermitRace::new);
    public static final RegistrySupplier<ManasRace> HIGHER_FAIRY = registered(NightmareRaces.HIGHER_FAIRY);
    public static final RegistrySupplier<ManasRace> HIGH_CLASS_DEMON = registered(NightmareRaces.HIGH_CLASS_DEMON);
    /**
     * The field is HIGH_GODDESS but the constant read is HIGHER_CLASS_GODDESS; searching for one
     * name will not find the other.
     */
    public static final RegistrySupplier<ManasRace> HIGH_GODDESS = registered(NightmareRaces.HIGHER_CLASS_GODDESS);
    public static final RegistrySupplier<ManasRace> KNIGHT_BLACK = registered(NightmareRaces.KNIGHT_BLACK);
    public static final RegistrySupplier<ManasRace> LANCE_CORPORAL = registered(NightmareRaces.LANCE_CORPORAL);
    public static final RegistrySupplier<ManasRace> LESSER_DAEMONIC_DRAGON = register("lesser_daemonic_dragon", LesserDaemonicDragonRace::new);
    /**
     * Every dragon tier, such as lesser_dragon, medium_dragon and arch_dragon, is its own entry
     * with its own id; this class keeps no link from one tier to the next.
     */
    public static final RegistrySupplier<ManasRace> LESSER_DRAGON = register("lesser_dragon", LesserDragonRace::new);
    public static final RegistrySupplier<ManasRace> LESSER_ENDER_DRAGON = register("lesser_ender_dragon", LesserEnderDragonRace::new);
    /**
     * LESSER_GIANT reads the NightmareRaces constant LESSER_GIANT_CLAN, so the two names differ
     * even though they refer to the same id.
     */
    public static final RegistrySupplier<ManasRace> LESSER_GIANT = registered(NightmareRaces.LESSER_GIANT_CLAN);
    public static final RegistrySupplier<ManasRace> LESSER_HOLY_DRAGON = register("lesser_holy_dragon", LesserHolyDragonRace::new);
    public static final RegistrySupplier<ManasRace> LESSER_MIMIC = register("lesser_mimic", LesserMimicRace::new);
    public static final RegistrySupplier<ManasRace> LESSER_MYSTIC_FOX = register("lesser_mystic_fox", LesserMysticFoxRace::new);
    public static final RegistrySupplier<ManasRace> LESSER_NETHER_DRAGON = register("lesser_nether_dragon", LesserNetherDragonRace::new);
    public static final RegistrySupplier<ManasRace> LESSER_NEXT_GENERATION = register("lesser_next_generation", LesserNextGenerationRace::new);
    public static final RegistrySupplier<ManasRace> LESSER_THRALL_DRAGON = register("lesser_thrall_dragon", LesserThrallDragonRace::new);
    public static final RegistrySupplier<ManasRace> LESSER_ZOMBIE_DRAGON = register("lesser_zombie_dragon", LesserZombieDragonRace::new);
    public static final RegistrySupplier<ManasRace> LOST_FAIRY = registered(NightmareRaces.LOST_FAIRY);
    public static final RegistrySupplier<ManasRace> LOWER_CLASS_DEMON = registered(NightmareRaces.LOWER_CLASS_DEMON);
    /**
     * As with HIGH_GODDESS and MEDIUM_GODDESS, the field drops the CLASS part of the
     * NightmareRaces constant name, here LOWER_CLASS_GODDESS.
     */
    public static final RegistrySupplier<ManasRace> LOWER_GODDESS = registered(NightmareRaces.LOWER_CLASS_GODDESS);
    public static final RegistrySupplier<ManasRace> MEDIUM_DAEMONIC_DRAGON = register("medium_daemonic_dragon", MediumDaemonicDragonRace::new);
    public static final RegistrySupplier<ManasRace> MEDIUM_DRAGON = register("medium_dragon", MediumDragonRace::new);
    public static final RegistrySupplier<ManasRace> MEDIUM_ENDER_DRAGON = register("medium_ender_dragon", MediumEnderDragonRace::new);
    public static final RegistrySupplier<ManasRace> MEDIUM_GODDESS = registered(NightmareRaces.MEDIUM_CLASS_GODDESS);
    public static final RegistrySupplier<ManasRace> MEDIUM_HOLY_DRAGON = register("medium_holy_dragon", MediumHolyDragonRace::new);
    public static final RegistrySupplier<ManasRace> MEDIUM_NETHER_DRAGON = register("medium_nether_dragon", MediumNetherDragonRace::new);
    public static final RegistrySupplier<ManasRace> MEDIUM_ZOMBIE_DRAGON = register("medium_zombie_dragon", MediumZombieDragonRace::new);
    public static final RegistrySupplier<ManasRace> MID_CLASS_DEMON = registered(NightmareRaces.MID_CLASS_DEMON);
    public static final RegistrySupplier<ManasRace> MUTANT_GIANT = registered(NightmareRaces.MUTANT_GIANT);
    public static final RegistrySupplier<ManasRace> NAMELESS_GODDESS = registered(NightmareRaces.NAMELESS_GODDESS);
    public static final RegistrySupplier<ManasRace> NETHERITE_DRAGON = register("netherite_dragon", NetheriteDragonRace::new);
    public static final RegistrySupplier<ManasRace> NINEHEAD = register("ninehead", NineheadRace::new);
    public static final RegistrySupplier<ManasRace> NINETAIL = register("ninetail", NinetailRace::new);
    public static final RegistrySupplier<ManasRace> ONE_EYED_GOD = registered(NightmareRaces.ONE_EYED_GOD);
    public static final RegistrySupplier<ManasRace> PERFECT_DOPPELGANGER = register("perfect_doppelganger", PerfectDoppelgangerRace::new);
    /**
     * PRINCESS_OF_GODDESS reads NightmareRaces.GODDESS_PRINCESS; the word order of the field name
     * and the constant is reversed.
     */
    public static final RegistrySupplier<ManasRace> PRINCESS_OF_GODDESS = registered(NightmareRaces.GODDESS_PRINCESS);
    public static final RegistrySupplier<ManasRace> ROYAL_DEMON = registered(NightmareRaces.ROYAL_DEMON);
    public static final RegistrySupplier<ManasRace> SACRED_TREE_CHILD = registered(NightmareRaces.SACRED_TREE_CHILD);
    public static final RegistrySupplier<ManasRace> SAINT_DRAGON = register("saint_dragon", SaintDragonRace::new);
    /**
     * The salamander base race is created here, together with its assassin and warlock lines
     * below, unlike the axolotl base, which is only looked up through NightmareRaces.
     */
    public static final RegistrySupplier<ManasRace> SALAMANDER = register("salamander", SalamanderRace::new);
    public static final RegistrySupplier<ManasRace> SALAMANDER_ASSASSIN = register("salamander_assassin", SalamanderAssassinRace::new);
    /**
     * The id salamander_fire_dragon differs from the class name SalamanderFireSpiritDragonRace;
     * the string alone sets the registry key trnightmare:salamander_fire_dragon.
     */
    public static final RegistrySupplier<ManasRace> SALAMANDER_FIRE_DRAGON = register("salamander_fire_dragon", SalamanderFireSpiritDragonRace::new);
    public static final RegistrySupplier<ManasRace> SALAMANDER_FIRE_SPIRIT = register("salamander_fire_spirit", SalamanderFireSpiritRace::new);
    /**
     * The same pattern applies here: the id is salamander_poison_dragon while the class is
     * SalamanderPoisonSpiritDragonRace.
     */
    public static final RegistrySupplier<ManasRace> SALAMANDER_POISON_DRAGON = register("salamander_poison_dragon", SalamanderPoisonSpiritDragonRace::new);
    public static final RegistrySupplier<ManasRace> SALAMANDER_POISON_SPIRIT = register("salamander_poison_spirit", SalamanderPoisonSpiritRace::new);
    public static final RegistrySupplier<ManasRace> SALAMANDER_WARLOCK = register("salamander_warlock", SalamanderWarlockRace::new);
    /**
     * The scholar race and its hermit-line entries (apostle, disciple, hermit, jedidiah, sorcerer)
     * are created in this class and placed among the other fields by name.
     */
    public static final RegistrySupplier<ManasRace> SCHOLAR = register("scholar", ScholarRace::new);
    public static final RegistrySupplier<ManasRace> SCRAP_DRAGON = register("scrap_dragon", ScrapDragonRace::new);
    public static final RegistrySupplier<ManasRace> SHADOW_MIMIC = register("shadow_mimic", ShadowMimicRace::new);
    public static final RegistrySupplier<ManasRace> SLAYER_FAIRY = registered(NightmareRaces.SLAYER_FAIRY);
    public static final RegistrySupplier<ManasRace> SORCERER = register("sorcerer", SorcererRace::new);
    public static final RegistrySupplier<ManasRace> SOUL_BEAST = register("soul_beast", SoulBeastRace::new);
    public static final RegistrySupplier<ManasRace> TEN_COMMANDMENT = registered(NightmareRaces.TEN_COMMANDMENT);
    public static final RegistrySupplier<ManasRace> THOUGHT_LEECH = register("thought_leech", ThoughtLeechRace::new);
    public static final RegistrySupplier<ManasRace> TRICKSTER = register("trickster", TricksterRace::new);
    public static final RegistrySupplier<ManasRace> VAMPIRIC_DRAGON = register("vampiric_dragon", VampiricDragonRace::new);
    public static final RegistrySupplier<ManasRace> VAMPIRIC_DRAGON_LORD = register("vampiric_dragon_lord", VampiricDragonLordRace::new);
    public static final RegistrySupplier<ManasRace> VOID_DRAGON = register("void_dragon", VoidDragonRace::new);
    public static final RegistrySupplier<ManasRace> WANDERER = register("wanderer", WandererRace::new);
    /**
     * This is the last initializer. Reading any single field of this class, not only calling init,
     * runs every register call above exactly once, because Java initializes the whole class on its
     * first static access.
     */
    public static final RegistrySupplier<ManasRace> WINGLESS_GODDESS = registered(NightmareRaces.WINGLESS_GODDESS);

    /**
     * Every race id is placed under the "trnightmare" namespace. The typed supplier is widened to
     * ManasRace in the fields above.
     */
    private static <E extends ManasRace> RegistrySupplier<E> register(String name, Supplier<E> supplier) {
        // Hands the full id and the factory to RaceRegistry.RACES and returns the supplier it
        // gives back. Each field keeps that supplier, and code reaches the race through it rather
        // than by building the race class itself.
        return RaceRegistry.RACES.register(id(name), supplier);
    }

    private static ResourceLocation id(String name) {
        // For example, id("void_dragon") gives trnightmare:void_dragon. A path that
        // ResourceLocation rejects, such as one with uppercase letters or spaces, throws here
        // while the class is loading; that surfaces as ExceptionInInitializerError and leaves
        // every field of this class unusable.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", name);
    }

    /** A race registered elsewhere under this id, read from the race registry when asked for. */
    private static RegistrySupplier<ManasRace> registered(ResourceLocation id) {
        // The lookup sits inside the lambda, so RaceRegistry.RACES.get(id) is not called while
        // this class loads. It runs only when the supplier's value is requested, so the field can
        // be created before the race behind the id is registered elsewhere. Each call builds a new
        // supplier tied to RaceRegistry.KEY and the given id.
        return new RegistrySupplier<>(RaceRegistry.KEY, id, () -> RaceRegistry.RACES.get(id));
    }

    /**
     * The bus argument is never read. Calling this a second time does nothing more, because a
     * class's static initializer runs at most once per class loader, so the races are not queued
     * again.
     */
    public static void init(IEventBus modEventBus) {
        // Registration happens in this class's static initializer; calling this only loads the class.
    }
}
