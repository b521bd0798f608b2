/*
 * Collects the mod's skills into one Forge DeferredRegister tied to the ManasCore skill registry
 * under the namespace "trnightmare", and exposes each skill as a typed RegistryObject handle.
 * Loading the class runs the static block, which queues each entry by name together with a
 * constructor supplier. init then attaches the register to the mod event bus, so Forge builds the
 * skills when the registry event fires. Other code reaches a skill through its public constant,
 * which resolves only after that event.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.battlewill.DivergenceFistSkill;
import com.github.ixrotro.trnightmare.main.laguna.DarkBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.DurabilitySkill;
import com.github.ixrotro.trnightmare.main.laguna.EarthBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.FireBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.FoodLoverSkill;
import com.github.ixrotro.trnightmare.main.laguna.LightBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.PhoenixSkill;
import com.github.ixrotro.trnightmare.main.laguna.SkyEnjoyerSkill;
import com.github.ixrotro.trnightmare.main.laguna.SwordSaintSkill;
import com.github.ixrotro.trnightmare.main.laguna.WaterBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.WindBlessingSkill;
import com.github.ixrotro.trnightmare.main.laguna.WindEvasionSkill;
import com.github.ixrotro.trnightmare.main.laguna.WindReadingSkill;
import com.github.ixrotro.trnightmare.main.magic.FissionBreakMagic;
import com.github.ixrotro.trnightmare.main.uniques.AccelerationSkill;
import com.github.ixrotro.trnightmare.main.uniques.AcceleratorSkill;
import com.github.ixrotro.trnightmare.main.uniques.ArjunaASkill;
import com.github.ixrotro.trnightmare.main.uniques.CadenceSkill;
import com.github.ixrotro.trnightmare.main.uniques.CessationSkill;
import com.github.ixrotro.trnightmare.main.uniques.CoffinOfDarknessSkill;
import com.github.ixrotro.trnightmare.main.uniques.CreationSkill;
import com.github.ixrotro.trnightmare.main.uniques.CrownOfDichotomySkill;
import com.github.ixrotro.trnightmare.main.uniques.CultistSkill;
import com.github.ixrotro.trnightmare.main.uniques.DarkPassengerSkill;
import com.github.ixrotro.trnightmare.main.uniques.DelugeSkill;
import com.github.ixrotro.trnightmare.main.uniques.DiceDiceDice;
import com.github.ixrotro.trnightmare.main.uniques.DisasterSkill;
import com.github.ixrotro.trnightmare.main.uniques.DivideSkill;
import com.github.ixrotro.trnightmare.main.uniques.DominatorSkill;
import com.github.ixrotro.trnightmare.main.uniques.ElegySkill;
import com.github.ixrotro.trnightmare.main.uniques.ElementalistSkill;
import com.github.ixrotro.trnightmare.main.uniques.FaithSkill;
import com.github.ixrotro.trnightmare.main.uniques.FallenOneSkill;
import com.github.ixrotro.trnightmare.main.uniques.FlameDragonSkill;
import com.github.ixrotro.trnightmare.main.uniques.GlitcherSkill;
import com.github.ixrotro.trnightmare.main.uniques.HarvesterSkill;
import com.github.ixrotro.trnightmare.main.uniques.HeavenlyKingSkill;
import com.github.ixrotro.trnightmare.main.uniques.HolyDemonicInversionSkill;
import com.github.ixrotro.trnightmare.main.uniques.InfinitySkill;
import com.github.ixrotro.trnightmare.main.uniques.InversionSkill;
import com.github.ixrotro.trnightmare.main.uniques.JudicatorSkill;
import com.github.ixrotro.trnightmare.main.uniques.KarmaSkill;
import com.github.ixrotro.trnightmare.main.uniques.LagunaSkill;
import com.github.ixrotro.trnightmare.main.uniques.LoreHunter;
import com.github.ixrotro.trnightmare.main.uniques.LostFromLightSkill;
import com.github.ixrotro.trnightmare.main.uniques.LoveLocomotiveSkill;
import com.github.ixrotro.trnightmare.main.uniques.LoveSkill;
import com.github.ixrotro.trnightmare.main.uniques.LunaticSkill;
import com.github.ixrotro.trnightmare.main.uniques.MadKnight;
import com.github.ixrotro.trnightmare.main.uniques.OverhaulSkill;
import com.github.ixrotro.trnightmare.main.uniques.PietySkill;
import com.github.ixrotro.trnightmare.main.uniques.PossessorSkill;
import com.github.ixrotro.trnightmare.main.uniques.PureHeart;
import com.github.ixrotro.trnightmare.main.uniques.PuritySkill;
import com.github.ixrotro.trnightmare.main.uniques.QuantumWielderSkill;
import com.github.ixrotro.trnightmare.main.uniques.ReticenceSkill;
import com.github.ixrotro.trnightmare.main.uniques.RigorSkill;
import com.github.ixrotro.trnightmare.main.uniques.ScavengerSkill;
import com.github.ixrotro.trnightmare.main.uniques.SculkGreedSkill;
import com.github.ixrotro.trnightmare.main.uniques.SelflessnessSkill;
import com.github.ixrotro.trnightmare.main.uniques.SnatchSkill;
import com.github.ixrotro.trnightmare.main.uniques.SpatialAnomaly;
import com.github.ixrotro.trnightmare.main.uniques.StasisSkill;
import com.github.ixrotro.trnightmare.main.uniques.SunshineSkill;
import com.github.ixrotro.trnightmare.main.uniques.TruthSkill;
import com.github.ixrotro.trnightmare.main.uniques.TyrantSkill;
import com.github.ixrotro.trnightmare.main.uniques.UltimateEyeSkill;
import com.github.ixrotro.trnightmare.main.uniques.UltimateShieldSkill;
import com.github.ixrotro.trnightmare.main.uniques.Umbra;
import com.github.ixrotro.trnightmare.main.uniques.VanishedSkill;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The annotation ties the class to the MOD bus for the "trnightmare" mod id. No method here
 * carries a subscribe annotation, so skill registration depends on init being called rather than
 * on this annotation.
 */
@Mod.EventBusSubscriber(modid="trnightmare", bus=Mod.EventBusSubscriber.Bus.MOD)
public class UniqueSkills {
    /**
     * The second argument is the namespace, so each name below becomes a resource location in it;
     * for example "accelerator" becomes trnightmare:accelerator. This declaration must stay above
     * the static block: Java runs static initializers in text order and rejects a simple-name use
     * of a static field before its declaration.
     */
    private static final DeferredRegister<ManasSkill> registry = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * All members are static. The empty constructor creates no state and plays no part in
     * registration.
     */
    public UniqueSkills() {
    }

    /**
     * Each constant is final and is assigned exactly once in the static block below, and Java's
     * definite-assignment check turns a missing or second assignment into a compile error. Until
     * the registry event fires, the handle holds only the id, so calling get() earlier fails. Use
     * these handles from code that runs after registration. The type parameter makes get() return
     * the concrete skill class without a cast.
     */
    public static final RegistryObject<AcceleratorSkill> ACCELERATOR;
    public static final RegistryObject<CoffinOfDarknessSkill> COFFIN_OF_DARKNESS;
    public static final RegistryObject<CreationSkill> CREATION;
    public static final RegistryObject<FaithSkill> FAITH;
    public static final RegistryObject<HeavenlyKingSkill> HEAVENLY_KING;
    public static final RegistryObject<InfinitySkill> INFINITY;
    public static final RegistryObject<LoveSkill> LOVE;
    public static final RegistryObject<PietySkill> PIETY;
    public static final RegistryObject<PuritySkill> PURITY;
    public static final RegistryObject<SculkGreedSkill> SCULK_GREED;
    public static final RegistryObject<SnatchSkill> SNATCH;
    public static final RegistryObject<SunshineSkill> SUNSHINE;
    public static final RegistryObject<TruthSkill> TRUTH;
    public static final RegistryObject<ReticenceSkill> RETICENCE;
    public static final RegistryObject<SelflessnessSkill> SELFLESSNESS;
    public static final RegistryObject<GlitcherSkill> GLITCHER;
    public static final RegistryObject<VanishedSkill> VANISHED;
    public static final RegistryObject<KarmaSkill> KARMA;
    public static final RegistryObject<DisasterSkill> DISASTER;
    public static final RegistryObject<QuantumWielderSkill> QUANTUM;
    public static final RegistryObject<DarkPassengerSkill> DARKPASSENGER;
    public static final RegistryObject<CrownOfDichotomySkill> CROWN;
    public static final RegistryObject<FlameDragonSkill> FLAME_DRAGON;
    public static final RegistryObject<ElementalistSkill> ELEMENTALIST;
    public static final RegistryObject<JudicatorSkill> JUDICATOR;
    public static final RegistryObject<TyrantSkill> TYRANT;
    public static final RegistryObject<StasisSkill> STASIS;
    public static final RegistryObject<CadenceSkill> CADENCE;
    public static final RegistryObject<AccelerationSkill> ACCELERATION;
    public static final RegistryObject<DivideSkill> DIVIDE;
    public static final RegistryObject<DelugeSkill> DELUGE;
    public static final RegistryObject<ElegySkill> ELEGY;
    public static final RegistryObject<OverhaulSkill> OVERHAUL;
    public static final RegistryObject<ScavengerSkill> SCAVENGER;
    public static final RegistryObject<LoveLocomotiveSkill> LOVE_LOCOMOTIVE;
    public static final RegistryObject<HarvesterSkill> HARVESTER;
    public static final RegistryObject<LostFromLightSkill> LOSTFROMLIGHT;
    public static final RegistryObject<PossessorSkill> POSSESSOR;
    public static final RegistryObject<CessationSkill> CESSATION;
    public static final RegistryObject<FallenOneSkill> FALLEN_ONE;
    public static final RegistryObject<ArjunaASkill> ARJUNA;
    public static final RegistryObject<UltimateShieldSkill> ULTIMATE_SHIELD;
    public static final RegistryObject<UltimateEyeSkill> ULTIMATE_EYE;
    public static final RegistryObject<DominatorSkill> DOMINATOR;
    public static final RegistryObject<InversionSkill> INVERSION;
    public static final RegistryObject<RigorSkill> RIGOR;
    public static final RegistryObject<HolyDemonicInversionSkill> HOLY_DEMONIC_INVERSION;
    public static final RegistryObject<CultistSkill> CULTIST;
    public static final RegistryObject<LunaticSkill> LUNATIC;
    public static final RegistryObject<LoreHunter> LOREHUNTER;
    public static final RegistryObject<MadKnight> KNIGHT;
    public static final RegistryObject<Umbra> UMBRA;
    public static final RegistryObject<PureHeart> PUREHEART;
    public static final RegistryObject<SpatialAnomaly> SPATIALANOMALY;
    public static final RegistryObject<DiceDiceDice> DICEDICEDICE;
    /**
     * LAGUNA's class is in the uniques package, but its registration line sits at the head of the
     * laguna group in the static block. Field order and registration order here are independent of
     * each other.
     */
    public static final RegistryObject<LagunaSkill> LAGUNA;

    /**
     * Skills from the laguna package share the same register and namespace as those above. The
     * grouping is only textual, so a name used here must not repeat any name used in the uniques
     * group.
     */
    public static final RegistryObject<DarkBlessingSkill> DARK_BLESSING;
    public static final RegistryObject<DurabilitySkill> DURABILITY;
    public static final RegistryObject<EarthBlessingSkill> EARTH_BLESSING;
    public static final RegistryObject<FireBlessingSkill> FIRE_BLESSING;
    public static final RegistryObject<FoodLoverSkill> FOOD_LOVER;
    public static final RegistryObject<LightBlessingSkill> LIGHT_BLESSING;
    public static final RegistryObject<SkyEnjoyerSkill> SKY_ENJOYER;
    public static final RegistryObject<WaterBlessingSkill> WATER_BLESSING;
    public static final RegistryObject<WindBlessingSkill> WIND_BLESSING;
    public static final RegistryObject<WindEvasionSkill> WIND_EVASION;
    public static final RegistryObject<WindReadingSkill> WIND_READING;
    public static final RegistryObject<SwordSaintSkill> SWORD_SAINT;
    public static final RegistryObject<PhoenixSkill> PHOENIX;

    /**
     * A class from the magic package goes into the same skill register. The register's type means
     * its supplier must produce a ManasSkill, or the call in the static block won't compile.
     */
    public static final RegistryObject<FissionBreakMagic> FISSION_BREAK;

    /**
     * The same applies to this battlewill class: it is registered as a ManasSkill alongside the
     * rest, under the same namespace.
     */
    public static final RegistryObject<DivergenceFistSkill> DIVERGENCE_FIST;


    /**
     * Call this once, during mod construction, with the mod event bus. Forge's DeferredRegister
     * refuses to be attached to a second bus. Calling this method loads the class, so the static
     * block has queued all entries before the bus listener is added. That order matters because
     * Forge rejects entries added after the registry event.
     */
    public static void init(IEventBus modEventBus) {
        // Hands the queued name/supplier pairs to Forge, which creates and registers them when the
        // skill registry's event fires on this bus.
        registry.register(modEventBus);
    }

    static {
        // Forge invokes the supplier during the registry event, not here, so skill constructors do
        // not run at class load. Forge rejects a repeated name within one register, so each string
        // in this block must be unique.
        ACCELERATOR = registry.register("accelerator", AcceleratorSkill::new);
        COFFIN_OF_DARKNESS = registry.register("coffin_of_darkness", CoffinOfDarknessSkill::new);
        CREATION = registry.register("creation", CreationSkill::new);
        FAITH = registry.register("faith", FaithSkill::new);
        HEAVENLY_KING = registry.register("heavenly_king", HeavenlyKingSkill::new);
        INFINITY = registry.register("infinity", InfinitySkill::new);
        LOVE = registry.register("love", LoveSkill::new);
        PIETY = registry.register("piety", PietySkill::new);
        PURITY = registry.register("purity", PuritySkill::new);
        SCULK_GREED = registry.register("sculk_greed", SculkGreedSkill::new);
        SNATCH = registry.register("snatch", SnatchSkill::new);
        SUNSHINE = registry.register("sunshine", SunshineSkill::new);
        TRUTH = registry.register("truth", TruthSkill::new);
        RETICENCE = registry.register("reticence", ReticenceSkill::new);
        SELFLESSNESS = registry.register("selflessness", SelflessnessSkill::new);
        GLITCHER = registry.register("glitcher", GlitcherSkill::new);
        VANISHED = registry.register("vanished", VanishedSkill::new);
        KARMA = registry.register("karma", KarmaSkill::new);
        DISASTER = registry.register("disaster", DisasterSkill::new);
        // Ids need not match field names. QUANTUM registers as "qw", so any lookup by resource
        // location must use trnightmare:qw. Changing a string changes the id under which the skill
        // is found, while Java references through the constant still compile.
        QUANTUM = registry.register("qw", QuantumWielderSkill::new);
        DARKPASSENGER = registry.register("dark_passenger", DarkPassengerSkill::new);
        // CROWN registers as "crown" although its class is CrownOfDichotomySkill, so lookups by id
        // use the short name.
        CROWN = registry.register("crown", CrownOfDichotomySkill::new);
        FLAME_DRAGON = registry.register("flame_dragon", FlameDragonSkill::new);
        ELEMENTALIST = registry.register("elementalist", ElementalistSkill::new);
        JUDICATOR = registry.register("judicator", JudicatorSkill::new);
        TYRANT = registry.register("tyrant", TyrantSkill::new);
        STASIS = registry.register("stasis", StasisSkill::new);
        CADENCE = registry.register("cadence", CadenceSkill::new);
        ACCELERATION = registry.register("acceleration", AccelerationSkill::new);
        DIVIDE = registry.register("divide", DivideSkill::new);
        DELUGE = registry.register("deluge", DelugeSkill::new);
        ELEGY = registry.register("elegy", ElegySkill::new);
        OVERHAUL = registry.register("overhaul", OverhaulSkill::new);
        SCAVENGER = registry.register("scavenger", ScavengerSkill::new);
        LOVE_LOCOMOTIVE = registry.register("love_locomotive", LoveLocomotiveSkill::new);
        HARVESTER = registry.register("harvester", HarvesterSkill::new);
        // LOSTFROMLIGHT registers under the short id "lost", not a form of its field or class
        // name.
        LOSTFROMLIGHT = registry.register("lost", LostFromLightSkill::new);
        POSSESSOR = registry.register("possessor", PossessorSkill::new);
        CESSATION = registry.register("cessation",CessationSkill::new);
        FALLEN_ONE = registry.register("fallen_one", FallenOneSkill::new);
        // ARJUNA uses the id "stray_archer", which shares nothing with either the field name or
        // the class ArjunaASkill, so code that resolves skills by id must use
        // trnightmare:stray_archer.
        ARJUNA = registry.register("stray_archer", ArjunaASkill::new);
        ULTIMATE_SHIELD = registry.register("ultimate_shield", UltimateShieldSkill::new);
        ULTIMATE_EYE = registry.register("ultimate_eye", UltimateEyeSkill::new);
        DOMINATOR = registry.register("dominator", DominatorSkill::new);
        INVERSION = registry.register("inversion", InversionSkill::new);
        RIGOR = registry.register("rigor", RigorSkill::new);
        HOLY_DEMONIC_INVERSION = registry.register("holy_demonic_inversion", HolyDemonicInversionSkill::new);
        CULTIST = registry.register("cultist", CultistSkill::new);
        LUNATIC = registry.register("lunatic", LunaticSkill::new);
        // The constant name drops the underscore that the id keeps: LOREHUNTER maps to
        // "lore_hunter", and the same pattern holds for PUREHEART, SPATIALANOMALY and DICEDICEDICE
        // below.
        LOREHUNTER = registry.register("lore_hunter", LoreHunter::new);
        // KNIGHT registers as "mad_knight", following the class name MadKnight rather than the
        // field name.
        KNIGHT = registry.register("mad_knight", MadKnight::new);
        UMBRA = registry.register("umbra", Umbra::new);
        PUREHEART = registry.register("pure_heart", PureHeart::new);
        SPATIALANOMALY = registry.register("spatial_anomaly", SpatialAnomaly::new);
        DICEDICEDICE = registry.register("dice_dice_dice", DiceDiceDice::new);

        // The laguna group begins here, with the LagunaSkill entry first and the laguna-package
        // skills after it. Moving lines within the block doesn't change any id.
        LAGUNA = registry.register("laguna", LagunaSkill::new);
        DARK_BLESSING = registry.register("dark_blessing", DarkBlessingSkill::new);
        DURABILITY = registry.register("durability", DurabilitySkill::new);
        EARTH_BLESSING = registry.register("earth_blessing", EarthBlessingSkill::new);
        FIRE_BLESSING = registry.register("fire_blessing", FireBlessingSkill::new);
        FOOD_LOVER = registry.register("food_lover", FoodLoverSkill::new);
        LIGHT_BLESSING = registry.register("light_blessing", LightBlessingSkill::new);
        SKY_ENJOYER = registry.register("sky_enjoyer", SkyEnjoyerSkill::new);
        WATER_BLESSING = registry.register("water_blessing", WaterBlessingSkill::new);
        WIND_BLESSING = registry.register("wind_blessing", WindBlessingSkill::new);
        WIND_EVASION = registry.register("wind_evasion", WindEvasionSkill::new);
        WIND_READING = registry.register("wind_reading", WindReadingSkill::new);
        SWORD_SAINT = registry.register("sword_saint", SwordSaintSkill::new);
        PHOENIX = registry.register("phoenix", PhoenixSkill::new);

        // FissionBreakMagic goes into the skill register with the rest, so it occupies the id
        // trnightmare:fission_break.
        FISSION_BREAK = registry.register("fission_break", FissionBreakMagic::new);

        // This is the last assignment. Adding a skill needs both a field declaration above and an
        // assignment inside this block, or the final field fails definite assignment at compile
        // time.
        DIVERGENCE_FIST = registry.register("divergence_fist", DivergenceFistSkill::new);
    }
}
