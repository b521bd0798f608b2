/*
 * Registers the mod's custom races in the Tensura race registry and exposes a namespaced id
 * constant for each race path. The static ResourceLocation constants are built when the class
 * initialises. Forge finds the class through its subscriber annotation and calls register while
 * registries are being filled, and a lambda there constructs each race and files it under a bare
 * path string. The constants and the lambda share no state other than that path text, so each
 * constant resolves only while its string matches the one passed to helper.register. A separate
 * init hook attaches a potion registry to an event bus supplied by the caller.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.ArchAxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.AxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.AxolotlSteelSpiritDragon;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.EmperorAxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight.GrandAxolotlKnight;
import com.github.ixrotro.trnightmare.main.races.custom.AxolotlRace;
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
import com.github.ixrotro.trnightmare.main.races.custom.Manas.ManasRace;
import com.github.ixrotro.trnightmare.main.races.custom.Manas.ParallelExistenceRace;
import com.github.ixrotro.trnightmare.main.races.custom.Origin.AngelControl;
import com.github.ixrotro.trnightmare.main.races.custom.Origin.AngelDomination;
import com.github.ixrotro.trnightmare.main.races.custom.Origin.AngelGlory;
import com.github.ixrotro.trnightmare.main.races.custom.Origin.AngelHeaven;
import com.github.ixrotro.trnightmare.main.races.custom.Origin.AngelJudgement;
import com.github.ixrotro.trnightmare.main.races.custom.Origin.AngelRigor;
import com.github.ixrotro.trnightmare.main.races.custom.Origin.AngelSalvation;
import com.github.ixrotro.trnightmare.main.races.custom.OtsutsukiRace;
import com.github.ixrotro.trnightmare.main.races.custom.Primordial.PrimordialBlanc;
import com.github.ixrotro.trnightmare.main.races.custom.Primordial.PrimordialBleu;
import com.github.ixrotro.trnightmare.main.races.custom.Primordial.PrimordialJaune;
import com.github.ixrotro.trnightmare.main.races.custom.Primordial.PrimordialNoir;
import com.github.ixrotro.trnightmare.main.races.custom.Primordial.PrimordialRouge;
import com.github.ixrotro.trnightmare.main.races.custom.Primordial.PrimordialVert;
import com.github.ixrotro.trnightmare.main.races.custom.Primordial.PrimordialViolet;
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
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.GiantRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.GreaterGiantRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.fourarmrace.AncestralGiantRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.fourarmrace.DivineGiantRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.fourarmrace.FourArmedGiantRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.titanrace.DivineTitanRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.titanrace.GreaterTitanRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.giant.titanrace.TitanRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.harpy.DivineHarpyRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.harpy.HarpyKnightRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.harpy.HighHarpyRace;
import com.github.ixrotro.trnightmare.main.races.extendedraces.harpy.LesserHarpyRace;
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
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king.TrueFairyKing;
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
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.LowerClassGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.MediumClassGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen.BrotherOfChaosGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen.NamelessGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen.WinglessGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal.AccursedGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal.DaughterOfLightGodddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal.PrincessOfGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal.SupremeBeingRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.soldier.ArchangelGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.soldier.DivineSoldierGoddessRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.soldier.LanceCorporalGoddessRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.DeathMeisterRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.MeisterRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.SoulWitchRace;
import com.github.ixrotro.trnightmare.main.races.souleaterraces.WeaponRace;
import com.github.manasmods.tensura.registry.items.TensuraPotions;
import com.github.manasmods.tensura.registry.race.TensuraRaces;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.MOD)
public class NightmareRaces {

    /**
     * Each constant is a namespaced id under "trnightmare", built once when this class is
     * initialised. A path may contain only lowercase letters, digits, '_', '-', '.' and '/'. Any
     * other character makes the constructor throw, which fails static initialisation of the whole
     * class, including register(). register() does not read these constants: it passes bare path
     * strings. A constant and the race it names are tied only by identical text, so a path changed
     * in one place must be changed in the other, or look-ups through the constant will not match
     * the registered race.
     */
    public static final ResourceLocation LOWER_CLASS_DEMON = new ResourceLocation("trnightmare", "lower_class_demon");
    /**
     * Built the same way as LOWER_CLASS_DEMON. Its toString gives "trnightmare:mid_class_demon",
     * and it equals any other ResourceLocation made from the same two strings, because equality
     * compares namespace and path rather than object identity.
     */
    public static final ResourceLocation MID_CLASS_DEMON = new ResourceLocation("trnightmare", "mid_class_demon");
    /**
     * The path matches the text given to helper.register for HighClassDemonRace. Namespace
     * "trnightmare" plus path "high_class_demon" gives the full id trnightmare:high_class_demon.
     */
    public static final ResourceLocation HIGH_CLASS_DEMON = new ResourceLocation("trnightmare", "high_class_demon");

    /**
     * DEMON_KNIGHT and KNIGHT_BLACK come from the knight package, but their paths carry no package
     * segment, so both sit in the same flat id space as every other race here.
     */
    public static final ResourceLocation DEMON_KNIGHT = new ResourceLocation("trnightmare", "demon_knight");
    public static final ResourceLocation KNIGHT_BLACK = new ResourceLocation("trnightmare", "knight_black");


    /**
     * ROYAL_DEMON, DEMON_PRINCE and DEMON_KING share the royal package, yet each gets its own
     * independent path. Nothing in the id links one to another.
     */
    public static final ResourceLocation ROYAL_DEMON = new ResourceLocation("trnightmare", "royal_demon");


    public static final ResourceLocation DEMON_PRINCE = new ResourceLocation("trnightmare", "demon_prince");
    /**
     * The path is plural, "ten_commandments", while the field and the class TenCommandmentRace are
     * singular. The register call uses the plural as well, so code that looks up this race must
     * use this constant or the plural text.
     */
    public static final ResourceLocation TEN_COMMANDMENT = new ResourceLocation("trnightmare", "ten_commandments");

    /**
     * HELL_RIZER is declared with the demon group, but its race is registered much later in the
     * lambda, after the axolotl lines. The pairing holds because only the path text ties the two
     * together.
     */
    public static final ResourceLocation HELL_RIZER = new ResourceLocation("trnightmare", "hell_rizer");
    public static final ResourceLocation DEMON_KING = new ResourceLocation("trnightmare", "demon_king");
    /**
     * ORIGIN_DRAGON's class lives in the magiraces package rather than nanatsuraces, yet it shares
     * this flat namespace. The path alone decides the id, trnightmare:origin_dragon.
     */
    public static final ResourceLocation ORIGIN_DRAGON = new ResourceLocation("trnightmare", "origin_dragon");

    public static final ResourceLocation LESSER_FAIRY = new ResourceLocation("trnightmare", "lesser_fairy_race");
    /**
     * HIGHER_FAIRY, DARK_FAIRY, SLAYER_FAIRY and LOST_FAIRY each equal the id of the class
     * registered under the same path. Two of them come from the slayer package, which adds nothing
     * to the id.
     */
    public static final ResourceLocation HIGHER_FAIRY = new ResourceLocation("trnightmare", "higher_fairy");
    public static final ResourceLocation DARK_FAIRY = new ResourceLocation("trnightmare", "dark_fairy");
    public static final ResourceLocation SLAYER_FAIRY = new ResourceLocation("trnightmare", "slayer_fairy");
    public static final ResourceLocation LOST_FAIRY = new ResourceLocation("trnightmare", "lost_fairy");

    /**
     * FAIRY_PRINCE, SACRED_TREE_CHILD and TRUE_FAIRY_KING name classes that have no Race suffix.
     * Ids are built from these strings only, so class naming does not reach them.
     */
    public static final ResourceLocation FAIRY_PRINCE = new ResourceLocation("trnightmare", "fairy_prince");
    public static final ResourceLocation SACRED_TREE_CHILD = new ResourceLocation("trnightmare", "sacred_tree_child");

    public static final ResourceLocation TRUE_FAIRY_KING = new ResourceLocation("trnightmare", "true_fairy_king");

    /**
     * FAIRY_DRUID and FAIRY_PRINCESS come from the guardian package, and their ids are
     * trnightmare:fairy_druid and trnightmare:fairy_princess.
     */
    public static final ResourceLocation FAIRY_DRUID = new ResourceLocation("trnightmare", "fairy_druid");
    public static final ResourceLocation FAIRY_PRINCESS = new ResourceLocation("trnightmare", "fairy_princess");
    /**
     * The field is written GUARDIANOFTHETREE with no underscores, while its path is
     * "guardian_of_the_tree" with them. Only the path has to match the register call for
     * GuardianOfTheTreeRace.
     */
    public static final ResourceLocation GUARDIANOFTHETREE = new ResourceLocation("trnightmare", "guardian_of_the_tree");

    /**
     * LESSER_GIANT_CLAN holds the path "lesser_giant_clan", distinct from both the plain "giant"
     * id and the "giant_*" paths that follow.
     */
    public static final ResourceLocation LESSER_GIANT_CLAN = new ResourceLocation("trnightmare", "lesser_giant_clan");
    public static final ResourceLocation GIANT_WARRIOR = new ResourceLocation("trnightmare", "giant_warrior");
    public static final ResourceLocation GIANT_DANCER = new ResourceLocation("trnightmare", "giant_dancer");

    /**
     * The mutant line's three paths, "mutant_giant", "one_eyed_god" and "god_of_earth", drop any
     * clan prefix, so only two of them carry the word giant.
     */
    public static final ResourceLocation MUTANT_GIANT = new ResourceLocation("trnightmare", "mutant_giant");
    public static final ResourceLocation ONE_EYED_GOD = new ResourceLocation("trnightmare", "one_eyed_god");
    public static final ResourceLocation GOD_OF_EARTH = new ResourceLocation("trnightmare", "god_of_earth");

    /**
     * The king line is declared here as elder, fang, king. The lambda registers it in the same
     * order but after the lover line, which leaves the ids unchanged.
     */
    public static final ResourceLocation GIANT_ELDER = new ResourceLocation("trnightmare", "giant_elder");
    public static final ResourceLocation FANG_OF_EARTH = new ResourceLocation("trnightmare", "fang_of_earth");
    public static final ResourceLocation GIANT_KING = new ResourceLocation("trnightmare", "giant_king");

    /**
     * The lover line's paths are "big_cutie", "earthshaker_dancer" and "giant_queen". Each equals
     * the string used for BigCutie, EarthshakerDancer and GiantQueen respectively.
     */
    public static final ResourceLocation BIG_CUTIE = new ResourceLocation("trnightmare", "big_cutie");
    public static final ResourceLocation EARTHSHAKER_DANCER = new ResourceLocation("trnightmare", "earthshaker_dancer");
    public static final ResourceLocation GIANT_QUEEN = new ResourceLocation("trnightmare", "giant_queen");

    /**
     * AXOLOTL holds the bare path "axolotl", registered for AxolotlRace, which is imported from
     * the custom package rather than from the AxolotlKnight package.
     */
    public static final ResourceLocation AXOLOTL = new ResourceLocation("trnightmare", "axolotl");
    public static final ResourceLocation AXOLOTL_KNIGHT = new ResourceLocation("trnightmare", "axolotl_knight");
    public static final ResourceLocation AXOLOTL_WIZARD = new ResourceLocation("trnightmare", "axolotl_wizard");
    public static final ResourceLocation ARCH_AXOLOTL_KNIGHT = new ResourceLocation("trnightmare", "arch_axolotl_knight");
    public static final ResourceLocation GRAND_AXOLOTL_KNIGHT = new ResourceLocation("trnightmare", "grand_axolotl_knight");
    /**
     * EMPEROR_AXOLOTL_KNIGHT holds the shorter path "emperor_knight", with no "axolotl_". The
     * register call for EmperorAxolotlKnight uses the same short text, so the full id is
     * trnightmare:emperor_knight.
     */
    public static final ResourceLocation EMPEROR_AXOLOTL_KNIGHT = new ResourceLocation("trnightmare", "emperor_knight");
    /**
     * AXOLOTL_STEEL_SPIRIT_DRAGON keeps the full "axolotl_" prefix, unlike the emperor path above,
     * and matches the string used for AxolotlSteelSpiritDragon.
     */
    public static final ResourceLocation AXOLOTL_STEEL_SPIRIT_DRAGON = new ResourceLocation("trnightmare", "axolotl_steel_spirit_dragon");

    public static final ResourceLocation SALAMANDER = new ResourceLocation("trnightmare", "salamander");
    public static final ResourceLocation SALAMANDER_ASSASSIN = new ResourceLocation("trnightmare", "salamander_assassin");
    public static final ResourceLocation SALAMANDER_WARLOCK = new ResourceLocation("trnightmare", "salamander_warlock");

    /**
     * The goddess constants are written with no space after the comma. ResourceLocation receives
     * the same two strings either way, so the ids are trnightmare:lower_class_goddess and so on.
     */
    public static final ResourceLocation LOWER_CLASS_GODDESS = new ResourceLocation("trnightmare","lower_class_goddess");
    public static final ResourceLocation MEDIUM_CLASS_GODDESS = new ResourceLocation("trnightmare","medium_class_goddess");
    public static final ResourceLocation HIGHER_CLASS_GODDESS = new ResourceLocation("trnightmare","higher_class_goddess");
    /**
     * DIVINE_SOLDIER, LANCE_CORPORAL and ARCHANGEL come from the soldier package; their paths
     * leave out both the package and "goddess".
     */
    public static final ResourceLocation DIVINE_SOLDIER = new ResourceLocation("trnightmare","divine_soldier");
    public static final ResourceLocation LANCE_CORPORAL =  new ResourceLocation("trnightmare","lance_corporal");
    public static final ResourceLocation ARCHANGEL = new ResourceLocation("trnightmare","archangel");
    /**
     * The fallen line's ids are trnightmare:wingless_goddess, trnightmare:nameless_goddess and
     * trnightmare:brother_of_chaos. The last one has no "goddess" in its path.
     */
    public static final ResourceLocation WINGLESS_GODDESS = new ResourceLocation("trnightmare","wingless_goddess");
    public static final ResourceLocation NAMELESS_GODDESS = new ResourceLocation("trnightmare","nameless_goddess");
    public static final ResourceLocation BROTHER_OF_CHAOS = new ResourceLocation("trnightmare","brother_of_chaos");
    public static final ResourceLocation GODDESS_PRINCESS = new ResourceLocation("trnightmare","goddess_princess");
    public static final ResourceLocation DAUGHTER_OF_LIGHT = new ResourceLocation("trnightmare","daughter_of_light");
    public static final ResourceLocation ACCURSED_GODDESS = new ResourceLocation("trnightmare","accursed_goddess");
    /**
     * The field is SUPREME_BEING but its path is "supreme_diety", the exact text used when
     * SupremeBeingRace is registered. Any data or command that names this race must spell the path
     * that way.
     */
    public static final ResourceLocation SUPREME_BEING = new ResourceLocation("trnightmare","supreme_diety");

    /**
     * BODY_DOUBLE is registered for BodyDoubleRace from the custom package. Its id is
     * trnightmare:body_double.
     */
    public static final ResourceLocation BODY_DOUBLE = new ResourceLocation("trnightmare","body_double");

    /**
     * PARALLEL_EXISTENCE and EINHERJAR come from the Manas package alongside MANAS, but each is
     * its own id, with no shared prefix.
     */
    public static final ResourceLocation PARALLEL_EXISTENCE = new ResourceLocation("trnightmare","parallel_existence");
    public static final ResourceLocation EINHERJAR = new ResourceLocation("trnightmare","einherjar");


    /**
     * MANAS holds "manas", a single lowercase word, matching the register call for ManasRace.
     */
    public static final ResourceLocation MANAS = new ResourceLocation("trnightmare","manas");

    /**
     * FIEND_DRAKE, DREAD_WYVERN and ABYSS_SCOURGE are the top-level FiendDrake classes. The three
     * nested dragon lines below get flat paths too.
     */
    public static final ResourceLocation FIEND_DRAKE = new ResourceLocation("trnightmare", "fiend_drake");
    public static final ResourceLocation DREAD_WYVERN = new ResourceLocation("trnightmare", "dread_wyvern");
    public static final ResourceLocation ABYSS_SCOURGE = new ResourceLocation("trnightmare", "abyss_scourge");

    /**
     * The shadow line's paths share the "_shadow_dragon" ending, and only the first word differs:
     * lesser, greater or tyrant.
     */
    public static final ResourceLocation LESSER_SHADOW_DRAGON = new ResourceLocation("trnightmare", "lesser_shadow_dragon");
    public static final ResourceLocation GREATER_SHADOW_DRAGON = new ResourceLocation("trnightmare", "greater_shadow_dragon");
    public static final ResourceLocation TYRANT_SHADOW_DRAGON = new ResourceLocation("trnightmare", "tyrant_shadow_dragon");

    /**
     * SHATTER_DRAGON, FRACTURE_DRAGON and RUIN_DRAGON name classes from the DestructionDragon
     * package; the id is just the first word plus "_dragon".
     */
    public static final ResourceLocation SHATTER_DRAGON = new ResourceLocation("trnightmare", "shatter_dragon");
    public static final ResourceLocation FRACTURE_DRAGON = new ResourceLocation("trnightmare", "fracture_dragon");
    public static final ResourceLocation RUIN_DRAGON = new ResourceLocation("trnightmare", "ruin_dragon");

    /**
     * ABYSS_WING, INFERNAL_WING and BURNING_EMPEROR_DRAGON come from the AbyssDragon package. Only
     * the last path ends in "_dragon".
     */
    public static final ResourceLocation ABYSS_WING = new ResourceLocation("trnightmare", "abyss_wing");
    public static final ResourceLocation INFERNAL_WING = new ResourceLocation("trnightmare", "infernal_wing");
    public static final ResourceLocation BURNING_EMPEROR_DRAGON = new ResourceLocation("trnightmare", "burning_emperor_dragon");


    /**
     * SOUL_WEAPON is stored under the bare path "weapon", the one WeaponRace is registered with.
     * The field name and the path differ, so an id built from "soul_weapon" would not equal it.
     */
    public static final ResourceLocation SOUL_WEAPON = new ResourceLocation("trnightmare", "weapon");
    public static final ResourceLocation EVOLVED_SCYTHE = new ResourceLocation("trnightmare", "evolved_scythe");
    public static final ResourceLocation DEATH_SCYTHE = new ResourceLocation("trnightmare", "death_weapon");

    /**
     * MEISTER's path is "mesiter", in that letter order, and the register call for MeisterRace
     * uses the same string. An id built from the field name, "meister", would not equal this one.
     */
    public static final ResourceLocation MEISTER = new ResourceLocation("trnightmare", "mesiter");
    /**
     * SOUL_WITCH and DEATH_MEISTER hold paths spelled as their field names, unlike MEISTER above.
     */
    public static final ResourceLocation SOUL_WITCH = new ResourceLocation("trnightmare", "soul_witch");
    public static final ResourceLocation DEATH_MEISTER = new ResourceLocation("trnightmare", "death_meister");

    /**
     * The seven primordial constants each hold a bare colour word. BLANC equals trnightmare:blanc,
     * the id of PrimordialBlanc.
     */
    public static final ResourceLocation BLANC = new ResourceLocation("trnightmare", "blanc");
    public static final ResourceLocation BLEU = new ResourceLocation("trnightmare", "bleu");
    public static final ResourceLocation JAUNE = new ResourceLocation("trnightmare", "jaune");
    public static final ResourceLocation NOIR = new ResourceLocation("trnightmare", "noir");
    public static final ResourceLocation ROUGE = new ResourceLocation("trnightmare", "rouge");
    public static final ResourceLocation VERT = new ResourceLocation("trnightmare", "vert");
    public static final ResourceLocation VIOLET = new ResourceLocation("trnightmare", "violet");

    /**
     * The seven angel constants, CONTROL through SALVATION, hold single plain words. JUDGEMENT,
     * for example, is trnightmare:judgement, the id of AngelJudgement.
     */
    public static final ResourceLocation CONTROL = new ResourceLocation("trnightmare", "control");
    public static final ResourceLocation DOMINATION = new ResourceLocation("trnightmare", "domination");
    public static final ResourceLocation GLORY = new ResourceLocation("trnightmare", "glory");
    public static final ResourceLocation HEAVEN = new ResourceLocation("trnightmare", "heaven");
    public static final ResourceLocation JUDGEMENT = new ResourceLocation("trnightmare", "judgement");
    public static final ResourceLocation RIGOR = new ResourceLocation("trnightmare", "rigor");
    public static final ResourceLocation SALVATION = new ResourceLocation("trnightmare", "salvation");

    /**
     * SAGE_BEAST is the id of SageBeastRace; the other three here are dark, saint and calamity
     * forms, each a separate path ending in "_sage_beast".
     */
    public static final ResourceLocation SAGE_BEAST = new ResourceLocation("trnightmare", "sage_beast");
    public static final ResourceLocation DARK_SAGE_BEAST = new ResourceLocation("trnightmare", "dark_sage_beast");
    public static final ResourceLocation SAINT_SAGE_BEAST = new ResourceLocation("trnightmare", "saint_sage_beast");
    public static final ResourceLocation CALAMITY_SAGE_BEAST = new ResourceLocation("trnightmare", "calamity_sage_beast");


    /**
     * SHADOWED_SAGE's path is "shadowed_sage_beast" while the class is ShadowedBeastSage. The id
     * follows the string, so the word order of the class name does not matter.
     */
    public static final ResourceLocation SHADOWED_SAGE = new ResourceLocation("trnightmare", "shadowed_sage_beast");
    public static final ResourceLocation BLACK_HEARTED_SAGE = new ResourceLocation("trnightmare", "black_hearted_sage_beast");
    public static final ResourceLocation LION_DEMON_SAGE = new ResourceLocation("trnightmare", "lion_demon_sage_beast");

    /**
     * The goat line's paths all end in "_sage_beast". ENLIGHTENED_SAGE equals
     * trnightmare:enlightened_sage_beast.
     */
    public static final ResourceLocation ENLIGHTENED_SAGE = new ResourceLocation("trnightmare", "enlightened_sage_beast");
    public static final ResourceLocation FLAME_KEEPER_SAGE = new ResourceLocation("trnightmare", "flame_keeper_sage_beast");
    public static final ResourceLocation HOLY_GOAT_SAGE = new ResourceLocation("trnightmare", "holy_goat_sage_beast");

    public static final ResourceLocation TRICKSTER_SAGE = new ResourceLocation("trnightmare", "trickster_sage_beast");
    public static final ResourceLocation CHAOS_BORN_SAGE = new ResourceLocation("trnightmare", "chaos_born_sage_beast");
    /**
     * MONKEY_KING_CALAMITY's path has no "_sage_beast" suffix, unlike TRICKSTER_SAGE and
     * CHAOS_BORN_SAGE above it.
     */
    public static final ResourceLocation MONKEY_KING_CALAMITY = new ResourceLocation("trnightmare", "monkey_king_calamity");

    /**
     * The field is OTSUTSUKI and the registered class OtsutsukiRace, but the path held here is
     * "outskirt", identical to the register call, so the id is trnightmare:outskirt.
     */
    public static final ResourceLocation OTSUTSUKI = new ResourceLocation("trnightmare", "outskirt");

    /**
     * Each HYBRID_* constant equals the id of the ElementalSoul...HybridRace class for the same
     * element. HYBRID_LIGHT, for example, is trnightmare:hybrid_light, where
     * ElementalSoulLightHybridRace is registered.
     */
    public static final ResourceLocation HYBRID_LIGHT = new ResourceLocation("trnightmare", "hybrid_light");
    public static final ResourceLocation HYBRID_DARKNESS = new ResourceLocation("trnightmare", "hybrid_darkness");
    public static final ResourceLocation HYBRID_FLAME = new ResourceLocation("trnightmare", "hybrid_flame");
    public static final ResourceLocation HYBRID_EARTH = new ResourceLocation("trnightmare", "hybrid_earth");
    public static final ResourceLocation HYBRID_WATER = new ResourceLocation("trnightmare", "hybrid_water");
    public static final ResourceLocation HYBRID_SPACE = new ResourceLocation("trnightmare", "hybrid_space");
    public static final ResourceLocation HYBRID_WIND = new ResourceLocation("trnightmare", "hybrid_wind");
    public static final ResourceLocation HYBRID_BATTLE = new ResourceLocation("trnightmare", "hybrid_battle");
    public static final ResourceLocation HYBRID_FANTASY = new ResourceLocation("trnightmare", "hybrid_fantasy");

    public static final ResourceLocation ELEMENTAL_SOUL_LIGHT = new ResourceLocation("trnightmare", "elemental_soul_light");
    public static final ResourceLocation ELEMENTAL_SOUL_DARKNESS = new ResourceLocation("trnightmare", "elemental_soul_darkness");
    public static final ResourceLocation ELEMENTAL_SOUL_FLAME = new ResourceLocation("trnightmare", "elemental_soul_flame");
    public static final ResourceLocation ELEMENTAL_SOUL_EARTH = new ResourceLocation("trnightmare", "elemental_soul_earth");
    public static final ResourceLocation ELEMENTAL_SOUL_WATER = new ResourceLocation("trnightmare", "elemental_soul_water");
    public static final ResourceLocation ELEMENTAL_SOUL_SPACE = new ResourceLocation("trnightmare", "elemental_soul_space");
    public static final ResourceLocation ELEMENTAL_SOUL_WIND = new ResourceLocation("trnightmare", "elemental_soul_wind");
    public static final ResourceLocation ELEMENTAL_SOUL_BATTLE = new ResourceLocation("trnightmare", "elemental_soul_battle");
    public static final ResourceLocation ELEMENTAL_SOUL_FANTASY = new ResourceLocation("trnightmare", "elemental_soul_fantasy");

    /**
     * ELEMENTAL_HYBRID holds "elemental_hybrid", the path used for ElementalHybridRace, with no
     * element word.
     */
    public static final ResourceLocation ELEMENTAL_HYBRID = new ResourceLocation("trnightmare", "elemental_hybrid");

    /**
     * ELEMENTAL_SOUL_ONI holds "elemental_oni", not "elemental_soul_oni". ElementalSoulOniRace is
     * registered under that shorter path, so this field and ELEMENTAL_HYBRID are the two ids of
     * this group without an element suffix.
     */
    public static final ResourceLocation ELEMENTAL_SOUL_ONI = new ResourceLocation("trnightmare", "elemental_oni");



    /**
     * GOD_VAMPIRE, IMITATION_SLIME and MIRROR_DEMONOID are ids of classes from the extendedraces
     * package; each path equals its register string.
     */
    public static final ResourceLocation GOD_VAMPIRE = new ResourceLocation("trnightmare", "god_vampire");
    public static final ResourceLocation IMITATION_SLIME = new ResourceLocation("trnightmare", "imitation_slime");
    public static final ResourceLocation MIRROR_DEMONOID = new ResourceLocation("trnightmare", "mirror_demonoid");
    public static final ResourceLocation SLIME_DRAKE = new ResourceLocation("trnightmare", "slime_drake");

    /**
     * DEATH_GOD and GRIM_REAPER hold paths written exactly as their field names, matching
     * DeathGodRace and GrimReaperRace.
     */
    public static final ResourceLocation DEATH_GOD = new ResourceLocation("trnightmare", "death_god");
    public static final ResourceLocation GRIM_REAPER = new ResourceLocation("trnightmare", "grim_reaper");
    /**
     * DIABLE_CHEVALIERS comes from the demonextraline package, as DEVIL_GOD does. The package adds
     * nothing to either id.
     */
    public static final ResourceLocation DIABLE_CHEVALIERS = new ResourceLocation("trnightmare", "diable_chevaliers");

    public static final ResourceLocation DEVIL_GOD = new ResourceLocation("trnightmare", "devil_god");

    public static final ResourceLocation LORD_OF_DARKNESS = new ResourceLocation("trnightmare", "true_vampire");
    /**
     * CHAOS_ELF is trnightmare:chaos_elf, the path used for ChaosElfRace.
     */
    public static final ResourceLocation CHAOS_ELF = new ResourceLocation("trnightmare", "chaos_elf");

    /**
     * TRUE_DWARF through TRUE_ONI share the "true_" prefix with the path held by LORD_OF_DARKNESS,
     * so all five "true_*" ids sit together in this namespace.
     */
    public static final ResourceLocation TRUE_DWARF = new ResourceLocation("trnightmare","true_dwarf");

    public static final ResourceLocation TRUE_ELF = new ResourceLocation("trnightmare","true_elf");

    public static final ResourceLocation TRUE_FISH = new ResourceLocation("trnightmare","true_fish");

    public static final ResourceLocation TRUE_ONI = new ResourceLocation("trnightmare","true_oni");

    /**
     * The four harpy paths differ only in their first word or words: lesser, high, harpy knight
     * and divine.
     */
    public static final ResourceLocation LESSER_HARPY = new ResourceLocation("trnightmare", "lesser_harpy");
    public static final ResourceLocation HIGH_HARPY = new ResourceLocation("trnightmare", "high_harpy");
    public static final ResourceLocation HARPY_KNIGHT = new ResourceLocation("trnightmare", "harpy_knight");
    public static final ResourceLocation DIVINE_HARPY = new ResourceLocation("trnightmare", "divine_harpy");

    /**
     * GIANT holds the bare path "giant", kept apart from the clan ids above by having nothing
     * after the word.
     */
    public static final ResourceLocation GIANT = new ResourceLocation("trnightmare", "giant");
    public static final ResourceLocation GREATER_GIANT = new ResourceLocation("trnightmare", "greater_giant");
    /**
     * TITAN, GREATER_TITAN and DIVINE_TITAN come from the titanrace package; their ids carry no
     * package segment.
     */
    public static final ResourceLocation TITAN = new ResourceLocation("trnightmare", "titan");
    public static final ResourceLocation GREATER_TITAN = new ResourceLocation("trnightmare", "greater_titan");
    public static final ResourceLocation DIVINE_TITAN = new ResourceLocation("trnightmare", "divine_titan");
    /**
     * FOUR_ARMED_GIANT, ANCESTRAL_GIANT and DIVINE_GIANT come from the fourarmrace package and
     * share the "_giant" ending with GREATER_GIANT.
     */
    public static final ResourceLocation FOUR_ARMED_GIANT = new ResourceLocation("trnightmare", "four_armed_giant");
    public static final ResourceLocation ANCESTRAL_GIANT = new ResourceLocation("trnightmare", "ancestral_giant");
    public static final ResourceLocation DIVINE_GIANT = new ResourceLocation("trnightmare", "divine_giant");


    /**
     * APEWOLF is written as one word in the path, "apewolf", and the two oni forms reuse it as a
     * prefix.
     */
    public static final ResourceLocation APEWOLF = new ResourceLocation("trnightmare", "apewolf");
    public static final ResourceLocation APEWOLF_ONI = new ResourceLocation("trnightmare", "apewolf_oni");
    public static final ResourceLocation DARK_APEWOLF_ONI = new ResourceLocation("trnightmare", "dark_apewolf_oni");
    /**
     * ENROKI and DIVINE_ENROKI hold "enroki" and "divine_enroki", the strings used for EnrokiRace
     * and DivineEnrokiRace.
     */
    public static final ResourceLocation ENROKI = new ResourceLocation("trnightmare", "enroki");
    public static final ResourceLocation DIVINE_ENROKI = new ResourceLocation("trnightmare", "divine_enroki");

    /**
     * The vivid elf paths all end in "_vivid_elf" except the base "vivid_elf" itself.
     */
    public static final ResourceLocation VIVID_ELF = new ResourceLocation("trnightmare", "vivid_elf");
    public static final ResourceLocation ENLIGHTENED_VIVID_ELF = new ResourceLocation("trnightmare", "enlightened_vivid_elf");
    public static final ResourceLocation SAINT_VIVID_ELF = new ResourceLocation("trnightmare", "saint_vivid_elf");
    public static final ResourceLocation DIVINE_VIVID_ELF = new ResourceLocation("trnightmare", "divine_vivid_elf");

    /**
     * PITCH_ELF is the base path "pitch_elf"; two of the three later forms keep the "_pitch_elf"
     * ending.
     */
    public static final ResourceLocation PITCH_ELF = new ResourceLocation("trnightmare", "pitch_elf");
    /**
     * IGNORANT_PITCH_ELF keeps the shorter "ignorant_pitch", with no "_elf", unlike
     * DEVIL_PITCH_ELF and VILE_PITCH_ELF. IgnorantPitchElfRace is registered under that same short
     * path.
     */
    public static final ResourceLocation IGNORANT_PITCH_ELF = new ResourceLocation("trnightmare", "ignorant_pitch");
    public static final ResourceLocation DEVIL_PITCH_ELF = new ResourceLocation("trnightmare", "devil_pitch_elf");
    public static final ResourceLocation VILE_PITCH_ELF = new ResourceLocation("trnightmare", "vile_pitch_elf");


    /**
     * Must stay public and static: the annotation-based subscription above picks up only static
     * handler methods, because no instance of this class is created.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {

        // RegisterEvent is posted once for every registry, not only for races. event.register runs
        // this lambda only when the event's key equals the race registry's key; for the item
        // registry, for example, it is skipped. RACE_REGISTRY.get() is read here, not in a static
        // field, so it is resolved during registration, when the race registry has already been
        // built.
        event.register(TensuraRaces.RACE_REGISTRY.get().getRegistryKey(), helper -> {
            // Each path is joined with the active mod's namespace, so "lower_class_demon" becomes
            // trnightmare:lower_class_demon. A path may be registered only once in this registry;
            // a second registration under the same name is rejected. The race objects are
            // constructed here, when the lambda runs, not when the class loads. A constructor that
            // throws ends the lambda, so every race after it in this block is never registered.
            // The order of lines has no effect on the resulting names; the groups are only kept
            // together for reading.
            helper.register("lower_class_demon", new LowerClassDemonRace());
            // MidClassDemonRace is constructed here once, and helper.register keeps that instance
            // as the registry entry, so a look-up of trnightmare:mid_class_demon returns this
            // object rather than a new one.
            helper.register("mid_class_demon", new MidClassDemonRace());
            helper.register("high_class_demon", new HighClassDemonRace());

            // A path that differs from its constant, such as "demon_knights", would still
            // register. Nothing here compares the two strings, so a mismatch shows up only as a
            // failed look-up through the constant.
            helper.register("demon_knight", new DemonKnightRace());
            helper.register("knight_black", new KnightBlackRace());

            helper.register("royal_demon", new RoyalDemonRace());


            helper.register("demon_prince", new DemonPrinceRace());
            // The plural path here is what makes TEN_COMMANDMENT resolve; both sides say
            // "ten_commandments".
            helper.register("ten_commandments", new TenCommandmentRace());

            helper.register("demon_king", new DemonKingRace());
            // OriginDragonRace sits in the demon group here, but the group has no meaning to the
            // registry; the id is trnightmare:origin_dragon.
            helper.register("origin_dragon", new OriginDragonRace());

            // This path keeps a "_race" suffix that its sibling fairy paths lack; LESSER_FAIRY
            // uses the same text, so both must keep it together.
            helper.register("lesser_fairy_race", new LesserFairyRace());
            helper.register("higher_fairy", new HigherFairyRace());
            helper.register("dark_fairy", new DarkFairyRace());
            helper.register("slayer_fairy", new SlayerFairyRace());
            helper.register("lost_fairy", new LostFairyRace());

            // These three king-line classes have no Race suffix. The helper neither needs nor
            // reads one, since it takes only the path and the object.
            helper.register("fairy_prince",new FairyPrince());
            helper.register("sacred_tree_child",new SacredTreeChild());
            helper.register("true_fairy_king",new TrueFairyKing());

            helper.register("fairy_druid", new FairyDruid());
            helper.register("fairy_princess", new FairyPrincess());
            // The path has underscores between every word, matching GUARDIANOFTHETREE's value
            // rather than its field name.
            helper.register("guardian_of_the_tree", new GuardianOfTheTreeRace());

            // The giant clan paths start with "giant_" or "lesser_giant_clan". They are different
            // ids from the plain "giant" line registered further down, even though the prefixes
            // overlap.
            helper.register("lesser_giant_clan", new LesserGiantClan());
            helper.register("giant_warrior", new GiantWarrior());
            helper.register("giant_dancer", new GiantDancer());

            helper.register("mutant_giant", new MutantGiant());
            helper.register("one_eyed_god", new OneEyedGod());
            helper.register("god_of_earth", new GodOfEarth());

            helper.register("big_cutie", new BigCutie());
            helper.register("earthshaker_dancer", new EarthshakerDancer());
            helper.register("giant_queen", new GiantQueen());


            // The king line appears after the lover line here, although its constants are declared
            // before it; the ids do not change.
            helper.register("giant_elder", new GiantElder());
            helper.register("fang_of_earth", new FangOfEarth());
            helper.register("giant_king", new GiantKing());


            // The goddess paths drop the "Race"/"Goddess" parts of their class names, such as
            // "divine_soldier" for DivineSoldierGoddessRace. The DIVINE_SOLDIER, LANCE_CORPORAL
            // and ARCHANGEL constants use those short paths too.
            helper.register("lower_class_goddess", new LowerClassGoddessRace());
            helper.register("medium_class_goddess", new MediumClassGoddessRace());
            helper.register("higher_class_goddess", new HigherClassGoddessRace());

            // The soldier classes all end in GoddessRace, but their paths drop that part.
            // DivineSoldierGoddessRace becomes trnightmare:divine_soldier.
            helper.register("divine_soldier", new DivineSoldierGoddessRace());
            helper.register("lance_corporal", new LanceCorporalGoddessRace());
            helper.register("archangel", new ArchangelGoddessRace());

            helper.register("wingless_goddess", new WinglessGoddessRace());
            helper.register("nameless_goddess", new NamelessGoddessRace());
            helper.register("brother_of_chaos", new BrotherOfChaosGoddessRace());

            // This registers under "goddess_princess", the same path as GODDESS_PRINCESS, not
            // under a name built from PrincessOfGoddessRace.
            helper.register("goddess_princess", new PrincessOfGoddessRace());
            // DaughterOfLightGodddessRace is used with its class name exactly as declared. The id,
            // "daughter_of_light", comes from the string, so the class spelling has no effect on
            // it.
            helper.register("daughter_of_light", new DaughterOfLightGodddessRace());
            helper.register("accursed_goddess", new AccursedGoddessRace());
            // The path "supreme_diety" is the same text held by SUPREME_BEING, which is how that
            // constant finds SupremeBeingRace.
            helper.register("supreme_diety", new SupremeBeingRace());

            helper.register("axolotl", new AxolotlRace());
            helper.register("axolotl_knight", new AxolotlKnight());

            // Grand is registered before arch here, the reverse of the constant order; each still
            // gets its own id.
            helper.register("grand_axolotl_knight", new GrandAxolotlKnight());
            helper.register("arch_axolotl_knight", new ArchAxolotlKnight());
            // The short path "emperor_knight" matches EMPEROR_AXOLOTL_KNIGHT, and this block
            // registers nothing under "emperor_axolotl_knight".
            helper.register("emperor_knight", new EmperorAxolotlKnight());

            helper.register("axolotl_steel_spirit_dragon", new AxolotlSteelSpiritDragon());

            // HellRizerRace is registered here, apart from the demon group, under "hell_rizer",
            // the path HELL_RIZER holds.
            helper.register("hell_rizer", new HellRizerRace());

            // BodyDoubleRace and the three Manas package races follow; each path equals the
            // matching constant's text, such as "einherjar" for EINHERJAR.
            helper.register("body_double", new BodyDoubleRace());
            helper.register("parallel_existence", new ParallelExistenceRace());
            helper.register("einherjar", new EinherjarRace());
            helper.register("manas", new ManasRace());



            // Each dragon line registers its base form and its evolved forms as separate,
            // independent ids. The package nesting (ShadowDragon, AbyssDragon, DestructionDragon)
            // adds nothing to the path.
            helper.register("fiend_drake", new FiendDrakeRace());
            helper.register("dread_wyvern", new DreadWyvernRace());
            helper.register("abyss_scourge", new AbyssScourgeRace());

            helper.register("lesser_shadow_dragon", new LesserShadowDragonRace());
            helper.register("greater_shadow_dragon", new GreaterShadowDragonRace());
            helper.register("tyrant_shadow_dragon", new TyrantShadowDragonRace());

            helper.register("abyss_wing", new AbyssWingRace());
            helper.register("infernal_wing", new InfernalWingRace());
            helper.register("burning_emperor_dragon", new BurningEmperorDragonRace());

            helper.register("shatter_dragon", new ShatterDragonRace());
            helper.register("fracture_dragon", new FractureDragonRace());
            helper.register("ruin_dragon", new RuinDragonRace());

            // WeaponRace takes the bare path "weapon", the value of SOUL_WEAPON; no other race
            // here is registered under a "weapon"-like path.
            helper.register("weapon", new WeaponRace());

            // "mesiter" here must stay letter for letter the same as MEISTER's path, or that
            // constant stops naming MeisterRace.
            helper.register("mesiter", new MeisterRace());
            helper.register("soul_witch", new SoulWitchRace());
            helper.register("death_meister", new DeathMeisterRace());

            // These paths carry no race-specific prefix. Since a path can be taken only once in
            // this namespace, a later race cannot reuse a bare colour word such as "noir".
            helper.register("bleu", new PrimordialBleu());
            // Blanc comes after bleu here, the reverse of the constant order. The two are separate
            // ids, so their order does not matter.
            helper.register("blanc", new PrimordialBlanc());
            helper.register("jaune", new PrimordialJaune());
            helper.register("noir", new PrimordialNoir());
            helper.register("rouge", new PrimordialRouge());
            helper.register("vert", new PrimordialVert());
            helper.register("violet", new PrimordialViolet());

            // These are plain single words with no prefix, so each one is claimed for this
            // namespace in the race registry and cannot be given to another race.
            helper.register("control", new AngelControl());
            helper.register("domination", new AngelDomination());
            helper.register("glory", new AngelGlory());
            helper.register("heaven", new AngelHeaven());
            helper.register("judgement", new AngelJudgement());
            helper.register("rigor", new AngelRigor());
            helper.register("salvation", new AngelSalvation());

            // SageBeastRace is imported from a package of the same name and takes the plain path
            // "sage_beast".
            helper.register("sage_beast", new SageBeastRace());
            helper.register("dark_sage_beast", new DarkSageBeast());
            helper.register("saint_sage_beast", new SaintSageBeast());
            helper.register("calamity_sage_beast", new CalamitySageBeast());

            // ShadowedBeastSage is registered under "shadowed_sage_beast", so the class's word
            // order does not carry into the id.
            helper.register("shadowed_sage_beast", new ShadowedBeastSage());
            helper.register("black_hearted_sage_beast", new BlackHeartedSageBeast());
            // The path is "lion_demon_sage_beast", matching LION_DEMON_SAGE; the class name
            // DemonBeastSageKing plays no part in the id.
            helper.register("lion_demon_sage_beast", new DemonBeastSageKing());

            helper.register("enlightened_sage_beast", new EnlightenedSageBeast());
            helper.register("flame_keeper_sage_beast",new FlameKeeperGoatSage());
            // The path is "holy_goat_sage_beast", matching HOLY_GOAT_SAGE, though the class is
            // DivineGoatSage.
            helper.register("holy_goat_sage_beast",new DivineGoatSage());

            // MonkeyKingCalamity's path "monkey_king_calamity" lacks the "_sage_beast" ending its
            // two siblings use.
            helper.register("trickster_sage_beast",new TricksterSageBeast());
            helper.register("chaos_born_sage_beast",new ChaosBornSage());
            helper.register("monkey_king_calamity",new MonkeyKingCalamity());

            // OtsutsukiRace goes in under "outskirt", the value of OTSUTSUKI; the class name
            // contributes nothing to the id.
            helper.register("outskirt", new OtsutsukiRace());

            // The nine Hybrid classes take "hybrid_*" paths, and the nine Oni classes take the
            // "elemental_soul_*" paths. So the ELEMENTAL_SOUL_* constants name the Oni line, not
            // the classes whose names start with ElementalSoul...Hybrid. Look-ups go by path,
            // never by class name.
            helper.register("hybrid_battle", new ElementalSoulBattleHybridRace());
            // The hybrid calls run in alphabetical element order, battle to wind. Reordering them
            // leaves every id the same.
            helper.register("hybrid_darkness", new ElementalSoulDarknessHybridRace());
            helper.register("hybrid_earth", new ElementalSoulEarthHybridRace());
            helper.register("hybrid_fantasy", new ElementalSoulFantasyHybridRace());
            helper.register("hybrid_flame", new ElementalSoulFlameHybridRace());
            helper.register("hybrid_light", new ElementalSoulLightHybridRace());
            helper.register("hybrid_space", new ElementalSoulSpaceHybridRace());
            helper.register("hybrid_water", new ElementalSoulWaterHybridRace());
            helper.register("hybrid_wind", new ElementalSoulWindHybridRace());

            // The oni calls follow the same element order. ElementalSoulBattleOniRace, for
            // example, becomes trnightmare:elemental_soul_battle.
            helper.register("elemental_soul_battle", new ElementalSoulBattleOniRace());
            helper.register("elemental_soul_darkness", new ElementalSoulDarknessOniRace());
            helper.register("elemental_soul_earth", new ElementalSoulEarthOniRace());
            helper.register("elemental_soul_fantasy", new ElementalSoulFantasyOniRace());
            helper.register("elemental_soul_flame", new ElementalSoulFlameOniRace());
            helper.register("elemental_soul_light", new ElementalSoulLightOniRace());
            helper.register("elemental_soul_space", new ElementalSoulSpaceOniRace());
            helper.register("elemental_soul_water", new ElementalSoulWaterOniRace());
            helper.register("elemental_soul_wind", new ElementalSoulWindOniRace());

            // ElementalHybridRace and ElementalSoulOniRace get the element-free paths
            // "elemental_hybrid" and "elemental_oni". Each is a separate entry from the nine
            // element forms of its line.
            helper.register("elemental_hybrid", new ElementalHybridRace());
            helper.register("elemental_oni", new ElementalSoulOniRace());


            // These six extended races each take a path written as lowercase words joined by
            // underscores, matching the constants declared for them.
            helper.register("god_vampire", new GodVampireRace());
            helper.register("imitation_slime", new ImitationSlimeRace());
            helper.register("mirror_demonoid", new MirrorDemonoidRace());
            helper.register("death_god", new DeathGodRace());
            helper.register("grim_reaper", new GrimReaperRace());
            helper.register("diable_chevaliers", new DiableChevaliersRace());

            // DevilGodRace comes from the demonextraline package, as DiableChevaliersRace does,
            // but the id is the flat trnightmare:devil_god.
            helper.register("devil_god",new DevilGodRace());

            // The id is "true_vampire" even though the class is LordOfDarknessRace.
            // LORD_OF_DARKNESS holds the same path, so code and data refer to this race as
            // trnightmare:true_vampire.
            helper.register("true_vampire",new LordOfDarknessRace());
            helper.register("chaos_elf",new ChaosElfRace());
            // TrueDwarfRace and TrueElfRace use "true_dwarf" and "true_elf", which sit beside
            // "true_vampire" in the same "true_" group of ids.
            helper.register("true_dwarf", new TrueDwarfRace());
            helper.register("true_elf", new TrueElfRace());

            helper.register("true_fish", new TrueFishRace());
            helper.register("true_oni", new TrueOniRace());

            // The four harpy races are registered in the same order as their constants: lesser,
            // high, knight, divine.
            helper.register("lesser_harpy", new LesserHarpyRace());
            helper.register("high_harpy", new HighHarpyRace());
            helper.register("harpy_knight", new HarpyKnightRace());
            helper.register("divine_harpy", new DivineHarpyRace());

            // Paths are flat and carry no package segment. Classes from the giant, titanrace and
            // fourarmrace packages share one id space here, and "giant" (GiantRace) is separate
            // from the "giant_*" paths of the giant clan above.
            helper.register("giant", new GiantRace());
            helper.register("greater_giant", new GreaterGiantRace());
            helper.register("titan", new TitanRace());
            helper.register("greater_titan", new GreaterTitanRace());
            helper.register("divine_titan", new DivineTitanRace());
            helper.register("four_armed_giant", new FourArmedGiantRace());
            helper.register("ancestral_giant", new AncestralGiantRace());
            helper.register("divine_giant", new DivineGiantRace());

            // Ids are lowercase whatever the class capitalisation, so DarkApeWolfOniRace registers
            // as "dark_apewolf_oni", the same text as DARK_APEWOLF_ONI.
            helper.register("apewolf", new ApewolfRace());
            // ApewolfOniRace becomes trnightmare:apewolf_oni, built on the one-word "apewolf"
            // prefix of the base race.
            helper.register("apewolf_oni", new ApewolfOniRace());
            helper.register("dark_apewolf_oni", new DarkApeWolfOniRace());


            // EnrokiRace and DivineEnrokiRace come from the enroki package, which also holds the
            // apewolf classes above, yet the two groups share no prefix.
            helper.register("enroki", new EnrokiRace());
            helper.register("divine_enroki", new DivineEnrokiRace());

            // The four vivid elf forms each get their own id; trnightmare:saint_vivid_elf, for
            // example, names SaintVividElfRace.
            helper.register("vivid_elf", new VividElfRace());
            helper.register("enlightened_vivid_elf", new EnlightenedVividElfRace());
            helper.register("saint_vivid_elf", new SaintVividElfRace());
            helper.register("divine_vivid_elf", new DivineVividElfRace());


            helper.register("pitch_elf", new PitchElfRace());
            // The path is "ignorant_pitch", the short text held by IGNORANT_PITCH_ELF, not a name
            // built from IgnorantPitchElfRace.
            helper.register("ignorant_pitch", new IgnorantPitchElfRace());

            // DevilPitchElfRace and VilePitchElfRace keep the full "_pitch_elf" ending, matching
            // DEVIL_PITCH_ELF and VILE_PITCH_ELF.
            helper.register("devil_pitch_elf", new DevilPitchElfRace());
            helper.register("vile_pitch_elf", new VilePitchElfRace());

        });

    }

    /**
     * Only TensuraPotions.registry is attached to the given bus here. The races above register
     * through the annotated subscriber, so they do not depend on this call or on the bus passed to
     * it.
     */
    public static void init(IEventBus eventBus) {
        // Calling this static method first initialises the class if it has not been initialised
        // yet, which builds every ResourceLocation constant above. A constant with an invalid path
        // would make this call fail before the potion registry is reached.
        TensuraPotions.registry.register(eventBus);
    }

}
