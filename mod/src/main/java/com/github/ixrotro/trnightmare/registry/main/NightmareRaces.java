/*
 * Declares the ids of this mod's races as public constants and fills the race registry named by
 * RaceAPI.getRaceRegistryKey() from a static handler for NeoForge's RegisterEvent. The constants
 * are built when the class loads, so they exist before the handler runs, and other code can read
 * them to look up a race. During registration the handler pairs each id with a newly constructed
 * race object, one object per id. Races come from several packages (main.races and race, each with
 * sub-packages), but the registry knows them only by id. The deprecated init method takes the mod
 * bus yet does nothing.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.ArchAxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.AxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.AxolotlSteelSpiritDragon;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.EmperorAxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.GrandAxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlRace;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlWizard.AxolotlWizardRace;
import com.github.ixrotro.trnightmare.main.races.custom.BodyDoubleRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssDragon.AbyssWingRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssDragon.BurningEmperorDragonRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssDragon.InfernalWingRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssScourgeRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.DestructionDragon.FractureDragonRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.DestructionDragon.RuinDragonRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.DestructionDragon.ShatterDragonRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.DreadWyvernRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.FiendDrakeRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.ShadowDragon.GreaterShadowDragonRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.ShadowDragon.LesserShadowDragonRace;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.ShadowDragon.TyrantShadowDragonRace;
import com.github.ixrotro.trnightmare.main.races.custom.Manas.EinherjarRace;
import com.github.ixrotro.trnightmare.main.races.custom.Manas.ParallelExistenceRace;
import com.github.ixrotro.trnightmare.main.races.custom.OtsutsukiRace;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.CalamitySageBeast;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.DarkSageBeast;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.GoatSageBeast.DivineGoatSage;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.GoatSageBeast.EnlightenedSageBeast;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.GoatSageBeast.FlameKeeperGoatSage;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.LionSageBeast.BlackHeartedSageBeast;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.LionSageBeast.DemonBeastSageKing;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.LionSageBeast.ShadowedBeastSage;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.MonkeySageBeast.ChaosBornSage;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.MonkeySageBeast.MonkeyKingCalamity;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.MonkeySageBeast.TricksterSageBeast;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.SageBeastRace;
import com.github.ixrotro.trnightmare.main.races.custom.SageBeastRace.SaintSageBeast;
import com.github.ixrotro.trnightmare.main.races.extendedraces.ChaosElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.DeathGodRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.ElementalHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.ElementalSoulOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.GodVampireRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.GrimReaperRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.ImitationSlimeRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.LordOfDarknessRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.MirrorDemonoidRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.SlimeDrakeRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.TrueDwarfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.TrueElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.TrueFishRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.TrueOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.demonextraline.DevilGodRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.demonextraline.DiableChevaliersRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulBattleHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulDarknessHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulEarthHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulFantasyHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulFlameHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulLightHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulSpaceHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulWaterHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid.ElementalSoulWindHybridRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulBattleOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulDarknessOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulEarthOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulFantasyOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulFlameOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulLightOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulSpaceOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulWaterOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni.ElementalSoulWindOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.enroki.ApewolfOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.enroki.ApewolfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.enroki.DarkApeWolfOniRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.enroki.DivineEnrokiRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.enroki.EnrokiRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf.DevilPitchElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf.IgnorantPitchElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf.PitchElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf.VilePitchElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.vividelf.DivineVividElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.vividelf.EnlightenedVividElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.vividelf.SaintVividElfRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.vividelf.VividElfRace;
import com.github.ixrotro.trnightmare.main.races.magiraces.origindragon.OriginDragonRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.HighClassDemonRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.LowerClassDemonRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.MidClassDemonRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.commandment.HellRizerRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.commandment.TenCommandmentRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.knight.DemonKnightRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.knight.KnightBlackRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal.DemonKingRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal.DemonPrinceRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal.RoyalDemonRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.HigherFairyRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.LesserFairyRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.guardian.FairyDruid;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.guardian.FairyPrincess;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.guardian.GuardianOfTheTreeRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king.FairyPrince;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king.SacredTreeChild;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.slayer.DarkFairyRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.slayer.LostFairyRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.slayer.SlayerFairyRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.GiantDancer;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.GiantWarrior;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.LesserGiantClan;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.king.FangOfEarth;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.king.GiantElder;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.king.GiantKing;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.lover.BigCutie;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.lover.EarthshakerDancer;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.lover.GiantQueen;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.mutant.GodOfEarth;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.mutant.MutantGiant;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.mutant.OneEyedGod;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen.BrotherOfChaosGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen.NamelessGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal.SupremeBeingRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.soldier.ArchangelGoddessRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.DeathMeisterRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.MeisterRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.SoulWitchRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.WeaponRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.meisterrace.EvolvedMeisterRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.meisterrace.WitchHunterMeisterRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.weaponrace.EvolvedWeaponRace;
import com.github.ixrotro.trnightmare.race.custom.GodManRace;
import com.github.ixrotro.trnightmare.race.custom.Manas.ManasRace;
import com.github.ixrotro.trnightmare.race.extendedraces.SerpentSlimeRace;
import com.github.ixrotro.trnightmare.race.extendedraces.SerpentZinniaSlimeRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.fairyclan.king.TrueFairyKingRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.LowerClassGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.MediumClassGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.fallen.WinglessGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.royal.AccursedGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.royal.DaughterOfLightGodddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.royal.PrincessOfGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.soldier.DivineSoldierGoddessRace;
import com.github.ixrotro.trnightmare.race.nanatsuraces.goddessclan.soldier.LanceCorporalGoddessRace;

import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Holds the ids of this mod's races and registers one new race instance under each id when the
 * race registry is filled. Every id uses the namespace trnightmare, the same string as the mod id
 * in the annotation.
 */
@EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
public class NightmareRaces {

    /**
     * All ids are built in static initialisers when the class loads. fromNamespaceAndPath accepts
     * only lowercase letters, digits and the characters . _ - / in the path. A path outside that
     * set throws, and the class then fails to load before any race is registered. New ids should
     * keep the same lowercase snake_case form.
     */
    public static final ResourceLocation LOWER_CLASS_DEMON=ResourceLocation.fromNamespaceAndPath("trnightmare","lower_class_demon");
    /**
     * The three class demon ids each key the class of the same rank in the demonclan package. For
     * example, trnightmare:mid_class_demon keys MidClassDemonRace.
     */
    public static final ResourceLocation MID_CLASS_DEMON=ResourceLocation.fromNamespaceAndPath("trnightmare","mid_class_demon");
    public static final ResourceLocation HIGH_CLASS_DEMON=ResourceLocation.fromNamespaceAndPath("trnightmare","high_class_demon");

    /**
     * DEMON_KNIGHT and KNIGHT_BLACK key classes from the knight sub-package. Each path matches its
     * constant name in lower case.
     */
    public static final ResourceLocation DEMON_KNIGHT=ResourceLocation.fromNamespaceAndPath("trnightmare","demon_knight");
    public static final ResourceLocation KNIGHT_BLACK=ResourceLocation.fromNamespaceAndPath("trnightmare","knight_black");
    /**
     * ROYAL_DEMON, DEMON_PRINCE and DEMON_KING all key classes from the royal sub-package, though
     * DEMON_KING is declared further down with the commandment ids.
     */
    public static final ResourceLocation ROYAL_DEMON=ResourceLocation.fromNamespaceAndPath("trnightmare","royal_demon");

    /**
     * The string demon_prince is the full path. The namespace is added separately, so the id reads
     * trnightmare:demon_prince.
     */
    public static final ResourceLocation DEMON_PRINCE=ResourceLocation.fromNamespaceAndPath("trnightmare","demon_prince");
    /**
     * The path is plural, ten_commandments, while the constant name is singular. The path is the
     * key that counts.
     */
    public static final ResourceLocation TEN_COMMANDMENT=ResourceLocation.fromNamespaceAndPath("trnightmare","ten_commandments");
    /**
     * HELL_RIZER's class comes from the commandment sub-package, the same one as
     * TenCommandmentRace.
     */
    public static final ResourceLocation HELL_RIZER=ResourceLocation.fromNamespaceAndPath("trnightmare","hell_rizer");
    /**
     * DEMON_KING is registered right after TEN_COMMANDMENT in the handler, but that order has no
     * effect on the id.
     */
    public static final ResourceLocation DEMON_KING=ResourceLocation.fromNamespaceAndPath("trnightmare","demon_king");
    public static final ResourceLocation ORIGIN_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","origin_dragon");

    /**
     * This path ends in _race, unlike the other fairy ids. The constant name drops that suffix.
     */
    public static final ResourceLocation LESSER_FAIRY=ResourceLocation.fromNamespaceAndPath("trnightmare","lesser_fairy_race");
    /**
     * The exact path is higher_fairy, with no _race suffix. A lookup under higher_fairy_race names
     * no race registered here.
     */
    public static final ResourceLocation HIGHER_FAIRY=ResourceLocation.fromNamespaceAndPath("trnightmare","higher_fairy");
    public static final ResourceLocation DARK_FAIRY=ResourceLocation.fromNamespaceAndPath("trnightmare","dark_fairy");
    /**
     * SLAYER_FAIRY, DARK_FAIRY and LOST_FAIRY all key classes from the slayer sub-package. Only
     * their paths tell them apart in the registry.
     */
    public static final ResourceLocation SLAYER_FAIRY=ResourceLocation.fromNamespaceAndPath("trnightmare","slayer_fairy");
    public static final ResourceLocation LOST_FAIRY=ResourceLocation.fromNamespaceAndPath("trnightmare","lost_fairy");
    /**
     * FAIRY_PRINCE and SACRED_TREE_CHILD key classes in main.races...fairyclan.king, while
     * TRUE_FAIRY_KING below keys a class with the same sub-path under the race package.
     */
    public static final ResourceLocation FAIRY_PRINCE=ResourceLocation.fromNamespaceAndPath("trnightmare","fairy_prince");
    public static final ResourceLocation SACRED_TREE_CHILD=ResourceLocation.fromNamespaceAndPath("trnightmare","sacred_tree_child");
    /**
     * TrueFairyKingRace is imported from com.github.ixrotro.trnightmare.race rather than
     * main.races. Moving or renaming that class means changing the import, not this id.
     */
    public static final ResourceLocation TRUE_FAIRY_KING=ResourceLocation.fromNamespaceAndPath("trnightmare","true_fairy_king");
    public static final ResourceLocation FAIRY_DRUID=ResourceLocation.fromNamespaceAndPath("trnightmare","fairy_druid");
    public static final ResourceLocation FAIRY_PRINCESS=ResourceLocation.fromNamespaceAndPath("trnightmare","fairy_princess");
    /**
     * The constant name has no underscores, but the path is guardian_of_the_tree. Any code that
     * builds the id from a string must use the path.
     */
    public static final ResourceLocation GUARDIANOFTHETREE=ResourceLocation.fromNamespaceAndPath("trnightmare","guardian_of_the_tree");

    /**
     * The giant ids run from the base clan through warrior and dancer, then the mutant, king and
     * lover sub-packages. Declaration order here does not have to match registration order in the
     * handler.
     */
    public static final ResourceLocation LESSER_GIANT_CLAN=ResourceLocation.fromNamespaceAndPath("trnightmare","lesser_giant_clan");
    public static final ResourceLocation GIANT_WARRIOR=ResourceLocation.fromNamespaceAndPath("trnightmare","giant_warrior");
    public static final ResourceLocation GIANT_DANCER=ResourceLocation.fromNamespaceAndPath("trnightmare","giant_dancer");
    /**
     * MUTANT_GIANT, ONE_EYED_GOD and GOD_OF_EARTH key classes from the mutant sub-package.
     */
    public static final ResourceLocation MUTANT_GIANT=ResourceLocation.fromNamespaceAndPath("trnightmare","mutant_giant");
    public static final ResourceLocation ONE_EYED_GOD=ResourceLocation.fromNamespaceAndPath("trnightmare","one_eyed_god");
    public static final ResourceLocation GOD_OF_EARTH=ResourceLocation.fromNamespaceAndPath("trnightmare","god_of_earth");
    /**
     * GIANT_ELDER, FANG_OF_EARTH and GIANT_KING key classes from the king sub-package. These are
     * declared before the lover ids but registered after them.
     */
    public static final ResourceLocation GIANT_ELDER=ResourceLocation.fromNamespaceAndPath("trnightmare","giant_elder");
    public static final ResourceLocation FANG_OF_EARTH=ResourceLocation.fromNamespaceAndPath("trnightmare","fang_of_earth");
    public static final ResourceLocation GIANT_KING=ResourceLocation.fromNamespaceAndPath("trnightmare","giant_king");
    /**
     * BIG_CUTIE, EARTHSHAKER_DANCER and GIANT_QUEEN key classes from the lover sub-package.
     */
    public static final ResourceLocation BIG_CUTIE=ResourceLocation.fromNamespaceAndPath("trnightmare","big_cutie");
    public static final ResourceLocation EARTHSHAKER_DANCER=ResourceLocation.fromNamespaceAndPath("trnightmare","earthshaker_dancer");
    public static final ResourceLocation GIANT_QUEEN=ResourceLocation.fromNamespaceAndPath("trnightmare","giant_queen");

    /**
     * AxolotlRace sits directly in the custom package. The knight forms come from the
     * AxolotlKnight sub-package, and the wizard from AxolotlWizard.
     */
    public static final ResourceLocation AXOLOTL=ResourceLocation.fromNamespaceAndPath("trnightmare","axolotl");
    public static final ResourceLocation AXOLOTL_KNIGHT=ResourceLocation.fromNamespaceAndPath("trnightmare","axolotl_knight");
    public static final ResourceLocation AXOLOTL_WIZARD=ResourceLocation.fromNamespaceAndPath("trnightmare","axolotl_wizard");
    public static final ResourceLocation ARCH_AXOLOTL_KNIGHT=ResourceLocation.fromNamespaceAndPath("trnightmare","arch_axolotl_knight");
    public static final ResourceLocation GRAND_AXOLOTL_KNIGHT=ResourceLocation.fromNamespaceAndPath("trnightmare","grand_axolotl_knight");
    /**
     * The path is emperor_knight, with no axolotl in it, unlike the other knight ids in this
     * group. The constant name still includes AXOLOTL.
     */
    public static final ResourceLocation EMPEROR_AXOLOTL_KNIGHT=ResourceLocation.fromNamespaceAndPath("trnightmare","emperor_knight");
    public static final ResourceLocation AXOLOTL_STEEL_SPIRIT_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","axolotl_steel_spirit_dragon");

    public static final ResourceLocation SALAMANDER=ResourceLocation.fromNamespaceAndPath("trnightmare","salamander");
    public static final ResourceLocation SALAMANDER_ASSASSIN=ResourceLocation.fromNamespaceAndPath("trnightmare","salamander_assassin");
    public static final ResourceLocation SALAMANDER_WARLOCK=ResourceLocation.fromNamespaceAndPath("trnightmare","salamander_warlock");

    /**
     * The three base goddess ids key classes imported from the race package's goddessclan, not
     * from main.races.
     */
    public static final ResourceLocation LOWER_CLASS_GODDESS=ResourceLocation.fromNamespaceAndPath("trnightmare","lower_class_goddess");
    public static final ResourceLocation MEDIUM_CLASS_GODDESS=ResourceLocation.fromNamespaceAndPath("trnightmare","medium_class_goddess");
    public static final ResourceLocation HIGHER_CLASS_GODDESS=ResourceLocation.fromNamespaceAndPath("trnightmare","higher_class_goddess");

    /**
     * DIVINE_SOLDIER and LANCE_CORPORAL key classes under the race package, while ARCHANGEL keys
     * ArchangelGoddessRace under main.races. All three sit in a soldier sub-package.
     */
    public static final ResourceLocation DIVINE_SOLDIER=ResourceLocation.fromNamespaceAndPath("trnightmare","divine_soldier");
    public static final ResourceLocation LANCE_CORPORAL=ResourceLocation.fromNamespaceAndPath("trnightmare","lance_corporal");
    public static final ResourceLocation ARCHANGEL=ResourceLocation.fromNamespaceAndPath("trnightmare","archangel");

    /**
     * WINGLESS_GODDESS keys a class from race...fallen, while NAMELESS_GODDESS and
     * BROTHER_OF_CHAOS key classes from main.races...fallen.
     */
    public static final ResourceLocation WINGLESS_GODDESS=ResourceLocation.fromNamespaceAndPath("trnightmare","wingless_goddess");
    public static final ResourceLocation NAMELESS_GODDESS=ResourceLocation.fromNamespaceAndPath("trnightmare","nameless_goddess");
    /**
     * The path is brother_of_chaos. The class it keys is BrotherOfChaosGoddessRace.
     */
    public static final ResourceLocation BROTHER_OF_CHAOS=ResourceLocation.fromNamespaceAndPath("trnightmare","brother_of_chaos");

    public static final ResourceLocation GODDESS_PRINCESS=ResourceLocation.fromNamespaceAndPath("trnightmare","goddess_princess");
    /**
     * The royal goddess classes for these three ids come from race...royal, while SUPREME_BEING's
     * class comes from main.races...royal.
     */
    public static final ResourceLocation DAUGHTER_OF_LIGHT=ResourceLocation.fromNamespaceAndPath("trnightmare","daughter_of_light");
    public static final ResourceLocation ACCURSED_GODDESS=ResourceLocation.fromNamespaceAndPath("trnightmare","accursed_goddess");

    /**
     * SUPREME_BEING keys SupremeBeingRace from the main.races goddessclan royal package.
     */
    public static final ResourceLocation SUPREME_BEING=ResourceLocation.fromNamespaceAndPath("trnightmare","supreme_being");


    /**
     * BODY_DOUBLE is grouped with the manas ids, but its class sits directly in the custom package
     * rather than in the Manas sub-package.
     */
    public static final ResourceLocation BODY_DOUBLE=ResourceLocation.fromNamespaceAndPath("trnightmare","body_double");
    /**
     * PARALLEL_EXISTENCE and EINHERJAR key classes in main.races.custom.Manas, while MANAS keys
     * ManasRace from race.custom.Manas. The two packages share the Manas sub-path.
     */
    public static final ResourceLocation PARALLEL_EXISTENCE=ResourceLocation.fromNamespaceAndPath("trnightmare","parallel_existence");
    public static final ResourceLocation EINHERJAR=ResourceLocation.fromNamespaceAndPath("trnightmare","einherjar");
    public static final ResourceLocation MANAS=ResourceLocation.fromNamespaceAndPath("trnightmare","manas");


    /**
     * FIEND_DRAKE, DREAD_WYVERN and ABYSS_SCOURGE key classes placed directly in the FiendDrake
     * package. The three shadow dragon ids key classes from its ShadowDragon sub-package.
     */
    public static final ResourceLocation FIEND_DRAKE=ResourceLocation.fromNamespaceAndPath("trnightmare","fiend_drake");
    public static final ResourceLocation DREAD_WYVERN=ResourceLocation.fromNamespaceAndPath("trnightmare","dread_wyvern");
    public static final ResourceLocation ABYSS_SCOURGE=ResourceLocation.fromNamespaceAndPath("trnightmare","abyss_scourge");
    public static final ResourceLocation LESSER_SHADOW_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","lesser_shadow_dragon");
    public static final ResourceLocation GREATER_SHADOW_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","greater_shadow_dragon");
    public static final ResourceLocation TYRANT_SHADOW_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","tyrant_shadow_dragon");

    /**
     * These three key classes from the DestructionDragon sub-package of FiendDrake.
     */
    public static final ResourceLocation SHATTER_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","shatter_dragon");
    public static final ResourceLocation FRACTURE_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","fracture_dragon");
    public static final ResourceLocation RUIN_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","ruin_dragon");

    /**
     * ABYSS_WING, INFERNAL_WING and BURNING_EMPEROR_DRAGON key classes from the AbyssDragon
     * sub-package.
     */
    public static final ResourceLocation ABYSS_WING=ResourceLocation.fromNamespaceAndPath("trnightmare","abyss_wing");
    public static final ResourceLocation INFERNAL_WING=ResourceLocation.fromNamespaceAndPath("trnightmare","infernal_wing");
    public static final ResourceLocation BURNING_EMPEROR_DRAGON=ResourceLocation.fromNamespaceAndPath("trnightmare","burning_emperor_dragon");

    /**
     * SOUL_WITCH and MEISTER key classes at the top of souleaterraces. EVOLVED_MEISTER and
     * WITCH_HUNTER_MEISTER key classes from its meisterrace sub-package.
     */
    public static final ResourceLocation SOUL_WITCH=ResourceLocation.fromNamespaceAndPath("trnightmare","soul_witch");
    public static final ResourceLocation MEISTER=ResourceLocation.fromNamespaceAndPath("trnightmare","meister");
    public static final ResourceLocation EVOLVED_MEISTER=ResourceLocation.fromNamespaceAndPath("trnightmare","evolved_meister");
    public static final ResourceLocation WITCH_HUNTER_MEISTER=ResourceLocation.fromNamespaceAndPath("trnightmare","witch_hunter_meister");

    /**
     * The path soul_weapon carries a soul_ prefix that the class name lacks. EVOLVED_WEAPON keys a
     * class from the weaponrace sub-package.
     */
    public static final ResourceLocation SOUL_WEAPON=ResourceLocation.fromNamespaceAndPath("trnightmare","soul_weapon");
    public static final ResourceLocation EVOLVED_WEAPON=ResourceLocation.fromNamespaceAndPath("trnightmare","evolved_weapon");
    /**
     * DEATH_MEISTER keys DeathMeisterRace, which sits at the top of souleaterraces rather than in
     * meisterrace.
     */
    public static final ResourceLocation DEATH_MEISTER=ResourceLocation.fromNamespaceAndPath("trnightmare","death_meister");

    //sage beast race

    public static final ResourceLocation SAGE_BEAST=ResourceLocation.fromNamespaceAndPath("trnightmare","sage_beast");
    /**
     * Each sage beast constant differs from its path only by case and underscores. The paths for
     * the shadowed, black hearted and lion demon entries end in _sage_beast, even where the
     * constant ends in _SAGE.
     */
    public static final ResourceLocation DARK_SAGE_BEAST =ResourceLocation.fromNamespaceAndPath("trnightmare","dark_sage_beast");
    /**
     * SAINT_SAGE_BEAST and CALAMITY_SAGE_BEAST key classes placed directly in SageBeastRace, like
     * DARK_SAGE_BEAST. SHADOWED_SAGE, BLACK_HEARTED_SAGE and LION_DEMON_SAGE key classes from
     * LionSageBeast.
     */
    public static final ResourceLocation SAINT_SAGE_BEAST =ResourceLocation.fromNamespaceAndPath("trnightmare","saint_sage_beast");
    public static final ResourceLocation CALAMITY_SAGE_BEAST =ResourceLocation.fromNamespaceAndPath("trnightmare","calamity_sage_beast");
    public static final ResourceLocation SHADOWED_SAGE=ResourceLocation.fromNamespaceAndPath("trnightmare","shadowed_sage_beast");
    public static final ResourceLocation BLACK_HEARTED_SAGE=ResourceLocation.fromNamespaceAndPath("trnightmare","black_hearted_sage_beast");
    public static final ResourceLocation LION_DEMON_SAGE=ResourceLocation.fromNamespaceAndPath("trnightmare","lion_demon_sage_beast");

    /**
     * The goat line ids key classes from GoatSageBeast. For example, enlightened_sage_beast keys
     * EnlightenedSageBeast and flame_keeper_sage_beast keys FlameKeeperGoatSage.
     */
    public static final ResourceLocation ENLIGHTENED_SAGE=ResourceLocation.fromNamespaceAndPath("trnightmare","enlightened_sage_beast");
    public static final ResourceLocation FLAME_KEEPER_SAGE=ResourceLocation.fromNamespaceAndPath("trnightmare","flame_keeper_sage_beast");
    /**
     * The path is holy_goat_sage_beast. Keep this exact string when referring to the race from
     * data or commands.
     */
    public static final ResourceLocation HOLY_GOAT_SAGE=ResourceLocation.fromNamespaceAndPath("trnightmare","holy_goat_sage_beast");

    /**
     * TRICKSTER_SAGE and CHAOS_BORN_SAGE key classes from MonkeySageBeast, and their paths end in
     * _sage_beast.
     */
    public static final ResourceLocation TRICKSTER_SAGE=ResourceLocation.fromNamespaceAndPath("trnightmare","trickster_sage_beast");
    public static final ResourceLocation CHAOS_BORN_SAGE=ResourceLocation.fromNamespaceAndPath("trnightmare","chaos_born_sage_beast");
    /**
     * monkey_king_calamity has no _sage_beast suffix, unlike the other monkey line paths. It keys
     * MonkeyKingCalamity from the same sub-package.
     */
    public static final ResourceLocation MONKEY_KING_CALAMITY=ResourceLocation.fromNamespaceAndPath("trnightmare","monkey_king_calamity");
    /**
     * OTSUTSUKI is declared next to the sage beast ids, but the class it keys sits directly in the
     * custom package.
     */
    public static final ResourceLocation OTSUTSUKI=ResourceLocation.fromNamespaceAndPath("trnightmare","otsutsuki");


    /**
     * Each hybrid path is hybrid_ plus an element name and keys the matching
     * ElementalSoul...HybridRace class. For example, hybrid_light keys
     * ElementalSoulLightHybridRace. Declaration order here differs from the alphabetical order
     * used in the handler.
     */
    public static final ResourceLocation HYBRID_LIGHT=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_light");
    public static final ResourceLocation HYBRID_DARKNESS=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_darkness");
    public static final ResourceLocation HYBRID_FLAME=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_flame");
    public static final ResourceLocation HYBRID_EARTH=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_earth");
    public static final ResourceLocation HYBRID_WATER=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_water");
    public static final ResourceLocation HYBRID_SPACE=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_space");
    public static final ResourceLocation HYBRID_WIND=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_wind");
    public static final ResourceLocation HYBRID_BATTLE=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_battle");
    public static final ResourceLocation HYBRID_FANTASY=ResourceLocation.fromNamespaceAndPath("trnightmare","hybrid_fantasy");

    /**
     * Each of these paths is elemental_soul_ plus an element name. The nine elements are the same
     * as in the hybrid group, so any new element needs an id in both groups.
     */
    public static final ResourceLocation ELEMENTAL_SOUL_LIGHT=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_light");
    public static final ResourceLocation ELEMENTAL_SOUL_DARKNESS=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_darkness");
    public static final ResourceLocation ELEMENTAL_SOUL_FLAME=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_flame");
    public static final ResourceLocation ELEMENTAL_SOUL_EARTH=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_earth");
    public static final ResourceLocation ELEMENTAL_SOUL_WATER=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_water");
    public static final ResourceLocation ELEMENTAL_SOUL_SPACE=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_space");
    public static final ResourceLocation ELEMENTAL_SOUL_WIND=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_wind");
    public static final ResourceLocation ELEMENTAL_SOUL_BATTLE=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_battle");
    public static final ResourceLocation ELEMENTAL_SOUL_FANTASY=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_soul_fantasy");

    /**
     * ELEMENTAL_HYBRID keys ElementalHybridRace, the base class of the hybrid group. It sits
     * directly in extendedraces rather than in the elementalhybrid sub-package.
     */
    public static final ResourceLocation ELEMENTAL_HYBRID=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_hybrid");
    public static final ResourceLocation ELEMENTAL_SOUL_ONI=ResourceLocation.fromNamespaceAndPath("trnightmare","elemental_oni");

    /**
     * GOD_VAMPIRE, IMITATION_SLIME, MIRROR_DEMONOID and SLIME_DRAKE key classes placed directly in
     * main.races.extendedraces.
     */
    public static final ResourceLocation GOD_VAMPIRE=ResourceLocation.fromNamespaceAndPath("trnightmare","god_vampire");
    public static final ResourceLocation IMITATION_SLIME=ResourceLocation.fromNamespaceAndPath("trnightmare","imitation_slime");
    public static final ResourceLocation MIRROR_DEMONOID=ResourceLocation.fromNamespaceAndPath("trnightmare","mirror_demonoid");
    public static final ResourceLocation SLIME_DRAKE=ResourceLocation.fromNamespaceAndPath("trnightmare","slime_drake");
    /**
     * SERPENT_SLIME and SERPENT_ZINNIA_SLIME key classes imported from race.extendedraces, not
     * main.races.extendedraces.
     */
    public static final ResourceLocation SERPENT_SLIME=ResourceLocation.fromNamespaceAndPath("trnightmare","serpent_slime");
    public static final ResourceLocation SERPENT_ZINNIA_SLIME=ResourceLocation.fromNamespaceAndPath("trnightmare","serpent_zinnia_slime");
    /**
     * GOD_MAN keys GodManRace from race.custom.
     */
    public static final ResourceLocation GOD_MAN=ResourceLocation.fromNamespaceAndPath("trnightmare","god_man");

    /**
     * DEATH_GOD and GRIM_REAPER key classes placed directly in extendedraces. DIABLE_CHEVALIERS
     * and DEVIL_GOD key classes from its demonextraline sub-package.
     */
    public static final ResourceLocation DEATH_GOD=ResourceLocation.fromNamespaceAndPath("trnightmare","death_god");
    public static final ResourceLocation GRIM_REAPER=ResourceLocation.fromNamespaceAndPath("trnightmare","grim_reaper");
    public static final ResourceLocation DIABLE_CHEVALIERS=ResourceLocation.fromNamespaceAndPath("trnightmare","diable_chevaliers");
    public static final ResourceLocation DEVIL_GOD=ResourceLocation.fromNamespaceAndPath("trnightmare","devil_god");
    /**
     * The id path is true_vampire, although the constant and the class registered under it are
     * both named for the lord of darkness. Only the path identifies the race in the registry.
     */
    public static final ResourceLocation LORD_OF_DARKNESS=ResourceLocation.fromNamespaceAndPath("trnightmare","true_vampire");

    /**
     * The chaos elf and the four true_ ids key classes placed directly in
     * main.races.extendedraces. Each path matches its constant name in lower case.
     */
    public static final ResourceLocation CHAOS_ELF=ResourceLocation.fromNamespaceAndPath("trnightmare","chaos_elf");
    public static final ResourceLocation TRUE_DWARF=ResourceLocation.fromNamespaceAndPath("trnightmare","true_dwarf");
    public static final ResourceLocation TRUE_ELF=ResourceLocation.fromNamespaceAndPath("trnightmare","true_elf");
    public static final ResourceLocation TRUE_FISH=ResourceLocation.fromNamespaceAndPath("trnightmare","true_fish");
    public static final ResourceLocation TRUE_ONI=ResourceLocation.fromNamespaceAndPath("trnightmare","true_oni");

    /**
     * The apewolf and enroki ids share the enroki class package, and the oni forms add _oni to the
     * path.
     */
    public static final ResourceLocation APEWOLF =ResourceLocation.fromNamespaceAndPath("trnightmare","apewolf");
    public static final ResourceLocation APEWOLF_ONI =ResourceLocation.fromNamespaceAndPath("trnightmare","apewolf_oni");
    /**
     * The class for this id is spelled DarkApeWolfOniRace, with a capital W, while the path writes
     * apewolf as one word.
     */
    public static final ResourceLocation DARK_APEWOLF_ONI =ResourceLocation.fromNamespaceAndPath("trnightmare","dark_apewolf_oni");

    /**
     * ENROKI and DIVINE_ENROKI key classes from the enroki sub-package, the same one as the
     * apewolf classes.
     */
    public static final ResourceLocation ENROKI =ResourceLocation.fromNamespaceAndPath("trnightmare","enroki");
    public static final ResourceLocation DIVINE_ENROKI =ResourceLocation.fromNamespaceAndPath("trnightmare","divine_enroki");

    /**
     * The four vivid elf ids key classes from the vividelf sub-package. Each path matches its
     * constant name in lower case.
     */
    public static final ResourceLocation VIVID_ELF =ResourceLocation.fromNamespaceAndPath("trnightmare","vivid_elf");
    public static final ResourceLocation ENLIGHTENED_VIVID_ELF =ResourceLocation.fromNamespaceAndPath("trnightmare","enlightened_vivid_elf");
    public static final ResourceLocation SAINT_VIVID_ELF =ResourceLocation.fromNamespaceAndPath("trnightmare","saint_vivid_elf");
    public static final ResourceLocation DIVINE_VIVID_ELF =ResourceLocation.fromNamespaceAndPath("trnightmare","divine_vivid_elf");

    public static final ResourceLocation PITCH_ELF =ResourceLocation.fromNamespaceAndPath("trnightmare","pitch_elf");
    /**
     * The path is ignorant_pitch and drops the _elf ending that the other three pitch elf paths
     * keep. Look this race up as trnightmare:ignorant_pitch.
     */
    public static final ResourceLocation IGNORANT_PITCH_ELF =ResourceLocation.fromNamespaceAndPath("trnightmare","ignorant_pitch");
    public static final ResourceLocation DEVIL_PITCH_ELF =ResourceLocation.fromNamespaceAndPath("trnightmare","devil_pitch_elf");
    public static final ResourceLocation VILE_PITCH_ELF =ResourceLocation.fromNamespaceAndPath("trnightmare","vile_pitch_elf");

    /**
     * This is a static handler. The class-level annotation subscribes it for the mod id
     * trnightmare, so no instance is created and no listener has to be added by hand.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // This consumer runs only when the event is for the race registry named by
        // RaceAPI.getRaceRegistryKey(). The handler is called for other registries as well, but
        // nothing is added to them. Every race object is therefore constructed here, during
        // registration, and not when this class loads.
        event.register(RaceAPI.getRaceRegistryKey(), helper -> {
            // An id may be registered only once in the race registry, and a second race under the
            // same id fails registration. Ids compare by namespace and path, not by field name.
            // Two constants that share a path would collide even though their names differ.
            helper.register(LOWER_CLASS_DEMON, new LowerClassDemonRace());
            // Each race object is built inline as the argument. An exception thrown by any race
            // constructor propagates out of this consumer, so the calls after it are never
            // reached.
            helper.register(MID_CLASS_DEMON, new MidClassDemonRace());
            helper.register(HIGH_CLASS_DEMON, new HighClassDemonRace());
            helper.register(DEMON_KNIGHT, new DemonKnightRace());
            helper.register(KNIGHT_BLACK, new KnightBlackRace());
            helper.register(ROYAL_DEMON, new RoyalDemonRace());
            helper.register(DEMON_PRINCE, new DemonPrinceRace());
            helper.register(TEN_COMMANDMENT, new TenCommandmentRace());
            // DEMON_KING is registered after TEN_COMMANDMENT and before ORIGIN_DRAGON. HELL_RIZER,
            // declared among these ids, is registered much further down.
            helper.register(DEMON_KING, new DemonKingRace());
            // OriginDragonRace comes from the magiraces package but is registered inside the demon
            // block. Its id ORIGIN_DRAGON is likewise declared among the demon ids.
            helper.register(ORIGIN_DRAGON, new OriginDragonRace());


            // Fairy entries register each id with exactly one instance. The guardian, king and
            // slayer classes come from separate sub-packages, but all use ids declared in the
            // fairy block.
            helper.register(LESSER_FAIRY, new LesserFairyRace());
            // Note that the id constant is HIGHER_FAIRY while its path has no _race suffix, unlike
            // LESSER_FAIRY above. The class here is HigherFairyRace.
            helper.register(HIGHER_FAIRY, new HigherFairyRace());
            helper.register(DARK_FAIRY, new DarkFairyRace());
            helper.register(SLAYER_FAIRY, new SlayerFairyRace());
            helper.register(LOST_FAIRY, new LostFairyRace());
            helper.register(FAIRY_PRINCE, new FairyPrince());
            helper.register(SACRED_TREE_CHILD, new SacredTreeChild());
            // TrueFairyKingRace is the one fairy class in this block taken from the race package.
            // The rest come from main.races.
            helper.register(TRUE_FAIRY_KING, new TrueFairyKingRace());
            helper.register(FAIRY_DRUID, new FairyDruid());
            helper.register(FAIRY_PRINCESS, new FairyPrincess());
            helper.register(GUARDIANOFTHETREE, new GuardianOfTheTreeRace());


            // The giant entries register the base and mutant forms first, then the lover forms,
            // then the king forms. That order differs from the declaration order but maps every id
            // to the same class.
            helper.register(LESSER_GIANT_CLAN, new LesserGiantClan());
            helper.register(GIANT_WARRIOR, new GiantWarrior());
            helper.register(GIANT_DANCER, new GiantDancer());
            helper.register(MUTANT_GIANT, new MutantGiant());
            helper.register(ONE_EYED_GOD, new OneEyedGod());
            helper.register(GOD_OF_EARTH, new GodOfEarth());
            helper.register(BIG_CUTIE, new BigCutie());
            helper.register(EARTHSHAKER_DANCER, new EarthshakerDancer());
            helper.register(GIANT_QUEEN, new GiantQueen());
            // GiantElder, FangOfEarth and GiantKing come from the king sub-package, so each
            // constant here keys a class of the same name.
            helper.register(GIANT_ELDER, new GiantElder());
            helper.register(FANG_OF_EARTH, new FangOfEarth());
            helper.register(GIANT_KING, new GiantKing());


            // These three classes, like the soldier and royal ones from the race package, come
            // from com.github.ixrotro.trnightmare.race. Check the import when swapping a class.
            helper.register(LOWER_CLASS_GODDESS, new LowerClassGoddessRace());
            helper.register(MEDIUM_CLASS_GODDESS, new MediumClassGoddessRace());
            helper.register(HIGHER_CLASS_GODDESS, new HigherClassGoddessRace());

            // DIVINE_SOLDIER and LANCE_CORPORAL take Goddess-suffixed classes from the race
            // package. ARCHANGEL on the next lines takes one from main.races.
            helper.register(DIVINE_SOLDIER, new DivineSoldierGoddessRace());
            helper.register(LANCE_CORPORAL, new LanceCorporalGoddessRace());
            helper.register(ARCHANGEL, new ArchangelGoddessRace());

            // WinglessGoddessRace comes from race...fallen. The two following classes come from
            // main.races...fallen.
            helper.register(WINGLESS_GODDESS, new WinglessGoddessRace());
            helper.register(NAMELESS_GODDESS, new NamelessGoddessRace());
            helper.register(BROTHER_OF_CHAOS, new BrotherOfChaosGoddessRace());

            // GODDESS_PRINCESS keys PrincessOfGoddessRace. The class name reverses the order of
            // the id.
            helper.register(GODDESS_PRINCESS, new PrincessOfGoddessRace());
            // The class name is spelled with three d's (Godddess) and has to be referenced exactly
            // as spelled. The id path daughter_of_light is not affected by it.
            helper.register(DAUGHTER_OF_LIGHT, new DaughterOfLightGodddessRace());
            // ACCURSED_GODDESS keys AccursedGoddessRace from race...royal. SUPREME_BEING next keys
            // a class from main.races.
            helper.register(ACCURSED_GODDESS, new AccursedGoddessRace());
            helper.register(SUPREME_BEING, new SupremeBeingRace());



            // AxolotlRace is the base class at the top of custom. The wizard and knight forms come
            // from their own sub-packages.
            helper.register(AXOLOTL, new AxolotlRace());
            helper.register(AXOLOTL_KNIGHT, new AxolotlKnight());
            helper.register(AXOLOTL_WIZARD, new AxolotlWizardRace());
            // GRAND_AXOLOTL_KNIGHT is registered before ARCH_AXOLOTL_KNIGHT, the reverse of their
            // declaration order. Each id still keys the class with the matching name.
            helper.register(GRAND_AXOLOTL_KNIGHT, new GrandAxolotlKnight());
            helper.register(ARCH_AXOLOTL_KNIGHT, new ArchAxolotlKnight());
            // The id passed here has the path emperor_knight, even though the class is
            // EmperorAxolotlKnight.
            helper.register(EMPEROR_AXOLOTL_KNIGHT, new EmperorAxolotlKnight());
            helper.register(AXOLOTL_STEEL_SPIRIT_DRAGON, new AxolotlSteelSpiritDragon());

            // HellRizerRace is registered apart from the other demon entries. Its id HELL_RIZER is
            // declared among the demon ids, and registration order within this consumer does not
            // change the id.
            helper.register(HELL_RIZER, new HellRizerRace());


            // BodyDoubleRace comes from the custom package. The next two classes come from
            // main.races.custom.Manas, and ManasRace from race.custom.Manas.
            helper.register(BODY_DOUBLE, new BodyDoubleRace());
            helper.register(PARALLEL_EXISTENCE, new ParallelExistenceRace());
            helper.register(EINHERJAR, new EinherjarRace());
            helper.register(MANAS, new ManasRace());

            // Fiend drake entries run from the base drake through the shadow, abyss and
            // destruction dragon lines. Each id keys the class with the matching name.
            helper.register(FIEND_DRAKE, new FiendDrakeRace());
            // DreadWyvernRace and AbyssScourgeRace come from the FiendDrake package directly, like
            // FiendDrakeRace.
            helper.register(DREAD_WYVERN, new DreadWyvernRace());
            helper.register(ABYSS_SCOURGE, new AbyssScourgeRace());
            helper.register(LESSER_SHADOW_DRAGON, new LesserShadowDragonRace());
            helper.register(GREATER_SHADOW_DRAGON, new GreaterShadowDragonRace());
            helper.register(TYRANT_SHADOW_DRAGON, new TyrantShadowDragonRace());

            // The AbyssDragon classes are registered between the shadow and destruction lines.
            // Their ids are the ones declared for abyss_wing, infernal_wing and
            // burning_emperor_dragon.
            helper.register(ABYSS_WING, new AbyssWingRace());
            helper.register(INFERNAL_WING, new InfernalWingRace());
            helper.register(BURNING_EMPEROR_DRAGON, new BurningEmperorDragonRace());

            // Shatter, fracture and ruin dragons come from the DestructionDragon sub-package.
            helper.register(SHATTER_DRAGON, new ShatterDragonRace());
            helper.register(FRACTURE_DRAGON, new FractureDragonRace());
            helper.register(RUIN_DRAGON, new RuinDragonRace());

            // The soul eater entries interleave meister and weapon classes. The order here does
            // not affect which id keys which class.
            helper.register(SOUL_WITCH, new SoulWitchRace());
            helper.register(MEISTER, new MeisterRace());
            // SOUL_WEAPON keys WeaponRace, and the id path is soul_weapon. EVOLVED_WEAPON below
            // follows the same pattern.
            helper.register(SOUL_WEAPON, new WeaponRace());
            // EvolvedMeisterRace and WitchHunterMeisterRace come from meisterrace, and
            // EvolvedWeaponRace from weaponrace.
            helper.register(EVOLVED_MEISTER, new EvolvedMeisterRace());
            helper.register(EVOLVED_WEAPON, new EvolvedWeaponRace());
            helper.register(WITCH_HUNTER_MEISTER, new WitchHunterMeisterRace());
            // DeathMeisterRace closes the soul eater block and comes from the top of
            // souleaterraces.
            helper.register(DEATH_MEISTER, new DeathMeisterRace());


            // The sage beast ids map one to one onto classes split across the lion, goat and
            // monkey sub-packages. The id paths follow their own naming, not the package layout.
            helper.register(SAGE_BEAST, new SageBeastRace());
            // DarkSageBeast, SaintSageBeast and CalamitySageBeast come directly from the
            // SageBeastRace package, like SageBeastRace itself.
            helper.register(DARK_SAGE_BEAST, new DarkSageBeast());
            helper.register(SAINT_SAGE_BEAST, new SaintSageBeast());
            helper.register(CALAMITY_SAGE_BEAST, new CalamitySageBeast());
            // SHADOWED_SAGE keys ShadowedBeastSage. The class name swaps the order of beast and
            // sage relative to the id path shadowed_sage_beast.
            helper.register(SHADOWED_SAGE, new ShadowedBeastSage());
            helper.register(BLACK_HEARTED_SAGE, new BlackHeartedSageBeast());
            // LION_DEMON_SAGE keys DemonBeastSageKing. The id path and the class name do not
            // match, and the id is what other code looks up.
            helper.register(LION_DEMON_SAGE, new DemonBeastSageKing());
            helper.register(ENLIGHTENED_SAGE, new EnlightenedSageBeast());
            helper.register(FLAME_KEEPER_SAGE, new FlameKeeperGoatSage());
            // HOLY_GOAT_SAGE keys DivineGoatSage. The id path says holy, while the class says
            // divine.
            helper.register(HOLY_GOAT_SAGE, new DivineGoatSage());
            // The monkey line ends with MONKEY_KING_CALAMITY, whose path lacks the _sage_beast
            // suffix used by the two before it.
            helper.register(TRICKSTER_SAGE, new TricksterSageBeast());
            helper.register(CHAOS_BORN_SAGE, new ChaosBornSage());
            helper.register(MONKEY_KING_CALAMITY, new MonkeyKingCalamity());

            // OtsutsukiRace sits directly in the custom package and is registered on its own
            // between the sage beast and elemental groups.
            helper.register(OTSUTSUKI, new OtsutsukiRace());

            // The hybrid ids are registered in alphabetical element order: battle, darkness,
            // earth, fantasy, flame, light, space, water, wind. Each id takes the Hybrid class for
            // its own element.
            helper.register(HYBRID_BATTLE, new ElementalSoulBattleHybridRace());
            helper.register(HYBRID_DARKNESS, new ElementalSoulDarknessHybridRace());
            helper.register(HYBRID_EARTH, new ElementalSoulEarthHybridRace());
            helper.register(HYBRID_FANTASY, new ElementalSoulFantasyHybridRace());
            helper.register(HYBRID_FLAME, new ElementalSoulFlameHybridRace());
            helper.register(HYBRID_LIGHT, new ElementalSoulLightHybridRace());
            helper.register(HYBRID_SPACE, new ElementalSoulSpaceHybridRace());
            helper.register(HYBRID_WATER, new ElementalSoulWaterHybridRace());
            helper.register(HYBRID_WIND, new ElementalSoulWindHybridRace());
            // The ELEMENTAL_SOUL_* ids take the Oni variants, while the HYBRID_* ids just above
            // take the Hybrid variants. The nine elements appear in both sets in the same
            // alphabetical order. When adding an element, pair each new id with the class of its
            // own family.
            helper.register(ELEMENTAL_SOUL_BATTLE, new ElementalSoulBattleOniRace());
            helper.register(ELEMENTAL_SOUL_DARKNESS, new ElementalSoulDarknessOniRace());
            helper.register(ELEMENTAL_SOUL_EARTH, new ElementalSoulEarthOniRace());
            helper.register(ELEMENTAL_SOUL_FANTASY, new ElementalSoulFantasyOniRace());
            helper.register(ELEMENTAL_SOUL_FLAME, new ElementalSoulFlameOniRace());
            helper.register(ELEMENTAL_SOUL_LIGHT, new ElementalSoulLightOniRace());
            helper.register(ELEMENTAL_SOUL_SPACE, new ElementalSoulSpaceOniRace());
            helper.register(ELEMENTAL_SOUL_WATER, new ElementalSoulWaterOniRace());
            helper.register(ELEMENTAL_SOUL_WIND, new ElementalSoulWindOniRace());
            // These two ids key the base hybrid and oni classes. The second id's path is
            // elemental_oni, not elemental_soul_oni.
            helper.register(ELEMENTAL_HYBRID, new ElementalHybridRace());
            helper.register(ELEMENTAL_SOUL_ONI, new ElementalSoulOniRace());
            // GodVampireRace and the classes after it come from main.races.extendedraces, except
            // where the imports point to the race package.
            helper.register(GOD_VAMPIRE, new GodVampireRace());
            helper.register(IMITATION_SLIME, new ImitationSlimeRace());
            // SerpentSlimeRace and SerpentZinniaSlimeRace are imported from race.extendedraces. A
            // class of the same name under main.races would need a different import.
            helper.register(SERPENT_SLIME, new SerpentSlimeRace());
            helper.register(SERPENT_ZINNIA_SLIME, new SerpentZinniaSlimeRace());
            helper.register(SLIME_DRAKE, new SlimeDrakeRace());
            // GodManRace comes from race.custom, not main.races.custom.
            helper.register(GOD_MAN, new GodManRace());
            helper.register(MIRROR_DEMONOID, new MirrorDemonoidRace());
            helper.register(DEATH_GOD, new DeathGodRace());
            helper.register(GRIM_REAPER, new GrimReaperRace());
            // DiableChevaliersRace and DevilGodRace come from the demonextraline sub-package.
            helper.register(DIABLE_CHEVALIERS, new DiableChevaliersRace());
            helper.register(DEVIL_GOD, new DevilGodRace());
            // The id passed here has the path true_vampire, so LordOfDarknessRace is stored under
            // trnightmare:true_vampire.
            helper.register(LORD_OF_DARKNESS, new LordOfDarknessRace());
            // The apewolf and enroki classes come from the enroki sub-package. APEWOLF_ONI and
            // DARK_APEWOLF_ONI take the Oni-suffixed classes.
            helper.register(APEWOLF, new ApewolfRace());
            helper.register(APEWOLF_ONI, new ApewolfOniRace());
            helper.register(DARK_APEWOLF_ONI, new DarkApeWolfOniRace());
            helper.register(ENROKI, new EnrokiRace());
            helper.register(DIVINE_ENROKI, new DivineEnrokiRace());
            // The chaos elf and the four true_ classes come from main.races.extendedraces
            // directly.
            helper.register(CHAOS_ELF, new ChaosElfRace());
            helper.register(TRUE_DWARF, new TrueDwarfRace());
            helper.register(TRUE_ELF, new TrueElfRace());
            helper.register(TRUE_FISH, new TrueFishRace());
            helper.register(TRUE_ONI, new TrueOniRace());
            // The four vivid elf classes come from the vividelf sub-package, registered from base
            // to divine.
            helper.register(VIVID_ELF, new VividElfRace());
            helper.register(ENLIGHTENED_VIVID_ELF, new EnlightenedVividElfRace());
            helper.register(SAINT_VIVID_ELF, new SaintVividElfRace());
            helper.register(DIVINE_VIVID_ELF, new DivineVividElfRace());
            helper.register(PITCH_ELF, new PitchElfRace());
            // IGNORANT_PITCH_ELF carries the path ignorant_pitch, so IgnorantPitchElfRace is
            // stored as trnightmare:ignorant_pitch.
            helper.register(IGNORANT_PITCH_ELF, new IgnorantPitchElfRace());
            helper.register(DEVIL_PITCH_ELF, new DevilPitchElfRace());
            // This is the last registration in the consumer. A new race id needs both a constant
            // above and a helper.register call here to reach the registry.
            helper.register(VILE_PITCH_ELF, new VilePitchElfRace());
        });

    }

    /**
     * This method does nothing. Races reach the registry only through the annotated register
     * handler, so passing the mod event bus here adds no listeners.
     */
    @Deprecated
    public static void init(final IEventBus modEventBus) {
    }
}
