// Stand-in for Tensura's ExtraSkills: the skills of one kind, registered with the mod bus.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.ability.skill.extra.DemonLordHakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.FlameManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.GravityDominationSkill;
import io.github.manasmods.tensura.ability.skill.extra.HeroHakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.InfiniteRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.LawManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.MultilayerBarrierSkill;
import io.github.manasmods.tensura.ability.skill.extra.ShadowMotionSkill;
import io.github.manasmods.tensura.ability.skill.extra.SoundManipulationSkill;
import io.github.manasmods.tensura.ability.skill.extra.SpatialMotionSkill;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.UltraspeedRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.WaterManipulationSkill;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class ExtraSkills {
    public static final DeferredRegister<ManasSkill> REGISTRY = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<UltraspeedRegenerationSkill> ULTRASPEED_REGENERATION = REGISTRY.register("ultraspeed_regeneration", () -> new UltraspeedRegenerationSkill());
    public static final RegistrySupplier<InfiniteRegenerationSkill> INFINITE_REGENERATION = REGISTRY.register("infinite_regeneration", () -> new InfiniteRegenerationSkill());
    public static final RegistrySupplier<Skill> BLACK_LIGHTNING = REGISTRY.register("black_lightning", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> BLACK_FLAME = REGISTRY.register("black_flame", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> ULTRA_INSTINCT = REGISTRY.register("ultra_instinct", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAGIC_DARKNESS_TRANSFORM = REGISTRY.register("magic_darkness_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> UNIVERSAL_PERCEPTION = REGISTRY.register("universal_perception", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<SpatialDominationSkill> SPATIAL_DOMINATION = REGISTRY.register("spatial_domination", () -> new SpatialDominationSkill());
    public static final RegistrySupplier<Skill> CHANT_ANNULMENT = REGISTRY.register("chant_annulment", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<FlameManipulationSkill> FLAME_MANIPULATION = REGISTRY.register("flame_manipulation", () -> new FlameManipulationSkill());
    public static final RegistrySupplier<Skill> GRAVITY_MANIPULATION = REGISTRY.register("gravity_manipulation", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> EARTH_MANIPULATION = REGISTRY.register("earth_manipulation", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> SAGE = REGISTRY.register("sage", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<ThoughtAccelerationSkill> THOUGHT_ACCELERATION = REGISTRY.register("thought_acceleration", () -> new ThoughtAccelerationSkill());
    public static final RegistrySupplier<MultilayerBarrierSkill> MULTILAYER_BARRIER = REGISTRY.register("multilayer_barrier", () -> new MultilayerBarrierSkill());
    public static final RegistrySupplier<Skill> SPATIAL_MANIPULATION = REGISTRY.register("spatial_manipulation", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> WIND_MANIPULATION = REGISTRY.register("wind_manipulation", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAGIC_SENSE = REGISTRY.register("magic_sense", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAGIC_LIGHT_TRANSFORM = REGISTRY.register("magic_light_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> FUTURE_ATTACK_PREDICTION = REGISTRY.register("future_attack_prediction", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<LawManipulationSkill> LAW_MANIPULATION = REGISTRY.register("law_manipulation", () -> new LawManipulationSkill());
    public static final RegistrySupplier<WaterManipulationSkill> WATER_MANIPULATION = REGISTRY.register("water_manipulation", () -> new WaterManipulationSkill());
    public static final RegistrySupplier<Skill> LAW_DOMINATION = REGISTRY.register("law_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<BodyDoubleSkill> BODY_DOUBLE = REGISTRY.register("body_double", () -> new BodyDoubleSkill());
    public static final RegistrySupplier<Skill> FLAME_DOMINATION = REGISTRY.register("flame_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> SPACETIME_MANIPULATION = REGISTRY.register("spacetime_manipulation", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<DemonLordHakiSkill> DEMON_LORD_HAKI = REGISTRY.register("demon_lord_haki", () -> new DemonLordHakiSkill());
    public static final RegistrySupplier<ShadowMotionSkill> SHADOW_MOTION = REGISTRY.register("shadow_motion", () -> new ShadowMotionSkill());
    public static final RegistrySupplier<Skill> EARTH_DOMINATION = REGISTRY.register("earth_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> SPATIAL_MOTION = REGISTRY.register("spatial_motion", SpatialMotionSkill::new);
    public static final RegistrySupplier<Skill> WIND_DOMINATION = REGISTRY.register("wind_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> STEEL_STRENGTH = REGISTRY.register("steel_strength", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> SOUND_DOMINATION = REGISTRY.register("sound_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAJESTY = REGISTRY.register("majesty", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<SoundManipulationSkill> SOUND_MANIPULATION = REGISTRY.register("sound_manipulation", () -> new SoundManipulationSkill());
    public static final RegistrySupplier<Skill> HEAVENLY_EYE = REGISTRY.register("heavenly_eye", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<GravityDominationSkill> GRAVITY_DOMINATION = REGISTRY.register("gravity_domination", () -> new GravityDominationSkill());
    public static final RegistrySupplier<Skill> ANALYTICAL_APPRAISAL = REGISTRY.register("analytical_appraisal", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> SPACETIME_DOMINATION = REGISTRY.register("spacetime_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> HEAT_WAVE = REGISTRY.register("heat_wave", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<HeroHakiSkill> HERO_HAKI = REGISTRY.register("hero_haki", () -> new HeroHakiSkill());
    public static final RegistrySupplier<Skill> WATER_DOMINATION = REGISTRY.register("water_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> WEATHER_DOMINATION = REGISTRY.register("weather_domination", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> ULTIMATE_ARROGANZ = REGISTRY.register("ultimate_arroganz", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> SKILL_STORAGE = REGISTRY.register("skill_storage", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> SENSE_SOUNDWAVE = REGISTRY.register("sense_soundwave", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MOLECULAR_MANIPULATION = REGISTRY.register("molecular_manipulation", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAGIC_EARTH_TRANSFORM = REGISTRY.register("magic_earth_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAGIC_FLAME_TRANSFORM = REGISTRY.register("magic_flame_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAGIC_SPACE_TRANSFORM = REGISTRY.register("magic_space_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAGIC_WATER_TRANSFORM = REGISTRY.register("magic_water_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> MAGIC_WIND_TRANSFORM = REGISTRY.register("magic_wind_transform", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> DANGER_SENSE = REGISTRY.register("danger_sense", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> LIGHTNING_MANIPULATION = REGISTRY.register("lightning_manipulation", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<HakiSkill> HAKI = REGISTRY.register("haki", () -> new HakiSkill());
    public static final RegistrySupplier<Skill> SACRED_HAKI = REGISTRY.register("sacred_haki", () -> new Skill(Skill.SkillType.EXTRA));
    public static final RegistrySupplier<Skill> LIGHTNING_DOMINATION = REGISTRY.register("lightning_domination", () -> new Skill(Skill.SkillType.EXTRA));

    // Skills named by id alone.
    static {
        for (String name : java.util.List.of(
                "all_seeing_eye", "darkness_transform", "demon_dominate", "divine_berserker", "dominate", "domination", "doppelganger",
                "earth_transform", "flame_transform", "magic_jamming", "mana_manipulation", "mental_crush", "mortal_fear", "sense_heat_source",
                "sound_sense", "strengthen_body", "telepathy", "thought_communication"))
            REGISTRY.register(name, () -> new Skill(Skill.SkillType.EXTRA));
    }

    private ExtraSkills() {}
}
