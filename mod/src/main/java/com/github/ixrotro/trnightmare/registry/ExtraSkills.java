/*
 * Declares the mod's non-intrinsic skills as deferred entries of one DeferredRegister, each keyed
 * by its quoted id. The register is handed to the mod event bus through init. Loading the class
 * runs the register calls in declaration order and builds one holder per id. The skill objects
 * appear once the bus delivers the registry event. The rest of the mod reaches a skill through its
 * public holder, so init must have run during mod construction before any holder is resolved.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.skill.extra.AlterationSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.AutoBattleModeSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.ConcentratorSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.CreativeExpanseSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.CurseGathererSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.DragonBondSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.EgoManagementSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.FaithBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.ForbiddenKnowledge;
import com.github.ixrotro.trnightmare.ability.skill.extra.FriendshipSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.FusionSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.FutureAttackPredictionSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.GodspeedRegenerationSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.GolemancerSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.HandOfCreationSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.HandOfDestructionSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.HolyDemonicInversionSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.LawDominationSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.LeaderSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.ManasHostSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.MimicrySkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.MysticAuraSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.NuclearResistanceSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.OfficerSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.PrayerSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.PresidentSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.PseudoDragonBodySkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.RebirthSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SavingGraceSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SecretOfFaithSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SecretOfGraceSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SmelterSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SoulDominationSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SoulManipulationSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SpacetimeDominationSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SpacetimeManipulationSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SpeedometerSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.TitleManagerSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.UltimateArroganzSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.UniversalShapeshiftSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.VacuitySkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.VoidResistanceSkill;
import com.github.ixrotro.trnightmare.ability.skill.laguna.HeroBannerBlessingSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron.ChironPassiveSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman.HachimanAuraSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman.HachimanSheatheSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus.OrpheusPassiveSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.saturn.SaturnRemembranceSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers this mod's skills into the skill registry that SkillAPI exposes. Each field is a
 * holder that resolves only after the registry event has run, so calling get() on one during class
 * loading or mod construction fails.
 */
public class ExtraSkills {
    /**
     * Entries go under the "trnightmare" namespace, so each name below becomes the id
     * trnightmare:<name>. Names must be valid lowercase resource paths and unique within this
     * register.
     */
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(),
            "trnightmare");

    /**
     * The suppliers are not run when this class loads. Each one is called when the registry event
     * fires, so skill constructors run at that point and not before.
     */
    public static final DeferredHolder<ManasSkill, ConcentratorSkill> CONCENTRATOR = SKILLS.register("concentrator", ConcentratorSkill::new);
    /**
     * The holder's second type argument is the concrete class, so SMELTER.get() returns a
     * SmelterSkill with no cast. Code that only needs the general type can still pass the holder
     * wherever a Holder<ManasSkill> is expected.
     */
    public static final DeferredHolder<ManasSkill, SmelterSkill> SMELTER = SKILLS.register("smelter", SmelterSkill::new);
    /**
     * MYSTIC_AURA.getId() is trnightmare:mystic_aura, and a config string must spell out that full
     * location to resolve this skill by id. A bare "mystic_aura" parses into the minecraft
     * namespace and finds nothing.
     */
    public static final DeferredHolder<ManasSkill, MysticAuraSkill> MYSTIC_AURA = SKILLS.register("mystic_aura", MysticAuraSkill::new);
    public static final DeferredHolder<ManasSkill, MultidimensionalBarrierSkill> MULTIDIMENSIONAL_BARRIER = SKILLS.register("multidimensional_barrier", MultidimensionalBarrierSkill::new);
    public static final DeferredHolder<ManasSkill, HolyDemonicInversionSkill> HOLY_DEMONIC_INVERSION = SKILLS.register("holy_demonic_inversion", HolyDemonicInversionSkill::new);
    /**
     * Each constructor reference here is used as a no-argument supplier, so every class registered
     * this way needs a no-argument constructor that the registry event can call.
     */
    public static final DeferredHolder<ManasSkill, SpacetimeManipulationSkill> SPACETIME_MANIPULATION = SKILLS.register("spacetime_manipulation", SpacetimeManipulationSkill::new);
    /**
     * SPACETIME_MANIPULATION and SPACETIME_DOMINATION are separate ids backed by separate classes.
     * Neither holder resolves to the other's entry.
     */
    public static final DeferredHolder<ManasSkill, SpacetimeDominationSkill> SPACETIME_DOMINATION = SKILLS.register("spacetime_domination", SpacetimeDominationSkill::new);
    public static final DeferredHolder<ManasSkill, LawDominationSkill> LAW_DOMINATION = SKILLS.register("law_domination", LawDominationSkill::new);
    public static final DeferredHolder<ManasSkill, PseudoDragonBodySkill> PSEUDO_DRAGON_BODY = SKILLS.register("pseudo_dragon_body", PseudoDragonBodySkill::new);
    public static final DeferredHolder<ManasSkill, VoidResistanceSkill> VOID_RESISTANCE = SKILLS.register("void_resistance", VoidResistanceSkill::new);
    public static final DeferredHolder<ManasSkill, NuclearResistanceSkill> NUCLEAR_RESISTANCE = SKILLS.register("nuclear_resistance", NuclearResistanceSkill::new);
    public static final DeferredHolder<ManasSkill, PrayerSkill> PRAYER = SKILLS.register("prayer", PrayerSkill::new);
    public static final DeferredHolder<ManasSkill, TitleManagerSkill> TITLE_MANAGER = SKILLS.register("title_manager", TitleManagerSkill::new);
    public static final DeferredHolder<ManasSkill, SecretOfGraceSkill> SECRET_OF_GRACE = SKILLS.register("secret_of_grace", SecretOfGraceSkill::new);
    public static final DeferredHolder<ManasSkill, SecretOfFaithSkill> SECRET_OF_FAITH = SKILLS.register("secret_of_faith", SecretOfFaithSkill::new);
    /**
     * The class is named ForbiddenKnowledge without the Skill suffix the others carry. Only the
     * quoted id matters to the registry, and it is "forbidden_knowledge".
     */
    public static final DeferredHolder<ManasSkill, ForbiddenKnowledge> FORBIDDEN_KNOWLEDGE = SKILLS.register("forbidden_knowledge", ForbiddenKnowledge::new);
    public static final DeferredHolder<ManasSkill, ManasHostSkill> MANAS_HOST = SKILLS.register("manas_host", ManasHostSkill::new);
    public static final DeferredHolder<ManasSkill, FoodChainSkill> FOOD_CHAIN = SKILLS.register("food_chain", FoodChainSkill::new);
    public static final DeferredHolder<ManasSkill, MimicrySkill> MIMICRY = SKILLS.register("mimicry", MimicrySkill::new);
    public static final DeferredHolder<ManasSkill, UniversalShapeshiftSkill> UNIVERSAL_SHAPESHIFT = SKILLS.register("universal_shapeshift", UniversalShapeshiftSkill::new);
    public static final DeferredHolder<ManasSkill, CreativeExpanseSkill> CREATIVE_EXPANSE = SKILLS.register("creative_expanse", CreativeExpanseSkill::new);
    public static final DeferredHolder<ManasSkill, FutureAttackPredictionSkill> FUTURE_ATTACK_PREDICTION = SKILLS.register("future_attack_prediction", FutureAttackPredictionSkill::new);
    /**
     * Classes from the ultimate package share this register and namespace with the extra skills.
     * The package a class lives in has no bearing on the id it gets.
     */
    public static final DeferredHolder<ManasSkill, SaturnRemembranceSkill> SATURN_REMEMBRANCE = SKILLS.register("saturn_remembrance", SaturnRemembranceSkill::new);
    /**
     * ChironPassiveSkill is registered under two ids with different Kind values. Each id gets its
     * own instance, so the two can be told apart only by their kind or their holder, not by class.
     */
    public static final DeferredHolder<ManasSkill, ChironPassiveSkill> CHIRON_HEALERS_RESENTMENT = SKILLS.register("chiron_healers_resentment", () -> new ChironPassiveSkill(ChironPassiveSkill.Kind.RESENTMENT));
    /**
     * The Kind passed in each lambda is the only thing separating this entry from
     * chiron_healers_resentment. Swapping RAGE and RESENTMENT between the two lines would swap
     * which id carries which Kind.
     */
    public static final DeferredHolder<ManasSkill, ChironPassiveSkill> CHIRON_PRIMAL_RAGE = SKILLS.register("chiron_primal_rage", () -> new ChironPassiveSkill(ChironPassiveSkill.Kind.RAGE));
    /**
     * OrpheusPassiveSkill is likewise registered four times, once per Kind. Each id gets a
     * separate instance of the same class.
     */
    public static final DeferredHolder<ManasSkill, OrpheusPassiveSkill> ORPHEUS_SOUND_DOMINATION = SKILLS.register("orpheus_sound_domination", () -> new OrpheusPassiveSkill(OrpheusPassiveSkill.Kind.DOMINATION));
    /**
     * Ids and Kind values pair line by line: orpheus_sense_soundwave gets SENSE, and the next two
     * get SHIELD and SHATTER. Each id's Kind is fixed when its lambda runs during the registry
     * event.
     */
    public static final DeferredHolder<ManasSkill, OrpheusPassiveSkill> ORPHEUS_SENSE_SOUNDWAVE = SKILLS.register("orpheus_sense_soundwave", () -> new OrpheusPassiveSkill(OrpheusPassiveSkill.Kind.SENSE));
    public static final DeferredHolder<ManasSkill, OrpheusPassiveSkill> ORPHEUS_SOUND_SHIELD = SKILLS.register("orpheus_sound_shield", () -> new OrpheusPassiveSkill(OrpheusPassiveSkill.Kind.SHIELD));
    /**
     * Because all four Orpheus holders share one declared class, code that must tell them apart
     * has to compare holders or ids, or read the Kind the instance was built with.
     */
    public static final DeferredHolder<ManasSkill, OrpheusPassiveSkill> ORPHEUS_BARRIER_SHATTER = SKILLS.register("orpheus_barrier_shatter", () -> new OrpheusPassiveSkill(OrpheusPassiveSkill.Kind.SHATTER));
    /**
     * Here the field name and the id match apart from case, unlike the aura entry that follows.
     */
    public static final DeferredHolder<ManasSkill, HachimanSheatheSkill> HACHIMAN_SHEATHE = SKILLS.register("hachiman_sheathe", HachimanSheatheSkill::new);
    /**
     * The id "hachiman_aura_amplification" differs from the field name. The string is what
     * identifies the skill in the registry, so the field can be renamed freely, but changing the
     * string changes the id that anything looking the skill up by id depends on.
     */
    public static final DeferredHolder<ManasSkill, HachimanAuraSkill> HACHIMAN_AURA = SKILLS.register("hachiman_aura_amplification", HachimanAuraSkill::new);
    /**
     * Skills lower in this list register after those above it. Holders are not bound until the
     * whole register has been processed by the registry event.
     */
    public static final DeferredHolder<ManasSkill, GodspeedRegenerationSkill> GODSPEED_REGENERATION = SKILLS.register("godspeed_regeneration", GodspeedRegenerationSkill::new);
    public static final DeferredHolder<ManasSkill, RebirthSkill> REBIRTH = SKILLS.register("rebirth", RebirthSkill::new);
    public static final DeferredHolder<ManasSkill, SkillStorageSkill> SKILL_STORAGE = SKILLS.register("skill_storage", SkillStorageSkill::new);
    public static final DeferredHolder<ManasSkill, UltimateArroganzSkill> ULTIMATE_ARROGANZ = SKILLS.register("ultimate_arroganz", UltimateArroganzSkill::new);
    public static final DeferredHolder<ManasSkill, AlterationSkill> ALTERATION = SKILLS.register("alteration", AlterationSkill::new);
    public static final DeferredHolder<ManasSkill, FaithBlessingSkill> FAITH_BLESSING = SKILLS.register("faith_blessing", FaithBlessingSkill::new);
    /**
     * HeroBannerBlessingSkill comes from the laguna package, yet it is registered in this same
     * register under the trnightmare namespace.
     */
    public static final DeferredHolder<ManasSkill, HeroBannerBlessingSkill> HERO_BANNER_BLESSING = SKILLS.register("hero_banner_blessing", HeroBannerBlessingSkill::new);
    public static final DeferredHolder<ManasSkill, FriendshipSkill> FRIENDSHIP = SKILLS.register("friendship", FriendshipSkill::new);
    public static final DeferredHolder<ManasSkill, DragonBondSkill> DRAGON_BOND = SKILLS.register("dragon_bond", DragonBondSkill::new);
    /**
     * LEADER, PRESIDENT and OFFICER are three independent ids with three classes. Nothing in this
     * registration links them to one another.
     */
    public static final DeferredHolder<ManasSkill, LeaderSkill> LEADER = SKILLS.register("leader", LeaderSkill::new);
    public static final DeferredHolder<ManasSkill, PresidentSkill> PRESIDENT = SKILLS.register("president", PresidentSkill::new);
    public static final DeferredHolder<ManasSkill, OfficerSkill> OFFICER = SKILLS.register("officer", OfficerSkill::new);
    public static final DeferredHolder<ManasSkill, EgoManagementSkill> EGO_MANAGEMENT = SKILLS.register("ego_management", EgoManagementSkill::new);
    public static final DeferredHolder<ManasSkill, AutoBattleModeSkill> AUTO_BATTLE_MODE = SKILLS.register("auto_battle_mode", AutoBattleModeSkill::new);
    public static final DeferredHolder<ManasSkill, SpeedometerSkill> SPEEDOMETER = SKILLS.register("speedometer", SpeedometerSkill::new);
    /**
     * HAND_OF_CREATION and HAND_OF_DESTRUCTION are likewise separate entries, each built by its
     * own constructor.
     */
    public static final DeferredHolder<ManasSkill, HandOfCreationSkill> HAND_OF_CREATION = SKILLS.register("hand_of_creation", HandOfCreationSkill::new);
    public static final DeferredHolder<ManasSkill, HandOfDestructionSkill> HAND_OF_DESTRUCTION = SKILLS.register("hand_of_destruction", HandOfDestructionSkill::new);
    public static final DeferredHolder<ManasSkill, CurseGathererSkill> CURSE_GATHERER = SKILLS.register("curse_gatherer", CurseGathererSkill::new);
    public static final DeferredHolder<ManasSkill, VacuitySkill> VACUITY = SKILLS.register("vacuity", VacuitySkill::new);
    public static final DeferredHolder<ManasSkill, FusionSkill> FUSION = SKILLS.register("fusion", FusionSkill::new);
    public static final DeferredHolder<ManasSkill, GolemancerSkill> GOLEMANCER = SKILLS.register("golemancer", GolemancerSkill::new);
    public static final DeferredHolder<ManasSkill, SavingGraceSkill> SAVING_GRACE = SKILLS.register("saving_grace", SavingGraceSkill::new);
    /**
     * SOUL_DOMINATION and SOUL_MANIPULATION are two ids with two classes, in the same way as the
     * spacetime pair above.
     */
    public static final DeferredHolder<ManasSkill, SoulDominationSkill> SOUL_DOMINATION = SKILLS.register("soul_domination", SoulDominationSkill::new);
    /**
     * Ids here must also differ from those registered by IntrinsicSkills, because it adds to the
     * same skill registry under the same trnightmare namespace. Each DeferredRegister checks
     * duplicates only among its own names, so a clash between the two would surface only when the
     * registry event adds both.
     */
    public static final DeferredHolder<ManasSkill, SoulManipulationSkill> SOUL_MANIPULATION = SKILLS.register("soul_manipulation", SoulManipulationSkill::new);

    /**
     * Must be called once with the mod event bus, because the register listens for the registry
     * event there. Reading SKILLS here forces this class to initialise first, which runs every
     * register call above in field order before the register is attached to the bus. Entries added
     * after the registry event has fired are rejected.
     */
    public static void init(IEventBus modEventBus) {
        // A DeferredRegister can be attached to only one event bus, so a second call to init
        // throws rather than registering the skills again.
        SKILLS.register(modEventBus);
    }
}
