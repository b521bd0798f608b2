/*
 * Declares the mod's extra skills in a deferred register bound to the ManasCore skill registry
 * under the trnightmare namespace. The static initializer queues each skill under its id, and init
 * attaches the register to the mod event bus. Each skill object is built from its constructor only
 * when the registry event fires. The public fields are the handles for reaching each skill after
 * registration.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.extras.AstralGrasp;
import com.github.ixrotro.trnightmare.main.extras.AstralPurification;
import com.github.ixrotro.trnightmare.main.extras.BlackDragonArmorSkill;
import com.github.ixrotro.trnightmare.main.extras.ForbiddenKnowledge;
import com.github.ixrotro.trnightmare.main.extras.HolyChant;
import com.github.ixrotro.trnightmare.main.extras.HorrificIncantation;
import com.github.ixrotro.trnightmare.main.extras.LawManipulationSkill;
import com.github.ixrotro.trnightmare.main.extras.MoonDominationSkill;
import com.github.ixrotro.trnightmare.main.extras.MoonManipulationSkill;
import com.github.ixrotro.trnightmare.main.extras.SavingGraceSkill;
import com.github.ixrotro.trnightmare.main.extras.Scrying;
import com.github.ixrotro.trnightmare.main.extras.SoulDominationSkill;
import com.github.ixrotro.trnightmare.main.extras.SoulManipulationSkill;
import com.github.ixrotro.trnightmare.main.extras.SunDominationSkill;
import com.github.ixrotro.trnightmare.main.extras.SunManipulationSkill;
import com.github.ixrotro.trnightmare.main.extras.SwordsmenSkill;
import com.github.ixrotro.trnightmare.main.extras.VoidWhisper;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(
        modid = "trnightmare",
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public class ExtraSkills {
    /**
     * Created with SkillAPI's skill registry key, so the entries go into the registry that lookups
     * by ResourceLocation search.
     */
    private static final DeferredRegister<ManasSkill> registry;
    /**
     * A handle's get() works only after registration has run; calling it earlier throws.
     */
    public static final RegistryObject<SunManipulationSkill> SUN_MANIPULATION;
    public static final RegistryObject<SunDominationSkill> SUN_DOMINATION;
    public static final RegistryObject<MoonManipulationSkill> MOON_MANIPULATION;
    public static final RegistryObject<MoonDominationSkill> MOON_DOMINATION;
    /**
     * Registered as swordsmen, so the id differs from the field name; lookups by id use the
     * string, not the field.
     */
    public static final RegistryObject<SwordsmenSkill> SWORDSMAN;
    public static final RegistryObject<BlackDragonArmorSkill> BLACKDRAGONARMOR;
    public static final RegistryObject<LawManipulationSkill> LAW_MANIPULATION;
    public static final RegistryObject<SavingGraceSkill> SAVING_GRACE;
    /**
     * SOUL_DOM and SOUL_MANI are registered under the full ids soul_domination and
     * soul_manipulation.
     */
    public static final RegistryObject<SoulDominationSkill> SOUL_DOM;
    public static final RegistryObject<SoulManipulationSkill> SOUL_MANI;
    public static final RegistryObject<AstralGrasp> ASTRAL_GRASP;
    public static final RegistryObject<AstralPurification> ASTRAL_PURIFICATION;
    public static final RegistryObject<ForbiddenKnowledge> FORBIDDEN_KNOWLEDGE;
    public static final RegistryObject<HolyChant> HOLY_CHANT;
    /**
     * The field and id say chant, while the class is HorrificIncantation.
     */
    public static final RegistryObject<HorrificIncantation> HORRIFIC_CHANT;
    public static final RegistryObject<Scrying> SCRYING;
    public static final RegistryObject<VoidWhisper> VOID_WHISPER;

    /**
     * Must be called before the skill registry event fires; otherwise none of these skills are
     * added.
     */
    public static void init(IEventBus modEventBus) {
        registry.register(modEventBus);
    }

    static {
        // Runs when the class is first loaded; the constructor references passed below are stored,
        // not called, so no skill object exists yet.
        registry = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
        // Each id must be a valid lowercase resource path and unique within this register, because
        // a repeated name throws during class loading.
        SUN_MANIPULATION = registry.register("sun_manipulation", SunManipulationSkill::new);
        SUN_DOMINATION = registry.register("sun_domination", SunDominationSkill::new);
        MOON_MANIPULATION = registry.register("moon_manipulation", MoonManipulationSkill::new);
        MOON_DOMINATION = registry.register("moon_domination", MoonDominationSkill::new);
        SWORDSMAN = registry.register("swordsmen", SwordsmenSkill::new);
        BLACKDRAGONARMOR = registry.register("black_dragon_armor", BlackDragonArmorSkill::new);
        LAW_MANIPULATION = registry.register("law_manipulation", LawManipulationSkill::new);
        SAVING_GRACE = registry.register("saving_grace", SavingGraceSkill::new);
        SOUL_DOM = registry.register("soul_domination", SoulDominationSkill::new);
        SOUL_MANI = registry.register("soul_manipulation", SoulManipulationSkill::new);
        ASTRAL_GRASP = registry.register("astral_grasp", AstralGrasp::new);
        ASTRAL_PURIFICATION = registry.register("astral_purification", AstralPurification::new);
        FORBIDDEN_KNOWLEDGE = registry.register("forbidden_knowledge", ForbiddenKnowledge::new);
        HOLY_CHANT = registry.register("holy_chant", HolyChant::new);
        HORRIFIC_CHANT = registry.register("horrific_chant", HorrificIncantation::new);
        SCRYING = registry.register("scrying", Scrying::new);
        // Adding a skill here needs only a new field and one matching register line in this block.
        VOID_WHISPER = registry.register("void_whisper", VoidWhisper::new);
    }
}
