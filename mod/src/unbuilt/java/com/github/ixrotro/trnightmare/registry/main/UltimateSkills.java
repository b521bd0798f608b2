/*
 * Registers this mod's skills with ManasCore's skill registry through one Forge deferred register.
 * A static initializer creates the register under the mod id "trnightmare" and then queues every
 * skill with a string path and a constructor reference, keeping a typed handle for each. Calling
 * init with the mod event bus attaches the register to that bus, and Forge then builds each skill
 * during its registry event. Because init is the first static member used, the JVM runs the static
 * block first, so all entries are queued before the register joins the bus.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.arroganz.OptimizedApolloSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedBelphegorSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedEnvySkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedGabrielSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedInfinityPrisonSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedLeviathanSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedLustSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedMammonSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedMusicianSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedShadowStriker;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedSlothSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedTsukiyomiSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimizedUrielSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimiziedAntiSkill;
import com.github.ixrotro.trnightmare.main.arroganz.OptimiziedSatanaelSkill;
import com.github.ixrotro.trnightmare.main.laguna.DeathGodSkill;
import com.github.ixrotro.trnightmare.main.laguna.PhoenixNextSkill;
import com.github.ixrotro.trnightmare.main.ultimates.AcnologiaSkill;
import com.github.ixrotro.trnightmare.main.ultimates.AdonaiSkill;
import com.github.ixrotro.trnightmare.main.ultimates.AphroditeSkill;
import com.github.ixrotro.trnightmare.main.ultimates.ArchimedesSkill;
import com.github.ixrotro.trnightmare.main.ultimates.AsmodeusSkill;
import com.github.ixrotro.trnightmare.main.ultimates.BacchusSkill;
import com.github.ixrotro.trnightmare.main.ultimates.BaelSkill;
import com.github.ixrotro.trnightmare.main.ultimates.BanSkill;
import com.github.ixrotro.trnightmare.main.ultimates.BelethSkill;
import com.github.ixrotro.trnightmare.main.ultimates.Bruriah;
import com.github.ixrotro.trnightmare.main.ultimates.CamaelSkill;
import com.github.ixrotro.trnightmare.main.ultimates.CthulhuSkill;
import com.github.ixrotro.trnightmare.main.ultimates.DeusExMachinaSkill;
import com.github.ixrotro.trnightmare.main.ultimates.DjibrilSkill;
import com.github.ixrotro.trnightmare.main.ultimates.ElyonSkill;
import com.github.ixrotro.trnightmare.main.ultimates.EscanorSkill;
import com.github.ixrotro.trnightmare.main.ultimates.EyaluthSkill;
import com.github.ixrotro.trnightmare.main.ultimates.FlashSkill;
import com.github.ixrotro.trnightmare.main.ultimates.GabrielSkill;
import com.github.ixrotro.trnightmare.main.ultimates.GrimoireSkill;
import com.github.ixrotro.trnightmare.main.ultimates.Hubris;
import com.github.ixrotro.trnightmare.main.ultimates.Ishtar;
import com.github.ixrotro.trnightmare.main.ultimates.IsrafilSkill;
import com.github.ixrotro.trnightmare.main.ultimates.JibrilSkill;
import com.github.ixrotro.trnightmare.main.ultimates.JirehSkill;
import com.github.ixrotro.trnightmare.main.ultimates.KagetsuchiSkill;
import com.github.ixrotro.trnightmare.main.ultimates.KamiSkill;
import com.github.ixrotro.trnightmare.main.ultimates.LagunaChildSkill;
import com.github.ixrotro.trnightmare.main.ultimates.LeonidasSkill;
import com.github.ixrotro.trnightmare.main.ultimates.LeviathanSkill;
import com.github.ixrotro.trnightmare.main.ultimates.LoxSpeedJunkie;
import com.github.ixrotro.trnightmare.main.ultimates.LuciferSkill;
import com.github.ixrotro.trnightmare.main.ultimates.MammonSkill;
import com.github.ixrotro.trnightmare.main.ultimates.ManasRaceSkill;
import com.github.ixrotro.trnightmare.main.ultimates.ManasTestTheory;
import com.github.ixrotro.trnightmare.main.ultimates.MeliodasSkill;
import com.github.ixrotro.trnightmare.main.ultimates.MerlinSkill;
import com.github.ixrotro.trnightmare.main.ultimates.MetisSkill;
import com.github.ixrotro.trnightmare.main.ultimates.MichaelSkill;
import com.github.ixrotro.trnightmare.main.ultimates.MithrasSkill;
import com.github.ixrotro.trnightmare.main.ultimates.NecronomiconSkill;
import com.github.ixrotro.trnightmare.main.ultimates.NemeanLordSkill;
import com.github.ixrotro.trnightmare.main.ultimates.NodensSkill;
import com.github.ixrotro.trnightmare.main.ultimates.OceanSkill;
import com.github.ixrotro.trnightmare.main.ultimates.OddLagunaSkill;
import com.github.ixrotro.trnightmare.main.ultimates.OrobasSkill;
import com.github.ixrotro.trnightmare.main.ultimates.PretaSkill;
import com.github.ixrotro.trnightmare.main.ultimates.ProvidenceSkill;
import com.github.ixrotro.trnightmare.main.ultimates.ShivaSkill;
import com.github.ixrotro.trnightmare.main.ultimates.SolomonSkill;
import com.github.ixrotro.trnightmare.main.ultimates.SunshineGraceSkill;
import com.github.ixrotro.trnightmare.main.ultimates.TheRulerSkill;
import com.github.ixrotro.trnightmare.main.ultimates.TheSupremeSkill;
import com.github.ixrotro.trnightmare.main.ultimates.ThothOWO;
import com.github.ixrotro.trnightmare.main.ultimates.TornadoSkill;
import com.github.ixrotro.trnightmare.main.ultimates.Tyche;
import com.github.ixrotro.trnightmare.main.ultimates.VehementSkill;
import com.github.ixrotro.trnightmare.main.ultimates.VelesSkill;
import com.github.ixrotro.trnightmare.main.ultimates.VergilSkill;
import com.github.ixrotro.trnightmare.main.ultimates.XalighaSkill;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Subscribes the class to the mod-lifecycle event bus, not the game bus, under the mod id that the
 * deferred register below also uses.
 */
@Mod.EventBusSubscriber(
        modid = "trnightmare",
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public class UltimateSkills {
    /**
     * The one deferred register that all the handles below are queued on; it is typed to
     * ManasSkill, so each registered class must be a ManasSkill subtype.
     */
    private static final DeferredRegister<ManasSkill> registry;
    /**
     * Each handle is empty until Forge fires the skill registry event, so get() must not be called
     * on it before then, for example from another static initializer that runs during mod
     * construction. After the event, get() returns the single instance built by the matching
     * constructor reference. The handle's id is trnightmare plus the path string passed to
     * register, not the field name.
     */
    public static final RegistryObject<ProvidenceSkill> PROVIDENCE;
    public static final RegistryObject<VehementSkill> VEHEMENT;
    public static final RegistryObject<MeliodasSkill> MELIODAS;
    public static final RegistryObject<MerlinSkill> MERLIN;
    public static final RegistryObject<LuciferSkill> LUCIFER;
    public static final RegistryObject<SolomonSkill> SOLOMON;
    public static final RegistryObject<OrobasSkill> OROBAS;
    public static final RegistryObject<BelethSkill> BELETH;
    public static final RegistryObject<AsmodeusSkill> ASMODEUS;
    public static final RegistryObject<LeviathanSkill> LEVIATHAN;
    public static final RegistryObject<MammonSkill> MAMMON;
    public static final RegistryObject<EscanorSkill> ESCANOR;
    public static final RegistryObject<NemeanLordSkill> NEMEAN;
    /**
     * The field name and the registered path differ in spelling here: the id comes from the string
     * "acnologia", so code looking the skill up by id must use that string.
     */
    public static final RegistryObject<AcnologiaSkill> ARCNOLOGIA;
    public static final RegistryObject<VelesSkill> VELES;
    /**
     * Holds ManasRaceSkill under the plain path "manas"; a lookup by id uses trnightmare:manas.
     */
    public static final RegistryObject<ManasRaceSkill> MANAS;
    public static final RegistryObject<TheSupremeSkill> THE_SUPREME;
    public static final RegistryObject<TheRulerSkill> THE_RULER;
    public static final RegistryObject<FlashSkill> FLASH;
    public static final RegistryObject<KagetsuchiSkill> KAGETSUCHI;
    public static final RegistryObject<KamiSkill> KAMI;
    public static final RegistryObject<SunshineGraceSkill> SUNSHINEG;
    public static final RegistryObject<TornadoSkill> TORNADO;
    public static final RegistryObject<OceanSkill> OCEAN;
    public static final RegistryObject<CamaelSkill> CAMAEL;
    public static final RegistryObject<ShivaSkill> SHIVA;
    public static final RegistryObject<GabrielSkill> GABRIEL;
    public static final RegistryObject<NodensSkill> NODENS;
    public static final RegistryObject<Tyche> TYCHE;
    /**
     * The field is named after the registered path "raijin", while the class it holds is
     * LoxSpeedJunkie; the type parameter, not the name, says which class get() returns.
     */
    public static final RegistryObject<LoxSpeedJunkie> RAIJIN;
    public static final RegistryObject<Hubris> HUBRIS;
    public static final RegistryObject<Bruriah> BRURIAH;
    public static final RegistryObject<Ishtar> ISHTAR;
    /**
     * Registered under "manas_test", so its id is separate from the "manas" entry above despite
     * the similar names.
     */
    public static final RegistryObject<ManasTestTheory> MANASTEST;
    public static final RegistryObject<ThothOWO> THOTH;
    public static final RegistryObject<CthulhuSkill> CTHULHU;
    public static final RegistryObject<AdonaiSkill> ADONAI;
    public static final RegistryObject<LeonidasSkill> LEONIDAS;
    public static final RegistryObject<PretaSkill> PRETA;
    public static final RegistryObject<JirehSkill> JIREH;
    public static final RegistryObject<ElyonSkill> ELYON;
    public static final RegistryObject<EyaluthSkill> EYALUTH;
    public static final RegistryObject<VergilSkill> VERGIL;
    public static final RegistryObject<BanSkill> BAN;
    public static final RegistryObject<BaelSkill> BAEL;
    public static final RegistryObject<MichaelSkill> MICHAEL;
    public static final RegistryObject<AphroditeSkill> APHRODITE;
    public static final RegistryObject<ArchimedesSkill> ARCHIMEDES;
    public static final RegistryObject<DeusExMachinaSkill> DEUS_EX_MACHINA;
    public static final RegistryObject<IsrafilSkill> ISRAFIL;
    public static final RegistryObject<JibrilSkill> JIBRIL;
    public static final RegistryObject<MetisSkill> METIS;
    public static final RegistryObject<DjibrilSkill> DJIBRIL;
    public static final RegistryObject<MithrasSkill> MITHRAS;
    public static final RegistryObject<BacchusSkill> BACCHUS;
    public static final RegistryObject<GrimoireSkill> GRIMOIRE;
    public static final RegistryObject<NecronomiconSkill> NECRONOMICON;
    public static final RegistryObject<LagunaChildSkill> LAGUNA_CHILD;
    public static final RegistryObject<OddLagunaSkill> ODD_LAGUNA;
    public static final RegistryObject<XalighaSkill> XALIGHA;
    /**
     * From here down to the infinity entry, the held types come from the arroganz package rather
     * than the ultimates package; they are queued on the same register and follow the same rules.
     */
    public static final RegistryObject<OptimiziedSatanaelSkill> OPTIMIZIED_SATANAEL;
    public static final RegistryObject<OptimiziedAntiSkill> OPTIMIZIED_ANTI_SKILL;
    /**
     * The field spells the prefix one way and its registered path another; only the path string
     * decides the id.
     */
    public static final RegistryObject<OptimizedSlothSkill> OPTIMIZIED_SLOTH;
    public static final RegistryObject<OptimizedBelphegorSkill> OPTIMIZED_BELPHEGOR;
    public static final RegistryObject<OptimizedMusicianSkill> OPTIMIZED_MUSICIAN;
    public static final RegistryObject<OptimizedApolloSkill> OPTIMIZED_APOLLO;
    public static final RegistryObject<OptimizedGabrielSkill> OPTIMIZED_GABRIEL;
    public static final RegistryObject<OptimizedLeviathanSkill> OPTIMIZED_LEVIATHAN;
    public static final RegistryObject<OptimizedEnvySkill> OPTIMIZED_ENVY;
    public static final RegistryObject<OptimizedLustSkill> OPTIMIZED_LUST;
    public static final RegistryObject<OptimizedShadowStriker> OPTIMIZED_SHADOW;
    public static final RegistryObject<OptimizedTsukiyomiSkill> OPTIMIZED_TSUKIYOMI;
    public static final RegistryObject<OptimizedMammonSkill> OPTIMIZED_MAMMON;
    public static final RegistryObject<OptimizedUrielSkill> OPTIMIZED_URIEL;
    public static final RegistryObject<OptimizedInfinityPrisonSkill> OPTIMIZED_INFINITY;
    /**
     * The last two handles hold types from the laguna package and are queued last, after every
     * other skill.
     */
    public static final RegistryObject<DeathGodSkill> DEATH_GOD;
    public static final RegistryObject<PhoenixNextSkill> PHOENIX_NEXT;

    /**
     * Every member is static, so an instance holds no state; the registration work happens in the
     * static block, not in this constructor.
     */
    public UltimateSkills() {
    }

    /**
     * Call this once during mod construction with the mod event bus, before that bus fires its
     * registry events. Referencing this method first loads the class and runs the static block, so
     * all entries are queued by the time the register joins the bus. If it is never called, Forge
     * never builds these skills and every handle stays empty.
     */
    public static void init(IEventBus modEventBus) {
        // Hooks the deferred register onto the bus so that Forge invokes each queued supplier when
        // the skill registry is populated.
        registry.register(modEventBus);
    }

    static {
        // Creating the register must come before any register call in this block: the fields are
        // assigned in source order, and using the register while it is still null would fail
        // during class initialization. The key comes from ManasCore, so these entries land in its
        // skill registry and not in a vanilla one.
        registry = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
        // Queues a supplier under the path "providence", giving the id trnightmare:providence. The
        // ProvidenceSkill constructor is not run here; Forge calls ProvidenceSkill::new once
        // during the registry event, and PROVIDENCE.get() returns that object afterwards. The same
        // pattern repeats for each line below.
        PROVIDENCE = registry.register("providence", ProvidenceSkill::new);
        VEHEMENT = registry.register("vehement", VehementSkill::new);
        MELIODAS = registry.register("meliodas", MeliodasSkill::new);
        MERLIN = registry.register("merlin", MerlinSkill::new);
        LUCIFER = registry.register("lucifer", LuciferSkill::new);
        SOLOMON = registry.register("solomon", SolomonSkill::new);
        OROBAS = registry.register("orobas", OrobasSkill::new);
        BELETH = registry.register("beleth", BelethSkill::new);
        ASMODEUS = registry.register("asmodeus", AsmodeusSkill::new);
        LEVIATHAN = registry.register("leviathan", LeviathanSkill::new);
        MAMMON = registry.register("mammon", MammonSkill::new);
        ESCANOR = registry.register("escanor", EscanorSkill::new);
        // Paths must be unique within this register; Forge's DeferredRegister rejects a second
        // registration of the same name with an exception, so a new entry needs a path not used
        // anywhere in this block.
        NEMEAN = registry.register("nemean", NemeanLordSkill::new);
        ARCNOLOGIA = registry.register("acnologia", AcnologiaSkill::new);
        VELES = registry.register("veles", VelesSkill::new);
        // Paths must also be valid resource-location paths (lowercase letters, digits and a few
        // separators such as underscore); an uppercase or spaced string would fail when the id is
        // built.
        MANAS = registry.register("manas", ManasRaceSkill::new);
        // The path drops the "the_" that the field name carries, giving trnightmare:supreme.
        THE_SUPREME = registry.register("supreme", TheSupremeSkill::new);
        THE_RULER = registry.register("ruler", TheRulerSkill::new);
        FLASH = registry.register("flash", FlashSkill::new);
        // Registered under the short path "kage" rather than the full class name; the id is
        // trnightmare:kage.
        KAGETSUCHI = registry.register("kage", KagetsuchiSkill::new);
        KAMI = registry.register("kami", KamiSkill::new);
        // The path "sunshine2" is what identifies this skill; the field name SUNSHINEG plays no
        // part in the id.
        SUNSHINEG = registry.register("sunshine2", SunshineGraceSkill::new);
        TORNADO = registry.register("tornado", TornadoSkill::new);
        OCEAN = registry.register("ocean", OceanSkill::new);
        CAMAEL = registry.register("camael", CamaelSkill::new);
        SHIVA = registry.register("shiva", ShivaSkill::new);
        GABRIEL = registry.register("gabriel", GabrielSkill::new);
        NODENS = registry.register("nodens", NodensSkill::new);
        TYCHE = registry.register("tyche", Tyche::new);
        // The handle's type parameter must match the constructor reference's class, here
        // LoxSpeedJunkie, or the assignment will not compile.
        RAIJIN = registry.register("raijin", LoxSpeedJunkie::new);
        HUBRIS = registry.register("hubris", Hubris::new);
        BRURIAH = registry.register("bruriah", Bruriah::new);
        ISHTAR = registry.register("ishtar", Ishtar::new);
        // An underscore in the path, as here, is kept as-is in the id: trnightmare:manas_test.
        MANASTEST = registry.register("manas_test", ManasTestTheory::new);
        THOTH = registry.register("thoth", ThothOWO::new);
        CTHULHU = registry.register("cthulhu", CthulhuSkill::new);
        ADONAI = registry.register("adonai", AdonaiSkill::new);
        LEONIDAS = registry.register("leonidas", LeonidasSkill::new);
        PRETA = registry.register("preta", PretaSkill::new);
        JIREH = registry.register("jireh", JirehSkill::new);
        ELYON = registry.register("elyon", ElyonSkill::new);
        EYALUTH = registry.register("eyaluth", EyaluthSkill::new);
        VERGIL = registry.register("vergil", VergilSkill::new);
        BAN = registry.register("ban", BanSkill::new);
        BAEL = registry.register("bael", BaelSkill::new);
        MICHAEL = registry.register("michael", MichaelSkill::new);
        APHRODITE = registry.register("aphrodite", AphroditeSkill::new);
        ARCHIMEDES = registry.register("archimedes", ArchimedesSkill::new);
        // Multi-word paths join their words with underscores to stay within the allowed path
        // characters, as with deus_ex_machina.
        DEUS_EX_MACHINA = registry.register("deus_ex_machina", DeusExMachinaSkill::new);
        ISRAFIL = registry.register("israfil", IsrafilSkill::new);
        JIBRIL = registry.register("jibril", JibrilSkill::new);
        METIS = registry.register("metis", MetisSkill::new);
        DJIBRIL = registry.register("djibril", DjibrilSkill::new);
        MITHRAS = registry.register("mithras", MithrasSkill::new);
        BACCHUS = registry.register("bacchus", BacchusSkill::new);
        GRIMOIRE = registry.register("grimoire", GrimoireSkill::new);
        NECRONOMICON = registry.register("necronomicon", NecronomiconSkill::new);
        LAGUNA_CHILD = registry.register("laguna_child", LagunaChildSkill::new);
        ODD_LAGUNA = registry.register("odd_laguna", OddLagunaSkill::new);
        XALIGHA = registry.register("xaligha", XalighaSkill::new);
        // These paths keep exactly the spelling written in the string; renaming the field changes
        // nothing at run time, but editing the string changes the id that stored references and
        // lookups use.
        OPTIMIZIED_SATANAEL = registry.register("optimizied_satanael", OptimiziedSatanaelSkill::new);
        OPTIMIZIED_ANTI_SKILL = registry.register("optimizied_antiskill", OptimiziedAntiSkill::new);
        OPTIMIZIED_SLOTH = registry.register("optimized_sloth", OptimizedSlothSkill::new);
        OPTIMIZED_BELPHEGOR = registry.register("optimized_belphegor", OptimizedBelphegorSkill::new);
        OPTIMIZED_MUSICIAN = registry.register("optimized_musician", OptimizedMusicianSkill::new);
        // The registered path is spelled differently from both the field and the class name; the
        // id follows the string.
        OPTIMIZED_APOLLO = registry.register("optimized_apollio", OptimizedApolloSkill::new);
        OPTIMIZED_GABRIEL = registry.register("optimized_gabriel", OptimizedGabrielSkill::new);
        OPTIMIZED_LEVIATHAN = registry.register("optimized_leviathan", OptimizedLeviathanSkill::new);
        OPTIMIZED_ENVY = registry.register("optimized_envy", OptimizedEnvySkill::new);
        OPTIMIZED_LUST = registry.register("optimized_lust", OptimizedLustSkill::new);
        OPTIMIZED_SHADOW = registry.register("optimized_shadow", OptimizedShadowStriker::new);
        OPTIMIZED_TSUKIYOMI = registry.register("optimized_tsukiyomi", OptimizedTsukiyomiSkill::new);
        OPTIMIZED_MAMMON = registry.register("optimized_mammon", OptimizedMammonSkill::new);
        OPTIMIZED_URIEL = registry.register("optimized_uriel", OptimizedUrielSkill::new);
        // The class is OptimizedInfinityPrisonSkill but the path is only "optimized_infinity", so
        // the id is trnightmare:optimized_infinity.
        OPTIMIZED_INFINITY = registry.register("optimized_infinity", OptimizedInfinityPrisonSkill::new);
        // Queued from the laguna package under "death_god"; like every entry, it is built only
        // when the registry event fires after init has run.
        DEATH_GOD = registry.register("death_god", DeathGodSkill::new);
        // Last entry in the block. A new skill needs a field declared above, an assignment here,
        // and a path string unused by the others; the class must extend ManasSkill and have a
        // no-argument constructor for the method reference.
        PHOENIX_NEXT = registry.register("phoenix_next", PhoenixNextSkill::new);
    }
}
