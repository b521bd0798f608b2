// Stand-in for Tensura's UniqueSkills: the skills of one kind, registered with the mod bus.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.tensura.ability.skill.unique.AntiSkill;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.ChosenOneSkill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.ability.skill.unique.CreatorSkill;
import io.github.manasmods.tensura.ability.skill.unique.DegenerateSkill;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.ability.skill.unique.GodlyCraftsmanSkill;
import io.github.manasmods.tensura.ability.skill.unique.GourmetSkill;
import io.github.manasmods.tensura.ability.skill.unique.GuardianSkill;
import io.github.manasmods.tensura.ability.skill.unique.InfinityPrisonSkill;
import io.github.manasmods.tensura.ability.skill.unique.LustSkill;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.ability.skill.unique.PredatorSkill;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;
import io.github.manasmods.tensura.ability.skill.unique.ResearcherSkill;
import io.github.manasmods.tensura.ability.skill.unique.SeekerSkill;
import io.github.manasmods.tensura.ability.skill.unique.SniperSkill;
import io.github.manasmods.tensura.ability.skill.unique.UnyieldingSkill;
import io.github.manasmods.tensura.ability.skill.unique.UsurperSkill;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class UniqueSkills {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<AntiSkill> ANTI_SKILL = REGISTRY.register("anti_skill", () -> new AntiSkill());
    public static final RegistrySupplier<InfinityPrisonSkill> INFINITY_PRISON = REGISTRY.register("infinity_prison", () -> new InfinityPrisonSkill());
    public static final RegistrySupplier<Skill> WRATH = REGISTRY.register("wrath", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> MATHEMATICIAN = REGISTRY.register("mathematician", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<GluttonySkill> GLUTTONY = REGISTRY.register("gluttony", () -> new GluttonySkill());
    public static final RegistrySupplier<Skill> GREAT_SAGE = REGISTRY.register("great_sage", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<DegenerateSkill> DEGENERATE = REGISTRY.register("degenerate", () -> new DegenerateSkill());
    public static final RegistrySupplier<CookSkill> COOK = REGISTRY.register("cook", () -> new CookSkill());
    public static final RegistrySupplier<Skill> SHADOW_STRIKER = REGISTRY.register("shadow_striker", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> COMMANDER = REGISTRY.register("commander", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<MercilessSkill> MERCILESS = REGISTRY.register("merciless", () -> new MercilessSkill());
    public static final RegistrySupplier<Skill> ABSOLUTE_SEVERANCE = REGISTRY.register("absolute_severance", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<GourmetSkill> GOURMET = REGISTRY.register("gourmet", () -> new GourmetSkill());
    public static final RegistrySupplier<Skill> MURDERER = REGISTRY.register("murderer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<GodlyCraftsmanSkill> GODLY_CRAFTSMAN = REGISTRY.register("godly_craftsman", () -> new GodlyCraftsmanSkill());
    public static final RegistrySupplier<PrideSkill> PRIDE = REGISTRY.register("pride", () -> new PrideSkill());
    public static final RegistrySupplier<Skill> VILLAIN = REGISTRY.register("villain", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> ROYAL_BEAST = REGISTRY.register("royal_beast", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<ChosenOneSkill> CHOSEN_ONE = REGISTRY.register("chosen_one", () -> new ChosenOneSkill());
    public static final RegistrySupplier<GuardianSkill> GUARDIAN = REGISTRY.register("guardian", () -> new GuardianSkill());
    public static final RegistrySupplier<Skill> TUNER = REGISTRY.register("tuner", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<SeekerSkill> SEEKER = REGISTRY.register("seeker", () -> new SeekerSkill());
    public static final RegistrySupplier<CreatorSkill> CREATOR = REGISTRY.register("creator", () -> new CreatorSkill());
    public static final RegistrySupplier<Skill> GREED = REGISTRY.register("greed", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<SniperSkill> SNIPER = REGISTRY.register("sniper", () -> new SniperSkill());
    public static final RegistrySupplier<Skill> ENVY = REGISTRY.register("envy", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<LustSkill> LUST = REGISTRY.register("lust", () -> new LustSkill());
    public static final RegistrySupplier<PredatorSkill> PREDATOR = REGISTRY.register("predator", () -> new PredatorSkill());
    public static final RegistrySupplier<Skill> MUSICIAN = REGISTRY.register("musician", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> SLOTH = REGISTRY.register("sloth", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> FIGHTER = REGISTRY.register("fighter", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> SURVIVOR = REGISTRY.register("survivor", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> BERSERKER = REGISTRY.register("berserker", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> BERSERK = REGISTRY.register("berserk", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> STARVED = REGISTRY.register("starved", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> TRAVELER = REGISTRY.register("traveler", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> INFINITY = REGISTRY.register("infinity", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<UnyieldingSkill> UNYIELDING = REGISTRY.register("unyielding", () -> new UnyieldingSkill());
    public static final RegistrySupplier<Skill> BEWILDER = REGISTRY.register("bewilder", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> SEVERER = REGISTRY.register("severer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> TIME_TRAVELER = REGISTRY.register("time_traveler", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> REPRISAL = REGISTRY.register("reprisal", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> DESIGNER = REGISTRY.register("designer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<ResearcherSkill> RESEARCHER = REGISTRY.register("researcher", () -> new ResearcherSkill());
    public static final RegistrySupplier<Skill> HEALER = REGISTRY.register("healer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> REVERSER = REGISTRY.register("reverser", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> GOURMAND = REGISTRY.register("gourmand", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> WITCHES_GREED = REGISTRY.register("witches_greed", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> STASIS = REGISTRY.register("stasis", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> SPEARHEAD = REGISTRY.register("spearhead", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<UsurperSkill> USURPER = REGISTRY.register("usurper", () -> new UsurperSkill());
    public static final RegistrySupplier<Skill> MARTIAL_MASTER = REGISTRY.register("martial_master", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> REFLECTOR = REGISTRY.register("reflector", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> LEMEGETON = REGISTRY.register("lemegeton", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> INVESTIGATOR = REGISTRY.register("investigator", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> CESSATION = REGISTRY.register("cessation", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> COFFIN_OF_DARKNESS = REGISTRY.register("coffin_of_darkness", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> TEMPTER = REGISTRY.register("tempter", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> THROWER = REGISTRY.register("thrower", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> OBSERVER = REGISTRY.register("observer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> DOMINATOR = REGISTRY.register("dominator", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> SEER = REGISTRY.register("seer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> GIFT = REGISTRY.register("gift", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final RegistrySupplier<Skill> ANALYST = REGISTRY.register("analyst", () -> new Skill(Skill.SkillType.UNIQUE));

    // Skills named by id alone.
    static {
        for (String name : java.util.List.of("deadly_poison", "freezing_flame", "fusionist", "oppressor", "reaper", "suppressor"))
            REGISTRY.register(name, () -> new Skill(Skill.SkillType.UNIQUE));
        for (String name : java.util.List.of("beelzebuth", "mammon", "michael", "uriel"))
            REGISTRY.register(name, () -> new Skill(Skill.SkillType.ULTIMATE));
    }

    private UniqueSkills() {}
}
