/*
 * Collects the mod's ultimate skills into one DeferredRegister that is tied to the skill registry
 * SkillAPI exposes, and hands that register to the mod event bus. Each public field pairs a path
 * string with a constructor reference. SKILLS turns each pair into a DeferredHolder whose id is
 * fixed at once, while its value waits for the registry event. Other code reaches a skill through
 * its field, or through entries() for all holders together. The one required call is init, which
 * runs the legacy compat touch, records the escanor alias and binds the register, in that order.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.skill.laguna.DeathGodSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.PhoenixNextSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AbaddonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcceleratorLevel5Skill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcnologiaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AgniSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmaterasuSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmatsumaraSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ArchimedesSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ArtistSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsmodeusSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsrielDreemurrSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstarothSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstarteSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstraeaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstralLightSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AzazelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AziDahakaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AzraelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.BalinSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.BeelzebubSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.BeelzebuthSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.BelialSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.BelphegorSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.CamaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ChastiefolTrueFormSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.CthughaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.CthulhuSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ElyonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.EnvyManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.EyaluthSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.FaustSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.FortunaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GabrielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GideonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GluttonyManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GreedyManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GrimoireSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.HamielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.HanielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.HasturSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.HerrittLordOfTheMindSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.HiveKingSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.HopefulManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.Ishtar;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.JoyfulManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.JusticeManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.KagetsuchiSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.KingInYellowSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LagunaChildSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LeviathanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LilithSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LivyatanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LustManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuzbelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MaatSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MammonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MeltdownerLevel5Skill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MerlinSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MetatronSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MichaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MoodMakerSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MythGodGilgameshSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NecronomiconSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NunManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NyarlathotepSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.OceanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PaladinManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PatientManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PazuzuSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PeliosSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PersephoneSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PhaethonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PrideManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PrometheusSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.QetebSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaguelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RailgunLevel5Skill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelWisdomSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RazielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SamaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SandalphonJudgmentSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SandalphonPunishmentSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SarielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SatanaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SecretiveManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShivaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SlothManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SolomonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SuryaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SusanooSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SyntheticMammonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TantalusSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TenebrosumSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TornadoSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TreasureGilgameshSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrebesSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueHeroSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TsukiyomiSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.Tyche;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UrielLordOfOathSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UrielLordOfVowSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UrukKingGilgameshSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.VeldoraLordOfStormsSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.VelgaiaLordOfEarthSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.VelgryndLordOfScorchSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.VelihilityLordOfVoidsSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.VelzardLordOfFrostSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.WiseManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.WorldMapSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.WrathManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.YaoyorozuSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.YogSothothSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.YogSotohortSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ZehireteSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron.ChironSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceFlashSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceOceanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceSunshineSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceTornadoSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman.HachimanSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus.OrpheusSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.saturn.SaturnSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar.VidarSkill;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraLegacyUltimateSkills;
import com.github.ixrotro.trnightmare.main.ultimates.AphroditeSkill;
import com.github.ixrotro.trnightmare.main.ultimates.BanSkill;
import com.github.ixrotro.trnightmare.main.ultimates.DeusExMachinaSkill;
import com.github.ixrotro.trnightmare.main.ultimates.KamiSkill;
import com.github.ixrotro.trnightmare.main.ultimates.NemeanLordSkill;
import com.github.ixrotro.trnightmare.main.ultimates.PretaSkill;
import com.github.ixrotro.trnightmare.main.ultimates.SunshineGraceSkill;
import com.github.ixrotro.trnightmare.main.ultimates.ThothOWO;
import com.github.ixrotro.trnightmare.main.ultimates.VehementSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds the mod's ultimate skills. Every field below registers into SKILLS when this class is
 * first initialized, which happens as soon as init is called, so all entries are already in the
 * deferred register before init's body runs. The string given with each entry becomes the path of
 * the id trnightmare:<path>, and that id is what names the skill wherever it is looked up or
 * stored. Changing a path is a rename that lookups by the old id will no longer reach unless an
 * alias is added, as init does for escanor.
 */
public class UltimateSkills {
    /**
     * Tied to the registry key that SkillAPI exposes, under the trnightmare namespace, which has
     * to match the namespace used for both alias ids in init. Nothing here becomes a live registry
     * entry until register(modEventBus) hooks the register to the registry event.
     */
    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Each holder is only a reference by id until the registry event fires. The constructor
     * reference is called then, not at class load. Calling get() on a holder before that fails, so
     * code that runs during static setup should keep the holder and resolve it later. A second
     * entry with a path already used in this register is rejected while the class initializes, and
     * that stops every skill in this class from loading.
     */
    public static final DeferredHolder<ManasSkill, DeathGodSkill> DEATH_GOD =
            SKILLS.register("death_god", DeathGodSkill::new);
    /**
     * Like DEATH_GOD above, this class is in the laguna package rather than ultimate. The package
     * plays no part in the id, which comes only from the trnightmare namespace and the path
     * string. Moving the class between packages leaves trnightmare:phoenix_next unchanged.
     */
    public static final DeferredHolder<ManasSkill, PhoenixNextSkill> PHOENIX_NEXT =
            SKILLS.register("phoenix_next", PhoenixNextSkill::new);
    /**
     * The second type argument is the concrete class, so AGNI.get() returns an AgniSkill with no
     * cast once the holder is bound. The first argument, ManasSkill, ties the holder to the skill
     * registry's element type.
     */
    public static final DeferredHolder<ManasSkill, AgniSkill> AGNI =
            SKILLS.register("agni", AgniSkill::new);
    /**
     * Also reachable as trnightmare:escanor through the alias in init. This path cannot change
     * unless the alias target changes with it.
     */
    public static final DeferredHolder<ManasSkill, GalatineSkill> GALATINE =
            SKILLS.register("galatine", GalatineSkill::new);
    /**
     * BalinSkill::new is stored here, not called. The register calls it while handling the
     * registry event, so an exception from the constructor appears during that event and not when
     * this field is initialized.
     */
    public static final DeferredHolder<ManasSkill, BalinSkill> BALIN =
            SKILLS.register("balin", BalinSkill::new);
    /**
     * The path is checked as a ResourceLocation path when register runs, and only lowercase
     * letters, digits, underscores, hyphens, dots and slashes pass. An uppercase letter or a space
     * here would throw during static initialization, and the class would fail to load along with
     * every other entry.
     */
    public static final DeferredHolder<ManasSkill, AlternativeSkill> ALTERNATIVE =
            SKILLS.register("alternative", AlternativeSkill::new);

    /**
     * Static fields initialize in the order they are written, and SKILLS is declared before all of
     * them, so it is already non-null here. A holder field placed above SKILLS would call register
     * on null and fail class initialization.
     */
    public static final DeferredHolder<ManasSkill, AmaterasuSkill> AMATERASU =
            SKILLS.register("amaterasu", AmaterasuSkill::new);
    /**
     * Ids are compared as whole strings, so amatsumara and amaterasu are unrelated entries even
     * though they share a prefix. A lookup by one never reaches the other.
     */
    public static final DeferredHolder<ManasSkill, AmatsumaraSkill> AMATSUMARA =
            SKILLS.register("amatsumara", AmatsumaraSkill::new);
    /**
     * The field is static and final, so every caller shares this one holder. Other code can keep
     * it in its own static fields, and it will not be replaced by a different holder later.
     */
    public static final DeferredHolder<ManasSkill, ArtistSkill> ARTIST =
            SKILLS.register("artist", ArtistSkill::new);
    /**
     * getId() on this holder already returns trnightmare:asmodeus before the registry event,
     * because the id is built from the path when register is called. Only the value needs the
     * event.
     */
    public static final DeferredHolder<ManasSkill, AsmodeusSkill> ASMODEUS =
            SKILLS.register("asmodeus", AsmodeusSkill::new);
    /**
     * Code that may run both before and after the registry event can call isBound() on the holder
     * first, and call get() only when that returns true.
     */
    public static final DeferredHolder<ManasSkill, AstarteSkill> ASTARTE =
            SKILLS.register("astarte", AstarteSkill::new);
    public static final DeferredHolder<ManasSkill, AstraeaSkill> ASTRAEA =
            SKILLS.register("astraea", AstraeaSkill::new);
    public static final DeferredHolder<ManasSkill, AstralLightSkill> ASTRAL_LIGHT =
            SKILLS.register("astral_light", AstralLightSkill::new);
    public static final DeferredHolder<ManasSkill, AzazelSkill> AZAZEL =
            SKILLS.register("azazel", AzazelSkill::new);
    public static final DeferredHolder<ManasSkill, AzraelSkill> AZRAEL =
            SKILLS.register("azrael", AzraelSkill::new);
    /**
     * Field order only decides when each holder is created during class initialization. The id
     * depends on the path alone, so moving this field elsewhere in the list leaves
     * trnightmare:raziel as it is.
     */
    public static final DeferredHolder<ManasSkill, RazielSkill> RAZIEL =
            SKILLS.register("raziel", RazielSkill::new);

    /**
     * beelzebuth is a separate id from beelzebub, which is registered further down with
     * BeelzebubSkill. The two paths differ by one letter, and neither is an alias of the other.
     */
    public static final DeferredHolder<ManasSkill, BeelzebuthSkill> BEELZEBUTH =
            SKILLS.register("beelzebuth", BeelzebuthSkill::new);
    public static final DeferredHolder<ManasSkill, BelialSkill> BELIAL =
            SKILLS.register("belial", BelialSkill::new);
    public static final DeferredHolder<ManasSkill, BelphegorSkill> BELPHEGOR =
            SKILLS.register("belphegor", BelphegorSkill::new);
    public static final DeferredHolder<ManasSkill, FaustSkill> FAUST =
            SKILLS.register("faust", FaustSkill::new);
    public static final DeferredHolder<ManasSkill, GabrielSkill> GABRIEL =
            SKILLS.register("gabriel", GabrielSkill::new);
    public static final DeferredHolder<ManasSkill, HanielSkill> HANIEL =
            SKILLS.register("haniel", HanielSkill::new);
    public static final DeferredHolder<ManasSkill, HasturSkill> HASTUR =
            SKILLS.register("hastur", HasturSkill::new);
    public static final DeferredHolder<ManasSkill, KingInYellowSkill> KING_IN_YELLOW =
            SKILLS.register("king_in_yellow", KingInYellowSkill::new);
    /**
     * leviathan here and livyatan a few entries below are separate paths with separate classes. A
     * lookup by either spelling reaches only its own entry.
     */
    public static final DeferredHolder<ManasSkill, LeviathanSkill> LEVIATHAN =
            SKILLS.register("leviathan", LeviathanSkill::new);
    public static final DeferredHolder<ManasSkill, MerlinSkill> MERLIN =
            SKILLS.register("merlin", MerlinSkill::new);
    public static final DeferredHolder<ManasSkill, SolomonSkill> SOLOMON =
            SKILLS.register("solomon", SolomonSkill::new);
    public static final DeferredHolder<ManasSkill, LivyatanSkill> LIVYATAN =
            SKILLS.register("livyatan", LivyatanSkill::new);
    public static final DeferredHolder<ManasSkill, LilithSkill> LILITH =
            SKILLS.register("lilith", LilithSkill::new);
    /**
     * lucifer and luzbel just below are two distinct ids backed by LuciferSkill and LuzbelSkill,
     * and no alias joins them.
     */
    public static final DeferredHolder<ManasSkill, LuciferSkill> LUCIFER =
            SKILLS.register("lucifer", LuciferSkill::new);
    public static final DeferredHolder<ManasSkill, LuzbelSkill> LUZBEL =
            SKILLS.register("luzbel", LuzbelSkill::new);
    public static final DeferredHolder<ManasSkill, QetebSkill> QETEB =
            SKILLS.register("qeteb", QetebSkill::new);
    public static final DeferredHolder<ManasSkill, MammonSkill> MAMMON =
            SKILLS.register("mammon", MammonSkill::new);
    /**
     * The synthetic_ prefix makes this a different id from mammon just above. It is an entry of
     * its own with its own class, not a variant of that entry.
     */
    public static final DeferredHolder<ManasSkill, SyntheticMammonSkill> SYNTHETIC_MAMMON =
            SKILLS.register("synthetic_mammon", SyntheticMammonSkill::new);
    public static final DeferredHolder<ManasSkill, MetatronSkill> METATRON =
            SKILLS.register("metatron", MetatronSkill::new);
    public static final DeferredHolder<ManasSkill, MichaelSkill> MICHAEL =
            SKILLS.register("michael", MichaelSkill::new);
    public static final DeferredHolder<ManasSkill, RaguelSkill> RAGUEL =
            SKILLS.register("raguel", RaguelSkill::new);
    /**
     * The field and path say knowledge while the class is RaphaelSkill. The path, not the class
     * name, is the id, and raphael_wisdom below is a separate entry with its own id.
     */
    public static final DeferredHolder<ManasSkill, RaphaelSkill> RAPHAEL_KNOWLEDGE =
            SKILLS.register("raphael_knowledge", RaphaelSkill::new);
    public static final DeferredHolder<ManasSkill, RaphaelWisdomSkill> RAPHAEL_WISDOM =
            SKILLS.register("raphael_wisdom", RaphaelWisdomSkill::new);
    public static final DeferredHolder<ManasSkill, SamaelSkill> SAMAEL =
            SKILLS.register("samael", SamaelSkill::new);
    /**
     * sandalphon_judgment and sandalphon_punishment share a prefix but are two entries with two
     * classes. No entry or alias in this register uses a bare sandalphon path, so neither can be
     * reached that way.
     */
    public static final DeferredHolder<ManasSkill, SandalphonJudgmentSkill> SANDALPHON_JUDGMENT =
            SKILLS.register("sandalphon_judgment", SandalphonJudgmentSkill::new);
    public static final DeferredHolder<ManasSkill, SandalphonPunishmentSkill> SANDALPHON_PUNISHMENT =
            SKILLS.register("sandalphon_punishment", SandalphonPunishmentSkill::new);
    public static final DeferredHolder<ManasSkill, SarielSkill> SARIEL =
            SKILLS.register("sariel", SarielSkill::new);
    public static final DeferredHolder<ManasSkill, SatanaelSkill> SATANAEL =
            SKILLS.register("satanael", SatanaelSkill::new);
    public static final DeferredHolder<ManasSkill, SusanooSkill> SUSANOO =
            SKILLS.register("susanoo", SusanooSkill::new);
    public static final DeferredHolder<ManasSkill, WorldMapSkill> WORLD_MAP =
            SKILLS.register("world_map", WorldMapSkill::new);
    /**
     * Digits are legal in resource paths, so railgun_level_5 is valid as written. The trailing _5
     * is part of the id and has to be included in any lookup.
     */
    public static final DeferredHolder<ManasSkill, RailgunLevel5Skill> RAILGUN_LEVEL_5 =
            SKILLS.register("railgun_level_5", RailgunLevel5Skill::new);
    /**
     * accelerator_level_5 here and meltdowner_level_5 below use the same _level_5 suffix. Each is
     * still a separate id with its own class.
     */
    public static final DeferredHolder<ManasSkill, AcceleratorLevel5Skill> ACCELERATOR_LEVEL_5 =
            SKILLS.register("accelerator_level_5", AcceleratorLevel5Skill::new);
    public static final DeferredHolder<ManasSkill, TrebesSkill> TREBES =
            SKILLS.register("trebes", TrebesSkill::new);
    public static final DeferredHolder<ManasSkill, MeltdownerLevel5Skill> MELTDOWNER_LEVEL_5 =
            SKILLS.register("meltdowner_level_5", MeltdownerLevel5Skill::new);

    public static final DeferredHolder<ManasSkill, MaatSkill> MAAT =
            SKILLS.register("maat", MaatSkill::new);

    public static final DeferredHolder<ManasSkill, PeliosSkill> PELIOS =
            SKILLS.register("pelios", PeliosSkill::new);

    /**
     * The path holds the full chastiefol_true_form. No shorter chastiefol id is registered here,
     * so a lookup needs all three words.
     */
    public static final DeferredHolder<ManasSkill, ChastiefolTrueFormSkill> CHASTIEFOL_TRUE_FORM =
            SKILLS.register("chastiefol_true_form", ChastiefolTrueFormSkill::new);

    /**
     * The four grace_ entries take their classes from the grace subpackage. They are separate from
     * sunshine2, tornado and ocean near the end, which use SunshineGraceSkill, TornadoSkill and
     * OceanSkill under ids of their own.
     */
    public static final DeferredHolder<ManasSkill, GraceSunshineSkill> GRACE_SUNSHINE =
            SKILLS.register("grace_sunshine", GraceSunshineSkill::new);
    public static final DeferredHolder<ManasSkill, GraceTornadoSkill> GRACE_TORNADO =
            SKILLS.register("grace_tornado", GraceTornadoSkill::new);
    public static final DeferredHolder<ManasSkill, GraceOceanSkill> GRACE_OCEAN =
            SKILLS.register("grace_ocean", GraceOceanSkill::new);
    public static final DeferredHolder<ManasSkill, GraceFlashSkill> GRACE_FLASH =
            SKILLS.register("grace_flash", GraceFlashSkill::new);

    public static final DeferredHolder<ManasSkill, GideonSkill> GIDEON =
            SKILLS.register("gideon", GideonSkill::new);

    public static final DeferredHolder<ManasSkill, PhaethonSkill> PHAETHON =
            SKILLS.register("phaethon", PhaethonSkill::new);

    public static final DeferredHolder<ManasSkill, PrometheusSkill> PROMETHEUS =
            SKILLS.register("prometheus", PrometheusSkill::new);

    public static final DeferredHolder<ManasSkill, PersephoneSkill> PERSEPHONE =
            SKILLS.register("persephone", PersephoneSkill::new);

    public static final DeferredHolder<ManasSkill, TrueHeroSkill> TRUE_HERO =
            SKILLS.register("true_hero", TrueHeroSkill::new);

    public static final DeferredHolder<ManasSkill, TsukiyomiSkill> TSUKIYOMI =
            SKILLS.register("tsukiyomi", TsukiyomiSkill::new);

    /**
     * The two Uriel entries differ only after uriel_lord_of_, with oath here and vow below. Each
     * has its own class and id, and neither resolves to the other.
     */
    public static final DeferredHolder<ManasSkill, UrielLordOfOathSkill> URIEL_LORD_OF_OATH =
            SKILLS.register("uriel_lord_of_oath", UrielLordOfOathSkill::new);
    public static final DeferredHolder<ManasSkill, UrielLordOfVowSkill> URIEL_LORD_OF_VOW =
            SKILLS.register("uriel_lord_of_vow", UrielLordOfVowSkill::new);

    /**
     * This is the counterpart of beelzebuth registered earlier. The one-letter difference in the
     * path is all that keeps their ids apart, so a typo in either one points at the other skill.
     */
    public static final DeferredHolder<ManasSkill, BeelzebubSkill> BEELZEBUB =
            SKILLS.register("beelzebub", BeelzebubSkill::new);

    public static final DeferredHolder<ManasSkill, GrimoireSkill> GRIMOIRE =
            SKILLS.register("grimoire", GrimoireSkill::new);

    public static final DeferredHolder<ManasSkill, MoodMakerSkill> MOOD_MAKER =
            SKILLS.register("mood_maker", MoodMakerSkill::new);

    public static final DeferredHolder<ManasSkill, NecronomiconSkill> NECRONOMICON =
            SKILLS.register("necronomicon", NecronomiconSkill::new);

    public static final DeferredHolder<ManasSkill, PazuzuSkill> PAZUZU =
            SKILLS.register("pazuzu", PazuzuSkill::new);

    /**
     * A different entry from yog-sotohort further down. The two paths differ in spelling and in
     * separator, so each must be referenced exactly as written.
     */
    public static final DeferredHolder<ManasSkill, YogSothothSkill> YOG_SOTHOTH =
            SKILLS.register("yog_sothoth", YogSothothSkill::new);

    public static final DeferredHolder<ManasSkill, YaoyorozuSkill> YAOYOROZU =
            SKILLS.register("yaoyorozu", YaoyorozuSkill::new);
    public static final DeferredHolder<ManasSkill, AbaddonSkill> ABADDON =
            SKILLS.register("abaddon", AbaddonSkill::new);
    public static final DeferredHolder<ManasSkill, AstarothSkill> ASTAROTH =
            SKILLS.register("astaroth", AstarothSkill::new);
    public static final DeferredHolder<ManasSkill, CthughaSkill> CTHUGHA =
            SKILLS.register("cthugha", CthughaSkill::new);
    public static final DeferredHolder<ManasSkill, CthulhuSkill> CTHULHU =
            SKILLS.register("cthulhu", CthulhuSkill::new);
    public static final DeferredHolder<ManasSkill, HamielSkill> HAMIEL =
            SKILLS.register("hamiel", HamielSkill::new);
    public static final DeferredHolder<ManasSkill, NyarlathotepSkill> NYARLATHOTEP =
            SKILLS.register("nyarlathotep", NyarlathotepSkill::new);
    public static final DeferredHolder<ManasSkill, ShubNiggurathSkill> SHUB_NIGGURATH =
            SKILLS.register("shub_niggurath", ShubNiggurathSkill::new);
    public static final DeferredHolder<ManasSkill, SuryaSkill> SURYA =
            SKILLS.register("surya", SuryaSkill::new);
    public static final DeferredHolder<ManasSkill, TenebrosumSkill> TENEBROSUM =
            SKILLS.register("tenebrosum", TenebrosumSkill::new);
    public static final DeferredHolder<ManasSkill, TantalusSkill> TANTALUS =
            SKILLS.register("tantalus", TantalusSkill::new);

    public static final DeferredHolder<ManasSkill, AkashicRecordsSkill> AKASHIC_RECORDS =
            SKILLS.register("akashic_records", AkashicRecordsSkill::new);

    /**
     * AzathothSkill is imported from its own azathoth subpackage instead of the flat ultimate
     * package. As with the laguna classes, this has no effect on the id.
     */
    public static final DeferredHolder<ManasSkill, AzathothSkill> AZATHOTH =
            SKILLS.register("azathoth", AzathothSkill::new);

    public static final DeferredHolder<ManasSkill, NodensSkill> NODENS =
            SKILLS.register("nodens", NodensSkill::new);
    /**
     * This path uses a hyphen where every other path here uses underscores. Hyphens are legal in
     * resource paths, so the id is valid as written, but it has to be looked up exactly as
     * trnightmare:yog-sotohort.
     */
    public static final DeferredHolder<ManasSkill, YogSotohortSkill> YOG_SOTOHORT =
            SKILLS.register("yog-sotohort", YogSotohortSkill::new);

    public static final DeferredHolder<ManasSkill, ZehireteSkill> ZEHIRETE =
            SKILLS.register("zehirete", ZehireteSkill::new);

    /**
     * As with the other lord_of entries, the full title is part of the path. The id is
     * trnightmare:veldora_lord_of_storms, and no shortened veldora id is registered.
     */
    public static final DeferredHolder<ManasSkill, VeldoraLordOfStormsSkill> VELDORA_LORD_OF_STORMS =
            SKILLS.register("veldora_lord_of_storms", VeldoraLordOfStormsSkill::new);

    public static final DeferredHolder<ManasSkill, AziDahakaSkill> AZI_DAHAKA =
            SKILLS.register("azi_dahaka", AziDahakaSkill::new);
    public static final DeferredHolder<ManasSkill, CamaelSkill> CAMAEL =
            SKILLS.register("camael", CamaelSkill::new);

    public static final DeferredHolder<ManasSkill, FortunaSkill> FORTUNA =
            SKILLS.register("fortuna", FortunaSkill::new);

    /**
     * SATURN through VIDAR each take their class from a subpackage that shares the entry's name.
     * The path is still just the plain lowercase name.
     */
    public static final DeferredHolder<ManasSkill, SaturnSkill> SATURN =
            SKILLS.register("saturn", SaturnSkill::new);
    public static final DeferredHolder<ManasSkill, OrpheusSkill> ORPHEUS =
            SKILLS.register("orpheus", OrpheusSkill::new);
    public static final DeferredHolder<ManasSkill, ChironSkill> CHIRON =
            SKILLS.register("chiron", ChironSkill::new);
    public static final DeferredHolder<ManasSkill, HachimanSkill> HACHIMAN =
            SKILLS.register("hachiman", HachimanSkill::new);
    public static final DeferredHolder<ManasSkill, VidarSkill> VIDAR =
            SKILLS.register("vidar", VidarSkill::new);

    public static final DeferredHolder<ManasSkill, VelgaiaLordOfEarthSkill> VELGAIA_LORD_OF_EARTH =
            SKILLS.register("velgaia_lord_of_earth", VelgaiaLordOfEarthSkill::new);

    /**
     * The field name is shorter than the path. Lookups by id need the full
     * velihility_lord_of_voids.
     */
    public static final DeferredHolder<ManasSkill, VelihilityLordOfVoidsSkill> VELIHILITY =
            SKILLS.register("velihility_lord_of_voids", VelihilityLordOfVoidsSkill::new);

    public static final DeferredHolder<ManasSkill, VelgryndLordOfScorchSkill> VELGRYND_LORD_OF_SCORCH =
            SKILLS.register("velgrynd_lord_of_scorch", VelgryndLordOfScorchSkill::new);

    public static final DeferredHolder<ManasSkill, VelzardLordOfFrostSkill> VELZARD_LORD_OF_FROST =
            SKILLS.register("velzard_lord_of_frost", VelzardLordOfFrostSkill::new);

    /**
     * The field and the path carry the full lord_of_ancient_times title, while the class is only
     * AcnologiaSkill. The id follows the path, so lookups must use
     * acnologia_lord_of_ancient_times.
     */
    public static final DeferredHolder<ManasSkill, AcnologiaSkill> ACNOLOGIA_LORD_OF_ANCIENT_TIMES =
            SKILLS.register("acnologia_lord_of_ancient_times", AcnologiaSkill::new);

    public static final DeferredHolder<ManasSkill, HiveKingSkill> HIVE_KING =
            SKILLS.register("hive_king", HiveKingSkill::new);

    /**
     * These three field names follow their paths while the classes are named Treasure, UrukKing
     * and MythGod. They are three separate entries, each with its own id.
     */
    public static final DeferredHolder<ManasSkill, TreasureGilgameshSkill> GILGAMESH_LORD_OF_TREASURES =
            SKILLS.register("gilgamesh_lord_of_treasures", TreasureGilgameshSkill::new);
    public static final DeferredHolder<ManasSkill, UrukKingGilgameshSkill> GILGAMESH_KING_OF_URUK =
            SKILLS.register("gilgamesh_king_of_uruk", UrukKingGilgameshSkill::new);
    public static final DeferredHolder<ManasSkill, MythGodGilgameshSkill> GILGAMESH_GOD_OF_MYTH =
            SKILLS.register("gilgamesh_god_of_myth", MythGodGilgameshSkill::new);

    /**
     * Each _manas entry in this stretch is registered on its own with its own class. The shared
     * suffix forms no group in the registry, and entries() returns these holders alongside all the
     * others.
     */
    public static final DeferredHolder<ManasSkill, PrideManasSkill> PRIDE_MANAS =
            SKILLS.register("pride_manas", PrideManasSkill::new);
    public static final DeferredHolder<ManasSkill, NunManasSkill> NUN_MANAS =
            SKILLS.register("nun_manas", NunManasSkill::new);

    public static final DeferredHolder<ManasSkill, PatientManasSkill> PATIENT_MANAS =
            SKILLS.register("patient_manas", PatientManasSkill::new);
    public static final DeferredHolder<ManasSkill, PaladinManasSkill> PALADIN_MANAS =
            SKILLS.register("paladin_manas", PaladinManasSkill::new);

    public static final DeferredHolder<ManasSkill, JoyfulManasSkill> JOYFUL_MANAS =
            SKILLS.register("joyful_manas", JoyfulManasSkill::new);
    public static final DeferredHolder<ManasSkill, HopefulManasSkill> HOPEFUL_MANAS =
            SKILLS.register("hopeful_manas", HopefulManasSkill::new);

    public static final DeferredHolder<ManasSkill, EnvyManasSkill> ENVY_MANAS =
            SKILLS.register("envy_manas", EnvyManasSkill::new);
    public static final DeferredHolder<ManasSkill, GluttonyManasSkill> GLUTTONY_MANAS =
            SKILLS.register("gluttony_manas", GluttonyManasSkill::new);
    public static final DeferredHolder<ManasSkill, GreedyManasSkill> GREEDY_MANAS =
            SKILLS.register("greedy_manas", GreedyManasSkill::new);
    public static final DeferredHolder<ManasSkill, WrathManasSkill> WRATH_MANAS =
            SKILLS.register("wrath_manas", WrathManasSkill::new);
    public static final DeferredHolder<ManasSkill, SlothManasSkill> SLOTH_MANAS =
            SKILLS.register("sloth_manas", SlothManasSkill::new);

    public static final DeferredHolder<ManasSkill, JusticeManasSkill> JUSTICE_MANAS =
            SKILLS.register("justice_manas", JusticeManasSkill::new);
    public static final DeferredHolder<ManasSkill, WiseManasSkill> WISE_MANAS =
            SKILLS.register("wise_manas", WiseManasSkill::new);

    public static final DeferredHolder<ManasSkill, LustManasSkill> LUST_MANAS =
            SKILLS.register("lust_manas", LustManasSkill::new);

    /**
     * ASRIEL_DREEMURR sits among the _manas entries but is an ordinary entry. Its position only
     * decides when its holder is created during class initialization.
     */
    public static final DeferredHolder<ManasSkill, AsrielDreemurrSkill> ASRIEL_DREEMURR =
            SKILLS.register("asriel_dreemurr", AsrielDreemurrSkill::new);

    public static final DeferredHolder<ManasSkill, SecretiveManasSkill> SECRETIVE_MANAS =
            SKILLS.register("secretive_manas", SecretiveManasSkill::new);
    /**
     * VampirismLordCommandUltimate is not imported, so its fully qualified name appears in both
     * the type argument and the constructor reference. The two must name the same class, or the
     * supplier's result will not match the holder type and compilation fails.
     */
    public static final DeferredHolder<ManasSkill, com.github.ixrotro.trnightmare.main.ultimates.VampirismLordCommandUltimate> VAMPIRISM_LORD_COMMAND =
            SKILLS.register("vampirism_lord_command", com.github.ixrotro.trnightmare.main.ultimates.VampirismLordCommandUltimate::new);
    /**
     * VEHEMENT and several entries below take their classes from the main.ultimates package
     * instead of ability.skill.ultimate. The register treats them the same way, and only the path
     * decides the id.
     */
    public static final DeferredHolder<ManasSkill, VehementSkill> VEHEMENT =
            SKILLS.register("vehement", VehementSkill::new);
    /**
     * The path nemean is shorter than the class name NemeanLordSkill. The id is
     * trnightmare:nemean, and no nemean_lord path is registered.
     */
    public static final DeferredHolder<ManasSkill, NemeanLordSkill> NEMEAN =
            SKILLS.register("nemean", NemeanLordSkill::new);
    /**
     * The field KAGE and the path kage are both shorter than the class KagetsuchiSkill, which
     * comes from the ultimate package. Lookups by id must use kage.
     */
    public static final DeferredHolder<ManasSkill, KagetsuchiSkill> KAGE =
            SKILLS.register("kage", KagetsuchiSkill::new);
    public static final DeferredHolder<ManasSkill, KamiSkill> KAMI =
            SKILLS.register("kami", KamiSkill::new);
    /**
     * sunshine2 is a separate id from grace_sunshine registered earlier. It uses
     * SunshineGraceSkill from main.ultimates, while grace_sunshine uses GraceSunshineSkill from
     * the grace subpackage.
     */
    public static final DeferredHolder<ManasSkill, SunshineGraceSkill> SUNSHINE2 =
            SKILLS.register("sunshine2", SunshineGraceSkill::new);
    /**
     * tornado here and ocean below use TornadoSkill and OceanSkill from the flat ultimate package.
     * They are distinct from the GraceTornadoSkill and GraceOceanSkill entries under grace_tornado
     * and grace_ocean.
     */
    public static final DeferredHolder<ManasSkill, TornadoSkill> TORNADO =
            SKILLS.register("tornado", TornadoSkill::new);
    public static final DeferredHolder<ManasSkill, OceanSkill> OCEAN =
            SKILLS.register("ocean", OceanSkill::new);
    public static final DeferredHolder<ManasSkill, ShivaSkill> SHIVA =
            SKILLS.register("shiva", ShivaSkill::new);
    /**
     * Tyche and Ishtar below are classes without the Skill suffix. The register's ManasSkill type
     * still requires them to be ManasSkill subtypes, so their constructor references are checked
     * against it at compile time.
     */
    public static final DeferredHolder<ManasSkill, Tyche> TYCHE =
            SKILLS.register("tyche", Tyche::new);
    public static final DeferredHolder<ManasSkill, Ishtar> ISHTAR =
            SKILLS.register("ishtar", Ishtar::new);
    /**
     * The path thoth leaves out the rest of the class name ThothOWO. The id follows the path, so
     * the class name never appears in the id.
     */
    public static final DeferredHolder<ManasSkill, ThothOWO> THOTH =
            SKILLS.register("thoth", ThothOWO::new);
    public static final DeferredHolder<ManasSkill, PretaSkill> PRETA =
            SKILLS.register("preta", PretaSkill::new);
    public static final DeferredHolder<ManasSkill, ElyonSkill> ELYON =
            SKILLS.register("elyon", ElyonSkill::new);
    public static final DeferredHolder<ManasSkill, EyaluthSkill> EYALUTH =
            SKILLS.register("eyaluth", EyaluthSkill::new);
    /**
     * A plain word such as ban only has meaning together with the trnightmare namespace. It cannot
     * collide with a ban id registered under another namespace.
     */
    public static final DeferredHolder<ManasSkill, BanSkill> BAN =
            SKILLS.register("ban", BanSkill::new);
    public static final DeferredHolder<ManasSkill, AphroditeSkill> APHRODITE =
            SKILLS.register("aphrodite", AphroditeSkill::new);
    /**
     * ArchimedesSkill is imported from the flat ultimate package, even though it sits among
     * entries whose classes come from main.ultimates. The import, not the position, decides which
     * class is built.
     */
    public static final DeferredHolder<ManasSkill, ArchimedesSkill> ARCHIMEDES =
            SKILLS.register("archimedes", ArchimedesSkill::new);
    public static final DeferredHolder<ManasSkill, DeusExMachinaSkill> DEUS_EX_MACHINA =
            SKILLS.register("deus_ex_machina", DeusExMachinaSkill::new);
    /**
     * LagunaChildSkill is imported from the flat ultimate package, not from the laguna subpackage
     * that DEATH_GOD and PHOENIX_NEXT use.
     */
    public static final DeferredHolder<ManasSkill, LagunaChildSkill> LAGUNA_CHILD =
            SKILLS.register("laguna_child", LagunaChildSkill::new);
    /**
     * This is the last holder created during class initialization. A new skill added below it as a
     * static field calling SKILLS.register is still registered before init's body runs, because
     * initialization completes before init executes.
     */
    public static final DeferredHolder<ManasSkill, HerrittLordOfTheMindSkill> HERRITT_LORD_OF_THE_MIND =
            SKILLS.register("herritt_lord_of_the_mind", HerrittLordOfTheMindSkill::new);

    /**
     * Lists every holder registered into SKILLS. The holders exist as soon as this class is
     * initialized, but their values resolve only after the registry event. Callers that iterate
     * here earlier must not call get() on them.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> entries() {
        // Returns the register's own view of its holders. SKILLS is private and only the fields
        // above call register on it, so the collection holds exactly those holders. The escanor
        // alias adds no holder of its own.
        return SKILLS.getEntries();
    }

    /**
     * Must run once, while the mod event bus is available and before the registry event fires. The
     * entries, the alias and the bus hookup all have to be in place by then. A second call would
     * try to attach the same register to a bus again, which the deferred register refuses.
     */
    public static void init(IEventBus modEventBus) {
        // Called first, before anything is bound to the bus. Keeping it ahead of SKILLS.register
        // means whatever it sets up is in place before the registry event can reach this register.
        TensuraLegacyUltimateSkills.touch();
        // The skill id "escanor" resolves to "galatine".
        SKILLS.addAlias(
                ResourceLocation.fromNamespaceAndPath("trnightmare", "escanor"),
                ResourceLocation.fromNamespaceAndPath("trnightmare", "galatine")
        );
        // Entries added after the registry event fires are rejected, and the alias is applied when
        // that event is handled, so both have to exist before then. Placing this call last keeps
        // that order plain. Until the event fires, every holder in this class is still unresolved.
        SKILLS.register(modEventBus);
    }
}
