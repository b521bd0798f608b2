/*
 * Sets up one ManasCore skill registration per public static field, all queued into a single
 * private DeferredRegister under the "trnightmare" namespace and later handed to the mod event bus
 * through init. Java runs these static initializers top to bottom the first time the class is
 * touched, so every register call has finished before init's body runs. init must still be called
 * before the skill registry event fires, or none of these entries are created. After that event
 * each holder is bound to the instance its supplier built, and entries() gives the same holders
 * back for iteration.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.magic.FissionBreakMagic;
import com.github.ixrotro.trnightmare.ability.skill.laguna.CriticalBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.DarkBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.DurabilitySkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.EarthBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.FireBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.FoodLoverSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.FortitudeBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.GatheringSpiritsBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.HolyBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.InsensitivitySkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.JudgementBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.LakesBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.LightBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.PhoenixSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.SandplayBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.SheddingBloodBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.SkyEnjoyerSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.SwordSaintSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.TimeBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.UnarmedCombatBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.WaterBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.WindBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.WindEvasionSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.WindReadingSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.AccelerationSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.AcceleratorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.AlchemistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ArelkosSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ArjunaASkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.BabylonSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.BasquiasSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.BestiaLustitiaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.BoundlessSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.CadenceSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.CarnationSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.CessationSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChangingStarSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChaosSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChastiefolSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChromasSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.CoffinOfDarknessSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.CreationSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.CrownOfDichotomySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.CultistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DarrenheartSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DealMakerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeciphererSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DelivererSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DelugeSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DevilHostSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DiceDiceDice;
import com.github.ixrotro.trnightmare.ability.skill.unique.DivideSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DivineLightningSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DominatorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DracoSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElegySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElementalistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.EndingSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ForestGuardianSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.FreezingFlameSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.GiftSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.GloriousSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.HandlerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.HuntressSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ImaginatorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ImitatorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.InfinitySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.InvestigatorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LemegetonSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LordOfMagewolvesSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LostFromLightSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LoveLocomotiveSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LunaticSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.MelancholySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.MeltdownerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.NemesisSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.PacifismSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.PatienceSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.PietySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.PlantSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.PossessorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ProcessorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ProjectionSorcerySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.PureHeart;
import com.github.ixrotro.trnightmare.ability.skill.unique.ReprisalSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.RobotnicSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.RulerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SaintSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ScavengerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SentientBeingSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SermonOfSwordsSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SleighBeggySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SnatchSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SoulShrineSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SpatialAnomaly;
import com.github.ixrotro.trnightmare.ability.skill.unique.StasisSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.StealerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.StripesSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SummonerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SunWheelSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.SunshineSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TempterSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TheWardenSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TimeTravelerSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TruthSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TuskSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TyrantSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.UltimateEyeSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.Umbra;
import com.github.ixrotro.trnightmare.ability.skill.unique.VainglorySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.VanitySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.VentriloquistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.WitchesEnvySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.WitchsGluttonySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.WitchsGreedSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.WoeSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ZinthosSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentFaithSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentLoveSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentPuritySkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentReposeSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentReticenceSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentSelflessnessSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.concerto.ConcertoSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.FlameAlchemistSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.host.HostSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.trace.TraceSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.triskelion.TriskelionSkill;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.BaraBaraSkill;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.GomuGomuSkill;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.GuraGuraSkill;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.KageKageSkill;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.MeraMeraSkill;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.OpeOpeSkill;
import com.github.ixrotro.trnightmare.feature.devilfruit.power.SeiryuSkill;
import com.github.ixrotro.trnightmare.main.uniques.DarkPassengerSkill;
import com.github.ixrotro.trnightmare.main.uniques.FallenOneSkill;
import com.github.ixrotro.trnightmare.main.uniques.FlameDragonSkill;
import com.github.ixrotro.trnightmare.main.uniques.GlitcherSkill;
import com.github.ixrotro.trnightmare.main.uniques.JudicatorSkill;
import com.github.ixrotro.trnightmare.main.uniques.MadKnight;
import com.github.ixrotro.trnightmare.main.uniques.RigorSkill;
import com.github.ixrotro.trnightmare.main.uniques.SculkGreedSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * This class holds the deferred registrations for the mod's unique, blessing and fruit skills.
 * Each public field is a holder that resolves to its skill only after init has attached the
 * register to the mod bus and the registry event has run.
 */
public class UniqueSkills {
    /**
     * All entries below go into the ManasCore skill registry under the "trnightmare" namespace.
     * Each id must be unique within this register, because a repeated name passed to register is
     * rejected when the class loads. SKILLS is private, so other classes reach these skills only
     * through the public holders or entries().
     */
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    /**
     * Each supplier runs during the registry event, not at class load, so skill constructors must
     * not rely on anything that exists only after registration. The holder is the way to reach the
     * instance afterwards.
     */
    public static final DeferredHolder<ManasSkill, HuntressSkill> HUNTRESS = SKILLS.register("huntress", HuntressSkill::new);
    /**
     * The second type parameter is the concrete class, so SERMON_OF_SWORDS.get() returns a
     * SermonOfSwordsSkill with no cast. The first keeps the holder typed against the ManasSkill
     * registry that SKILLS was created for.
     */
    public static final DeferredHolder<ManasSkill, SermonOfSwordsSkill> SERMON_OF_SWORDS = SKILLS.register("sermon_of_swords", SermonOfSwordsSkill::new);
    /**
     * The id must be a valid resource location path: lowercase letters, digits, underscore,
     * hyphen, dot and slash. A path such as "Chaos" makes register throw while the class
     * initializes, and that failure takes every other entry in this class down with it.
     */
    public static final DeferredHolder<ManasSkill, ChaosSkill> CHAOS = SKILLS.register("chaos", ChaosSkill::new);
    /**
     * Multiword ids use underscores and match the field name in lower case. Keeping that pairing
     * lets a maintainer go straight from an id seen elsewhere to the holder that owns it.
     */
    public static final DeferredHolder<ManasSkill, CoffinOfDarknessSkill> COFFIN_OF_DARKNESS = SKILLS.register("coffin_of_darkness", CoffinOfDarknessSkill::new);
    /**
     * register only records the name and the supplier; InfinitySkill's constructor is not invoked
     * here. A failure inside that constructor therefore shows up during the registry event, not
     * when UniqueSkills loads.
     */
    public static final DeferredHolder<ManasSkill, InfinitySkill> INFINITY = SKILLS.register("infinity", InfinitySkill::new);
    /**
     * Holders are compared by their registry key, so BOUNDLESS and INFINITY stay distinct even if
     * their skill classes were to share behaviour.
     */
    public static final DeferredHolder<ManasSkill, BoundlessSkill> BOUNDLESS = SKILLS.register("boundless", BoundlessSkill::new);
    public static final DeferredHolder<ManasSkill, SnatchSkill> SNATCH = SKILLS.register("snatch", SnatchSkill::new);
    public static final DeferredHolder<ManasSkill, SunshineSkill> SUNSHINE = SKILLS.register("sunshine", SunshineSkill::new);
    /**
     * Each constructor reference is a Supplier. The registry calls it once during the event, and
     * every later get() on IMAGINATOR returns that same instance rather than a new one.
     */
    public static final DeferredHolder<ManasSkill, ImaginatorSkill> IMAGINATOR = SKILLS.register("imaginator", ImaginatorSkill::new);
    public static final DeferredHolder<ManasSkill, ElementalistSkill> ELEMENTALIST = SKILLS.register("elementalist", ElementalistSkill::new);
    public static final DeferredHolder<ManasSkill, StasisSkill> STASIS = SKILLS.register("stasis", StasisSkill::new);
    public static final DeferredHolder<ManasSkill, CadenceSkill> CADENCE = SKILLS.register("cadence", CadenceSkill::new);
    public static final DeferredHolder<ManasSkill, ProjectionSorcerySkill> PROJECTION_SORCERY = SKILLS.register("projection_sorcery", ProjectionSorcerySkill::new);
    public static final DeferredHolder<ManasSkill, ElegySkill> ELEGY = SKILLS.register("elegy", ElegySkill::new);
    public static final DeferredHolder<ManasSkill, SentientBeingSkill> SENTIENT_BEING = SKILLS.register("sentient_being", SentientBeingSkill::new);
    public static final DeferredHolder<ManasSkill, RulerSkill> RULER = SKILLS.register("ruler", RulerSkill::new);
    /**
     * The field order here is the order in which entries are queued into SKILLS. Moving a line
     * changes that order but not any id.
     */
    public static final DeferredHolder<ManasSkill, SummonerSkill> SUMMONER = SKILLS.register("summoner", SummonerSkill::new);
    public static final DeferredHolder<ManasSkill, StealerSkill> STEALER = SKILLS.register("stealer", StealerSkill::new);
    public static final DeferredHolder<ManasSkill, CarnationSkill> CARNATION = SKILLS.register("carnation", CarnationSkill::new);
    public static final DeferredHolder<ManasSkill, CreationSkill> CREATION = SKILLS.register("creation", CreationSkill::new);
    /**
     * TriskelionSkill, TraceSkill and ConcertoSkill are imported from their own subpackages under
     * skill.unique. The registry ignores packages, so only the id string has to stay unique.
     */
    public static final DeferredHolder<ManasSkill, TriskelionSkill> TRISKELION = SKILLS.register("triskelion", TriskelionSkill::new);
    public static final DeferredHolder<ManasSkill, TraceSkill> TRACE = SKILLS.register("trace", TraceSkill::new);
    public static final DeferredHolder<ManasSkill, ConcertoSkill> CONCERTO = SKILLS.register("concerto", ConcertoSkill::new);
    public static final DeferredHolder<ManasSkill, GiftSkill> GIFT = SKILLS.register("gift", GiftSkill::new);
    /**
     * A holder such as SAINT can be stored in a static field and passed around before the event.
     * Only calling get() on it has to wait until the registry event has bound it.
     */
    public static final DeferredHolder<ManasSkill, SaintSkill> SAINT = SKILLS.register("saint", SaintSkill::new);
    public static final DeferredHolder<ManasSkill, InvestigatorSkill> INVESTIGATOR = SKILLS.register("investigator", InvestigatorSkill::new);
    public static final DeferredHolder<ManasSkill, ScavengerSkill> SCAVENGER = SKILLS.register("scavenger", ScavengerSkill::new);
    /**
     * The laguna-package skills start here, in the same SKILLS register as the unique skills.
     * Their ids therefore share one namespace with every other entry in this class, and ARELKOS on
     * the next line shows that grouping is by position only.
     */
    public static final DeferredHolder<ManasSkill, DarkBlessingSkill> DARK_BLESSING = SKILLS.register("dark_blessing", DarkBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, ArelkosSkill> ARELKOS = SKILLS.register("arelkos", ArelkosSkill::new);
    /**
     * "durability" has no "_blessing" suffix, unlike most of its neighbours. Lookups must use the
     * exact string written here, because the registry does no matching on suffixes.
     */
    public static final DeferredHolder<ManasSkill, DurabilitySkill> DURABILITY = SKILLS.register("durability", DurabilitySkill::new);
    public static final DeferredHolder<ManasSkill, EarthBlessingSkill> EARTH_BLESSING = SKILLS.register("earth_blessing", EarthBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, FireBlessingSkill> FIRE_BLESSING = SKILLS.register("fire_blessing", FireBlessingSkill::new);
    /**
     * Like "durability", "food_lover" and "sky_enjoyer" further down are laguna-package skills
     * whose ids carry no "_blessing" suffix.
     */
    public static final DeferredHolder<ManasSkill, FoodLoverSkill> FOOD_LOVER = SKILLS.register("food_lover", FoodLoverSkill::new);
    /**
     * A long id such as "gathering_spirits_blessing" is still one path segment. The namespace
     * "trnightmare" is added by SKILLS, so the full key becomes
     * trnightmare:gathering_spirits_blessing.
     */
    public static final DeferredHolder<ManasSkill, GatheringSpiritsBlessingSkill> GATHERING_SPIRITS_BLESSING = SKILLS.register("gathering_spirits_blessing", GatheringSpiritsBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, CriticalBlessingSkill> CRITICAL_BLESSING = SKILLS.register("critical_blessing", CriticalBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, HolyBlessingSkill> HOLY_BLESSING = SKILLS.register("holy_blessing", HolyBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, JudgementBlessingSkill> JUDGEMENT_BLESSING = SKILLS.register("judgement_blessing", JudgementBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, LakesBlessingSkill> LAKES_BLESSING = SKILLS.register("lakes_blessing", LakesBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, LightBlessingSkill> LIGHT_BLESSING = SKILLS.register("light_blessing", LightBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, SandplayBlessingSkill> SANDPLAY_BLESSING = SKILLS.register("sandplay_blessing", SandplayBlessingSkill::new);
    /**
     * The "shedding_blood_blessing" id puts "blessing" last, as the class name does, so the id can
     * be read off the class name.
     */
    public static final DeferredHolder<ManasSkill, SheddingBloodBlessingSkill> SHEDDING_BLOOD_BLESSING = SKILLS.register("shedding_blood_blessing", SheddingBloodBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, SkyEnjoyerSkill> SKY_ENJOYER = SKILLS.register("sky_enjoyer", SkyEnjoyerSkill::new);
    public static final DeferredHolder<ManasSkill, TimeBlessingSkill> TIME_BLESSING = SKILLS.register("time_blessing", TimeBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, UnarmedCombatBlessingSkill> UNARMED_COMBAT_BLESSING = SKILLS.register("unarmed_combat_blessing", UnarmedCombatBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, WaterBlessingSkill> WATER_BLESSING = SKILLS.register("water_blessing", WaterBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, WindBlessingSkill> WIND_BLESSING = SKILLS.register("wind_blessing", WindBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, FortitudeBlessingSkill> FORTITUDE_BLESSING = SKILLS.register("fortitude_blessing", FortitudeBlessingSkill::new);
    /**
     * WIND_EVASION and WIND_READING below differ from WIND_BLESSING only after the "wind_" prefix.
     * Each keeps a separate class and its own holder.
     */
    public static final DeferredHolder<ManasSkill, WindEvasionSkill> WIND_EVASION = SKILLS.register("wind_evasion", WindEvasionSkill::new);
    public static final DeferredHolder<ManasSkill, WindReadingSkill> WIND_READING = SKILLS.register("wind_reading", WindReadingSkill::new);
    public static final DeferredHolder<ManasSkill, SwordSaintSkill> SWORD_SAINT = SKILLS.register("sword_saint", SwordSaintSkill::new);
    /**
     * PHOENIX is the last consecutive laguna-package entry, but INSENSE after the comment block is
     * imported from the same package.
     */
    public static final DeferredHolder<ManasSkill, PhoenixSkill> PHOENIX = SKILLS.register("phoenix", PhoenixSkill::new);
    /**
     * The field name and the id differ here. The registry keys on the string "insensitivity", so
     * renaming the field is harmless, but changing the string changes the skill's identity.
     */
    public static final DeferredHolder<ManasSkill, InsensitivitySkill> INSENSE = SKILLS.register("insensitivity", InsensitivitySkill::new);
    /**
     * STRIPES returns to the skill.unique package. From here on the fields mostly mirror their
     * class names, with the exceptions noted where they occur.
     */
    public static final DeferredHolder<ManasSkill, StripesSkill> STRIPES = SKILLS.register("stripes", StripesSkill::new);
    public static final DeferredHolder<ManasSkill, LemegetonSkill> LEMEGETON = SKILLS.register("lemegeton", LemegetonSkill::new);
    /**
     * "ending" lives in this skill registry, while the item ids "ending_sealed_sword" and
     * "ending_unsealed_sword" in NightmareTools live in the item registry. Keys are unique per
     * registry, so the two kinds of id cannot clash.
     */
    public static final DeferredHolder<ManasSkill, EndingSkill> ENDING = SKILLS.register("ending", EndingSkill::new);
    public static final DeferredHolder<ManasSkill, ProcessorSkill> PROCESSOR = SKILLS.register("processor", ProcessorSkill::new);
    public static final DeferredHolder<ManasSkill, DelugeSkill> DELUGE = SKILLS.register("deluge", DelugeSkill::new);
    /**
     * The field SOUL_SHRINE is the lowercase id "soul_shrine" in upper case, the same pattern most
     * entries here follow.
     */
    public static final DeferredHolder<ManasSkill, SoulShrineSkill> SOUL_SHRINE = SKILLS.register("soul_shrine", SoulShrineSkill::new);
    public static final DeferredHolder<ManasSkill, RobotnicSkill> ROBOTNIC = SKILLS.register("robotnic", RobotnicSkill::new);
    public static final DeferredHolder<ManasSkill, HandlerSkill> HANDLER = SKILLS.register("handler", HandlerSkill::new);
    public static final DeferredHolder<ManasSkill, GloriousSkill> GLORIOUS = SKILLS.register("glorious", GloriousSkill::new);
    public static final DeferredHolder<ManasSkill, WitchesEnvySkill> WITCHES_ENVY = SKILLS.register("witches_envy", WitchesEnvySkill::new);
    /**
     * The id string is what gets registered, and it is independent of the class name. The ids here
     * and on the next line follow the field names rather than the class names.
     */
    public static final DeferredHolder<ManasSkill, WitchsGreedSkill> WITCHES_GREED = SKILLS.register("witches_greed", WitchsGreedSkill::new);
    /**
     * Like WITCHES_GREED above it, this holder's id and field name spell "witches" while the class
     * name spells "Witchs".
     */
    public static final DeferredHolder<ManasSkill, WitchsGluttonySkill> WITCHES_GLUTTONY = SKILLS.register("witches_gluttony", WitchsGluttonySkill::new);
    public static final DeferredHolder<ManasSkill, LordOfMagewolvesSkill> LORD_OF_MAGEWOLVES = SKILLS.register("lord_of_magewolves", LordOfMagewolvesSkill::new);
    public static final DeferredHolder<ManasSkill, DominatorSkill> DOMINATOR = SKILLS.register("dominator", DominatorSkill::new);
    /**
     * TIME_TRAVELER is a unique-package skill and is unrelated by class to TIME_BLESSING above.
     * The shared word "time" means nothing to the registry.
     */
    public static final DeferredHolder<ManasSkill, TimeTravelerSkill> TIME_TRAVELER = SKILLS.register("time_traveler", TimeTravelerSkill::new);
    public static final DeferredHolder<ManasSkill, CessationSkill> CESSATION = SKILLS.register("cessation", CessationSkill::new);
    public static final DeferredHolder<ManasSkill, DivideSkill> DIVIDE = SKILLS.register("divide", DivideSkill::new);
    /**
     * ACCELERATION and the ACCELERATOR entry further down are separate classes and ids. Where only
     * a ManasSkill holder is expected, passing the wrong one still compiles, so check the id when
     * wiring them.
     */
    public static final DeferredHolder<ManasSkill, AccelerationSkill> ACCELERATION = SKILLS.register("acceleration", AccelerationSkill::new);
    public static final DeferredHolder<ManasSkill, EndorseSkill> ENDORSE = SKILLS.register("endorse", EndorseSkill::new);
    /**
     * The underscore in "freezing_flame" matches the split in the class name FreezingFlameSkill.
     */
    public static final DeferredHolder<ManasSkill, FreezingFlameSkill> FREEZING_FLAME = SKILLS.register("freezing_flame", FreezingFlameSkill::new);
    public static final DeferredHolder<ManasSkill, SunWheelSkill> SUN_WHEEL = SKILLS.register("sun_wheel", SunWheelSkill::new);
    public static final DeferredHolder<ManasSkill, BestiaLustitiaSkill> BESTIA_LUSTITIA = SKILLS.register("bestia_lustitia", BestiaLustitiaSkill::new);
    public static final DeferredHolder<ManasSkill, TempterSkill> TEMPTER = SKILLS.register("tempter", TempterSkill::new);
    /**
     * DESIGNER and MANUFACTURER on the next line are independent entries. Nothing in this class
     * links one to the other.
     */
    public static final DeferredHolder<ManasSkill, DesignerSkill> DESIGNER = SKILLS.register("designer", DesignerSkill::new);
    public static final DeferredHolder<ManasSkill, ManufacturerSkill> MANUFACTURER = SKILLS.register("manufacturer", ManufacturerSkill::new);
    public static final DeferredHolder<ManasSkill, BreakerSkill> BREAKER = SKILLS.register("breaker", BreakerSkill::new);
    public static final DeferredHolder<ManasSkill, DeadlyPoisonSkill> DEADLY_POISON = SKILLS.register("deadly_poison", DeadlyPoisonSkill::new);
    public static final DeferredHolder<ManasSkill, LunaticSkill> LUNATIC = SKILLS.register("lunatic", LunaticSkill::new);
    public static final DeferredHolder<ManasSkill, CultistSkill> CULTIST = SKILLS.register("cultist", CultistSkill::new);
    public static final DeferredHolder<ManasSkill, ImitatorSkill> IMITATOR = SKILLS.register("imitator", ImitatorSkill::new);
    /**
     * BABYLON, like every field here, is final. Reassigning it is impossible, and the holder it
     * points to is bound in place by the registry event.
     */
    public static final DeferredHolder<ManasSkill, BabylonSkill> BABYLON = SKILLS.register("babylon", BabylonSkill::new);
    public static final DeferredHolder<ManasSkill, DomicileSkill> DOMICILE = SKILLS.register("domicile", DomicileSkill::new);
    public static final DeferredHolder<ManasSkill, TheWardenSkill> THE_WARDEN = SKILLS.register("the_warden", TheWardenSkill::new);
    public static final DeferredHolder<ManasSkill, DealMakerSkill> DEAL_MAKER = SKILLS.register("deal_maker", DealMakerSkill::new);
    /**
     * DEVIL_HOST and HOST are distinct ids. HostSkill comes from the host subpackage, while
     * DevilHostSkill sits directly in skill.unique.
     */
    public static final DeferredHolder<ManasSkill, DevilHostSkill> DEVIL_HOST = SKILLS.register("devil_host", DevilHostSkill::new);
    public static final DeferredHolder<ManasSkill, HostSkill> HOST = SKILLS.register("host", HostSkill::new);
    public static final DeferredHolder<ManasSkill, PlantSkill> PLANT = SKILLS.register("plant", PlantSkill::new);
    public static final DeferredHolder<ManasSkill, ChangingStarSkill> CHANGING_STAR = SKILLS.register("changing_star", ChangingStarSkill::new);
    public static final DeferredHolder<ManasSkill, ChastiefolSkill> CHASTIEFOL = SKILLS.register("chastiefol", ChastiefolSkill::new);
    /**
     * NightmareTools also registers an item with the path "darrenheart". This is a separate key in
     * a separate registry. Both classes name their field DARRENHEART, so code using static imports
     * from both needs to qualify one of them.
     */
    public static final DeferredHolder<ManasSkill, DarrenheartSkill> DARRENHEART = SKILLS.register("darrenheart", DarrenheartSkill::new);
    public static final DeferredHolder<ManasSkill, BasquiasSkill> BASQUIAS = SKILLS.register("basquias", BasquiasSkill::new);
    /**
     * PIETY, TRUTH, PACIFISM and PATIENCE use bare single-word ids. Any later entry has to avoid
     * these exact strings.
     */
    public static final DeferredHolder<ManasSkill, PietySkill> PIETY = SKILLS.register("piety", PietySkill::new);
    public static final DeferredHolder<ManasSkill, TruthSkill> TRUTH = SKILLS.register("truth", TruthSkill::new);
    public static final DeferredHolder<ManasSkill, PacifismSkill> PACIFISM = SKILLS.register("pacifism", PacifismSkill::new);
    public static final DeferredHolder<ManasSkill, PatienceSkill> PATIENCE = SKILLS.register("patience", PatienceSkill::new);
    /**
     * The six commandment skills drop the "Commandment" class prefix from both field and id.
     * "love" is therefore a full id of its own, separate from "love_locomotive" further down.
     */
    public static final DeferredHolder<ManasSkill, CommandmentLoveSkill> LOVE = SKILLS.register("love", CommandmentLoveSkill::new);
    public static final DeferredHolder<ManasSkill, CommandmentFaithSkill> FAITH = SKILLS.register("faith", CommandmentFaithSkill::new);
    public static final DeferredHolder<ManasSkill, CommandmentReticenceSkill> RETICENCE = SKILLS.register("reticence", CommandmentReticenceSkill::new);
    public static final DeferredHolder<ManasSkill, CommandmentReposeSkill> REPOSE = SKILLS.register("repose", CommandmentReposeSkill::new);
    public static final DeferredHolder<ManasSkill, CommandmentPuritySkill> PURITY = SKILLS.register("purity", CommandmentPuritySkill::new);
    /**
     * SELFLESSNESS ends the commandment group. It is queued straight after PURITY and has no other
     * link to it.
     */
    public static final DeferredHolder<ManasSkill, CommandmentSelflessnessSkill> SELFLESSNESS = SKILLS.register("selflessness", CommandmentSelflessnessSkill::new);
    /**
     * VANITY and VAINGLORY are separate classes under separate ids. Neither holder resolves to the
     * other's instance.
     */
    public static final DeferredHolder<ManasSkill, VanitySkill> VANITY = SKILLS.register("vanity", VanitySkill::new);
    public static final DeferredHolder<ManasSkill, VainglorySkill> VAINGLORY = SKILLS.register("vainglory", VainglorySkill::new);
    public static final DeferredHolder<ManasSkill, VentriloquistSkill> VENTRILOQUIST = SKILLS.register("ventriloquist", VentriloquistSkill::new);
    public static final DeferredHolder<ManasSkill, ForestGuardianSkill> FOREST_GUARDIAN = SKILLS.register("forest_guardian", ForestGuardianSkill::new);
    public static final DeferredHolder<ManasSkill, NemesisSkill> NEMESIS = SKILLS.register("nemesis", NemesisSkill::new);
    public static final DeferredHolder<ManasSkill, ReprisalSkill> REPRISAL = SKILLS.register("reprisal", ReprisalSkill::new);
    /**
     * "divine_lightning" and "electromaster" on the next line are independent entries. The
     * registry attaches no grouping to them.
     */
    public static final DeferredHolder<ManasSkill, DivineLightningSkill> DIVINE_LIGHTNING = SKILLS.register("divine_lightning", DivineLightningSkill::new);
    public static final DeferredHolder<ManasSkill, ElectromasterSkill> ELECTROMASTER = SKILLS.register("electromaster", ElectromasterSkill::new);
    public static final DeferredHolder<ManasSkill, KarmaSkill> KARMA = SKILLS.register("karma", KarmaSkill::new);
    public static final DeferredHolder<ManasSkill, ChromasSkill> CHROMAS = SKILLS.register("chromas", ChromasSkill::new);
    public static final DeferredHolder<ManasSkill, DelivererSkill> DELIVERER = SKILLS.register("deliverer", DelivererSkill::new);
    public static final DeferredHolder<ManasSkill, ZinthosSkill> ZINTHOS = SKILLS.register("zinthos", ZinthosSkill::new);
    /**
     * The id "sleigh_beggy" splits the class name SleighBeggySkill at its capital letter, as the
     * other multiword ids do.
     */
    public static final DeferredHolder<ManasSkill, SleighBeggySkill> SLEIGH_BEGGY = SKILLS.register("sleigh_beggy", SleighBeggySkill::new);
    public static final DeferredHolder<ManasSkill, WoeSkill> WOE = SKILLS.register("woe", WoeSkill::new);
    public static final DeferredHolder<ManasSkill, MelancholySkill> MELANCHOLY = SKILLS.register("melancholy", MelancholySkill::new);
    /**
     * SCULK_GREED and the entries that follow come from the main.uniques package, yet they go into
     * the same SKILLS register and namespace as the skill.unique classes.
     */
    public static final DeferredHolder<ManasSkill, SculkGreedSkill> SCULK_GREED = SKILLS.register("sculk_greed", SculkGreedSkill::new);
    public static final DeferredHolder<ManasSkill, GlitcherSkill> GLITCHER = SKILLS.register("glitcher", GlitcherSkill::new);
    public static final DeferredHolder<ManasSkill, DarkPassengerSkill> DARK_PASSENGER = SKILLS.register("dark_passenger", DarkPassengerSkill::new);
    /**
     * The id "crown" keeps only the first word of CrownOfDichotomySkill. Searches by the class
     * name will not find this string.
     */
    public static final DeferredHolder<ManasSkill, CrownOfDichotomySkill> CROWN = SKILLS.register("crown", CrownOfDichotomySkill::new);
    public static final DeferredHolder<ManasSkill, FlameDragonSkill> FLAME_DRAGON = SKILLS.register("flame_dragon", FlameDragonSkill::new);
    public static final DeferredHolder<ManasSkill, JudicatorSkill> JUDICATOR = SKILLS.register("judicator", JudicatorSkill::new);
    public static final DeferredHolder<ManasSkill, TyrantSkill> TYRANT = SKILLS.register("tyrant", TyrantSkill::new);
    public static final DeferredHolder<ManasSkill, LoveLocomotiveSkill> LOVE_LOCOMOTIVE = SKILLS.register("love_locomotive", LoveLocomotiveSkill::new);
    /**
     * The id "lost" likewise keeps only the first word of LostFromLightSkill.
     */
    public static final DeferredHolder<ManasSkill, LostFromLightSkill> LOST = SKILLS.register("lost", LostFromLightSkill::new);
    public static final DeferredHolder<ManasSkill, PossessorSkill> POSSESSOR = SKILLS.register("possessor", PossessorSkill::new);
    public static final DeferredHolder<ManasSkill, FallenOneSkill> FALLEN_ONE = SKILLS.register("fallen_one", FallenOneSkill::new);
    /**
     * The field and id "stray_archer" share nothing with the class name ArjunaASkill. Only this
     * line ties them together.
     */
    public static final DeferredHolder<ManasSkill, ArjunaASkill> STRAY_ARCHER = SKILLS.register("stray_archer", ArjunaASkill::new);
    public static final DeferredHolder<ManasSkill, UltimateEyeSkill> ULTIMATE_EYE = SKILLS.register("ultimate_eye", UltimateEyeSkill::new);
    public static final DeferredHolder<ManasSkill, RigorSkill> RIGOR = SKILLS.register("rigor", RigorSkill::new);
    /**
     * MadKnight, Umbra, PureHeart, SpatialAnomaly and DiceDiceDice lack the Skill suffix. The
     * constructor references compile only because each is a ManasSkill subtype, as the holder's
     * first type parameter requires.
     */
    public static final DeferredHolder<ManasSkill, MadKnight> MAD_KNIGHT = SKILLS.register("mad_knight", MadKnight::new);
    public static final DeferredHolder<ManasSkill, Umbra> UMBRA = SKILLS.register("umbra", Umbra::new);
    public static final DeferredHolder<ManasSkill, PureHeart> PURE_HEART = SKILLS.register("pure_heart", PureHeart::new);
    public static final DeferredHolder<ManasSkill, SpatialAnomaly> SPATIAL_ANOMALY = SKILLS.register("spatial_anomaly", SpatialAnomaly::new);
    public static final DeferredHolder<ManasSkill, DiceDiceDice> DICE_DICE_DICE = SKILLS.register("dice_dice_dice", DiceDiceDice::new);
    /**
     * FissionBreakMagic is imported from the ability.magic package but registered through this
     * same skill register. Its id shares the "trnightmare" namespace with the unique skills.
     */
    public static final DeferredHolder<ManasSkill, FissionBreakMagic> FISSION_BREAK = SKILLS.register("fission_break", FissionBreakMagic::new);
    /**
     * INVASION's id is the bare word "invasion". Any code that looks this skill up by key has to
     * use trnightmare:invasion exactly.
     */
    public static final DeferredHolder<ManasSkill, InvasionSkill> INVASION = SKILLS.register("invasion", InvasionSkill::new);
    public static final DeferredHolder<ManasSkill, DeciphererSkill> DECIPHERER = SKILLS.register("decipherer", DeciphererSkill::new);
    // Devil Fruits
    public static final DeferredHolder<ManasSkill, SeiryuSkill> UO_UO_SEIRYU_FRUIT = SKILLS.register("uo_uo_seiryu_fruit", SeiryuSkill::new);
    /**
     * The fruit ids end in "_fruit" while their classes end in "Skill". The suffix is part of the
     * registry path, so matching on these ids needs the full string.
     */
    public static final DeferredHolder<ManasSkill, OpeOpeSkill> OPE_OPE_FRUIT = SKILLS.register("ope_ope_fruit", OpeOpeSkill::new);
    /**
     * MERA_MERA_FRUIT, like OPE_OPE_FRUIT, uses a plain constructor reference because its class is
     * built without arguments.
     */
    public static final DeferredHolder<ManasSkill, MeraMeraSkill> MERA_MERA_FRUIT = SKILLS.register("mera_mera_fruit", MeraMeraSkill::new);
    /**
     * GomuGomuSkill takes a flag, so a lambda stands in for the constructor reference. This entry
     * builds the false variant under gomu_gomu_fruit.
     */
    public static final DeferredHolder<ManasSkill, GomuGomuSkill> GOMU_GOMU_FRUIT = SKILLS.register("gomu_gomu_fruit", () -> new GomuGomuSkill(false));
    /**
     * This is a second, separate GomuGomuSkill instance built with true under its own id. Both
     * holders share the GomuGomuSkill type, so code that needs to tell them apart has to compare
     * the holder or id, not the class.
     */
    public static final DeferredHolder<ManasSkill, GomuGomuSkill> NIKA_FRUIT = SKILLS.register("nika_fruit", () -> new GomuGomuSkill(true));
    /**
     * BARA_BARA_FRUIT, KAGE_KAGE_FRUIT and GURA_GURA_FRUIT follow the two GomuGomuSkill entries.
     * Each is a single instance of its own class.
     */
    public static final DeferredHolder<ManasSkill, BaraBaraSkill> BARA_BARA_FRUIT = SKILLS.register("bara_bara_fruit", BaraBaraSkill::new);
    public static final DeferredHolder<ManasSkill, KageKageSkill> KAGE_KAGE_FRUIT = SKILLS.register("kage_kage_fruit", KageKageSkill::new);
    public static final DeferredHolder<ManasSkill, GuraGuraSkill> GURA_GURA_FRUIT = SKILLS.register("gura_gura_fruit", GuraGuraSkill::new);
    /**
     * ACCELERATOR and the entries after it sit below the Devil Fruits comment but use no "_fruit"
     * suffix. That comment has no effect on registration.
     */
    public static final DeferredHolder<ManasSkill, AcceleratorSkill> ACCELERATOR = SKILLS.register("accelerator", AcceleratorSkill::new);
    public static final DeferredHolder<ManasSkill, MeltdownerSkill> MELTDOWNER = SKILLS.register("meltdowner", MeltdownerSkill::new);
    public static final DeferredHolder<ManasSkill, TuskSkill> TUSK = SKILLS.register("tusk", TuskSkill::new);
    public static final DeferredHolder<ManasSkill, DracoSkill> DRACO = SKILLS.register("draco", DracoSkill::new);
    /**
     * ALCHEMIST and FLAME_ALCHEMIST are different classes; FlameAlchemistSkill comes from its own
     * flamealchemist subpackage. Their ids differ by the "flame_" prefix.
     */
    public static final DeferredHolder<ManasSkill, AlchemistSkill> ALCHEMIST = SKILLS.register("alchemist", AlchemistSkill::new);
    public static final DeferredHolder<ManasSkill, FlameAlchemistSkill> FLAME_ALCHEMIST = SKILLS.register("flame_alchemist", FlameAlchemistSkill::new);
    /**
     * The class is written with its fully qualified name because it is not among the imports. The
     * registration works like every other entry, under the id "vampirism_faction_wheel".
     */
    public static final DeferredHolder<ManasSkill, com.github.ixrotro.trnightmare.main.uniques.VampirismFactionWheelSkill> VAMPIRISM_FACTION_WHEEL = SKILLS.register("vampirism_faction_wheel", com.github.ixrotro.trnightmare.main.uniques.VampirismFactionWheelSkill::new);

    /**
     * This returns only what was queued through SKILLS. That is every field here, including all
     * entries listed after the Devil Fruits marker. It is meant for iterating the
     * registered skills, for example to build per-skill content, rather than for adding new ones.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> entries() {
        // This hands back the register's own collection of holders. Calling get() on any of them
        // before init's bus has fired the registry event fails, because the holders are not yet
        // bound.
        return SKILLS.getEntries();
    }

    /**
     * Pass the mod event bus once, during mod construction, before the skill registry event fires.
     * Calling this static method loads the class first, so every static field above has already
     * queued its entry by the time SKILLS is attached. A DeferredRegister can be attached to only
     * one bus, so a second call fails.
     */
    public static void init(IEventBus modEventBus) {
        // Only after this call does the registry event run the queued suppliers. Until then, every
        // holder in this class is unbound.
        SKILLS.register(modEventBus);
    }
}
