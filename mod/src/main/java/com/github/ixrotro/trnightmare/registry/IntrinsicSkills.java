/*
 * Declares the mod's intrinsic skills and queues each one in a single NeoForge DeferredRegister
 * bound to the ManasCore skill registry under the "trnightmare" namespace. Each public field holds
 * a DeferredHolder that a registration call returns. The actual skill object is only built from
 * its constructor reference when the registry event fires, not when the field is initialised.
 * Other code must call register with the mod event bus during mod construction. After the registry
 * event, the holders can resolve to live skill instances.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.AquaticRegenerationSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.AssaultModeSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.AvalonSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.BlackFlameThunderSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.CNPCLockSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.CalamityChiRelease;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.ChaosStrikes;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.ConceptualExistenceSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DarkChiRelease;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DarkMagicReleaseSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DemonicPowerSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DisasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DragonFactorHakiSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DragonPossessionSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.GiantDanceSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.HeavyMetalSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.HellblazeDragonArmorSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.HiddenVoid;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.HolyMagicReleaseSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.IdealSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.LockSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.MagicRegeneration;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.MagicalEyeSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.MaterialCreationSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.SaintChiRelease;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.SizeCondenseSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.AxoHakiSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.DragonificationSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.FireDragonArmorSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.FireKiReleaseSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.PoisonDragonArmorSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.PoisonKiReleaseSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.SteelKiReleaseSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.WaterDragonArmorSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl.WaterKiReleaseSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.fox.BeastDominationSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.fox.BeastUnificationSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.BraverySoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.DeterminationSoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.IntegritySoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.JusticeSoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.KindnessSoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.PatienceSoulSkill;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.PerseveranceSoulSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.GoddessIncarnationSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.SteelDragonArmorSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static-only holder class: the first call to register triggers class initialisation. That runs
 * every field initialiser below in declaration order. So every skill is queued on SKILLS before
 * the register is attached to the bus.
 */
public class IntrinsicSkills {

    /**
     * The registry key comes from ManasCore, so these entries land in the shared skill registry
     * rather than a mod-owned one. The "trnightmare" namespace is prefixed to every path below.
     * For example, "assault_mode" becomes the id trnightmare:assault_mode.
     */
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Each holder is typed with the concrete skill class as well as ManasSkill. Callers get back
     * the exact subclass without casting. Resolving a holder before the registry event has run
     * fails, because the constructor reference has not been called yet.
     */
    public static final DeferredHolder<ManasSkill, AssaultModeSkill> ASSAULT_MODE = SKILLS.register("assault_mode", AssaultModeSkill::new);
    public static final DeferredHolder<ManasSkill, DarkMagicReleaseSkill> DARK_MAGIC_RELEASE = SKILLS.register("dark_magic_release", DarkMagicReleaseSkill::new);
    public static final DeferredHolder<ManasSkill, DemonicPowerSkill> DEMONIC_POWER = SKILLS.register("demonic_power", DemonicPowerSkill::new);
    public static final DeferredHolder<ManasSkill, GiantDanceSkill> GIANT_DANCE = SKILLS.register("giant_dance", GiantDanceSkill::new);
    /**
     * GoddessIncarnationSkill is imported from the main.intrinsics package, unlike most neighbours
     * that come from ability.skill.intrinsic. Moving either class means updating the matching
     * import at the top.
     */
    public static final DeferredHolder<ManasSkill, GoddessIncarnationSkill> GODDESS_INCARNATION = SKILLS.register("goddess_incarnation", GoddessIncarnationSkill::new);
    /**
     * The Java field name and the registry path differ here. Lookups by id use "heavy_metal", so
     * renaming the field is harmless, but changing the string changes the skill's identity.
     */
    public static final DeferredHolder<ManasSkill, HeavyMetalSkill> HEAVVY_METAL = SKILLS.register("heavy_metal", HeavyMetalSkill::new);
    public static final DeferredHolder<ManasSkill, HolyMagicReleaseSkill> HOLY_MAGIC_RELEASE = SKILLS.register("holy_magic_release", HolyMagicReleaseSkill::new);
    public static final DeferredHolder<ManasSkill, MagicalEyeSkill> MAGICAL_EYE = SKILLS.register("magical_eye", MagicalEyeSkill::new);
    public static final DeferredHolder<ManasSkill, MagicRegeneration> MAGIC_REGENERATION = SKILLS.register("magic_regeneration", MagicRegeneration::new);

    public static final DeferredHolder<ManasSkill, BlackFlameThunderSkill> BLACK_FLAME_THUNDER = SKILLS.register("black_flame_thunder", BlackFlameThunderSkill::new);

    /**
     * The steel, poison, fire and water entries are grouped in pairs: a ki release skill followed
     * by a dragon armor skill. Only STEEL_DRAGON_ARMOR is built from a class in main.intrinsics.
     * The others in this group come from the axolotl subpackage.
     */
    public static final DeferredHolder<ManasSkill, SteelKiReleaseSkill> STEEL_KI_RELEASE = SKILLS.register("steel_ki_release", SteelKiReleaseSkill::new);
    public static final DeferredHolder<ManasSkill, SteelDragonArmorSkill> STEEL_DRAGON_ARMOR = SKILLS.register("steel_dragon_armor", SteelDragonArmorSkill::new);
    public static final DeferredHolder<ManasSkill, PoisonKiReleaseSkill> POISON_KI_RELEASE = SKILLS.register("poison_ki_release", PoisonKiReleaseSkill::new);
    public static final DeferredHolder<ManasSkill, PoisonDragonArmorSkill> POISON_DRAGON_ARMOR = SKILLS.register("poison_dragon_armor", PoisonDragonArmorSkill::new);
    public static final DeferredHolder<ManasSkill, FireKiReleaseSkill> FIRE_KI_RELEASE = SKILLS.register("fire_ki_release", FireKiReleaseSkill::new);
    public static final DeferredHolder<ManasSkill, FireDragonArmorSkill> FIRE_DRAGON_ARMOR = SKILLS.register("fire_dragon_armor", FireDragonArmorSkill::new);
    public static final DeferredHolder<ManasSkill, WaterKiReleaseSkill> WATER_KI_RELEASE = SKILLS.register("water_ki_release", WaterKiReleaseSkill::new);
    public static final DeferredHolder<ManasSkill, WaterDragonArmorSkill> WATER_DRAGON_ARMOR = SKILLS.register("water_dragon_armor", WaterDragonArmorSkill::new);
    public static final DeferredHolder<ManasSkill, AquaticRegenerationSkill> AQUATIC_REGENERATION = SKILLS.register("aquatic_regeneration", AquaticRegenerationSkill::new);
    /**
     * The field is AXO_HAKI, but the registered id is trnightmare:axolotl_haki. Anything referring
     * to this skill by string must use the longer path.
     */
    public static final DeferredHolder<ManasSkill, AxoHakiSkill> AXO_HAKI = SKILLS.register("axolotl_haki", AxoHakiSkill::new);
    public static final DeferredHolder<ManasSkill, DragonificationSkill> DRAGONIFICATION = SKILLS.register("dragonification", DragonificationSkill::new);

    public static final DeferredHolder<ManasSkill, HellblazeDragonArmorSkill> HELLBLAZE_DRAGON_ARMOR = SKILLS.register("hellblaze_dragon_armor", HellblazeDragonArmorSkill::new);

    /**
     * LOCK and LOCK2 are separate entries with distinct paths and classes. Each path string must
     * stay unique within this register; registering the same name twice makes the DeferredRegister
     * throw while this class initialises.
     */
    public static final DeferredHolder<ManasSkill, LockSkill> LOCK = SKILLS.register("lock", LockSkill::new);
    public static final DeferredHolder<ManasSkill, CNPCLockSkill> LOCK2 = SKILLS.register("lock2", CNPCLockSkill::new);

    public static final DeferredHolder<ManasSkill, HiddenVoid> HIDDEN_VOID = SKILLS.register("hidden_void", HiddenVoid::new);
    /**
     * The field name is CHOAS_STRIKES while the path is "chaos_strikes". Code in other classes
     * refers to the field name as written here.
     */
    public static final DeferredHolder<ManasSkill, ChaosStrikes> CHOAS_STRIKES = SKILLS.register("chaos_strikes", ChaosStrikes::new);


    /**
     * These three chi release entries use short paths without a "_release" suffix. Their ids are
     * trnightmare:saint_chi, trnightmare:dark_chi and trnightmare:calamity_chi.
     */
    public static final DeferredHolder<ManasSkill, SaintChiRelease> SAINT_CHI = SKILLS.register("saint_chi", SaintChiRelease::new);
    public static final DeferredHolder<ManasSkill, DarkChiRelease> DARK_CHI = SKILLS.register("dark_chi", DarkChiRelease::new);
    public static final DeferredHolder<ManasSkill, CalamityChiRelease> CALAMITY_CHI = SKILLS.register("calamity_chi", CalamityChiRelease::new);

    public static final DeferredHolder<ManasSkill, DragonFactorHakiSkill> DRAGON_FACTOR_HAKI = SKILLS.register("dragon_factor_haki", DragonFactorHakiSkill::new);
    public static final DeferredHolder<ManasSkill, DragonPossessionSkill> DRAGON_POSSESSION = SKILLS.register("dragon_possession", DragonPossessionSkill::new);

    public static final DeferredHolder<ManasSkill, SizeCondenseSkill> SIZE_CONDENSE = SKILLS.register("size_condense", SizeCondenseSkill::new);

    public static final DeferredHolder<ManasSkill, AvalonSkill> AVALON = SKILLS.register("avalon", AvalonSkill::new);



    /**
     * The seven soul entries share the "soul_" path prefix, with the classes drawn from the
     * humansoul subpackage. Adding another follows the same pattern: import the class, then add
     * one register line here before the register method runs.
     */
    public static final DeferredHolder<ManasSkill, DeterminationSoulSkill> SOUL_DETERMINATION = SKILLS.register("soul_determination", DeterminationSoulSkill::new);
    public static final DeferredHolder<ManasSkill, PatienceSoulSkill> SOUL_PATIENCE = SKILLS.register("soul_patience", PatienceSoulSkill::new);
    public static final DeferredHolder<ManasSkill, BraverySoulSkill> SOUL_BRAVERY = SKILLS.register("soul_bravery", BraverySoulSkill::new);
    public static final DeferredHolder<ManasSkill, IntegritySoulSkill> SOUL_INTEGRITY = SKILLS.register("soul_integrity", IntegritySoulSkill::new);
    public static final DeferredHolder<ManasSkill, PerseveranceSoulSkill> SOUL_PERSEVERANCE = SKILLS.register("soul_perseverance", PerseveranceSoulSkill::new);
    public static final DeferredHolder<ManasSkill, KindnessSoulSkill> SOUL_KINDNESS = SKILLS.register("soul_kindness", KindnessSoulSkill::new);
    public static final DeferredHolder<ManasSkill, JusticeSoulSkill> SOUL_JUSTICE = SKILLS.register("soul_justice", JusticeSoulSkill::new);

    /**
     * Every constructor reference passed here must take no arguments. DeferredRegister calls it as
     * a supplier when it builds the entry.
     */
    public static final DeferredHolder<ManasSkill, IdealSkill> IDEAL = SKILLS.register("ideal", IdealSkill::new);
    public static final DeferredHolder<ManasSkill, MaterialCreationSkill> MATERIAL_CREATION = SKILLS.register("material_creation", MaterialCreationSkill::new);

    /**
     * Entries are queued in declaration order, so moving fields only changes the order in which
     * the register creates them. Their ids are unaffected.
     */
    public static final DeferredHolder<ManasSkill, DivineWisdomCoreSkill> DIVINE_WISDOM_CORE = SKILLS.register("divine_wisdom_core", DivineWisdomCoreSkill::new);
    public static final DeferredHolder<ManasSkill, ConceptualExistenceSkill> CONCEPTUAL_EXISTENCE = SKILLS.register("conceptual_existence", ConceptualExistenceSkill::new);

    /**
     * The beast entries come from the fox subpackage. Like every entry here, they are registered
     * regardless of any in-game condition; whatever decides who receives a skill lives in other
     * code.
     */
    public static final DeferredHolder<ManasSkill, BeastUnificationSkill> BEAST_UNIFICATION = SKILLS.register("beast_unification", BeastUnificationSkill::new);
    public static final DeferredHolder<ManasSkill, BeastDominationSkill> BEAST_DOMINATION = SKILLS.register("beast_domination", BeastDominationSkill::new);

    public static final DeferredHolder<ManasSkill, DisasterSkill> DISASTER = SKILLS.register("disaster", DisasterSkill::new);
    /**
     * The two classes below are written with fully qualified names instead of imports. The
     * holder's type argument and the constructor reference must name the same class, or the
     * declaration will not compile.
     */
    public static final DeferredHolder<ManasSkill, com.github.ixrotro.trnightmare.main.intrinsics.HellblazeSkill> HELLBLAZE = SKILLS.register("hellblaze", com.github.ixrotro.trnightmare.main.intrinsics.HellblazeSkill::new);
    public static final DeferredHolder<ManasSkill, com.github.ixrotro.trnightmare.main.intrinsics.SpiritTreeBlessingSkill> SPIRIT_TREE_BLESSING = SKILLS.register("spirit_tree_blessing", com.github.ixrotro.trnightmare.main.intrinsics.SpiritTreeBlessingSkill::new);














    /**
     * Must be called once, during mod construction, with the mod event bus (not the game event
     * bus). Calling it triggers the static initialisers above, so all entries are queued before
     * the listener is added. Entries queued after the registry event has fired are rejected by
     * DeferredRegister.
     */
    public static void register(IEventBus modEventBus) {
        // Attaches SKILLS to the bus so its listener adds every queued entry when the skill
        // registry's registration event fires. Attaching the same DeferredRegister to a bus a
        // second time throws.
        SKILLS.register(modEventBus);
    }




}
